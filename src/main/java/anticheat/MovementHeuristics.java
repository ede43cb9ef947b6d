package anticheat;

import com.alpha.ghostac.Main;

/**
 * The switches that decide which movement machinery may run: the legacy Bukkit-event movement
 * heuristics, the packet movement pipeline, and the simulation checks.
 *
 * With no plugin instance (replays and fixtures run the checks without one) every switch reads
 * as its configuration default, which is on.
 */
public final class MovementHeuristics {

    /** A main-thread stall within this window keeps simulation checks off. */
    private static final long RECENT_STALL_MS = 1_000L;

    private MovementHeuristics() {
    }

    /** The legacy movement heuristics (checks of CheckTier.LEGACY) are switched on in the config. */
    public static boolean legacyMovementHeuristicsEnabled(Main plugin) {
        if (plugin == null) {
            return true;
        }
        CheckSettings flags = plugin.pipelineFlags();
        return flags == null || flags.legacyMovementHeuristics;
    }

    /**
     * Movement is taken from packets: PacketEvents is hooked and both the packet pipeline and its
     * movement part are enabled.
     */
    public static boolean packetPipelineMovementActive(Main plugin) {
        if (plugin == null) {
            return true;
        }
        if (!plugin.isUsingPacketEvents()) {
            return false;
        }
        CheckSettings flags = plugin.pipelineFlags();
        return flags != null && flags.enabled && flags.movement;
    }

    /**
     * Simulation checks may judge this tick: the anticheat is on, checks are not paused for low
     * TPS, and the server is neither lagging nor just out of a stall, when simulated ticks no
     * longer line up with the client's.
     */
    public static boolean simulationAllowed(Main plugin) {
        if (plugin == null) {
            return true;
        }
        if (!plugin.isAnticheatEnabled() || plugin.isTpsPauseActive()) {
            return false;
        }
        TpsMonitor tps = plugin.getTpsMonitor();
        return tps == null || (!tps.isServerLagging() && !tps.hadRecentStall(RECENT_STALL_MS));
    }
}
