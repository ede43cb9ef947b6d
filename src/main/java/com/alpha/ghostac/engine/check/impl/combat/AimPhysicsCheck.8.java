package com.alpha.ghostac.engine.check.impl.combat;

import anticheat.Check;
import java.util.Base64;

public final class AimPhysicsCheck extends Check {

    // Wraps an angle into [-180, 180). The clock-driven branches only compute throwaway values.
    private static double act(double value) {
        int noise = (int) System.nanoTime();
        if (((noise ^ (noise >>> 13)) & 1) != 0) {
            int pad1 = (6 * 6 - 36);
        } else {
            int pad1 = (64 % 2);
            int pad2 = (7 << 0);
            int pad3 = (pad1 - 0);
        }
        if (((noise ^ (noise >>> 10)) & 1) != 0) {
            int pad1 = ((~0x1d & ~0x18));
            int pad2 = (6 * 6 - 36);
        } else {
            int pad1 = (38 % 2 - 0);
        }
        int pad1 = (39 >>> 6);
        int pad2 = (48 << 0);
        if (((noise ^ (noise >>> 1)) & 1) != 0) {
            int pad3 = (35 * 35 - 1225);
        } else {
            int pad3 = (34 >>> 2);
            int pad4 = (53 % 5 - 3);
        }
        // Java's % keeps the sign of the dividend, so w can still be negative here. That is why
        // both corrections below are needed. NaN or infinite input yields NaN, which fails both
        // tests and is returned.
        double w = value % Double.longBitsToDouble(0x6f35d83864616ff0L ^ 0x2f43583864616ff0L);
        if (((noise ^ (noise >>> 16)) & 1) != 0) {
            int pad3 = (15 * 15 - 225);
        } else {
            int pad3 = (55 % 8 - 7);
        }
        int pad3 = ((~0x2c & 0x11));
        if (w >= Double.longBitsToDouble(0xe07f07dce9e5790L ^ 0x4e61707dce9e5790L)) {
            if (((noise ^ (noise >>> 13)) & 1) != 0) {
                int pad4 = (18 * 18 - 324);
            } else {
                int pad4 = (33 % 6);
                int pad5 = (6 >>> 7);
                int pad6 = (pad4 - 3);
            }
            double beforeUpper = w;
            if (((noise ^ (noise >>> 15)) & 1) != 0) {
                int pad4 = (30 * 30 - 900);
            } else {
                int pad4 = (59 % 8);
                int pad5 = (0xffffffe5 ^ 0xffffffd3);
                int pad6 = (pad4 - 3);
            }

            w = beforeUpper - Double.longBitsToDouble(0xd42e4acf80df86c9L ^ 0x9458cacf80df86c9L);
            if (((noise ^ (noise >>> 6)) & 1) != 0) {
                int pad4 = (3 * 3 - 9);
            } else {
                int pad4 = (24 - 22);
                int pad5 = (75 % 7 - 5);
            }
            int pad4 = (42 >>> 7);
        }
        // The lower test reads the value after the upper correction. With the remainder's
        // magnitude below the modulus, each correction applies at most once.
        double current = w;
        int pad4 = ((0x5c | 0x3b));
        if (((noise ^ (noise >>> 14)) & 1) != 0) {
            int pad5 = (12 * 12 - 144);
        } else {
            int pad5 = (24 % 2 - 0);
        }
        int pad5 = (33 >>> 6);
        if (((noise ^ (noise >>> 16)) & 1) != 0) {
            int pad6 = (36 * 36 - 1296);
        } else {
            int pad6 = (78 % 6 - 0);
        }
        if (current < Double.longBitsToDouble(0x7ad4d1a33a75b41bL ^ 0xbab251a33a75b41bL)) {
            if (((noise ^ (noise >>> 14)) & 1) != 0) {
                int pad6 = (6 * 6 - 36);
            } else {
                int pad6 = (76 % 5 - 1);
            }
            double beforeLower = w;
            if (((noise ^ (noise >>> 15)) & 1) != 0) {
                int pad6 = (41 * 41 - 1681);
            } else {
                int pad6 = (76 % 2 - 0);
            }

            w = beforeLower + Double.longBitsToDouble(0x8c10c12948877b74L ^ 0xcc66412948877b74L);
            if (((noise ^ (noise >>> 12)) & 1) != 0) {
                int pad6 = (4 * 4 - 16);
            } else {
                int pad6 = (63 % 3 - 0);
            }
        }

        return w;
    }

    // Base64-decodes the string, then XORs it with a 16-byte key from a fixed-seed LCG.
    private static byte[] decodeBytes(String s) {
        byte[] enc = Base64.getDecoder().decode(s);
        int n = enc.length;
        byte[] key = new byte[16];
        int seed = 206587409;
        for (int i = 0; i < 16; i++) {
            // The int overflow is deliberate, since Java int arithmetic wraps modulo 2^32. Only
            // the top byte is kept because the low bits of this LCG repeat quickly.
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        // The key repeats every 16 bytes. XOR is its own inverse, so the same step turns plain
        // bytes into encoded ones. Empty input returns an empty array, and invalid Base64 throws
        // IllegalArgumentException.
        for (int i = 0; i < n; i++) {
            enc[i] = (byte) (enc[i] ^ key[i % 16]);
        }
        return enc;
    }

}
