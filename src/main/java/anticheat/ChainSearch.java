package anticheat;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Chain search over a player's recent client deltas.
 *
 * <p>The search rewinds to a seed state {@code depth - 1} ticks back and
 * walks forward one tick per history entry. At each level every surviving
 * state is expanded through the shared {@link ChainSearcher}, and only
 * candidates whose deviation from that tick's client delta stays within the
 * current uncertainty are kept. The last level is matched against the
 * current move's delta.
 *
 * <p>The search returns {@code invalid} when it has no seed, when a level
 * leaves no survivors, or when a cobweb speed bound is exceeded, and
 * {@code budgetExhausted} when the budget expires before the requested depth.
 */
public final class ChainSearch {

    private ChainSearch() {}

    /**
     * Resolve the active {@link SearchBudget} for this player. Returns a
     * default budget of 48 when no data exists.
     */
    public static SearchBudget budgetOf(PlayerData data) {
        // The default budget of 48 applies only when there is no player data.
        if (data == null) return SearchBudget.of(48);
        return data.simulationBudget();
    }

    /**
     * Resolve the live {@link WorldView} for this player. Returns null
     * when no data exists, otherwise the player's world cache.
     */
    public static WorldView worldAccess(PlayerData data) {
        if (data == null) return null;
        LayeredBlockView w = data.getWorldCache();
        return w;
    }

    /** Convenience downcast helper. Returns non-null only for compensated path. */
    public static LayeredBlockView asCompensated(WorldView access) {
        // Any other WorldView implementation yields null.
        return (access instanceof LayeredBlockView) ? (LayeredBlockView) access : null;
    }

    /** Searcher shared by all calls. */
    private static final ChainSearcher searcher = ChainSearcher.createWithFluidAndWeb(true);

    // ------------------------------------------------------------------
    // Result
    // ------------------------------------------------------------------

    /** Result of a chain search: minimum deviation found + validity flag + diagnostics. */
    public static final class SearchResult {
        public final boolean valid;
        public final double minDeviation;
        public final int depthReached;
        /** True when the search budget expired before the requested depth was reached. */
        public final boolean budgetExhausted;

        public SearchResult(boolean valid, double minDeviation, int depthReached) {
            this(valid, minDeviation, depthReached, false);
        }

        public SearchResult(boolean valid, double minDeviation, int depthReached, boolean budgetExhausted) {
            this.valid = valid;
            this.minDeviation = minDeviation;
            this.depthReached = depthReached;
            this.budgetExhausted = budgetExhausted;
        }

        /** Sentinel for "search aborted, no usable answer". */
        public static SearchResult invalid() {
            return new SearchResult(false, Double.POSITIVE_INFINITY, 0, false);
        }

        /** Sentinel for "budget cut the search before it finished". */
        public static SearchResult budgetExhausted(int depthReached) {
            return new SearchResult(false, Double.POSITIVE_INFINITY, depthReached, true);
        }
    }

    // ------------------------------------------------------------------
    // Chain search
    // ------------------------------------------------------------------

    /**
     * One chain state with the deviation accumulated along its path.
     * Forms part of the BFS frontier in {@link #searchChain}.
     */
    private static final class Survivor {
        final PlayerState state;
        final double cumulativeDev;
        Survivor(PlayerState state, double cumulativeDev) {
            this.state = state;
            this.cumulativeDev = cumulativeDev;
        }
    }

