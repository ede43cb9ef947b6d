package anticheat;

import com.alpha.ghostac.Main;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class WebMovementCheck extends Check {

    private int airTicks;

    // Vertical check

    private void checkVerticalMovement(Player player, PredictionResult predicted,
                                       Location from, Location to,
                                       double clientH, double clientDy, boolean weaving) {
        // Fewer than 3 air ticks skips the check entirely, and the buffer is left unchanged.
        if (airTicks < 3) return;

        if (predicted.unprotectedDomain() == ProtectionDomain.NONE && predicted.worldKnown()) {
            // Exempt moves decay the buffer by 0.4, faster than the 0.2 used for moves within
            // bounds.
            if (isExempt(player)) { data.decrementBuffer(STRINGS[4], 0.4); return; }

            World nmsWorld = from.getWorld();
            if (nmsWorld == null) return;

            UUID playerId = player.getUniqueId();
            UUID nmsWorldId = nmsWorld.getUID();

            MovementProfile profile = resolvePhysics(player, data);
            boolean bedrockProfile = profile == MovementProfile.BEDROCK;
            double verticalUncertainty = data.uncertainty() != null ? data.uncertainty().vertical() : 0.0;

            double allowance = verticalMargin(bedrockProfile, verticalUncertainty);
            double downCap = verticalDownCap(weaving);
            // The base up cap assumes no ground; it is raised below only when support is found.
            double upCap = verticalUpCap(false, -1, weaving);

            double maxUp = upCap + allowance;
            double maxDown = downCap + allowance;

            // This cheap range test runs before the block lookups, so most legal moves stop here.
            if (actualDyWithin(clientDy, maxUp, maxDown)) {
                data.decrementBuffer(STRINGS[4], 0.2);
                return;
            }

            double hkX = from.getX(), hkY = from.getY(), hkZ = from.getZ();
            double pX = to.getX(), pY = to.getY(), pZ = to.getZ();

            int[] bounds = computeSweptBlockBounds(hkX, hkY, hkZ, pX, pY, pZ);
            int flags = collectRegionFlags(
                    playerId, nmsWorldId,
                    bounds[0], bounds[1], bounds[2],
                    bounds[3], bounds[4], bounds[5]
            );

            // Region flags 2 and 4 along the swept path exempt the move
            if ((flags & 6) != 0) {
                data.decrementBuffer(STRINGS[4], 0.4);
                return;
            }

            // Jump / fall handling
            if (clientDy > 0.0) {
                // Support is tested at the start position, so only a move that begins on ground
                // gets jump allowance.
                boolean userHasSolidGround = hasSolidSupport(playerId, nmsWorldId, hkX, hkY, hkZ);

                if (userHasSolidGround) {
                    int jboost = getJumpBoostAmplifier(player);
                    upCap = Math.max(upCap, verticalUpCap(true, jboost, weaving));

                    // Moving horizontally onto solid ground allows a step-up
                    if (clientH >= 0.003) {
                        if (hasSolidSupport(playerId, nmsWorldId, pX, pY, pZ)) {
                            upCap = Math.max(upCap, 0.6);
                        }
                    }
                }
            }

            // The excess uses the possibly raised upCap; downCap is never raised.
            double excess = verticalExcess(clientDy, upCap, downCap, allowance);
            if (excess <= 0.0) {
                data.decrementBuffer(STRINGS[4], 0.2);
                return;
            }

            data.incrementBuffer(STRINGS[4], verticalBufferAdd(excess));

            if (data.getBuffer(STRINGS[4]) >= 4.0) {
                Main main = plugin();
                main.sendAlert(player, STRINGS[0], String.format(STRINGS[20],
                        clientDy, clientDy > 0.0 ? upCap : -downCap, airTicks
                ), null);
                // After an alert the buffer drops to 1.0, not zero, so further excess re-alerts
                // sooner.
                data.setBuffer(STRINGS[4], 1.0);
            }
        }
    }

    /**
     * Both bounds are inclusive; maxDown is a positive magnitude applied below zero.
     */
    private static boolean actualDyWithin(double dy, double maxUp, double maxDown) {
        return dy <= maxUp && dy >= -maxDown;
    }


    private boolean isExempt(Player player) {
        if (data.isMovementExempt() || data.getTicksSinceVelocity() < 8 || data.getTicksSinceServerVelocity() < 8 ||
                data.getTimeSinceTeleport() < 500L) {
            return true;
        }

        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) {
            return true;
        }

        return hasActiveVerticalVelocity();
    }


    private boolean hasActiveVerticalVelocity() {
        long now = System.currentTimeMillis();
        long ping = Math.max(0L, data.getPing());
        // Ping is clamped to zero or more. For example, ping 100 gives 450 ms, and ping 5000 is
        // capped at 3000 ms.
        long maxAge = Math.min(3000L, 350L + ping);

        for (VelocityTransaction tx : data.getVelocityQueue()) {
            if (tx != null && tx.velocity != null) {
                long sendTime = tx.timestamp;
                if (now - sendTime > maxAge) continue;
                // Acknowledged velocity still counts for up to 3 ticks after the ack.
                if (tx.isAcked() && tx.ackTicks > 3) continue;

                double targetY = tx.velocity.getY();
                double absVY = Math.abs(targetY);

                if (absVY >= 0.05) return true;
            }
        }
        return false;
    }


    /**
     * Returns -1 when there is no jump boost; amplifier 0 is level I.
     */
    private static int getJumpBoostAmplifier(Player player) {
        if (player != null && player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
            PotionEffect effect = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
            if (effect != null) return effect.getAmplifier();
            return -1;
        }
        return -1;
    }


    private static double getPlayerHeight(Player player) {
        double entityHeight = player.getHeight();
        // Heights outside (0, 1.8] fall back to 1.8.
        if (entityHeight > 0 && entityHeight <= 1.8) return entityHeight;
        return 1.8;
    }
}
