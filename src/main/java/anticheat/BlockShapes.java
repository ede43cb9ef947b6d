package anticheat;

import org.bukkit.Material;

/**
 * Maps Bukkit materials to the small integer shape codes below, precomputed per material ordinal
 * when the class loads so that lookups are plain array reads.
 */
public final class BlockShapes {
    /**
     * Shape codes run 0 to 45. They must stay at most 63 to fit the 6-bit shape field of pack, and
     * at most 127 to survive the byte cast into shapeByOrdinal.
     */
    public static final int NONE = 0;
    public static final int BOTTOM_SLAB = 1;
    public static final int TOP_SLAB = 2;
    public static final int CARPET = 3;
    public static final int SNOW = 4;
    public static final int HONEY = 5;
    public static final int SLIME = 6;
    public static final int WEB = 7;
    public static final int FENCE = 8;
    public static final int STAIR = 9;
    public static final int TRAPDOOR_CLOSED = 10;
    public static final int TRAPDOOR_OPEN = 11;
    public static final int BUBBLE = 12;
    public static final int PISTON = 13;
    public static final int GATE = 14;
    public static final int PATH = 15;
    public static final int WALL = 16;
    public static final int CHEST = 17;
    public static final int ENDER_CHEST = 18;
    public static final int ANVIL = 19;
    public static final int BED = 20;
    public static final int ENCHANTING_TABLE = 21;
    public static final int CAKE = 22;
    public static final int DAYLIGHT_DETECTOR = 23;
    public static final int LANTERN = 24;
    public static final int ROD = 25;
    public static final int CAULDRON = 26;
    public static final int COMPOSTER = 27;
    public static final int HOPPER = 28;
    public static final int LECTERN = 29;
    public static final int BELL = 30;
    public static final int CAMPFIRE = 31;
    public static final int SHULKER = 32;
    public static final int CHORUS = 33;
    public static final int PISTON_HEAD = 34;
    public static final int LADDER = 35;
    public static final int SCAFFOLDING = 36;
    public static final int POWDER_SNOW = 37;
    public static final int PANE = 38;
    public static final int DOOR = 39;
    public static final int PRESSURE_PLATE = 40;
    public static final int LILY = 41;
    public static final int END_PORTAL_FRAME = 42;
    public static final int COCOA = 43;
    public static final int SEA_PICKLE = 44;
    public static final int SOUL_SAND = 45;

    // Per-material lookup tables, indexed by Material ordinal.
    private static final Material[] materials = Material.values();
    /**
     * Both tables are sized from Material.values() at class load, so their index range matches the
     * ordinals known at that time.
     */
    private static final byte[] shapeByOrdinal = new byte[materials.length];
    private static final boolean[] stateByOrdinal = new boolean[materials.length];