    /**
     * BFS through ChainSearcher, one level per history tick.
     *
     * <p>Each level expands every surviving state into the searcher's
     * candidates for that tick and keeps those whose deviation from the
     * tick's client delta is within the per-tick uncertainty. The
     * cumulative deviation is carried per leaf and used to trim the
     * frontier to the budget's candidate cap.
     *
     * <p>The seed is the player's rewound state {@code depth - 1} ticks
     * back, or a copy of the current seed when the depth is 1.
     *
     * <p>Abort conditions:
     * <ul>
     *   <li>Budget expired – {@code budgetExhausted=true} when the
     *       requested depth was not reached.</li>
     *   <li>No survivors at any depth.</li>
     *   <li>In a cobweb, horizontal motion above the decayed speed bound
     *       from level 2 on.</li>
     * </ul>
     */
    public static SearchResult searchChain(PlayerData data,
                                            BranchContext baseCtx,
                                            PlayerState currentSeed,
                                            double targetDx,
                                            double targetDy,
                                            double targetDz,
                                            int maxDepth) {
        if (data == null || baseCtx == null || currentSeed == null) return SearchResult.invalid();

        FrameHistory history = data.clientDeltaHistory();
        if (history == null || history.size() < 1) return SearchResult.invalid();

        // Clamp the depth to the available history, never below 1. With maxDepth 5 and 3 entries
        // it is 3; with maxDepth 0 it is still 1.
        int depth = Math.max(1, Math.min(maxDepth, history.size()));
        SearchBudget budget = baseCtx.budget != null ? baseCtx.budget : budgetOf(data);
        // Side effect: a budget resolved from the player data is written back into the caller's
        // context, so later calls with the same context reuse it.
        if (baseCtx.budget == null) baseCtx.budget = budget;
        // Never below 4, so a tiny budget still expands each parent a little. A budget of 2 gives
        // 4. The same value caps the trimmed frontier per level.
        int candidatesPerParent = Math.max(4, budget.maxCandidates());
        // Widen the searcher's per-call candidate cap to the budget's limit.
        searcher.setMaxCandidates(candidatesPerParent);

        // Rewind seed to the move depth - 1 ticks ago. Caller passed seed is the latest.
        PlayerState seed = rewindSeed(data, currentSeed, depth);
        if (seed == null) return SearchResult.invalid();

        // The search starts with a single root at zero accumulated deviation.
        List<Survivor> survivors = new ArrayList<>(4);
        survivors.add(new Survivor(seed, 0.0));
        double bestFinalDev = Double.POSITIVE_INFINITY;
        int depthReached = 0;
        boolean budgetHit = false;

        // Seed's horizontal speed, the starting point of the cobweb speed bound.
        final double hypotSpeedCap = Math.hypot(seed.velX, seed.velZ);
        final boolean inWebStart = baseCtx.inCobweb;

        levelsloop:
        for (int level = 0; level < depth; level++) {
            // The budget is checked before every level and again before every parent expansion.
            // Expiry mid-level discards that level's partial survivors.
            if (budget.expired()) {
                budgetHit = true;
                break;
            }
            // Level 0 reads the oldest used entry. With depth 3, levels 0, 1 and 2 read indices 2,
            // 1 and 0. Index 0 is read but then replaced by the target delta.
            int historyIdx = depth - 1 - level;
            FrameHistory.Frame entry = history.get(historyIdx);
            // One missing history entry aborts the whole search, not just this level.
            if (entry == null) return SearchResult.invalid();

            // History entries are the client's per-tick displacements. The
            // terminal (last) tick is overridden with the current move's
            // actual delta.
            double dx = entry.clientDx;
            double dy = entry.clientDy;
            double dz = entry.clientDz;
            if (level == depth - 1) {
                dx = targetDx; dy = targetDy; dz = targetDz;
            }

            // Per-tick uncertainty, also the deviation cap for surviving candidates.
            double uncertainty = effectiveUncertainty(data, baseCtx);

            // Cobweb speed gate: the seed's horizontal speed decays by 0.25
            // per level, with a floor and a margin that both tighten from
            // level 2 on. Only levels 2 and later are rejected.
            double clientH = Math.hypot(dx, dz);
            if (inWebStart) {
                // Worked example with a seed horizontal speed of 0.4 at level 2: decay is 0.4 ×
                // 0.0625 = 0.025, which is raised to the 0.032 floor. The margin is max(0.008,
                // 0.00576) = 0.008, so client motion above 0.040 is rejected.
                double entryDecay = hypotSpeedCap * Math.pow(0.25, level);
                double floorH = level >= 2 ? 0.032 : 0.085;
                double compoundedMaxH = Math.max(entryDecay, floorH);
                double compoundMargin = level >= 2
                        ? Math.max(0.008, compoundedMaxH * 0.18)
                        : Math.max(0.02, compoundedMaxH * 0.35);
                if (level >= 2 && clientH > compoundedMaxH + compoundMargin) return SearchResult.invalid();
            }

            List<Survivor> levelSurvivors = new ArrayList<>(candidatesPerParent);
            double levelBestDev = Double.POSITIVE_INFINITY;

            for (Survivor parent : survivors) {
                if (budget.expired()) {
                    budgetHit = true;
                    break levelsloop;
                }
                PlayerState survState = parent.state;
                // A null parent state is skipped without aborting the level.
                if (survState == null) continue;

                // Each parent gets its own context. setSearchLocations replaces from and to on it,
                // and baseCtx keeps its original locations.
                BranchContext levelCtx = copyContext(baseCtx);
                // Propagate the resolved budget to the per-level context.
                levelCtx.budget = budget;
                setSearchLocations(levelCtx, survState, dx, dy, dz);

                List<PlayerState> results = searcher.search(levelCtx, survState);

                for (PlayerState cand : results) {
                    if (cand == null) continue;
                    double bandDev = deviationFrom(cand, dx, dy, dz);
                    // Written as a negated <= so a NaN deviation is also dropped.
                    if (!(bandDev <= uncertainty)) continue;
                    PlayerState copy = new PlayerState();
                    copy.copyFrom(cand);
                    // The child position is the parent position plus the candidate velocity, so
                    // the next level's from location follows this path rather than the client's
                    // reported position.
                    copy.posX = survState.posX + cand.velX;
                    copy.posY = survState.posY + cand.velY;
                    copy.posZ = survState.posZ + cand.velZ;
                    levelSurvivors.add(new Survivor(copy, parent.cumulativeDev + bandDev));
                    // This tracks the best single-tick deviation, not the cumulative one. The
                    // final result reports only the last tick's best match.
                    if (bandDev < levelBestDev) levelBestDev = bandDev;
                }
            }

            if (budgetHit) break;
            // An empty level means no chain explains the observed moves, so the result is invalid
            // rather than budget-limited.
            if (levelSurvivors.isEmpty()) return SearchResult.invalid();
            // Trim the leaf set to the best K survivors by cumulativeDev,
            // with K taken from the resolved budget.
            if (levelSurvivors.size() > candidatesPerParent) {
                // Sort ascending by accumulated deviation and keep the first K, dropping the paths
                // that drifted most over all levels so far.
                levelSurvivors.sort((sa, sb) -> Double.compare(sa.cumulativeDev, sb.cumulativeDev));
                levelSurvivors.subList(candidatesPerParent, levelSurvivors.size()).clear();
            }
            survivors = levelSurvivors;
            depthReached = level + 1;
            if (level == depth - 1) bestFinalDev = levelBestDev;
        }

        // A partial result reports how many levels fully completed.
        if (budgetHit && depthReached < depth) {
            return SearchResult.budgetExhausted(depthReached);
        }
        if (depthReached < depth || survivors.isEmpty()) return SearchResult.invalid();
        return new SearchResult(true, bestFinalDev, depthReached, false);
    }

