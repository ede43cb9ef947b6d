package anticheat;
import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;

public final class FlightCheck extends Check {

    /**
     * Returns the base jump motion, raised once per Jump Boost level. Amplifier 0 (level I) adds
     * one boost factor. A null player, no effect or any thrown error yields the base value.
     */
    private static double getJumpBoostMotion(Player p) {
        double jbm = Double.longBitsToDouble(0x3f337898c495d54eL ^ 0xe999df6a81afafL);
        try {
            if (p != null) {
                PotionEffect jb = p.getPotionEffect(PotionEffectType.JUMP_BOOST);
                if (jb != null) {
                    double baseMotion = jbm;
                    double boostAmount = jb.getAmplifier() + 1;
                    double boostFactor = Double.longBitsToDouble(0xB6B7_FB3C_B29C_8EF6L ^ 0x890E_62A5_2B05_176CL);
                    jbm = baseMotion + boostAmount * boostFactor;
                }
            }
        } catch (Throwable t) {
        }
        return jbm;
    }

    /**
     * True when dy is within a tolerance of any simulated vertical velocity over up to 16 ticks,
     * starting from jbm.
     */
    private static boolean matchesJumpTrajectory(double dy, int mode, double jbm) {
        double vel = jbm;
        // Simulate up to 16 ticks of vertical motion (gravity, then drag) and look for a match.
        for (int i = 0; i < 16; i++) {
            if (Math.abs(dy - vel) <= Double.longBitsToDouble(0x0BCC_4F5D_1B45_9865L ^ 0x346B_4560_6BE6_4F6FL)) {
                return true;
            }
            vel = (vel - Double.longBitsToDouble(0x54C9_B893_5344_6967L ^ 0x6B7D_C272_14EA_7D1CL))
                    * Double.longBitsToDouble(0xadbb519d07dc54c8L ^ 0x92540db5f21edb94L);
            // Stop once the velocity drops below this floor, so later ticks are never compared.
            if (vel < Double.longBitsToDouble(0x93E1_AE29_82D5_F1A5L ^ 0x2C00_37B0_1B4C_683FL))
                break;
        }
        return false;
    }

    /**
     * Water is checked first. Otherwise the column is scanned upward from the feet in fixed steps,
     * and then the block below the feet is checked.
     */
    private static boolean isInLiquid(Player p) {
        if (p == null)
            return false;
        try {
            if (p.isInWater())
                return true;
            Location loc = p.getLocation();
            double y = 0.0;
            if (loc == null || loc.getWorld() == null)
                return false;
            // This loop has no exit condition. It ends only through a return or a thrown
            // exception, which gives false.
            do {
                if (y > Double.longBitsToDouble(0x6482_5046_C6DA_9EE6L ^ 0x5B7B_C9DF_5F43_077CL)) {
                    // Column scanned: finally look at the block just below the feet.
                    Material below = loc.clone().add(0.0,
                            Double.longBitsToDouble(0xa244303426d4694aL ^ 0x1d8da9adbf4df0d0L), 0.0).getBlock()
                            .getType();
                    String belowName = below.name();
                    return belowName.contains(strings[44]) || belowName.contains(strings[45])
                            || belowName.contains(strings[46]);
                }
                Location lCheck = loc.clone().add(0, y, 0);
                Material mat = lCheck.getBlock().getType();
                String matName = mat.name();
                if (matName.contains(strings[44]) || matName.contains(strings[45])
                        || matName.contains(strings[46])) {
                    return true;
                }
                y += Double.longBitsToDouble(0xCED3_FB08_090F_15BCL ^ 0xF10A_6291_9096_8C26L);
            } while (true);
        } catch (Throwable t) {
        }
        return false;
    }

    private static boolean isNearSpecialBlock(Player p) {
        if (p == null)
            return false;
        try {
            Location loc = p.getLocation();
            // Four depths under the feet; the last is exactly one block.
            double[] offsets = new double[4];
            offsets[0] = Double.longBitsToDouble(0xD999_3ED8_48A3_B67EL ^ 0xE630_A741_D13A_2FE4L);
            offsets[1] = Double.longBitsToDouble(0x2C52_7C78_D83B_8993L ^ 0x139B_E5E1_41A2_1009L);

            offsets[2] = Double.longBitsToDouble(0x8AFB_2E16_43B0_FC7AL ^ 0xB51B_2E16_43B0_FC7AL);

            offsets[3] = 1.0;
            double[] yOffs = offsets;

            // Blocks directly below the player at several depths.
            for (int i = 0; i < yOffs.length; i++) {
                double yOff = yOffs[i];
                Location check = loc.clone().subtract(0, yOff, 0);
                Block block = check.getBlock();
                if (block != null) {
                    String typeName = block.getType().name();
                    if (typeName.contains(strings[47])) {
                        return true;
                    } else if (typeName.contains(strings[48])) {
                        return true;
                    }
                }
            }

            // Every block under the player's bounding box.
            BoundingBox bb = p.getBoundingBox();
            // Floor before casting so negative coordinates pick the lower block. A plain cast
            // turns -0.3 into 0 instead of -1.
            int minX = (int) Math.floor(bb.getMinX());
            double maxXCalc = Math.floor(bb.getMaxX());
            int maxX = (int) maxXCalc;
            int minZ = (int) Math.floor(bb.getMinZ());
            int maxZ = (int) Math.floor(bb.getMaxZ());
            double minY = bb.getMinY();

            // Only one layer of blocks below the box's bottom is examined.
            int yMin = (int) Math.floor(minY - Double.longBitsToDouble(0xD276_EE42_C08E_1E05L ^ 0xEDB5_DD71_F3BD_2D36L));

            // Bounds are inclusive, so a box straddling a block edge checks both columns.
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    String type = p.getWorld().getBlockAt(x, yMin, z).getType().name();
                    if (type.contains(strings[47])) {
                        return true;
                    } else if (type.contains(strings[48])) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The 16-byte key comes from a linear congruential sequence with a fixed seed, taking the top
     * byte of each state. Int overflow wraps and is part of the sequence. Invalid Base64 throws
     * IllegalArgumentException.
     */
    private static byte[] decodeXorBase64(String b64) {
        byte[] data = Base64.getDecoder().decode(b64);
        byte[] key = new byte[16];
        int seed = 2127587998;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        // The data is XORed in place, with the key repeating every 16 bytes.
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % 16];
        }
        return data;
    }
}
