/*
 * Part of a movement-check listener that keeps per-player vertical-motion state and decides when a
 * player should be left out of checking. The block helpers probe small grids of offsets around a
 * location: one tests whether the location rests just above a solid top, another whether nearby
 * solid blocks match listed material names or have a low collision shape. isExempt combines status
 * flags, time since recent events, potion effects, vehicles, climbing and these block tests, and
 * any single match exempts the player.
 */
package anticheat;
import java.util.Collection;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;

public class MovementCheck4 implements Listener {

    /**
     * Per-player state for vertical velocity tracking.
     */
    private static class VerticalTracker {
        double expectedVelY = 0.0;
        double lastDeltaY = 0.0;
        boolean seeded = false;
        double score = 0.0;
        int groundStreak = 0;
        int extremeDeviationStreak = 0;
        int suppressionStreak = 0;
    }

    /**
     * Samples solid blocks just below the location and returns true if the
     * location sits between 0.05 below and 0.3 above one of their tops.
     */
    private boolean isNearGround2(Location loc) {
        // The offsets -0.25, 0 and 0.25 are exact in binary, so each axis takes three values and
        // nine columns are probed.
        for (double x = -0.25; x <= 0.25; x += 0.25)
            for (double z = -0.25; z <= 0.25; z += 0.25) {
                // Location.add changes the location it is called on, so each probe works on a
                // clone, 0.05 below the given height.
                Block block = loc.clone().add(x, -0.05, z).getBlock();
                if (block.getType().isSolid()) {
                    // getMaxY is an absolute world height. With a full block topping out at 64, a
                    // location at 64.2 gives 0.2 and counts as near ground, while 64.4 gives 0.4
                    // and does not.
                    double above = loc.getY() - block.getBoundingBox().getMaxY();
                    if (above >= -0.05 && above <= 0.3) return true;
                }
            }
        return false;
    }

    /**
     * Scans solid blocks within 0.3 horizontally and from 0.6 below up to
     * 0.1 above the location. Returns true if one of them is a listed
     * material or has a collision box lower than 0.95.
     */
    private boolean touchesSolidBlocks(Location loc) {
        for (double x = -0.3; x <= 0.3; x += 0.3)
            for (double z = -0.3; z <= 0.3; z += 0.3)
                for (double y = -0.6; y <= 0.1; y += 0.1) {
                    Block b = loc.clone().add(x, y, z).getBlock();
                    Material mat = b.getType();
                    // Non-solid blocks never trigger either test below.
                    if (!mat.isSolid()) continue;
                    if (isIgnorableMaterial(mat)) return true;
                    // A bottom slab, whose box is 0.5 high, returns true here, while a full cube
                    // at 1.0 does not.
                    if (getMinCollisionHeight(b) < 0.95) return true;
                }
        return false;
    }

    /**
     * Returns true if the material's name ends with one of the listed
     * suffixes or equals one of the listed names.
     */
    private boolean isIgnorableMaterial(Material mat) {
        String name = mat.name();
        return name.endsWith(messages[11])
                || name.endsWith(messages[12]) || name.endsWith(messages[13])
                || name.endsWith(messages[14]) || name.endsWith(messages[15])
                || name.endsWith(messages[16])
                || name.equals(messages[17]) || name.equals(messages[18])
                || name.equals(messages[19]) || name.equals(messages[20])
                || name.equals(messages[21]) || name.equals(messages[22]);
    }

    /**
     * Returns the height of the smallest bounding box in the block's shape,
     * or 1.0 if the shape cannot be read or is empty.
     */
    private double getMinCollisionHeight(Block b) {
        // Starting at the largest double lets the first box always replace it.
        double minHeight = Double.MAX_VALUE;
        Collection<BoundingBox> boxes;
        try {
            boxes = b.getCollisionShape().getBoundingBoxes();
        } catch (Exception e) {
            return 1.0;
        }
        // Without this check, an empty shape would return Double.MAX_VALUE instead of 1.0.
        if (boxes.isEmpty()) return 1.0;
        for (BoundingBox box : boxes) {
            double h = box.getHeight();
            if (h < minHeight) minHeight = h;
        }
        return minHeight;
    }

    /**
     * Returns true at the first matching condition. The block scans further down run only when no
     * flag, timer, effect or vehicle condition has matched.
     */
    private boolean isExempt(Player player, PlayerData data) {
        if (data.isLagSpiking() || data.isMobile() || data.isVelocityExempt() || data.isGeyserExempt()) {
            return true;
        }

        long elapsedTp = System.currentTimeMillis() - data.getLastTeleportTime();
        // The comparison is strict, so a teleport 1999 ms ago still exempts the player but one
        // 2000 ms ago does not.
        if (elapsedTp < 2000L) {
            return true;
        }
        long elapsedVel = System.currentTimeMillis() - data.getLastVelocityTime();
        if (elapsedVel < 2500L) {
            return true;
        }
        long elapsedDmg = System.currentTimeMillis() - data.getLastEnvironmentalDamageTime();
        if (elapsedDmg < 500L) {
            return true;
        }
        if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
            return true;
        }
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) {
            return true;
        }

        if (PlayerUtil.inVehicle(player)) {
            return true;
        }
        if (System.currentTimeMillis() - data.getLastVehicleExitTime() < 5000L) {
            return true;
        }
        // This window is counted in ticks from data.getTickCount(), not in milliseconds.
        int elapsedBoatTicks = data.getTickCount() - data.getLastStandingOnBoatTick();
        if (elapsedBoatTicks < 40) {
            return true;
        }

        if (player.isClimbing()) {
            return true;
        }

        Location loc = player.getLocation();

        if (isNearHazard(loc)) {
            return true;
        }

        if (hasBadBlockAround(loc)) {
            return true;
        }

        if (BlockUtils.isCobwebAt(loc)) {
            return true;
        }

        return false;
    }
}