    /**
     * Build the chain's seed state. For a depth of 1 this is a copy of the
     * current seed; otherwise the player's state rewound by
     * {@code depth - 1} ticks, with velocity, position, yaw, sneak and
     * sprint taken from it and jump cleared.
     *
     * <p>Returns null when there is no rewind history or the rewound
     * state is missing or not initialized.
     */
    private static PlayerState rewindSeed(PlayerData data, PlayerState ctxSeed, int depth) {
        if (depth <= 1) {
            // A fresh object is returned, not the caller's instance.
            PlayerState copy = new PlayerState();
            copy.copyFrom(ctxSeed);
            return copy;
        }
        if (data.rewindHistory() == null) return null;
        PlayerState2 past = data.rewindHistory().rewind(depth - 1);
        if (past == null || !past.initialized) return null;
        PlayerState out = new PlayerState();
        out.velX = past.velX;
        out.velY = past.velY;
        out.velZ = past.velZ;
        out.posX = past.x;
        out.posY = past.y;
        out.posZ = past.z;
        out.yaw = past.yaw;
        out.sneak = past.sneaking;
        out.sprint = past.sprinting;
        // Jump is not taken from the rewound state and always starts cleared.
        out.jump = false;
        return out;
    }

    /**
     * Per-tick deviation tolerance: a 0.03 base raised to the player's
     * horizontal uncertainty plus 0.6 of the vertical one, with extra
     * slack near fluid surfaces or in water and in cobwebs.
     */
    private static double effectiveUncertainty(PlayerData data, BranchContext ctx) {
        double u = 0.03;
        if (data != null && data.uncertainty() != null) {
            // Worked example: horizontal 0.05 and vertical 0.1 give max(0.03, 0.05) + 0.06 = 0.11.
            // In water and in a cobweb this becomes 0.17.
            u = Math.max(u, data.uncertainty().horizontal()) + data.uncertainty().vertical() * 0.6;
        }
        if (ctx == null) return u;
        if (ctx.nearFluidSurface || ctx.inWater) {
            u += 0.04;
        }
        if (ctx.inCobweb) u += 0.02;
        return u;
    }

