/*
 * Builds a MotionState from the input velocity and flags, then samples three blocks near the
 * location and runs every rule whose matches accepts each sample. The rules mutate that one state
 * in list order, and the state is returned to the caller.
 */
package anticheat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;

public final class MotionSolver {
    private static final List<MotionRule> rules = List.of(
            new CobwebModifier(),
            new HoneyBlockRule(),
            new SlimeBlockRule(),
            new SoulSandEffect(),
            new BubbleBlockRule()
    );

    private MotionSolver() {
    }

    public static MotionState apply(LayeredBlockView world, Location loc, double velX, double velY, double velZ,
                             boolean onGround, boolean jump,
                             boolean sneaking, boolean moving, PhysicsMode physics) {
        // The flags are set before the null check, so a caller still gets them back when world or
        // loc is null, just with no rule effects.
        MotionState ctx = new MotionState(velX, velY, velZ);
        ctx.onGround = onGround;
        ctx.jump = jump;
        ctx.sneaking = sneaking;
        ctx.moving = moving;

        if (world == null || loc == null) {
            return ctx;
        }

        int bx = loc.getBlockX();
        int by = loc.getBlockY();
        int bz = loc.getBlockZ();

        Material[] samples = new Material[3];
        Material s0 = world.getBlockType(bx, by, bz);
        samples[0] = s0;
        Material s1 = world.getBlockType(bx, by + 1, bz);
        samples[1] = s1;
        // The third sample is the block at the floor of the y coordinate minus a fixed offset,
        // which checks the block below the feet when that floor lands lower.
        double floor = Math.floor(loc.getY() - Double.longBitsToDouble(0xdaa9f083dd42456aL ^ 0xe560691a44dbdcf0L));
        int by0 = (int) floor;
        samples[2] = world.getBlockType(bx, by0, bz);

        Material[] sampleView = samples;
        Material[] scanned = sampleView;
        int length = scanned.length;
        int index = 0;
        while (true) {
            int current = index;
            if (!(current < length)) break;
            Material element = scanned[index];
            Material m = element;
            // A null block type from the view is skipped, so it is never passed to matches.
            if (m == null) {
                { index++; continue; }
            }
            // Every rule is tested against every sample, so a block matched in two samples applies
            // the same rule twice.
            for (Iterator<MotionRule> iterator = rules.iterator(); iterator.hasNext(); ) {
                MotionRule rule = iterator.next();
                if (rule.matches(m)) {
                    rule.apply(ctx, physics);
                }
            }
            { index++; }
        }

        return ctx;
    }

    public static List<MotionRule> all() {
        // List.of is immutable, so callers get a modifiable copy that cannot affect the static
        // list.
        return new ArrayList<>(rules);
    }
}
