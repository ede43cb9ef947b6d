package anticheat;
import java.util.Base64;

public final class BlockShapes {

    /** True unless the packed block's shape id is one of the non-colliding ones. */
    public static boolean hasCollision(int packed) {
        int s = shape(packed);
        return s != 7
                && s != 12
                && s != 37;
    }

    private static int classifyKeyword(String name) {
        if (name == null) return 5;
        // Checks run in order and the first match wins, so a name holding several keywords gets
        // the earliest one's code; null and no match both give 5.
        if (name.contains(encodedNames[97])) return 0;
        if (name.contains(encodedNames[98])) return 1;
        if (name.contains(encodedNames[99])) return 2;
        if (name.contains(encodedNames[100])) return 3;
        if (name.contains(encodedNames[101])) return 4;
        if (name.contains(encodedNames[102])) return 5;
        return 5;
    }

    private static int classifyAltKeyword(String name) {
        // First match wins, checking these keywords in the reverse order of classifyKeyword.
        if (name.contains(encodedNames[101])) return 1;
        if (name.contains(encodedNames[100])) return 2;
        if (name.contains(encodedNames[99])) return 3;
        return 0;
    }

    /** Reads the number following the marker string, clamped to 1..8; 1 when absent or unparsable. */
    private static int parseSize(String def) {
        int i = def.indexOf(encodedNames[103]);
        if (i < 0) return 1;
        int jEnd = i + 7;
        int j = jEnd;
        while (j < def.length() && Character.isDigit(def.charAt(j))) j++;
        // No digits after the marker.
        if (j == jEnd) return 1;
        try {
            // Clamps the value, so "12" gives 8 and "0" gives 1; an oversized digit run overflows
            // int and falls to the catch.
            return Math.max(1, Math.min(8, Integer.parseInt(def.substring(jEnd, j))));
        } catch (NumberFormatException ignored) {
            return 1;
        }
    }

    /** Base64-decodes the string and XORs it with a 16-byte key derived from a fixed LCG seed. */
    private static byte[] decodeBase64Xor(String str) {
        byte[] data = Base64.getDecoder().decode(str);
        int length = data.length;
        byte[] key = new byte[16];
        int s = 1489190010;
        for (int i = 0; i < 16; i++) {
            // Int multiply wraps, and only the top byte is kept.
            s = s * 1103515245 + 12345;
            key[i] = (byte) (s >>> 24);
        }
        // The key repeats every 16 bytes.
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (data[i] ^ key[i % 16]);
        }
        return data;
    }
}
