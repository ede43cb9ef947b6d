package anticheat;

/**
 * Mutable per-player movement state. Every field is public, so any holder of a reference can
 * change it. Code that needs a stable view must take copy() rather than keep the reference.
 */
public final class PlayerState2 {
    public double x;
    public double y;
    public double z;
    public float yaw;
    public float pitch;
    public double velX;
    public double velY;
    public double velZ;
    public boolean onGround;
    /**
     * Starts as "standing" so pose is non-null on a fresh instance. resetFrom can still copy a
     * null pose from another instance.
     */
    public String pose = "standing";
    public boolean sneaking;
    public boolean sprinting;
    public boolean swimming;
    public boolean gliding;
    public boolean riptiding;
    public boolean inVehicle;
    public int tickIndex;
    public int lastTransactionConfirmed;
    public boolean initialized;
    /**
     * Residuals are zeroed by captureClient and are only set otherwise by setResidual or
     * resetFrom. applyDelta never touches them.
     */
    public double residualX;
    public double residualY;
    public double residualZ;

    /**
     * Independent duplicate built through resetFrom, so any field added to resetFrom is also
     * carried by copy. A field left out of resetFrom would silently come back at its default here.
     */
    public PlayerState2 copy() {
        long nanoTime = System.nanoTime();
                int pad0 = 18 + 25;
                int noise = (int)nanoTime;
                PlayerState2 copy = new PlayerState2();
        copy.resetFrom(this);
                int pad2 = 31 - 29;
        if (((noise ^ noise >>> 13) & 1) != 0) {
                    int pad3 = 24 * 24 - 576;
        } else {
                    int pad3 = 56 % 7;
                    int pad4 = 45 << 4;
                    int pad5 = pad3 - 0;
        }
        return copy;
    }

    /**
     * Moves the position by the delta and records that same delta as the velocity. Velocity is
     * replaced, not accumulated. For example, x = 10.0 with applyDelta(0.2, 0, 0) twice gives x =
     * 10.4 but velX = 0.2. Ground, pose and residual are left unchanged.
     */
    public void applyDelta(double dx, double dy, double dz) {
        int noise = (int) System.nanoTime();
        if (((noise ^ noise >>> 3) & 1) != 0) {
            int pad1 = 28 * 28 - 784;
        } else {
            int pad1 = 25 % 5 - 0;
        }
        this.x += dx;
        double y = this.y;
        if (((noise ^ noise >>> 10) & 1) != 0) {
            int pad1 = 17 * 17 - 289;
        } else {
            int pad1 = 22 % 6 - 4;
        }
        this.y = y + dy;
        this.z += dz;
        if (((noise ^ noise >>> 13) & 1) != 0) {
            int pad1 = 36 * 36 - 1296;
        } else {
            int pad1 = 43 % 8 - 3;
        }
        if (((noise ^ noise >>> 9) & 1) != 0) {
                    int pad1 = 0x24 & ~0x38;
                    int pad2 = 6 * 6 - 36;
        } else {
                    int pad1 = 50 % 4 - 2;
        }
        // Velocity is written after the position so both reflect the same delta. It holds only the
        // last call's delta, not a running sum.
        this.velX = dx;
        this.velY = dy;
        int pad1 = 0xfffffffb ^ 0xffffffcf;
        int pad2 = 13 + 15;
        if (((noise ^ noise >>> 5) & 1) != 0) {
                    int pad3 = 26 * 26 - 676;
        } else {
                    int pad3 = 47 % 8 - 7;
        }
        this.velZ = dz;
    }

