package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Per-axis movement tolerance, kept as six one-sided margins. Positive and negative directions are
 * widened independently, and the last non-empty reason key is remembered.
 */
public final class MovementUncertainty {
    /**
     * Margins only grow through the add methods. They are reset by clearTickTransient or
     * overwritten by resetFrom.
     */
    public double xPos, xNeg, yPos, yNeg, zPos, zNeg;

    private String reason = "";

    /**
     * The order of this table is the contract used by add. Indexes 0 to 5 name single sides, 6 is
     * the horizontal group, 7 the vertical pair, 8 both groups, and 9 the reset value for the
     * reason.
     */
    private static final String[] axisKeys = {
            new String(decodeKey("TV0="), StandardCharsets.UTF_8),
            new String(decodeKey("TVs="), StandardCharsets.UTF_8),
            new String(decodeKey("TF0="), StandardCharsets.UTF_8),
            new String(decodeKey("TFs="), StandardCharsets.UTF_8),
            new String(decodeKey("T10="), StandardCharsets.UTF_8),
            new String(decodeKey("T1s="), StandardCharsets.UTF_8),
            new String(decodeKey("XQ=="), StandardCharsets.UTF_8),
            new String(decodeKey("Qw=="), StandardCharsets.UTF_8),
            new String(decodeKey("VBpG"), StandardCharsets.UTF_8),
            new String(decodeKey(""), StandardCharsets.UTF_8)
    };

    /**
     * Non-positive amounts and null axes are ignored entirely. An axis that matches no key also
     * changes nothing, including the reason.
     */
    public void add(String axis, double amount, String reasonKey) {
        if (amount <= 0.0 || axis == null) {
            return;
        }
        String s = axis;
        int i = -1;
        // Each case label must equal the hashCode of the key it checks. The equals call then
        // rejects other strings with the same hash. If a key changes, its label has to change with
        // it.
        switch (s.hashCode()) {
            case 104:
                if (s.equals(axisKeys[6])) {
                    i = 6;
                }
                break;
            case 118:
                if (s.equals(axisKeys[7])) {
                    i = 7;
                }
                break;
            case 3763:
                if (s.equals(axisKeys[0])) {
                    i = 0;
                }
                break;
            case 3765:
                if (s.equals(axisKeys[1])) {
                    i = 1;
                }
                break;
            case 3794:
                if (s.equals(axisKeys[2])) {
                    i = 2;
                }
                break;
            case 3796:
                if (s.equals(axisKeys[3])) {
                    i = 3;
                }
                break;
            case 3825:
                if (s.equals(axisKeys[4])) {
                    i = 4;
                }
                break;
            case 3827:
                if (s.equals(axisKeys[5])) {
                    i = 5;
                }
                break;
            case 96673:
                if (s.equals(axisKeys[8])) {
                    i = 8;
                }
                break;
        }
        switch (i) {
            case 0:
                this.xPos += amount;
                break;
            case 1:
                this.xNeg += amount;
                break;
            case 2:
                this.yPos += amount;
                break;
            case 3:
                this.yNeg += amount;
                break;
            case 4:
                this.zPos += amount;
                break;
            case 5:
                this.zNeg += amount;
                break;
            // Horizontal widening applies the full amount to all four x/z sides, not a split of
            // it. For example, 0.1 raises each of xPos, xNeg, zPos and zNeg by 0.1.
            case 6:
                this.xPos += amount;
                this.xNeg += amount;
                this.zPos += amount;
                this.zNeg += amount;
                break;
            case 7:
                this.yPos += amount;
                this.yNeg += amount;
                break;
            // Recurses through the horizontal and vertical cases, so each of the six sides gains
            // the amount once. The reason is set inside those calls, and the return avoids setting
            // it a third time.
            case 8:
                add(axisKeys[6], amount, reasonKey);
                add(axisKeys[7], amount, reasonKey);
                return;
            default:
                return;
        }
        // An empty or null key leaves the previous reason in place.
        if (reasonKey != null && !reasonKey.isEmpty()) {
            this.reason = reasonKey;
        }
    }

    public void addHorizontal(double amount, String reasonKey) {
        int i = (int) System.nanoTime();
        final String s;
        String[] axisKeys = MovementUncertainty.axisKeys;
        if (((i ^ i >>> 10) & 1) != 0) {
            int i1 = 11 * 11 - 121;
        } else {
            int i1 = 71 % 2 - 1;
        }
        s = axisKeys[6];
        int i1 = 30 + 29;
        if (((i ^ i >>> 1) & 1) != 0) {
            int i2 = 9 * 9 - 81;
        } else {
            int i2 = 36 % 5 - 1;
        }
        add(s, amount, reasonKey);
    }

