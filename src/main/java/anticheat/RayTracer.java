/*
 * Checks whether a melee hit could have reached its victim by rewinding both players' recorded
 * movement and ray-tracing from the attacker's eye. evaluate picks a rewind time from ping and
 * interpolates the attacker's pose at the attack time. It then builds several victim positions
 * around the rewind time, traces a small set of look directions against each expanded hitbox and
 * against the corridor between consecutive boxes, and keeps the smallest distance. That distance
 * is compared with an allowed reach built from the reach attribute, ping tiers, flee movement and
 * bonuses. The outcome is packed into a ReachResult with a reliability flag and a buffer
 * increment. Snapshot lists are put oldest first before any lookup, because interpolation and
 * findLatestSnapshot scan forward in time.
 */
package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Stateless apart from the static lookup tables, so one instance can evaluate any number of
 * attacks.
 */
public final class RayTracer {

    /**
     * Upper bound on raw snapshots that buildSamples copies in after interpolated and gap-filled
     * points, keeping the ray loop's cost bounded.
     */
    private static final int maxSnapshotSamples = 12;
    /**
     * Sine values indexed by a 16-bit angle index; sineFromTable and cosineFromTable wrap any
     * index into it with a 0xffff mask.
     */
    private static final float[] sineTable = new float[65536];
    /**
     * Smaller sine table read through a 0xfff mask by smallSine and smallCosine, giving a coarser
     * approximation than sineTable.
     */
    private static final float[] smallSineTable = new float[4096];
    /**
     * Caps how many tracked locations trackedDisplacement may append to the victim sample list.
     */
    private static final int maxLocationSamples = 8;
    private static double cachedReachDistance;
    /**
     * Holds one string decoded once at class load by xorDecodeBytes; readAttackReach passes it to
     * Attribute.valueOf to pick the attribute it reads.
     */
    private static final String[] strings = new String[] { new String(xorDecodeBytes("kyJuJlmI6G6MekVx3bgzu5kiZT1Mn/Bi"), StandardCharsets.UTF_8) };
    static {
        // Each entry is Math.sin of the index scaled by fixed factors, computed once so the
        // look-vector helpers can use table lookups instead of Math.sin.
        for (int i = 0; i < 65536; i++) {
            sineTable[i] = (float) Math.sin(i * Double.longBitsToDouble(0xd66d9d8768d81df3L ^ 0x9664bc7c3c9c30ebL)
                    * Double.longBitsToDouble(0xd6aae0ffe5b7efaaL ^ 0x96aae0ffe5b7efaaL)
                    / Double.longBitsToDouble(0x5fe58fb8fc4877faL ^ 0x1f158fb8fc4877faL));
        }
        // Fills the small table the same way, but with an offset added to the index before
        // scaling.
        for (int i = 0; i < 4096; i++) {
            smallSineTable[i] = (float) Math.sin((i + Float.intBitsToFloat(0x8faef5bd ^ 0xb0aef5bd))
                    / Float.intBitsToFloat(0xb7c7acaa ^ 0xf247acaa) * Float.intBitsToFloat(0x884216dc ^ 0xc88b1907));
        }
    }

    /**
     * Convenience overload using a reliability factor of 1.0 and no protocol profile, so legacy
     * and Bedrock handling comes only from the tracker flags.
     */
    public ReachResult evaluate(Player attacker, PlayerData tracker, Entity victim, PlayerData victimTracker, long attackTime) {
        return this.evaluate(attacker, tracker, victim, victimTracker, attackTime, 1.0, (ProtocolAdapter.ProtocolProfile) null);
    }

    /**
     * Overload that passes the caller's reliability factor through with no protocol profile.
     */
    public ReachResult evaluate(Player attacker, PlayerData tracker, Entity victim, PlayerData victimTracker, long attackTime, double reliabilityFactor) {
        return this.evaluate(attacker, tracker, victim, victimTracker, attackTime, reliabilityFactor, (ProtocolAdapter.ProtocolProfile) null);
    }

