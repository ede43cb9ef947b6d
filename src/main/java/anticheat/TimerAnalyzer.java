/*
 * Estimates how fast a player's client is ticking from its recorded tick durations, and compares
 * that rate with the rate the server expects to flag slow or fast timers. analyze averages the
 * in-range durations from PlayerData and turns the average into ticks per second. It takes the
 * expected rate from the plugin's TPS monitor when one is available, and scores confidence from
 * the sample count and the spread computed by computeConsistency. getUncertaintyMultiplier and
 * shouldFlagBlatant read the resulting AnalysisResult and give neutral answers unless isAnomaly
 * holds.
 */
package anticheat;

import com.alpha.ghostac.Main;

import org.bukkit.entity.Player;

public class TimerAnalyzer {
    
    private static final int SAMPLE_LIMIT = 20;
    private static final int MIN_SAMPLES = 5;
    
    private static double slowThresholdHigh;
    private static double slowThresholdLow;
    private static double fastThresholdHigh;
    private static double fastThresholdLow;
    private static double varianceLimit;
    
    public static class AnalysisResult {
        public final double actualTickRate;
        public final double expectedTickRate;
        public final double deviation;
        public final boolean isSlowTimer;
        public final boolean isFastTimer;
        public final double confidence;
        
        public AnalysisResult(double actualTickRate, double expectedTickRate,
                            double deviation, boolean isSlowTimer, boolean isFastTimer, double confidence) {
            this.actualTickRate = actualTickRate;
            this.expectedTickRate = expectedTickRate;
            this.deviation = deviation;
            this.isSlowTimer = isSlowTimer;
            this.isFastTimer = isFastTimer;
            this.confidence = confidence;
        }
        
        /**
         * Every neutral result that analyze returns early has both flags false, so it is never an
         * anomaly.
         */
        public boolean isAnomaly() {
            return (isSlowTimer || isFastTimer) && confidence > 0.6;
        }
    }
    
    public static AnalysisResult analyze(Player player, PlayerData data, Main plugin) {
        // Missing input, a history that is too short, or too few valid samples all give the same
        // neutral result rather than an exception.
        if (player == null || data == null) {
            return new AnalysisResult(1.0, 1.0, 0.0, false, false, 0.0);
        }
        
        double[] tickDurations = data.getTickDurationHistory();
        if (tickDurations == null || tickDurations.length < MIN_SAMPLES) {
            return new AnalysisResult(1.0, 1.0, 0.0, false, false, 0.0);
        }
        
        double totalDuration = 0.0;
        int validSamples = 0;
        
        // Only durations strictly between 0 and 200 count, so zero, negative or very long gaps do
        // not skew the average.
        for (double duration : tickDurations) {
            if (duration > 0.0 && duration < 200.0) {
                totalDuration += duration;
                validSamples++;
            }
        }
        
        if (validSamples < MIN_SAMPLES) {
            return new AnalysisResult(1.0, 1.0, 0.0, false, false, 0.0);
        }
        
        double averageDuration = totalDuration / validSamples;
        // An average of 50 gives 1000 / 50 = 20 ticks per second.
        double actualTickRate = 1000.0 / averageDuration;
        double expectedTickRate = 20.0;
        
        // Server TPS replaces the default of 20 only when it is positive and below 21, so at 15
        // TPS a lagging server lowers the expected rate.
        if (plugin != null && plugin.getTpsMonitor() != null) {
            double serverTps = plugin.getTpsMonitor().getTPS();
            if (serverTps > 0) {
                if (serverTps < 21.0) {
                    expectedTickRate = serverTps;
                }
            }
        }
        
        double deviation = Math.abs(actualTickRate - expectedTickRate) / expectedTickRate;
        
        // At an expected rate of 20, slow means below 12 and fast means above 28.
        boolean isSlowTimer = actualTickRate < expectedTickRate * 0.6;
        boolean isFastTimer = actualTickRate > expectedTickRate * 1.4;
        
        double consistency = computeConsistency(tickDurations, averageDuration);
        // For example, 20 valid samples with consistency 0.75 give 20 / 20 * 0.75 = 0.75, and
        // fewer samples scale confidence down in proportion.
        double confidence = Math.min(1.0, validSamples / 20.0 * consistency);
        
        return new AnalysisResult(actualTickRate, expectedTickRate, deviation, 
                                 isSlowTimer, isFastTimer, confidence);
    }
    
    /**
     * Maps the population variance of the in-range durations around avg to a score from 0.3 to
     * 1.0, where a higher score means steadier ticks.
     */
    private static double computeConsistency(double[] durations, double avg) {
        if (durations.length < 2) return 0.5;
        
        double variance = 0.0;
        int count = 0;
        
        for (double duration : durations) {
            if (duration > 0.0 && duration < 200.0) {
                double diff = duration - avg;
                variance += diff * diff;
                count++;
            }
        }
        
        if (count < 2) return 0.5;
        
        variance /= count;
        double stdDev = Math.sqrt(variance);
        
        // A variance of 25 gives 1 - 25 / 100 = 0.75, and a variance of 100 or more gives 0, which
        // the floor raises to 0.3.
        double maxVariance = 100.0;
        double consistency = 1.0 - Math.min(1.0, variance / maxVariance);
        
        return Math.max(0.3, consistency);
    }
    
    /**
     * A rate of 10 against an expected 20 gives 1 + 0.5 * 2 = 2.0, and a rate of 30 against 20
     * gives 1 + 0.5 * 1.5 = 1.75.
     */
    public static double getUncertaintyMultiplier(AnalysisResult result) {
        if (!result.isAnomaly()) {
            return 1.0;
        }
        
        if (result.isSlowTimer) {
            double slowFactor = 1.0 - (result.actualTickRate / result.expectedTickRate);
            return 1.0 + slowFactor * 2.0;
        }
        
        if (result.isFastTimer) {
            double fastFactor = (result.actualTickRate / result.expectedTickRate) - 1.0;
            return 1.0 + fastFactor * 1.5;
        }
        
        return 1.0;
    }
    
    /**
     * Requires confidence of at least 0.8, and at an expected rate of 20 the client must run below
     * 6 or above 60 ticks per second.
     */
    public static boolean shouldFlagBlatant(AnalysisResult result) {
        if (!result.isAnomaly() || result.confidence < 0.8) {
            return false;
        }
        
        if (result.isSlowTimer && result.actualTickRate < result.expectedTickRate * 0.3) {
            return true;
        }
        
        if (result.isFastTimer && result.actualTickRate > result.expectedTickRate * 3.0) {
            return true;
        }
        
        return false;
    }
}
