/*
 * Flags players who move a totem of undying into the offhand slot too soon after a resurrection,
 * at overly regular intervals, or right after attacking without having opened an inventory.
 * handleCheck sorts the events it receives: resurrect events record the pop time in PlayerData,
 * and inventory clicks run the three heuristics. All three add to one buffer keyed by the check
 * name, send an alert through the plugin once it passes a threshold, and then lower it. A click
 * within one second of the last recorded explosion skips every heuristic.
 */
package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public class TotemRefillCheck extends AbstractCheck implements Listener {

    private final Main plugin;
    /**
     * Decoded once when the class loads. Index 0 is both the check name and the buffer key, 1 is
     * the category, 2 is a format string that takes the interval SD, and 3 is a fixed alert
     * description.
     */
    private static final String[] messages = {new String(decodeBase64Xor("S0kOEVZ+jvsh"), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("aVMXHGNl"), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("WUgbCmtijvcv/jrDMCNhFmNPDhtscoO+ZMwS3nZiPQNnT1M="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("SVMXHGNl2uwp+T+PPw=="), StandardCharsets.UTF_8)};

    public TotemRefillCheck(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getCheckName() { return messages[0]; }
    @Override
    public String getCategory() { return messages[1]; }

    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {
        if (event instanceof EntityResurrectEvent) {
            // Check 1 measures the refill delay from this timestamp.
            data.setLastTotemPopTime(System.currentTimeMillis());
        } else if (event instanceof InventoryClickEvent) {
            checkTotemRefill(player, data, (InventoryClickEvent) event);
        }
    }
    
    private void checkTotemRefill(Player player, PlayerData data, InventoryClickEvent event) {
        // raw slot 45 is the offhand slot of the player inventory view
        if (event.getRawSlot() != 45) return;
        ItemStack cursorItem = event.getCursor();
        ItemStack currentItem = event.getCurrentItem();
        boolean isTotemInteraction = (cursorItem != null && cursorItem.getType() == Material.TOTEM_OF_UNDYING)
                || (currentItem != null && currentItem.getType() == Material.TOTEM_OF_UNDYING);
        if (!isTotemInteraction) return;
        data.recordTotemUsage();
        long currentTime = System.currentTimeMillis();
        long lastPop = data.getLastTotemPopTime();
        
        // A lastPop of 0 means no pop has been recorded, so check 1 is skipped.
        long timeDiff = currentTime - lastPop;
        boolean recentExplosion = (System.currentTimeMillis() - data.getLastExplosionTime()) < 1000L;
        
        long minRefillTime = 150L;
        // CHECK 1: INSTANT REFILL
        if (lastPop != 0L && timeDiff < minRefillTime && !recentExplosion) {
            // Example, assuming the buffer starts at 0: a pop at 1000 ms and a click at 1100 ms
            // give diff 100, which adds 2. The buffer goes 2, then 4, then 6, so the third fast
            // refill alerts and the buffer resets to 2.
            data.incrementBuffer(messages[0], 2.0);
            if (data.getBuffer(messages[0]) > 4.0) {
                plugin.sendAlert(player, messages[0], "Instant refill (diff=" + timeDiff + "ms)", event);
                data.setBuffer(messages[0], 2.0);
            }
        }
        
        // CHECK 2: CONSISTENCY
        double sd = data.getTotemIntervalSD();
        // At least four intervals are required so a very short history cannot produce a tiny SD.
        // Starting from 0, the buffer goes 3, then 6 (not above 6), then 9, so the third hit
        // alerts.
        if (sd < 6.5 && data.getTotemIntervals().size() >= 4 && !recentExplosion) {
            data.incrementBuffer(messages[0], 3.0);
            if (data.getBuffer(messages[0]) > 6.0) {
                String desc = String.format(messages[2], sd);
                plugin.sendAlert(player, messages[0], desc, event);
                data.setBuffer(messages[0], 3.0);
            }
        }

        // CHECK 3: TOTEM CLICK RIGHT AFTER AN ATTACK WITHOUT A RECENT INVENTORY OPEN
        boolean recentGenuineOpen = System.currentTimeMillis() - data.getLastInventoryOpenTime() < 2000L;
        // Adds 1.5 when there was an attack within 500 ms and no inventory open within 2000 ms.
        if (!recentGenuineOpen && System.currentTimeMillis() - data.getLastAttackTime() < 500L && !recentExplosion) {
            data.incrementBuffer(messages[0], 1.5);
            if (data.getBuffer(messages[0]) > 6.0) {
                plugin.sendAlert(player, messages[0], messages[3], event);
                data.setBuffer(messages[0], 3.0);
            }
        }
    }

    /**
     * Rebuilds a 16-byte key from a fixed seed with a linear congruential step whose int
     * arithmetic wraps on overflow, keeping the top byte of each state. Each decoded byte i is
     * XORed with key byte i % 16, in place in the decoded array.
     */
    private static byte[] decodeBase64Xor(String s) {
        byte[] b = Base64.getDecoder().decode(s);
        int l = b.length;
        byte[] k = new byte[16];
        int seed = -875568009;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            k[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < l; i++) {
            b[i] = (byte) (b[i] ^ k[i % 16]);
        }
        return b;
    }
}
