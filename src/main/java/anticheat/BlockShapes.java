/*
 * Sorts Bukkit block materials into numeric shape codes and turns packed block values into
 * axis-aligned collision boxes in world space. At class load the static block walks every Material
 * once. For each one it runs the name-fragment matcher shapeIndex and the matchesShapeName test,
 * and caches both results by ordinal, so inferShape and requiresState are usually plain array
 * reads. pack, materialCode, shape and extra define one 32-bit layout, and collisionBoxes and
 * hasCollision decode that layout. Parsing state text, fluid levels and the generic single box are
 * forwarded to BlockShapes2.
 */
package anticheat;

import org.bukkit.Material;
import java.util.ArrayList;
import java.util.List;
import java.util.Base64;

/**
 * Holds only static members. shapeByOrdinal and stateByOrdinal are written only in the static
 * initialiser and are only read after that.
 */
public final class BlockShapes {
    /**
     * Shape codes. pack stores a shape in 6 bits, so every code must stay within 0..63.
     * shapeIndex, matchesShapeName, collisionBoxes and hasCollision compare against the raw
     * numbers rather than these names, so renumbering a constant here would not update them.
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
     * One entry per Material ordinal. A byte is wide enough because shapeIndex never returns a
     * code above 45.
     */
    private static final byte[] shapeByOrdinal = new byte[materials.length];
    /**
     * Caches matchesShapeName(shape, name) for each ordinal, using the shape computed in the same
     * pass. requiresState reads it.
     */
    private static final boolean[] stateByOrdinal = new boolean[materials.length];

    /**
     * Name fragments that shapeIndex, matchesShapeName, the classify helpers and parseSize compare
     * against, each decoded once at class load by decodeBase64Xor. Callers refer to entries by
     * fixed index, so inserting or removing an entry shifts the meaning of every later index.
     */
    static final String[] encodedNames = {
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
        // Static initialisers run in textual order, so encodedNames is already filled when this
        // loop calls shapeIndex. Moving this block above that declaration would make every lookup
        // hit a null array.
        for (int i = 0; i < materials.length; i++) {
            Material material = materials[i];
            int shape = shapeIndex(material.name());
            shapeByOrdinal[i] = (byte) shape;
            // Passes the shape just computed, so the cached flag equals what requiresState
            // computes on its fallback path for the same material.
            stateByOrdinal[i] = matchesShapeName(shape, material.name());
        }
    }

    /**
     * Private constructor, so the class cannot be instantiated.
     */
    private BlockShapes() {
    }

    // Layout: bits 0-15 material code, bits 16-21 shape, bits 22-31 extra.
    public static int pack(int materialOrdinalPlusOne, int shape, int extra) {
        // A zero or negative material code returns 0 without touching the other arguments. A
        // packed 0 then decodes as material code 0, shape NONE and extra 0.
        if ((materialOrdinalPlusOne <= 0)) {
            return 0;
        }
        // Out-of-range shapes are clamped instead of spilling into the extra field. For example,
        // shape 70 is stored as 63 and shape -2 as 0.
        int safeShape = Math.max(0, Math.min(63, shape));
        // Extra is clamped to 10 bits. Any value of 512 or more sets bit 31, so the packed int
        // turns negative; extra() uses an unsigned shift and still reads it back correctly.
        int safeExtra = Math.max(0, Math.min(1023, extra));
        // & binds tighter than |, so only the material code is masked. A code of 65537 is stored
        // as 1. Example: pack(5, 9, 6) = 5 | 589824 | 25165824 = 25755653, which reads back as
        // material 5, shape 9 (STAIR) and extra 6.
        return materialOrdinalPlusOne & 65535 | (safeShape << 16) | (safeExtra << 22);
    }

    public static int materialCode(int packed) {
        return packed & 65535;
    }

    public static int shape(int packed) {
        // The shift binds tighter than &, so this is (packed >>> 16) & 63, the 6 shape bits.
        return packed >>> 16 & 63;
    }

    public static int extra(int packed) {
        // The unsigned shift matters when bit 31 is set. For example, extra 600 makes the packed
        // value negative, yet this still returns 600.
        return packed >>> 22 & 1023;
    }

