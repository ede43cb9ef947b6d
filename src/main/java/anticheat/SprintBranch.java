package anticheat;

import java.util.List;

public final class SprintBranch implements BranchStrategy {
    @Override
    public void branch(BranchContext ctx, PlayerState in, List<PlayerState> out) {
        if (in == null || out == null) {
            return;
        }
        // Moving backwards can never sprint
        if (in.forward < 0) {
            PlayerState s = new PlayerState();
            s.copyFrom(in);
            s.sprint = false;
            out.add(s);
            return;
        }

        boolean actuallySprinting = false;
        if (ctx != null) {
            if (ctx.sprinting) {
                actuallySprinting = true;
            } else if (ctx.data != null && ctx.data.isLastDeclaredSprint()) {
                actuallySprinting = true;
            } else if (ctx.player != null && ctx.player.isSprinting()) {
                actuallySprinting = true;
            }
        }
        boolean sprinting = actuallySprinting;

        boolean onGround = false;
        if (ctx != null) {
            if (ctx.onGround || (ctx.data != null && ctx.data.isActuallyOnGround())) {
                onGround = true;
            }
        }

        // Sprint states to try, in order of preference
        boolean[] options;
        if (onGround) {
            if (ctx != null && ctx.data != null && ctx.data.hasActiveDirectionalInput()
                    && ctx.data.isLastDeclaredSprint()) {
                options = new boolean[] { true, false };
            } else if (ctx != null && ctx.data != null && ctx.data.hasActiveDirectionalInput()) {
                options = new boolean[] { sprinting, false };
            } else {
                options = new boolean[] { false, true };
            }
        } else {
            options = new boolean[] { sprinting };
        }

        for (boolean want : options) {
            PlayerState s = new PlayerState();
            s.copyFrom(in);
            s.sprint = want;
            out.add(s);
        }
    }
}
