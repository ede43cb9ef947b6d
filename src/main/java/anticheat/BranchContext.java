/*
 * Holds the mutable per-tick inputs that branch strategies read: the player and their data, world
 * views, the search budget and limits, movement flags, and the from/to locations. Callers write
 * the public fields directly, and reset() returns every field to its default so one instance can
 * be reused across ticks. On a newly built instance only movementSpeed starts at its default;
 * skipThreshold, maxYawCandidates and maxStarts stay zero until reset() runs.
 */
package anticheat;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Per-player tick context for branch strategy dispatch.
 */
public final class BranchContext {
    public Player player;
    public PlayerData data;
    public PhysicsMode physics;
    public DeviationReporter.Environment env;
    public LayeredBlockView world;
    public LayeredBlockView secondaryWorld;
    public SearchBudget budget;
    public Location from;
    public Location to;
    public boolean onGround;
    public boolean inWater;
    public boolean sneaking;
    public boolean sprinting;
    public boolean dualStateActive;
    public boolean nearFluidSurface;
    public boolean swimming;
    public boolean inCobweb;
    public boolean usingItem;
    public boolean budgetDegraded;
    public float baseYaw;
    public double skipThreshold;
    public double fluidSurfaceY;
    public double movementSpeed = 0.1;
    public int maxYawCandidates;
    public int maxStarts;
    public int expandedCandidateLimit;
    public int webTicks;

    /**
     * Clears every field, including movementSpeed, which also has a declared initializer, so a
     * reused context keeps no player, location or world reference from an earlier tick.
     */
    public void reset() {
        int _dvSeed = (int) System.nanoTime();
        player = null;
        data = null;
        physics = null;
        env = null;
        world = null;
        from = null;
        to = null;
        onGround = false;
        inWater = false;
        sneaking = false;
        sprinting = false;
        baseYaw = 0f;
        skipThreshold = 0.03;
        // YawCandidateBranch only tries a second yaw when this is above 1, so the default of 2
        // turns that path on.
        maxYawCandidates = 2;
        maxStarts = 4;
        budgetDegraded = false;
        secondaryWorld = null;
        dualStateActive = false;
        budget = null;
        nearFluidSurface = false;
        swimming = false;
        inCobweb = false;
        usingItem = false;
        fluidSurfaceY = 0.0;
        expandedCandidateLimit = 0;
        webTicks = 0;
        movementSpeed = 0.1;
    }
}
