package anticheat;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class ReachCheck2 extends Check implements Listener {
    
    private static double minDistance;
    private static double distanceThreshold;
    private static double hitDelay;
    private static double angleLimit;
    private static double cachedDistance;
    private static double airDrag;

    private static final class HitResult {
        private final double bestDistance;
        private final boolean raycastHit;

        private HitResult(double bestDistance, boolean raycastHit) {
            this.bestDistance = bestDistance;
            this.raycastHit = raycastHit;
        }

        /**
         * Double.MAX_VALUE marks a miss, with no distance measured.
         */
        private boolean hasDistance() {
            return bestDistance != Double.MAX_VALUE;
        }

        private static HitResult miss() {
            return new HitResult(Double.MAX_VALUE, false);
        }
    }
    
    private HitResult checkReach(Player attacker, PlayerData attackerData, 
                             Entity target, PlayerData targetData, int latencyMs, double jitterMs) {
        Location eyeLoc = attacker.getEyeLocation();
        Vector lookDir = eyeLoc.getDirection().normalize();
        double expansion = BedrockCollisions.hitboxExpansion(attacker, attackerData, latencyMs, jitterMs);
        double bestDistance = Double.MAX_VALUE;
        boolean raycastHit = false;

        List<Location> targetSamples = sampleTargetLocations(target, targetData, latencyMs);
        for (Location targetLoc : targetSamples) {
            BoundingBox hitbox = createHitbox(target, targetLoc).expand(expansion);
            
            // Try ray tracing first
            RayTraceResult rayTrace = hitbox.rayTrace(eyeLoc.toVector(), lookDir, 7.0);
            if (rayTrace != null) {
                double distance = rayTrace.getHitPosition().distance(eyeLoc.toVector());

                Vector hitPos = rayTrace.getHitPosition();
                // A ray hit counts only if the path to the hit point is clear. The box distance
                // below is taken for every sample anyway.
                if (hasClearPath(eyeLoc, hitPos.toLocation(attacker.getWorld()))) {
                    raycastHit = true;
                    bestDistance = Math.min(bestDistance, distance);
                }
            }

            // Distance from the eye to the nearest point of the hitbox
            double distToBbox = distanceToBox(eyeLoc, hitbox);
            bestDistance = Math.min(bestDistance, distToBbox);
        }

        if (bestDistance == Double.MAX_VALUE) {
            return HitResult.miss();
        }
        return new HitResult(bestDistance, raycastHit);
    }
    
    private List<Location> sampleTargetLocations(Entity target, PlayerData targetData, int latencyMs) {
        List<Location> locations = new ArrayList<Location>(5);
        Deque<TickFrame> history = targetData != null ? targetData.getPositionHistory() : null;
        if (history != null && history.size() >= 2) {
            double latestTick = targetData.getTickCount() + 1;
            // Converts latency to ticks at 50 ms per tick; 120 ms rewinds 2.4 ticks, and the loop
            // then samples that point plus or minus 0, 1 and 2 ticks.
            double rewindTicks = Math.max(0, latencyMs) / 50.0;
            for (int i = -2; i <= 2; i++) {
                Location sampled = sampleAtTick(history, latestTick - rewindTicks + i);
                if (sampled != null) {
                    locations.add(sampled);
                }
            }
            // Falls back to the current position when all five sample ticks predate the history,
            // so the list is never empty.
            if (locations.isEmpty()) {
                locations.add(target.getLocation());
            }
            return locations;
        }

        locations.add(target.getLocation());
        return locations;
    }

    /**
     * Expects history ordered newest first: older becomes the first frame at or before targetTick,
     * and newer the frame visited just before it. Returns null when every frame is later than
     * targetTick.
     */
    private Location sampleAtTick(Deque<TickFrame> history, double targetTick) {
        TickFrame older = null;
        TickFrame newer = null;
        for (TickFrame frame : history) {
            if (frame.tick <= targetTick) {
                older = frame;
                break;
            } else {
                newer = frame;
            }
        }

        if (older == null) {
            return null;
        }
        // With no later frame, or frames out of order, the older position is used as is. It is
        // cloned so the stored frame is not changed.
        if (newer == null || newer.tick <= older.tick) {
            return older.location.clone();
        }

        double alpha = (targetTick - older.tick) / (double) (newer.tick - older.tick);
        // Clamped so interpolation never extrapolates past either frame.
        alpha = Math.max(0.0, Math.min(1.0, alpha));
        return TickFrame.getInterpolated(older, newer, alpha);
    }
    
    /**
     * Reuses the entity's current size but places the box at the sampled position: feet at
     * loc.getY(), centred on X and Z.
     */
    private BoundingBox createHitbox(Entity entity, Location loc) {
        BoundingBox original = entity.getBoundingBox();
        double halfWidthX = original.getWidthX() / 2.0;
        double halfWidthZ = original.getWidthZ() / 2.0;
        double height = original.getHeight();
        
        return new BoundingBox(
            loc.getX() - halfWidthX, loc.getY(), loc.getZ() - halfWidthZ,
            loc.getX() + halfWidthX, loc.getY() + height, loc.getZ() + halfWidthZ
        );
    }
    
    /**
     * Each axis gap is zero when the point lies within that axis's range, so an eye inside the box
     * gives 0.
     */
    private double distanceToBox(Location point, BoundingBox box) {
        double dx = Math.max(Math.max(box.getMinX() - point.getX(), 0), point.getX() - box.getMaxX());
        double dy = Math.max(Math.max(box.getMinY() - point.getY(), 0), point.getY() - box.getMaxY());
        double dz = Math.max(Math.max(box.getMinZ() - point.getZ(), 0), point.getZ() - box.getMaxZ());
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
