package anticheat;

import com.alpha.ghostac.Main;
import java.util.Base64;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class HorizontalSpeedCheck extends Check {

    static double resolveMovementSpeedAttribute(Player p, MovementModifiers.ModifierSet ms) {
        double base = 0.1;
        if (ms != null && ms.movementSpeed > 0.0) base = ms.movementSpeed;
        if (p == null) return base;
        try {
            PotionEffect sp = p.getPotionEffect(PotionEffectType.SPEED);
            PotionEffect sl = p.getPotionEffect(PotionEffectType.SLOWNESS);
            double withPot = 0.1;
            if (sp != null) {
                withPot *= 1.0 + 0.2 * (sp.getAmplifier() + 1);
            }
            if (sl != null) {
                // Clamped so Slowness amplifier 6 or higher gives 0 rather than a negative speed.
                withPot *= Math.max(0.0, 1.0 - 0.15 * (sl.getAmplifier() + 1));
            }
            // Potion estimate starts from 0.1, not the modifier value, and can only raise base,
            // never lower it.
            if (withPot > base) base = withPot;
        } catch (Throwable ignored) {
        }
        // A walk speed other than the default 0.2 scales the base movement attribute
        try {
            float ws = p.getWalkSpeed();
            if (ws > 0f) {
                float defaultWalk = 0.2f;
                if (Math.abs(ws - defaultWalk) > 1e-4f) {
                    // A walk speed of 0.3 gives 0.1 * 1.5 = 0.15.
                    double fromWalkSpeed = 0.1 * (ws / 0.2f);
                    if (fromWalkSpeed > base) base = fromWalkSpeed;
                }
            }
        } catch (Throwable ignored) {
        }

        // Keeps the result positive even if a modifier reported a tiny speed.
        return Math.max(0.01, base);
    }

    /** Conservative ± band for speed/slow hypothesis uncertainty around the active state. */
    static double potionMovementUncertainty(Player p, double activeAttr) {
        double u = 0.0;
        if (p == null) return u;
        try {
            PotionEffect sp = p.getPotionEffect(PotionEffectType.SPEED);
            if (sp != null) {
                u += 0.03 + 0.025 * (sp.getAmplifier() + 1);
            }
            PotionEffect sl = p.getPotionEffect(PotionEffectType.SLOWNESS);
            if (sl != null) {
                u += 0.02 + 0.01 * (sl.getAmplifier() + 1);
            }
        } catch (Throwable ignored) {
        }
        // Attributes within 5% of 0.1 add no band; 0.13 adds (1.3 - 1) * 0.08 = 0.024, and the
        // 0.12 cap is reached at 0.25.
        final double floor = 0.10500000000000001;
        if (activeAttr > floor) {
            u += Math.min(0.12, (activeAttr / 0.1 - 1.0) * 0.08);
        }
        return u;
    }

    /**
     * Lower bound for horizontal speed while using an item: the larger of the simulated
     * item-use step, a sustained walking estimate and the decayed seed momentum.
     */
    static double computeItemUseMomentumFloor(double seedVx, double seedVz, boolean onGround, boolean sprinting,
            double moveAttr) {
        PlayerState s = new PlayerState();
        s.velX = seedVx;
        s.velZ = seedVz;
        PlayerState out = MovementSimulator.applyItemUseSlow(s, onGround, sprinting, true, moveAttr);
        double h = Math.hypot(out.velX, out.velZ);
        double attr = moveAttr > 0.0 ? moveAttr : 0.1;
        if (sprinting) {
            attr *= 1.3;
        }
        // Sprinting at 0.1 gives 0.13 * 0.2 * 3.5 = 0.091.
        double sustained = attr * 0.2 * 3.5;
        double seedH = Math.hypot(seedVx, seedVz);
        // Seed momentum keeps 0.91 * 0.6 = 0.546 of its size per step, on top of the sustained
        // estimate.
        double decayed = seedH * 0.91 * 0.6 + sustained;
        return Math.max(h, Math.max(sustained, decayed));
    }

    private static PhysicsMode resolveProfilePhysics(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        // Without a plugin instance or adapter, modern physics is assumed.
        if (plugin == null || plugin.getProtocolVersionAdapter() == null) return PhysicsMode.MODERN;
        ProtocolAdapter.ProtocolProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
        return selectPhysics(profile != null ? profile.physics : null);
    }

    /**
     * Decodes Base64 and XORs the bytes with a 16-byte keystream produced by a linear
     * congruential generator from a fixed seed.
     */
    private static byte[] decodeBase64Xor(String b64) {
        byte[] data = Base64.getDecoder().decode(b64);
        byte[] k = new byte[16];
        int s = -1701171452;
        for (int i = 0; i < k.length; i++) {
            // Fixed seed, so every call builds the same 16-byte key from each state's top byte.
            s = s * 1103515245 + 12345;
            k[i] = (byte) (s >>> 24);
        }
        for (int i = 0; i < data.length; i++) {
            data[i] ^= k[i % k.length];
        }
        return data;
    }

}