    /**
     * Returns unreliable when attacker, tracker or victim is null; otherwise produces a full
     * result or an early unreliable one when the measured distance is implausible or no samples
     * exist.
     */
    public ReachResult evaluate(Player attacker, PlayerData tracker, Entity victim, PlayerData victimTracker, long attackTime, double reliabilityFactor, ProtocolAdapter.ProtocolProfile profile) {
        if (attacker != null && tracker != null && victim != null) {
            // Legacy rules apply when either the profile or the tracker says so; they change eye
            // and hitbox heights, the hitbox margin, the reach bonus and the overshoot allowance.
            boolean legacyRulesEnabled = profile != null && profile.legacy || tracker.hasOldCombatMechanics();
            boolean bedrockReliabilityRisk = profile != null && profile.bedrock || tracker.isBedrockPlayer();
            // Negative pings are treated as zero so they cannot shift the rewind time forward.
            int attackerPing = Math.max(0, tracker.getTransactionPing());
            // Without victim tracking data, the victim is assumed to have the same ping as the
            // attacker.
            int victimPing = victimTracker != null ? Math.max(0, victimTracker.getTransactionPing()) : attackerPing;
            // Attacker ping counts in full but at most 400 ms; the victim counts half its ping,
            // capped at 200 ms.
            long clampedAttackerPing = Math.min(400L, attackerPing);
            long clampedVictimPing = Math.min(200L, victimPing / 2L);
            long extraVictimCompensation = 0L;
            if (clampedVictimPing > clampedAttackerPing) {
                // Extra compensation is half the amount by which the victim's share exceeds the
                // attacker's, capped at 40 ms. Example: attacker 100 ms, victim 300 ms gives a
                // victim share of 150, extra 25, and a rewind of 125 ms.
                extraVictimCompensation = Math.min(40L, (clampedVictimPing - clampedAttackerPing) / 2L);
            }

            long rewindTime = attackTime - clampedAttackerPing - extraVictimCompensation;
            // Both lists are put oldest first; sortOldestFirst reverses the tracker's own list in
            // place when needed.
            List<CombatSample> attackerSnapshots = this.sortOldestFirst(tracker.getPacketCombatHistory());
            List<CombatSample> victimSnapshots = victimTracker == null ? Collections.emptyList() : this.sortOldestFirst(victimTracker.getPacketCombatHistory());
            // Clamps the caller's reliability factor into a fixed range before it scales the
            // victim sampling window.
            double reliabilityT = Math.max(Double.longBitsToDouble(0x642b040454d5de45L ^ 0x5bf8373767e6ed76L),
                    Math.min(Double.longBitsToDouble(0x641f75192de6b5eaL ^ 0x5be775192de6b5eaL), reliabilityFactor));

            // The attacker is sampled at the attack time itself, not at the rewind time, since the
            // eye position and look must match the moment the attack was sent.
            ReplaySample attackerSample = this.sampleHistoryAt(attackerSnapshots, attackTime);
            // The victim's sampling window is widened by the attacker's own latency and jitter.
            int victimUncertaintyMs = (int) Math.round(attackerPing * reliabilityT);
            // Attacker jitter is scaled by the same factor and widens the victim window inside
            // buildSamples.
            double victimJitterMs = tracker.getPingVariance() * reliabilityT;
            List<ReplaySample> victimSamples = this.buildSamples(victimSnapshots, victim, rewindTime, victimUncertaintyMs, victimJitterMs);
            // No attacker history or no victim position means no trace is possible. buildSamples
            // falls back to the live location, so an empty victim list should not normally occur.
            if (attackerSample == null || victimSamples.isEmpty()) {
                return ReachResult.unreliable();
            }
            // Only when the victim has no tracker, tracked locations are appended to
            // victimSamples, which the ray loop below then sees. The returned displacement later
            // loosens the center-distance clamp.
            double periodicReplayKinematicsMargin = victimTracker == null ? this.trackedDisplacement(victimSamples, tracker, victim, attackTime) : 0.0;
            double attackerEyeHeight = eyeHeight(attackerSample, legacyRulesEnabled);
            Vector eye = new Vector(attackerSample.x(), attackerSample.y() + attackerEyeHeight, attackerSample.z());
            // Several directions are traced so that small differences in the client's rotation
            // math or a rotation update between packets do not cause a false miss.
            List<Vector> rayDirections = this.buildLookDirections(attackerSnapshots, attackerSample, attackTime);
            // Only the X width is read; the boxes below are square in X and Z around each sample
            // position.
            double victimWidth = victim.getBoundingBox().getWidthX();
            // Base hitbox margin depends on the rule set: one value for legacy, another for
            // Bedrock, a third otherwise.
            double vanillaHitboxMargin = legacyRulesEnabled
                    ? Double.longBitsToDouble(0x71951fbac21b19dfL ^ 0x4e2c86235b828045L)
                    : (bedrockReliabilityRisk
                    ? Double.longBitsToDouble(0xa9fac8705d5d4473L ^ 0x96447021b6d85acbL)
                    : Double.longBitsToDouble(0xc800d1608d1d54bbL ^ 0xf7b4ab81cab340c0L));
            double victimPingVariance = victimTracker != null ? victimTracker.getPingVariance() : 0.0;
            // The victim's ping and ping variance each add a capped share to the margin, so a
            // laggy victim cannot grow the box without limit.
            double victimUncertaintyContribution = Math.min(Double.longBitsToDouble(0xee13ea92bf74c03aL ^ 0xd1879073f8dad441L),
                    victimPing / Double.longBitsToDouble(0xd73b24c284852330L ^ 0x978464c284852330L))
                    + Math.min(Double.longBitsToDouble(0x460dddb43a08bea0L ^ 0x798365e5d18da018L),
                    victimPingVariance / Double.longBitsToDouble(0xc651da1b8df62632L ^ 0x86f6aa1b8df62632L));
            // Total hitbox expansion: base margin plus attacker latency/jitter and victim allowance.
            double latencyUncertaintyMargin = vanillaHitboxMargin
                    + Math.min(Double.longBitsToDouble(0xc5ccfd15a10c4e62L ^ 0xfa65648c3895d7f8L),
                    attackerPing / Double.longBitsToDouble(0xe8bf0bc0f17ff9dfL ^ 0xa8104bc0f17ff9dfL))
                    + Math.min(Double.longBitsToDouble(0x28081de2fab53349L ^ 0x17ac6703bd1b2732L),
                    tracker.getPingVariance() / Double.longBitsToDouble(0xe1a5de531272752dL ^ 0xa132ae531272752dL))
                    + victimUncertaintyContribution;
            // Starting values for the running minimum and for the first-ray distance.
            // centerDistance is only used further down if it is still finite.
            double closestDistance = Double.longBitsToDouble(0xe0bb7df16c082743L ^ 0x9f54820e93f7d8bcL);
            double centerDistance = Double.longBitsToDouble(0x836a5698f4a826bL ^ 0x77d95a9670b57d94L);
            // Becomes true once any ray actually enters a box or corridor, as opposed to only a
            // nearest-point distance being measured.
            boolean rayCameFromEyeOrigin = false;
            Vector bestHitPoint = null;
            // Each victim sample gives a box; rays that miss fall back to the straight-line
            // distance from the eye to the box, so closestDistance always receives a value.
            for (int sampleIndex = 0; sampleIndex < victimSamples.size(); ++sampleIndex) {
                ReplaySample sample = victimSamples.get(sampleIndex);
                double sampleHeight = targetHeightForPose(sample, victim, legacyRulesEnabled);
                // Box spans half the width on each side in X and Z and the pose height upward from
                // the feet, then grows by the total margin on every side.
                BoundingBox bb = new BoundingBox(
                        sample.x() - victimWidth / Double.longBitsToDouble(0xfcb3fd62a2cd417aL ^ 0xbcb3fd62a2cd417aL),
                        sample.y(),
                        sample.z() - victimWidth / Double.longBitsToDouble(0xce745466a9cf44f4L ^ 0x8e745466a9cf44f4L),
                        sample.x() + victimWidth / Double.longBitsToDouble(0x89ee85bdaf7e0abfL ^ 0xc9ee85bdaf7e0abfL),
                        sample.y() + sampleHeight,
                        sample.z() + victimWidth / Double.longBitsToDouble(0xa41c6cec7a7601b5L ^ 0xe41c6cec7a7601b5L))
                        .expand(latencyUncertaintyMargin);
                for (int directionIndex = 0; directionIndex < rayDirections.size(); ++directionIndex) {
                    Vector direction = rayDirections.get(directionIndex);
                    // Each ray is traced up to a fixed maximum length; beyond it the miss path
                    // measures the distance instead.
                    RayTraceResult hit = bb.rayTrace(eye, direction, Double.longBitsToDouble(0x9fb8ec3e13a42112L ^ 0xdfa0ec3e13a42112L));
                    double distance;
                    if (hit != null) {
                        // A real intersection records its hit point for the occlusion check
                        // further down.
                        rayCameFromEyeOrigin = true;
                        distance = hit.getHitPosition().distance(eye);
                        if (distance < closestDistance) {
                            bestHitPoint = hit.getHitPosition();
                        }
                    } else {
                        // On a miss the nearest-point distance still counts, so a near miss can
                        // end up as the closest distance.
                        distance = this.distanceToBox(eye, bb);
                    }
                    // The first sample is the interpolated center at the rewind time when that
                    // exists, and the first direction is the exact look vector; their distance is
                    // the reference used by the clamp below.
                    if (sampleIndex == 0 && directionIndex == 0) {
                        centerDistance = distance;
                    }
                    closestDistance = Math.min(closestDistance, distance);
                }
                // The last sample has no successor, so no corridor is built for it.
                if (sampleIndex + 1 >= victimSamples.size()) continue;
                ReplaySample nextSample = victimSamples.get(sampleIndex + 1);
                double nextSampleHeight = targetHeightForPose(nextSample, victim, legacyRulesEnabled);
                // Built the same way as bb, for the following sample.
                BoundingBox nextBb = new BoundingBox(
                        nextSample.x() - victimWidth / Double.longBitsToDouble(0xc6fe040c4ec28530L ^ 0x86fe040c4ec28530L),
                        nextSample.y(),
                        nextSample.z() - victimWidth / Double.longBitsToDouble(0x49b906ee90b04b34L ^ 0x9b906ee90b04b34L),
                        nextSample.x() + victimWidth / Double.longBitsToDouble(0xb729ed20f08b544dL ^ 0xf729ed20f08b544dL),
                        nextSample.y() + nextSampleHeight,
                        nextSample.z() + victimWidth / Double.longBitsToDouble(0xb9286a4efbdad61L ^ 0x4b9286a4efbdad61L))
                        .expand(latencyUncertaintyMargin);
                // Box swept between this sample and the next one.
                BoundingBox corridor = bb.clone().union(nextBb);
                for (int directionIndex = 0; directionIndex < rayDirections.size(); ++directionIndex) {
                    Vector direction = rayDirections.get(directionIndex);
                    // A hit anywhere in the corridor covers victim positions between two samples
                    // that neither box alone contains.
                    RayTraceResult corridorHit = corridor.rayTrace(eye, direction, Double.longBitsToDouble(0x765b6aec61c6266cL ^ 0x36436aec61c6266cL));
                    if (corridorHit != null) {
                        rayCameFromEyeOrigin = true;
                        Vector hitPoint = corridorHit.getHitPosition();
                        double hitDistance = hitPoint.distance(eye);
                        closestDistance = Math.min(closestDistance, hitDistance);
                        // The hit point is replaced when none exists yet or when this hit lies
                        // within a small tolerance of the current minimum.
                        if (bestHitPoint == null || hitDistance < closestDistance + Double.longBitsToDouble(0xdbbbf807a0256a43L ^ 0xe5aad60c4803bcd6L)) {
                            bestHitPoint = corridorHit.getHitPosition();
                        }
                        // Skips the nearest-point fallback for rays that hit the corridor.
                        continue;
                    }
                    // Missed corridor rays still contribute their nearest-point distance, like
                    // misses against single boxes.
                    closestDistance = Math.min(closestDistance, this.distanceToBox(eye, corridor));
                }
            }
            boolean occludedByBlock = false;
            // The occlusion test needs a real hit point and a world to query blocks in.
            if (rayCameFromEyeOrigin && bestHitPoint != null && attacker.getWorld() != null) {
                occludedByBlock = this.isOccludedByBlock(attacker.getWorld(), eye, bestHitPoint);
            }
            // Without a finite reference distance no clamp is applied.
            if (Double.isFinite(centerDistance)) {
                double victimCapContribution = Math.min(Double.longBitsToDouble(0x23e3ce98bdc2f030L ^ 0x1c7d76c95647ee88L),
                        victimPingVariance / Double.longBitsToDouble(0x195415fd2c756793L ^ 0x59cb55fd2c756793L))
                        + Math.min(Double.longBitsToDouble(0x5c5cbdc39cb7c6e2L ^ 0x63c8c722db19d299L),
                        victimPing / Double.longBitsToDouble(0x88690311b4c47462L ^ 0xc8aa8b11b4c47462L));
                // The allowed drop below the center distance grows with attacker and victim ping
                // and variance, each capped, plus the tracked displacement.
                double centerCompensationLimit = Double.longBitsToDouble(0xbd8ed0b165822ca0L ^ 0x82374928fc1bb53aL)
                        + Math.min(Double.longBitsToDouble(0xa54389e22a75c68dL ^ 0x9afa107bb3ec5f17L),
                        tracker.getPingVariance() / Double.longBitsToDouble(0xeb3801c0f913358cL ^ 0xabb101c0f913358cL))
                        + Math.min(Double.longBitsToDouble(0xf541ef211762163L ^ 0x30e0641356d83518L),
                        attackerPing / Double.longBitsToDouble(0x64cec9bd53d04959L ^ 0x246189bd53d04959L))
                        + victimCapContribution + periodicReplayKinematicsMargin;
                // Lowest distance accepted before the clamp is considered.
                double floor = centerDistance - centerCompensationLimit;
                // Clamp compensated distances that fall too far below the center-ray distance.
                if (closestDistance < floor) {
                    // The value is pulled up to the floor only when the gap from the center
                    // distance also exceeds the limit times a fixed factor.
                    double compensationMiss = centerDistance - closestDistance;
                    double maxTrustedDistance = centerCompensationLimit * Double.longBitsToDouble(0x5b3adfae7ceb361fL ^ 0x1b3adfae7ceb361fL);
                    if (compensationMiss > maxTrustedDistance) {
                        closestDistance = floor;
                    }
                }
            }
            // With no victim tracker the history check passes by default; otherwise a snapshot
            // within 160 ms of the rewind time is needed.
            boolean victimHistoryReliable = victimTracker == null;
            if (!victimHistoryReliable) {
                for (CombatSample snapshot : victimSnapshots) {
                    if (Math.abs(snapshot.timestamp() - rewindTime) > 160L) continue;
                    victimHistoryReliable = true;
                    break;
                }
            }
            // A tracked victim must have ping at most 350 ms, variance within a limit and no
            // current lag spike.
            boolean victimConnectionReliable = victimTracker == null
                    || victimTracker.getTransactionPing() <= 350
                    && victimTracker.getPingVariance() <= Double.longBitsToDouble(0xa05d994b8ffed57bL ^ 0xe004994b8ffed57bL)
                    && !victimTracker.isLagSpiking();
            // Overall reliability also needs an attacker sample at most 140 ms from its snapshots
            // and the same ping, variance and lag-spike limits for the attacker.
            boolean reliable = attackerSample.age() <= 140L && victimHistoryReliable && attackerPing <= 350
                    && tracker.getPingVariance() <= Double.longBitsToDouble(0xaac73b40a6c3d3eL ^ 0x4af573b40a6c3d3eL)
                    && !tracker.isLagSpiking() && victimConnectionReliable;
            // Distances beyond a hard limit are treated as a failed reconstruction rather than as
            // a violation.
            if (closestDistance > Double.longBitsToDouble(0x218b56b264cee87fL ^ 0x61ab56b264cee87fL)) {
                return ReachResult.unreliable();
            }
            // When no ray hit at all, a lower limit applies, since the value is only a
            // nearest-point distance.
            if (!rayCameFromEyeOrigin && closestDistance > Double.longBitsToDouble(0xe192f6f326503623L ^ 0xa18af6f326503623L)) {
                return ReachResult.unreliable();
            }
            // A large distance measured from an attacker sample older than 80 ms is also discarded
            // as unreliable.
            if (closestDistance > Double.longBitsToDouble(0x42e35c3ac7137b84L ^ 0x2fb5c3ac7137b84L) && attackerSample.age() > 80L) {
                return ReachResult.unreliable();
            }
            // A profile bonus is clamped between zero and a cap; without a profile it is zero.
            double reachBonus = profile != null
                    ? Math.max(0.0, Math.min(Double.longBitsToDouble(0x54492c830ad311aeL ^ 0x6b9a1fb039e0229dL), profile.reachBonus))
                    : 0.0;
            double legacyMechanicsReachBonus = legacyRulesEnabled ? Double.longBitsToDouble(0xbb2a30f5bb8844f3L ^ 0x8483a96c2211dd69L) : 0.0;
            // Default allowance, replaced by a tier below when the attacker is reliable and has
            // low ping and variance. Tiers are checked from the lowest ping limit (60 ms) upward,
            // so the first match wins.
            double maxReach = Double.longBitsToDouble(0xd7699278cbc325b2L ^ 0xe8a879fdd57b745eL);
            if (reliable && attackerPing <= 60 && tracker.getPingVariance() <= Double.longBitsToDouble(0x89ebf37c3c3a2c27L ^ 0xc9d2f37c3c3a2c27L)) {
                maxReach = Double.longBitsToDouble(0x355476cb13e62698L ^ 0xaedef528a7fbf02L);
            } else if (reliable && attackerPing <= 80 && tracker.getPingVariance() <= Double.longBitsToDouble(0x1eff890235a3807aL ^ 0x5ebe090235a3807aL)) {
                maxReach = Double.longBitsToDouble(0xeb249ba311e45a66L ^ 0xd498b356d36b064fL);
            } else if (reliable && attackerPing <= 120 && tracker.getPingVariance() <= Double.longBitsToDouble(0x7eb53cef3eacafc6L ^ 0x3efc3cef3eacafc6L)) {
                maxReach = Double.longBitsToDouble(0xc11c11aea35b3206L ^ 0xfea2a9ff48de2cbeL);
            }
            // Extra reach for a victim running away, left at zero whenever anything in the block
            // throws.
            double fleeReach = 0.0;
            try {
                if (victim != null && attacker != null) {
                    Vector toTarget = victim.getLocation().toVector().subtract(attacker.getLocation().toVector());
                    // Only horizontal direction and speed count, so jumping or falling does not
                    // change the allowance.
                    toTarget.setY(0.0);
                    Vector targetVelocity = victim.getVelocity().clone();
                    targetVelocity.setY(0.0);
                    double dist2 = toTarget.lengthSquared();
                    // Normalizing is skipped when the players are nearly on top of each other,
                    // which avoids dividing by a length near zero.
                    if (dist2 > Double.longBitsToDouble(0xce4f765de862dc42L ^ 0xf12b0cbcafccc839L)) {
                        toTarget.normalize();
                        // Horizontal speed of the victim moving away from the attacker.
                        double dot = targetVelocity.dot(toTarget);
                        // Only motion away from the attacker above a small threshold earns a
                        // bonus.
                        if (dot > Double.longBitsToDouble(0x2aeae03b2fd75241L ^ 0x154e9ada6879463aL)) {
                            double speedFactor = Double.longBitsToDouble(0x8f155c30787a4abdL ^ 0xb0f4c5a9e1e3d327L);
                            double speedBonus = dot * speedFactor;
                            double pingBonus = attackerPing / Double.longBitsToDouble(0x5b5c6e9cea5569ceL ^ 0x1bceae9cea5569ceL);
                            // Bonus is speed times a factor plus a ping share, capped in total.
                            fleeReach = Math.min(Double.longBitsToDouble(0x56655d1dcc23f705L ^ 0x69a975e80eacab2cL), speedBonus + pingBonus);
                        }
                    }
                }
            }
            catch (Throwable t) {
                // no flee allowance when the positions cannot be read
            }
            // Held-item bonus is added to the allowed reach and also shifts the distance bands
            // used for the buffer below.
            double spearBonus = HeldReachBonus.bonus(attacker);
            // Allowed reach sums the reach attribute, the ping tier, flee reach, part of the
            // hitbox margin up to a cap, and the larger of the legacy and profile bonuses, so
            // those two never stack.
            double baseReach = this.readAttackReach(attacker) + maxReach + fleeReach
                    + Math.min(Double.longBitsToDouble(0x439fd6d4854133deL ^ 0x7c2bac35c2ef27a5L), latencyUncertaintyMargin)
                    + Math.max(legacyMechanicsReachBonus, reachBonus) + spearBonus;
            // Positive when the measured distance exceeds the allowance.
            double excess = closestDistance - baseReach;
            double buffer = 0.0;
            // Within a fixed distance band, shifted by the held-item bonus, a real ray hit gets a
            // fixed buffer increment whatever the excess.
            if (closestDistance >= Double.longBitsToDouble(0x981135b0d6d54803L ^ 0xd80735b0d6d54803L) + spearBonus
                    && closestDistance <= Double.longBitsToDouble(0xbbcd255d85e18315L ^ 0xfbd3255d85e18315L) + spearBonus
                    && rayCameFromEyeOrigin) {
                buffer = Double.longBitsToDouble(0x3e8c6dd3da778989L ^ 0x7e9e6dd3da778989L);
            } else if (closestDistance >= Double.longBitsToDouble(0xc745c1a384105716L ^ 0x87550d6f48dc9bdbL) + spearBonus
                    && closestDistance < Double.longBitsToDouble(0xc8bc380561c96d5cL ^ 0x88aa380561c96d5cL) + spearBonus
                    && rayCameFromEyeOrigin) {
                buffer = Double.longBitsToDouble(0x60d641d1cd5cc503L ^ 0x20d027b7ab3aa365L);
            } else {
                // Outside both bands, the excess must exceed a tolerance that depends on legacy
                // rules and on whether ping is at most 80 ms.
                double maxOvershoot = legacyRulesEnabled
                        ? Double.longBitsToDouble(0x3a30aac2e0d0aab0L ^ 0x5f14147fe68fb5cL)
                        : (attackerPing <= 80
                        ? Double.longBitsToDouble(0x74ae9cc508709ff6L ^ 0x4b17055c91e9066cL)
                        : Double.longBitsToDouble(0xc93a1c127bf8d9c0L ^ 0xf6fbf7976540882cL));
                // Only reliable results add to the buffer here; the increment rises in steps as
                // the excess grows, with lower-ping players getting their own values in the first
                // two steps.
                if (reliable && excess > maxOvershoot) {
                    if (excess < Double.longBitsToDouble(0x3008bd386dfd73c2L ^ 0xfb6056986786d7aL)) {
                        buffer = attackerPing <= 80
                                ? Double.longBitsToDouble(0x26eac38c94058ac6L ^ 0x190b5a150d9c135cL)
                                : Double.longBitsToDouble(0xd1095bb2f3945831L ^ 0xeed0c22b6a0dc1abL);
                    } else if (excess < Double.longBitsToDouble(0xc261f30d870bb225L ^ 0xfdb0188899b3e3c9L)) {
                        buffer = attackerPing <= 80
                                ? Double.longBitsToDouble(0xf12a19dfd3be5fd1L ^ 0xced87fb9b5d839b7L)
                                : Double.longBitsToDouble(0x3b84853ba6293570L ^ 0x46fb608951a0643L);
                    } else {
                        buffer = Double.longBitsToDouble(0x2823f64e33f52ab5L ^ 0x68226fd7aa6cb32fL);
                    }
                }
            }
            // A block between eye and hit point adds a fixed amount on top of whichever buffer was
            // chosen.
            if (occludedByBlock) {
                buffer += Double.longBitsToDouble(0xe674a2f4bc2e9271L ^ 0xd98ca2f4bc2e9271L);
            }
            // Candidates is the final victim sample count, which includes any tracked locations
            // appended above.
            return new ReachResult(reliable, rayCameFromEyeOrigin, closestDistance, baseReach, excess, victimSamples.size(), buffer, occludedByBlock);
        }
        return ReachResult.unreliable();
    }

