package anticheat;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player movement check in the simulation tier, reported as experimental with HARD evidence.
 */
public final class HorizontalSpeedCheck extends Check {

    /**
     * Shared by every instance; there is no per-player copy.
     */
    private static final EpisodeConfig config;
    private static final String tableEntryThree;
    private static final String tableEntrySeven;

    /**
     * Static and non-final, so a write from any instance is seen by all players.
     */
    private static double scaleOne;
    private static double scaleTwo;
    private static double scaleThree;
    private static double scaleFour;
    private static double scaleFive;
    private static double scaleSix;
    private static double scaleSeven;
    private static double scaleEight;
    private static double scaleNine;
    private static double scaleTen;
    private static double scaleEleven;
    private static double scaleTwelve;
    private static double scaleThirteen;
    private static double scaleFourteen;
    private static double scaleFifteen;
    private static double scaleSixteen;
    private static final String tableEntryTwelve;
    private static double scaleSeventeen;

    private static final int limit = 96;
    /**
     * 1500 milliseconds, which is 1.5 seconds.
     */
    private static final long intervalMillis = 1500L;

    private static double scaleEighteen;
    private static double scaleNineteen;
    private static double scaleTwenty;
    private static final String tableEntryTen;
    private static double scaleTwentyOne;
    private static double scaleTwentyTwo;
    private static double scaleTwentyThree;

    /**
     * Per-instance state, one set per PlayerData.
     */
    private int counter;
    private int lastTick = Integer.MIN_VALUE;
    private boolean flagged;
    private long lastTimeNanos = -1L;
    private long lastMovePackets = -1L;
    /**
     * Keyed by runtime class, so reflective lookups are shared by every instance and every player.
     * ConcurrentHashMap rejects null keys and values, so a class with no lookup result cannot be
     * cached as null.
     */
    private static final ConcurrentHashMap<Class<?>, ItemUseMethods> methodCache;

    public HorizontalSpeedCheck(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return strings[0];
    }

    @Override
    public String category() {
        return strings[1];
    }

    @Override
    public EvidenceLevel evidence() {
        // Opaque branch on the clock; both paths end in HARD.
        int seed = (int) System.nanoTime();
        int mask = 0x68 | 0xffffffd4;
        if (((seed ^ seed >>> 4) & 1) != 0) {
            int product = 18 * 18 - 324;
        } else {
            int difference = 4 - 1;
            int remainder = 51 % 6;
            int offset = 8 - 27;
            int adjusted = remainder - 3;
        }

        // Every path returns HARD; the clock reading never changes the result.
        return EvidenceLevel.HARD;
    }

    @Override
    public CheckTier tier() {
        return CheckTier.SIMULATION;
    }

    @Override
    public boolean experimental() {
        return true;
    }

    /**
     * Holds two reflective Method handles that are resolved together and cached together per
     * class.
     */
    private static final class ItemUseMethods {
        private final Method itemUseRemainingTimeMethod;
        private final Method activeItemMethod;

        private ItemUseMethods(Method itemUseRemainingTime, Method activeItem) {
            this.itemUseRemainingTimeMethod = itemUseRemainingTime;
            this.activeItemMethod = activeItem;
        }
    }

