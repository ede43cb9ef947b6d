/*
 * Decides whether a block material counts for this motion rule and, when applied, changes a
 * MotionState for it. The material-name tests and physics-family prefixes come from the keywords
 * array, filled once when the class loads. apply sets inWeb, scales acceleration and all three
 * velocity components by fixed factors, and replaces vertical velocity with a fixed value when it
 * is above a threshold. It then adds horizontal and vertical slack to the uncertainty fields, with
 * amounts chosen by the physics family.
 */
package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Material;

public final class CobwebModifier implements MotionRule {
    /**
     * Entries 0 and 1 are used to test material names; entries 2 and 3 are prefixes of the physics
     * family.
     */
    private static final String[] keywords = new String[] {
            new String(decodeXor("2BTDlURr"), StandardCharsets.UTF_8),
            new String(decodeXor("zB7D"), StandardCharsets.UTF_8),
            new String(decodeXor("qnW5"), StandardCharsets.UTF_8),
            new String(decodeXor("qnW4"), StandardCharsets.UTF_8)
    };

    @Override public boolean matches(Material mat) {
        // A null material never matches.
        if (mat == null) {
            return false;
        }
        String n = mat.name();
        boolean res;
        // The first keyword may appear anywhere in the name; the second must equal the whole name.
        if (n.contains(keywords[0]) || n.equals(keywords[1])) {
            res = true;
        } else {
            res = false;
        }
        return res;
    }

    @Override public void apply(MotionState ctx, PhysicsMode physics) {
        ctx.inWeb = true;
        double accel = ctx.accelMul;
        // Each factor here is a fixed double rebuilt from the bits of two XORed long constants.
        double accelFactor = Double.longBitsToDouble(0x552f23372e34c818L ^ 0x6a96baaeb7ad5182L);
        ctx.accelMul = accel * accelFactor;

        double velX = ctx.velX;

        double horizontalFactor = Double.longBitsToDouble(0x14a9e04e7bdf8689L ^ 0x2b79e04e7bdf8689L);
        double slowedX = (velX * horizontalFactor);
        ctx.velX = slowedX;

        ctx.velY *= Double.longBitsToDouble(0xd0a4880cc4704564L ^ 0xef0d11955de9dcfeL);

        double velZ = ctx.velZ;
        double slowedZ = velZ * Double.longBitsToDouble(0xf39e3de25906e55aL ^ 0xcc4e3de25906e55aL);
        ctx.velZ = slowedZ;
        // velY is read again here so the threshold test sees the value after scaling.
        double velY = ctx.velY;
        if (velY > Double.longBitsToDouble(0x1ade9f8c6210733aL ^ 0x251dacbf51234009L)) {
            ctx.velY = Double.longBitsToDouble(0x350a223b6ef818f6L ^ 0xac911085dcb2bc5L);
        }

        // A null physics mode or null family gives false, so those cases use the else slack
        // values.
        boolean legacy = (physics != null && physics.family != null)
                && (physics.family.startsWith(keywords[2]) || physics.family.startsWith(keywords[3]));
        double uncertaintyH = ctx.uncertaintyH;

        double horizontalSlack;
        if (legacy) {
            horizontalSlack = Double.longBitsToDouble(0xe7b848abbd2cc161L ^ 0xd811d13224b558fbL);
        } else {
            horizontalSlack = Double.longBitsToDouble(0x948b1ef28ecf85f8L ^ 0xab2f6413c9619183L);
        }
        // The slack is added rather than assigned, so uncertainty already on the state is kept.
        ctx.uncertaintyH = uncertaintyH + horizontalSlack;

        double uncertaintyV = ctx.uncertaintyV;

        double verticalSlack;
        if (legacy) {
            verticalSlack = Double.longBitsToDouble(0xa1caea74b59d50a6L ^ 0x9e6373ed2c04c93cL);
        } else {
            verticalSlack = Double.longBitsToDouble(0x9dd24f9a2b83c744L ^ 0xa276357b6c2dd33fL);
        }
        ctx.uncertaintyV = uncertaintyV + verticalSlack;
    }

    /**
     * Base64-decodes s, then XORs byte i with key[i % 16]; each key byte is the top 8 bits of a
     * linear congruential state stepped from a fixed seed.
     */
    private static byte[] decodeXor(String s) {
        byte[] enc = Base64.getDecoder().decode(s);
        int l = enc.length;
        byte[] key = new byte[16];
        int seed = 0x87A6BF76;
        for (int i = 0; i < 16; i++) {
            // Int overflow wraps, so the same key comes out on every run.
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) ((seed >>> 24));
        }
        for (int i = 0; i < l; i++) {
            enc[i] = (byte) (enc[i] ^ key[i % 16]);
        }
        return enc;
    }
}
