package anticheat;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class FlightCheck extends Check {

    /**
     * Scans the 3x3x3 blocks around the player and tells whether the player stands
     * on top of one of them, with a looser height window for partial blocks.
     */
    private static boolean isStandingOnBlock(Player player) {
        final Location loc = player.getLocation();
        if (loc != null && loc.getWorld() != null) {
            try {
                final double posX = loc.getX();
                final double posY = loc.getY();
                final double posZ = loc.getZ();
                // Math.floor, not a plain cast, so negative coordinates round down. For example,
                // -0.3 gives block -1, not 0.
                final int blockX = (int) Math.floor(posX);
                final int blockY = (int) Math.floor(posY);
                final int blockZ = (int) Math.floor(posZ);

                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        for (int dy = -1; dy <= 1; dy++) {
                            final World world = loc.getWorld();
                            final Material type = world.getBlockAt(blockX + dx, blockY + dy, blockZ + dz).getType();

                            if (type == null || type.isAir()) continue;
                            final String typeName = type.name();

                            // Blocks whose name matches one of the table entries, or any solid block
                            final boolean partial = typeName.contains(encodedStrings[19])
                                    || typeName.contains(encodedStrings[20])
                                    || typeName.contains(encodedStrings[21])
                                    || typeName.contains(encodedStrings[22])
                                    || typeName.contains(encodedStrings[23])
                                    || typeName.contains(encodedStrings[24])
                                    || typeName.contains(encodedStrings[25])
                                    || typeName.contains(encodedStrings[26])
                                    || typeName.contains(encodedStrings[27])
                                    || typeName.contains(encodedStrings[28])
                                    || typeName.contains(encodedStrings[29])
                                    || typeName.contains(encodedStrings[30])
                                    || typeName.contains(encodedStrings[31])
                                    || typeName.contains(encodedStrings[32])
                                    || typeName.contains(encodedStrings[33])
                                    || typeName.contains(encodedStrings[34])
                                    || typeName.contains(encodedStrings[35])
                                    || typeName.contains(encodedStrings[36])
                                    || type.isSolid();

                            if (!partial) continue;

                            final double centerX = blockX + dx + 0.5;
                            final double centerZ = blockZ + dz + 0.5;
                            final double horizontalDist = Math.hypot(posX - centerX, posZ - centerZ);
                            // 1.45 from the block centre reaches diagonal neighbours. A player at
                            // a block centre is about 1.41 from a diagonal neighbour's centre.
                            if (horizontalDist > 1.45) continue;

                            // Names matching entries 19, 20, 37 or 38 skip this branch. They use
                            // the fixed 0.875 top and the tighter 1.35 radius below.
                            if (!typeName.contains(encodedStrings[19])
                                    && !typeName.contains(encodedStrings[37])
                                    && !typeName.contains(encodedStrings[38])
                                    && !typeName.contains(encodedStrings[20])) {
                                double blockTop;
                                if (typeName.contains(encodedStrings[27])) {
                                    blockTop = blockY + dy + 0.5;
                                } else if (typeName.contains(encodedStrings[25]) || typeName.contains(encodedStrings[26])) {
                                    blockTop = blockY + dy + 1.5;
                                } else {
                                    // Example: a full block at y=64 has its top at 65.0. That
                                    // accepts feet from 64.5 to 65.7.
                                    blockTop = blockY + dy + 1.0;
                                }

                                // The window is lopsided, 0.5 below to 0.7 above the top, so a
                                // player slightly above a block still counts.
                                if (posY >= blockTop - 0.5 && posY <= blockTop + 0.7) {
                                    return true;
                                }
                                continue;
                            }

                            // Example: a block at y=64 has its top at 64.875. That accepts feet
                            // from 64.325 to 65.625.
                            final double blockTop = blockY + dy + 0.875;
                            if (horizontalDist <= 1.35
                                    && posY >= blockTop - 0.55 && posY <= blockTop + 0.75) {
                                return true;
                            }
                        }
                    }
                }
            } catch (Throwable e) {
            }
            // Any exception during the scan ends as not standing.
            return false;
        }
        // A missing location or world counts as not standing.
        return false;
    }
}
