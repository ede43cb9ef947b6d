package anticheat;

/**
 * Immutable check verdict that preserves evidence and context.
 * <p>
 * This class encapsulates the data of a check result,
 * including the observed and simulated movement states, the error measured,
 * tolerance applied, and confidence in the result.
 *
 */
public final class CheckVerdict {
    
    /**
     * Identifier for the check that generated this verdict.
     */
    public final String checkId;
    
    /**
     * The observed movement state that was checked.
     */
    public final PlayerSnapshot observed;
    
    /**
     * The simulated/predicted movement state used for comparison.
     */
    public final PlayerSnapshot simulated;
    
    /**
     * The measured error between observed and simulated values.
     */
    public final double measuredError;
    
    /**
     * The tolerance threshold that was applied to the error.
     */
    public final double toleranceApplied;
    
    /**
     * Confidence level in this verdict.
     */
    public final double confidence;
    
    /**
     * Severity level of the detected anomaly.
     */
    public final double severity;
    
    /**
     * Whether lag was present during the check.
     */
    public final boolean lagPresent;
    
    /**
     * Whether a teleport-like event occurred near this check.
     */
    public final boolean teleportNearby;
    
    /**
     * Data quality score.
     */
    public final int dataQuality;
    
    /**
     * Human-readable explanation of the verdict.
     */
    public final String explanation;
    
    /**
     * When this verdict was created (System.nanoTime()).
     */
    public final long createdNanos;
    
    /**
     * Creates a new immutable check verdict.
     * 
     * @param checkId Identifier for the check that generated this verdict
     * @param observed The observed movement state
     * @param simulated The simulated movement state
     * @param measuredError The measured error between observed and simulated
     * @param toleranceApplied The tolerance threshold applied
     * @param confidence Confidence level
     * @param severity Severity level
     * @param lagPresent Whether lag was present
     * @param teleportNearby Whether a teleport occurred nearby
     * @param dataQuality Data quality score
     * @param explanation Human-readable explanation
     */
    public CheckVerdict(
            String checkId,
            PlayerSnapshot observed,
            PlayerSnapshot simulated,
            double measuredError,
            double toleranceApplied,
            double confidence,
            double severity,
            boolean lagPresent,
            boolean teleportNearby,
            int dataQuality,
            String explanation
    ) {
        this.checkId = checkId;
        this.observed = observed;
        this.simulated = simulated;
        this.measuredError = measuredError;
        this.toleranceApplied = toleranceApplied;
        this.confidence = confidence;
        this.severity = severity;
        this.lagPresent = lagPresent;
        this.teleportNearby = teleportNearby;
        this.dataQuality = dataQuality;
        this.explanation = explanation;
        this.createdNanos = System.nanoTime();
    }
    
    /**
     * Checks if this verdict is considered actionable (worth raising a flag).
     * <p>
     * A verdict is actionable if:
     * <ul>
     *   <li>Confidence reaches the minimum threshold</li>
     *   <li>The error exceeds the tolerance</li>
     *   <li>Data quality is sufficient</li>
     *   <li>Both states are present and belong to the same tick</li>
     * </ul>
     * 
     * @return true if this verdict should trigger a flag
     */
    public boolean isActionable() {
        // Minimum confidence threshold (75%)
        if (!(confidence >= 0.75)) {
            return false;
        }
        
        // Error must exceed tolerance
        if (!(measuredError > toleranceApplied)) {
            return false;
        }
        
        // Minimum data quality
        if (dataQuality < 60) {
            return false;
        }
        
        // States must be present
        return observed != null && simulated != null && observed.tickSeq == simulated.tickSeq;
    }
}