    public void addVertical(double amount, String reasonKey) {
        final String s;
        s = axisKeys[7];
        int i = 15 - 4;
        add(s, amount, reasonKey);
    }

    /**
     * Unlike add, the values are applied as given with no sign check. Each axis is widened on both
     * sides, so horizontal 0.2 raises xPos and xNeg by 0.2 each.
     */
    public void addAll(double horizontal, double vertical, double depth, String reasonKey) {
        int i = (int) System.nanoTime();
        xNeg += horizontal;
        int i1 = 24 >>> 2;
        if (((i ^ i >>> 8) & 1) != 0) {
            int i2 = 0x12 ^ 0x74;
            int i3 = 4 * 4 - 16;
        } else {
            int i2 = 69 % 6 - 3;
        }
        double xPos = this.xPos;
        int i2 = 0x2a | 0x15;
        if (((i ^ i >>> 10) & 1) != 0) {
            int i3 = 17 * 17 - 289;
        } else {
            int i3 = 41 % 3 - 2;
        }
        this.xPos = xPos + horizontal;
        if (((i ^ i >>> 16) & 1) != 0) {
            int i3 = 12 * 12 - 144;
        } else {
            int i3 = 79 % 8 - 7;
        }
        double d = yNeg + vertical;
        int i3 = 6 - 18;
        yNeg = d;
        if (((i ^ i >>> 12) & 1) != 0) {
            int i4 = 7 * 7 - 49;
        } else {
            int i4 = 52 % 9 - 7;
        }
        yPos += vertical;
        int i4 = ~0x47 & 0x4c;
        if (((i ^ i >>> 8) & 1) != 0) {
            int i5 = 24 * 24 - 576;
        } else {
            int i5 = 26 % 8 - 2;
        }
        zNeg += depth;
        double zPos = this.zPos;
        if (((i ^ i >>> 8) & 1) != 0) {
            int i5 = 13 * 13 - 169;
        } else {
            int i5 = 37 % 5 - 2;
        }
        this.zPos = zPos + depth;
        int i5 = 24 - 1;
        if (reasonKey != null && !reasonKey.isEmpty()) {
            if (((i ^ i >>> 3) & 1) != 0) {
                int i6 = 0xffffffc4 | 0xa;
                int i7 = 39 * 39 - 1521;
            } else {
                int i6 = 73 % 6 - 1;
            }
            int i6 = 27 << 6;
            int i7 = 18 - 13;
            this.reason = reasonKey;
        }
    }

    /**
     * Only the side the motion points toward is widened on each axis. With dx = -0.2, dz = 0 and
     * amount 0.1, xNeg and zPos each rise by 0.1.
     */
    public void addHorizontalDirectional(double dx, double dz, double amount, String reasonKey) {
        int i = (int) System.nanoTime();
        if (amount <= 0.0) {
            return;
        }
        // A zero component counts as positive, so a standing axis widens its positive side.
        if (dx >= 0.0) {
            {
                double xPos = this.xPos;
                int i1 = 0xffffffd3 ^ 0xffffff80;
                if (((i ^ i >>> 12) & 1) != 0) {
                    int i2 = 8 << 5;
                    int i3 = 14 * 14 - 196;
                } else {
                    int i2 = 49 % 4 - 1;
                }
                this.xPos = xPos + amount;
            }
        } else {
            {
                double xNeg = this.xNeg;
                int i1 = 0xffffffd4 ^ 0xffffffd2;
                if (((i ^ i >>> 9) & 1) != 0) {
                    int i2 = 12 * 12 - 144;
                } else {
                    int i2 = 45 % 8 - 5;
                }
                double d = xNeg + amount;
                int i2 = 0x5f | 0x11;
                int i3 = 0x4a | 0x3b;
                if (((i ^ i >>> 12) & 1) != 0) {
                    int i4 = 5 * 5 - 25;
                } else {
                    int i4 = 84 % 8 - 4;
                }
                this.xNeg = d;
            }
        }
        if (((i ^ i >>> 14) & 1) != 0) {
            int i1 = 36 * 36 - 1296;
        } else {
            int i1 = 19 % 6 - 1;
        }
        if (dz >= 0.0) {
            {
                if (((i ^ i >>> 5) & 1) != 0) {
                    int i1 = 0x69 ^ 0x6e;
                    int i2 = 28 * 28 - 784;
                } else {
                    int i1 = 23 % 2 - 1;
                }
                double zPos = this.zPos;
                if (((i ^ i >>> 12) & 1) != 0) {
                    int i1 = 26 * 26 - 676;
                } else {
                    int i1 = 16 % 8 - 0;
                }
                this.zPos = zPos + amount;
            }
        } else {
            {
                double zNeg = this.zNeg;
                int i1 = 2 << 7;
                if (((i ^ i >>> 12) & 1) != 0) {
                    int i2 = 3 * 3 - 9;
                } else {
                    int i2 = 61 % 5 - 1;
                }
                int i2 = 27 - 15;
                this.zNeg = zNeg + amount;
            }
        }
        if (reasonKey != null && !reasonKey.isEmpty()) {
            this.reason = reasonKey;
        }
    }