    public static int inferShape(Material material) {
        // A null material has no shape.
        if ((material == null)) return NONE;
        int o = material.ordinal();
        // Normal path: a direct read of the table built at class load.
        if (o >= 0 && o < shapeByOrdinal.length) return shapeByOrdinal[o];
        // Fallback for an ordinal outside the table: runs the same fragment matching the static
        // block used.
        return shapeIndex(material.name());
    }

    public static boolean requiresState(Material material) {
        // A null material never requires state.
        if ((material == null)) return false;
        int o = material.ordinal();
        // Normal path: the flag cached at class load.
        if (o >= 0 && o < stateByOrdinal.length) return stateByOrdinal[o];
        // Fallback mirrors the static block: shape first, then the name test for that shape.
        int s = shapeIndex(material.name());
        return matchesShapeName(s, material.name());
    }

    // Maps a block name to its shape code by matching name fragments in order.
    private static int shapeIndex(String name) {
        // The checks run top to bottom and the first hit wins. A name that contains fragments from
        // two groups gets the earlier group's code, so reordering checks changes results.
        // Fragments 0 and 1 both give 1 (BOTTOM_SLAB). This method never returns 2 (TOP_SLAB) or
        // 11 (TRAPDOOR_OPEN).
        if(name.contains(encodedNames[0])
        || name.contains(encodedNames[1])) return 1;
        if(name.contains(encodedNames[2])) {
            return 3;
        }
        // Needs fragment 3 and rejects names that also contain fragment 4. A rejected name falls
        // through to the later checks.
        if(name.contains(encodedNames[3])
        && !name.contains(encodedNames[4])) return 4;
        if(name.contains(encodedNames[5])) {
            return 5;
        }
        if(name.contains(encodedNames[6])) {
            return 6;
        }
        if(name.contains(encodedNames[7])) {
            return 7;
        }
        // Fragment 8 gives 38 (PANE) before the wall and fence checks are reached. Fragments 27
        // and 28 give the same code further down.
        if(name.contains(encodedNames[8])) {
            return 38;
        }
        // The wall code 16 needs fragment 9 and none of fragments 10 to 15. A name with fragment 9
        // plus an excluded one continues down, so it can still become 8 if it contains fragment
        // 16.
        if(name.contains(encodedNames[9])
        && !name.contains(encodedNames[10])
        && !name.contains(encodedNames[11])
        && !name.contains(encodedNames[12])
        && !name.contains(encodedNames[13])
        && !name.contains(encodedNames[14])
        && !name.contains(encodedNames[15])) return 16;
        if(name.contains(encodedNames[16])) {
            return 8;
        }
        if(name.contains(encodedNames[17])) {
            return 9;
        }
        if(name.contains(encodedNames[18])) {
            return 10;
        }
        if(name.contains(encodedNames[19])) {
            return 12;
        }
        if(name.contains(encodedNames[20])) {
            return 34;
        }
        if(name.contains(encodedNames[21])) {
            return 13;
        }
        if(name.contains(encodedNames[22])) {
            return 32;
        }
        if(name.contains(encodedNames[23])) {
            return 33;
        }
        if(name.contains(encodedNames[24])) {
            return 35;
        }
        if(name.contains(encodedNames[25])) {
            return 36;
        }
        if(name.contains(encodedNames[26])) {
            return 37;
        }
        if(name.contains(encodedNames[27])
        || name.contains(encodedNames[28])) return 38;
        // Door code 39 needs fragment 29 and rejects names that also contain fragment 30.
        if(name.contains(encodedNames[29])
        && !name.contains(encodedNames[30])) return 39;
        // Both fragment 31 and fragment 32 are needed here. A name with only fragment 31 continues
        // to the fragment 33 check, which gives the same code 40 on its own.
        if(name.contains(encodedNames[31])) {
            if(name.contains(encodedNames[32])) {
                return 40;
            }
        }
        if(name.contains(encodedNames[33])) {
            return 40;
        }
        // Either fragment gives 41 (LILY).
        if(name.contains(encodedNames[34])
        || name.contains(encodedNames[35])) return 41;
        if(name.contains(encodedNames[36])) {
            return 42;
        }
        if(name.contains(encodedNames[37])) {
            return 43;
        }
        if(name.contains(encodedNames[38])) {
            return 44;
        }
        if(name.contains(encodedNames[39])) {
            return 14;
        }
        if(name.contains(encodedNames[40])
        || name.contains(encodedNames[41])) return 15;
        // These use equals, not contains, so only exact names give 17 (CHEST). Longer names that
        // include the fragment fall through.
        if(name.equals(encodedNames[42])
        || name.equals(encodedNames[43])) return 17;
        if(name.equals(encodedNames[44])) {
            return 18;
        }
        if(name.contains(encodedNames[45])) {
            return 19;
        }
        // Bed code 20 matches names ending in fragment 46 or exactly equal to fragment 47.
        if(name.endsWith(encodedNames[46])
        || name.equals(encodedNames[47])) return 20;
        if(name.contains(encodedNames[48])) {
            return 21;
        }
        if(name.contains(encodedNames[49])) {
            return 22;
        }
        if(name.contains(encodedNames[50])) {
            return 23;
        }
        if(name.contains(encodedNames[51])) {
            return 24;
        }
        // Any of the three fragments gives 25 (ROD).
        if(name.contains(encodedNames[52])
        || name.contains(encodedNames[53])
        || name.contains(encodedNames[54])) return 25;
        if(name.contains(encodedNames[55])) {
            return 26;
        }
        if(name.contains(encodedNames[56])) {
            return 27;
        }
        if(name.contains(encodedNames[57])) {
            return 28;
        }
        if(name.contains(encodedNames[58])) {
            return 29;
        }
        if(name.contains(encodedNames[59])) {
            return 30;
        }
        if(name.contains(encodedNames[60])) {
            return 31;
        }
        // Exact match only.
        if(name.equals(encodedNames[61])) {
            return 45;
        }
        // No fragment matched, so the code is 0 (NONE).
        return 0;
    }

