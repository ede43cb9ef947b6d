/*
 * Scores players' damage events against expected ranges as part of an anticheat. onDamage picks
 * the responsible player (the attacker of an entity hit, or the victim of a fall) and drops the
 * event if any gate fails. It then checks fall and melee damage against fall distance, feeding a
 * per-player buffer in PlayerData and alerting through the plugin once the buffer passes a
 * threshold. Every key, permission and message it uses comes from lookupKeys, which
 * decodeBase64Xor fills when the class loads.
 */
package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;

public class DamageListener implements Listener {

    /**
     * Supplies the check toggle, per-player data and alert sending.
     */
    private final Main plugin;

    // Encoded string constants
    private static final String[] lookupKeys = new String[]{
            new String(decodeBase64Xor("V26tXACz"), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeBase64Xor("WWCjWwWqlA=="), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeBase64Xor("U2mvTRWmkMsVPh2MVWI="), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeBase64Xor("eUCDew=="), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeBase64Xor("eWCjWyWKtA=="), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeBase64Xor("WWCjW0yhkokbagmMS3Ba6w=="), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeBase64Xor("XW+2Xw2ul8gRJgGBC3Vc41VmpR4Fpp6EECJQyAggW65SYKxSJa6AkUpiQ99A"), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeBase64Xor("WWCjW0y1loECJAiJC3Vc41VmpQ=="), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeBase64Xor("RmSkSwKil8gaJg6IC3Vc41VmpR4Fpp6EECJQyAggW65RebBbArOWgTouA9ADPwzoFGehUg2DmpYDekjDFHc="), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeBase64Xor("UXmjWxK0mpMSagCMRXQQ6lVsoVkE55eEGiYKiBs0E79SIaVGEaKQkRIjIIxeLBigBWc="), java.nio.charset.StandardCharsets.UTF_8)
    };

    public DamageListener(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        // Stops here unless the plugin reports this check as enabled under the first two keys.
        if (!plugin.isCheckEnabled(lookupKeys[0], lookupKeys[1])) return;

        // A hit is scored on the player who strikes, a fall on the player who falls.
        Entity damager = event instanceof EntityDamageByEntityEvent byEntity ? byEntity.getDamager()
                : event.getCause() == EntityDamageEvent.DamageCause.FALL ? event.getEntity() : null;
        // A null damager (any other cause with no entity source) fails instanceof and returns
        // here.
        if (!(damager instanceof Player)) return;

        Player player = (Player) damager;
        if (player.hasPermission(lookupKeys[2])) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;
        // Skips players that PlayerData marks mobile, lag-spiking or teleport-exempt, before any
        // buffer is touched.
        if (data.isMobile() || data.isLagSpiking() || data.isTeleportExempt()) return;

        String mainHandType = player.getInventory().getItemInMainHand().getType().name();
        // Applies to falls too, so a fall is scored only when the player's main-hand item type
        // name contains this key.
        if (!mainHandType.contains(lookupKeys[3])) return;

        long time = System.currentTimeMillis();
        double damage = event.getDamage();
        EntityDamageEvent.DamageCause cause = event.getCause();
        // For entity hits this is the attacker's own fall distance, not the victim's.
        double fallDistance = player.getFallDistance();

        // High fall damage with almost no fall distance
        if (cause == EntityDamageEvent.DamageCause.FALL) {
            if (damage > 5.0) {
                if (fallDistance < 0.5) {
                    data.incrementBuffer(lookupKeys[4], 2.0);
                    data.registerSignal(lookupKeys[5], 2.0, time);
                    double buffer = data.getBuffer(lookupKeys[4]);
                    // The threshold is 8.0 and the reset value is 4.0, so a single event cannot
                    // alert on its own unless the buffer was already high.
                    if (buffer > 8.0) {
                        plugin.sendAlert(player, lookupKeys[4],
                                String.format(lookupKeys[6], damage, fallDistance), null);
                        data.setBuffer(lookupKeys[4], 4.0);
                    }
                }
            }
        }

        if (cause == EntityDamageEvent.DamageCause.ENTITY_ATTACK) {
            // Expected damage range grows with the fall distance
            double minimumDamage = 4.0 + (fallDistance > 0.5 ? fallDistance * 0.5 : 0.0);
            double maximumDamage = 12.0 + (fallDistance > 0.5 ? fallDistance * 1.5 : 0.0);

            // Low damage counts only above a fall distance of 2.0. Between 0.5 and 2.0 a raised
            // minimum is computed but only the excess-damage test in the else branch applies.
            if (fallDistance > 2.0 && damage < minimumDamage) {
                data.incrementBuffer(lookupKeys[4], 1.5);
                data.registerSignal(lookupKeys[7], 1.5, time);
                double buffer = data.getBuffer(lookupKeys[4]);
                if (buffer > 6.0) {
                    plugin.sendAlert(player, lookupKeys[4],
                            String.format(lookupKeys[8], damage, minimumDamage, fallDistance), null);
                    data.setBuffer(lookupKeys[4], 3.0);
                }
            } else {
                // Allows 30% over the maximum. With a maximum of 18.0, damage must exceed 23.4.
                if (damage > maximumDamage * 1.3) {
                    data.incrementBuffer(lookupKeys[4], 1.2);
                    double buffer = data.getBuffer(lookupKeys[4]);
                    if (buffer > 6.0) {
                        plugin.sendAlert(player, lookupKeys[4],
                                String.format(lookupKeys[9], damage, maximumDamage), null);
                        data.setBuffer(lookupKeys[4], 3.0);
                    }
                } else {
                    // Only in-range entity hits call decrementBuffer. Falls that are not flagged
                    // leave the buffer untouched.
                    data.decrementBuffer(lookupKeys[4], 0.25);
                }
            }
        }
    }

    /**
     * XORs the decoded bytes with a 16-byte key that repeats over the data. The key comes from a
     * linear congruential sequence starting at a fixed seed. Each step wraps in int arithmetic and
     * keeps the top byte, so every call produces the same key.
     */
    private static byte[] decodeBase64Xor(String base64) {
        byte[] data = Base64.getDecoder().decode(base64);
        int keyLen = 16;
        byte[] key = new byte[keyLen];
        int seed = 1720168460;
        for (int i = 0; i < keyLen; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (data[i] ^ key[i % keyLen]);
        }
        return data;
    }
}