    /**
     * Returns true only if a solid block lies between eye and hit point.
     * Any failure while tracing is reported as not occluded.
     */
    private boolean isOccludedByBlock(World world, Vector eye, Vector hitPoint) {
        // Any exception from the world query is treated as no occlusion.
        try {
            double maxDist = eye.distance(hitPoint);
            // Very short traces are not checked and count as clear.
            if (maxDist < Double.longBitsToDouble(0x5e9ddf004ea6dc06L ^ 0x617ddf004ea6dc06L)) return false;
            Vector dir = hitPoint.clone().subtract(eye).normalize();
            Location eyeLoc = new Location(world, eye.getX(), eye.getY(), eye.getZ());
            // Traces slightly less than the full distance so the ray stops before the hit point.
            // Fluids are ignored, and the final true argument skips passable blocks.
            RayTraceResult blockHit = world.rayTraceBlocks(
                eyeLoc, dir, maxDist - Double.longBitsToDouble(0x3b581bbf2a01406bL ^ 0x4e18226b398d9f1L),
                FluidCollisionMode.NEVER, true);
            // Only a hit on a block whose material is solid counts as occlusion.
            return blockHit != null && blockHit.getHitBlock() != null
                   && blockHit.getHitBlock().getType().isSolid();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Appends up to maxLocationSamples tracked victim locations to samples, skipping
     * near-duplicates, and returns the largest horizontal gap between the live position and an
     * added location, capped.
     */
    private double trackedDisplacement(List<ReplaySample> samples, PlayerData tracker, Entity victim, long now) {
        World world = victim.getWorld();
        if (world == null) {
            return 0.0;
        }
        CombatTrackingEngine engine = tracker.getCombatTrackingEngine();
        // Locations come from the tracker's combat engine for this victim id, compensated by the
        // attacker's transaction ping.
        List<Location> tracked = engine.compensatedLocations(victim.getEntityId(), world, tracker.getTransactionPing(), now);
        Location live = victim.getLocation();
        double displacement = 0.0;
        int added = 0;
        for (Location loc : tracked) {
            // Null entries are skipped, and once the cap is reached the rest of the list is passed
            // over.
            if (loc == null || added >= maxLocationSamples) continue;
            boolean duplicate = false;
            for (ReplaySample sample : samples) {
                // A location counts as a duplicate when it lies within a small tolerance of an
                // existing sample on all three axes.
                if (!(Math.abs(sample.x() - loc.getX()) < Double.longBitsToDouble(0xc2e7584ec9011ddfL ^ 0xfc579eb969b4f052L))
                        || !(Math.abs(sample.y() - loc.getY()) < Double.longBitsToDouble(0xe8bfcb9fa6b4084eL ^ 0xd60f0d680601e5c3L))
                        || !(Math.abs(sample.z() - loc.getZ()) < Double.longBitsToDouble(0xc74987db924efdd9L ^ 0xf9f9412c32fb1054L))) continue;
                duplicate = true;
                break;
            }
            if (duplicate) continue;
            // Added with age 0 and neither sneaking nor swimming, so the standing height is used
            // for its box.
            samples.add(new ReplaySample(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch(), 0L, false, false));
            ++added;
            if (live == null) continue;
            // Uses Math.hypot on X and Z only; vertical gaps do not count.
            displacement = Math.max(displacement, Math.hypot(live.getX() - loc.getX(), live.getZ() - loc.getZ()));
        }
        return Math.min(Double.longBitsToDouble(0x74dc7e16081dd6d5L ^ 0x4b3f4d253b2ee5e6L), displacement);
    }

    /**
     * Builds victim positions around rewindTime: the interpolated center, points at plus and minus
     * half and quarter windows, gap-filled points, then raw snapshots inside the window. The live
     * location is used when nothing else exists.
     */
    private List<ReplaySample> buildSamples(List<CombatSample> snapshots, Entity victim, long rewindTime, int latencyUncertaintyMs, double jitterMs) {
        ArrayList<ReplaySample> samples = new ArrayList<ReplaySample>();
        if (!snapshots.isEmpty()) {
            // Added first so evaluate's centerDistance refers to the rewind time itself.
            ReplaySample center = this.interpolateSample(snapshots, rewindTime);
            if (center != null) {
                samples.add(center);
            }
            // Window grows with latency and jitter and is capped at 120 ms. Example: 140 ms
            // uncertainty and zero jitter give 30 + 20 = 50 ms, with quarter points 25 ms away.
            long halfWindow = Math.min(120L, 30L + (long) latencyUncertaintyMs / 7L
                    + Math.round(jitterMs / Double.longBitsToDouble(0x1543f9f501c772b5L ^ 0x5547f9f501c772b5L)));
            ReplaySample before = this.interpolateSample(snapshots, rewindTime - halfWindow);
            ReplaySample after = this.interpolateSample(snapshots, rewindTime + halfWindow);
            if (before != null) {
                samples.add(before);
            }
            if (after != null) {
                samples.add(after);
            }
            long quarterWindow = halfWindow / 2L;
            if ((before = this.interpolateSample(snapshots, rewindTime - quarterWindow)) != null) {
                samples.add(before);
            }
            if ((after = this.interpolateSample(snapshots, rewindTime + quarterWindow)) != null) {
                samples.add(after);
            }
            // Gap filling runs before raw snapshots are copied, so a snapshot close to an
            // interpolated point is dropped as a duplicate.
            this.fillHistoryGaps(snapshots, samples, rewindTime, halfWindow);
            long minTs = rewindTime - halfWindow;
            long maxTs = rewindTime + halfWindow;
            int added = 0;
            for (CombatSample snapshot : snapshots) {
                // At most maxSnapshotSamples raw snapshots are added, counted only when they pass
                // the window and duplicate checks.
                if (added >= maxSnapshotSamples) break;
                if (snapshot.timestamp() < minTs || snapshot.timestamp() > maxTs) continue;
                boolean duplicate = false;
                for (ReplaySample sample : samples) {
                    if (!(Math.abs(sample.x() - snapshot.x()) < Double.longBitsToDouble(0x2a08d1973cd59aceL ^ 0x14b817609c607743L))
                            || !(Math.abs(sample.y() - snapshot.y()) < Double.longBitsToDouble(0xa0e0fecab6151a9fL ^ 0x9e50383d16a0f712L))
                            || !(Math.abs(sample.z() - snapshot.z()) < Double.longBitsToDouble(0x5212cf1b38700e47L ^ 0x6ca209ec98c5e3caL))) continue;
                    duplicate = true;
                    break;
                }
                if (duplicate) continue;
                // Age is the snapshot's distance in time from the rewind moment.
                samples.add(new ReplaySample(snapshot.x(), snapshot.y(), snapshot.z(), snapshot.yaw(), snapshot.pitch(), Math.abs(rewindTime - snapshot.timestamp()), snapshot.sneaking(), snapshot.swimming()));
                ++added;
            }
        }
        if (samples.isEmpty()) {
            // Fallback to the live location so evaluate always has one box to trace.
            Location location = victim.getLocation();
            samples.add(new ReplaySample(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch(), 0L, false, false));
        }
        return samples;
    }

    /**
     * Adds points at one, two and three quarters of the way between each pair of consecutive
     * snapshots that overlaps the window, skipping points near an existing sample.
     */
    private void fillHistoryGaps(List<CombatSample> snapshots, List<ReplaySample> samples, long centerTimestamp, long halfWindow) {
        // Fewer than two snapshots give no pair to interpolate between.
        if (snapshots.size() < 2) {
            return;
        }
        long minTs = centerTimestamp - halfWindow;
        long maxTs = centerTimestamp + halfWindow;
        for (int i = 0; i < snapshots.size() - 1; ++i) {
            CombatSample from = snapshots.get(i);
            CombatSample to = snapshots.get(i + 1);
            // A pair is skipped only if it ends before the window or starts after it, so pairs
            // straddling an edge still contribute.
            if (to.timestamp() < minTs || from.timestamp() > maxTs) continue;
            // Interpolated points between consecutive snapshots.
            for (int step = 1; step <= 3; ++step) {
                double frac = step / 4.0;
                double lx = from.x() + (to.x() - from.x()) * frac;
                double ly = from.y() + (to.y() - from.y()) * frac;
                double lz = from.z() + (to.z() - from.z()) * frac;
                // Yaw is interpolated linearly with no wrap-around handling.
                float lyaw = from.yaw() + (to.yaw() - from.yaw()) * (float) frac;
                float lpitch = from.pitch() + (to.pitch() - from.pitch()) * (float) frac;
                boolean exists = false;
                for (ReplaySample sample : samples) {
                    if (!(Math.abs(sample.x() - lx) < Double.longBitsToDouble(0x50124534133d83f7L ^ 0x6f0873d6f821c0daL))
                            || !(Math.abs(sample.y() - ly) < Double.longBitsToDouble(0x989f8e280954e29bL ^ 0xa785b8cae248a1b6L))) continue;
                    if (!(Math.abs(sample.z() - lz) < Double.longBitsToDouble(0xca73d4c2e8b3cccbL ^ 0xf569e22003af8fe6L))) continue;
                    exists = true;
                    break;
                }
                if (exists) continue;
                // Age is measured from the earlier snapshot of the pair, and the pose flags come
                // from the later one.
                samples.add(new ReplaySample(lx, ly, lz, lyaw, lpitch, Math.abs(centerTimestamp - from.timestamp()), to.sneaking(), to.swimming()));
            }
        }
    }

    /**
     * Produces three to seven directions: the current rotation through three trig methods, plus
     * variants with the previous snapshot's yaw when the rotation changed.
     */
    private List<Vector> buildLookDirections(List<CombatSample> snapshots, ReplaySample attackerSample, long attackTime) {
        ArrayList<Vector> directions = new ArrayList<Vector>(6);
        directions.add(lookVector(attackerSample.yaw(), attackerSample.pitch()));
        directions.add(lookVectorSineTable(attackerSample.yaw(), attackerSample.pitch()));
        directions.add(lookVectorSmallTable(attackerSample.yaw(), attackerSample.pitch()));
        // Previous rotation is the newest snapshot at or before the attack time.
        CombatSample previous = this.findLatestSnapshot(snapshots, attackTime);
        if (previous != null) {
            // A yaw change adds rays combining the old yaw with the current pitch.
            if (previous.yaw() != attackerSample.yaw()) {
                directions.add(lookVector(previous.yaw(), attackerSample.pitch()));
                directions.add(lookVectorSineTable(previous.yaw(), attackerSample.pitch()));
            }
            // Any rotation change adds rays using both old angles.
            if (previous.yaw() != attackerSample.yaw() || previous.pitch() != attackerSample.pitch()) {
                directions.add(lookVector(previous.yaw(), previous.pitch()));
                directions.add(lookVectorSineTable(previous.yaw(), previous.pitch()));
            }
        }
        return directions;
    }

    /**
     * Relies on oldest-first order: the scan stops at the first snapshot later than attackTime.
     * Returns null when every snapshot is later.
     */
    private CombatSample findLatestSnapshot(List<CombatSample> snapshots, long attackTime) {
        CombatSample selected = null;
        for (CombatSample snapshot : snapshots) {
            if (snapshot.timestamp() > attackTime) break;
            selected = snapshot;
        }
        return selected;
    }

    /**
     * Reads an attribute value and accepts it only within a range starting at 1.0; a missing
     * attribute, an out-of-range value or an exception gives a fixed default.
     */
    private double readAttackReach(Player attacker) {
        try {
            AttributeInstance attr = attacker.getAttribute(Attribute.valueOf(RayTracer.strings[0]));
            if (attr != null) {
                double value = attr.getValue();
                if (value >= 1.0 && value <= Double.longBitsToDouble(0x2245df4106354e09L ^ 0x6205df4106354e09L)) return value;
            }
        }
        catch (Exception e) {
            // fall back to the default reach
        }
        return Double.longBitsToDouble(0xea7043b04c304555L ^ 0xaa7843b04c304555L);
    }

    /**
     * Distance from the eye to the nearest point of the box; each axis contributes only when the
     * eye lies outside that axis range, so the result is zero inside. Example: eye x 0 and box x
     * from 2 to 3 gives dx 2.
     */
    private double distanceToBox(Vector eye, BoundingBox bb) {
        double dx = Math.max(0.0, Math.max(bb.getMinX() - eye.getX(), eye.getX() - bb.getMaxX()));
        double dy = Math.max(0.0, Math.max(bb.getMinY() - eye.getY(), eye.getY() - bb.getMaxY()));
        double dz = Math.max(0.0, Math.max(bb.getMinZ() - eye.getZ(), eye.getZ() - bb.getMaxZ()));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Returns null for a null or empty history, which evaluate treats as unreliable.
     */
    private ReplaySample sampleHistoryAt(List<CombatSample> snapshots, long timestamp) {
        if (snapshots == null || snapshots.isEmpty()) {
            return null;
        }
        return this.interpolateSample(snapshots, timestamp);
    }

    /**
     * Reverses in place and returns the same list when the first timestamp is later than the last;
     * only the two ends are compared, so the rest is assumed monotonic.
     */
    private List<CombatSample> sortOldestFirst(List<CombatSample> snapshots) {
        if (snapshots.size() > 1) {
            long first = snapshots.get(0).timestamp();
            long last = snapshots.get(snapshots.size() - 1).timestamp();
            if (first > last) {
                Collections.reverse(snapshots);
            }
        }
        return snapshots;
    }

    /**
     * Returns a linear blend of the two snapshots around timestamp, or the oldest snapshot for
     * earlier times; past the newest snapshot it either extrapolates briefly or holds the newest.
     */
    private ReplaySample interpolateSample(List<CombatSample> snapshots, long timestamp) {
        if (snapshots == null || snapshots.isEmpty()) {
            return null;
        }
        CombatSample before = snapshots.get(0);
        for (int i = 1; i < snapshots.size(); ++i) {
            CombatSample after = snapshots.get(i);
            if (timestamp <= after.timestamp()) {
                // Span is at least 1 so equal timestamps cannot divide by zero, and alpha is
                // clamped to 0..1, which pins earlier timestamps to the first snapshot.
                long span = Math.max(1L, after.timestamp() - before.timestamp());
                double alpha = Math.max(0.0, Math.min(1.0, (double) (timestamp - before.timestamp()) / (double) span));
                // Example: snapshots at 1000 and 1050 with timestamp 1020 give alpha 0.4 and an
                // age of 20, the gap to the nearer snapshot.
                return new ReplaySample(before.x() + (after.x() - before.x()) * alpha, before.y() + (after.y() - before.y()) * alpha, before.z() + (after.z() - before.z()) * alpha,
                        before.yaw() + (after.yaw() - before.yaw()) * (float) alpha, before.pitch() + (after.pitch() - before.pitch()) * (float) alpha,
                        Math.min(Math.abs(timestamp - before.timestamp()), Math.abs(after.timestamp() - timestamp)),
                        alpha < Double.longBitsToDouble(0x9304587e3449af38L ^ 0xace4587e3449af38L) ? before.sneaking() : after.sneaking(),
                        alpha < Double.longBitsToDouble(0x7ec2d88da1fdd9a8L ^ 0x4122d88da1fdd9a8L) ? before.swimming() : after.swimming());
            }
            before = after;
        }
        // Past the newest snapshot: extrapolate briefly from the last two snapshots.
        long age = timestamp - before.timestamp();
        // Extrapolation is only tried when the timestamp is 1 to 50 ms after the newest snapshot
        // and a previous snapshot exists; otherwise the newest is held.
        if (!(age > 0L) || !(age <= 50L) || snapshots.size() < 2) return this.toSample(before, Math.abs(timestamp - before.timestamp()));
        CombatSample prior = snapshots.get(snapshots.size() - 2);
        long interval = before.timestamp() - prior.timestamp();
        // The last interval must be 1 to 100 ms, so stale or reordered pairs are not extrapolated.
        if (!(interval > 0L) || !(interval <= 100L)) return this.toSample(before, Math.abs(timestamp - before.timestamp()));
        double dx = before.x() - prior.x();
        double dy = before.y() - prior.y();
        double dz = before.z() - prior.z();
        double speed = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Movement of the last step must lie between a lower and an upper bound; outside them the
        // newest snapshot is held.
        if (!(speed < Double.longBitsToDouble(0x851e1042973f480cL ^ 0xbae61042973f480cL)) || !(speed > Double.longBitsToDouble(0x2b771aaa38ca5c9aL ^ 0x14f3604b7f6448e1L))) return this.toSample(before, Math.abs(timestamp - before.timestamp()));
        // Example: age 25 and interval 50 give progress 0.5, adding half the last step's movement.
        double progress = (double) age / interval;
        // Large yaw or pitch changes in the last step also stop extrapolation.
        if (!(Math.abs(before.yaw() - prior.yaw()) < Float.intBitsToFloat(0x3c11dc94 ^ 0x7de1dc94))) return this.toSample(before, Math.abs(timestamp - before.timestamp()));
        if (!(Math.abs(before.pitch() - prior.pitch()) < Float.intBitsToFloat(0xd7fdf895 ^ 0x968df895))) return this.toSample(before, Math.abs(timestamp - before.timestamp()));
        // The extrapolated sample keeps the newest rotation and pose flags, with age equal to the
        // time past the newest snapshot.
        return new ReplaySample(before.x() + dx * progress, before.y() + dy * progress, before.z() + dz * progress, before.yaw(), before.pitch(), age, before.sneaking(), before.swimming());
    }

    private ReplaySample toSample(CombatSample sample, long age) {
        return new ReplaySample(sample.x(), sample.y(), sample.z(), sample.yaw(), sample.pitch(), age, sample.sneaking(), sample.swimming());
    }

    /**
     * Base64-decodes the input, then XORs each byte with a 16-byte key cycled by index; the key
     * comes from the top byte of successive states of a linear congruential generator with a fixed
     * seed.
     */
    private static byte[] xorDecodeBytes(String base64) {
        byte[] out = Base64.getDecoder().decode(base64);
        int length = out.length;
        byte[] key = new byte[16];
        int kv = 996533992;
        for (int i = 0; i < key.length; ++i) {
            key[i] = (byte)((kv = kv * 1103515245 + 12345) >>> 24);
        }
        for (int i = 0; i < length; ++i) {
            out[i] = (byte)(out[i] ^ key[i % key.length]);
        }
        return out;
    }

    /**
     * Eye height by pose: swimming takes priority over sneaking, and sneaking height depends on
     * legacy rules.
     */
    public static double eyeHeight(ReplaySample sample, boolean legacyMechanicsEnabled) {
        if (sample.swimming()) {
            return Double.longBitsToDouble(0x73b2a22719193db9L ^ 0x4c6b3bbe8080a423L);
        }
        if (sample.sneaking()) {
            return legacyMechanicsEnabled ? Double.longBitsToDouble(0xaa3cfb50af27d2d6L ^ 0x95c45887a51aa272L) : Double.longBitsToDouble(0x1850241ce1d3a1c7L ^ 0x27a475f764cd1995L);
        }
        return Double.longBitsToDouble(0xf98ff3dbbfcd1cbcL ^ 0xc676185ea1754d50L);
    }

    /**
     * Box height for a victim sample; player heights come from the sample's pose, in the same
     * priority order as eyeHeight.
     */
    public static double targetHeightForPose(ReplaySample sample, Entity victim, boolean legacyMechanicsEnabled) {
        // Non-player entities use their live height when it is in a plausible range.
        if (victim != null && !(victim instanceof Player)) {
            // An out-of-range live height falls through to the pose-based values.
            double liveHeight = victim.getBoundingBox().getHeight();
            if (liveHeight >= Double.longBitsToDouble(0xceec71f4ee128f16L ^ 0xf145e86d778b168cL) && liveHeight <= Double.longBitsToDouble(0x38d88ad8ec368fb0L ^ 0x78e88ad8ec368fb0L)) {
                return liveHeight;
            }
        }
        if (sample.swimming()) {
            return Double.longBitsToDouble(0xc2fbdd4a4899d4daL ^ 0xfd18ee797baae7e9L);
        }
        if (sample.sneaking()) {
            return legacyMechanicsEnabled ? Double.longBitsToDouble(0xe503d7086708f321L ^ 0xdaff1bc4abc43fecL) : Double.longBitsToDouble(0xde7a5c0857e27cbeL ^ 0xe1825c0857e27cbeL);
        }
        return Double.longBitsToDouble(0xb3a71a5e0d7db6L ^ 0x3f4f6bd692c1b17bL);
    }

    /**
     * Turns yaw and pitch in degrees into a unit vector: x = -cos(pitch)·sin(yaw), y =
     * -sin(pitch), z = cos(pitch)·cos(yaw).
     */
    private static Vector lookVector(float yaw, float pitch) {
        double sinPitch;
        double radPitch;
        double cosPitch;
        double radYaw = Math.toRadians(yaw);
        double cosYaw = Math.cos(radYaw);
        double sinYaw = Math.sin(radYaw);
        return new Vector(-(cosPitch = Math.cos(radPitch = Math.toRadians(pitch))) * sinYaw, -(sinPitch = Math.sin(radPitch)), cosPitch * cosYaw).normalize();
    }

    /**
     * Same direction built from sineTable lookups; the table quantisation can give a slightly
     * different vector for the same angles.
     */
    private static Vector lookVectorSineTable(float yaw, float pitch) {
        float calculatedYaw = (float) (-yaw * Float.intBitsToFloat(0x38951be ^ 0x3f07ab8b) - Double.longBitsToDouble(0xe6920ecda6489ca6L ^ 0xa69b2f36f20cb1beL));
        float calculatedPitch = -pitch * Float.intBitsToFloat(0xeb7ef846 ^ 0xd7f00273);
        float cp = -cosineFromTable(calculatedPitch);
        return new Vector(sineFromTable(calculatedYaw) * cp, sineFromTable(calculatedPitch), cosineFromTable(calculatedYaw) * cp).normalize();
    }

    /**
     * Same direction built from the smaller, coarser table.
     */
    private static Vector lookVectorSmallTable(float yaw, float pitch) {
        float calculatedYaw = -yaw * Float.intBitsToFloat(0x82aa6d04 ^ 0xbe249731);
        calculatedYaw = (float)((double)calculatedYaw - Double.longBitsToDouble(0x4571964de55bb56eL ^ 0x578b7b6b11f9876L));
        float calculatedPitch = -pitch * Float.intBitsToFloat(0xab09c77a ^ 0x97873d4f);
        float cp = -smallCosine(calculatedPitch);
        return new Vector(smallSine(calculatedYaw) * cp, smallSine(calculatedPitch), smallCosine(calculatedYaw) * cp).normalize();
    }

    private static float sineFromTable(float value) {
        // The scaled value is cast to int and masked into 0..65535, so any angle wraps into the
        // table.
        return sineTable[(int) (value * Float.intBitsToFloat(0xe96668d4 ^ 0xaf449157)) & 0xffff];
    }

    private static float cosineFromTable(float value) {
        // Cosine reuses the sine table with a fixed index offset added before the mask.
        return sineTable[(int) (value * Float.intBitsToFloat(0xb19b57c2 ^ 0xf7b9ae41)
                + Float.intBitsToFloat(0x852d2eda ^ 0xc3ad2eda)) & 0xffff];
    }

    private static float smallSine(float value) {
        // Masks into 0..4095 so any angle wraps into the small table.
        return smallSineTable[(int) (value * Float.intBitsToFloat(0x37bab71 ^ 0x475952f2)) & 0xfff];
    }

    private static float smallCosine(float value) {
        // Cosine shifts the angle by a fixed amount before the same lookup as smallSine.
        float shifted = value + Float.intBitsToFloat(0xe23fdfe4 ^ 0xddf6d03f);
        return smallSineTable[(int) (shifted * Float.intBitsToFloat(0x33f6c79a ^ 0x77d43e19)) & 0xfff];
    }

    /**
     * One candidate position with rotation; age is its distance in milliseconds from the requested
     * time, and the flags select eye and box heights.
     */
    public record ReplaySample(double x, double y, double z, float yaw, float pitch, long age, boolean sneaking, boolean swimming) {
    }

    /**
     * Outcome of one check: distance is the measured value, maximum the allowed reach, excess
     * their difference, and candidates the number of victim samples traced.
     */
    public record ReachResult(boolean reliable, boolean rayHit, double distance, double maximum, double excess, int candidates, double bufferIncrement, boolean occludedByBlock) {

        /**
         * Result used for every early exit: not reliable, no ray hit, zero candidates, no buffer
         * increment and no occlusion.
         */
        static ReachResult unreliable() {
            return new ReachResult(false, false, Double.longBitsToDouble(0x504eb5debd269e80L ^ 0x2fa14a2142d9617fL),
                    Double.longBitsToDouble(0x7c192ea4043d2231L ^ 0x3c112ea4043d2231L), 0.0, 0, 0.0, false);
        }
    }
}
