/*
 * Builds the candidate starting states that a movement simulation branches from. `branch` first
 * appends an unchanged copy of the input state. It then collects candidate velocities from
 * velocity impulses, entity pushes, recent glide or ice, bubble columns, pistons, shulkers, honey
 * or web, climbing and glide boosts. It thins that list to a cap and appends one `PlayerState` per
 * survivor. Most candidates are offsets from the input velocity, and the entity-push path also
 * records entries in the player's uncertainty tracker.
 */
package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.util.Vector;

public final class ImpulseBrancher implements BranchStrategy {
    /**
     * Three labels built once at class load through `decodeBytes`; entries 0 and 2 are uncertainty
     * keys and entry 1 is passed as the third argument of each `add` call.
     */
    private static final String[] branchTags = { new String(decodeBytes("Lw=="), StandardCharsets.UTF_8), new String(decodeBytes("IjIbE1V9"), StandardCharsets.UTF_8), new String(decodeBytes("MQ=="), StandardCharsets.UTF_8) };

    @Override
    public void branch(BranchContext ctx, PlayerState in, List<PlayerState> out) {
        // With a null input or output list nothing is added; a null context (checked after the
        // base copy) still yields exactly the base copy.
        if (in == null || out == null) return;
        // The unchanged copy goes in first, so it always precedes the impulse candidates and is
        // never removed by the capping below.
        PlayerState base = new PlayerState();
        base.copyFrom(in);
        out.add(base);
        if (ctx == null) return;
        // The input velocity is captured once; almost every candidate is this vector plus or
        // scaled by some impulse.
        double bvx = in.velX;
        double bvy = in.velY;
        double bvz = in.velZ;

        // A missing physics mode defaults to `MODERN`.
        PhysicsMode physics = ctx.physics != null ? ctx.physics : PhysicsMode.MODERN;
        DeviationReporter.Environment env = ctx.env;
        Location from = ctx.from;
        // Falls back to the data's world cache; it may still be null and is passed as is to the
        // scanners.
        LayeredBlockView world = ctx.world != null ? ctx.world
                : (ctx.data != null ? ctx.data.getWorldCache() : null);
        List<double[]> starts = new ArrayList<>(16);
        if (ctx.data != null) {
            VelocityTracker vt = ctx.data.velocityImpulse();
            if (vt != null && vt.hasConfirmedImpulse()) {
                // A confirmed impulse counts only for apply ticks 0 to 6. At tick 0 or 1 the
                // expected vector replaces the velocity; later it is added. For example, tick 3
                // with velocity (0.1, 0, 0) and expected (0.2, 0.3, 0) gives (0.3, 0.3, 0).
                if (vt.applyTicks() >= 0 && vt.applyTicks() <= 6) {
                    Vector ev = vt.expected();
                    if (ev != null) {
                        if (vt.applyTicks() <= 1) {
                            starts.add(new double[] { ev.getX(), ev.getY(), ev.getZ() });
                        } else {
                            starts.add(new double[] { bvx + ev.getX(), bvy + ev.getY(), bvz + ev.getZ() });
                        }
                    }
                }
            }
            // Entity push: skipped entirely when every axis stays below its threshold
            entityPush:
            if (from != null) {
                if (ctx.data.compensatedEntities() != null) {
                    // The collision threshold scales with the physics mode's entity push scale.
                    double colThresh = physics.entityPushScale / Double.longBitsToDouble(0x1010ac0ff9216d52l ^ 0x2fb9359660b8f4c8l);
                    // The push at the last transaction ID is preferred; the current push is used
                    // only when that lookup returns null.
                    long txId = ctx.data.getLastTransactionId();
                    double[] atTx = ctx.data.compensatedEntities().pushAtTransaction(
                            from.getX(), from.getY(), from.getZ(), txId, colThresh);
                    if (atTx == null) {
                        atTx = ctx.data.compensatedEntities().pushAt(from.getX(), from.getY(), from.getZ(), colThresh);
                    }
                    if (atTx != null) {
                        // The negated tests nest so that the break happens only when all three
                        // axes are within their limits; one axis over its limit is enough to add
                        // candidates.
                        if (!(Math.abs(atTx[0]) > Double.longBitsToDouble(0xaa580084fcb12aa7l ^ 0x9542366617ad698al))) {
                            if (!(Math.abs(atTx[2]) > Double.longBitsToDouble(0xf4db6c577a43a9d1l ^ 0xcbc15ab5915feafcl))) {
                                if (!(Math.abs(atTx[1]) > Double.longBitsToDouble(0x76bf890d8bb7df58l ^ 0x49a5bfef60ab9c75l))) break entityPush;
                            }
                        }
                        // Three variants are added: the full push, a scaled push on all axes, and
                        // a scaled horizontal-only push that keeps the vertical velocity.
                        starts.add(new double[] { bvx + atTx[0], bvy + atTx[1], bvz + atTx[2] });
                        starts.add(new double[] { bvx + atTx[0] * Double.longBitsToDouble(0x6fe33787cf9047adl ^ 0x50033787cf9047adl),
                                bvy + atTx[1] * Double.longBitsToDouble(0x73db83ee92b75859l ^ 0x4c3b83ee92b75859l),
                                bvz + atTx[2] * Double.longBitsToDouble(0xafb564ff296ee4c1l ^ 0x905564ff296ee4c1l) });
                        starts.add(new double[] { bvx + atTx[0] * Double.longBitsToDouble(0x64494748cdf26918l ^ 0x5b994748cdf26918l), bvy,
                                bvz + atTx[2] * Double.longBitsToDouble(0x642a0ebd14ecb75fl ^ 0x5bfa0ebd14ecb75fl) });
                        // The first uncertainty entry is always recorded for a push; the second
                        // only when the vertical push exceeds its own limit.
                        if (ctx.data.uncertainty() != null) {
                            ctx.data.uncertainty().add(branchTags[0],
                                    Double.longBitsToDouble(0x64bf25e96d47ed88l ^ 0x5b26bc70f4de7412l), branchTags[1]);
                            if (Math.abs(atTx[1]) > Double.longBitsToDouble(0xa1575e403f3d94d4l ^ 0x9e4d68a2d421d7f9l))
                                ctx.data.uncertainty().add(branchTags[2], Double.longBitsToDouble(0x8d57ffff722d7db0l ^ 0xb2c3851e358369cbl), branchTags[1]);
                        }
                    }
                }
            }
            // A single clock reading is shared by the unconfirmed-impulse window and the glide and
            // ice elapsed times.
            long now = System.currentTimeMillis();
            if (vt != null) {
                // Each unconfirmed original inside the 1500 ms window gives two candidates: one
                // replacing the velocity and one added to it.
                for (Vector orig : vt.unconfirmedOriginals(now, 1500L)) {
                    starts.add(new double[] { orig.getX(), orig.getY(), orig.getZ() });
                    starts.add(new double[] { bvx + orig.getX(), bvy + orig.getY(), bvz + orig.getZ() });
                }
            }
            // A glide time of 0 means none recorded, so the positive check rejects it even though
            // `sinceGlide` is computed first. Inside 3000 ms, two horizontal scalings are added
            // with vertical velocity unchanged.
            long sinceGlide = now - ctx.data.getLastGlideTime();
            if (ctx.data.getLastGlideTime() > 0L) {
                if (sinceGlide < 3000) {
                    starts.add(new double[] { bvx * Double.longBitsToDouble(0x7682c7bf5ee3c122l ^ 0x496d69ab2402868cl), bvy,
                            bvz * Double.longBitsToDouble(0x5b0b52957b9aa65l ^ 0x3a5f1b3d2d58edcbl) });
                    starts.add(new double[] { bvx * Double.longBitsToDouble(0xedcfb9923ccfc940l ^ 0xd221dff45aa9af26l), bvy,
                            bvz * Double.longBitsToDouble(0x8b9fb341a6e5bea3l ^ 0xb471d527c083d8c5l) });
                }
            }
            // Ice uses a 4000 ms window and adds a single horizontally scaled candidate.
            long sinceIce = now - ctx.data.getLastIceTime();
            if (ctx.data.getLastIceTime() > 0L && sinceIce < 4000) {
                starts.add(new double[] { bvx * Double.longBitsToDouble(0x76c66e36c1ea3df4l ^ 0x4929321e3428b2a8l), bvy,
                        bvz * Double.longBitsToDouble(0x826a253fa7a5b7a7l ^ 0xbd857917526738fbl) });
            }
        }
        // `bubbleDown` picks the sign; each direction adds the base whip and a scaled whip.
        if (env != null && env.inBubble) {
            double whip = Double.longBitsToDouble(0xf4e1d986ce016975l ^ 0xcb7f61d7258477cdl);
            if (env.bubbleDown) {
                starts.add(new double[] { bvx, bvy - whip, bvz });
                starts.add(new double[] { bvx, bvy - whip * Double.longBitsToDouble(0x990f13d5e39a74e0l ^ 0xa6ef13d5e39a74e0l), bvz });
            } else {
                starts.add(new double[] { bvx, bvy + whip, bvz });
                starts.add(new double[] { bvx, bvy + whip * Double.longBitsToDouble(0xb19a23b59184086al ^ 0x8e7a23b59184086al), bvz });
            }
        }
        if (env != null && env.pistonNear) {
            // Piston scans use tick 0 when no player data is present; timed pushes are added as
            // offsets to the input velocity.
            BlastScanner.addToStarts(starts, bvx, bvy, bvz, world, from, physics);
            int tick = 0;
            if (ctx.data != null) { tick = ctx.data.getTickCount(); }
            for (double[] ds : PistonPushes.timedPushes(world, from, tick, physics))
            {
                starts.add(new double[] { bvx + ds[0], bvy + ds[1], bvz + ds[2] });
            }
            // Each of the three test magnitudes yields six candidates (plus and minus X, plus and
            // minus Z, up, and a capped down step), so 18 in all.
            double[] testPushes = { Double.longBitsToDouble(0xb91306b7964c73fel ^ 0x86c306b7964c73fel), Double.longBitsToDouble(0x810e20469a753ef7l ^ 0xbeee20469a753ef7l), 1.0 };
            for (int ti = 0; ti < testPushes.length; ti++) {
                double p = testPushes[ti];
                starts.add(new double[] { bvx + p, bvy, bvz });
                starts.add(new double[] { bvx - p, bvy, bvz });
                starts.add(new double[] { bvx, bvy, bvz + p });
                starts.add(new double[] { bvx, bvy, bvz - p });
                starts.add(new double[] { bvx, bvy + p, bvz });
                starts.add(new double[] { bvx, bvy - Math.min(p, Double.longBitsToDouble(0x95c780cb4835f21al ^ 0xaa2780cb4835f21al)), bvz });
            }
        }
        if (env != null && env.shulkerNear) {
            BlockImpulseScanner.addToStarts(starts, bvx, bvy, bvz, world, from, physics);
        }
        if (env != null) {
            // Damped pushes apply only when honey or web coincides with a piston or shulker. Web
            // and honey each use their own damping factor and push table, and the upward candidate
            // is scaled a second time.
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
                    starts.add(new double[] { bvx, bvy + p * damp * Double.longBitsToDouble(0xed20a78247769637l ^ 0xd2c0a78247769637l), bvz });
                    starts.add(new double[] { bvx, bvy - Math.min(p * damp, Double.longBitsToDouble(0x944670dc68a4d0ebl ^ 0xab8fe945f13d4971l)), bvz });
                }
            }
        }
        // Climbing sets fixed vertical speeds. The second candidate keeps the input vertical speed
        // if it is larger, and the last also scales the horizontal velocity.
        if (env != null && env.climbing) {
            starts.add(new double[] { bvx, Double.longBitsToDouble(0xbd0a68d3e3264487l ^ 0x82c3f14a7abfdd1dl), bvz });
            starts.add(new double[] { bvx, Math.max(bvy, Double.longBitsToDouble(0xe9bee7ae9dda8993l ^ 0xd6777e3704431009l)), bvz });
            starts.add(new double[] { bvx, Double.longBitsToDouble(0xac65cb76cab2e544l ^ 0x93a009f9969a1087l), bvz });
            starts.add(new double[] { bvx * Double.longBitsToDouble(0xb29d370b05cc5a67l ^ 0x8d71fbc7c90096aal), Double.longBitsToDouble(0xe730e7204ca825e4l ^ 0xd8f97eb9d531bc7el), bvz * Double.longBitsToDouble(0x967494fc15f9ed36l ^ 0xa9985830d93521fbl) });
        }
        if (ctx.player != null) {
            // The boost points along the facing yaw: X gets −sin·boostH and Z gets +cos·boostH.
            // For example, yaw 0 adds the whole boost to Z, and yaw 90 subtracts it from X.
            if (ctx.data != null && GlideBoostTracker.getInstance().isInBoostOrGrace(ctx.player, ctx.data)) {
                float yawRad = (float) Math.toRadians(in.yaw);
                double boostH = Double.longBitsToDouble(0x8e8dcdacfd7535bdl ^ 0xb14efe9fce46068el);
                starts.add(new double[] { bvx - Math.sin(yawRad) * boostH, bvy + Double.longBitsToDouble(0x396f21e1e1c181fal ^ 0x6c6b87878581860l), bvz + Math.cos(yawRad) * boostH });
            }
        }
        // The cap never drops below 4, even when `maxStarts` is zero or negative. Thinning keeps
        // the first candidate, then takes every stride-th from index 1. For example, 20 candidates
        // with cap 5 give need 4 and stride 5, keeping indices 0, 1, 6, 11 and 16; anything past
        // the cap is dropped.
        int cap = Math.max(4, ctx.maxStarts);
        if (starts.size() > cap) {
            List<double[]> sub = new ArrayList<>(cap);
            sub.add(starts.get(0));
            int need = cap - 1;
            int stride = Math.max(1, starts.size() / need);
            for (int ti = 1; ti < starts.size(); ti += stride) {
                if (sub.size() >= cap) break;
                sub.add(starts.get(ti));
            }
            starts = sub;
        }
        // Surviving candidates are numbered from 0 in list order; the base copy gets no `impulse:`
        // identifier here.
        int wr = 0;
        for (double[] sd : starts) {
            // Each candidate starts as a full copy of the input state, and only its three velocity
            // components are overwritten.
            PlayerState s = new PlayerState();
            s.copyFrom(in);
            s.velX = sd[0];
            double velZ = sd[2];
            s.velY = sd[1];
            s.velZ = velZ;
            s.branchIdentifier = "impulse:" + wr;
            out.add(s);
            wr++;
        }
    }

    // XORs the Base64-decoded bytes with a 16-byte key from a linear congruential generator
    private static byte[] decodeBytes(String encoded) {
        // Invalid Base64 throws `IllegalArgumentException`, which here would surface during class
        // initialisation.
        byte[] raw = Base64.getDecoder().decode(encoded);
        int len = raw.length;
        byte[] key = new byte[16];
        // The fixed seed makes the key identical on every call. The multiply wraps in 32-bit
        // arithmetic, and each key byte is the top 8 bits of the next seed.
        int seed = -768721697;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        // The key repeats every 16 bytes, and the result has the same length as the decoded input.
        for (int i = 0; i < len; i++) raw[i] ^= key[i % 16];
        return raw;
    }
}
