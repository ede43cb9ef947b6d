package anticheat;

import java.util.List;

/**
 * At a fluid surface the player may count as in or out of the fluid for this tick, and a few
 * moves only exist there. Near a surface the input is kept as it is (out of the fluid) and three
 * branches are added:
 * <ul>
 *   <li>the fluid's drag and gravity applied (FluidMovement for water, LavaPhysicsStep for lava);</li>
 *   <li>climbing out: swimming into the bank at the surface sets the vertical speed to 0.3;</li>
 *   <li>swimming up: holding jump in a fluid adds 0.04 upward instead of a jump.</li>
 * </ul>
 * Away from a surface a copy of the input passes through unchanged.
 */
public final class SurfaceBranchPolicy implements BranchStrategy {

    private static final double EXIT_LIFT = 0.3;
    private static final double SWIM_UP = 0.04;

    @Override
    public boolean deferTruncation() {
        return true;
    }

    @Override
    public void branch(BranchContext ctx, PlayerState in, List<PlayerState> out) {
        if (in == null || out == null) {
            return;
        }
        PlayerState stay = new PlayerState();
        stay.copyFrom(in);
        out.add(stay);
        if (ctx == null || !ctx.nearFluidSurface) {
            return;
        }

        PhysicsMode physics = ctx.physics != null ? ctx.physics : PhysicsMode.MODERN;
        boolean lava = !ctx.inWater && inLava(ctx, in);
        double[] fluid = lava
                ? LavaPhysicsStep.tick(in.velX, in.velY, in.velZ, ctx.onGround, true, physics)
                : FluidMovement.tick(in.velX, in.velY, in.velZ, ctx.onGround, true, physics);

        PlayerState inFluid = new PlayerState();
        inFluid.copyFrom(in);
        inFluid.velX = fluid[0];
        inFluid.velY = fluid[1];
        inFluid.velZ = fluid[2];
        tag(inFluid, "+surface-fluid");
        out.add(inFluid);

        PlayerState exit = new PlayerState();
        exit.copyFrom(inFluid);
        exit.velY = EXIT_LIFT;
        // The lift replaces a jump, so the candidate must not be scored as one.
        exit.jump = false;
        tag(exit, "+surface-exit");
        out.add(exit);

        if (in.jump) {
            PlayerState swim = new PlayerState();
            swim.copyFrom(inFluid);
            swim.velY = fluid[1] + SWIM_UP;
            swim.jump = false;
            tag(swim, "+surface-swim");
            out.add(swim);
        }
    }

    /** Lava at or just below the candidate's feet, read from the player's block view. */
    private static boolean inLava(BranchContext ctx, PlayerState in) {
        if (ctx.world == null) {
            return false;
        }
        int bx = (int) Math.floor(in.posX);
        int by = (int) Math.floor(in.posY);
        int bz = (int) Math.floor(in.posZ);
        return ctx.world.isFluid(bx, by, bz, true) || ctx.world.isFluid(bx, by - 1, bz, true);
    }

    private static void tag(PlayerState state, String suffix) {
        state.branchIdentifier = state.branchIdentifier != null
                ? state.branchIdentifier + suffix
                : suffix.substring(1);
    }
}
