package anticheat;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

public final class HorizontalSpeedCheck extends Check {

    // ---- static helpers ----

    // Material of the block just below the centre of the player's bounding box,
    // falling back to the block below the player's location; null if neither can be read.
    private static Material getBlockBelow(Player player) {
        try {
            BoundingBox bb = player.getBoundingBox();
            // Math.floor, not a plain int cast, so negative coordinates map to the right block:
            // the cast would turn -0.5 into 0 instead of -1.
            int x = (int) Math.floor((bb.getMinX() + bb.getMaxX()) * 0.5D);
            int z = (int) Math.floor((bb.getMinZ() + bb.getMaxZ()) * 0.5D);
            // Probing just over half a block below the feet hits the block stood on, even one
            // lower than full height. For example, minY 64.0 gives floor(63.4999999) = 63.
            int y = (int) Math.floor(bb.getMinY() - 0.5000001D);
            return player.getWorld().getBlockAt(x, y, z).getType();
        } catch (Throwable ignored) {
        }
        try {
            Location loc = player.getLocation();
            return player.getWorld().getBlockAt(loc.getBlockX(),
                    (int) Math.floor(loc.getY() - 0.5000001D), loc.getBlockZ()).getType();
        } catch (Throwable ignored) {
        }
        return null;
    }

    static boolean isBlockSpeedFactorSlow(Material m) {
        if (m == null) return false;
        if (m == Material.SOUL_SAND || m == Material.SOUL_SOIL) return true;
        return m == Material.HONEY_BLOCK;
    }

    private static boolean hasSoulSpeedBoots(Player player) {
        if (player == null) return false;
        try {
            ItemStack boots = player.getInventory().getBoots();
            // Any Soul Speed level counts. An empty boots slot or a read failure yields false.
            if (boots != null && boots.getEnchantmentLevel(Enchantment.SOUL_SPEED) > 0) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

}
