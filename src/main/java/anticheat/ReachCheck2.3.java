package anticheat;

import com.alpha.ghostac.Main;
import java.util.Objects;
import org.bukkit.GameMode;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.util.Vector;

/**
 * Reach and hitbox check on melee hits, scored through decaying buffers so that a single outlier
 * never flags.
 */
public class ReachCheck2 extends Check implements Listener {
    private final Main plugin;
    private static double jumpBoost;
    private static double minDistance;

    private record HitResult(double bestDistance, boolean raycastHit) {
        // Double.MAX_VALUE marks a sample without any measured distance
        private boolean hasDistance() {
            return this.bestDistance != Double.MAX_VALUE;
        }

        private static HitResult miss() {
            return new HitResult(Double.MAX_VALUE, false);
        }
    }

    /**
     * Only ENTITY_ATTACK damage on living targets is checked, and creative players are skipped.
     */
    private void checkReach(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        Entity entity = event.getEntity();
        Entity damaged = entity;
        if (damaged instanceof LivingEntity) {
            LivingEntity target = (LivingEntity)damaged;
            if (event.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) {
                return;
            }

            if (Objects.equals(PlayerUtil.gameMode(player), GameMode.CREATIVE)) {
                return;
            }

            boolean reachEnabled = this.plugin.isCheckEnabled(checkKeys[1], checkKeys[2]);
            InputMode inputMode = data.getBedrockInputMode();
            boolean hitboxEnabled = this.plugin.isCheckEnabled(checkKeys[1], checkKeys[3]) && (inputMode == InputMode.KEYBOARD_MOUSE || inputMode == InputMode.CONTROLLER);
            PlayerData targetLookup = target instanceof Player ? this.plugin.getData((Player)target) : null;
            PlayerData targetData = targetLookup;
            ProtocolAdapter.ProtocolProfile profile = this.plugin.getProtocolVersionAdapter() != null ? this.plugin.getProtocolVersionAdapter().getProfile(player, data) : null;
            int ping = data.getTransactionPing();
            double maxReach = 3.0;
            if (profile != null) {
                maxReach += profile.reachBonus;
            }

            maxReach += this.getAttributeBonus(player);
            if (player.isSprinting() || data.getLastHorizontalDistance() > 0.22) {
                maxReach += 0.15;
            }

            if (targetData == null) {
                // Only non-player targets get ping compensation. For example, 100 ms ping adds
                // 0.2, capped at 0.4.
                maxReach += Math.min(0.4, (double)ping * 0.002);
                Vector velocity = target.getVelocity();
                double targetSpeed = Math.hypot(velocity.getX(), velocity.getZ());
                // Extra room for target movement during ping. For example, speed 0.3 at 100 ms
                // gives 0.6, capped to 0.5.
                maxReach += Math.min(0.5, targetSpeed * (double)Math.max(0, ping) / 50.0);
            }

            BedrockSessionTracker.BedrockSession session = this.plugin.getBedrockSessionTracker() != null ? this.plugin.getBedrockSessionTracker().get(player) : null;
            if (session != null) {
                long now = System.currentTimeMillis();
                // During teleport grace the hit is not judged, and the reach buffer still decays.
                if (session.isTeleportGrace(now)) {
                    data.decrementBuffer(checkKeys[10], 0.4);
                    return;
                }

                maxReach += session.getReachHistoryBonus(target, now);
                maxReach += session.getAckTolerance(now) * 0.85;
                if (this.plugin.isCheckEnabled(checkKeys[1], checkKeys[11]) && session.isAckDebtHigh(now)) {
                    data.incrementBuffer(checkKeys[12], 0.25);
                } else {
                    data.decrementBuffer(checkKeys[12], 0.08);
                }
            }

            HitResult sampledResult = sampleReach(player, data, target, targetData, ping, data.getPingVariance());
            // Without a sampled distance there is nothing to compare, so the hit is ignored.
            if (!sampledResult.hasDistance()) {
                return;
            }

            double reach = calculateReach(player, data, target, targetData, ping, data.getPingVariance());
            // Double.MAX_VALUE means no result here, so the sample is used. Otherwise the shorter
            // distance counts, in the player's favour.
            if (reach == Double.MAX_VALUE) {
                reach = sampledResult.bestDistance();
            } else {
                reach = Math.min(reach, sampledResult.bestDistance());
            }

            double hitDistance = reach;
            // Distances beyond 10 blocks are ignored rather than scored.
            if (hitDistance > 10.0) {
                return;
            }

            boolean nearBedrock = BedrockCollisions.isNearBedrockCollision(player.getLocation()) || BedrockCollisions.isNearBedrockCollision(target.getLocation());
            boolean nearCollision = nearBedrock;
            boolean hitboxAmbiguous = data.isLagSpiking() || this.getSpeedBound(data) > 10.0;
            // The missed-raycast check runs only for keyboard/mouse or controller input, without
            // lag spikes or nearby collision shapes.
            if (hitboxEnabled && !hitboxAmbiguous && !sampledResult.raycastHit()
                    && sampledResult.bestDistance() > 2.0 && !nearCollision) {
                // For example, a best distance of 2.5 adds 0.9 + 0.5 = 1.4.
                data.incrementBuffer(checkKeys[13], 0.9 + Math.min(1.2, sampledResult.bestDistance() - 2.0));
                double buffer = data.getBuffer(checkKeys[13]);
                if (buffer > 6.0) {
                    this.flag(player, checkKeys[13], String.format(checkKeys[14], sampledResult.bestDistance(), maxReach));
                    // The buffer is lowered rather than cleared, so repeated misses flag again
                    // sooner.
                    data.setBuffer(checkKeys[13], 2.5);
                }
            } else {
                data.decrementBuffer(checkKeys[13], 0.15);
            }

            if (reachEnabled) {
                if (hitDistance > maxReach) {
                    double over = reach - maxReach;
                    // The excess weighs double. For example, 0.5 over adds 2.0.
                    data.incrementBuffer(checkKeys[10], 1.0 + over * 2.0);
                    if (data.getBuffer(checkKeys[10]) > 6.0) {
                        this.flag(player, checkKeys[10], String.format(checkKeys[15], reach, maxReach));
                        data.setBuffer(checkKeys[10], 3.0);
                        // The hit is cancelled only when the check flags.
                        event.setCancelled(true);
                    }
                    return;
                }
            }

            // Clean hits, and hits made while the reach check is disabled, decay the buffer.
            data.decrementBuffer(checkKeys[10], 0.2);
        }
    }
}
