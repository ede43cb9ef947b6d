package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

/**
 * Detects:
 * - Attack cooldown violations (with extra tolerance for Bedrock players)
 * - Click pattern analysis for non-Bedrock players:
     - Consistency analysis
     - Pattern detection (cyclic, burst)
 */
public class CombatCheck2 implements Listener {

    private final Main plugin;
    private final Map<UUID, AttackData> attackDataMap;
    private static double minDamage = 0;
    private static final long minTolerance = 150; // 150ms
    private static double realisticTime = 0;

    private static final String[] strings = {
            (new String(decodeBytes(""), StandardCharsets.UTF_8)),
            (new String(decodeBytes(""), StandardCharsets.UTF_8)),
            (new String(decodeBytes(""), StandardCharsets.UTF_8)),
            (new String(decodeBytes(""), StandardCharsets.UTF_8)),
            (new String(decodeBytes(""), StandardCharsets.UTF_8)),
            (new String(decodeBytes(""), StandardCharsets.UTF_8)),
            (new String(decodeBytes(""), StandardCharsets.UTF_8)),
            (new String(decodeBytes(""), StandardCharsets.UTF_8)),
            (new String(decodeBytes(""), StandardCharsets.UTF_8)),
            (new String(decodeBytes(""), StandardCharsets.UTF_8)),
            (new String(decodeBytes(""), StandardCharsets.UTF_8)),
            (new String(decodeBytes(""), StandardCharsets.UTF_8)),
            (new String(decodeBytes(""), StandardCharsets.UTF_8)),
            (new String(decodeBytes(""), StandardCharsets.UTF_8)),
            (new String(decodeBytes(""), StandardCharsets.UTF_8)),
            (new String(decodeBytes(""), StandardCharsets.UTF_8)),
            (new String(decodeBytes(""), StandardCharsets.UTF_8))
    };

    public CombatCheck2(Main plugin) {
        this.plugin = plugin;
        attackDataMap = new ConcurrentHashMap<>();
    }

