/*
 * Flags players who switch hotbar slots to a tool for the block they are digging almost instantly
 * after their previous switch. Each slot change is timed against the last one stored in
 * PlayerData, and the mining context is taken from the digging flag, the last block-break time and
 * the last dug block. Qualifying switches raise a per-player buffer and register a signal, an
 * alert fires once the buffer passes a threshold, and other switches let it decay. Text constants
 * are kept as Base64 bytes XORed with a generated key and decoded at runtime by decodeBase64Xor.
 */
package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.ItemStack;

public class MiningToolSwitchCheck implements Listener {

    /**
     * Supplies the enabled-check flag, per-player data and alert sending.
     */
    private final Main plugin;

    /**
     * A switch must come strictly less than this many milliseconds after the previous one to
     * count.
     */
    private static final long switchWindowMs = 50L;

    /**
     * Decoded once when the class loads, and isToolFor reads entries by fixed index, so inserting
     * or reordering entries changes which names are matched. Entries 0 to 4 hold the same encoded
     * literals that onItemHeld decodes inline.
     */
    private static final String[] strings = { new String(decodeBase64Xor("so+QPdKf"), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("sJWJMMeE3jU="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("toiSLMeK0ncAqZV6peg="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("kJWJMOeE3jU="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("sJWJMJ6f3jYO"), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("jrC0HPiq6Rw="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("grSyEfY="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("nrK4"), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("laW4D+Cn8A0n"), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("kq+/Hf+u"), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("k7K0HPg="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("kq+zHOGu5Rw="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("haWvDfKo/g02kQ=="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("n6WpF/a54xghmw=="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("k6GuHv+/"), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("k6y8HPi45RYslQ=="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("nqKuFvei8Bc="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("kK6+Fval5QYmladJn8g="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("jqGlGg=="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("na+6"), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("hq+yGw=="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("gay8Efg="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("grS4Eg=="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("mbmtF/Ku"), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("l6WzHPY="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("la+yDQ=="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("hbK8D/ek/gs="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("kqi4DOc="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("jrO1EOWu/Q=="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("lamvCw=="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("lrK8DOC08xUtk64="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("gqGzGw=="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("lrK8Cfan"), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("kqy8Bg=="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("gq6yCA=="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("gq+oE+y48Bcm"), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("gq+oE+y4/hAu"), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("nLW5"), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("jqiyGg=="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("naW8Cfa4"), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("maGk"), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("hqGvC+yp/RYhmw=="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("gqOoE/g="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("grCyEfSu"), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("gqi4HuG4"), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("hq+yEw=="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("h6mzGg=="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("kq+/CPap"), StandardCharsets.UTF_8) };

    public MiningToolSwitchCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onItemHeld(PlayerItemHeldEvent event) {
        // These early returns also skip setLastToolTime, so disabled, exempt or data-less events
        // leave the stored switch time unchanged.
        if (!(plugin.isCheckEnabled(
                new String(decodeBase64Xor("so+QPdKf"), StandardCharsets.UTF_8),
                new String(decodeBase64Xor("sJWJMMeE3jU="), StandardCharsets.UTF_8)))) {
            return;
        }
        Player player = event.getPlayer();
        if (player.hasPermission(new String(decodeBase64Xor("toiSLMeK0ncAqZV6peg="), StandardCharsets.UTF_8))) {
            return;
        }
        PlayerData data = plugin.getData(player);
        if (data == null)
            return;
        long now = System.currentTimeMillis();
        long lastToolTime = data.getLastToolTime();
        // A zero timestamp means no earlier switch was recorded, so the first switch only seeds
        // the time at the end of the method.
        if (lastToolTime > 0) {
            long diff = now - lastToolTime;
            // Counts as mining when digging is flagged or a block broke within 450 ms, e.g. now
            // 1030 with last break at 700 gives 330, which is inside the window.
            boolean miningContext = data.isDigging()
                    || (now - data.getLastBlockBreak() < 450L);
            // Bukkit returns null for an empty slot, which isToolFor treats as not a tool.
            ItemStack newItem = player.getInventory().getItem(event.getNewSlot());
            Material targetBlock = getTargetMaterial(data);
            boolean toolForTarget = isToolFor(newItem, targetBlock);
            // All three must hold: with the last switch at 1000 and now at 1030, diff is 30 and
            // qualifies, while at 1060 it is 60 and goes to the decay branch.
            if (diff < switchWindowMs && miningContext && toolForTarget) {
                // The buffer key here is the one read and reset below and decayed in the else
                // branch, while the signal is registered under a separate key with its own weight
                // and timestamp.
                data.incrementBuffer(
                        new String(decodeBase64Xor("kJWJMOeE3jU="), StandardCharsets.UTF_8),
                        Double.longBitsToDouble(0x10b70094e52b7dd9L ^ 0x2f4433a7d6184eeaL));
                data.registerSignal(
                        new String(decodeBase64Xor("sJWJMJ6f3jYO"), StandardCharsets.UTF_8),
                        Double.longBitsToDouble(0x263e030341a78401L ^ 0x19cd30307294b732L),
                        now);
                // The threshold is a double rebuilt from an XORed long bit pattern, and the
                // comparison is strictly greater-than.
                if (data.getBuffer(
                        new String(decodeBase64Xor("kJWJMOeE3jU="), StandardCharsets.UTF_8)) > Double
                                .longBitsToDouble(0x950b749b7140ffd2L ^ 0xd52b749b7140ffd2L)) {
                    plugin.sendAlert(player,
                            new String(decodeBase64Xor("kJWJMOeE3jU="), StandardCharsets.UTF_8),
                            "instant mining-tool switch (" + diff + "ms)",
                            event);
                    // Resetting after the alert means further alerts need the buffer to build up
                    // again rather than firing on every later switch.
                    data.setBuffer(
                            new String(decodeBase64Xor("kJWJMOeE3jU="), StandardCharsets.UTF_8),
                            Double.longBitsToDouble(0x7ba1e5f5eadd775dL ^ 0x3ba9e5f5eadd775dL));
                }
            } else {
                // Any failed condition, including a slow switch, decays the buffer, with the
                // amount chosen by whether the player was in a mining context.
                data.decrementBuffer(
                        new String(decodeBase64Xor("kJWJMOeE3jU="), StandardCharsets.UTF_8),
                        miningContext ? Double.longBitsToDouble(0x518b3bddcbf0601dL ^ 0x6e42a2445269f987L)
                                : Double.longBitsToDouble(0x26aea7394a1dbfbfL ^ 0x19473ea0d3842625L));
            }
        }
        // Recorded for every event that passes the gates, so each switch is always measured
        // against the one just before it.
        data.setLastToolTime(now);
    }

    /**
     * Resolves the material at the last dug location, falling back to AIR when there is none, its
     * world is missing or the lookup throws; AIR makes isToolFor return false.
     */
    private Material getTargetMaterial(PlayerData data) {
        Location loc = data.getLastDigBlock();
        if (loc != null && loc.getWorld() != null) {
            try {
                return loc.getBlock().getType();
            } catch (Exception ignored) {
            }
        }
        return Material.AIR;
    }

    // Matches the held item's material name against the target block's material name.
    private boolean isToolFor(ItemStack item, Material block) {
        // An empty slot or an air item is never a tool.
        if (item == null || item.getType() == Material.AIR)
            return false;
        // Without a known target block no tool can match, which sends the caller to the decay
        // branch.
        if (block == null || block == Material.AIR)
            return false;
        String tool = item.getType().name();
        String target = block.name();

        // Tool families are told apart by the suffix of the item's enum name and each is tested
        // against substrings of the block's enum name; the first suffix that matches decides the
        // result, so branch order matters if a name could end with more than one suffix.
        if (tool.endsWith(strings[5])) {
            return target.contains(strings[6])
                    || target.contains(strings[7])
                    || target.contains(strings[8])
                    || target.contains(strings[9])
                    || target.contains(strings[10])
                    || target.contains(strings[11])
                    || target.contains(strings[12])
                    || target.contains(strings[13])
                    || target.contains(strings[14])
                    || target.contains(strings[15])
                    || target.contains(strings[16])
                    || target.contains(strings[17]);
        }
        if (tool.endsWith(strings[18])) {
            return target.contains(strings[19])
                    || target.contains(strings[20])
                    || target.contains(strings[21])
                    || target.contains(strings[22])
                    || target.contains(strings[23])
                    || target.contains(strings[24])
                    || target.contains(strings[25])
                    || target.contains(strings[26])
                    || target.contains(strings[27]);
        }
        if (tool.endsWith(strings[28])) {
            return target.contains(strings[29])
                    || target.contains(strings[30])
                    || target.contains(strings[31])
                    || target.contains(strings[32])
                    || target.contains(strings[33])
                    || target.contains(strings[34])
                    || target.contains(strings[35])
                    || target.contains(strings[36])
                    || target.contains(strings[37]);
        }
        if (tool.endsWith(strings[38])) {
            return target.contains(strings[39])
                    || target.contains(strings[40])
                    || target.contains(strings[41])
                    || target.contains(strings[42])
                    || target.contains(strings[43]);
        }
        // This tool is matched by its whole enum name, not by a suffix, and shares entry 39 with
        // the previous family.
        if (tool.equals(strings[44])) {
            return target.contains(strings[45])
                    || target.contains(strings[39])
                    || target.contains(strings[46])
                    || target.contains(strings[47]);
        }
        // Items outside every family are never treated as tools.
        return false;
    }

    // Base64-decodes the input and XORs it with a 16-byte key from a linear congruential generator.
    private static byte[] decodeBase64Xor(String s) {
        // Invalid Base64 makes the decoder throw IllegalArgumentException, which during class
        // loading would fail the static array initializer; the decoded array is XORed in place and
        // returned.
        byte[] decoded = Base64.getDecoder().decode(s);
        byte[] k = keyBytes();
        int kl = k.length;
        // The key repeats every 16 bytes, e.g. byte 17 is XORed with k[1].
        for (int i = 0; i < decoded.length; i++)
            decoded[i] = (byte) (decoded[i] ^ k[i % kl]);
        return decoded;
    }

    /**
     * Rebuilds the same 16 bytes on every call, since the seed is fixed and nothing is cached.
     */
    private static byte[] keyBytes() {
        byte[] b = new byte[16];
        int s = 1474008430;
        for (int i = 0; i < 16; i++) {
            // Int arithmetic wraps modulo 2 to the 32, and only the top 8 bits of each state are
            // kept because the low bits of such a generator cycle with short periods.
            s = s * 1103515245 + 12345;
            b[i] = (byte) (s >>> 24);
        }
        return b;
    }
}