    private static boolean matchesShapeName(int shape, String name) {
        switch (shape) {
            // These shapes accept any name.
            case 1:
            case 4:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            case 14:
            case 16:
            case 19:
            case 24:
            case 32:
            case 33:
            case 34:
            case 35:
            case 38:
            case 39:
                return true;
        }
        // This line handles every code not listed in the switch, NONE included, and nothing else.
        // Those codes are true only when the name contains fragment 62 or equals fragment 63, 64
        // or 65. For example, a name that got shape 20 but matches none of them gives false.
        return name.contains(encodedNames[62])
                || name.equals(encodedNames[63])
                || name.equals(encodedNames[64])
                || name.equals(encodedNames[65]);
    }

    /**
     * Decodes a packed block state into its collision boxes in world space, each as
     * {minX, minY, minZ, maxX, maxY, maxZ}.
     */
    public static double[][] collisionBoxes(int packed, int bx, int by, int bz) {
        // Every box is the block's integer corner plus fractions of a block, counted in
        // sixteenths. With bx = 10 and an offset of 6/16, minX is 10.375.
        int shape = shape(packed);
        if (shape == 36) { // floor plate with four corner posts
            List<double[]> list = new ArrayList<>(2);
            // The floor slab is 2/16 of a block thick.
            list.add(new double[]{bx, by, bz, bx + 1.0, by + 2.0 / 16.0, bz + 1.0});
            // The four 2x2 posts start at 2/16, so they sit on the floor. The result always has
            // five boxes.
            list.add(new double[]{bx + 0.0, by + 2.0 / 16.0, bz + 0.0, bx + 2.0 / 16.0, by + 1.0, bz + 2.0 / 16.0});
            list.add(new double[]{bx + 14.0 / 16.0, by + 2.0 / 16.0, bz + 0.0, bx + 1.0, by + 1.0, bz + 2.0 / 16.0});
            list.add(new double[]{bx + 0.0, by + 2.0 / 16.0, bz + 14.0 / 16.0, bx + 2.0 / 16.0, by + 1.0, bz + 1.0});
            list.add(new double[]{bx + 14.0 / 16.0, by + 2.0 / 16.0, bz + 14.0 / 16.0, bx + 1.0, by + 1.0,
                    bz + 1.0});
            return list.toArray(new double[0][]);
        }
        // Every shape except 8, 16 and 38 is handled inside this block. Those three connected
        // shapes are built after it from their side bits.
        if (shape != 8 && shape != 16 && shape != 38) {
            if (shape == 33) { // center cube with an arm toward each set face bit
                // Each of the low six extra bits adds one arm, 3/16 long, reaching out to that
                // face from the centre cube. The arm bits are 1 = -z, 2 = +x, 4 = +z, 8 = -x, 0x10
                // = up and 0x20 = down. For example, extra 0x11 gives three boxes: centre, -z arm
                // and up arm.
                int extra = extra(packed);
                List<double[]> list = new ArrayList<>(7);
                list.add(new double[]{bx + 3.0 / 16.0, by + 3.0 / 16.0, bz + 3.0 / 16.0,
                        bx + 13.0 / 16.0, by + 13.0 / 16.0, bz + 13.0 / 16.0});
                if ((extra & 1) != 0) {
                    list.add(new double[]{bx + 3.0 / 16.0, by + 3.0 / 16.0, bz,
                            bx + 13.0 / 16.0, by + 13.0 / 16.0, bz + 3.0 / 16.0});
                }
                if ((extra & 2) != 0) {
                    list.add(new double[]{bx + 13.0 / 16.0, by + 3.0 / 16.0, bz + 3.0 / 16.0, bx + 1.0,
                            by + 13.0 / 16.0, bz + 13.0 / 16.0});
                }
                if ((extra & 4) != 0) {
                    list.add(new double[]{bx + 3.0 / 16.0, by + 3.0 / 16.0, bz + 13.0 / 16.0,
                            bx + 13.0 / 16.0, by + 13.0 / 16.0, bz + 1.0});
                }
                if ((extra & 8) != 0) {
                    list.add(new double[]{bx, by + 3.0 / 16.0, bz + 3.0 / 16.0,
                            bx + 3.0 / 16.0, by + 13.0 / 16.0, bz + 13.0 / 16.0});
                }
                if ((extra & 0x10) != 0) {
                    list.add(new double[]{bx + 3.0 / 16.0, by + 13.0 / 16.0, bz + 3.0 / 16.0,
                            bx + 13.0 / 16.0, by + 1.0, bz + 13.0 / 16.0});
                }
                if ((extra & 0x20) != 0) {
                    list.add(new double[]{bx + 3.0 / 16.0, by, bz + 3.0 / 16.0,
                            bx + 13.0 / 16.0, by + 3.0 / 16.0, bz + 13.0 / 16.0});
                }
                return list.toArray(new double[0][]);
            }
            if (shape == 9) { // half-block base plus a quarter-block rise on the facing side
                int extra = extra(packed);
                // Bit 4 turns the stair upside down: the full-width slab moves to the upper half
                // and the step moves to the lower half. The low two bits choose which horizontal
                // half holds the step.
                boolean top = (extra & 4) != 0;
                int facing = extra & 3;
                double[] base = top
                        ? new double[]{bx, by + 0.5, bz, bx + 1.0, by + 1.0, bz + 1.0}
                        : new double[]{bx, by, bz, bx + 1.0, by + 0.5, bz + 1.0};
                double[] step;
                // Facing 1 puts the step on the -x half, 2 on the +z half and 3 on the -z half.
                // Any other value, which can only be 0 here, puts it on the +x half. Example:
                // extra 6 means top with facing 2, so the slab spans y 0.5..1 and the step spans y
                // 0..0.5 and z 0.5..1.
                switch (facing) {
                    case 1:
                        step = top ? new double[]{bx, by, bz, bx + 0.5, by + 0.5, bz + 1.0}
                                : new double[]{bx, by + 0.5, bz, bx + 0.5, by + 1.0, bz + 1.0};
                        break;
                    case 2:
                        step = top ? new double[]{bx, by, bz + 0.5, bx + 1.0, by + 0.5, bz + 1.0}
                                : new double[]{bx, by + 0.5, bz + 0.5, bx + 1.0, by + 1.0, bz + 1.0};
                        break;
                    case 3:
                        step = top ? new double[]{bx, by, bz, bx + 1.0, by + 0.5, bz + 0.5}
                                : new double[]{bx, by + 0.5, bz, bx + 1.0, by + 1.0, bz + 0.5};
                        break;
                    default:
                        step = top ? new double[]{bx + 0.5, by, bz, bx + 1.0, by + 0.5, bz + 1.0}
                                : new double[]{bx + 0.5, by + 0.5, bz, bx + 1.0, by + 1.0, bz + 1.0};
                        break;
                }
                double[] rise = step;
                // The two boxes always come back with the slab first and the step second.
                return new double[][]{base, rise};
            }
            if (shape == 36) {
                return new double[][]{{bx, by, bz, bx + 1.0, by + 2.0 / 16.0, bz + 1.0},
                        {bx + 0.0, by, bz + 0.0, bx + 2.0 / 16.0, by + 1.0, bz + 2.0 / 16.0},
                        {bx + 14.0 / 16.0, by, bz + 0.0, bx + 1.0, by + 1.0, bz + 2.0 / 16.0},
                        {bx + 0.0, by, bz + 14.0 / 16.0, bx + 2.0 / 16.0, by + 1.0, bz + 1.0},
                        {bx + 14.0 / 16.0, by, bz + 14.0 / 16.0, bx + 1.0, by + 1.0, bz + 1.0}};
            }
            if (shape == 39) { // 3/16 thick panel, bit 0x10 means open
                int extra = extra(packed);
                boolean open = (extra & 0x10) != 0;
                // Only the low three bits select the side; bit 0x10 is read separately, so it does
                // not disturb this value.
                int face = extra & 7;
                if (!open) {
                    double[][] boxes;
                    // Closed: face 2 puts the panel at min z, 3 at max z and 4 at min x. Every
                    // other face value, 0, 1 and 5 to 7 included, puts it at max x.
                    switch (face) {
                        case 2:
                            boxes = new double[][]{{bx, by, bz, bx + 1.0, by + 1.0, bz + 3.0 / 16.0}};
                            break;
                        case 3:
                            boxes = new double[][]{{bx, by, bz + 13.0 / 16.0, bx + 1.0, by + 1.0, bz + 1.0}};
                            break;
                        case 4:
                            boxes = new double[][]{{bx, by, bz, bx + 3.0 / 16.0, by + 1.0, bz + 1.0}};
                            break;
                        default:
                            boxes = new double[][]{{bx + 13.0 / 16.0, by, bz, bx + 1.0, by + 1.0, bz + 1.0}};
                            break;
                    }
                    return boxes;
                }
                double[][] boxes;
                // Open swings the panel a quarter turn: face 2 goes to min x, 3 to max x and 4 to
                // min z, and anything else to max z. Example: extra 0x12 is open with face 2,
                // giving the single box x 0..3/16.
                switch (face) {
                    case 2:
                        boxes = new double[][]{{bx, by, bz, bx + 3.0 / 16.0, by + 1.0, bz + 1.0}};
                        break;
                    case 3:
                        boxes = new double[][]{{bx + 13.0 / 16.0, by, bz, bx + 1.0, by + 1.0, bz + 1.0}};
                        break;
                    case 4:
                        boxes = new double[][]{{bx, by, bz, bx + 1.0, by + 1.0, bz + 3.0 / 16.0}};
                        break;
                    default:
                        boxes = new double[][]{{bx, by, bz + 13.0 / 16.0, bx + 1.0, by + 1.0, bz + 1.0}};
                        break;
                }
                return boxes;
            }
            if (shape == 38) {
                int extra = extra(packed);
                List<double[]> list = new ArrayList<>(4);
                if (extra == 0) {
                    list.add(new double[]{bx + 7.0 / 16.0, by, bz + 7.0 / 16.0,
                            bx + 9.0 / 16.0, by + 1.0, bz + 9.0 / 16.0});
                } else {
                    if ((extra & 2) != 0) {
                        list.add(new double[]{bx + 7.0 / 16.0, by, bz, bx + 9.0 / 16.0, by + 1.0, bz + 0.5});
                    }
                    if ((extra & 4) != 0) {
                        list.add(new double[]{bx + 7.0 / 16.0, by, bz + 0.5, bx + 9.0 / 16.0, by + 1.0, bz + 1.0});
                    }
                    if ((extra & 8) != 0) {
                        list.add(new double[]{bx + 0.5, by, bz + 7.0 / 16.0, bx + 1.0, by + 1.0, bz + 9.0 / 16.0});
                    }
                    if ((extra & 0x10) != 0) {
                        list.add(new double[]{bx, by, bz + 7.0 / 16.0, bx + 0.5, by + 1.0, bz + 9.0 / 16.0});
                    }
                }
                return list.toArray(new double[0][]);
            }
            if (shape == 8) {
                int extra = extra(packed);
                double[] post = {bx + 6.0 / 16.0, by, bz + 6.0 / 16.0, bx + 10.0 / 16.0, by + 1.5, bz + 10.0 / 16.0};
                if (extra == 0) {
                    return new double[][]{post};
                }
                List<double[]> list = new ArrayList<>(5);
                list.add(post);
                if ((extra & 2) != 0) {
                    list.add(new double[]{bx + 6.0 / 16.0, by, bz, bx + 10.0 / 16.0, by + 1.5, bz + 6.0 / 16.0});
                }
                if ((extra & 4) != 0) {
                    list.add(new double[]{bx + 6.0 / 16.0, by, bz + 10.0 / 16.0, bx + 10.0 / 16.0, by + 1.5, bz + 1.0});
                }
                if ((extra & 8) != 0) {
                    list.add(new double[]{bx + 10.0 / 16.0, by, bz + 6.0 / 16.0, bx + 1.0, by + 1.5,
                            bz + 10.0 / 16.0});
                }
                if ((extra & 0x10) != 0) {
                    list.add(new double[]{bx, by, bz + 6.0 / 16.0, bx + 6.0 / 16.0, by + 1.5, bz + 10.0 / 16.0});
                }
                return list.toArray(new double[0][]);
            }
            if (shape == 16) {
                int extra = extra(packed);
                boolean up = (extra & 1) != 0 || extra == 0;
                double top = up ? by + 1.5 : by + 13.0 / 16.0;
                double[] center = {bx + 4.0 / 16.0, by, bz + 4.0 / 16.0, bx + 12.0 / 16.0, top, bz + 12.0 / 16.0};
                if (extra == 0) {
                    return new double[][]{center};
                }
                List<double[]> list = new ArrayList<>(5);
                list.add(center);
                if ((extra & 2) != 0) {
                    list.add(new double[]{bx + 4.0 / 16.0, by, bz, bx + 12.0 / 16.0, by + 1.5, bz + 4.0 / 16.0});
                }
                if ((extra & 4) != 0) {
                    list.add(new double[]{bx + 4.0 / 16.0, by, bz + 12.0 / 16.0, bx + 12.0 / 16.0, by + 1.5, bz + 1.0});
                }
                if ((extra & 8) != 0) {
                    list.add(new double[]{bx + 12.0 / 16.0, by, bz + 4.0 / 16.0, bx + 1.0, by + 1.5,
                            bz + 12.0 / 16.0});
                }
                if ((extra & 0x10) != 0) {
                    list.add(new double[]{bx, by, bz + 4.0 / 16.0, bx + 4.0 / 16.0, by + 1.5, bz + 12.0 / 16.0});
                }
                return list.toArray(new double[0][]);
            }
            // Shapes with no specific boxes use the single box from BlockShapes2.collisionBox.
            return new double[][]{collisionBox(packed, bx, by, bz)};
        }
        // Connected shapes: a post plus one arm per connected side.
        int extra = extra(packed);
        // Bit 1 sets the wall post flag; bits 2, 4, 8 and 0x10 connect north (-z), south (+z),
        // east (+x) and west (-x). Example: a fence with extra 0x0A gets the post, an arm over z
        // 0..6/16 and an arm over x 10/16..1.
        boolean up = (extra & 1) != 0;
        boolean north = (extra & 2) != 0;
        boolean south = (extra & 4) != 0;
        boolean east = (extra & 8) != 0;
        boolean west = (extra & 0x10) != 0;
        // Shape 8 always has its post. Shape 16 has it when bit 1 is set or no side is connected.
        // Shape 38 always has its post, which joins its arms at the middle.
        boolean center = shape == 16 ? up || !north && !east && !south && !west : true;
        if (shape == 38) {
            center = true;
        }
        List<double[]> bars = new ArrayList<>(5);
        // Fence boxes are 4/16 wide and 1.5 blocks tall, centred between 6/16 and 10/16.
        if (shape == 8) {
            if (center) bars.add(new double[]{bx + 6.0 / 16.0, by, bz + 6.0 / 16.0, bx + 10.0 / 16.0, by + 1.5, bz + 10.0 / 16.0});
            if (north) bars.add(new double[]{bx + 6.0 / 16.0, by, bz, bx + 10.0 / 16.0, by + 1.5, bz + 6.0 / 16.0});
            if (south) bars.add(new double[]{bx + 6.0 / 16.0, by, bz + 10.0 / 16.0, bx + 10.0 / 16.0, by + 1.5, bz + 1.0});
            if (west) bars.add(new double[]{bx, by, bz + 6.0 / 16.0, bx + 6.0 / 16.0, by + 1.5, bz + 10.0 / 16.0});
            if (east) bars.add(new double[]{bx + 10.0 / 16.0, by, bz + 6.0 / 16.0, bx + 1.0, by + 1.5, bz + 10.0 / 16.0});
        } else if (shape == 16) {
            if (center) bars.add(new double[]{bx + 4.0 / 16.0, by, bz + 4.0 / 16.0, bx + 12.0 / 16.0, by + 1.5, bz + 12.0 / 16.0});
            if (north) bars.add(new double[]{bx + 4.0 / 16.0, by, bz, bx + 12.0 / 16.0, by + 1.5, bz + 4.0 / 16.0});
            if (south) bars.add(new double[]{bx + 4.0 / 16.0, by, bz + 12.0 / 16.0, bx + 12.0 / 16.0, by + 1.5, bz + 1.0});
            if (west) bars.add(new double[]{bx, by, bz + 4.0 / 16.0, bx + 4.0 / 16.0, by + 1.5, bz + 12.0 / 16.0});
            if (east) bars.add(new double[]{bx + 12.0 / 16.0, by, bz + 4.0 / 16.0, bx + 1.0, by + 1.5, bz + 12.0 / 16.0});
        } else {
            // Pane boxes are 2/16 wide and exactly one block tall. Arms run from the cell edge to
            // 7/16 or 9/16, meeting the post.
            if (center) bars.add(new double[]{bx + 7.0 / 16.0, by, bz + 7.0 / 16.0, bx + 9.0 / 16.0, by + 1.0, bz + 9.0 / 16.0});
            if (north) bars.add(new double[]{bx + 7.0 / 16.0, by, bz, bx + 9.0 / 16.0, by + 1.0, bz + 7.0 / 16.0});
            if (south) bars.add(new double[]{bx + 7.0 / 16.0, by, bz + 9.0 / 16.0, bx + 9.0 / 16.0, by + 1.0, bz + 1.0});
            if (west) bars.add(new double[]{bx, by, bz + 7.0 / 16.0, bx + 7.0 / 16.0, by + 1.0, bz + 9.0 / 16.0});
            if (east) bars.add(new double[]{bx + 9.0 / 16.0, by, bz + 7.0 / 16.0, bx + 1.0, by + 1.0, bz + 9.0 / 16.0});
        }
        // If no box was added, this falls back to the single box, so the caller never gets an
        // empty array from this path.
        if (bars.isEmpty()) bars.add(collisionBox(packed, bx, by, bz));
        return bars.toArray(new double[0][]);
    }

