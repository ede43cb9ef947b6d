package anticheat;

public final class BlockShapes {

    /**
     * Listed shapes never read name, so only they tolerate null.
     */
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
        // Other shapes need a substring match on entry 62 or an exact match on 63 to 65; a null
        // name throws here.
        return name.contains(encodedNames[62])
                || name.equals(encodedNames[63])
                || name.equals(encodedNames[64])
                || name.equals(encodedNames[65]);
    }
}
