package anticheat;

public final class PlayerState {

    public double velX, velY, velZ;
    public double posX, posY, posZ;
    public float yaw;
    public int forward, strafe;
    public boolean jump, sneak, sprint;

    public String branchIdentifier; 

    public long quantizedKey;

    
    public void reset() {
        velX = velY = velZ = 0.0;

        posX = posY = posZ = 0.0;

        yaw = 0.0F;

        forward = strafe = 0;

        jump = sneak = sprint = false;

        branchIdentifier = null;

        quantizedKey = 0L;
    }

    
    public void copyFrom(PlayerState other) {
        // Null copies as a reset state.
        if (other == null) { reset(); return; }

        velX = other.velX; velY = other.velY; velZ = other.velZ;

        posX = other.posX; posY = other.posY; posZ = other.posZ;

        yaw = other.yaw;

        forward = other.forward; strafe = other.strafe;

        jump = other.jump; sneak = other.sneak; sprint = other.sprint;

        branchIdentifier = other.branchIdentifier;

        quantizedKey = other.quantizedKey;
    }

    /**
     * Rounds velocity to multiples of epsilon, e.g. 0.1234 at 0.01 gives 12; epsilon must be
     * nonzero. Overflowing products just wrap.
     */
    public long computeQuantizedKey(double epsilon) {
        long qx = (long)Math.round(velX / epsilon);

        long qy = (long)Math.round(velY / epsilon);

        long qz = (long)Math.round(velZ / epsilon);

        // Yaw is quantized to hundredths of a degree
        long qyaw = Math.round(yaw * 100f);

        long mx = (qx * 73_856_093L);

        long my = (qy * 19_349_663L);

        long mz = (qz * 83_492_791L);

        // Pack the movement inputs into a small bit field
        long mstate = (forward + 2L) | ((strafe + 2L) << 3) | ((jump ? 1L : 0) << 6) | ((sneak ? 1L : 0) << 7) | ((sprint ? 1L : 0) << 8);

        long mval = (qyaw * 49_979_687L);

        // Packed fields stay apart only while forward and strafe lie in -2..5; forward 1, strafe
        // -1, sprint packs to 3|8|256 = 267.
        quantizedKey = (mx ^ my ^ mz ^ mval ^ (mstate * 3_141_592_653_589_793L));

        return quantizedKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PlayerState)) return false;
        PlayerState ps = (PlayerState) o;
        // Equality uses only the key from the last computeQuantizedKey call, so a stale key or a
        // hash collision makes states equal.
        return (quantizedKey == ps.quantizedKey);
    }
    @Override public int hashCode() { return Long.hashCode(quantizedKey); }
}