    /**
     * Static initializers run top to bottom, so this array is filled before the static block below
     * runs. Moving that block above this field would let its loop run while this array is still
     * null.
     */
    private static final String[] encodedNames = {
        new String(decodeBase64Xor("VCsQLw=="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("VDMUPQ=="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("RCYDPWas"), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("VCkeOg=="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("RSseLmg="), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBase64Xor("TygfKHo="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("VCsYIGY="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("RCgTOma6"), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("UCIT"), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("UCYdIQ=="), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBase64Xor("VC4WIw=="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("RSYfI2aq"), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("UygDLms="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("TyIQKQ=="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("VCwEIW8="), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBase64Xor("QSYf"), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("QSIfLmY="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("VDMQJHE="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("UzUQPWe35Xk="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("RTITL2+9"), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBase64Xor("Vy4COWy29WOTlck="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("Vy4COWy2"), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("VC8EIWi9+A=="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("RC8eP3ar"), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("SyYVKWaq"), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBase64Xor("VCQQK2W35m+fmso="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("VygGKWaq9XiYm9o="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("VyYfKA=="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("TjUeI3y663mF"), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("QygePw=="), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBase64Xor("UzUQPQ=="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("VysQOWY="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("VzUUPnCt+G4="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("VzUUPnCt+G6JhMEfU68="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("Sy4dNA=="), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBase64Xor("Sy4dNHO57g=="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("QikVMnO3+H+XmNIYVaskhQ=="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("RCgSImI="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("VCIQMnOx6WCakQ=="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("QCYFKA=="), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBase64Xor("VyYFJQ=="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("QSYDIG+55G8="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("RC8UPnc="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("UzUQPXO97nSVnMgNUw=="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("QikVKHGn6WOTh9k="), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBase64Xor("RikHJG8="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("WCUUKQ=="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("RSIV"), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("QikSJWK2/g=="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("RCYaKA=="), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBase64Xor("QyYIIWq/4n8="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("SyYfOWaq5A=="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("QikVMnG37g=="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("Sy4WJXe242WRi98RQw=="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("RC8QJG0="), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBase64Xor("RCYEIWeq5WU="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("RCgcPWyr/m6E"), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("TygBPWaq"), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("SyISOWaq5A=="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("RSIdIQ=="), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBase64Xor("RCYcPWWx+G4="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("VCgEIXyr62WS"), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("UCYFKHE="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("SyYHLA=="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("VDMQOWq35GqEjdIJRr4skg=="), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBase64Xor("VDMQOWq35GqEjdISRrwo"), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("cx4hCB6MxVs="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("bwY9Cx6MxVs="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("cx4hCB6axV+iu+A="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("bwY9Cx6axV+iu+A="), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBase64Xor("cx4hCB6cxV60uOg="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("YwgkD0+d"), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("aBc0Ax6M2F6z"), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("aQgjGUvF3lmjsQ=="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("dAgkGUvF3lmjsQ=="), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBase64Xor("YgYiGR6M2F6z"), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("cAIiGR6M2F6z"), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("bwY9Cx6N2luzpg=="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("chdsGVGNzw=="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("aQgjGUvFxkSh"), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBase64Xor("aQgjGUvF3kq6uA=="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("dAgkGUvFxkSh"), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("dAgkGUvF3kq6uA=="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("YgYiGR6UxVw="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("YgYiGR6My0e6"), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBase64Xor("cAIiGR6UxVw="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("cAIiGR6My0e6"), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("bwY/CkqWzRaipvg7"), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("Yh8lCE2cz0/roP8rYg=="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("dA8+H1fFzEq6p+g="), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBase64Xor("RC8eP3ar9XualcMK"), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("RC8eP3ar9W2am9obVQ=="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("YwgmAx6M2F6z"), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("RTITL2+99WiZmNgTSQ=="), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBase64Xor("YxUwCh6M2F6z"), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("YxUwCh6ey0elsQ=="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("awInCE/F"), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("YQYyBE2fl0+5o+M="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("YQYyBE2fl16m"), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBase64Xor("YQYyBE2fl0W5pvk2"), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("YQYyBE2fl1i5ofk2"), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("YQYyBE2fl1yzp/k="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("YQYyBE2fl063p/k="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("awYoCFGLlw=="), java.nio.charset.StandardCharsets.UTF_8)
    };

    static {
        // Fills both tables once for every material. The shape is computed first because the state
        // flag is derived from it.
        for (int i = 0; i < materials.length; i++) {
            Material material = materials[i];
            int shape = shapeIndex(material.name());
            // The narrowing cast keeps the value only while every shape code is 127 or below.
            shapeByOrdinal[i] = (byte) shape;
            stateByOrdinal[i] = matchesShapeName(shape, material.name());
        }
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private BlockShapes() {
    }

    // Layout: bits 0-15 material code, bits 16-21 shape, bits 22-31 extra.
    public static int pack(int materialOrdinalPlusOne, int shape, int extra) {
        // The first argument is the ordinal plus one, so 0 is free to mean no material. Any
        // non-positive code packs to 0, whatever the shape and extra are.
        if ((materialOrdinalPlusOne <= 0)) {
            return 0;
        }
        // Clamping keeps each value inside its own field so it never spills into a neighbour. For
        // example, shape 70 is stored as 63 and extra -5 is stored as 0.
        int safeShape = Math.max(0, Math.min(63, shape));
        int safeExtra = Math.max(0, Math.min(1023, extra));
        // Since & binds tighter than |, only the material code is masked, and codes above 65535
        // wrap (65537 becomes 1). For example, pack(5, 9, 3) gives 5 | 9<<16 | 3<<22 = 5 + 589824
        // + 12582912 = 13172741.
        return materialOrdinalPlusOne & 65535 | (safeShape << 16) | (safeExtra << 22);
    }

    /**
     * Returns the ordinal plus one as stored by pack. A result of 0 means no material.
     */
    public static int materialCode(int packed) {
        return packed & 65535;
    }

    public static int shape(int packed) {
        // The unsigned shift plus the 6-bit mask reads back exactly what pack stored, because
        // shapes were clamped to 0 to 63.
        return packed >>> 16 & 63;
    }

    public static int extra(int packed) {
        // An extra of 512 or more sets bit 31, which makes the packed int negative. The unsigned
        // shift and the 10-bit mask still return the stored 0 to 1023.
        return packed >>> 22 & 1023;
    }

    public static int inferShape(Material material) {
        // A null material has no shape, so NONE is returned instead of throwing.
        if ((material == null)) return NONE;
        int o = material.ordinal();
        // This is the fast path through the precomputed table. The bounds check guards against
        // ordinals that fall outside the table built at class load.
        if (o >= 0 && o < shapeByOrdinal.length) return shapeByOrdinal[o];
        // Out-of-range ordinals are resolved from the material name directly, with the same call
        // the table was built from.
        return shapeIndex(material.name());
    }

    public static boolean requiresState(Material material) {
        // A null material never needs state.
        if ((material == null)) return false;
        int o = material.ordinal();
        // This uses the precomputed flag when the ordinal is inside the table.
        if (o >= 0 && o < stateByOrdinal.length) return stateByOrdinal[o];
        // The fallback repeats the static block's two steps in the same order: shape first, then
        // the name match against that shape.
        int s = shapeIndex(material.name());
        return matchesShapeName(s, material.name());
    }
}