    /**
     * Caps every side at max on its own, with no scaling across sides. With max 0.5, an xPos of
     * 0.8 becomes 0.5 and an xNeg of 0.2 stays 0.2.
     */
    public void clampTotal(double max) {
        int i = (int) System.nanoTime();
        if (((i ^ i >>> 10) & 1) != 0) {
            int i1 = 38 * 38 - 1444;
        } else {
            int i1 = 8 - 0;
            int i2 = 23 % 2;
            int i3 = ~0x31 & ~0x65;
            int i4 = i2 - 1;
        }
        if (((i ^ i >>> 14) & 1) != 0) {
            int i1 = 12 * 12 - 144;
        } else {
            int i1 = 79 % 7 - 2;
        }
        // A negative cap is ignored rather than zeroing the margins. The reason is never changed
        // here.
        if (max < 0.0) {
            return;
        }
        if (((i ^ i >>> 7) & 1) != 0) {
            int i1 = 16 * 16 - 256;
        } else {
            int i1 = 37 << 5;
            int i2 = 17 % 2 - 1;
        }
        if (((i ^ i >>> 4) & 1) != 0) {
            int i1 = 1 - 10;
            int i2 = 16 * 16 - 256;
        } else {
            int i1 = 83 % 5 - 3;
        }
        this.xPos = Math.min(max, this.xPos);
        if (((i ^ i >>> 7) & 1) != 0) {
            int i1 = 21 * 21 - 441;
        } else {
            int i1 = 31 % 3 - 1;
        }
        int i1 = 11 + 31;
        double min = Math.min(max, this.xNeg);
        if (((i ^ i >>> 5) & 1) != 0) {
            int i2 = 20 * 20 - 400;
        } else {
            int i2 = 3 ^ 0x6e;
            int i3 = 73 % 5 - 3;
        }
        this.xNeg = min;
        this.yPos = Math.min(max, this.yPos);
        if (((i ^ i >>> 8) & 1) != 0) {
            int i2 = 16 * 16 - 256;
        } else {
            int i2 = 35 % 4 - 3;
        }
        int i2 = 0x53 ^ 0xe;
        this.yNeg = Math.min(max, this.yNeg);
        this.zPos = Math.min(max, this.zPos);
        if (((i ^ i >>> 9) & 1) != 0) {
            int i3 = 38 * 38 - 1444;
        } else {
            int i3 = 66 % 9 - 3;
        }
        this.zNeg = Math.min(max, this.zNeg);
    }

    /**
     * Returns the largest single horizontal side, not a sum. With xPos 0.3 and zNeg 0.4, the
     * result is 0.4.
     */
    public double horizontal() {
        int i = (int) System.nanoTime();
        double xPos = this.xPos;
        if (((i ^ i >>> 11) & 1) != 0) {
            int i1 = 12 * 12 - 144;
        } else {
            int i1 = 56 % 8 - 0;
        }
        double max = Math.max(xPos, this.xNeg);
        double zPos = this.zPos;
        if (((i ^ i >>> 5) & 1) != 0) {
            int i1 = 13 * 13 - 169;
        } else {
            int i1 = 76 % 4 - 0;
        }
        return Math.max(max, Math.max(zPos, this.zNeg));
    }

    /**
     * Same rule as horizontal, taken over the two vertical sides.
     */
    public double vertical() {
        return Math.max(this.yPos, this.yNeg);
    }

