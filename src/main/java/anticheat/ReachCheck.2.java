package anticheat;

import java.util.List;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class ReachCheck extends Check implements Listener {

    private static double cachedDistance;

    private boolean hasLineOfSight(World world, Vector eye, Vector target) {
        // Vector.subtract changes the vector it is called on, so the target is cloned first.
        Vector currentTarget = target.clone();
        Vector dir = currentTarget.subtract(eye);
        double distance = dir.length();
        // Below 0.05 the direction is too short to normalize reliably, so the target counts as
        // visible.
        if (distance < 0.05) {
            return true;
        }
        dir.normalize();
        Vector checkPos = eye.clone();
        int steps = 0;
        // Steps past non-occluding blocks, at most six times, until the ray gets through or is blocked
        while (steps < 6 && distance > Double.longBitsToDouble(0xbdf4cfb6370d59e4L ^ 0x8270b55770a34d9fL)) {
            RayTraceResult result = world.rayTraceBlocks(checkPos.toLocation(world), dir, distance, FluidCollisionMode.NEVER, true);
            if (result != null && result.getHitBlock() != null) {
                if (isOccluding2(result.getHitBlock())) {
                    return false;
                }
                Vector hitPos = result.getHitPosition();
                double prevDistance = distance;
                // Moving the start 0.02 past the hit point keeps the next trace from stopping on
                // the same face again; the remaining length shrinks by the distance travelled plus
                // that nudge.
                double blockThickness = hitPos.distance(checkPos) + 0.02;
                distance = prevDistance - blockThickness;
                checkPos = hitPos.clone().add(dir.clone().multiply(0.02));
            } else {
                return true;
            }
            steps++;
        }
        return true;
    }

    private boolean isOccluding2(Block block) {
        if (block != null && block.getType().isOccluding()) return true;
        return false;
    }

    private void checkAim(Player player, PlayerData data, Location eye, List<BoundingBox> targets, int ping) {
        if (data.isLagSpiking()) return;
        InputMode inputMode = data.getBedrockInputMode();
        Vector aim = eye.getDirection().normalize();
        double hitboxExp = BedrockCollisions.hitboxExpansion(player, data, ping, data.getPingVariance());
        double bestAngle = 180.0;
        double minDist = Double.MAX_VALUE;
        for (BoundingBox raw : targets) {
            double dist = distanceToBox(eye, raw);
            minDist = Math.min(minDist, dist);
            // BoundingBox.expand changes the box in place; cloning keeps the caller's boxes
            // unchanged.
            BoundingBox target = raw.clone().expand(hitboxExp);
            double angle = angleToBox(eye, aim, target);
            bestAngle = Math.min(bestAngle, angle);
        }
        // Within 0.8 blocks of any box the angle is not judged, and the buffer decays.
        if (minDist < 0.8) {
            data.decrementBuffer(checkKeys[22], 0.5);
            return;
        }
        double distLimit = getReachLimit(inputMode, data);
        if (bestAngle <= distLimit) {
            data.decrementBuffer(checkKeys[22], 0.5);
            return;
        }
        double diff = bestAngle - distLimit;
        // Severity ranges from 1 to 3; an excess of 15 degrees gives 2.
        double severity = 1.0 + Math.min(2.0, diff / 15.0);
        if (bestAngle >= 100.0) {
            double spikeBonus = 1.5;
            severity += spikeBonus;
        }
        data.incrementBuffer(checkKeys[22], severity);
        double totalBuffer = data.getBuffer(checkKeys[22]);
        if (totalBuffer > 5.0) {
            logViolation(
                    player,
                    checkKeys[23],
                    String.format(checkKeys[24], bestAngle, distLimit, minDist, inputMode.tag())
            );
            // The buffer drops to 2.5 rather than zero, so repeated misses flag again sooner.
            data.setBuffer(checkKeys[22], 2.5);
        }
    }
}
