package anticheat;

import com.alpha.ghostac.Main;
import java.util.Iterator;
import org.bukkit.entity.Player;

/**
 * Cobweb movement bounds: horizontal and vertical ceilings for the entry,
 * residual, settled and exit phases of web movement.
 */
public final class WebMovementCheck extends Check {
    // Transaction excluded from the strongest-velocity search.
    private VelocityTransaction matchedVelocity;

    /**
     * Amount removed per match, growing linearly with the streak and capped.
     */
    static double matchDecrement(int streak) {
        // The cap bounds the growth, and streak 0 yields just the base term.
        return Math.min(Double.longBitsToDouble(0x58e5caa2f40c85c2L ^ 0x6711066e38c0490fL),
                Double.longBitsToDouble(0x4fd3a6d9b28cbd8fL ^ 0x7033a6d9b28cbd8fL)
                + streak * Double.longBitsToDouble(0x6fa996dc87fb5f99L ^ 0x50072e8d6c7e4121L));
    }

    /**
     * Picks the queued velocity with the largest horizontal component that is
     * recent enough (ping-scaled, at most 3 s) and not acknowledged for more
     * than three ticks.
     */
    private VelocityTransaction findStrongestVelocity() {
        long now = System.currentTimeMillis();
        // Negative ping counts as zero. For example, ping 100 gives 450 ms, and any ping of 2650
        // or more hits the 3000 ms cap.
        long maxAge = Math.min(3000L, 350L + Math.max(0L, data.getPing()));
        VelocityTransaction best = null;
        double bestH = 0.0;
        Iterator iterator = data.getVelocityQueue().iterator();
        while (iterator.hasNext()) {
            VelocityTransaction entry = (VelocityTransaction) iterator.next();
            // Skips the already matched transaction, so a repeat search returns a different entry
            // or null.
            if (entry == null || entry == matchedVelocity || entry.velocity == null) {
                continue;
            }
            // Stale entries are only skipped here; the queue itself is left unchanged.
            if (now - entry.timestamp > maxAge) {
                continue;
            }
            // Unacknowledged entries stay eligible however long they wait; acknowledged ones only
            // up to three ticks.
            if (entry.isAcked() && entry.ackTicks > 3) {
                continue;
            }
            double h = Math.hypot(entry.velocity.getX(), entry.velocity.getZ());
            // The strict comparison keeps the earlier entry on ties. Since bestH starts at zero, a
            // velocity with no horizontal part is never picked.
            if (h > bestH) {
                bestH = h;
                best = entry;
            }
        }
        return best;
    }

    /**
     * Horizontal ceiling granted by a velocity transaction inside a web;
     * zero when there is no transaction or no velocity.
     */
    static double webImpulseCeilingH(VelocityTransaction t) {
        // The ceiling scales linearly with the horizontal magnitude, so a purely vertical velocity
        // grants zero.
        return (t == null || t.velocity == null) ? 0.0
                : Math.hypot(t.velocity.getX(), t.velocity.getZ())
                * Double.longBitsToDouble(0xc86089443f3aaf24L ^ 0xf7b089443f3aaf24L);
    }

    /**
     * Uses the profile's physics mode, falling back to modern physics.
     */
    static PhysicsMode selectPhysics(PhysicsMode modernAuthority) {
        return modernAuthority != null ? modernAuthority : PhysicsMode.MODERN;
    }