    /**
     * Must stay above the static block, because static initializers run in textual order and the
     * block below relies on the helper it calls. name() and category() read indexes 0 and 1, so
     * reordering entries changes what this check reports. Each entry is decoded as UTF-8 once, at
     * class load.
     */
    private static final String[] strings = new String[]{new String(decodeBase64Xor("QapWBhBMN6/eNg=="), StandardCharsets.UTF_8), new String(decodeBase64Xor("QqpTDxJeBqg="), StandardCharsets.UTF_8), new String(decodeBase64Xor("QapWBhBM"), StandardCharsets.UTF_8), new String(decodeBase64Xor("Yap2BhBMO7Xa"), StandardCharsets.UTF_8), new String(decodeBase64Xor("Yap2BhBMIajSNrEU7g=="), StandardCharsets.UTF_8), new String(decodeBase64Xor("Yap2BhBM"), StandardCharsets.UTF_8), new String(decodeBase64Xor("RrFAB1JOG7maKJQC7jjS2EOsQAQLc1X5mWiCR+4kgt5MsUAOMloQ4ZJ11wGrOYrYSrZWV1oVW7qXL40E4C/Pnks="), StandardCharsets.UTF_8), new String(decodeBase64Xor("fKxIPxFYDa7DOo0J/yU="), StandardCharsets.UTF_8), new String(decodeBase64Xor("QapWBhBMRbDYOIUL"), StandardCharsets.UTF_8), new String(decodeBase64Xor("XKxIRxFUG7DYLMRP6DCb3kGxbVdaFVu6lzaFH8Nh15UcowUPB1gNr8RmwUm4Ots="), StandardCharsets.UTF_8), new String(decodeBase64Xor("Yap2BhBMO7PCN6YI/jKW"), StandardCharsets.UTF_8), new String(decodeBase64Xor("TalKCRQWG6zSPoBK7T2Rz0C3BQgTVAu3iiiLEudxgdpBoQUCQh5G79F7iQbzYdeVHKMFGg1eHuGSddcBqzmK2Eq2VldaFVu6lyiUFeIyhoYKpw=="), StandardCharsets.UTF_8), new String(decodeBase64Xor("Yap2BhBMLbLBMpYI5TGX1VuWTAc="), StandardCharsets.UTF_8), new String(decodeBase64Xor("eIRxLy0="), StandardCharsets.UTF_8), new String(decodeBase64Xor("Y4RzKw=="), StandardCharsets.UTF_8), new String(decodeBase64Xor("bZBnKDN+"), StandardCharsets.UTF_8), new String(decodeBase64Xor("eIBn"), StandardCharsets.UTF_8), new String(decodeBase64Xor("Y4RhLjpp"), StandardCharsets.UTF_8), new String(decodeBase64Xor("eYxrLw=="), StandardCharsets.UTF_8), new String(decodeBase64Xor("fIZkLDl0JJj+FaM="), StandardCharsets.UTF_8), new String(decodeBase64Xor("f4pyLjppN4/5FLM="), StandardCharsets.UTF_8), new String(decodeBase64Xor("fJJgLytkKpnlCb0="), StandardCharsets.UTF_8), new String(decodeBase64Xor("Z4prLyY="), StandardCharsets.UTF_8), new String(decodeBase64Xor("fIBkLS16O48="), StandardCharsets.UTF_8), new String(decodeBase64Xor("ZIBpOg=="), StandardCharsets.UTF_8), new String(decodeBase64Xor("Yap2BhBMKrDYOI804jE="), StandardCharsets.UTF_8), new String(decodeBase64Xor("XKpQBlJICbLT"), StandardCharsets.UTF_8), new String(decodeBase64Xor("R6pLDwY="), StandardCharsets.UTF_8), new String(decodeBase64Xor("TalKCRQWBrPEN4sQqz6e1EyuGE8MGwuw3j6KE8Nh15UcowUcHlUBsNs6qQbzYdeVHKMFBBBoBLPACYEBtnnciEnlQBIcXhuvin7KVO18gNpbrEpXWhVaug=="), StandardCharsets.UTF_8), new String(decodeBase64Xor("X6pSDhpJRa/ZNJM="), StandardCharsets.UTF_8), new String(decodeBase64Xor("SqtTAw1UBrHSNZAG53Gc1FypSh1fWQSz1DDZQvh8kddGoEseNwZN8oQ9xBf5OZbSTLFADjcGTfKEPcQC8z+XyFz4AERMXUi61jiQCPlh15Udow=="), StandardCharsets.UTF_8), new String(decodeBase64Xor("Yap2BhBMO7PCN7cG5Tihz06nSQ8="), StandardCharsets.UTF_8), new String(decodeBase64Xor("Yap2BhBMO7PCN7cG5Tih0kI="), StandardCharsets.UTF_8), new String(decodeBase64Xor("TalKCRQWG6zSPoBK7T2Rz0C3BQgTVAu3iiiLEudxgdpBoQUCQh5G79F7iQbzYdeVHKMFHB5VAbDbOrYC7WHXlRyjBQ8HWA2vxGbBSbg60slOsUwFQh5G7tF7lxf5NZzPEuBH"), StandardCharsets.UTF_8), new String(decodeBase64Xor("Yap2BhBMOKnbKIE="), StandardCharsets.UTF_8), new String(decodeBase64Xor("fJVpKyxz"), StandardCharsets.UTF_8), new String(decodeBase64Xor("Y4xrLTppIZLw"), StandardCharsets.UTF_8), new String(decodeBase64Xor("aothLy1kOJn2Cag="), StandardCharsets.UTF_8), new String(decodeBase64Xor("fItqPT16JJA="), StandardCharsets.UTF_8), new String(decodeBase64Xor("aoJi"), StandardCharsets.UTF_8), new String(decodeBase64Xor("ap11Ly1yLZL0HrslxAim92o="), StandardCharsets.UTF_8), new String(decodeBase64Xor("e5dsLjp1PA=="), StandardCharsets.UTF_8), new String(decodeBase64Xor("aYx2IjZ1L4PlFKA="), StandardCharsets.UTF_8), new String(decodeBase64Xor("f4pxIzB1"), StandardCharsets.UTF_8), new String(decodeBase64Xor("e413JSg="), StandardCharsets.UTF_8), new String(decodeBase64Xor("SKBRIwteBYnEPrYC5j2b1UarQj4WVg0="), StandardCharsets.UTF_8), new String(decodeBase64Xor("SKBRKxxPAarSEpAC5g=="), StandardCharsets.UTF_8)};

    static {
        // These four repeat the encoded text of strings[3], strings[7], strings[12] and
        // strings[10], so an edit to one of those entries must be mirrored here.
        tableEntryThree = new String(decodeBase64Xor("Yap2BhBMO7Xa"), StandardCharsets.UTF_8);
        tableEntrySeven = new String(decodeBase64Xor("fKxIPxFYDa7DOo0J/yU="), StandardCharsets.UTF_8);
        tableEntryTwelve = new String(decodeBase64Xor("Yap2BhBMLbLBMpYI5TGX1VuWTAc="), StandardCharsets.UTF_8);
        tableEntryTen = new String(decodeBase64Xor("Yap2BhBMO7PCN6YI/jKW"), StandardCharsets.UTF_8);
        // Static, so one configuration built with true is shared by all instances of this check.
        config = EpisodeConfig.createWithFluidAndWeb(true);
        methodCache = new ConcurrentHashMap<>();
    }
}