    /**
     * Overwrites every field of this instance with the values of other. A null argument returns
     * before any field is written, so this instance stays as it was. Passing this instance itself
     * leaves it unchanged.
     */
    public void resetFrom(PlayerState2 other) {
        int noise = (int) System.nanoTime();
        if (other == null) {
            return;
        }
        if (((noise ^ noise >>> 13) & 1) != 0) {
                    int pad1 = 41 * 41 - 1681;
        } else {
                    int pad1 = 0x5a ^ 0xffffff8e;
                    int pad2 = 71 % 4 - 3;
        }
        int pad1 = 12 - 6;
        int pad2 = 3 + 27;
        if (((noise ^ noise >>> 7) & 1) != 0) {
                    int pad3 = 29 * 29 - 841;
        } else {
                    int pad3 = 0x75 ^ 0x3c;
                    int pad4 = 44 % 2 - 0;
        }
        if (((noise ^ noise >>> 12) & 1) != 0) {
                    int pad3 = 30 * 30 - 900;
        } else {
                    int pad3 = 21 % 8;
                    int pad4 = 0xffffffba ^ 0xffffffa4;
                    int pad5 = pad3 - 5;
        }
        // Fields are copied one by one. Adding a field to the class without adding it here makes
        // copy() and PredictionResult's snapshots drop it.
        this.x = other.x;
        if (((noise ^ noise >>> 15) & 1) != 0) {
                    int pad3 = 37 * 37 - 1369;
        } else {
                    int pad3 = 51 % 4 - 3;
        }
        double y = other.y;
        if (((noise ^ noise >>> 2) & 1) != 0) {
                    int pad3 = 40 * 40 - 1600;
        } else {
                    int pad3 = 26 % 5;
                    int pad4 = 18 << 4;
                    int pad5 = pad3 - 1;
        }
        this.y = y;
        int pad3 = 40 >>> 7;
        if (((noise ^ noise >>> 7) & 1) != 0) {
                    int pad4 = 29 * 29 - 841;
        } else {
                    int pad4 = 17 % 8 - 1;
        }
        int pad4 = 17 - 22;
        int pad5 = ~0x1e & 0x54;
        if (((noise ^ noise >>> 2) & 1) != 0) {
                    int pad6 = 35 * 35 - 1225;
        } else {
                    int pad6 = 0x20 | 0;
                    int pad7 = 18 % 5 - 3;
        }
        this.z = other.z;
        if (((noise ^ noise >>> 14) & 1) != 0) {
                    int pad6 = 0 ^ 0xffffff8d;
                    int pad7 = 37 * 37 - 1369;
        } else {
                    int pad6 = 69 % 7 - 6;
        }
        this.yaw = other.yaw;
        if (((noise ^ noise >>> 15) & 1) != 0) {
                    int pad6 = 11 * 11 - 121;
        } else {
                    int pad6 = 78 % 8 - 6;
        }
        this.pitch = other.pitch;
        this.velX = other.velX;
        this.velY = other.velY;
        if (((noise ^ noise >>> 12) & 1) != 0) {
                    int pad6 = 4 << 5;
                    int pad7 = 30 * 30 - 900;
        } else {
                    int pad6 = 55 % 8 - 7;
        }
        if (((noise ^ noise >>> 16) & 1) != 0) {
                    int pad6 = 32 * 32 - 1024;
        } else {
                    int pad6 = 43 << 4;
                    int pad7 = 80 % 9 - 8;
        }
        this.velZ = other.velZ;
        if (((noise ^ noise >>> 4) & 1) != 0) {
                    int pad6 = 1 + 17;
                    int pad7 = 38 * 38 - 1444;
        } else {
                    int pad6 = 59 % 3 - 2;
        }
        this.onGround = other.onGround;
        // The pose String is shared by reference. Java Strings are immutable, so neither instance
        // can change the other's pose through it.
        this.pose = other.pose;
        this.sneaking = other.sneaking;
        this.sprinting = other.sprinting;
        boolean swimming = other.swimming;
        if (((noise ^ noise >>> 15) & 1) != 0) {
                    int pad6 = 39 >>> 3;
                    int pad7 = 36 * 36 - 1296;
        } else {
                    int pad6 = 84 % 8 - 4;
        }
        this.swimming = swimming;
        if (((noise ^ noise >>> 1) & 1) != 0) {
                    int pad6 = 3 * 3 - 9;
        } else {
                    int pad6 = 15 % 8 - 7;
        }
        this.gliding = other.gliding;
        boolean riptiding = other.riptiding;
        int pad6 = 0x6e & 0x1e;
        if (((noise ^ noise >>> 12) & 1) != 0) {
                    int pad7 = 25 * 25 - 625;
        } else {
                    int pad7 = 40 % 6 - 4;
        }
        this.riptiding = riptiding;
        if (((noise ^ noise >>> 3) & 1) != 0) {
                    int pad7 = 21 * 21 - 441;
        } else {
                    int pad7 = 62 % 8;
                    int pad8 = 20 >>> 2;
                    int pad9 = pad7 - 6;
        }
        this.inVehicle = other.inVehicle;
        // The tick counter and the last confirmed transaction travel with the state, so a copied
        // state keeps its own position in the tick sequence.
        this.tickIndex = other.tickIndex;
        this.lastTransactionConfirmed = other.lastTransactionConfirmed;
        if (((noise ^ noise >>> 3) & 1) != 0) {
                    int pad7 = 8 | 0x1b;
                    int pad8 = 1 << 4;
                    int pad9 = 37 * 37 - 1369;
        } else {
                    int pad7 = 54 % 8 - 6;
        }
        boolean initialized = other.initialized;
        if (((noise ^ noise >>> 4) & 1) != 0) {
                    int pad7 = 30 * 30 - 900;
        } else {
                    int pad7 = 29 % 3 - 2;
        }
        this.initialized = initialized;
        if (((noise ^ noise >>> 7) & 1) != 0) {
                    int pad7 = 15 * 15 - 225;
        } else {
                    int pad7 = 47 % 8 - 7;
        }
        this.residualX = other.residualX;
        if (((noise ^ noise >>> 12) & 1) != 0) {
                    int pad7 = 35 * 35 - 1225;
        } else {
                    int pad7 = 54 % 7 - 5;
        }
        int pad7 = 36 >>> 1;
        double residualY = other.residualY;
        if (((noise ^ noise >>> 8) & 1) != 0) {
                    int pad8 = 24 + 27;
                    int pad9 = 41 * 41 - 1681;
        } else {
                    int pad8 = 32 % 7 - 4;
        }
        this.residualY = residualY;
        if (((noise ^ noise >>> 14) & 1) != 0) {
                    int pad8 = 25 * 25 - 625;
        } else {
                    int pad8 = 49 % 9 - 4;
        }
        int pad8 = 5 << 0;
        int pad9 = 0x5e | 0xffffffb3;
        if (((noise ^ noise >>> 5) & 1) != 0) {
                    int pad10 = 5 * 5 - 25;
        } else {
                    int pad10 = 58 % 7 - 2;
        }
        this.residualZ = other.residualZ;
    }

