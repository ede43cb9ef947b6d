package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.util.Vector;

/**
 * Adds candidate starting velocities for external impulses, such as tracked velocity, entity
 * pushes, pistons, bubbles and climbing, so that later prediction can try each one as a separate
 * branch.
 */
public final class ImpulseBrancher implements BranchStrategy {
    /**
     * Decoded once at class load. Indices 0 to 2 are the tags passed to the uncertainty records.
     */
    private static final String[] branchTags = { new String(decodeBytes("Lw=="), StandardCharsets.UTF_8), new String(decodeBytes("IjIbE1V9"), StandardCharsets.UTF_8), new String(decodeBytes("MQ=="), StandardCharsets.UTF_8) };

    @Override
    public void branch(BranchContext ctx, PlayerState in, List<PlayerState> out) {
        int _cff = (int) System.nanoTime();
        if (((_cff ^ (_cff >>> 3)) & 0x1) != 0) { int _pad = (29*29 - 841); } else { int _pad = (46 % 6 - 4); }
        // With a null input or output list the method returns before touching out.
        if (in == null || out == null) return;
        // The unmodified copy is always added first. It is added before the ctx check, so a caller
        // with non-null in and out always gets at least this one branch.
        PlayerState base = new PlayerState();
        if (((_cff ^ (_cff >>> 3)) & 0x1) != 0) { int _pad = (18*18 - 324); } else { int _pad = (19 % 7 - 5); }
        base.copyFrom(in);
        out.add(base);
        // Without a context only the unmodified branch is produced.
        if (ctx == null) return;
        if (((_cff ^ (_cff >>> 1)) & 0x1) != 0) { int _pad = (31*31 - 961); } else { int _pad = (64 % 7 - 1); }
        // A snapshot of the incoming velocity. Most candidates below are this base plus or times
        // an offset, so later changes to in do not affect them.
        double bvx = in.velX;
        if (((_cff ^ (_cff >>> 12)) & 0x1) != 0) { int _pad = (5*5 - 25); } else { int _pad = (79 % 9 - 7); }
        double bvy = in.velY;
        if (((_cff ^ (_cff >>> 9)) & 0x1) != 0) { int _pad = (30*30 - 900); } else { int _pad = (20 % 6 - 2); }
        double bvz = in.velZ;
        if (((_cff ^ (_cff >>> 14)) & 0x1) != 0) { int _pad = (9*9 - 81); } else { int _pad = (20 % 8 - 4); }

        // A missing physics mode falls back to MODERN, so the scale fields read below are always
        // available.
        PhysicsMode physics = ctx.physics != null ? ctx.physics : PhysicsMode.MODERN;
        if (((_cff ^ (_cff >>> 8)) & 0x1) != 0) { int _pad = (16*16 - 256); } else { int _pad = (15 % 8 - 7); }
        DeviationReporter.Environment env = ctx.env;
        if (((_cff ^ (_cff >>> 6)) & 0x1) != 0) { int _pad = (39*39 - 1521); } else { int _pad = (68 % 9 - 5); }
        Location from = ctx.from;
        // An explicit world wins over the player data's cache. This can still be null, and it is
        // passed to the scanners as is.
        LayeredBlockView world = ctx.world != null ? ctx.world
                : (ctx.data != null ? ctx.data.getWorldCache() : null);
        // Holds each candidate as an {x, y, z} velocity triple. The list grows past 16 as needed,
        // and the cap is applied only after all sections have added theirs.
        List<double[]> starts = new ArrayList<>(16);
        if (((_cff ^ (_cff >>> 7)) & 0x1) != 0) { int _pad = (27*27 - 729); } else { int _pad = (71 % 4 - 3); }
        // The tracker, entity-push, glide and ice candidates all need player data and are skipped
        // entirely without it.
        if (ctx.data != null) {
            if (((_cff ^ (_cff >>> 12)) & 0x1) != 0) { int _pad = (37*37 - 1369); } else { int _pad = (70 % 8 - 6); }
            if (((_cff ^ (_cff >>> 15)) & 0x1) != 0) { int _pad = (18*18 - 324); } else { int _pad = (47 % 3 - 2); }
            VelocityTracker2 vt = ctx.data.velocityImpulse();
            if (vt != null && vt.hasConfirmedImpulse()) {
                if (((_cff ^ (_cff >>> 16)) & 0x1) != 0) { int _pad = (16*16 - 256); } else { int _pad = (30 % 8 - 6); }
                // Only impulses whose applyTicks falls between 0 and 6 inclusive are used.
                if (vt.applyTicks() >= 0 && vt.applyTicks() <= 6) {
                    if (((_cff ^ (_cff >>> 7)) & 0x1) != 0) { int _pad = (23*23 - 529); } else { int _pad = (47 % 3 - 2); }
                    Vector ev = vt.expected();
                    if (ev != null) {
                        if (((_cff ^ (_cff >>> 6)) & 0x1) != 0) { int _pad = (33*33 - 1089); } else { int _pad = (15 % 3 - 0); }
                        // At tick 0 or 1 the expected vector replaces the velocity. From tick 2 to
                        // 6 it is added on top of the current velocity.
                        if (vt.applyTicks() <= 1) {
                            starts.add(new double[] { ev.getX(), ev.getY(), ev.getZ() });
                        } else {
                            if (((_cff ^ (_cff >>> 4)) & 0x1) != 0) { int _pad = (31*31 - 961); } else { int _pad = (35 % 7 - 0); }
                            if (((_cff ^ (_cff >>> 6)) & 0x1) != 0) { int _pad = (42*42 - 1764); } else { int _pad = (46 % 7 - 4); }
                            if (((_cff ^ (_cff >>> 5)) & 0x1) != 0) { int _pad = (35*35 - 1225); } else { int _pad = (56 % 6 - 2); }
                            if (((_cff ^ (_cff >>> 6)) & 0x1) != 0) { int _pad = (40*40 - 1600); } else { int _pad = (32 % 3 - 2); }
                            if (((_cff ^ (_cff >>> 3)) & 0x1) != 0) { int _pad = (35*35 - 1225); } else { int _pad = (16 % 3 - 1); }
                            if (((_cff ^ (_cff >>> 14)) & 0x1) != 0) { int _pad = (32*32 - 1024); } else { int _pad = (29 % 8 - 5); }
                            starts.add(new double[] { bvx + ev.getX(), bvy + ev.getY(), bvz + ev.getZ() });
                        }
                    }
                }
            }
            // Entity push: skipped entirely when every axis stays below its threshold
            entityPush:
            if (from != null) {
                if (((_cff ^ (_cff >>> 8)) & 0x1) != 0) { int _pad = (10*10 - 100); } else { int _pad = (51 % 5 - 1); }
                if (ctx.data.compensatedEntities() != null) {
                    if (((_cff ^ (_cff >>> 2)) & 0x1) != 0) { int _pad = (35*35 - 1225); } else { int _pad = (22 % 3 - 1); }
                    // The same threshold is used for the transaction-aligned lookup and the
                    // fallback, so both results are comparable.
                    double colThresh = physics.entityPushScale / Double.longBitsToDouble(0x1010ac0ff9216d52l ^ 0x2fb9359660b8f4c8l);
                    long txId = ctx.data.getLastTransactionId();
                    double[] atTx = ctx.data.compensatedEntities().pushAtTransaction(
                            from.getX(), from.getY(), from.getZ(), txId, colThresh);
                    // The transaction-specific push is preferred. The position-only lookup is
                    // tried only when that returns null.
                    if (atTx == null) {
                        if (((_cff ^ (_cff >>> 1)) & 0x1) != 0) { int _pad = (28*28 - 784); } else { int _pad = (81 % 9 - 0); }
                        atTx = ctx.data.compensatedEntities().pushAt(from.getX(), from.getY(), from.getZ(), colThresh);
                        if (((_cff ^ (_cff >>> 6)) & 0x1) != 0) { int _pad = (32*32 - 1024); } else { int _pad = (78 % 9 - 6); }
                    }
                    if (atTx != null) {
                        if (((_cff ^ (_cff >>> 7)) & 0x1) != 0) { int _pad = (6*6 - 36); } else { int _pad = (82 % 7 - 5); }
                        // Written as !(abs > limit), so a NaN component counts as under its limit.
                        // The break happens only when the X, Z and Y components are all at or
                        // under their limits. One axis over its limit is enough to add the push
                        // candidates.
                        if (!(Math.abs(atTx[0]) > Double.longBitsToDouble(0xaa580084fcb12aa7l ^ 0x9542366617ad698al))) {
                            if (((_cff ^ (_cff >>> 11)) & 0x1) != 0) { int _pad = (38*38 - 1444); } else { int _pad = (38 % 6 - 2); }
                            if (((_cff ^ (_cff >>> 10)) & 0x1) != 0) { int _pad = (16*16 - 256); } else { int _pad = (34 % 5 - 4); }
                            if (!(Math.abs(atTx[2]) > Double.longBitsToDouble(0xf4db6c577a43a9d1l ^ 0xcbc15ab5915feafcl))) {
                                if (((_cff ^ (_cff >>> 7)) & 0x1) != 0) { int _pad = (13*13 - 169); } else { int _pad = (42 % 8 - 2); }
                                if (((_cff ^ (_cff >>> 11)) & 0x1) != 0) { int _pad = (10*10 - 100); } else { int _pad = (35 % 9 - 8); }
                                if (!(Math.abs(atTx[1]) > Double.longBitsToDouble(0x76bf890d8bb7df58l ^ 0x49a5bfef60ab9c75l))) break entityPush;
                            }
                        }
                        if (((_cff ^ (_cff >>> 16)) & 0x1) != 0) { int _pad = (21*21 - 441); } else { int _pad = (39 % 4 - 3); }
                        // Three variants of the same push follow: the full push, a scaled push on
                        // all axes, and a scaled horizontal push that keeps the base vertical
                        // velocity.
                        starts.add(new double[] { bvx + atTx[0], bvy + atTx[1], bvz + atTx[2] });
                        if (((_cff ^ (_cff >>> 5)) & 0x1) != 0) { int _pad = (9*9 - 81); } else { int _pad = (60 % 6 - 0); }
                        starts.add(new double[] { bvx + atTx[0] * Double.longBitsToDouble(0x6fe33787cf9047adl ^ 0x50033787cf9047adl),
                                bvy + atTx[1] * Double.longBitsToDouble(0x73db83ee92b75859l ^ 0x4c3b83ee92b75859l),
                                bvz + atTx[2] * Double.longBitsToDouble(0xafb564ff296ee4c1l ^ 0x905564ff296ee4c1l) });
                        if (((_cff ^ (_cff >>> 1)) & 0x1) != 0) { int _pad = (21*21 - 441); } else { int _pad = (43 % 8 - 3); }
                        if (((_cff ^ (_cff >>> 2)) & 0x1) != 0) { int _pad = (14*14 - 196); } else { int _pad = (84 % 8 - 4); }
                        if (((_cff ^ (_cff >>> 14)) & 0x1) != 0) { int _pad = (3*3 - 9); } else { int _pad = (53 % 3 - 2); }
                        if (((_cff ^ (_cff >>> 14)) & 0x1) != 0) { int _pad = (20*20 - 400); } else { int _pad = (22 % 4 - 2); }
                        if (((_cff ^ (_cff >>> 6)) & 0x1) != 0) { int _pad = (42*42 - 1764); } else { int _pad = (18 % 6 - 0); }
                        if (((_cff ^ (_cff >>> 1)) & 0x1) != 0) { int _pad = (34*34 - 1156); } else { int _pad = (37 % 6 - 1); }
                        if (((_cff ^ (_cff >>> 3)) & 0x1) != 0) { int _pad = (30*30 - 900); } else { int _pad = (37 % 7 - 2); }
                        starts.add(new double[] { bvx + atTx[0] * Double.longBitsToDouble(0x64494748cdf26918l ^ 0x5b994748cdf26918l), bvy,
                                bvz + atTx[2] * Double.longBitsToDouble(0x642a0ebd14ecb75fl ^ 0x5bfa0ebd14ecb75fl) });
                        if (((_cff ^ (_cff >>> 2)) & 0x1) != 0) { int _pad = (27*27 - 729); } else { int _pad = (80 % 7 - 3); }
                        if (((_cff ^ (_cff >>> 14)) & 0x1) != 0) { int _pad = (24*24 - 576); } else { int _pad = (55 % 3 - 1); }
                        // Uncertainty is recorded only when a push was actually added. The second
                        // entry is added only when the vertical push magnitude is over its own
                        // limit.
                        if (ctx.data.uncertainty() != null) {
                            if (((_cff ^ (_cff >>> 12)) & 0x1) != 0) { int _pad = (13*13 - 169); } else { int _pad = (47 % 9 - 2); }
                            ctx.data.uncertainty().add(branchTags[0],
                                    Double.longBitsToDouble(0x64bf25e96d47ed88l ^ 0x5b26bc70f4de7412l), branchTags[1]);
                            if (((_cff ^ (_cff >>> 15)) & 0x1) != 0) { int _pad = (6*6 - 36); } else { int _pad = (33 % 4 - 1); }
                            if (Math.abs(atTx[1]) > Double.longBitsToDouble(0xa1575e403f3d94d4l ^ 0x9e4d68a2d421d7f9l))
                                ctx.data.uncertainty().add(branchTags[2], Double.longBitsToDouble(0x8d57ffff722d7db0l ^ 0xb2c3851e358369cbl), branchTags[1]);
                        }
                    }
                }
            }
            // One clock reading is shared by the unconfirmed-impulse, glide and ice windows, so
            // they are all measured against the same instant.
            long now = System.currentTimeMillis();
            if (((_cff ^ (_cff >>> 5)) & 0x1) != 0) { int _pad = (29*29 - 841); } else { int _pad = (37 % 8 - 5); }
            if (vt != null) {
                // Unconfirmed impulses from the last 1500 ms each add two candidates: the impulse
                // as the whole velocity, and the impulse added to the base velocity.
                for (Vector orig : vt.unconfirmedOriginals(now, 1500L)) {
                    if (((_cff ^ (_cff >>> 7)) & 0x1) != 0) { int _pad = (42*42 - 1764); } else { int _pad = (80 % 6 - 2); }
                    if (((_cff ^ (_cff >>> 13)) & 0x1) != 0) { int _pad = (5*5 - 25); } else { int _pad = (56 % 2 - 0); }
                    if (((_cff ^ (_cff >>> 16)) & 0x1) != 0) { int _pad = (20*20 - 400); } else { int _pad = (76 % 6 - 4); }
                    starts.add(new double[] { orig.getX(), orig.getY(), orig.getZ() });
                    if (((_cff ^ (_cff >>> 10)) & 0x1) != 0) { int _pad = (26*26 - 676); } else { int _pad = (75 % 9 - 3); }
                    if (((_cff ^ (_cff >>> 13)) & 0x1) != 0) { int _pad = (34*34 - 1156); } else { int _pad = (29 % 8 - 5); }
                    if (((_cff ^ (_cff >>> 10)) & 0x1) != 0) { int _pad = (18*18 - 324); } else { int _pad = (59 % 6 - 5); }
                    if (((_cff ^ (_cff >>> 14)) & 0x1) != 0) { int _pad = (31*31 - 961); } else { int _pad = (78 % 9 - 6); }
                    if (((_cff ^ (_cff >>> 5)) & 0x1) != 0) { int _pad = (25*25 - 625); } else { int _pad = (72 % 6 - 0); }
                    if (((_cff ^ (_cff >>> 2)) & 0x1) != 0) { int _pad = (21*21 - 441); } else { int _pad = (24 % 8 - 0); }
                    if (((_cff ^ (_cff >>> 2)) & 0x1) != 0) { int _pad = (7*7 - 49); } else { int _pad = (23 % 5 - 3); }
                    starts.add(new double[] { bvx + orig.getX(), bvy + orig.getY(), bvz + orig.getZ() });
                }
            }
            long sinceGlide = now - ctx.data.getLastGlideTime();
            if (((_cff ^ (_cff >>> 4)) & 0x1) != 0) { int _pad = (16*16 - 256); } else { int _pad = (78 % 4 - 2); }
            if (((_cff ^ (_cff >>> 13)) & 0x1) != 0) { int _pad = (24*24 - 576); } else { int _pad = (68 % 8 - 4); }
            // A glide time of 0 or less means no glide has been recorded. Without this check,
            // sinceGlide would equal the current epoch time and could not mean anything useful.
            if (ctx.data.getLastGlideTime() > 0L) {
                if (((_cff ^ (_cff >>> 5)) & 0x1) != 0) { int _pad = (8*8 - 64); } else { int _pad = (61 % 4 - 1); }
                // Within 3000 ms of gliding, two horizontally scaled candidates are added, both
                // keeping the base vertical velocity.
                if (sinceGlide < 3000) {
                    starts.add(new double[] { bvx * Double.longBitsToDouble(0x7682c7bf5ee3c122l ^ 0x496d69ab2402868cl), bvy,
                            bvz * Double.longBitsToDouble(0x5b0b52957b9aa65l ^ 0x3a5f1b3d2d58edcbl) });
                    starts.add(new double[] { bvx * Double.longBitsToDouble(0xedcfb9923ccfc940l ^ 0xd221dff45aa9af26l), bvy,
                            bvz * Double.longBitsToDouble(0x8b9fb341a6e5bea3l ^ 0xb471d527c083d8c5l) });
                }
            }
            if (((_cff ^ (_cff >>> 16)) & 0x1) != 0) { int _pad = (31*31 - 961); } else { int _pad = (75 % 2 - 1); }
            long sinceIce = now - ctx.data.getLastIceTime();
            if (((_cff ^ (_cff >>> 6)) & 0x1) != 0) { int _pad = (10*10 - 100); } else { int _pad = (36 % 8 - 4); }
            // Same pattern for ice, with a 4000 ms window and a single horizontal scale.
            if (ctx.data.getLastIceTime() > 0L && sinceIce < 4000) {
                starts.add(new double[] { bvx * Double.longBitsToDouble(0x76c66e36c1ea3df4l ^ 0x4929321e3428b2a8l), bvy,
                        bvz * Double.longBitsToDouble(0x826a253fa7a5b7a7l ^ 0xbd857917526738fbl) });
            }
        }
        if (env != null && env.inBubble) {
            if (((_cff ^ (_cff >>> 9)) & 0x1) != 0) { int _pad = (36*36 - 1296); } else { int _pad = (43 % 2 - 1); }
            double whip = Double.longBitsToDouble(0xf4e1d986ce016975l ^ 0xcb7f61d7258477cdl);
            if (((_cff ^ (_cff >>> 6)) & 0x1) != 0) { int _pad = (35*35 - 1225); } else { int _pad = (42 % 5 - 2); }
            // Bubble columns add two vertical candidates. Both are pushed downward or both upward,
            // and the second uses a scaled whip magnitude.
            if (env.bubbleDown) {
                starts.add(new double[] { bvx, bvy - whip, bvz });
                starts.add(new double[] { bvx, bvy - whip * Double.longBitsToDouble(0x990f13d5e39a74e0l ^ 0xa6ef13d5e39a74e0l), bvz });
                if (((_cff ^ (_cff >>> 9)) & 0x1) != 0) { int _pad = (17*17 - 289); } else { int _pad = (36 % 6 - 0); }
            } else {
                starts.add(new double[] { bvx, bvy + whip, bvz });
                if (((_cff ^ (_cff >>> 6)) & 0x1) != 0) { int _pad = (12*12 - 144); } else { int _pad = (18 % 7 - 4); }
                starts.add(new double[] { bvx, bvy + whip * Double.longBitsToDouble(0xb19a23b59184086al ^ 0x8e7a23b59184086al), bvz });
            }
        }
        if (((_cff ^ (_cff >>> 11)) & 0x1) != 0) { int _pad = (31*31 - 961); } else { int _pad = (60 % 4 - 0); }
        if (env != null && env.pistonNear) {
            BlastScanner.addToStarts(starts, bvx, bvy, bvz, world, from, physics);
            int tick = 0;
            if (((_cff ^ (_cff >>> 15)) & 0x1) != 0) { int _pad = (24*24 - 576); } else { int _pad = (71 % 4 - 3); }
            // The tick count stays 0 when there is no player data, so timed pushes are then
            // evaluated at tick 0.
            if (ctx.data != null) { if (((_cff ^ (_cff >>> 6)) & 0x1) != 0) { int _pad = (38*38 - 1444); } else { int _pad = (16 % 6 - 4); }; tick = ctx.data.getTickCount(); }
            if (((_cff ^ (_cff >>> 16)) & 0x1) != 0) { int _pad = (31*31 - 961); } else { int _pad = (69 % 8 - 5); }
            for (double[] ds : PistonPushes.timedPushes(world, from, tick, physics))
            {
                if (((_cff ^ (_cff >>> 16)) & 0x1) != 0) { int _pad = (32*32 - 1024); } else { int _pad = (58 % 2 - 0); }
                if (((_cff ^ (_cff >>> 3)) & 0x1) != 0) { int _pad = (21*21 - 441); } else { int _pad = (24 % 3 - 0); }
                if (((_cff ^ (_cff >>> 1)) & 0x1) != 0) { int _pad = (15*15 - 225); } else { int _pad = (30 % 5 - 0); }
                starts.add(new double[] { bvx + ds[0], bvy + ds[1], bvz + ds[2] });
            }
            if (((_cff ^ (_cff >>> 9)) & 0x1) != 0) { int _pad = (21*21 - 441); } else { int _pad = (69 % 4 - 1); }
            if (((_cff ^ (_cff >>> 13)) & 0x1) != 0) { int _pad = (7*7 - 49); } else { int _pad = (57 % 8 - 1); }
            // Three fixed push magnitudes are tried next to the scanned and timed pushes.
            double[] testPushes = { Double.longBitsToDouble(0xb91306b7964c73fel ^ 0x86c306b7964c73fel), Double.longBitsToDouble(0x810e20469a753ef7l ^ 0xbeee20469a753ef7l), 1.0 };
            if (((_cff ^ (_cff >>> 5)) & 0x1) != 0) { int _pad = (16*16 - 256); } else { int _pad = (51 % 6 - 3); }
            if (((_cff ^ (_cff >>> 9)) & 0x1) != 0) { int _pad = (27*27 - 729); } else { int _pad = (36 % 5 - 1); }
            if (((_cff ^ (_cff >>> 2)) & 0x1) != 0) { int _pad = (24*24 - 576); } else { int _pad = (27 % 8 - 3); }
            if (((_cff ^ (_cff >>> 1)) & 0x1) != 0) { int _pad = (25*25 - 625); } else { int _pad = (65 % 7 - 2); }
            if (((_cff ^ (_cff >>> 11)) & 0x1) != 0) { int _pad = (10*10 - 100); } else { int _pad = (73 % 5 - 3); }
            if (((_cff ^ (_cff >>> 3)) & 0x1) != 0) { int _pad = (14*14 - 196); } else { int _pad = (47 % 7 - 5); }
            // Each magnitude adds six candidates: plus and minus on X, plus and minus on Z, up on
            // Y, and a downward Y push. That is 18 candidates in all.
            for (int ti = 0; ti < testPushes.length; ti++) {
                if (((_cff ^ (_cff >>> 11)) & 0x1) != 0) { int _pad = (41*41 - 1681); } else { int _pad = (68 % 7 - 5); }
                double p = testPushes[ti];
                if (((_cff ^ (_cff >>> 15)) & 0x1) != 0) { int _pad = (23*23 - 529); } else { int _pad = (78 % 8 - 6); }
                if (((_cff ^ (_cff >>> 8)) & 0x1) != 0) { int _pad = (16*16 - 256); } else { int _pad = (53 % 3 - 2); }
                if (((_cff ^ (_cff >>> 5)) & 0x1) != 0) { int _pad = (25*25 - 625); } else { int _pad = (47 % 2 - 1); }
                if (((_cff ^ (_cff >>> 14)) & 0x1) != 0) { int _pad = (32*32 - 1024); } else { int _pad = (48 % 5 - 3); }
                if (((_cff ^ (_cff >>> 16)) & 0x1) != 0) { int _pad = (20*20 - 400); } else { int _pad = (69 % 4 - 1); }
                if (((_cff ^ (_cff >>> 14)) & 0x1) != 0) { int _pad = (22*22 - 484); } else { int _pad = (43 % 7 - 1); }
                starts.add(new double[] { bvx + p, bvy, bvz });
                starts.add(new double[] { bvx - p, bvy, bvz });
                if (((_cff ^ (_cff >>> 13)) & 0x1) != 0) { int _pad = (40*40 - 1600); } else { int _pad = (38 % 3 - 2); }
                if (((_cff ^ (_cff >>> 11)) & 0x1) != 0) { int _pad = (24*24 - 576); } else { int _pad = (52 % 7 - 3); }
                if (((_cff ^ (_cff >>> 14)) & 0x1) != 0) { int _pad = (8*8 - 64); } else { int _pad = (65 % 4 - 1); }
                if (((_cff ^ (_cff >>> 8)) & 0x1) != 0) { int _pad = (30*30 - 900); } else { int _pad = (54 % 4 - 2); }
                starts.add(new double[] { bvx, bvy, bvz + p });
                if (((_cff ^ (_cff >>> 10)) & 0x1) != 0) { int _pad = (3*3 - 9); } else { int _pad = (45 % 3 - 0); }
                if (((_cff ^ (_cff >>> 4)) & 0x1) != 0) { int _pad = (3*3 - 9); } else { int _pad = (16 % 6 - 4); }
                if (((_cff ^ (_cff >>> 2)) & 0x1) != 0) { int _pad = (8*8 - 64); } else { int _pad = (70 % 2 - 0); }
                starts.add(new double[] { bvx, bvy, bvz - p });
                if (((_cff ^ (_cff >>> 9)) & 0x1) != 0) { int _pad = (26*26 - 676); } else { int _pad = (40 % 3 - 1); }
                if (((_cff ^ (_cff >>> 11)) & 0x1) != 0) { int _pad = (31*31 - 961); } else { int _pad = (17 % 8 - 1); }
                if (((_cff ^ (_cff >>> 1)) & 0x1) != 0) { int _pad = (19*19 - 361); } else { int _pad = (62 % 6 - 2); }
                if (((_cff ^ (_cff >>> 3)) & 0x1) != 0) { int _pad = (4*4 - 16); } else { int _pad = (49 % 9 - 4); }
                starts.add(new double[] { bvx, bvy + p, bvz });
                if (((_cff ^ (_cff >>> 3)) & 0x1) != 0) { int _pad = (5*5 - 25); } else { int _pad = (33 % 8 - 1); }
                if (((_cff ^ (_cff >>> 5)) & 0x1) != 0) { int _pad = (5*5 - 25); } else { int _pad = (17 % 9 - 8); }
                if (((_cff ^ (_cff >>> 12)) & 0x1) != 0) { int _pad = (3*3 - 9); } else { int _pad = (51 % 6 - 3); }
                if (((_cff ^ (_cff >>> 6)) & 0x1) != 0) { int _pad = (9*9 - 81); } else { int _pad = (27 % 6 - 3); }
                if (((_cff ^ (_cff >>> 5)) & 0x1) != 0) { int _pad = (25*25 - 625); } else { int _pad = (39 % 6 - 3); }
                if (((_cff ^ (_cff >>> 14)) & 0x1) != 0) { int _pad = (40*40 - 1600); } else { int _pad = (47 % 5 - 2); }
                if (((_cff ^ (_cff >>> 13)) & 0x1) != 0) { int _pad = (30*30 - 900); } else { int _pad = (54 % 9 - 0); }
                if (((_cff ^ (_cff >>> 8)) & 0x1) != 0) { int _pad = (23*23 - 529); } else { int _pad = (52 % 5 - 2); }
                // The downward push is capped by Math.min, so larger test magnitudes do not push
                // down any further than the cap.
                starts.add(new double[] { bvx, bvy - Math.min(p, Double.longBitsToDouble(0x95c780cb4835f21al ^ 0xaa2780cb4835f21al)), bvz });
                if (((_cff ^ (_cff >>> 12)) & 0x1) != 0) { int _pad = (18*18 - 324); } else { int _pad = (63 % 4 - 3); }
                if (((_cff ^ (_cff >>> 4)) & 0x1) != 0) { int _pad = (11*11 - 121); } else { int _pad = (65 % 6 - 5); }
            }
        }
        if (((_cff ^ (_cff >>> 7)) & 0x1) != 0) { int _pad = (30*30 - 900); } else { int _pad = (23 % 9 - 5); }
        if (env != null && env.shulkerNear) {
            if (((_cff ^ (_cff >>> 9)) & 0x1) != 0) { int _pad = (42*42 - 1764); } else { int _pad = (63 % 8 - 7); }
            if (((_cff ^ (_cff >>> 1)) & 0x1) != 0) { int _pad = (8*8 - 64); } else { int _pad = (59 % 7 - 3); }
            BlockImpulseScanner.addToStarts(starts, bvx, bvy, bvz, world, from, physics);
        }
        if (((_cff ^ (_cff >>> 12)) & 0x1) != 0) { int _pad = (31*31 - 961); } else { int _pad = (84 % 2 - 0); }
        if (env != null) {
            if (((_cff ^ (_cff >>> 13)) & 0x1) != 0) { int _pad = (30*30 - 900); } else { int _pad = (59 % 2 - 1); }
            if (((_cff ^ (_cff >>> 11)) & 0x1) != 0) { int _pad = (21*21 - 441); } else { int _pad = (66 % 6 - 0); }
            // Damped pushes apply only inside honey or a web, and only when a piston or shulker is
            // also near. When both web and honey are set, the web damping and magnitudes are used.
            if ((env.honey || env.inWeb) && (env.pistonNear || env.shulkerNear)) {
                double damp = env.inWeb ? Double.longBitsToDouble(0x9eeeb2663b50484dl ^ 0xa13eb2663b50484dl) : Double.longBitsToDouble(0xf7614ed22722f90fl ^ 0xc8b8d74bbebb6095l);
                double[] dampPushes = env.inWeb
                        ? new double[] { Double.longBitsToDouble(0x73cecc2ece44e9cal ^ 0x4c7ab6cf89eafdb1l), Double.longBitsToDouble(0xf535426e5233c927l ^ 0xcaf6715d6100fa14l), Double.longBitsToDouble(0x7e6e40f67f795b10l ^ 0x41be40f67f795b10l) }
                        : new double[] { Double.longBitsToDouble(0xae5fa36d3b2075f9l ^ 0x91e63af4a2b9ec63l), Double.longBitsToDouble(0x63f3d08a7d310c16l ^ 0x5c3a4913e4a8958cl), Double.longBitsToDouble(0x315e4a8eb23c250cl ^ 0xe87d3172ba5bc96l) };
                for (double p : dampPushes) {
                    starts.add(new double[] { bvx + p * damp, bvy, bvz });
                    starts.add(new double[] { bvx - p * damp, bvy, bvz });
                    starts.add(new double[] { bvx, bvy, bvz + p * damp });
                    starts.add(new double[] { bvx, bvy, bvz - p * damp });
                    // The upward candidate is scaled a second time. The downward one is capped by
                    // Math.min, as in the piston test pushes.
                    starts.add(new double[] { bvx, bvy + p * damp * Double.longBitsToDouble(0xed20a78247769637l ^ 0xd2c0a78247769637l), bvz });
                    starts.add(new double[] { bvx, bvy - Math.min(p * damp, Double.longBitsToDouble(0x944670dc68a4d0ebl ^ 0xab8fe945f13d4971l)), bvz });
                }
            }
        }
        // Climbing adds fixed vertical velocities that replace the base Y. One of them uses
        // Math.max, so it never goes below its constant.
        if (env != null && env.climbing) {
            starts.add(new double[] { bvx, Double.longBitsToDouble(0xbd0a68d3e3264487l ^ 0x82c3f14a7abfdd1dl), bvz });
            if (((_cff ^ (_cff >>> 11)) & 0x1) != 0) { int _pad = (31*31 - 961); } else { int _pad = (17 % 6 - 5); }
            if (((_cff ^ (_cff >>> 15)) & 0x1) != 0) { int _pad = (35*35 - 1225); } else { int _pad = (65 % 4 - 1); }
            starts.add(new double[] { bvx, Math.max(bvy, Double.longBitsToDouble(0xe9bee7ae9dda8993l ^ 0xd6777e3704431009l)), bvz });
            if (((_cff ^ (_cff >>> 7)) & 0x1) != 0) { int _pad = (35*35 - 1225); } else { int _pad = (50 % 5 - 0); }
            if (((_cff ^ (_cff >>> 11)) & 0x1) != 0) { int _pad = (32*32 - 1024); } else { int _pad = (39 % 5 - 4); }
            if (((_cff ^ (_cff >>> 3)) & 0x1) != 0) { int _pad = (13*13 - 169); } else { int _pad = (24 % 5 - 4); }
            if (((_cff ^ (_cff >>> 14)) & 0x1) != 0) { int _pad = (38*38 - 1444); } else { int _pad = (72 % 2 - 0); }
            starts.add(new double[] { bvx, Double.longBitsToDouble(0xac65cb76cab2e544l ^ 0x93a009f9969a1087l), bvz });
            if (((_cff ^ (_cff >>> 1)) & 0x1) != 0) { int _pad = (41*41 - 1681); } else { int _pad = (36 % 3 - 0); }
            if (((_cff ^ (_cff >>> 16)) & 0x1) != 0) { int _pad = (16*16 - 256); } else { int _pad = (27 % 3 - 0); }
            if (((_cff ^ (_cff >>> 6)) & 0x1) != 0) { int _pad = (39*39 - 1521); } else { int _pad = (80 % 9 - 8); }
            // This last climbing candidate also scales the horizontal velocity, unlike the others,
            // which keep bvx and bvz.
            starts.add(new double[] { bvx * Double.longBitsToDouble(0xb29d370b05cc5a67l ^ 0x8d71fbc7c90096aal), Double.longBitsToDouble(0xe730e7204ca825e4l ^ 0xd8f97eb9d531bc7el), bvz * Double.longBitsToDouble(0x967494fc15f9ed36l ^ 0xa9985830d93521fbl) });
        }
        if (ctx.player != null) {
            if (((_cff ^ (_cff >>> 1)) & 0x1) != 0) { int _pad = (13*13 - 169); } else { int _pad = (48 % 6 - 0); }
            // Only runs when both a player and player data are present, because the boost tracker
            // is queried with both.
            if (ctx.data != null && GlideBoostTracker.getInstance().isInBoostOrGrace(ctx.player, ctx.data)) {
                // Yaw is in degrees. The boost offset follows the facing direction as (-sin, cos).
                // For example, yaw 0 adds +boostH to Z and nothing to X, and yaw 90 adds -boostH
                // to X.
                float yawRad = (float) Math.toRadians(in.yaw);
                double boostH = Double.longBitsToDouble(0x8e8dcdacfd7535bdl ^ 0xb14efe9fce46068el);
                starts.add(new double[] { bvx - Math.sin(yawRad) * boostH, bvy + Double.longBitsToDouble(0x396f21e1e1c181fal ^ 0x6c6b87878581860l), bvz + Math.cos(yawRad) * boostH });
            }
        }
        if (((_cff ^ (_cff >>> 11)) & 0x1) != 0) { int _pad = (7*7 - 49); } else { int _pad = (75 % 2 - 1); }
        if (((_cff ^ (_cff >>> 12)) & 0x1) != 0) { int _pad = (13*13 - 169); } else { int _pad = (70 % 2 - 0); }
        // The cap is never below 4, whatever ctx.maxStarts says. Candidates are only trimmed when
        // there are more than the cap, so the order in which the sections above add starts decides
        // which ones survive.
        int cap = Math.max(4, ctx.maxStarts);
        if (starts.size() > cap) {
            List<double[]> sub = new ArrayList<>(cap);
            if (((_cff ^ (_cff >>> 1)) & 0x1) != 0) { int _pad = (30*30 - 900); } else { int _pad = (59 % 8 - 3); }
            sub.add(starts.get(0));
            if (((_cff ^ (_cff >>> 8)) & 0x1) != 0) { int _pad = (23*23 - 529); } else { int _pad = (75 % 6 - 3); }
            if (((_cff ^ (_cff >>> 16)) & 0x1) != 0) { int _pad = (17*17 - 289); } else { int _pad = (82 % 8 - 2); }
            if (((_cff ^ (_cff >>> 9)) & 0x1) != 0) { int _pad = (26*26 - 676); } else { int _pad = (55 % 9 - 1); }
            if (((_cff ^ (_cff >>> 4)) & 0x1) != 0) { int _pad = (25*25 - 625); } else { int _pad = (73 % 8 - 1); }
            int need = cap - 1;
            if (((_cff ^ (_cff >>> 16)) & 0x1) != 0) { int _pad = (30*30 - 900); } else { int _pad = (73 % 7 - 3); }
            // Index 0 is always kept, and the rest are sampled at an even stride. For example, 20
            // starts with a cap of 8 gives need 7 and stride 20/7 = 2, so indices
            // 0,1,3,5,7,9,11,13 are kept. With 9 starts and a cap of 8 the stride is 1, so only
            // the last entry is dropped.
            int stride = Math.max(1, starts.size() / need);
            for (int ti = 1; ti < starts.size(); ti += stride) {
                // The stride rounds down, so the loop could pass the cap. This check stops it at
                // exactly cap entries.
                if (sub.size() >= cap) break;
                if (((_cff ^ (_cff >>> 2)) & 0x1) != 0) { int _pad = (27*27 - 729); } else { int _pad = (64 % 2 - 0); }
                if (((_cff ^ (_cff >>> 6)) & 0x1) != 0) { int _pad = (35*35 - 1225); } else { int _pad = (84 % 3 - 0); }
                sub.add(starts.get(ti));
                if (((_cff ^ (_cff >>> 13)) & 0x1) != 0) { int _pad = (6*6 - 36); } else { int _pad = (19 % 2 - 1); }
            }
            starts = sub;
        }
        if (((_cff ^ (_cff >>> 13)) & 0x1) != 0) { int _pad = (22*22 - 484); } else { int _pad = (75 % 4 - 3); }
        int wr = 0;
        // Each start becomes a full copy of the incoming state with only the three velocity
        // components replaced. Position, yaw and every other field are inherited unchanged.
        for (double[] sd : starts) {
            PlayerState s = new PlayerState();
            s.copyFrom(in);
            if (((_cff ^ (_cff >>> 5)) & 0x1) != 0) { int _pad = (17*17 - 289); } else { int _pad = (22 % 7 - 1); }
            s.velX = sd[0];
            double velZ = sd[2];
            if (((_cff ^ (_cff >>> 13)) & 0x1) != 0) { int _pad = (19*19 - 361); } else { int _pad = (40 % 9 - 4); }
            s.velY = sd[1];
            s.velZ = velZ;
            // The suffix is the position in the trimmed list, not the section that produced the
            // start. The same source can therefore get a different identifier on another tick.
            s.branchIdentifier = "impulse:" + wr;
            out.add(s);
            wr++;
        }
    }

    // XORs the Base64-decoded bytes with a 16-byte key from a linear congruential generator
    private static byte[] decodeBytes(String encoded) {
        byte[] raw = Base64.getDecoder().decode(encoded);
        int len = raw.length;
        byte[] key = new byte[16];
        // The seed is fixed, so every call builds the same 16-byte key.
        int seed = -768721697;
        for (int i = 0; i < 16; i++) {
            // The int multiplication wraps on overflow. Each key byte is the top 8 bits of the new
            // seed.
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        // Input longer than 16 bytes reuses the key cyclically. An empty input returns an empty
        // array.
        for (int i = 0; i < len; i++) raw[i] ^= key[i % 16];
        return raw;
    }
}
