package anticheat;

import org.bukkit.Material;

public final class BlockShapes2 {
    private static final Material[] materials;

    /**
     * Returns -1 for non-positive input or unmatched materials, else the extra value clamped to
     * 0..15.
     */
    public static int fluidLevel(final int packed) {
        if (packed <= 0) {
            return -1;
        }
        // Codes are 1-based; code 0 gives index -1 and fails the range check.
        final int material = materialCode(packed) - 1;
        if (material >= 0 && material < materials.length) {
            final String materialName = materials[material].name();
            if (materialName.contains(encodedNames[62]) || materialName.equals(encodedNames[63]) || materialName.equals(encodedNames[64]) || materialName.equals(encodedNames[65])) {
                return Math.max(0, Math.min(15, extra(packed)));
            }
        }
        return -1;
    }

    // Reads the digits that follow the marker string, clamped to 0..15.
    private static int parseLevel(final String extra) {
        if (extra == null) {
            return 0;
        }
        final String dataObj = encodedNames[96];
        int idx = extra.indexOf(dataObj);
        if (idx < 0) {
            return 0;
        }
        // Assumes the marker is six characters long.
        idx += 6;
        int end = idx;
        while (end < extra.length()) {
            char c = extra.charAt(end);
            if (c < '0' || c > '9') {
                break;
            }
            end++;
        }
        if (end == idx) {
            return 0;
        }
        try {
            return Math.max(0, Math.min(15, Integer.parseInt(extra.substring(idx, end))));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

}
