/*
 * Builds the set of plausible player movement states for one observed move by running a seed state
 * through a chain of branch strategies in the order they were added. Each stage expands every
 * current candidate, drops duplicates by quantized key within that stage, and may trim the list to
 * a limit, keeping the candidates whose estimated one-tick velocity best matches the observed
 * from-to delta. Working lists are reused per thread, and the candidate limit is also per thread,
 * while the branchers and the dedup epsilon belong to each instance.
 */
package anticheat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Staged branch search over PlayerState candidates.
 * Each brancher expands the current candidates; results are deduplicated by quantized key
 * and truncated to a candidate limit, keeping those closest to the observed movement.
 */
public final class ChainSearcher {

    /**
     * The list that search returns is one of these two reused buffers, so a caller must finish
     * with it before calling search again on the same thread.
     */
    private static final ThreadLocal<List<PlayerState>> currentBuffer = ThreadLocal.withInitial(() -> new ArrayList<>(64));
    private static final ThreadLocal<List<PlayerState>> nextBuffer = ThreadLocal.withInitial(() -> new ArrayList<>(64));
    private static final ThreadLocal<Set<Long>> seenKeys = ThreadLocal.withInitial(() -> new HashSet<>(64));
    /**
     * Shared by every ChainSearcher used on the same thread, with a default of 48.
     */
    private static final ThreadLocal<Integer> maxCandidates = ThreadLocal.withInitial(() -> 48);
    private static final int MAX_CANDIDATES_LIMIT = 96;

    private final List<BranchStrategy> branchers = new ArrayList<>();
    private double dedupEpsilon = 1e-6;

    public void setDedupEpsilon(double epsilon) {
        // Floors the epsilon at 1e-9, so quantization never uses a zero or negative step.
        this.dedupEpsilon = Math.max(1e-9, epsilon);
    }

    public void setMaxCandidates(int limit) {
        // Clamps the limit to the range 4 to 96; for example 200 becomes 96 and 1 becomes 4. It
        // affects only the calling thread.
        maxCandidates.set(Math.max(4, Math.min(MAX_CANDIDATES_LIMIT, limit)));
    }

    private static int getMaxCandidates() {
        Integer v = maxCandidates.get();
        return v != null ? v.intValue() : 48;
    }

    public void clearBranchers() {
        branchers.clear();
    }

    public void addBrancher(BranchStrategy brancher) {
        if (brancher != null) {
            branchers.add(brancher);
        }
    }

    public List<PlayerState> search(BranchContext ctx, PlayerState seed) {
        List<PlayerState> current = currentBuffer.get();
        List<PlayerState> next = nextBuffer.get();
        Set<Long> seen = seenKeys.get();
        current.clear();
        next.clear();
        seen.clear();

        if (seed == null) {
            // A null seed yields the just-cleared, empty buffer.
            return current;
        }

        PlayerState initial = new PlayerState();
        initial.copyFrom(seed);
        initial.computeQuantizedKey(dedupEpsilon);
        current.add(initial);

        // Fluid surfaces, cobwebs and item use widen the per-stage limit and let branchers defer
        // truncation.
        boolean domainExpand = ctx != null && (
                ctx.nearFluidSurface
                        || ctx.inCobweb
                        || ctx.usingItem);
        int stageLimit = domainExpand ? computeStageLimit(ctx) : getMaxCandidates();

        for (BranchStrategy brancher : branchers) {
            // An expired budget skips the remaining stages, and the candidates from finished
            // stages still go through the final truncation.
            if (ctx != null && ctx.budget != null && ctx.budget.expired()) {
                break;
            }

            next.clear();
            // Seen keys are reset for each stage, so deduplication only applies within one stage's
            // output.
            seen.clear();

            for (PlayerState input : current) {
                int before = next.size();
                brancher.branch(ctx, input, next);
                // When the brancher adds nothing for this input, the input is carried forward
                // unchanged so the candidate line is not lost, though it is still deduplicated.
                if (next.size() == before) {
                    PlayerState passthrough = new PlayerState();
                    passthrough.copyFrom(input);
                    passthrough.computeQuantizedKey(dedupEpsilon);
                    if (seen.add(passthrough.quantizedKey)) {
                        next.add(passthrough);
                    }
                    continue;
                }
                // Only the entries this input added are keyed, but they are checked against every
                // key seen so far in this stage; duplicates are nulled and then removed.
                for (int pad = before; pad < next.size(); pad++) {
                    PlayerState candidate = next.get(pad);
                    candidate.computeQuantizedKey(dedupEpsilon);
                    if (!seen.add(candidate.quantizedKey)) {
                        next.set(pad, null);
                    }
                }
                next.removeIf(c -> c == null);
            }

            // Truncation is skipped only when the domain is expanded and the brancher asks to
            // defer it.
            if (!(domainExpand && brancher.deferTruncation()) && next.size() > stageLimit) {
                truncateCandidates(next, stageLimit, ctx);
            }

            // Swap for next iteration
            List<PlayerState> swap = current;
            current = next;
            next = swap;
        }

        // The final cut always uses the base limit, so the output shrinks back even after expanded
        // stages.
        int limit = getMaxCandidates();
        if (current.size() > limit) {
            truncateCandidates(current, limit, ctx);
        }

        return current;
    }