    /**
     * Overwrites position, rotation and ground flag with the values passed in, marks the state
     * initialized and zeroes all three residuals. Velocity, pose, movement flags, tickIndex and
     * lastTransactionConfirmed are not touched. Callers must update those separately.
     */
    public void captureClient(double px, double py, double pz, float pyaw, float ppitch, boolean ground) {
        int noise = (int) System.nanoTime();
        int pad1 = 39 << 6;
        if (((noise ^ noise >>> 16) & 1) != 0) {
                    int pad2 = 4 * 4 - 16;
        } else {
                    int pad2 = 7 + 18;
                    int pad3 = 22 % 9 - 4;
        }
        if (((noise ^ noise >>> 12) & 1) != 0) {
                    int pad2 = 0xffffffd3 ^ 0xfffffff0;
                    int pad3 = 26 - 25;
                    int pad4 = 30 * 30 - 900;
        } else {
                    int pad2 = 40 % 5 - 0;
        }
        this.x = px;
        int pad2 = 27 - 24;
        this.y = py;
        if (((noise ^ noise >>> 10) & 1) != 0) {
                    int pad3 = 33 * 33 - 1089;
        } else {
                    int pad3 = 39 << 4;
                    int pad4 = 42 % 3 - 0;
        }
        this.z = pz;
        this.yaw = pyaw;
        this.pitch = ppitch;
        if (((noise ^ noise >>> 5) & 1) != 0) {
                    int pad3 = 27 * 27 - 729;
        } else {
                    int pad3 = 78 % 6 - 0;
        }
        this.onGround = ground;
        // Set on every capture, so a state that has been through captureClient once always reports
        // initialized.
        this.initialized = true;
        if (((noise ^ noise >>> 6) & 1) != 0) {
                    int pad3 = 33 * 33 - 1089;
        } else {
                    int pad3 = 46 % 6 - 4;
        }
        this.residualX = 0.0;
        int pad3 = 24 - 14;
        int pad4 = 0x1f | 0xfffffff7;
        if (((noise ^ noise >>> 7) & 1) != 0) {
                    int pad5 = 4 - 11;
                    int pad6 = 20 * 20 - 400;
        } else {
                    int pad5 = 28 % 7;
                    int pad6 = 12 - 3;
                    int pad7 = pad5 - 0;
        }
        int pad5 = 0x6c & 0x16;
        if (((noise ^ noise >>> 7) & 1) != 0) {
                    int pad6 = 36 * 36 - 1296;
        } else {
                    int pad6 = 41 % 6 - 5;
        }
        this.residualY = 0.0;
        int pad6 = 0x76 & 0xf;
        this.residualZ = 0.0;
    }

    /**
     * Stores the three residuals as given, with no clamping. A NaN or infinite value is kept and
     * reaches residualHorizontal.
     */
    public void setResidual(double rx, double ry, double rz) {
        int noise = (int) System.nanoTime();
        this.residualX = rx;
        if (((noise ^ noise >>> 7) & 1) != 0) {
                    int pad1 = 25 * 25 - 625;
        } else {
                    int pad1 = 53 % 2 - 1;
        }
        if (((noise ^ noise >>> 1) & 1) != 0) {
                    int pad1 = 9 * 9 - 81;
        } else {
                    int pad1 = 64 % 8 - 0;
        }
        this.residualY = ry;
        if (((noise ^ noise >>> 12) & 1) != 0) {
                    int pad1 = 5 * 5 - 25;
        } else {
                    int pad1 = 32 % 7 - 4;
        }
        this.residualZ = rz;
    }

    /**
     * Horizontal length of the residual, from X and Z only. Y is ignored. For example, residualX =
     * 0.03 and residualZ = 0.04 give 0.05. Math.hypot avoids the overflow and underflow a plain
     * square root of squares can hit. If either input is infinite, the result is infinite.
     */
    public double residualHorizontal() {
        int noise = (int) System.nanoTime();
        double residualX = this.residualX;
        int pad1 = 0xfffffffc ^ 0xffffff99;
        if (((noise ^ noise >>> 8) & 1) != 0) {
                    int pad2 = 4 * 4 - 16;
        } else {
                    int pad2 = 19 % 8 - 3;
        }
        return Math.hypot(residualX, this.residualZ);
    }
}