    public @EventHandler
    void onAttack(EntityDamageByEntityEvent e) {
        if (!plugin.isCheckEnabled(strings[0], strings[1])) {
            return;
        }
        if (e.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) {
            return;
        }
        Entity damager = e.getDamager();
        if (!(damager instanceof Player)) {
            return;
        }

        Player player = (Player) damager;
        if (!(e.getEntity() instanceof LivingEntity)) {
            return;
        }

        if (player.hasPermission(strings[2])) {
            return;
        }

        PlayerData p = plugin.getData(player);
        if (p == null) {
            return;
        }

        if (p.isMobile()) {
            return;
        }

        if (p.isLagSpiking()) {
            return;
        }

        if (p.isTeleportExempt()) {
            return;
        }

        UUID uuid = player.getUniqueId();
        AttackData data = attackDataMap.computeIfAbsent(uuid, k -> new AttackData());

        long now = System.currentTimeMillis();
        long time = data.getLastAttackTime();
        ItemStack hand = player.getInventory().getItemInMainHand();
        String handType = hand != null ? hand.getType().name() : strings[3];
        double attackSpeed = getAttackSpeed(player);
        double expectedInterval = computeMinCooldown(attackSpeed, handType);

        if (time > 0) {
            long interval = now - time;

            // allowed deviation from the minimum cooldown
            long geyserTolerance = Math.round(expectedInterval * 0.5);

            if (handType.contains(strings[4])) {
                geyserTolerance = Math.max(geyserTolerance, minTolerance);
            }
            if (p.isBedrockPlayer()) {
                geyserTolerance += 80;
            }
            double minRequiredTime = expectedInterval - geyserTolerance;

            if (interval < minRequiredTime && interval > 0) {
                // Check cooldown mechanic to lessen false positives
                float cooldown = player.getAttackCooldown();
                if (cooldown < 0.92f) {
                    double adjustmentReward = 1.5;
                    p.incrementBuffer(strings[5], adjustmentReward);
                    p.registerSignal(strings[6], 1.5, now);

                    double bufferLevel = p.getBuffer(strings[5]);
                    if (bufferLevel > 7.0D) {
                        plugin.sendAlert(player, strings[5],
                                String.format(strings[7],
                                        interval, expectedInterval, handType),
                                e);
                        p.setBuffer(strings[5], 3.0D);
                    }
                } else {
                    p.decrementBuffer(strings[5], 0.2);
                }
            } else {
                double decayAmount = 0.2;
                p.decrementBuffer(strings[5], decayAmount);
            }
        }
        boolean isBedrock = p.isBedrockPlayer();

        // Click pattern detection for non-bedrock-players
        if (!isBedrock && plugin.isCheckEnabled(strings[0], strings[8])) {
            var stats = data.getPatternAnalyzer().recordClick(now);

            if (stats.isSuspicious()) {
                // Register signal for suspicious pattern
                p.registerSignal(strings[9], 1.2D, now);
                p.incrementBuffer(strings[10], 1.0D);
                double patternBuffer = p.getBuffer(strings[10]);
                if (patternBuffer > 8.0D) {
                    plugin.sendAlert(player, strings[10],
                            String.format(strings[11],
                                    stats.describe()),
                            e);
                    p.setBuffer(strings[10], 4.0D);
                }
            } else {
                p.decrementBuffer(strings[10], 0.15D);
            }

            // Alert on cyclic pattern
            if (stats.isCyclicPattern()) {
                p.incrementBuffer(strings[12], 1.0D);
                double cyclicBuffer = p.getBuffer(strings[12]);
                if (cyclicBuffer > 8.0D) {
                    plugin.sendAlert(player, strings[10],
                            String.format(strings[13],
                                    stats.describe()),
                            e);
                    p.setBuffer(strings[12], 4.0D);
                }
            } else {
                p.decrementBuffer(strings[12], 0.15D);
            }

            // Alert on burst pattern
            if (stats.hasBurstPattern()) {
                p.incrementBuffer(strings[14], 1.0D);
                double burstBuffer = p.getBuffer(strings[14]);
                if (burstBuffer > 8.0D) {
                    plugin.sendAlert(player, strings[10],
                            String.format(strings[15],
                                    stats.describe()),
                            e);
                    p.setBuffer(strings[14], 4.0D);
                }
            } else {
                p.decrementBuffer(strings[14], 0.15D);
            }
        }

        data.setLastAttackTime(now);
    }

    private double getAttackSpeed(Player p) {
        double val = 4.0;
        boolean fromAttribute = false;
        try {
            AttributeInstance attr = p.getAttribute(Attribute.valueOf(strings[16]));

            if (attr != null) {
                val = attr.getValue();
                fromAttribute = true;
            }
        } catch (Exception e) {
            val = 4.0;
        }

        if (!fromAttribute && p.hasPotionEffect(PotionEffectType.HASTE)) {
            int amplifier = p.getPotionEffect(PotionEffectType.HASTE).getAmplifier();
            val *= (1.0 + (amplifier + 1) * 0.2);
        }

        return val;
    }

    private double computeMinCooldown(double attackSpeed, String material) {
        return 1000.0 / attackSpeed;
    }


    public void cleanup(UUID uuid) {
        if (uuid == null) return;
        attackDataMap.remove(uuid);
    }

    public @EventHandler void onPlayerQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        cleanup(p.getUniqueId());
    }

    private static class AttackData {
        private long lastAttackTime = 0;
        private final ClickTimingAnalyzer patternAnalyzer = new ClickTimingAnalyzer();

        public long getLastAttackTime() {
            return lastAttackTime;
        }

        public void setLastAttackTime(long time) {
            this.lastAttackTime = time;
        }

        public ClickTimingAnalyzer getPatternAnalyzer() {
            return patternAnalyzer;
        }
    }

    private static byte[] decodeBytes(String encoded) {
        byte[] array = Base64.getDecoder().decode(encoded);
        int len = array.length;
        byte[] key = new byte[16];
        int seed = 1140593402;
        for (int i = 0; i < key.length; i++) {
            seed = (seed * 1103515245) + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < len; i++) {
            array[i] = (byte) (array[i] ^ key[i % key.length]);
        }
        return array;
    }
}