    /**
     * Deviation of a candidate's velocity from the observed delta: the
     * horizontal distance plus 0.6 of the vertical difference. Lower is
     * better; a null candidate deviates infinitely.
     */
    private static double deviationFrom(PlayerState start, double dx, double dy, double dz) {
        if (start == null) return Double.POSITIVE_INFINITY;
        double res = 0.0;
        // Worked example: delta (0.3, 0, 0.4) against zero velocity gives 0.5. A vertical gap of
        // 0.1 adds 0.06, for 0.56.
        res += Math.hypot(dx - start.velX, dz - start.velZ);
        res += Math.abs(dy - start.velY) * 0.6;
        return res;
    }

    /** Defensive copy of the caller-facing SearchContext so level mutations don't leak. */
    private static BranchContext copyContext(BranchContext src) {
        BranchContext ctx = new BranchContext();
        if (src == null) return ctx;
        ctx.player = src.player;
        ctx.data = src.data;
        ctx.physics = src.physics;
        ctx.env = src.env;
        ctx.world = src.world;
        ctx.from = src.from;
        ctx.to = src.to;
        ctx.onGround = src.onGround;
        ctx.inWater = src.inWater;
        ctx.sneaking = src.sneaking;
        ctx.sprinting = src.sprinting;
        ctx.baseYaw = src.baseYaw;
        ctx.skipThreshold = src.skipThreshold;
        ctx.maxYawCandidates = src.maxYawCandidates;
        ctx.maxStarts = src.maxStarts;
        ctx.budgetDegraded = src.budgetDegraded;
        ctx.secondaryWorld = src.secondaryWorld;
        ctx.dualStateActive = src.dualStateActive;
        ctx.budget = src.budget;
        ctx.nearFluidSurface = src.nearFluidSurface;
        ctx.swimming = src.swimming;
        ctx.inCobweb = src.inCobweb;
        ctx.fluidSurfaceY = src.fluidSurfaceY;
        ctx.expandedCandidateLimit = src.expandedCandidateLimit;
        ctx.webTicks = src.webTicks;
        return ctx;
    }

    /** Point ctx.from at the seed position and ctx.to at the seed position plus this tick's delta. */
    private static void setSearchLocations(BranchContext ctx, PlayerState seed, double dx, double dy, double dz) {
        if (ctx == null || seed == null) return;
        World wld = null;
        float yawHint = seed.yaw;
        float pitchHint = 0f;
        if (ctx.from != null) {
            wld = ctx.from.getWorld();
            // Yaw and pitch come from the existing location, not the seed. The seed yaw is used
            // only when neither location is set.
            yawHint = ctx.from.getYaw();
            pitchHint = ctx.from.getPitch();
        } else if (ctx.to != null) {
            wld = ctx.to.getWorld();
            yawHint = ctx.to.getYaw();
            pitchHint = ctx.to.getPitch();
        }
        if (wld == null && ctx.player != null) wld = ctx.player.getWorld();
        // Without a world, from and to stay as copied from the base context.
        if (wld == null) return;
        ctx.from = new Location(wld, seed.posX, seed.posY, seed.posZ, yawHint, pitchHint);
        ctx.to = new Location(wld, seed.posX + dx, seed.posY + dy, seed.posZ + dz, yawHint, pitchHint);
    }

}
