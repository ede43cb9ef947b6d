/*
 * Works out how much fall damage armour enchantments remove, and whether blocks at or around a
 * player match certain materials. reduceDamage scales a damage value by the boots' Feather Falling
 * and by Protection summed over all armour. The other two methods read block materials and test
 * them against fixed constants and name fragments held in encodedMessages, returning true on the
 * first match.
 */
package anticheat;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;

public class NoFallListener implements Listener {

    /**
     * Each enchantment lowers a multiplier that starts at 1.0. Example: Feather Falling 4 removes
     * 0.64, and Protection levels totalling 4 remove 0.16, leaving 0.2, so 10 damage becomes 2.0.
     */
    private double reduceDamage(Player player, double damage) {
        // Check for Feather Falling
        double damageReduction = 1.0;
        int featherFallingLevel = 0;
        ItemStack boots = player.getInventory().getBoots();
        if (boots != null && boots.getType() != Material.AIR) {
            featherFallingLevel = boots.getEnchantmentLevel(Enchantment.FEATHER_FALLING);
        }

        int protectionLevel = 0;
        // The armour contents include the boots, so Protection on the boots counts here as well as
        // their Feather Falling above.
        for (ItemStack armor : player.getInventory().getArmorContents()) {
            if (armor != null && armor.getType() != Material.AIR) {
                protectionLevel += armor.getEnchantmentLevel(Enchantment.PROTECTION);
            }
        }
        if (featherFallingLevel > 0) {
            damageReduction -= Math.min(0.8, featherFallingLevel * 0.16);
        }
        if (protectionLevel > 0) {
            damageReduction -= Math.min(0.4, protectionLevel * 0.04);
        }
        // With both caps reached, 1 - 0.8 - 0.4 = -0.2, so this clamp keeps the returned damage at
        // zero rather than negative.
        damageReduction = Math.max(0.0, damageReduction);
        return damage * damageReduction;
    }
    private static boolean matchesNameSuffix(Material mat) {
        // Returns false for null; otherwise it tests the ending of the material's enum constant
        // name.
        return mat != null && mat.name().endsWith(encodedMessages[41]);
    }

    private boolean isInSpecialEnvironment(Player player) {
        Location loc = player.getLocation();
        
        // Check if in water or lava.
        Material block = loc.getBlock().getType();
        Material entireBlock = loc.getWorld().getBlockAt(
            loc.getBlockX(),
            loc.getBlockY() - 1,
            loc.getBlockZ()
        ).getType();

        // Block below the player's feet
        Material aboveBlock = entireBlock;
        
        if (block == Material.WATER || block == Material.LAVA) {
            return true;
        }
        
        if (block == Material.COBWEB || block == Material.POWDER_SNOW) {
            return true;
        }

        // These substring tests on the constant name match whole groups of materials that share a
        // name fragment.
        String type = block.name();
        if (matchesNameSuffix(block) || type.contains(encodedMessages[42]) || type.contains(encodedMessages[43])) {
            return true;
        }
        if (type.contains(encodedMessages[40])) {
            return true;
        }
        // aboveBlock holds the same material as entireBlock, the block one below the player's
        // block position, so these checks look under the feet.
        if (aboveBlock == Material.SLIME_BLOCK || aboveBlock == Material.HONEY_BLOCK ||
            aboveBlock == Material.HAY_BLOCK || matchesNameSuffix(aboveBlock)) {
            return true;
        }
        return false;
    }
    
    private boolean isNearSpecialBlock(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;

        // Samples a 3 by 3 horizontal grid of offsets with heights stepping by 0.4 from -0.2,
        // which covers from just below the feet to about head height.
        for (double x = -0.45; x <= 0.45; x += 0.45) {
            for (double z = -0.45; z <= 0.45; z += 0.45) {
                for (double y = -0.2; y <= 1.8; y += 0.4) {
                    Block b = loc.clone().add(x, y, z).getBlock();
                    Material mat = b.getType();
                    String type = mat.name();

                    if (type.contains(encodedMessages[43])) return true;
                    if (type.contains(encodedMessages[42])) return true;
                    if (type.contains(encodedMessages[44]) || type.contains(encodedMessages[45])) {
                        return true;
                    }
                    if (type.contains(encodedMessages[46])) return true;
                    if (type.contains(encodedMessages[47]) || type.contains(encodedMessages[40])) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

}
