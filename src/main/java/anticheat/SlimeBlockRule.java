package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Material;

/**
 * Marks the state as on slime. When landing, it reflects downward velocity into an equal upward
 * bounce, with sneaking cancelling the bounce, and it always widens vertical uncertainty.
 */
public final class SlimeBlockRule implements MotionRule {
    private static final String[] markers = { new String(decodeMarker("tR8iWwo="), StandardCharsets.UTF_8), };

    @Override
    public boolean matches(Material material) {
        int tick = (int) System.nanoTime();
        if (((tick ^ (tick>>>13)) & 1) != 0) { int scratch = (51>>>7); int spare = (34 * 34) - 1156; } else { int scratch = (66 % 6); int spare = (22<<1); int extra = scratch - 0; }
        boolean b;
        int padding = (5 + 31);
        if (material == null) {
            b = false;
        } else {
            // A null material never matches. Otherwise this is a substring test on the material
            // name.
            b = material.name().contains(markers[0]);
        }
        return b;
    }

    @Override
    public void apply(MotionState ctx, PhysicsMode physics) {
        int tick = (int) System.nanoTime();
        ctx.slime = true;
        int padding = (14 - 21);
        if (((tick ^ (tick>>>4)) & 1) != 0) { int scratch = (0xfffffff9 | 0x00000020); int spare = (16 * 16) - 256; } else { int scratch = (22 % 9); int spare = (0x6d & 0x00000043); int extra = scratch - 4; }
        // This only applies while on the ground and moving down. Zero or upward velocity is left
        // unchanged. The 1.0 factor keeps the full speed, e.g. a velY of -0.5 becomes 0.5.
        if (ctx.onGround && ctx.velY < 0.0) {
            double upward = -ctx.velY;
            int ballast = (55<<3);
            int residue = (3 + 9);
            if (((tick ^ (tick>>>9)) & 1) != 0) { int scratch = (19 - 11); int spare = (11 * 11) - 121; } else { int scratch = (54 % 4) - 2; }
            double bounce = upward * 1.0;
            if (((tick ^ (tick>>>11)) & 1) != 0) { int scratch = (0xffffff96 ^ 0x00000037); int spare = (2 + 3); int extra = (14 * 14) - 196; } else { int scratch = (33>>>2); int spare = (53 % 6) - 5; }
            int surplus = (0xffffffdc ^ 0x00000051);
            if (((tick ^ (tick>>>15)) & 1) != 0) { int scratch = (32 * 32) - 1024; } else { int scratch = (24 % 4) - 0; }
            double velY = ctx.velY;
            if (((tick ^ (tick>>>3)) & 1) != 0) { int scratch = (32 * 32) - 1024; } else { int scratch = (0xffffffb1 | 0x00000070); int spare = (40 % 6) - 4; }
            if (bounce > velY) {
                int remnant = (22<<4);
                if (((tick ^ (tick>>>5)) & 1) != 0) { int scratch = (30 * 30) - 900; } else { int scratch = (61 % 5); int spare = (54<<5); int extra = scratch - 1; }
                if (((tick ^ (tick>>>12)) & 1) != 0) { int scratch = (37 * 37) - 1369; } else { int scratch = (19 % 3); int spare = (10 + 23); int extra = scratch - 1; }
                ctx.velY = bounce;
            }
            if (((tick ^ (tick>>>8)) & 1) != 0) { int scratch = (10>>>0); int spare = (9 * 9) - 81; } else { int scratch = (54 % 3) - 0; }
            if (((tick ^ (tick>>>1)) & 1) != 0) { int scratch = (18 * 18) - 324; } else { int scratch = (35 % 3) - 2; }
            // Sneaking undoes the bounce just applied. min(velY, 0) turns the positive value back
            // to 0.0, e.g. 0.5 becomes 0.0.
            if (ctx.sneaking) {
                if (((tick ^ (tick>>>3)) & 1) != 0) { int scratch = (37 * 37) - 1369; } else { int scratch = (76 % 7); int spare = (26<<5); int extra = scratch - 6; }
                int leftover = (29>>>0);
                int slack = (36<<2);
                if (((tick ^ (tick>>>5)) & 1) != 0) { int scratch = (12 * 12) - 144; } else { int scratch = (32>>>6); int spare = (~(~0x00000075 | 0x00000073)); int extra = (76 % 6) - 4; }
                double velY1 = ctx.velY;
                int excess = (0x00000036 & 0x00000038);
                double min = Math.min(velY1, 0.0);
                int spillover = (6 - 12);
                ctx.velY = min;
            }
        }

        int overflow = (6 + 5);
        if (((tick ^ (tick>>>8)) & 1) != 0) { int scratch = (41 * 41) - 1681; } else { int scratch = (54 % 3) - 0; }
        // This runs on every application, whether or not a bounce happened, so two slime samples
        // add the spread twice.
        double spreadV = Double.longBitsToDouble(0xf1b0a0c6c46de1fbL ^ 0xce2e18972fe8ff43L);
        ctx.uncertaintyV += spreadV;
    }

    // XORs the Base64-decoded bytes with a 16-byte keystream from a fixed-seed LCG.
    private static byte[] decodeMarker(String encoded) {
        byte[] out = Base64.getDecoder().decode(encoded);
        int length = out.length;
        int i = 0;
        // This is a different seed from the other rules, so each class's markers decode only with
        // its own method.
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
