package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Material;

public final class CobwebModifier implements MotionRule {
    /**
     * Decoded once when the class loads. Entries 0 and 1 are used by matches, and entries 2 and 3
     * by the family check in apply.
     */
    private static final String[] keywords = new String[] {
            new String(decodeXor("2BTDlURr"), StandardCharsets.UTF_8),
            new String(decodeXor("zB7D"), StandardCharsets.UTF_8),
            new String(decodeXor("qnW5"), StandardCharsets.UTF_8),
            new String(decodeXor("qnW4"), StandardCharsets.UTF_8)
    };

    // The branches on timing bits only compute values that are never used.
    @Override public boolean matches(Material mat) {
        int timeBits = (int) System.nanoTime();
        // A null material never matches, so apply is never reached for it through this rule.
        if (mat == null) {
            if (((timeBits ^ (timeBits >>> 14)) & 1) != 0) {
                int noise = (42 * 42) - 1764;
            } else {
                int noise = (34 % 8) - 2;
            }
            return false;
        }
        int sum = 26 + 11;
        String n = mat.name();
        if (((timeBits ^ (timeBits >>> 6)) & 1) != 0) {
            int noise = (40 * 40) - 1600;
        } else {
            int noise = (82 % 6) - 4;
        }
        boolean res;
        // Keyword 0 matches as a substring anywhere in the enum name, while keyword 1 must equal
        // the whole name.
        if (n.contains(keywords[0]) || n.equals(keywords[1])) {
            res = true;
        } else {
            int noise = 12 + 26;
            int extra = 37 >>> 3;
            if (((timeBits ^ (timeBits >>> 11)) & 1) != 0) {
                int spare = (10 * 10) - 100;
            } else {
                int spare = (16 % 5) - 1;
            }
            res = false;
        }
        return res;
    }

