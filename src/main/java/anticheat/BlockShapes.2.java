package anticheat;

public final class BlockShapes {

    // Maps a block name to its shape code by matching name fragments in order.
    private static int shapeCode(String name) {
        // Checks run top to bottom and the first hit wins, so a name containing fragments from
        // several entries gets the earliest code; reordering checks changes results. A null name
        // throws NullPointerException here.
        if(name.contains(encodedNames[0])
        || name.contains(encodedNames[1])) return 1;
        if(name.contains(encodedNames[2])) {
            return 3;
        }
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
        // Code 38 is also returned later for fragments 27 and 28. This earlier check settles 38
        // before any of the checks in between are tried.
        if(name.contains(encodedNames[8])) {
            return 38;
        }
        // Fragment 9 gives 16 only when none of fragments 10 to 15 appear. A name with any of them
        // falls through to the later checks.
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
        if(name.contains(encodedNames[29])
        && !name.contains(encodedNames[30])) return 39;
        // Code 40 here needs both fragments 31 and 32. A name with only 31 continues on, and the
        // next check also gives 40 for fragment 33.
        if(name.contains(encodedNames[31])) {
            if(name.contains(encodedNames[32])) {
                return 40;
            }
        }
        if(name.contains(encodedNames[33])) {
            return 40;
        }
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
        // Some checks from here compare the whole name or its ending, so only exact names or
        // suffixes match, not fragments.
        if(name.equals(encodedNames[42])
        || name.equals(encodedNames[43])) return 17;
        if(name.equals(encodedNames[44])) {
            return 18;
        }
        if(name.contains(encodedNames[45])) {
            return 19;
        }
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
        if(name.equals(encodedNames[61])) {
            return 45;
        }
        // A name that matches no check gets 0.
        return 0;
    }
}