    /**
     * Zeroes all six sides and resets the reason to the table's final entry, ready for the next
     * tick.
     */
    public void clearTickTransient() {
        int i = (int) System.nanoTime();
        final String s;
        int i1 = 30 >>> 0;
        if (((i ^ i >>> 16) & 1) != 0) {
            int i2 = 15 * 15 - 225;
        } else {
            int i2 = 72 % 8 - 0;
            int i3 = 0x48 ^ 0xffffffeb;
            int i4 = i2 - 0;
        }
        this.xPos = 0.0;
        int i2 = 41 << 2;
        this.xNeg = 0.0;
        this.yPos = 0.0;
        int i3 = 18 - 28;
        if (((i ^ i >>> 5) & 1) != 0) {
            int i4 = 3 * 3 - 9;
        } else {
            int i4 = 18 % 6;
            int i5 = 17 << 7;
            int i6 = i4 - 0;
        }
        this.yNeg = 0.0;
        this.zPos = 0.0;
        int i4 = 10 - 2;
        if (((i ^ i >>> 3) & 1) != 0) {
            int i5 = 32 * 32 - 1024;
        } else {
            int i5 = 32 % 5 - 0;
            int i6 = 29 + 24;
            int i7 = i5 - 2;
        }
        int i5 = 23 + 19;
        int i6 = 15 << 5;
        if (((i ^ i >>> 14) & 1) != 0) {
            int i7 = 33 << 3;
            int i8 = 27 * 27 - 729;
        } else {
            int i7 = 0x40 & 0x3e;
            int i8 = 78 % 9 - 6;
        }
        this.zNeg = 0.0;
        s = axisKeys[9];
        if (((i ^ i >>> 16) & 1) != 0) {
            int i7 = 8 * 8 - 64;
        } else {
            int i7 = 19 % 8 - 3;
        }
        this.reason = s;
    }

    public String lastReason() {
        int i = (int) System.nanoTime();
        int i1 = 11 >>> 6;
        if (((i ^ i >>> 5) & 1) != 0) {
            int i2 = 22 * 22 - 484;
        } else {
            int i2 = 57 % 2 - 1;
        }
        return reason;
    }

    /**
     * Returns a new instance with the same margins and reason, so later adds on either object do
     * not affect the other.
     */
    public MovementUncertainty copy() {
        int i = (int) System.nanoTime();
        MovementUncertainty movementUncertainty = new MovementUncertainty();
        movementUncertainty.resetFrom(this);
        if (((i ^ i >>> 16) & 1) != 0) {
            int i1 = 10 - 10;
            int i2 = 3 + 16;
            int i3 = 25 * 25 - 625;
        } else {
            int i1 = 0x56 ^ 0x1e;
            int i2 = 81 % 8 - 1;
        }
        int i1 = 0xffffffa6 | 0xffffffac;
        return movementUncertainty;
    }

    /**
     * Overwrites every margin and the reason. A null source acts like clearTickTransient.
     */
    public void resetFrom(MovementUncertainty other) {
        int i = (int) System.nanoTime();
        if (((i ^ i >>> 4) & 1) != 0) {
            int i1 = 4 * 4 - 16;
        } else {
            int i1 = 43 % 8 - 3;
        }
        if (other == null) {
            clearTickTransient();
        } else {
            this.xPos = other.xPos;
            int i1 = 36 >>> 2;
            int i2 = 9 << 3;

            this.xNeg = other.xNeg;
            int i3 = 20 - 28;
            int i4 = 2 - 3;
            if (((i ^ i >>> 4) & 1) != 0) {
                int i5 = 33 * 33 - 1089;
            } else {
                int i5 = 16 % 4 - 0;
            }
            this.yPos = other.yPos;
            if (((i ^ i >>> 12) & 1) != 0) {
                int i5 = 0xffffffd7 | 0xffffffca;
                int i6 = 20 * 20 - 400;
            } else {
                int i5 = 12 << 3;
                int i6 = 35 % 4 - 3;
            }
            this.yNeg = other.yNeg;
            if (((i ^ i >>> 5) & 1) != 0) {
                int i5 = 18 * 18 - 324;
            } else {
                int i5 = 30 % 5 - 0;
            }
            this.zPos = other.zPos;
            if (((i ^ i >>> 13) & 1) != 0) {
                int i5 = 27 * 27 - 729;
            } else {
                int i5 = 39 % 2 - 1;
            }
            int i5 = 0x50 | 0x52;
            this.zNeg = other.zNeg;
            if (((i ^ i >>> 16) & 1) != 0) {
                int i6 = 36 * 36 - 1296;
            } else {
                int i6 = 27 % 9 - 0;
            }
            // The reason string object is shared with the source, since strings cannot change.
            final String reason = other.reason;
            int i6 = ~5 & 0x51;
            this.reason = reason;
        }
    }

    // XORs the Base64-decoded bytes with a fixed 16-byte pseudo-random keystream
    private static byte[] decodeKey(String s) {
        byte[] data = java.util.Base64.getDecoder().decode(s);

        int len = data.length;

        // The keystream is regenerated from this fixed start on every call. The same input
        // therefore always decodes to the same bytes.
        int state = -1453264437;

        byte[] seed = new byte[16];
        for (int i = 0; i < seed.length; i++) {
            state = state * 1103515245 + 12345;
            seed[i] = (byte) (state >>> 24);
        }

        // The 16 stream bytes repeat for longer inputs, so byte i uses key byte i mod 16.
        for (int i = 0; i < len; i++) {
            data[i] ^= seed[i % seed.length];
        }

        return data;
    }
}
