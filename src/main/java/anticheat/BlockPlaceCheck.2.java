package anticheat;

import com.alpha.ghostac.Main;
import java.util.Set;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

public final class BlockPlaceCheck implements Listener {

    private final Main plugin;

    private static final Set<Material> SOLID_MATERIALS;

    /**
     * Cancelled breaks are still examined, because ignoreCancelled is false.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = false)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!plugin.anticheatEnabled) return;

        Player player = event.getPlayer();
        if (!PlayerUtil.isSurvival(player)) return;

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
                // transparent. Any other such block is skipped.
                if (!neighbor.getType().isOccluding() && neighbor.getType() != Material.AIR) {
                    if (neighbor.getType().isTransparent()) {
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
        data.addMinedBlock(material, isOre && isHidden);

        data.updateBlockCache(block.getLocation(), Material.AIR, false, false, false);

        if (isOre) {
            if (plugin.isCheckEnabled(encryptedStrings[40], encryptedStrings[41])) {
                analyzeBreak(player, data, block, isHidden, event);
            }
        }
    }

    private void checkBlockBreakTiming(Player player, PlayerData data, BlockBreakEvent event) {
        if (!plugin.isCheckEnabled(encryptedStrings[0], encryptedStrings[42])) return;
        if (data.isMobile() || data.isLagSpiking() || data.isTeleportExempt()) return;
        if (!PlayerUtil.isSurvival(player)) return;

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
}
