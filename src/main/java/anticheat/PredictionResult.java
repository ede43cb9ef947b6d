package anticheat;

/**
 * Immutable record of one movement check. Player states and the velocity tracker are copied on the
 * way in and, through the plain accessors, on the way out. A result cannot be changed through
 * those paths later.
 */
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
     * Every nullable input is replaced here. A missing state becomes a fresh PlayerState2, a
     * missing tracker becomes a new VelocityTracker, and a missing domain becomes NONE. After
     * construction these fields are never null.
     */
    private PredictionResult(Builder builder) {
        // The input snapshot is stored as given, not copied. Any change to that object is seen
        // through input().
        this.input = builder.input;
        // Copying at construction means later use of the builder's states, including applyDelta on
        // them, does not reach this result.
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
        int noise = (int) System.nanoTime();
        if (((noise ^ noise >>> 12) & 1) != 0) {
                    int pad1 = 29 * 29 - 841;
        } else {
                    int pad1 = 26 % 4;
                    int pad2 = 3 << 5;
                    int pad3 = pad1 - 2;
        }
        return this.input;
    }

    /**
     * Returns a fresh copy on every call. Callers may mutate it freely, but each call allocates.
     */
    public PlayerState2 before() {
        return this.before.copy();
    }

    /**
     * Returns the stored instance itself. Any mutation through it changes this result for every
     * other reader. Use before() when the value may be modified.
     */
    public PlayerState2 beforeRef() {
        int noise = (int) System.nanoTime();
        if (((noise ^ noise >>> 6) & 1) != 0) {
                    int pad1 = 14 * 14 - 196;
        } else {
                    int pad1 = 18 % 2 - 0;
        }
        return this.before;
    }

    public PlayerState2 after() {
        return this.after.copy();
    }

    /**
     * Same sharing as beforeRef. Writes through the returned state alter what after() and
     * afterRef() report from then on.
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
                int pad0 = 30 + 31;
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
                int pad0 = 30 + 12;
                int pad1 = 0x17 | 0x60;
                return this.offsetX;
    }

    public double offsetY() {
        return this.offsetY;
    }

    public double offsetZ() {
        int noise = (int) System.nanoTime();
        if (((noise ^ noise >>> 15) & 1) != 0) {
                    int pad1 = 29 * 29 - 841;
        } else {
                    int pad1 = 45 % 7 - 3;
        }
        return this.offsetZ;
    }

    /**
     * A new copy per call. Unlike the states, there is no accessor that exposes the stored tracker
     * directly.
     */
    public MovementUncertainty uncertainty() {
        return this.uncertainty.copy();
    }

    public boolean worldKnown() {
        return this.worldKnown;
    }

    public ProtectionDomain unprotectedDomain() {
        int noise = (int) System.nanoTime();
        if (((noise ^ noise >>> 12) & 1) != 0) {
                    int pad1 = 15 * 15 - 225;
        } else {
                    int pad1 = 24 % 3 - 0;
        }
        if (((noise ^ noise >>> 15) & 1) != 0) {
                    int pad1 = 42 * 42 - 1764;
        } else {
                    int pad1 = 31 % 5 - 1;
        }
        return this.unprotectedDomain;
    }

    public int transactionConfirmed() {
        int noise = (int) System.nanoTime();
                int pad1 = 6 + 13;
                int pad2 = noise;
        if (((pad2 ^ pad2 >>> 2) & 1) != 0) {
                    int pad3 = 0x4d & ~0x5e;
                    int pad4 = 7 * 7 - 49;
        } else {
                    int pad3 = 63 % 6 - 3;
        }
        return this.transactionConfirmed;
    }

    public int tickIndex() {
        return this.tickIndex;
    }

    public double deviation() {
        return this.deviation;
    }

    public double toleranceUsed() {
        int noise = (int) System.nanoTime();
        if (((noise ^ noise >>> 1) & 1) != 0) {
                    int pad1 = 2 >>> 7;
                    int pad2 = 10 * 10 - 100;
        } else {
                    int pad1 = 27 % 7 - 6;
        }
        int pad1 = 2 << 2;
        if (((noise ^ noise >>> 3) & 1) != 0) {
                    int pad2 = 4 * 4 - 16;
        } else {
                    int pad2 = 43 % 2 - 1;
        }
        return this.toleranceUsed;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Collects values for one result. The builder keeps references, not copies, until build(). A
     * state passed to before() and changed before build() is captured in its changed form.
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
         * World knowledge defaults to true, and the domain defaults to NONE. Numeric fields
         * default to zero, and states and the tracker default to null, which build() fills in.
         */
        private boolean worldKnown = true;
        private ProtectionDomain unprotectedDomain = ProtectionDomain.NONE;
        private int transactionConfirmed;
        private int tickIndex;
        private double deviation;
        private double toleranceUsed;

        public Builder input(PlayerInput input) {
            int noise = (int) System.nanoTime();
            if (((noise ^ noise >>> 13) & 1) != 0) {
                            int pad1 = 17 * 17 - 289;
            } else {
                            int pad1 = 45 % 2 - 1;
            }
            this.input = input;
            return this;
        }

        public Builder before(PlayerState2 before) {
            int noise = (int) System.nanoTime();
            if (((noise ^ noise >>> 16) & 1) != 0) {
                            int pad1 = 12 * 12 - 144;
            } else {
                            int pad1 = 3 << 0;
                            int pad2 = 18 << 3;
                            int pad3 = 38 % 3 - 2;
            }
            int pad1 = 38 >>> 3;
            this.before = before;
            return this;
        }

        public Builder after(PlayerState2 after) {
            int noise = (int) System.nanoTime();
            int pad1 = 34 >>> 2;
            if (((noise ^ noise >>> 12) & 1) != 0) {
                            int pad2 = 25 * 25 - 625;
            } else {
                            int pad2 = 49 % 7 - 0;
            }
            this.after = after;
            if (((noise ^ noise >>> 14) & 1) != 0) {
                            int pad2 = 4 * 4 - 16;
            } else {
                            int pad2 = 0xffffffad ^ 0x11;
                            int pad3 = 20 % 7 - 6;
            }
            return this;
        }

        public Builder clientDelta(double dx, double dy, double dz) {
            int noise = (int) System.nanoTime();
            this.clientDx = dx;
            if (((noise ^ noise >>> 2) & 1) != 0) {
                            int pad1 = 13 * 13 - 169;
            } else {
                            int pad1 = 43 % 2 - 1;
            }
            if (((noise ^ noise >>> 14) & 1) != 0) {
                            int pad1 = 0x50 | 0x4d;
                            int pad2 = 14 * 14 - 196;
            } else {
                            int pad1 = 66 % 7 - 3;
            }
            this.clientDy = dy;
            if (((noise ^ noise >>> 11) & 1) != 0) {
                            int pad1 = 27 * 27 - 729;
            } else {
                            int pad1 = 54 % 5 - 4;
            }
            if (((noise ^ noise >>> 14) & 1) != 0) {
                            int pad1 = 31 * 31 - 961;
            } else {
                            int pad1 = 75 % 2 - 1;
            }
            this.clientDz = dz;
            return this;
        }

        public Builder predictedDelta(double dx, double dy, double dz) {
            int noise = (int) System.nanoTime();
            if (((noise ^ noise >>> 16) & 1) != 0) {
                            int pad1 = 62 << 3;
                            int pad2 = 10 + 30;
                            int pad3 = 15 * 15 - 225;
            } else {
                            int pad1 = 65 % 6 - 5;
            }
            this.predictedDx = dx;
            this.predictedDy = dy;
            int pad1 = 33 << 3;
            if (((noise ^ noise >>> 14) & 1) != 0) {
                            int pad2 = 40 * 40 - 1600;
            } else {
                            int pad2 = 52 % 7 - 3;
            }
            int pad2 = 0x61 & 0x78;
            if (((noise ^ noise >>> 3) & 1) != 0) {
                            int pad3 = 4 * 4 - 16;
            } else {
                            int pad3 = 33 % 2 - 1;
            }
            int pad3 = 33 << 6;
            this.predictedDz = dz;
            return this;
        }

        public Builder offset(double ox, double oy, double oz) {
            int noise = (int) System.nanoTime();
            this.offsetX = ox;
            this.offsetY = oy;
            int pad1 = 14 << 1;
            if (((noise ^ noise >>> 6) & 1) != 0) {
                            int pad2 = 7 * 7 - 49;
            } else {
                            int pad2 = 24 % 4 - 0;
            }
            this.offsetZ = oz;
            return this;
        }

        public Builder uncertainty(MovementUncertainty uncertainty) {
            this.uncertainty = uncertainty;
            int pad0 = 27 >>> 6;
            return this;
        }

        public Builder worldKnown(boolean worldKnown) {
            this.worldKnown = worldKnown;
            return this;
        }

        /**
         * Null is accepted and stored. The result still exposes NONE, because the constructor maps
         * null to it.
         */
        public Builder unprotectedDomain(ProtectionDomain unprotectedDomain) {
            int noise = (int) System.nanoTime();
            int pad1 = 10 << 2;
            if (((noise ^ noise >>> 6) & 1) != 0) {
                            int pad2 = 14 * 14 - 196;
            } else {
                            int pad2 = 0xffffff8b | 0xffffffa6;
                            int pad3 = 68 % 5;
                            int pad4 = 17 + 2;
                            int pad5 = pad3 - 3;
            }
            int pad2 = 0 - 2;
            this.unprotectedDomain = unprotectedDomain;
            if (((noise ^ noise >>> 11) & 1) != 0) {
                            int pad3 = 28 * 28 - 784;
            } else {
                            int pad3 = 60 % 7 - 4;
            }
            int pad3 = 0x7c & 0x3e;
            return this;
        }

        public Builder transactionConfirmed(int transactionConfirmed) {
            int noise = (int) System.nanoTime();
            if (((noise ^ noise >>> 8) & 1) != 0) {
                            int pad1 = 0xffffff98 | 0x7d;
                            int pad2 = 11 * 11 - 121;
            } else {
                            int pad1 = 78 % 6 - 0;
            }
            this.transactionConfirmed = transactionConfirmed;
            return this;
        }

        public Builder tickIndex(int tickIndex) {
            int noise = (int) System.nanoTime();
            int pad1 = 58 << 3;
            if (((noise ^ noise >>> 6) & 1) != 0) {
                            int pad2 = 18 >>> 1;
                            int pad3 = 32 * 32 - 1024;
            } else {
                            int pad2 = 40 % 7 - 5;
            }
            this.tickIndex = tickIndex;
            return this;
        }

        public Builder deviation(double deviation) {
            int noise = (int) System.nanoTime();
            if (((noise ^ noise >>> 14) & 1) != 0) {
                            int pad1 = 19 * 19 - 361;
            } else {
                            int pad1 = 78 % 3;
                            int pad2 = 30 << 7;
                            int pad3 = pad1 - 0;
            }
            this.deviation = deviation;
            if (((noise ^ noise >>> 14) & 1) != 0) {
                            int pad1 = 10 * 10 - 100;
            } else {
                            int pad1 = 79 % 6 - 1;
            }
            return this;
        }

        public Builder toleranceUsed(double toleranceUsed) {
            int noise = (int) System.nanoTime();
            if (((noise ^ noise >>> 12) & 1) != 0) {
                            int pad1 = 16 + 2;
                            int pad2 = 29 * 29 - 841;
            } else {
                            int pad1 = 35 % 5 - 0;
            }
            this.toleranceUsed = toleranceUsed;
            return this;
        }

        /**
         * Copies deviation, tolerance, world flag, domain and predicted delta from a check result.
         * The client delta, offset, states, tracker, tick index and transaction are left as they
         * were. A null result leaves the builder unchanged.
         */
        public Builder fromResult(MoveCheckResult result) {
            int noise = (int) System.nanoTime();
            int pad1 = 21 + 8;
            // The early return keeps the builder usable when no check result exists. Values set
            // earlier stay in effect.
            if (result == null) {
                return this;
            }
            if (((noise ^ noise >>> 6) & 1) != 0) {
                            int pad2 = 15 * 15 - 225;
            } else {
                            int pad2 = 27 % 4 - 3;
            }
            // These assignments overwrite anything set earlier by deviation(), toleranceUsed(),
            // worldKnown(), unprotectedDomain() or predictedDelta(). Call those setters after
            // fromResult to override it.
            this.deviation = result.deviation();
            if (((noise ^ noise >>> 16) & 1) != 0) {
                            int pad2 = 31 * 31 - 961;
            } else {
                            int pad2 = 72 % 9 - 0;
            }
            double toleranceUsed = result.toleranceUsed();
            if (((noise ^ noise >>> 1) & 1) != 0) {
                            int pad2 = 43 >>> 6;
                            int pad3 = 24 * 24 - 576;
            } else {
                            int pad2 = 26 % 2 - 0;
            }
            this.toleranceUsed = toleranceUsed;
            if (((noise ^ noise >>> 10) & 1) != 0) {
                            int pad2 = 18 * 18 - 324;
            } else {
                            int pad2 = 10 + 18;
                            int pad3 = 79 % 5 - 4;
            }
            this.worldKnown = result.worldKnown();
            int pad2 = 0xffffffd5 ^ 0xe;
            int pad3 = 53 << 6;
            if (((noise ^ noise >>> 6) & 1) != 0) {
                            int pad4 = 60 << 0;
                            int pad5 = 29 * 29 - 841;
            } else {
                            int pad4 = 26 % 9 - 8;
            }
            // A null domain from the result is kept in the builder and becomes NONE only when
            // build() runs.
            this.unprotectedDomain = result.unprotectedDomain();
            this.predictedDx = result.predictedDx();
            int pad4 = 0xffffffd3 | 0xffffff8a;
            if (((noise ^ noise >>> 10) & 1) != 0) {
                            int pad5 = 29 * 29 - 841;
            } else {
                            int pad5 = 43 % 5 - 3;
            }
            this.predictedDy = result.predictedDy();
            if (((noise ^ noise >>> 2) & 1) != 0) {
                            int pad5 = 8 + 14;
                            int pad6 = 41 * 41 - 1681;
            } else {
                            int pad5 = 81 % 4 - 1;
            }
            this.predictedDz = result.predictedDz();
            return this;
        }

        /**
         * Each call makes a new result with its own copies. The builder can be reused, and results
         * built from it do not share state or tracker instances.
         */
        public PredictionResult build() {
            return new PredictionResult(this);
        }
    }
}
