/*
 * Records one movement check as an immutable result: the input, the states before and after, the
 * client-reported and predicted displacements, their offset, the uncertainty, and the check's
 * deviation and tolerance. Values are collected on the nested Builder, optionally bulk-filled from
 * a MoveCheckResult through fromResult, and fixed by build. The constructor stores copies of the
 * two states, so later edits to the states handed to the builder do not reach the result. before
 * and after hand out fresh copies, while beforeRef and afterRef expose the stored instances.
 */
package anticheat;

public final class PredictionResult {
    private final PlayerInput input;
    private final PlayerState2 before;
    private final PlayerState2 after;
    private final double clientDx;
    private final double clientDy;
    private final double clientDz;
    private final double predictedDx;
    private final double predictedDy;
    private final double predictedDz;
    private final double offsetX;
    private final double offsetY;
    private final double offsetZ;
    private final MovementUncertainty uncertainty;
    private final boolean worldKnown;
    private final ProtectionDomain unprotectedDomain;
    private final int transactionConfirmed;
    private final int tickIndex;
    private final double deviation;
    private final double toleranceUsed;

    /**
     * Null inputs get defaults: a blank PlayerState2 for either state, a new MovementUncertainty,
     * and ProtectionDomain.NONE for the domain, so those getters never return null. input is
     * stored as given and may be null.
     */
    private PredictionResult(Builder builder) {
        this.input = builder.input;
        this.before = builder.before == null ? new PlayerState2() : builder.before.copy();
        this.after = builder.after == null ? new PlayerState2() : builder.after.copy();
        this.clientDx = builder.clientDx;
        this.clientDy = builder.clientDy;
        this.clientDz = builder.clientDz;
        this.predictedDx = builder.predictedDx;
        this.predictedDy = builder.predictedDy;
        this.predictedDz = builder.predictedDz;
        this.offsetX = builder.offsetX;
        this.offsetY = builder.offsetY;
        this.offsetZ = builder.offsetZ;
        this.uncertainty = builder.uncertainty == null ? new MovementUncertainty() : builder.uncertainty.copy();
        this.worldKnown = builder.worldKnown;
        this.unprotectedDomain = builder.unprotectedDomain == null ? ProtectionDomain.NONE : builder.unprotectedDomain;
        this.transactionConfirmed = builder.transactionConfirmed;
        this.tickIndex = builder.tickIndex;
        this.deviation = builder.deviation;
        this.toleranceUsed = builder.toleranceUsed;
    }

    public PlayerInput input() {
        return this.input;
    }

    public PlayerState2 before() {
        return this.before.copy();
    }

    /**
     * Returns the stored state itself, so a change made through it also shows in later before()
     * and beforeRef() calls on this result.
     */
    public PlayerState2 beforeRef() {
        return this.before;
    }

    public PlayerState2 after() {
        return this.after.copy();
    }

    /**
     * Like beforeRef, this returns the stored instance rather than a copy.
     */
    public PlayerState2 afterRef() {
        return this.after;
    }

    public double clientDx() {
        return this.clientDx;
    }

    public double clientDy() {
        return this.clientDy;
    }

    public double clientDz() {
                return this.clientDz;
    }

    public double predictedDx() {
        return this.predictedDx;
    }

    public double predictedDy() {
        return this.predictedDy;
    }

    public double predictedDz() {
        return this.predictedDz;
    }

    public double offsetX() {
                return this.offsetX;
    }

    public double offsetY() {
        return this.offsetY;
    }

    public double offsetZ() {
        return this.offsetZ;
    }

    /**
     * Returns the result of a fresh copy call on each access rather than the stored instance.
     */
    public MovementUncertainty uncertainty() {
        return this.uncertainty.copy();
    }

    public boolean worldKnown() {
        return this.worldKnown;
    }

    public ProtectionDomain unprotectedDomain() {
        return this.unprotectedDomain;
    }

    public int transactionConfirmed() {
        return this.transactionConfirmed;
    }

    public int tickIndex() {
        return this.tickIndex;
    }

    public double deviation() {
        return this.deviation;
    }

    public double toleranceUsed() {
        return this.toleranceUsed;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Holds plain references until build. A state changed after being passed in, but before build,
     * is captured in its changed form.
     */
    public static final class Builder {
        private PlayerInput input;
        private PlayerState2 before;
        private PlayerState2 after;
        private double clientDx;
        private double clientDy;
        private double clientDz;
        private double predictedDx;
        private double predictedDy;
        private double predictedDz;
        private double offsetX;
        private double offsetY;
        private double offsetZ;
        private MovementUncertainty uncertainty;
        /**
         * Unless set otherwise, the world counts as known and the domain is NONE; the numeric
         * fields start at zero.
         */
        private boolean worldKnown = true;
        private ProtectionDomain unprotectedDomain = ProtectionDomain.NONE;
        private int transactionConfirmed;
        private int tickIndex;
        private double deviation;
        private double toleranceUsed;

        public Builder input(PlayerInput input) {
            this.input = input;
            return this;
        }

        public Builder before(PlayerState2 before) {
            this.before = before;
            return this;
        }

        public Builder after(PlayerState2 after) {
            this.after = after;
            return this;
        }

        public Builder clientDelta(double dx, double dy, double dz) {
            this.clientDx = dx;
            this.clientDy = dy;
            this.clientDz = dz;
            return this;
        }

        public Builder predictedDelta(double dx, double dy, double dz) {
            this.predictedDx = dx;
            this.predictedDy = dy;
            this.predictedDz = dz;
            return this;
        }

        public Builder offset(double ox, double oy, double oz) {
            this.offsetX = ox;
            this.offsetY = oy;
            this.offsetZ = oz;
            return this;
        }

        public Builder uncertainty(MovementUncertainty uncertainty) {
            this.uncertainty = uncertainty;
            return this;
        }

        public Builder worldKnown(boolean worldKnown) {
            this.worldKnown = worldKnown;
            return this;
        }

        public Builder unprotectedDomain(ProtectionDomain unprotectedDomain) {
            this.unprotectedDomain = unprotectedDomain;
            return this;
        }

        public Builder transactionConfirmed(int transactionConfirmed) {
            this.transactionConfirmed = transactionConfirmed;
            return this;
        }

        public Builder tickIndex(int tickIndex) {
            this.tickIndex = tickIndex;
            return this;
        }

        public Builder deviation(double deviation) {
            this.deviation = deviation;
            return this;
        }

        public Builder toleranceUsed(double toleranceUsed) {
            this.toleranceUsed = toleranceUsed;
            return this;
        }

        /**
         * Overwrites deviation, tolerance, worldKnown, domain and the predicted delta, so it
         * replaces values set earlier by the single setters, and setters called after it win. The
         * client delta, offset, input, states, uncertainty and counters are left alone. A null
         * result changes nothing. A null domain from the result becomes NONE at build.
         */
        public Builder fromResult(MoveCheckResult result) {
            if (result == null) {
                return this;
            }
            this.deviation = result.deviation();
            double toleranceUsed = result.toleranceUsed();
            this.toleranceUsed = toleranceUsed;
            this.worldKnown = result.worldKnown();
            this.unprotectedDomain = result.unprotectedDomain();
            this.predictedDx = result.predictedDx();
            this.predictedDy = result.predictedDy();
            this.predictedDz = result.predictedDz();
            return this;
        }

        /**
         * May be called more than once. Each call copies the current states again, so one builder
         * can yield several results that do not share state objects.
         */
        public PredictionResult build() {
            return new PredictionResult(this);
        }
    }
}