    private int computeStageLimit(BranchContext ctx) {
        int budget = MAX_CANDIDATES_LIMIT;
        if (ctx != null && ctx.expandedCandidateLimit > 0) {
            budget = ctx.expandedCandidateLimit;
        }
        // For example, an expanded limit of 200 gives max(48, min(96, 200)) = 96, a limit of 30
        // gives 48, and an unset or zero limit gives 96.
        budget = Math.max(getMaxCandidates(), Math.min(MAX_CANDIDATES_LIMIT, budget));
        return budget;
    }

    private void truncateCandidates(List<PlayerState> candidates, int limit, BranchContext ctx) {
        if (candidates.size() <= limit) {
            return;
        }

        // Without both positions no sort happens, and the first entries in their current order are
        // kept.
        if (ctx != null && ctx.from != null && ctx.to != null) {
            double cdx = ctx.to.getX() - ctx.from.getX();
            double cdy = ctx.to.getY() - ctx.from.getY();
            double cdz = ctx.to.getZ() - ctx.from.getZ();
            candidates.sort((a, b) -> Double.compare(estimateCost(a, cdx, cdy, cdz), estimateCost(b, cdx, cdy, cdz)));
        }

        candidates.subList(limit, candidates.size()).clear();
    }

    /**
     * The cost is the horizontal error plus 0.6 times the vertical error. For example, a candidate
     * with zero velocity and no input, against an observed delta of (0.3, 0, 0.4), costs
     * hypot(0.3, 0.4) = 0.5.
     */
    private static double estimateCost(PlayerState candidate, double cdx, double cdy, double cdz) {
        if (candidate == null) {
            return Double.POSITIVE_INFINITY;
        }
        // Residual error between the observed movement and a one-tick velocity estimate
        double estVx = candidate.velX;
        double estVz = candidate.velZ;
        double estVy = candidate.velY;
        if (candidate.jump) {
            // A jumping candidate has its vertical estimate replaced by the constant 0.42.
            estVy = 0.42;
        }

        // Add the input acceleration for this candidate's yaw and movement keys
        if (candidate.forward != 0 || candidate.strafe != 0 || (candidate.jump && candidate.sprint)) {
            float yaw = candidate.yaw;
            double rad = Math.toRadians(yaw);
            double sin = Math.sin(rad);
            double cos = Math.cos(rad);
            double fwd = candidate.forward;
            double str = candidate.strafe;
            double accel;
            if (candidate.sprint) {
                accel = 0.13;
            } else {
                accel = 0.098;
            }
            // For example, yaw 0 with forward 1 and strafe 0 gives sin 0 and cos 1, so theoVz is
            // 1; with sprint, estVz grows by 0.13.
            double theoVx = str * cos - fwd * sin;
            double theoVz = fwd * cos + str * sin;
            estVx += theoVx * accel;
            estVz += theoVz * accel;

            // Jump sprint projection
            if (candidate.jump && candidate.sprint) {
                // Adds 0.2 along the yaw direction, using the same heading as the forward input.
                estVx -= sin * 0.2;
                estVz += cos * 0.2;
            }
        }

        double xError = cdx - estVx;
        double zError = cdz - estVz;
        double yError = cdy - estVy;
        return Math.hypot(xError, zError) + Math.abs(yError) * 0.6;
    }

    /**
     * The order matters because each stage consumes the previous stage's output.
     */
    public static ChainSearcher createStandard(boolean modernInput) {
        ChainSearcher engine = new ChainSearcher();
        engine.addBrancher(new JumpVariantBranch());
        engine.addBrancher(new DirectionalBranchGenerator(modernInput));
        engine.addBrancher(new SprintBranch());
        engine.addBrancher(new YawCandidateBranch());
        engine.addBrancher(new ImpulseBrancher());
        engine.addBrancher(new SneakVariantBranch());
        return engine;
    }

    /**
     * Builds the same chain as createStandard.
     */
    public static ChainSearcher createGroundAir(boolean modernInput) {
        return createStandard(modernInput);
    }

    public static ChainSearcher createWithFluidAndWeb(boolean modernInput) {
        ChainSearcher engine = createStandard(modernInput);
        // These three branchers run after the standard six.
        engine.addBrancher(new SurfaceBranchPolicy());
        engine.addBrancher(new WebBranch());
        engine.addBrancher(new ItemUseBranchGenerator());
        return engine;
    }
}
