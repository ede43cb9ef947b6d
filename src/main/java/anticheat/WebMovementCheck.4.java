package anticheat;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class WebMovementCheck extends Check {

    private int airTicks;

    private boolean shouldSkipVelocity(Player player) {
            long now = System.currentTimeMillis();
            if (data.isGeyserExempt() || data.isMobile() || data.isBedrockPlayer() || data.isMovementExempt()) {
                return true;
            }
            // Still in vanilla decay window?
            if (data.isVelocityExempt() || data.getTicksSinceVelocity() < 20) return true;
            if (data.getTicksSinceServerVelocity() < 20) return true;
            if (findBestVelocity() != null) return true;
            // Wind charge transient — allow at least 2 s for the launch arc to settle.
            if (data.getTickCount() - data.getLastWindChargeTick() < 40) return true;
            if (now - data.getLastFireworkBoost() < 2500L) return true;
            // Allow 3.5 s after the last explosion.
            if (now - data.getLastExplosionTime() < 3500L) return true;
            if (data.hasRecentExplosionVelocity()) return true;
            return data.wasRecentlyDamagedWithVelocity();
    }

    static double webYScale(boolean affected) {
        return (affected ? 0.25D : 0.05D);
    }

    static double verticalUpCap(boolean onGround, int jumpBoost, boolean affected) {
        double deltaVel = 0.2D;
        if (onGround) {
            deltaVel = 0.42D;
            // A jumpBoost of 0 adds 0.1 and 1 adds 0.2; negative values add nothing. Example: on
            // ground, jumpBoost 1, affected gives (0.42 + 0.2) × 0.25 = 0.155.
            if (jumpBoost >= 0) deltaVel += (0.1D * (jumpBoost + 1));
        }

        deltaVel *= webYScale(affected);

        return deltaVel;
    }

    static double verticalDownCap(boolean affected) {
        // Affected gives 0.0784 × 0.25 = 0.0196; otherwise 0.00392.
        return 0.0784D * webYScale(affected);
    }

    static double verticalMargin(boolean bedrock, double verticalTailUncertainty) {
        double confidenceBuffer = bedrock ? 0.03D : 0.012D;
        // Negative uncertainty counts as zero and this part is capped at 0.02, so the margin stays
        // within 0.012–0.032, or 0.03–0.05 when bedrock.
        double uncertaintyBuffer = Math.min(0.02D, Math.max(0.0D, verticalTailUncertainty) * 0.25D);
        return confidenceBuffer + uncertaintyBuffer;
    }

    static double verticalExcess(double dy, double upCap, double downCap, double margin) {
        // A dy of exactly zero takes the downward branch and yields a negative excess.
        if (dy > 0.0D) return dy - upCap - margin;
        return -dy - downCap - margin;
    }

    /**
     * Any excess below 0.04, including negative values, still adds 0.5.
     */
    static double verticalBufferAdd(double excess) {
        if (excess >= 0.15D) return 2.0D;
        if (excess >= 0.04D) return 1.2D;
        return 0.5D;
    }

    private void updateVelocityTicks(Player player, Location location) {
        World world = location.getWorld();
        // Without a world there is no box to sample, so the counter restarts.
        if (world == null) {
            airTicks = 0;
            return;
        }

        UUID uniqueId = player.getUniqueId();
        int flags = collectFlagsInBox(uniqueId, world.getUID(), location.getX(), location.getY(), location.getZ(), getPlayerHeight(player));

        // Bit 4 resets the counter; bit 1 extends it, otherwise it resets.
        if ((flags & 4) != 0) {
            airTicks = 0;
            return;
        }

        airTicks = (flags & 1) != 0 ? airTicks + 1 : 0;
    }

}
