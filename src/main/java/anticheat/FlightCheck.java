package anticheat;

import java.nio.charset.StandardCharsets;

/**
 * Flight check that runs after each movement prediction and reports hard evidence at the
 * simulation tier.
 */
public final class FlightCheck extends Check {

    /* --------------------------------------------------------------- tuning  */

    private static double toleranceA;
    private static double toleranceB;
    private static double toleranceC;
    private static double toleranceD;
    private static double toleranceE;
    private static double toleranceF;
    private static double toleranceG;
    private static final int sampleWindow = 3;
    private static double airDragA;
    private static double airDragB;
    private static double stepHeightA;
    private static double stepHeightB;
    private static double slipA;
    private static double slipB;
    private static double yawDeltaA;
    private static double yawDeltaB;
    private static double pitchDeltaA;
    private static double pitchDeltaB;
    private static double velocityErrorA;
    private static double velocityErrorB;
    private static double velocityErrorC;
    private static final int maxBufferTicks = 48;
    private static double predictedX;
    private static double predictedZ;
    private static double residualX;
    private static double residualZ;
    private static double sumResidual;
    private static double meanResidual;
    private static double varianceA;
    private static double varianceB;
    private static final int thresholdSteps = 2;
    private static double offsetA;
    private static double offsetB;
    private static final int maxHistory = 200;
    private static double scaleA;
    private static double scaleB;
    private static double scaleC;

    /* ---------------------------------------------------------------- state */

    private int lastTick = Integer.MIN_VALUE;
    private boolean checkedThisTick;
    /**
     * NaN means no previous vertical velocity. Every comparison against NaN is false, so the first
     * sample compares against nothing.
     */
    private double ballisticPrevVelY = Double.NaN;
    private double ballisticDriftSum = 0.0;
    private long lastTimestamp = -1L;
    private int lastCheckTick = Integer.MIN_VALUE;
    private int consecutiveTicks = 0;
    private double baselineDelta = Double.NaN;
    private int groundTicks = 0;
    private int airTicks = 0;
    /**
     * -9999 marks that no ground or base height has been recorded yet.
     */
    private int lastGroundY = -9999;
    private int lastBaseY = -9999;
    private int stableHoverStreak = 0;
    private int bufferTicks = 0;
    private int flagCount = 0;
    private double lastHoverDh = Double.NaN;
    private int simHoverStreak = 0;
    private int airControlStreak = 0;
    private int controlStreak = 0;
    private int ignoreTicks = 0;
    private double lastClientDy = Double.NaN;
    private int levelCruiseCount = 0;

    /* --------------------------------------------------------------- meta    */

