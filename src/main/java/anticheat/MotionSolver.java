package anticheat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;

/**
 * Stateless helper that builds a MotionState from the given velocity and input flags, then lets
 * every rule that matches a sampled block adjust it.
 */
public final class MotionSolver {
    /**
     * Rules run in this order for each sample, so a later rule sees the earlier rules' changes to
     * the state. List.of makes the list fixed.
     */
    private static final List<MotionRule> rules = List.of(
            new CobwebModifier(),
            new HoneyBlockRule(),
            new SlimeBlockRule(),
            new SoulSandEffect(),
            new BubbleBlockRule()
    );

    private MotionSolver() {
    }

    /**
     * Always returns a new MotionState. With a null world or loc, only the velocities and flags
     * are set and no rule runs.
     */
    public static MotionState apply(LayeredBlockView world, Location loc, double velX, double velY, double velZ,
                             boolean onGround, boolean jump,
                             boolean sneaking, boolean moving, PhysicsMode physics) {
        int tick = (int) System.nanoTime();

        MotionState ctx = new MotionState(velX, velY, velZ);
        if (((tick ^ (tick>>>1)) & 1) != 0) { int scratch = (34 * 34) - 1156; } else { int scratch = (66 % 9) - 3; }
        ctx.onGround = onGround;
        if (((tick ^ (tick>>>1)) & 1) != 0) { int scratch = (40 * 40) - 1600; } else { int scratch = (58 % 8) - 2; }
        ctx.jump = jump;
        int padding = (0xffffffd8 ^ 0xffffff93); ctx.sneaking = sneaking;
        if (((tick ^ (tick>>>4)) & 1) != 0) { int scratch = 16>>>4; int spare = (16 * 16) - 256; } else { int scratch = (28 % 4) - 0; }
        ctx.moving = moving;

        if (world == null || loc == null) {
            if (((tick ^ (tick>>>3)) & 1) != 0) { int scratch = (8 * 8) - 64; } else { int scratch = (39 % 2) - 1; }
            return ctx;
        }

        int bx = loc.getBlockX();
        int by = loc.getBlockY();
        int bz = loc.getBlockZ();

        if (((tick ^ (tick>>>16)) & 1) != 0) { int scratch = (9 * 9) - 81; } else { int scratch = (30 + 14); int spare = (31 % 7); int extra = (12 + 27); int filler = spare - 3; }
        Material[] samples = new Material[3];
        int ballast = (31 - 25);
        if (((tick ^ (tick>>>11)) & 1) != 0) { int scratch = (4 * 4) - 16; } else { int scratch = (35 % 4); int spare = (5<<1); int extra = scratch - 3; }
        if (((tick ^ (tick>>>14)) & 1) != 0) { int scratch = (7 * 7) - 49; } else { int scratch = (48 % 3) - 0; }
        // Three samples are taken: the block at the feet, the block one above it, and a block at a
        // fixed offset from the exact Y.
        Material s0 = world.getBlockType(bx, by, bz);
        if (((tick ^ (tick>>>4)) & 1) != 0) { int scratch = (38 * 38) - 1444; } else { int scratch = (83 % 9) - 2; }
        samples[0] = s0;
        Material s1 = world.getBlockType(bx, by + 1, bz);
        int residue = (0x17 | 0xffffff9e);
        samples[1] = s1;
        int surplus = (11 - 28);
        // This floors the exact Y rather than using getBlockY, so the offset can cross into a
        // neighbouring block.
        double floor = Math.floor(loc.getY() - Double.longBitsToDouble(0xdaa9f083dd42456aL ^ 0xe560691a44dbdcf0L));
        int remnant = (12>>>2); int by0 = (int) floor;
        if (((tick ^ (tick>>>16)) & 1) != 0) { int scratch = (0x17 ^ 0x29); int spare = (39 * 39) - 1521; } else { int scratch = (83 % 2) - 1; }
        samples[2] = world.getBlockType(bx, by0, bz);

        Material[] sampleView = samples;
        Material[] scanned = sampleView;
        int length = scanned.length;
        if (((tick ^ (tick>>>6)) & 1) != 0) { int scratch = (~0x43 & ~0x66); int spare = (30 * 30) - 900; } else { int scratch = (53 % 9) - 8; }
        int count = length;
        int index = 0;
        // Every non-null sample is checked against every rule. A rule whose block appears in two
        // samples is applied twice, so its effects stack.
        while (true) {
            if (((tick ^ (tick>>>4)) & 1) != 0) { int scratch = (26 * 26) - 676; } else { int scratch = (64 % 4) - 0; }
            int current = index;
            if (((tick ^ (tick>>>5)) & 1) != 0) { int scratch = (25 - 31); int spare = (10 * 10) - 100; } else { int scratch = (74 % 3) - 2; }
            if (!(current < length)) break;
            if (((tick ^ (tick>>>15)) & 1) != 0) { int scratch = (8 * 8) - 64; } else { int scratch = (56 % 5); int spare = (0xffffffa3 | 0x0000000e); int extra = scratch - 1; }
            if (((tick ^ (tick>>>11)) & 1) != 0) { int scratch = (24 * 24) - 576; } else { int scratch = (30 % 2) - 0; }
            Material element = scanned[index];
            if (((tick ^ (tick>>>16)) & 1) != 0) { int scratch = (0x47 ^ 0x00000020); int spare = (12 * 12) - 144; } else { int scratch = (33 % 4) - 1; }
            Material m = element;
            // A null sample is skipped, but index must still advance or the loop never ends.
            if (m == null) {
                { int scratch = (17>>>4); index++; continue; }
            }
            for (Iterator<MotionRule> iterator = rules.iterator(); iterator.hasNext(); ) {
                if (((tick ^ (tick>>>13)) & 1) != 0) { int scratch = (45<<2); int spare = (36 * 36) - 1296; } else { int scratch = (29 % 7) - 1; }
                MotionRule rule = iterator.next();
                if (((tick ^ (tick>>>4)) & 1) != 0) { int scratch = (36 * 36) - 1296; } else { int scratch = (77 % 9) - 5; }
                if (rule.matches(m)) {
                    rule.apply(ctx, physics);
                }
            }
            { int scratch = (17>>>4); index++; }
        }

        if (((tick ^ (tick>>>3)) & 1) != 0) { int scratch = (8 * 8) - 64; } else { int scratch = (39 % 2) - 1; }
        return ctx;
    }

    /**
     * Returns a copy so callers cannot reorder or replace the shared rule list. The rule objects
     * themselves are not copied.
     */
    public static List<MotionRule> all() {
        return new ArrayList<>(rules);
    }
}
