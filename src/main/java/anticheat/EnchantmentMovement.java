/*
 * Turns boot enchantments and firework timing into scale factors for movement prediction. The
 * level readers clamp Depth Strider and Soul Speed to 0..3 and return 0 for a null player, missing
 * boots or any error thrown while reading them. The scale methods build their factors from those
 * levels and return exactly 1.0 at level 0. Soul Speed is also zeroed when a supplied protocol
 * profile lacks the mechanic, while a null profile does not block it.
 */
package anticheat;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class EnchantmentMovement {
    private EnchantmentMovement() {}

    public static int depthStrider(Player player) {
        if (player == null) return 0;
        try {
            org.bukkit.inventory.ItemStack boots = player.getInventory().getBoots();
            if (boots == null) return 0;
            // Clamping bounds out-of-range levels, so a level of 5 reads as 3.
            return Math.max(0, Math.min(3, boots.getEnchantmentLevel(Enchantment.DEPTH_STRIDER)));
        } catch (Throwable ignored) {
            // A failure while reading the boots becomes level 0 instead of propagating to the
            // caller.
            return 0;
        }
    }

    public static int soulSpeed(Player player, ProtocolAdapter.ProtocolProfile profile) {
        if (player == null) return 0;
        if (profile != null && !profile.supportsSoulSpeedMechanic) return 0;
        try {
            org.bukkit.inventory.ItemStack boots = player.getInventory().getBoots();
            if (boots == null) return 0;
            return Math.max(0, Math.min(3, boots.getEnchantmentLevel(Enchantment.SOUL_SPEED)));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    public static double soulSpeedMultiplier(Player player, ProtocolAdapter.ProtocolProfile profile) {
        int level = soulSpeed(player, profile);
        // Returning early keeps the fixed block term from being added when Soul Speed is inactive.
        if (level <= 0) return 1.0D;
        double base = Double.longBitsToDouble(0x556caf1c71680bebL ^ 0x6ad64e5bdf7c710aL);

        double scale = 1.0D + (base * level);
        double blockFactor = Double.longBitsToDouble(0x3d0b4381753438a3L ^ 0x295fbd09eb1261bL);
        return scale + blockFactor;
    }

    /**
     * Picks the per-level boost by whether the move is in water and returns 1 plus that boost
     * times the clamped level.
     */
    public static double depthStriderHorizontalScale(int level, boolean waterMovement, PhysicsMode movement) {
        int bounded = Math.max(0, Math.min(3, level));
        if (bounded <= 0) return 1.0D;
        if (waterMovement) {
            double boost = Double.longBitsToDouble(0xbf396b62f041d04eL ^ 0x80fa5851c372e37dL);
            return 1.0D + boost * bounded;
        }
        double boost = Double.longBitsToDouble(0x9423d9bc8c55a38dL ^ 0xabf68ce9d02879c6L);
        return 1.0D + boost * bounded;
    }

    public static double depthStriderDragRelief(int level) {
        int bounded = Math.max(0, Math.min(3, level));
        if (bounded <= 0) {
            return 1.0D;
        }

        final double PER_LEVEL = 0.15D;

        // Each level removes 0.15, so level 2 gives 0.70 and level 3 gives 0.55.
        return 1.0D - (PER_LEVEL * bounded);
    }

    /**
     * Stepwise firework thrust factor by time since the boost; 0 before the boost and after 2500 ms.
     */
    public static double fireworkBoostFactor(long msSinceBoost) {
        if (msSinceBoost < 0) return 0.0D;

        // Thresholds are inclusive upper bounds tested in ascending order, so 50 ms falls in the
        // first band and 51 ms in the second.
        if (msSinceBoost <= 50) {
            return Double.longBitsToDouble(0x4484729912bb13d8L ^ 0x7b7c729912bb13d8L);
        }

        if (msSinceBoost <= 200) {
            return Double.longBitsToDouble(0x45e1c0f7beeba176L ^ 0x7a12f3c48dd89245L);
        }
        if (msSinceBoost <= 500) {
            return Double.longBitsToDouble(0xdb463b5b39a335efL ^ 0xe4ae3b5b39a335efL);
        }

        if (msSinceBoost <= 1200) {
            return Double.longBitsToDouble(0xbe82c7574b819840L ^ 0x8154a1312de7fe26L);
        }

        if (msSinceBoost <= 2500) {
            return Double.longBitsToDouble(0x9d9f13141ddb95f9L ^ 0xa25c20272ee8a6caL);
        }
        return 0.0D;
    }
}
