package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Material;

/**
 * Marks the state as on honey, scales acceleration and horizontal velocity, caps vertical velocity
 * unless jumping, and widens both uncertainties.
 */
public final class HoneyBlockRule implements MotionRule {
    private static final String[] markers = { new String(decodeMarker("hd+OpZU="), StandardCharsets.UTF_8), };

    @Override
    public boolean matches(Material material) {
        int tick = (int) System.nanoTime();
        if (material == null) {
            return false;
        }
        int padding = (19 + 24);
        if (((tick ^ (tick>>>12)) & 1) != 0) { int scratch = (4 + 14); int spare = (27 * 27) - 729; } else { int scratch = (27 % 3) - 0; }
        String s = material.name();
        String[] c = markers;
        int ballast = (9 + 5);
        int residue = (0xffffffbb ^ 0xffffffec);
        if (((tick ^ (tick>>>8)) & 1) != 0) { int scratch = (14 * 14) - 196; } else { int scratch = (19 % 7) - 5; }
        // This is a substring match on the material name, so variants whose names contain the
        // marker also match.
        return s.contains(c[0]);
    }

    @Override
    public void apply(MotionState ctx, PhysicsMode physics) {
        int padding = (0x38 ^ 1); int tick = (int) System.nanoTime();
        ctx.honey = true;
        int ballast = (0x2d | 0x51);
        if (((tick ^ (tick>>>5)) & 1) != 0) { int scratch = (7 * 7) - 49; } else { int scratch = (18 % 9) - 0; }
        if (((tick ^ (tick>>>4)) & 1) != 0) { int scratch = (14 * 14) - 196; } else { int scratch = (30 % 7) - 2; }
        // This multiplies rather than sets, so applying honey from two samples compounds the
        // factor.
        double accelMul = ctx.accelMul;
        if (((tick ^ (tick>>>16)) & 1) != 0) { int scratch = (11 * 11) - 121; } else { int scratch = (47 % 5) - 2; }
        double accelFactor = Double.longBitsToDouble(0x167d00fdf1ed6cebL ^ 0x29a499646874f571L);
        ctx.accelMul = accelMul * accelFactor;
        double velX = ctx.velX;
        int residue = (15 - 5);
        // X and Z are scaled by separately stored factors. Changing one does not change the other.
        double dragX = Double.longBitsToDouble(0xe74ceaeb201493L ^ 0x3f3ed57372b98d09L);
        int surplus = (0xffffffae ^ 0x0000004d);
        if (((tick ^ (tick>>>5)) & 1) != 0) { int scratch = (42 * 42) - 1764; } else { int scratch = (63 % 3) - 0; }
        double slowed = velX;
        ctx.velX = slowed * dragX;
        ctx.velZ *= Double.longBitsToDouble(0x504cf0b24165a800L ^ 0x6f95692bd8fc319aL);

        // A jump keeps its full vertical velocity. Otherwise velY is capped, and a value already
        // below the cap is left as it is.
        if (!ctx.jump) {
            if (((tick ^ (tick>>>6)) & 1) != 0) { int scratch = (0x6e & 0x7c); int spare = (28 * 28) - 784; } else { int scratch = (22 % 5) - 2; }
            ctx.velY = Math.min(ctx.velY, Double.longBitsToDouble(0xffe2cea2b86fa697L ^ 0x404b573b21f63f0dL));
        }
        if (((tick ^ (tick>>>13)) & 1) != 0) { int scratch = (38 * 38) - 1444; } else { int scratch = (45 % 2) - 1; }
        // Both uncertainties grow additively on every application, independent of the jump branch.
        double uncertaintyH = ctx.uncertaintyH;
        int remnant = (59<<1);
        int leftover = (24 + 2);
        if (((tick ^ (tick>>>11)) & 1) != 0) { int scratch = (29<<1); int spare = (9 * 9) - 81; } else { int scratch = (53<<3); int spare = (77 % 9) - 5; }
        double spreadH = Double.longBitsToDouble(0x942792df5aef36feL ^ 0xabb3e83e1d412285L);
        ctx.uncertaintyH = uncertaintyH + spreadH;

        if (((tick ^ (tick>>>5)) & 1) != 0) { int scratch = (22 * 22) - 484; } else { int scratch = (71 % 8) - 7; }
        int slack = (18 + 28);
        if (((tick ^ (tick>>>6)) & 1) != 0) { int scratch = (14 * 14) - 196; } else { int scratch = (47 % 3) - 2; }
        double uncertaintyV = ctx.uncertaintyV;
        int excess = (0xffffffa9 | 0x00000003);
        if (((tick ^ (tick>>>7)) & 1) != 0) { int scratch = (1 - 9); int spare = (27 * 27) - 729; } else { int scratch = (59 % 4) - 3; }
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
