/*
 * Accumulates per-direction movement allowances in six public fields, one for each sign of the x,
 * y and z axes, together with the reason key of the latest addition. String keys decoded once from
 * a static table select which fields add raises; addHorizontal, addVertical, addAll and
 * addHorizontalDirectional are shortcuts that feed the same fields. Readers take the largest
 * horizontal or vertical value, and clampTotal caps all six. Values build up across calls until
 * clearTickTransient or resetFrom replaces them, and copy duplicates the full state, reason
 * included.
 */
package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class MovementUncertainty {
    /**
     * Grown by the add methods, capped by clampTotal and zeroed by clearTickTransient; being
     * public, callers can also set them directly.
     */
    public double xPos, xNeg, yPos, yNeg, zPos, zNeg;

    /**
     * Replaced only by an addition that passes its own guards and carries a non-null, non-empty
     * key, so keyless calls leave the earlier reason in place.
     */
    private String reason = "";

    /**
     * Decoded once when the class loads; add treats indices 0 to 5 as single fields, 6 as both x
     * and both z directions, 7 as both y directions and 8 as the union of 6 and 7, while
     * clearTickTransient assigns index 9 to the reason.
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

    public void add(String axis, double amount, String reasonKey) {
        // Zero, negative and null inputs change nothing, including the stored reason.
        if (amount <= 0.0 || axis == null) {
            return;
        }
        String s = axis;
        int i = -1;
        // The hash only narrows the match to one candidate key; the equals check confirms it, so a
        // different string sharing that hash leaves i at -1 and the call ends at the default
        // return.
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
        // Example: with index 6 and amount 0.2, xPos, xNeg, zPos and zNeg each grow by 0.2 while
        // both y fields stay as they were.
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
            case 8:
                // Index 8 recurses with the keys for 6 and 7, so each of those calls repeats the
                // amount check and records the reason itself; the return then skips the reason
                // step below.
                add(axisKeys[6], amount, reasonKey);
                add(axisKeys[7], amount, reasonKey);
                return;
            // Unrecognised keys return here before the reason is touched.
            default:
                return;
        }
        if (reasonKey != null && !reasonKey.isEmpty()) {
            this.reason = reasonKey;
        }
    }

    /**
     * Delegates to add with the combined x and z key, so a non-positive amount is ignored.
     */
    public void addHorizontal(double amount, String reasonKey) {
        final String s;
        String[] axisKeys = MovementUncertainty.axisKeys;
        s = axisKeys[6];
        add(s, amount, reasonKey);
    }

    /**
     * Delegates to add with the key covering both y fields.
     */
    public void addVertical(double amount, String reasonKey) {
        final String s;
        s = axisKeys[7];
        add(s, amount, reasonKey);
    }

    /**
     * Adds each amount to both signs of its axis directly, without add's positive-amount check, so
     * a zero or negative value is applied as given; horizontal feeds only x and depth feeds z,
     * e.g. horizontal 0.1, vertical 0.05, depth 0 raises both x fields by 0.1 and both y fields by
     * 0.05.
     */
    public void addAll(double horizontal, double vertical, double depth, String reasonKey) {
        xNeg += horizontal;
        double xPos = this.xPos;
        this.xPos = xPos + horizontal;
        double d = yNeg + vertical;
        yNeg = d;
        yPos += vertical;
        zNeg += depth;
        double zPos = this.zPos;
        this.zPos = zPos + depth;
        if (reasonKey != null && !reasonKey.isEmpty()) {
            this.reason = reasonKey;
        }
    }

    /**
     * Only one field per axis grows, chosen by the sign of the direction component, with zero
     * counted as positive; dx = -0.3, dz = 0 and amount 0.1 add 0.1 to xNeg and zPos.
     */
    public void addHorizontalDirectional(double dx, double dz, double amount, String reasonKey) {
        if (amount <= 0.0) {
            return;
        }
        if (dx >= 0.0) {
            {
                double xPos = this.xPos;
                this.xPos = xPos + amount;
            }
        } else {
            {
                double xNeg = this.xNeg;
                double d = xNeg + amount;
                this.xNeg = d;
            }
        }
        if (dz >= 0.0) {
            {
                double zPos = this.zPos;
                this.zPos = zPos + amount;
            }
        } else {
            {
                double zNeg = this.zNeg;
                this.zNeg = zNeg + amount;
            }
        }
        if (reasonKey != null && !reasonKey.isEmpty()) {
            this.reason = reasonKey;
        }
    }

    /**
     * A negative max is ignored; otherwise every field above max drops to it and smaller ones
     * stay, e.g. max 0.3 turns xPos 0.5 into 0.3 and leaves yNeg 0.1 untouched.
     */
    public void clampTotal(double max) {
        if (max < 0.0) {
            return;
        }
        this.xPos = Math.min(max, this.xPos);
        double min = Math.min(max, this.xNeg);
        this.xNeg = min;
        this.yPos = Math.min(max, this.yPos);
        this.yNeg = Math.min(max, this.yNeg);
        this.zPos = Math.min(max, this.zPos);
        this.zNeg = Math.min(max, this.zNeg);
    }

    /**
     * Reports the largest of the four x and z fields rather than a vector length, e.g. xPos 0.1
     * and zNeg 0.3 give 0.3.
     */
    public double horizontal() {
        double xPos = this.xPos;
        double max = Math.max(xPos, this.xNeg);
        double zPos = this.zPos;
        return Math.max(max, Math.max(zPos, this.zNeg));
    }

    /**
     * Largest of the two y fields.
     */
    public double vertical() {
        return Math.max(this.yPos, this.yNeg);
    }

    /**
     * Zeroes all six fields and sets the reason from table entry 9; resetFrom falls back to this
     * when given null.
     */
    public void clearTickTransient() {
        final String s;
        this.xPos = 0.0;
        this.xNeg = 0.0;
        this.yPos = 0.0;
        this.yNeg = 0.0;
        this.zPos = 0.0;
        this.zNeg = 0.0;
        s = axisKeys[9];
        this.reason = s;
    }

    public String lastReason() {
        return reason;
    }

    /**
     * Builds a fresh instance and fills it through resetFrom, so later changes to either object
     * leave the other's fields alone.
     */
    public MovementUncertainty copy() {
        MovementUncertainty movementUncertainty = new MovementUncertainty();
        movementUncertainty.resetFrom(this);
        return movementUncertainty;
    }

    /**
     * A null source clears this instance instead of throwing.
     */
    public void resetFrom(MovementUncertainty other) {
        if (other == null) {
            clearTickTransient();
        } else {
            this.xPos = other.xPos;

            this.xNeg = other.xNeg;
            this.yPos = other.yPos;
            this.yNeg = other.yNeg;
            this.zPos = other.zPos;
            this.zNeg = other.zNeg;
            final String reason = other.reason;
            this.reason = reason;
        }
    }

    // XORs the Base64-decoded bytes with a fixed 16-byte pseudo-random keystream
    private static byte[] decodeKey(String s) {
        // The Base64 decoder throws IllegalArgumentException on malformed input; since axisKeys is
        // built in the static initializer, that would fail class loading.
        byte[] data = java.util.Base64.getDecoder().decode(s);

        int len = data.length;

        int state = -1453264437;

        byte[] seed = new byte[16];
        for (int i = 0; i < seed.length; i++) {
            // State advances by multiply-add with int overflow wrapping, and each step keeps its
            // top eight bits as one key byte, so every call produces the same 16 bytes.
            state = state * 1103515245 + 12345;
            seed[i] = (byte) (state >>> 24);
        }

        for (int i = 0; i < len; i++) {
            // The modulo repeats the 16-byte key for inputs longer than 16 bytes.
            data[i] ^= seed[i % seed.length];
        }

        return data;
    }
}
