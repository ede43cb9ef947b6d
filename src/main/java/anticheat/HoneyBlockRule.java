/*
 * Applies honey-block effects when a block's enum name contains the decoded marker: it scales the
 * acceleration multiplier and horizontal velocity, caps upward velocity unless the player is
 * jumping, and widens both uncertainty bands. Each call compounds on the shared MotionState, so a
 * second match in one solve scales the values again.
 */
package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Material;

public final class HoneyBlockRule implements MotionRule {
    /**
     * Decoded once when the class loads, and used as a substring test on Material.name().
     */
    private static final String[] markers = { new String(decodeMarker("hd+OpZU="), StandardCharsets.UTF_8), };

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
        ctx.honey = true;
        double accelMul = ctx.accelMul;
        double accelFactor = Double.longBitsToDouble(0x167d00fdf1ed6cebL ^ 0x29a499646874f571L);
        // This multiplies into the current value, so an effect from an earlier rule is kept and
        // scaled rather than overwritten.
        ctx.accelMul = accelMul * accelFactor;
        double velX = ctx.velX;
        double dragX = Double.longBitsToDouble(0xe74ceaeb201493L ^ 0x3f3ed57372b98d09L);
        double slowed = velX;
        ctx.velX = slowed * dragX;
        ctx.velZ *= Double.longBitsToDouble(0x504cf0b24165a800L ^ 0x6f95692bd8fc319aL);

        if (!ctx.jump) {
            // The cap applies only when not jumping, so a jump from honey keeps its full upward
            // speed, and a lower velocity passes through min unchanged.
            ctx.velY = Math.min(ctx.velY, Double.longBitsToDouble(0xffe2cea2b86fa697L ^ 0x404b573b21f63f0dL));
        }
        double uncertaintyH = ctx.uncertaintyH;
        double spreadH = Double.longBitsToDouble(0x942792df5aef36feL ^ 0xabb3e83e1d412285L);
        // Both uncertainty bands grow by a fixed spread added to whatever the earlier rules left.
        ctx.uncertaintyH = uncertaintyH + spreadH;

        double uncertaintyV = ctx.uncertaintyV;
        double spreadV = Double.longBitsToDouble(0x328c7fb9d58732f7L ^ 0xd1805589229268cL);
        ctx.uncertaintyV = uncertaintyV + spreadV;
    }

    // XORs the Base64-decoded bytes with a 16-byte keystream from a fixed-seed LCG.
    private static byte[] decodeMarker(String encoded) {
        byte[] out = Base64.getDecoder().decode(encoded);
        int length = out.length;
        int i = 0;
        byte[] mask = new byte[Integer.SIZE >> 1];
        int key = -978732606;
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