    private static final String[] encodedStrings = {
        new String(decodeXorBase64("dQcU"), StandardCharsets.UTF_8),
        new String(decodeXorBase64("fgQbb5etZgs="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("VQcU"), StandardCharsets.UTF_8),
        new String(decodeXorBase64("VAcEbp+AaRzd"), StandardCharsets.UTF_8),
        new String(decodeXorBase64("VgcUfoipThPP4s4Qg89LKXY="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("ew4EbZK8JRzCwsc="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("egcBb52pZFLa2c0F"), StandardCharsets.UTF_8),
        new String(decodeXorBase64("fw4bb5blaw3D2dgU"), StandardCharsets.UTF_8),
        new String(decodeXorBase64("cAQDfoinZFLX08gUjA=="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("RR4BaZumOkiB4MoFlN5QMQ=="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("RR4BaZumOkiB/MoClP9b"), StandardCharsets.UTF_8),
        new String(decodeXorBase64("YwoZfp+6ZlLQ0ccdwJNbYjZFXmzapGkMwo2OX9PdAixnGQhrkfUtUYbWixCJyR96d0I="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("RC4v"), StandardCharsets.UTF_8),
        new String(decodeXorBase64("ZgUIcoqkaRbY1c8="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("NhhNIoP1LVGF1osZ3Z4MbHVLDGOI9S0bltXTEoXIUWI2RV5s0w=="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("NhhNIoP1LVGF1osZ3Z4MbHVLDGOI9S0bnw=="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("Xy47Q66JXDb5/g=="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("QCciXaWOSTP6"), StandardCharsets.UTF_8),
        new String(decodeXorBase64("QCciXaWOSTP6+eU2"), StandardCharsets.UTF_8),
        new String(decodeXorBase64("UCMoWa4="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("QCM4RrGNWg=="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("ViUuQruGXA=="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("UiU7Q7Y="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("Xy4uXr+aRg=="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("WyQ9Wr+a"), StandardCharsets.UTF_8),
        new String(decodeXorBase64("VS4jSb8="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("RCohRg=="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("QCcsSA=="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("QD8sQ6g="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("RzksWr6HRy0="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("US4p"), StandardCharsets.UTF_8),
        new String(decodeXorBase64("UCo4Rr6aRzE="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("QyI+XrWG"), StandardCharsets.UTF_8),
        new String(decodeXorBase64("UCogWryBWjo="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("XyojXr+aRg=="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("QCA4RrY="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("Wy4sTg=="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("ViUpT6iXSzfz4/8="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("RzksWqqNTCD1+O4itA=="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("UCo/Wr+c"), StandardCharsets.UTF_8),
        new String(decodeXorBase64("QCUiXQ=="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("Vyo0RrOPQCs="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("UjEsRr+J"), StandardCharsets.UTF_8),
        new String(decodeXorBase64("XiQ+WaWLSS3m9f8="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("RCo5T6g="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("Xyo7Sw=="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("UT4vSLaN"), StandardCharsets.UTF_8),
        new String(decodeXorBase64("QCQ4RqWbSTHy"), StandardCharsets.UTF_8),
        new String(decodeXorBase64("QCQ4RqWbRzb6"), StandardCharsets.UTF_8),
    };

    private static final String tagName = new String(decodeXorBase64("VQcU"), StandardCharsets.UTF_8);
    private static final String tagDescription = new String(decodeXorBase64("QAIAX5SrbQ3C0cIflMI="), StandardCharsets.UTF_8);


    /**
     * Created once when the class loads and shared by all instances.
     */
    private static final MovementEngine candidateSearch = MovementEngine.createGroundAir(true);

    public FlightCheck(PlayerData data) {
        super(data);
    }

    /**
     * Must stay aligned with the entry at index 0 of encodedStrings.
     */
    @Override public String name()     { return encodedStrings[0]; }
    @Override public String category() { return encodedStrings[1]; }
    @Override public EvidenceLevel evidence() { return EvidenceLevel.HARD; }
    @Override public CheckTier tier() { return CheckTier.SIMULATION; }

    @Override
    public void onPostPrediction(PredictionResult ctx) {
        /* Geyser-exempt players: reset the tracked state, drain both buffers and skip the checks. */
        if (data != null && data.isGeyserExempt()) {
            // Reset to the same sentinel values the field initializers use, so the checks start
            // fresh once the exemption ends. Other state, such as lastTick, consecutiveTicks and
            // flagCount, keeps its value.
            ballisticPrevVelY = Double.NaN;
            ballisticDriftSum = 0.0;
            airControlStreak = 0;
            groundTicks = 0;
            airTicks = 0;
            stableHoverStreak = 0;
            lastHoverDh = Double.NaN;
            simHoverStreak = 0;
            baselineDelta = Double.NaN;
            // The drain amount is a double rebuilt from the XOR of two long bit patterns. Changing
            // either constant changes the amount. The buffer key comes from encodedStrings[2].
            data.decrementBuffer(encodedStrings[2], Double.longBitsToDouble(0xa30b6ee38762f0d7L ^ 0x9cf36ee38762f0d7L));
            // Drains the second buffer, keyed by encodedStrings[3], by an amount derived the same
            // way.
            data.decrementBuffer(encodedStrings[3], Double.longBitsToDouble(0x3139ba5e63c15b9fL ^ 0xec1ba5e63c15b9fL));
            return;
        }
        // A null data skips the exemption branch and falls through to the checks. checkFlight2
        // runs for every non-exempt player and always before checkFlight.
        checkFlight2(ctx);
        // checkFlight runs only when the legacy movement heuristics are enabled for this plugin.
        if (!MovementHeuristics.legacyMovementHeuristicsEnabled(plugin())) return;
        checkFlight(ctx);
    }

}