    private static PhysicsMode resolvePhysics(Player player, PlayerData d) {
        Main plugin = Main.getInstance();
        // Without a plugin instance or adapter, physics falls back to modern.
        if (plugin != null && plugin.getProtocolVersionAdapter() != null) {
            ProtocolAdapter.ProtocolProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, d);
            return selectPhysics(profile != null ? profile.physics : null);
        }
        return selectPhysics(null);
    }

    /**
     * Scales the horizontal ceiling while weaving.
     */
    static double applyWeavingHorizontal(double maxH, boolean inputKeepWebWeaving) {
        return inputKeepWebWeaving ? maxH * Double.longBitsToDouble(0x47ebcade23add8f1L ^ 0x7ebcade23add8f1L) : maxH;
    }

    /**
     * Scales the vertical ceiling while weaving.
     */
    static double applyWeavingVertical(double maxV, boolean inputKeepWebWeaving) {
        return inputKeepWebWeaving ? maxV * Double.longBitsToDouble(0xa13b2a493cbcc155L ^ 0xe12f2a493cbcc155L) : maxV;
    }

    /**
     * Horizontal input floor inside a web; a different value applies from the
     * third web tick on.
     */
    static double webInputFloorH(int webTicks) {
        return webTicks >= 3 ? Double.longBitsToDouble(0x38015b4470488d7cL ^ 0x7ad73b1b2c7d155L) : Double.longBitsToDouble(0x4dbf912fc00e2b31L ^ 0x72089b12b0adfc3bL);
    }

    /**
     * Residual horizontal ceiling after entering a web: the entry speed (with a
     * minimum) on the first tick, then decaying geometrically per tick.
     */
    static double entryResidualMaxH(double entryMotionH, int webTicks) {
        // A zero or negative tick count grants no residual allowance.
        if (webTicks <= 0) return 0.0;
        // An entry speed below the floor is raised to it.
        double cappedEntry = Math.max(entryMotionH, Double.longBitsToDouble(0x6c026ab57848db38L ^ 0x53e5608808eb0c32L));
        if (webTicks == 1) return cappedEntry;
        // The exponent is webTicks - 1, so tick 2 decays once and tick 3 twice.
        return cappedEntry * Math.pow(Double.longBitsToDouble(0xbe05d6db1583aac2L ^ 0x81e11a17d94f660fL), webTicks - 1);
    }

    /**
     * Settled-cobweb horizontal ceiling, scaled by walk speed above the
     * threshold and raised per Speed level, then adjusted for weaving.
     */
    static double settledHorizontalCap(boolean weavingCompatible, float walkSpeed, int speedLevel) {
        double movementSpeed = Double.longBitsToDouble(0x2d2d2c44247f16d1L ^ 0x129f42d3a930c9eaL);
        // Walk speeds at or below the threshold leave the base unchanged; only faster ones scale
        // it up.
        if (walkSpeed > Float.intBitsToFloat(0xafe0b9b7 ^ 0x91ac757a)) {
            movementSpeed *= walkSpeed
                    / Double.longBitsToDouble(0x69322623c4e4109aL ^ 0x56fbbfba5d7d8900L);
        }
        // A negative level means no Speed effect. Level 0 still adds one increment.
        if (speedLevel >= 0) {
            movementSpeed += Double.longBitsToDouble(0xc77a5966e4c1d155L ^ 0xf802ca1258abafafL)
                    * (speedLevel + 1);
        }
        return applyWeavingHorizontal(movementSpeed, weavingCompatible);
    }

    /**
     * Clamps the web uncertainty into a fixed band once the player has been in
     * the web for three or more ticks.
     */
    static double clampSettledUncertainty(int webTicksForHorizontal, double webUncertainty) {
        // The four-tick band must be tested before the three-tick one. Below three ticks the value
        // passes through unclamped.
        if (webTicksForHorizontal >= 4) {
            return Math.min(Double.longBitsToDouble(0x2ae477aa2f6d62acL ^ 0x1541f6ac0bb04db7L),
                    Math.max(Double.longBitsToDouble(0xa17aef6ff8ab231dL ^ 0x9ee64367c98dca64L),
                            webUncertainty * Double.longBitsToDouble(0x8db5c675e04ceefaL ^ 0xb2545fec79d57760L)));
        }
        if (webTicksForHorizontal >= 3) {
            return Math.min(Double.longBitsToDouble(0xb7417470cc7da564L ^ 0x88e9e7047017db9eL),
                    Math.max(Double.longBitsToDouble(0x2856a83f29b9d550L ^ 0x17c8106ec23ccbe8L)
                            , webUncertainty * Double.longBitsToDouble(0xdf751ff5465e211L ^ 0x321462cc6756d122L)));
        }
        return webUncertainty;
    }

    /**
     * Whether the candidate's branch identifier marks a web exit.
     */
    static boolean isWebExitBranch(PlayerState branch) {
        // Null-safe: returns false for a null branch or identifier.
        return branch != null && branch.branchIdentifier != null
                && branch.branchIdentifier.contains(LABELS[25]);
    }

    /**
     * Whether a non-weaving horizontal speed after three web ticks lies in the
     * band a legitimate web strafe can reach.
     */
    static boolean isKeepWebStrafeSpeed(double speedH, int webTicksForHorizontal, boolean inputKeepWebWeaving) {
        // The band includes its lower bound and excludes its upper bound. Weaving input always
        // gives false.
        return !inputKeepWebWeaving
                && webTicksForHorizontal >= 3
                && speedH >= Double.longBitsToDouble(0xe4349c4f79dce8bfL ^ 0xdb80e6ae3e72fcc4L)
                && speedH < Double.longBitsToDouble(0x77a9678eec95bb66L ^ 0x4814172d3b9f8617L);
    }

}
