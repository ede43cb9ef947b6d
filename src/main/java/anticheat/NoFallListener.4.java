/*
 * Classifies the blocks around a player's foot position for fall checks, giving yes/no verdicts or
 * a small vertical correction. Block types come from the player's WorldCache when it reports known
 * data. Without usable cache data, isStandingOnSpecialBlock and isStandingOnSolid read the live
 * World instead, while the other methods return false or 0.0. isFullSolidBlock is the shared
 * filter behind isTouchingSolid and getGroundOffset. Several methods also exclude blocks by name
 * fragments from encodedMessages or through matchesNameSuffix.
 */
package anticheat;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

public class NoFallListener implements Listener {

    // X/Z offsets of the hitbox points sampled by isTouchingSolid
    private static final double[][] cornerOffsets;


    // ==================== ✅ GROUNDED STATE DETECTION ====================

    private boolean isStandingOnSpecialBlock(Player player, PlayerData data, double x, double y, double z) {
        World world = player.getWorld();
        if (world == null) return false;
        
        int blockX = (int) Math.floor(x);
        int blockY = (int) Math.floor(y); // y is already foot position
        int blockZ = (int) Math.floor(z);

        // Search up to 3 blocks below player's feet.
        for (int dy = 0; dy <= 3; dy++) {
            // Prefer the world cache when it has data
            Material type;
            if (data.getWorldCache() != null && data.getWorldCache().hasKnownData()) {
                // With blockY = 64, the loop probes y 64, 63, 62 and 61, which is the foot block
                // plus three below. It returns true at the first match.
                type = data.getWorldCache().getBlockType(blockX, blockY - dy, blockZ);
            } else {
                type = world.getBlockAt(blockX, blockY - dy, blockZ).getType();
            }
            
            String name = type.name();

            // ✅ IMPROVED: Check for exact Slime/Honey blocks
            if (type == Material.SLIME_BLOCK || type == Material.HONEY_BLOCK) return true;
            
            // Specific surfaces that are ground-like but not fully-occluding in some data versions
            if (type == Material.HAY_BLOCK || type == Material.POWDER_SNOW) return true;

            // Name-based matches
            if (matchesNameSuffix(type) || name.contains(encodedMessages[18])) return true;

            if (name.contains(encodedMessages[19])) return true;
        }
        
        return false;
    }

    private boolean isTouchingSolid(PlayerData data, double x, double y, double z) {
        WorldCache world = data.getWorldCache();
        if (world == null || !world.hasKnownData()) return false;
        
        // 1. Precise Edge Logic
        // Check bounding box at the quantized position
        double footY = y - 0.001; // Grounded tolerance
        // The 0.001 tolerance makes a player resting exactly on a block top count that block: y =
        // 65.0 gives bottomBlock 64, whereas floor(65.0) would test block 65 above it.
        int bottomBlock = (int) Math.floor(footY);
        
        // One sampled point over a full solid block is enough, so a player hanging partly over an
        // edge still counts as touching.
        for (double[] dir : cornerOffsets) {
            int checkX = (int) Math.floor(x + dir[0]);
            int checkZ = (int) Math.floor(z + dir[1]);
            
            if (isFullSolidBlock(world.getBlockType(checkX, bottomBlock, checkZ))) {
                return true;
            }
        }
        
        return false;
    }

    private double getGroundOffset(PlayerData data, double x, double y, double z) {
        WorldCache world = data.getWorldCache();
        if (world == null || !world.hasKnownData()) return 0.0;
        
        int bx = (int) Math.floor(x);
        int by = (int) Math.floor(y);
        int bz = (int) Math.floor(z);
        
        // For y = 64.9, by is 64 and fractionalY is about 0.9, which is inside the 0.84–0.97
        // window, so the method returns about 0.1.
        double fractionalY = y - by;
        
        // Only positions slightly below the top of a block are considered
        if (fractionalY < 0.84 || fractionalY > 0.97) return 0.0;
        
        // Make sure it's actually a solid block at that top position
        Material belowType = world.getBlockType(bx, by, bz);
        if (!isFullSolidBlock(belowType)) return 0.0;
        
        // The block above the ground block must be known and not solid.
        Material aboveType = world.getBlockType(bx, by + 1, bz);
        // A null block above rejects the offset, just as a solid one does.
        if (aboveType == null || aboveType.isSolid()) return 0.0;
        
        // Distance up to the top of the block
        return 1.0 - fractionalY;
    }
    
    private boolean isFullSolidBlock(Material type) {
        // BARRIER is rejected even though it is solid and occluding.
        if (type == null || !type.isSolid() || !type.isOccluding() || type == Material.BARRIER) return false;
        
        String name = type.name();
        
        // Exclude blocks whose names contain any of the listed fragments
        if (name.contains(encodedMessages[20])) return false;
        
        if (name.contains(encodedMessages[21]) 
            || name.contains(encodedMessages[22]) 
            || name.contains(encodedMessages[23])) return false;

        if (name.contains(encodedMessages[24]) 
            || name.contains(encodedMessages[25]) 
            || name.contains(encodedMessages[26]) 
            || name.contains(encodedMessages[27])) return false;

        if (name.contains(encodedMessages[28])
            || name.contains(encodedMessages[29])) return false;

        if (matchesNameSuffix(type) || name.contains(encodedMessages[30])) return false;

        return true;
    }

    private boolean isStandingOnSolid(Player player, PlayerData data, double x, double y, double z) {
        World world = player.getWorld();
        if (world == null) return false;
        
        int bx = (int) Math.floor(x);
        int by = (int) Math.floor(y);
        int bz = (int) Math.floor(z);
        
        Material type;
        if (data.getWorldCache() != null && data.getWorldCache().hasKnownData()) {
            type = data.getWorldCache().getBlockType(bx, by, bz);
        } else {
            type = world.getBlockAt(bx, by, bz).getType();
        }
        
        // Unlike isFullSolidBlock, this check requires only solidity, not occlusion, and it
        // excludes a smaller set of name fragments.
        if (type.isSolid() && type != Material.BARRIER) {
            String name2 = type.name();
            if (name2.contains(encodedMessages[26]) || name2.contains(encodedMessages[27])
                || name2.contains(encodedMessages[30]) || name2.contains(encodedMessages[25])) return false;

            // Only count positions inside the block between 0.06 and 0.88
            double fractionalYs = y - Math.floor(y);
            // Both bounds are exclusive, so y = 64.5 counts while 64.0 and 64.9 do not; only feet
            // sunk partway into the block qualify.
            return fractionalYs > 0.06 && fractionalYs < 0.88;
        }
        
        return false;
    }

    private boolean isGroundUnknown(PlayerData data, double x, double y, double z) {
        WorldCache world = data.getWorldCache();
        if (world == null || !world.hasKnownData()) return false;
        
        int bx = (int) Math.floor(x);
        // Subtracting 1 after flooring means y = 65.0 checks block 64, directly under the feet.
        // Without usable cache data the method returns false, the same answer as for known ground.
        int by = (int) Math.floor(y) - 1; // Directly check below feet
        int bz = (int) Math.floor(z);
        
        return !world.isKnown(bx, by, bz);
    }
}
