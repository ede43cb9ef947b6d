/*
 * Handles slime blocks, matched by a decoded name marker, by reflecting downward velocity when on
 * the ground and then widening vertical uncertainty. Sneaking cancels the bounce.
 */
package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Material;

public final class SlimeBlockRule implements MotionRule {
    private static final String[] markers = { new String(decodeMarker("tR8iWwo="), StandardCharsets.UTF_8), };

    @Override
    public boolean matches(Material material) {
        boolean b;
        if (material == null) {
            b = false;
        } else {
            b = material.name().contains(markers[0]);
        }
        return b;
    }

    @Override
    public void apply(MotionState ctx, PhysicsMode physics) {
        ctx.slime = true;
        // For example, velY -0.5 on the ground becomes 0.5, because a flipped negative value is
        // always greater than the original. With sneaking, min(0.5, 0) then sets it to 0.
        if (ctx.onGround && ctx.velY < 0.0) {
            double upward = -ctx.velY;
            double bounce = upward * 1.0;
            double velY = ctx.velY;
            if (bounce > velY) {
                ctx.velY = bounce;
            }
            if (ctx.sneaking) {
                double velY1 = ctx.velY;
                double min = Math.min(velY1, 0.0);
                ctx.velY = min;
            }
        }

        double spreadV = Double.longBitsToDouble(0xf1b0a0c6c46de1fbL ^ 0xce2e18972fe8ff43L);
        // The spread is added on every match, even when no bounce happened.
        ctx.uncertaintyV += spreadV;
    }

    // XORs the Base64-decoded bytes with a 16-byte keystream from a fixed-seed LCG.
    private static byte[] decodeMarker(String encoded) {
        byte[] out = Base64.getDecoder().decode(encoded);
        int length = out.length;
        int i = 0;
        byte[] mask = new byte[Integer.SIZE >> 1];
        int key = -516957973;
        while (i < mask.length) {
            key = key * 1103515245 + 12345;
            mask[i] = (byte) (key >>> 24);
            i++;
        }
        for (int j = 0; j < length; j++) {
            out[j] = (byte) (out[j] ^ mask[j % mask.length]);
        }
        return out;
    }
}