    /** True unless the packed block's shape id is one of the non-colliding ones. */
    public static boolean hasCollision(int packed) {
        // Codes 7 (WEB), 12 (BUBBLE) and 37 (POWDER_SNOW) report no collision. Every other code
        // reports collision, including 0 (NONE), so a packed 0 counts as colliding.
        int s = shape(packed);
        return s != 7
                && s != 12
                && s != 37;
    }

    static int classifyKeyword(String name) {
        // A null name gets the default class 5, the same result as a name that matches nothing.
        if (name == null) return 5;
        // The fragments are tested in order from index 97 upward, and the first match decides. A
        // name that contains two of them gets the smaller class.
        if (name.contains(encodedNames[97])) return 0;
        if (name.contains(encodedNames[98])) return 1;
        if (name.contains(encodedNames[99])) return 2;
        if (name.contains(encodedNames[100])) return 3;
        if (name.contains(encodedNames[101])) return 4;
        if (name.contains(encodedNames[102])) return 5;
        // A name that matches no fragment also gets 5, so the caller cannot tell this result from
        // a match on fragment 102.
        return 5;
    }

    static int classifyAltKeyword(String name) {
        // Tests three of classifyKeyword's fragments in reverse order and numbers them 1 to 3.
        // Unlike classifyKeyword there is no null check, so name must be non-null.
        if (name.contains(encodedNames[101])) return 1;
        if (name.contains(encodedNames[100])) return 2;
        if (name.contains(encodedNames[99])) return 3;
        return 0;
    }

