package anticheat;

import com.alpha.ghostac.Main;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * WebMovementCheck — flags vertical movement above a fixed ceiling once the
 * player's swept path is clear of supporting or stuck materials.
 */
public final class WebMovementCheck extends Check {

    /** Consecutive qualifying ticks; reset whenever the sweep condition fails. */
    private int settledTicks;

    /** Tick counter that gates the check and is reported in alerts. */
    private int airTicks;

    /** Client height ceiling below which a qualifying move is not suspect. */
    static double airWebCeilingH() {
        // The ceiling is stored as a raw IEEE-754 bit pattern, so editing any hex digit changes
        // the threshold.
        return Double.longBitsToDouble(0x3F9D2F1A9FBE76C8L);
    }

    private void handleWebMovement(Player player, PredictionContext ctx,
                                    Location from, Location to,
                                    double clientH,
                                    boolean weaving,
                                    boolean legitimateChange) {

        if (!weaving && airTicks >= 3 && isSweptPathClear(player, ctx, from, to)) {
            // Require two consecutive qualifying ticks before evaluating.
            settledTicks++;
            // The first qualifying tick after a reset only arms the check.
            if (settledTicks < 2) return;

            if (legitimateChange || shouldSkipVelocity(player)) {
                data.decrementBuffer(LABELS[10], 0.75);
                return;
            }

            // Returns without decaying the buffer, so a protected domain leaves the count
            // unchanged.
            if (ctx.unprotectedDomain() != ProtectedDomain.NONE) {
                return;
            }

            // An unknown world also leaves the buffer untouched instead of decaying it.
            if (!ctx.worldKnown()) return;
            double ceiling = airWebCeilingH();

            // A height equal to the ceiling is not suspect.
            if (clientH <= ceiling) {
                data.decrementBuffer(LABELS[10], 0.75);
                return;
            }

            data.incrementBuffer(LABELS[10], 1.0);

            // Five suspect ticks in a row reach 5.0 from zero; a 0.75 decay between them slows
            // this.
            if (data.getBuffer(LABELS[10]) >= 5.0) {
                plugin().sendAlert(
                        player,
                        LABELS[0],
                        String.format(LABELS[11],
                                clientH, ceiling, airTicks),
                        null);
                // Resetting to 1.0 rather than zero means four more suspect ticks, at +1 each,
                // reach 5.0 and alert again.
                data.setBuffer(LABELS[10], 1.0);
            }
            return;
        }

        // Reset on any tick that does not qualify.
        settledTicks = 0;
        data.decrementBuffer(LABELS[10], 0.75);
    }

    /**
     * Returns true when the player was airborne on the previous tick, is not
     * in water, swimming or climbing, has no solid support at {@code from},
     * and no stuck material lies in the block bounds swept from
     * {@code from} to {@code to}.
     */
    private boolean isSweptPathClear(Player player, PredictionContext ctx,
                                     Location from, Location to) {
        MovementState2 before = ctx.before();
        // A missing or uninitialized previous state is treated as not clear, keeping the check
        // silent.
        if (before == null || !before.initialized || before.onGround) {
            return false;
        }
        World world = from.getWorld();
        if (world == null) return false;

        if (player.isInWater() || player.isSwimming() || player.isClimbing()) {
            return false;
        }

        UUID ownerUid = player.getUniqueId();
        UUID worldUid = world.getUID();
        if (hasSolidSupport(ownerUid, worldUid,
                             from.getX(), from.getY(), from.getZ())) {
            return false;
        }

        int[] bounds = computeSweptBlockBounds(
            from.getX(), from.getY(), from.getZ(),
            to.getX(),   to.getY(),   to.getZ());
        return !hasStuckMaterialInBounds(ownerUid, worldUid, bounds);
    }

    /**
     * Returns true if any block inside the given bounds is unknown, a foreign
     * stuck material, or has a name matching one of the listed labels.
     * Bounds are {@code {minX, maxX, minY, maxY, minZ, maxZ}}.
     */
    private static boolean hasStuckMaterialInBounds(UUID ownerUid, UUID worldUid, int[] bounds) {
        // The bounds are inclusive on every axis.
        for (int x = bounds[0]; x <= bounds[1]; x++) {
            for (int y = bounds[2]; y <= bounds[3]; y++) {
                for (int z = bounds[4]; z <= bounds[5]; z++) {
                    Material mat = blockMaterialAt(ownerUid, worldUid, x, y, z);
                    // A null material counts as stuck, so an unknown block suppresses the check.
                    if (mat == null) return true;
                    if (isForeignStuckMaterial(mat)) return true;
                    String name = mat.name();
                    if (name.contains(LABELS[12])
                        || name.contains(LABELS[13])
                        || name.contains(LABELS[14])
                        || name.contains(LABELS[15])
                        || name.contains(LABELS[16]) || name.contains(LABELS[17])
                        || name.contains(LABELS[18])
                        || name.contains(LABELS[19])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
