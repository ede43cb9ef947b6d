package anticheat;

/**
 * Detects clients that held back their movement packets for a while and then
 * flushed them all at once.
 *
 * The latest gap of at least {@link #MIN_HOLD_MS} between two arrivals is taken
 * as the hold. The arrivals right after it that come in quick succession are the
 * flushed packets. A detection needs enough flushed packets, more replayed ticks
 * than the time they took to arrive, and a minimum distance covered.
 *
 *  arrivals:
 *  [ time, x, y, z, ping, variance, lag ]
 */
public final class HoldAnalyzer {

    /* arrivals layout */
    public static final int IDX_TIME     = 0;
    public static final int IDX_X        = 1;
    public static final int IDX_Y        = 2;
    public static final int IDX_Z        = 3;
    public static final int IDX_PING     = 4;
    public static final int IDX_VARIANCE = 5;
    public static final int IDX_LAG      = 6;
    /**
     * Each arrival row must hold at least RECORD_SIZE values, since analyze reads rows by these
     * indices without checking length.
     */
    public static final int RECORD_SIZE  = 7;

    /* thresholds */

    public static final int      MIN_SAMPLES        = 6;
    // Shortest gap between two arrivals that counts as a hold.
    public static final long MIN_HOLD_MS = 250L;
    public static final long MAX_HOLD_MS     = 30_000L;

    // Arrivals closer together than this belong to the flushed burst.
    public static final long FLUSH_GAP_MS     = 45L;
    public static double         TICK_MS;
    public static double         MIN_EXCESS_MS;
    // Minimum number of flushed arrivals after the hold.
    public static final int      MIN_FLUSHED        = 3;
    public static double         MIN_DISTANCE;

    public static double    STABLE_MAX_VARIANCE;
    public static double        STABLE_MAX_PING;

    private HoldAnalyzer() {}

    /**
     * @return detection, or {@code null} for clean / unmeasurable prefixes.
     */
    public static HoldDetection analyze(double[][] arrivals) {
        if (arrivals == null || arrivals.length < MIN_SAMPLES) return null;
        int pauseIndex = -1;
        for (int ive = arrivals.length - 1; ive >= 1; ive--) {
            double reachedAt = arrivals[ive][IDX_TIME];
            double  arrivedWhen = arrivals[ive - 1][IDX_TIME];
            // Scanning from the end and breaking on the first hit picks the latest hold.
            // pauseIndex is the arrival after the gap and is always at least 1.
            if (reachedAt - arrivedWhen >= MIN_HOLD_MS) { pauseIndex = ive; break; }
        }

        if (pauseIndex < 0) return null;
        double before = arrivals[pauseIndex][IDX_TIME];
        double after = arrivals[pauseIndex - 1][IDX_TIME];
        // This is the gap found above, so it is at least MIN_HOLD_MS here.
        double rawPause   = before - after;
        // pauses longer than MAX_HOLD_MS are not treated as a hold
        if (rawPause > MAX_HOLD_MS) return null;

        int  flushed = 0;
        for (int i = pauseIndex + 1; i < arrivals.length; i++) {
            double gap  = arrivals[i][IDX_TIME];
            double prevWhen = arrivals[i - 1][IDX_TIME];
            // The negated comparison also ends the burst on NaN times. An out-of-order arrival,
            // with a negative gap, still counts as flushed.
            if (!(gap - prevWhen < FLUSH_GAP_MS)) break;
            flushed++;
        }
        int restored = flushed;
        if (restored < MIN_FLUSHED) return null;

        // The arrival at pauseIndex is not counted in restored, so lastIdx is the last flushed
        // arrival and stays within the array.
        int lastIdx = pauseIndex + restored;
        double flushWhen = arrivals[lastIdx][IDX_TIME];
        double travel = flushWhen - arrivals[pauseIndex][IDX_TIME];

        // one tick is 50 ms
        double replayMs = restored * 50.0;
        // Example: five flushed arrivals 10 ms apart replay 250 ms in 50 ms of travel, an excess
        // of 200, which passes. Three such arrivals give 150 − 30 = 120 and return null.
        double excess = replayMs - travel;
        if (excess < 200.0) return null;

        // Distance runs from the last arrival before the hold, so movement up to the first arrival
        // after it is included.
        double[] pauseRec = arrivals[pauseIndex - 1];
        double[] flushRec = arrivals[lastIdx];
        double dx = flushRec[IDX_X] - pauseRec[IDX_X];
        double dy = flushRec[IDX_Y] - pauseRec[IDX_Y];
        double dz = flushRec[IDX_Z] - pauseRec[IDX_Z];
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (distance < 0.5) return null;

        // The casts truncate times toward zero. flushed is reported as restored + 1 to include the
        // first arrival after the hold.
        return new HoldDetection(
            (long) pauseRec[IDX_TIME],
            (long) arrivals[pauseIndex][IDX_TIME],
            (long) flushRec[IDX_TIME],
            (long) rawPause,
            restored + 1,
            excess,
            distance,
            pauseRec[IDX_PING],
            pauseRec[IDX_VARIANCE],
            pauseRec[IDX_LAG] > 0.5
        );
    }

    /**
     * Result of a detected hold and flush.
     */
    public static final class HoldDetection {

        public final long holdStartedAt;
        public final long startedAt;
        public final long     detectedAt;
        public final long holdMs;
        /** Dormant arrivals + the flushed packet itself. */
        public final int    flushed;
        /** (flushed − 1) × 50 ms minus the time the flushed arrivals took. */
        public final double excessMs;
        public final double  distance;
        public final double  pingBefore;
        public final double varianceBefore;
        public final boolean    lagBefore;

        HoldDetection(long holdStartedAt, long startedAt, long detectedAt,
                      long    holdMs, int flushed, double excessMs, double distance,
                      double pingBefore, double varianceBefore, boolean lagBefore) {
            this.holdStartedAt  = holdStartedAt;
            this.startedAt      = startedAt;
            this.detectedAt     = detectedAt;
            this.holdMs         = holdMs;
            this.flushed        = flushed;
            this.excessMs       = excessMs;
            this.distance       = distance;
            this.pingBefore     = pingBefore;
            this.varianceBefore = varianceBefore;
            this.lagBefore      = lagBefore;
        }

        /** True when the arrival before the hold showed no lag, low variance and low ping. */
        public boolean networkStableBefore() {
            // Bounds are exclusive: a variance of exactly 70 or a ping of exactly 320 counts as
            // unstable.
            return !lagBefore
                && varianceBefore < 70.0
                && pingBefore     < 320.0;
        }
    }
}
