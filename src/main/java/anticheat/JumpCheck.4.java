package anticheat;

import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

// Helpers that decide whether a player is in or next to fluid or climbable blocks,
// the vanilla jump-step matching and the string decoding.
public final class JumpCheck extends Check {

    private static boolean isFluidOrClimbable(Material mat) {
        if (mat == null) return false;
        String name = mat.name(); String n = name;
        // The first two names match anywhere in the material name; the other three must match
        // exactly.
        if (n.contains(strings[20]) || n.contains(strings[21]) ||
                n.equals(strings[22]) || n.equals(strings[23]) ||
                n.equals(strings[24])) return true;
        return false;
    }

    private static boolean hasNearbyFluidOrClimbable(Player player, Location from, Location to) {
        if (player == null) return false;
        // Any error from these calls is ignored and the block checks below still run.
        try { if (player.isInWater() || player.isSwimming()) return true; } catch (Throwable ignored) {}
        if (touchesFluidOrClimbable(to) || touchesFluidOrClimbable(from) || touchesFluidOrClimbable(player.getLocation())) return true;
        // Probes around the destination first, then the origin, then the current position.
        Location loc = to != null ? to : (from != null ? from : player.getLocation());
        if (loc != null && loc.getWorld() != null) {
            try {
                // Vertical offsets: 0, 0.45, 0.95, 1.4
                double[] ys = new double[] { 0.0, Double.longBitsToDouble(0xa18e68a6c1661210L ^ 0x9e52a46a0daadeddL), Double.longBitsToDouble(0x4568974808339dcL ^ 0x3bb8ef12e6e55fbaL), Double.longBitsToDouble(0x3e7ac1e983fcf2e2L ^ 0x18ca78fe59a9484L) };
                // Horizontal offsets: -0.3, 0, 0.3
                double[] offsets = new double[] {
                        Double.longBitsToDouble(0x2d21df853580efc4L ^ 0x92f2ecb606b3dcf7L),
                        0.0,
                        Double.longBitsToDouble(0xb289154b20933c8L ^ 0x34fba267813a00fbL)
                };
                // Checks 4 heights on a 3 by 3 grid, which is up to 36 block lookups, and returns
                // on the first match.
                for (double dy : ys) {
                    for (double dx : offsets) {
                        for (double dz : offsets) {
                            Location l2 = loc.clone().add(dx, dy, dz);
                            Material m2 = l2.getBlock().getType();
                            if (isFluidOrClimbable(m2)) return true;
                        }
                    }
                }
                // 0.25 below the location
                Location under = loc.clone().subtract(0.0, Double.longBitsToDouble(0x110d8e0a60d4af9aL ^ 0x2edd8e0a60d4af9aL), 0.0);
                Material um = under.getBlock().getType();
                if (isFluidOrClimbable(um)) return true;
            }
            catch (Throwable ignored) {}
        }
        return false;
    }
    private static boolean touchesFluidOrClimbable(Location l) {
        if (l == null || l.getWorld() == null) return false;
        try {
            // Looks at the block containing the location and the ones directly below and above it.
            int x = l.getBlockX(); int y = l.getBlockY(); int z = l.getBlockZ();
            Material m0 = l.getWorld().getBlockAt(x, y, z).getType();
            Material m1 = l.getWorld().getBlockAt(x, y - 1, z).getType();
            Material m2 = l.getWorld().getBlockAt(x, y + 1, z).getType();
            return isFluidOrClimbable(m0) || isFluidOrClimbable(m1) || isFluidOrClimbable(m2);
        }
        catch (Throwable ignored) {}
        return false;
    }
    private boolean isInSpecialBlock(Player player, PlayerData data) {
        Block block = player.getLocation().getBlock();
        if (block != null) {
            String n = block.getType().name();
            if (n.contains(strings[25]) || n.contains(strings[26]) || n.contains(strings[27])) return true;
        }
        return false;
    }
    private boolean isInFluidOrSpecialBlock(Player player, PlayerData data, Location from, Location to) {
        try {
            WorldCache wc = data != null ? data.getWorldCache() : null;
            if (wc != null && wc.hasKnownData()) {
                // Uses cached world data first; the live block lookup runs only when the cache has
                // no hit, has no data or throws.
                if (from != null && BlockResolver.resolve(wc, from, true) != BlockResolver.BlockResolution.NONE) return true;
                if (to != null && BlockResolver.resolve(wc, to, true) != BlockResolver.BlockResolution.NONE) return true;
            }
        } catch (Throwable ignored) {}
        return isInSpecialBlock(player, data);
    }
    static boolean matchesVanillaJumpStep(double dy) {
        // Starts at the vanilla jump velocity 0.42
        double expectedJumpVel = Double.longBitsToDouble(0xac4c6776a1a319a8L ^ 0x939686310fb76349L);
        // Simulates up to 8 ticks of a jump; each tick compares dy before applying gravity then
        // drag, so the first tested value is the starting velocity.
        for (int tick = 0; tick < 8; tick++) {
            // The tolerance is inclusive: a difference exactly equal to it still counts as a
            // match.
            if (Math.abs(dy - expectedJumpVel) <= Double.longBitsToDouble(0x4816552fc6f9d082L ^ 0x77b7beaad841816eL)) return true;
            // Gravity 0.08, then drag 0.98
            expectedJumpVel -= Double.longBitsToDouble(0x2971f8bb27fcdaffL ^ 0x16c5825a6052ce84L);
            expectedJumpVel *= Double.longBitsToDouble(0x42579254e306ea06L ^ 0x7db8ce7c16c4655aL);
            // Stops once the predicted velocity falls below the cutoff, so later steps are never
            // matched.
            if (expectedJumpVel < Double.longBitsToDouble(0x9e3d56d174430ea6L ^ 0x2194cf48edda973cL)) break;
        }
        return false;
    }

    /**
     * Decodes a Base64 string XORed with a fixed 16-byte key.
     * @param encoded encoded string
     * @return decoded bytes
     */
    private static byte[] decodeBase64Xor(String encoded) {
        byte[] encrypted = Base64.getDecoder().decode(encoded);
        // Generate key deterministically
        byte[] key = new byte[16];
        // With a fixed seed the key is the same on every call, so one key serves all strings.
        int seed = -555765544; // Fixed seed for reproducible decryption
        for (int j = 0; j < 16; j++) {
            // int overflow wraps silently, and each key byte is the top 8 bits of the new state.
            seed = seed * 1103515245 + 12345; // LCG
            key[j] = (byte)(seed >>> 24);
        }

        // Repeating-key XOR
        for (int j = 0; j < encrypted.length; j++) {
            encrypted[j] = (byte) (encrypted[j] ^ key[j % 16]);
        }
        return encrypted;
    }
}