    /** Reads the number following the marker string, clamped to 1..8; 1 when absent or unparsable. */
    private static int parseSize(String def) {
        // With no marker the size defaults to 1.
        int i = def.indexOf(encodedNames[103]);
        if (i < 0) return 1;
        // Digits are read starting seven characters after the marker begins. If that position is
        // at or past the end of the string, the loop below does not run.
        int jEnd = i + 7;
        int j = jEnd;
        while (j < def.length() && Character.isDigit(def.charAt(j))) j++;
        // No digits at that position also means size 1.
        if (j == jEnd) return 1;
        try {
            // The number is clamped to 1..8: "12" gives 8 and "0" gives 1. A digit run too long
            // for an int makes parseInt throw, which the catch turns into 1.
            return Math.max(1, Math.min(8, Integer.parseInt(def.substring(jEnd, j))));
        } catch (NumberFormatException ignored) {
            return 1;
        }
    }

    /** Base64-decodes the string and XORs it with a 16-byte key derived from a fixed LCG seed. */
    private static byte[] decodeBase64Xor(String str) {
        // The JDK decoder throws IllegalArgumentException on malformed Base64. Any such input
        // would make class initialisation fail, because encodedNames calls this method.
        byte[] data = Base64.getDecoder().decode(str);
        int length = data.length;
        byte[] key = new byte[16];
        int s = 1489190010;
        for (int i = 0; i < 16; i++) {
            // Int arithmetic wraps modulo 2^32. Each key byte is the top 8 bits of the next state,
            // so the 16-byte key is the same on every call.
            s = s * 1103515245 + 12345;
            key[i] = (byte) (s >>> 24);
        }
        for (int i = 0; i < length; i++) {
            // The key repeats every 16 bytes: byte 17 uses key[1] and byte 32 uses key[0].
            data[i] = (byte) (data[i] ^ key[i % 16]);
        }
        return data;
    }

    /*
     * BlockShapes2 holds the other half of this mapping: the state-text parser, the fluid level and
     * the single collision box. The members below read them from there.
     */

    /** Packs a material with the shape and flags its block-state text gives (text may be null). */
    public static int fromStateText(Material material, String stateText) {
        return BlockShapes2.fromStateText(material, stateText);
    }

    /** The fluid level 0..15 of a packed fluid block, -1 for anything else. */
    public static int fluidLevel(int packed) {
        return BlockShapes2.fluidLevel(packed);
    }

    /** The single collision box of the packed block at (bx, by, bz), as {minX, minY, minZ, maxX, maxY, maxZ}. */
    public static double[] collisionBox(int packed, int bx, int by, int bz) {
        // collisionBoxes calls this for every non-connected shape it has no specific boxes for,
        // and as the fallback for an empty connected-shape list.
        return BlockShapes2.collisionBox(packed, bx, by, bz);
    }
}
