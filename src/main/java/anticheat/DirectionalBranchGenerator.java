/*
 * Expands one player state into a grid of children, one for each forward/strafe pair, so the
 * prediction step can test every candidate movement input. DirectionalInputs supplies both input
 * lists. It is told whether the player's last declared direction is known, the net sign of that
 * direction, and an input-normalization mode. Each child is a copy of the input with its own
 * forward, strafe and branch tag.
 */
package anticheat;

import java.util.List;

// expands a branch into every forward/strafe input combination from the stuck-aware input lists
public final class DirectionalBranchGenerator implements BranchStrategy {

    private final boolean modernInput;

    public DirectionalBranchGenerator(boolean modernInput) {
        this.modernInput = modernInput;
    }

    public DirectionalBranchGenerator() {
        this(true);
    }

    @Override
    public void branch(BranchContext ctx, PlayerState in, List<PlayerState> out) {
        if (in == null || out == null) return;

        // When the physics context is present, its setting replaces the constructor flag.
        boolean modern = modernInput;
        if (ctx != null && ctx.physics != null) {
            modern = ctx.physics.modernInputNormalize();
        }

        boolean known = false;
        int preferredForward = 0;
        int preferredStrafe = 0;

        if (ctx != null && ctx.data != null) {
            // Opposite declared directions cancel out: forward plus backward gives
            // preferredForward 0, while left alone gives preferredStrafe +1.
            if (ctx.data.hasActiveDirectionalInput()) {
                known = true;

                if (ctx.data.isLastDeclaredForward()) { preferredForward++; }
                if (ctx.data.isLastDeclaredBackward()) { preferredForward--; }
                if (ctx.data.isLastDeclaredLeft()) { preferredStrafe++; }
                if (ctx.data.isLastDeclaredRight()) { preferredStrafe--; }
            }
        }

        int[] forwards = DirectionalInputs.forwardsStuckAware(known, preferredForward, modern);
        int[] strafes = DirectionalInputs.strafesStuckAware(known, preferredStrafe, modern);

        // This yields forwards.length × strafes.length children, for example 3 × 3 = 9, with tags
        // such as "input:1,-1".
        for (int fi = 0; fi < forwards.length; fi++) {
            final int fwd = forwards[fi];
            for (int s = 0; s < strafes.length; s++) {
                final int str = strafes[s];
                PlayerState child = new PlayerState();
                child.copyFrom(in);
                child.forward = fwd;
                child.strafe = str;
                child.branchIdentifier = "input:" + fwd + "," + str;

                out.add(child);
            }
        }
    }
}
