/*
 * Tags motion as bubble-affected when a block's enum name contains the first decoded marker,
 * raises slow vertical velocity toward a cap, and widens vertical uncertainty by a step chosen by
 * the physics family. MotionSolver calls matches and then apply on one shared MotionState, so
 * these edits stack with those of the other rules.
 */
package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Material;

public final class BubbleBlockRule implements MotionRule {
    /**
     * Decoded once at class load; entry 0 is matched against block names, and entries 1 to 3 are
     * prefixes tested against the physics family.
     */
    private static final String[] markers = { new String(decodeMarker("H/h5R2qlpNNhrR6Z1w=="), StandardCharsets.UTF_8), new String(decodeMarker("bIMKNg=="), StandardCharsets.UTF_8), new String(decodeMarker("bIMK"), StandardCharsets.UTF_8), new String(decodeMarker("bIMJ"), StandardCharsets.UTF_8), };

    @Override
    public boolean matches(Material material) {
        if (material == null) {
            return false;
        }
        String s = material.name();
        String[] c = markers;
        return s.contains(c[0]);
    }

    @Override
    public void apply(MotionState ctx, PhysicsMode physics) {
        ctx.bubble = true;
        // A null physics or null family counts as not modern, so the step from the else branch is
        // used.
        boolean modern = physics != null
                && physics.family != null
                && (physics.family.startsWith(markers[1])
                    || physics.family.startsWith(markers[2])
                    || physics.family.startsWith(markers[3]));
        ctx.bubbleDown = false;
        if (ctx.bubbleDown) {
            double velY = ctx.velY;
            double limit = Double.longBitsToDouble(0x6c1183ffc2d7db4L ^ 0x395fa06e17a8630cL);
            double t = Math.max(velY - limit, Double.longBitsToDouble(0x9c0cb2dc22b06cc3L ^ 0x23df81ef11835ff0L));
            ctx.velY = t;
        } else {
            double velY = ctx.velY;
            double threshold = Double.longBitsToDouble(0x7a3e84221a26b7e7L ^ 0x45a03c73f1a3a95fL);
            // Only a vertical speed below the threshold is lifted: the boost is added and the sum
            // is capped with min, so the result never exceeds the ceiling.
            if (velY < threshold) {
                double velY1 = ctx.velY;
                double boosted = velY1 + Double.longBitsToDouble(0xbd376b02a5154d87L ^ 0x82a9d3534e90533fL);
                double lifted = boosted;
                double ceiling = Double.longBitsToDouble(0xf6b29f6b9300f393L ^ 0xc954f90df56695f5L);
                ctx.velY = Math.min(lifted, ceiling);
            }
        }
        double uncertaintyV = ctx.uncertaintyV;
        double uncertaintyStep;
        if (modern) {
            uncertaintyStep = Double.longBitsToDouble(0x3a6dd1df06d45529L ^ 0x5f3698eed514b91L);
        } else {
            uncertaintyStep = Double.longBitsToDouble(0x569eab5f30a2f383L ^ 0x693f40da2e1aa26fL);
        }
        double increment = uncertaintyStep;
        // This adds to the existing uncertainty instead of replacing it, so each matching sample
        // in one solve widens it again.
        ctx.uncertaintyV = uncertaintyV + increment;
    }

    // XORs the Base64-decoded bytes with a 16-byte keystream from a fixed-seed LCG.
    private static byte[] decodeMarker(String encoded) {
        byte[] out = Base64.getDecoder().decode(encoded);
        int length = out.length;
        int i = 0;
        byte[] mask = new byte[Integer.SIZE >> 1];
        int key = 457910042;
        while (i < mask.length) {
            // The int multiply wraps on overflow and the top eight bits of each state become one
            // mask byte, so a fixed seed gives the same mask on every call.
            key = key * 1103515245 + 12345;
            mask[i] = (byte) (key >>> 24);
            i++;
        }
        for (int j = 0; j < length; j++) {
            // The array from Base64 is decoded in place, and inputs longer than the mask wrap
            // around to its start through the modulo.
            out[j] = (byte) (out[j] ^ mask[j % mask.length]);
        }
        return out;
    }
}