    /**
     * Scales the current acceleration and velocities in place and adds to both uncertainties.
     * Every call compounds on the values already in ctx, so applying it twice in one tick slows
     * and widens twice.
     */
    @Override public void apply(MotionState ctx, PhysicsMode physics) {
        int timeBits = (int) System.nanoTime();
        if (((timeBits ^ (timeBits >>> 2)) & 1) != 0) {
            int noise = 38 << 3;
            int extra = (26 * 26) - 676;
        } else {
            int noise = (51 % 7) - 2;
        }
        ctx.inWeb = true;
        double accel = ctx.accelMul;
        if (((timeBits ^ (timeBits >>> 15)) & 1) != 0) {
            int noise = (5 * 5) - 25;
        } else {
            int noise = (35 % 6) - 5;
        }
        int shifted = 5 << 5;
        if (((timeBits ^ (timeBits >>> 10)) & 1) != 0) {
            int noise = (37 * 37) - 1369;
        } else {
            int noise = ~2 & ~13;

            int extra = 57 % 4 - 1;
        }
        int masked = ~0x51 & 0x19;
        // The constant is read from raw IEEE-754 bits. It multiplies the existing accelMul rather
        // than replacing it.
        double accelFactor = Double.longBitsToDouble(0x552f23372e34c818L ^ 0x6a96baaeb7ad5182L);
        int reduced = 32 >>> 4;
        ctx.accelMul = accel * accelFactor;

        if (((timeBits ^ (timeBits >>> 15)) & 1) != 0) {
            int noise = (41 * 41) - 1681;
        } else {
            int noise = (46 % 7) - 4;
        }

        double velX = ctx.velX;
        int cleared = 62 >>> 6;
        int inverted = ~126 & ~22;
        int difference = 30 - 2;
        int quarter = 41 >>> 2;
        if (((timeBits ^ (timeBits >>> 3)) & 1) != 0) {
            int noise = (22 + 3);
            int extra = (31 * 31) - 961;
        } else {
            int noise = (27 % 2) - 1;
        }

        int scaled = (37 << 5);
        int merged = (0x50 | 0xFFFFFFC1);

        if (((timeBits ^ (timeBits >>> 3)) & 1) != 0) {
            int noise = 6 * 6 - 36;
        } else {
            int noise = 94 & 65;
            int extra = (38 % 5);
            int spare = ~23 & ~50;
            int rest = extra - 3;
        }

        // Horizontal X and Z get separate factors, applied to the values read just before.
        double horizontalFactor = Double.longBitsToDouble(0x14a9e04e7bdf8689L ^ 0x2b79e04e7bdf8689L);
        if (((timeBits ^ (timeBits >>> 5)) & 1) != 0) {
            int noise = (34 * 34) - 1156;
        } else {
            int noise = (61 % 9) - 7;
        }
        int widened = 60 << 7;
        double slowedX = (velX * horizontalFactor);
        int flipped = 0x2f ^ 3;
        int overlap = 0x47 & 0x4a;
        if (((timeBits ^ (timeBits >>> 4)) & 1) != 0) {
            int noise = (35 * 35) - 1225;
        } else {
            int noise = (34 % 6) - 4;
        }
        ctx.velX = slowedX;
        int combined = 0x3b | 0x2f;
        if (((timeBits ^ (timeBits >>> 12)) & 1) != 0) {
            int noise = 27 * 27 - 729;
        } else {
            int noise = 20 >>> 2;
            int extra = (23 % 2);
            int spare = 12 + 26;
            int rest = extra - 1;
        }

        if (((timeBits ^ (timeBits >>> 11)) & 1) != 0) {
            int noise = 34 * 34 - 1156;
        } else {
            int noise = (38 % 7) - 3;
        }

        int negative = 0xFFFFFF87 | 0xFFFFFF82;

        // velY is scaled here before it is read at the cap below, so the threshold test sees the
        // already-scaled value.
        ctx.velY *= Double.longBitsToDouble(0xd0a4880cc4704564L ^ 0xef0d11955de9dcfeL);
        if (((timeBits ^ (timeBits >>> 13)) & 1) != 0) {
            int noise = 32 * 32 - 1024;
        } else {
            int noise = 0x2b | 0xFFFFFFCC;
            int extra = (81 % 6) - 3;
        }

        if (((timeBits ^ (timeBits >>> 11)) & 1) != 0) {
            int noise = 22 * 22 - 484;
        } else {
            int noise = 72 % 9;
            int extra = 12 - 20;
            int spare = noise - 0;
        }
        int gap = 19 - 17;

        double velZ = ctx.velZ;
        if (((timeBits ^ (timeBits >>> 1)) & 1) != 0) {
            int noise = 25 * 25 - 625;
        } else {
            int noise = (24 + 24);
            int extra = 78 % 2;
            int spare = (8 - 30);
            int rest = extra - 0;
        }
        int total = 26 + 5;
        double slowedZ = velZ * Double.longBitsToDouble(0xf39e3de25906e55aL ^ 0xcc4e3de25906e55aL);
        if (((timeBits ^ (timeBits >>> 5)) & 1) != 0) {
            int noise = 20 * 20 - 400;
        } else {
            int noise = (78 % 7) - 1;
        }
        ctx.velZ = slowedZ;
        double velY = ctx.velY;
        if (((timeBits ^ (timeBits >>> 1)) & 1) != 0) {
            int noise = 16 * 16 - 256;
        } else {
            int noise = (33 % 2) - 1;
        }
        int allBits = 0x7f ^ 0xFFFFFF80;
        int unshifted = 21 << 0;
        // Only a scaled velY above this threshold is replaced, by a fixed value. Values at or
        // below it pass through unchanged.
        if (velY > Double.longBitsToDouble(0x1ade9f8c6210733aL ^ 0x251dacbf51234009L)) {
            if (((timeBits ^ (timeBits >>> 14)) & 1) != 0) {
                int noise = 19 * 19 - 361;
            } else {
                int noise = (27 % 3) - 0;
            }
            ctx.velY = Double.longBitsToDouble(0x350a223b6ef818f6L ^ 0xac911085dcb2bc5L);
        }

        // A null physics or family counts as non-legacy. Legacy is a prefix match on either
        // keyword 2 or keyword 3.
        boolean legacy = (physics != null && physics.family != null)
                && (physics.family.startsWith(keywords[2]) || physics.family.startsWith(keywords[3]));
        double uncertaintyH = ctx.uncertaintyH;
        int sum = 25 + 20;

        if (((timeBits ^ (timeBits >>> 8)) & 1) != 0) {
            int noise = (12 * 12) - 144;
        } else {
            int noise = (73 % 3) - 1;
        }

        double horizontalSlack;
        if (legacy) {
            if (((timeBits ^ (timeBits >>> 1)) & 1) != 0) {
                int noise = (41 * 41) - 1681;
            } else {
                int noise = (34 % 3) - 1;
            }
            int leftover = 0x65 & ~0x34;
            int toggled = 0xa ^ 0xFFFFFFA9;
            if (((timeBits ^ (timeBits >>> 2)) & 1) != 0) {
                int spare = (3 - 21);
                int rest = (13 * 13) - 169;
            } else {
                int spare = (24 % 7) - 3;
            }
            horizontalSlack = Double.longBitsToDouble(0xe7b848abbd2cc161L ^ 0xd811d13224b558fbL);
        } else {
            horizontalSlack = Double.longBitsToDouble(0x948b1ef28ecf85f8L ^ 0xab2f6413c9619183L);
        }
        int zero = 30 >>> 6;
        // Slack is added to whatever uncertainty is already present, so earlier rules'
        // contributions are kept.
        ctx.uncertaintyH = uncertaintyH + horizontalSlack;
        int offset = 30 - 11;

        if (((timeBits ^ (timeBits >>> 3)) & 1) != 0) {
            int noise = (16 * 16) - 256;
        } else {
            int noise = (23 % 8) - 7;
        }

        if (((timeBits ^ (timeBits >>> 14)) & 1) != 0) {
            int noise = (22 * 22) - 484;
        } else {
            int noise = 35 % 5;
            int extra = 0xFFFFFFB5 | 0x4b;
            int spare = noise - 0;
        }

        double uncertaintyV = ctx.uncertaintyV;

        if (((timeBits ^ (timeBits >>> 14)) & 1) != 0) {
            int noise = 34 * 34 - 1156;
        } else {
            int noise = 55 % 5;
            int extra = 4 + 3;
            int spare = noise - 0;
        }

        double verticalSlack;
        // The vertical slack follows the same legacy split as the horizontal slack. Both branches
        // always assign verticalSlack.
        if (legacy) {
            int carry = 23 + 26;
            if (((timeBits ^ (timeBits >>> 14)) & 1) != 0) {
                int noise = (38 * 38) - 1444;
            } else {
                int noise = (23 % 7) - 2;
            }
            verticalSlack = Double.longBitsToDouble(0xa1caea74b59d50a6L ^ 0x9e6373ed2c04c93cL);
        } else {
            int carry = 1 + 30;
            if (((timeBits ^ (timeBits >>> 16)) & 1) != 0) {
                int noise = (4 * 4) - 16;
            } else {
                int noise = (37 % 7) - 2;
            }
            if (((timeBits ^ (timeBits >>> 11)) & 1) != 0) {
                int noise = (29 * 29) - 841;
            } else {
                int noise = (45 % 4) - 1;
            }
            verticalSlack = Double.longBitsToDouble(0x9dd24f9a2b83c744L ^ 0xa276357b6c2dd33fL);
        }
        ctx.uncertaintyV = uncertaintyV + verticalSlack;
    }

    /**
     * Each call rebuilds the same 16-byte key from a fixed seed, using a linear congruential step
     * and keeping the top byte of each state. Inputs longer than 16 bytes reuse the key
     * cyclically. The Base64-decoded array is changed in place and returned. Malformed Base64
     * makes the decoder throw, and because this runs during static initialisation that would fail
     * class loading.
     */
    private static byte[] decodeXor(String s) {
        byte[] enc = Base64.getDecoder().decode(s);
        int l = enc.length;
        byte[] key = new byte[16];
        int seed = 0x87A6BF76;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) ((seed >>> 24));
        }
        for (int i = 0; i < l; i++) {
            enc[i] = (byte) (enc[i] ^ key[i % 16]);
        }
        return enc;
    }
}
