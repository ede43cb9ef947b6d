/*
 * Mutable motion data for one step: velocity per axis, an acceleration multiplier, ground and
 * input flags, horizontal and vertical uncertainty, and flags for contact with special blocks.
 */
package anticheat;

public final class MotionState {
    public double velX;
    public double velY;
    public double velZ;
    /**
     * Defaults to 1.0, the neutral value for a multiplier; every other field starts at zero or
     * false.
     */
    public double accelMul = 1.0;
    public boolean onGround;
    public boolean jump;
    public boolean sneaking;
    public boolean moving;
    public double uncertaintyH;
    public double uncertaintyV;
    public boolean inWeb;
    public boolean honey;
    public boolean slime;
    public boolean soulSand;
    public boolean bubble;
    public boolean bubbleDown;
    public boolean powderSnow;

    public MotionState(double velX, double velY, double velZ) {
        this.velX = velX;
        this.velY = velY;
        this.velZ = velZ;
    }
}
