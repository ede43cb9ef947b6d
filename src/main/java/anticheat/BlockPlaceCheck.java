package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Set;
import org.bukkit.Material;
import org.bukkit.event.Listener;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockBreakEvent;
import java.util.Base64;
import org.bukkit.Location;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class BlockPlaceCheck implements Listener {

    private static final long TIME_WINDOW_MS = 350L;

    private final Main plugin;

    private static final Set<Material> SOLID_MATERIALS;

    // Decoded once when the class is loaded
    private static final String[] encryptedStrings = 
{new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8)};

    static {
        SOLID_MATERIALS = EnumSet.of(Material.COBWEB);
    }

    public BlockPlaceCheck(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Cancelled breaks are still examined, because ignoreCancelled is false.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = false)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!plugin.anticheatEnabled) return;

        Player player = event.getPlayer();
        if (!PlayerStates.isSurvival(player)) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;

        checkBlockBreakTiming(player, data, event);

        Block block = event.getBlock();
        Material material = block.getType();
        String name = material.name();

        boolean isOre = name.contains(encryptedStrings[31]) || name.contains(encryptedStrings[32]);
        boolean isHidden = false;

        if (isOre) {
            isHidden = true;
            // The ore counts as hidden unless one of the matching faces touches air or a see-through block
            for (BlockFace face : BlockFace.values()) {
                if (!face.name().equals(encryptedStrings[33]) && !face.name().contains(encryptedStrings[34])
                        && !face.name().contains(encryptedStrings[35]) && !face.name().contains(encryptedStrings[36])
                        && !face.name().contains(encryptedStrings[37]) && !face.name().contains(encryptedStrings[38])
                        && !face.name().contains(encryptedStrings[39])) continue;
                // This relies on enum order: only the first six BlockFace constants, the direct
                // neighbours, are examined.
                if (face.ordinal() >= 6) continue;
                Block neighbor = block.getRelative(face);
                // A block that neither occludes nor is air exposes the ore only when it is also
                // transparent or a liquid. Any other such block is skipped.
                if (!neighbor.getType().isOccluding() && neighbor.getType() != Material.AIR) {
                    if (neighbor.getType().isTransparent() || neighbor.isLiquid()) {
                        isHidden = false;
                        break;
                    }
                    continue;
                }
                // An occluding neighbour never reaches here as air, so only a liquid neighbour can
                // expose the ore at this point.
                if (neighbor.getType() == Material.AIR || neighbor.isLiquid()) {
                    isHidden = false;
                    break;
                }
            }
        }

        // Only an ore can be recorded as hidden.
        if (!event.isCancelled()) {
            data.addMinedBlock(material, isOre && isHidden);

            data.updateBlockCache(block.getLocation(), Material.AIR, false, false, false);
        }

        if (isOre) {
            if (plugin.isCheckEnabled(encryptedStrings[40], encryptedStrings[41])) {
                analyzeBreak(player, data, block, isHidden, event);
            }
        }
    }

    private void checkBlockBreakTiming(Player player, PlayerData data, BlockBreakEvent event) {
        if (!plugin.isCheckEnabled(encryptedStrings[0], encryptedStrings[42])) return;
        if (data.isMobile() || data.isLagSpiking() || data.isTeleportExempt()) return;
        if (!PlayerStates.isSurvival(player)) return;

        long now = System.currentTimeMillis();
        long lastSwing = now - data.getLastAnimationTime();
        long maxTimeBetween = plugin.getConfig().getLong(encryptedStrings[43], 350L);

        // A last animation time of zero means no swing has been recorded, so the check is skipped.
        if (data.getLastAnimationTime() > 0 && lastSwing > maxTimeBetween) {
            if (!data.isSwungThisTick()) {
                data.incrementBuffer(encryptedStrings[44], 2.0);
                // With a buffer starting at 0, the fourth miss in a row (8 > 7) alerts. After the
                // reset to 3, three more misses (9) alert again.
                if (data.getBuffer(encryptedStrings[44]) > 7.0) {
                    plugin.sendAlert(player, encryptedStrings[44],
                            String.format(encryptedStrings[45], lastSwing,
                                    event.getBlock().getType().name()), event);
                    data.setBuffer(encryptedStrings[44], 3.0);
                }
                // Returning here stops the buffer from decaying on a flagged break.
                return;
            }
        }
        data.decrementBuffer(encryptedStrings[44], 0.3);
    }

    private boolean isOreMaterial(Material m) {
        String name = m.name();
        return name.contains(encryptedStrings[46]) || name.contains(encryptedStrings[47]) || name.contains(encryptedStrings[48]) || name.contains(encryptedStrings[49]) || name.contains(encryptedStrings[50]);
    }

    private boolean isSolidBlock(Block block) {
        if (block == null) return false;
        if (block.isLiquid()) return false;
        // A block that isn't solid counts as solid only when its type is in SOLID_MATERIALS.
        if (!block.getType().isSolid()) {
            return SOLID_MATERIALS.contains(block.getType());
        }
        return true;
    }

    private void analyzeBreak(Player player, PlayerData data, Block block, boolean isHidden, BlockBreakEvent event) {
        // Players with night vision leave before any buffer is touched, so this break adds nothing
        // to any check.
        if (player.hasPotionEffect(PotionEffectType.NIGHT_VISION))
            return;
        double xrayRatio = data.getXrayRatio();
        double ratio = xrayRatio;
        int hiddenOresFound = data.getHiddenOresFound();
        int hiddenFound = hiddenOresFound;
        int total = data.getTotalBlocksMined();
        // The ratio is judged only after more than 100 mined blocks, so a few early ore finds
        // cannot raise the buffer.
        if (total > 100) {
            // The thresholds and increments in this method are stored as raw IEEE 754 bit patterns
            // joined by XOR. To change one, both operands must be changed together so the result
            // is the intended double.
            double threshold = Double.longBitsToDouble(0x4de72c055dd444aaL ^ 0x725356e41a7a50d1L);
            if (ratio > threshold) {
                // All three checks read and write this one buffer under key 74, so increments from
                // the ratio, diamond, darkness and facing checks add up together. An alert from
                // any of them resets the buffer that all the others build on.
                String key = encryptedStrings[74];
                data.incrementBuffer(key, Double.longBitsToDouble(0xd9284a678ddf0628L ^ 0xe6d04a678ddf0628L));
                String[] strings = encryptedStrings;
                // The buffer is read after the increment, so the value compared includes this
                // break.
                double buffer = data.getBuffer(strings[74]);
                if (buffer > Double.longBitsToDouble(0x5036c8f6abbe503dL ^ 0x102ec8f6abbe503dL)) {
                    Main main = this.plugin;
                    String label = encryptedStrings[74];
                    String template = encryptedStrings[75];
                    Object[] formatArgs = new Object[3];
                    // The ratio is multiplied by a constant before formatting. The alert shows the
                    // scaled value, while the threshold test above uses the unscaled one.
                    formatArgs[0] = ratio * Double.longBitsToDouble(0x935202b0bcf24390L ^ 0xd30b02b0bcf24390L);
                    formatArgs[1] = hiddenFound;
                    formatArgs[2] = total;
                    // The event is passed along so sendAlert can act on this break as well as
                    // report it.
                    main.sendAlert(player, label, String.format(template, formatArgs), event);
                    String[] lookup = encryptedStrings;
                    // After alerting, the buffer is set to a fixed value. Later breaks must build
                    // it up again before the next alert, which keeps one streak from sending an
                    // alert on every block.
                    data.setBuffer(lookup[74], Double.longBitsToDouble(0x73c1acb2b71c2abdL ^ 0x33c9acb2b71c2abdL));
                }
            }
        }
        // The count covers only the window given here. The check needs strictly more than 20
        // diamonds within it, and it runs even when fewer than 100 blocks have been mined.
        int recentDiamonds = data.getDiamondsMinedInLastWindow(300000L);
        if (recentDiamonds > 20) {
            String[] strings = encryptedStrings;
            data.incrementBuffer(strings[74], Double.longBitsToDouble(0x791f681648d93173L ^ 0x391f681648d93173L));
            String[] lookup = encryptedStrings;
            // This test uses its own threshold constant, but it shares the buffer that the ratio
            // check may already have raised on this break.
            if (data.getBuffer(lookup[74]) > Double.longBitsToDouble(0x2d4bed6951e6069fL ^ 0x6d6bed6951e6069fL)) {
                Main main = this.plugin;
                String key = encryptedStrings[74];
                String[] formats = encryptedStrings;
                main.sendAlert(player, key, String.format(formats[76], recentDiamonds), event);
                String[] labels = encryptedStrings;
                String label = labels[74];
                data.setBuffer(label, Double.longBitsToDouble(0x1d6db170bf4e1efbL ^ 0x5d7db170bf4e1efbL));
            }
        }
        // A hidden block with light level 0 adds a flat 1.0 to the shared buffer. This is counted
        // before the facing test, so one dark hidden ore can add to the buffer twice.
        if (isHidden && block.getLightLevel() == 0) {
            data.incrementBuffer(encryptedStrings[74], 1.0);
            double buffer = data.getBuffer(encryptedStrings[74]);
            if (buffer > Double.longBitsToDouble(0x59dff9353d038963L ^ 0x19cbf9353d038963L)) {
                Main main = this.plugin;
                String key = encryptedStrings[74];
                String[] strings = encryptedStrings;
                String message = strings[77];
                // This alert uses a fixed message with no format arguments, and unlike the others
                // it does not reset the buffer. Further dark hidden breaks can alert again at
                // once.
                main.sendAlert(player, key, message, event);
            }
        }
        Location eye = player.getEyeLocation();
        Vector direction = eye.getDirection();
        Vector dir = direction;
        Location location = block.getLocation();
        double offsetX = Double.longBitsToDouble(0x49d96a3846c689eL ^ 0x3b7d96a3846c689eL);
        double offsetY = Double.longBitsToDouble(0xcd369c4f2287b27cL ^ 0xf2d69c4f2287b27cL);
        // The target is offset from the block's corner by the three stored constants before the
        // eye position is subtracted. Changing these offsets moves the point that the facing test
        // aims at.
        Vector toBlock = location.add(offsetX, offsetY,
                Double.longBitsToDouble(0x3a888e10c932da7eL ^ 0x5688e10c932da7eL)).toVector().subtract(eye.toVector())
                .normalize();
        Vector toOre = toBlock;
        double dot = dir.dot(toOre);
        double facing = dot;
        // The facing test runs only for hidden blocks. Exposed blocks still compute the vectors
        // but never change the buffer here.
        if (isHidden) {
            // Both vectors are unit length, so facing is the cosine of the angle between the look
            // direction and the target point. It lies between -1 and 1, and 1 means looking
            // straight at it. If the eye sits exactly on the target point, normalize divides by
            // zero and gives NaN. The comparison is then false, so nothing is added.
            if (facing > Double.longBitsToDouble(0xaa27e1b70b41910bL ^ 0x95c8bd9ffe831e57L)) {
                String key = encryptedStrings[74];
                data.incrementBuffer(key, Double.longBitsToDouble(0xd216de7c82ec6622L ^ 0xede5ed4fb1df5511L));
                double buffer = data.getBuffer(encryptedStrings[74]);
                if (buffer > Double.longBitsToDouble(0x6d53d0987c88f59cL ^ 0x2d4fd0987c88f59cL)) {
                    Main main = this.plugin;
                    String label = encryptedStrings[74];
                    String template = encryptedStrings[78];
                    Object[] formatArgs = new Object[1];
                    // The raw cosine is reported, so the alert shows how directly the player was
                    // aiming.
                    formatArgs[0] = facing;
                    String message = String.format(template, formatArgs);
                    main.sendAlert(player, label, message, event);
                    String[] strings = encryptedStrings;
                    data.setBuffer(strings[74], Double.longBitsToDouble(0xb333e11c6c4d9804L ^ 0xf33be11c6c4d9804L));
                }
            }
        }
    }

    // Base64-decodes the input and XORs it with a 16-byte key from a linear congruential generator.
    private static byte[] decryptBytes(String s) {
        // Input that is not valid Base64 makes decode throw IllegalArgumentException. An empty
        // string gives an empty array, so the XOR loop does nothing.
        byte[] d = Base64.getDecoder().decode(s);
        int len = d.length;
        // The key depends only on the fixed starting state, so every call produces the same 16
        // bytes. Because XOR undoes itself, running the same routine on plain bytes encodes them.
        byte[] key = new byte[16];
        int state = 350644757;
        for (int i = 0; i < 16; i++) {
            // Int arithmetic wraps on overflow, which this generator relies on. Each key byte is
            // taken from the top 8 bits of the new state.
            state = state * 1103515245 + 12345;
            key[i] = (byte) (state >>> 24);
        }
        for (int i = 0; i < len; i++) {
            // The key repeats every 16 bytes, so byte 17 is XORed with key[0] again.
            d[i] ^= key[i % 16];
        }
        return d;
    }
}
