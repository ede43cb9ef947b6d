package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.bukkit.entity.Player;

/**
 * Soft-evidence aim check. Fuses a plane score, a GCD residual score and a jerk score of the
 * recent yaw/pitch deltas into a session EWMA and raises an alert once the buffer is full.
 */
public final class AimSoftCheck extends Check {

    public AimSoftCheck(PlayerData data) { super(data); }

    @Override public String name()     {
        return strings[0];
    }
    @Override public String category() { return strings[1]; }
    @Override public EvidenceLevel evidence() { return EvidenceLevel.SOFT; }

    @Override
    public void onPostPrediction(PredictionResult result) {
        evaluateAim();
    }

    @Override
    public void onRotation(PredictionResult result) {
        evaluateAim();
    }

    private void evaluateAim() {
        if (data == null || plugin() == null) return;
        // Evaluation is gated per category and check name from the plugin configuration.
        if (!(plugin()).isCheckEnabled(strings[1], strings[0])) return;

        // Bedrock, lag-spiking and mobile players are not evaluated.
        if (data.isBedrockPlayer() || data.isLagSpiking() || data.isMobile()) return;

        // Flying: reset the session score and decay the buffer instead of scoring.
        Player _bailPlayer = player();
        if (_bailPlayer != null && _bailPlayer.isFlying()) {
            data.pushAimSoftSessionScore(0.0);
            data.decrementBuffer(strings[2], Double.longBitsToDouble(0x1d7a4e4534422612L ^ 0x22ac282352244074L));
            return;
        }

        // Scoring only runs outside teleport exemption, teleport settling and pending setbacks.
        if (!data.isTeleportExempt() && !data.isTeleportSettling() && !data.hasSetbackPending()) {
            long now = System.currentTimeMillis();
            // No attack and no entity interaction for 2.5 s: reset the session score and decay the buffer.
            if (now - data.getLastAttackTime() > 2500L) {
                long lastUseEntityTime = data.getLastUseEntityTime();
                long sinceUseEntity = now - lastUseEntityTime;
                if (sinceUseEntity > 2500L) {
                    double resetScore = 0.0;
                    data.pushAimSoftSessionScore(resetScore);
                    data.decrementBuffer(strings[2], Double.longBitsToDouble(0xba2c03777c89c15dL ^ 0x85fa65111aefa73bL));
                    return;
                }
            }
            List<Float> yaw = data.getRecentYawDeltas(24);
            List<Float> pit = data.getAlignedPitchDeltas();
            // Too few or missing samples return without touching the session score or the buffer,
            // so both stay as they were.
            if (yaw == null || pit == null) return;
            if (yaw.size() < 12 || pit.size() < 8) return;

            double composite  = AimModel.score(yaw, pit);
            double gcdScore   = gcdResidual(yaw);
            double jerkScore  = meanJerk(yaw);
            // Per-window score fed into the session EWMA.
            double thisScore = composite * Double.longBitsToDouble(0x6a76f8867597f33cL ^ 0x5592344ab95b3ff1L)
                             + gcdScore  * Double.longBitsToDouble(0xf9eec219c9e739c5L ^ 0xc6275b80507ea05fL)
                             + jerkScore * Double.longBitsToDouble(0xdbc1aa1d84672a0cL ^ 0xe402992eb754193fL);
            // The returned value is the updated EWMA; the zeros pushed on the bail paths pull it
            // down.
            double ewma = data.pushAimSoftSessionScore(thisScore);

            double combined = composite * Double.longBitsToDouble(0x33056d1436a0b74eL ^ 0xce4f48daf392ed4L) + ewma * Double.longBitsToDouble(0x2f75fb10ecaa8bbfL ^ 0x10a5fb10ecaa8bbfL)
                            + gcdScore * Double.longBitsToDouble(0x61e0a7f209079b3cL ^ 0x5e5e1fa3e2828584L)
                            + jerkScore * Double.longBitsToDouble(0xb6085227dbf90895L ^ 0x89bc28c69c571ceeL);
            // Capped at 1 from above only; the sum is not floored.
            double display = Math.min(1.0, combined);
            // Despite its name, bufInc is never added to the buffer; it only serves as the minimum
            // session EWMA in the gate below.
            double bufInc = Double.longBitsToDouble(0x6236acd8ee12f42cL ^ 0x5dd60f0fe42f8488L);
            if (display >= Double.longBitsToDouble(0x4f10d3111d697fd0L ^ 0x70f882fa9877c782L) && ewma >= bufInc) {
                double base = Double.longBitsToDouble(0xab845606a9b871e3L ^ 0x94623060cfde1785L);
                // The buffer increment grows linearly with how far the capped display score
                // exceeds a constant, on top of a fixed base.
                double bufPart = base + (display - Double.longBitsToDouble(0xdcecd511debb334aL ^ 0xe30484fa5ba58b18L)) * Double.longBitsToDouble(0xd3f623bf09daa93L ^ 0x4d3f623bf09daa93L);
                data.incrementBuffer(strings[2], bufPart);
                double cur = data.getBuffer(strings[2]);
                double fireThr = Double.longBitsToDouble(0x4be6fa83807cbdceL ^ 0xbfcfa83807cbdceL);
                if (cur >= fireThr) {
                    (plugin()).sendAlert(player(), strings[2], String.format(strings[3], display, ewma, gcdScore, jerkScore), null);
                    // After an alert the buffer is overwritten with a constant rather than
                    // decremented.
                    data.setBuffer(strings[2], Double.longBitsToDouble(0x3d8084cefaced1fcL ^ 0x7d8884cefaced1fcL));
                }
                // Returning here skips the decay below, so a scoring window never both raises and
                // lowers the buffer.
                return;
            }
            // Decay when the fused score or the session EWMA stays below its threshold
            data.decrementBuffer(strings[2], Double.longBitsToDouble(0xd340e7bfa1a4dc9eL ^ 0xec87ed82d1070b94L));
            return;
        }

        // Teleport grace: reset the session score and decay the buffer instead of scoring.
        data.pushAimSoftSessionScore(0.0);
        data.decrementBuffer(strings[2], Double.longBitsToDouble(0x3959eb3e3c03a925L ^ 0x68f8d585a65cf43L));
    }

    /**
     * Combines the plane, GCD-residual and jerk scores of recorded yaw/pitch deltas into a value
     * in [0, 1]. Needs at least 10 samples of each; otherwise returns 0.
     */
    public static double scoreReplay(java.util.List<Float> yawDeltas, java.util.List<Float> pitchDeltas) {
        // Replay scoring needs 10 samples of each list, unlike the 12 yaw and 8 pitch of live
        // scoring, and uses no session EWMA or buffer.
        if (yawDeltas == null || pitchDeltas == null || yawDeltas.size() < 10 || pitchDeltas.size() < 10) return 0.0;
        double plane = AimModel.score(yawDeltas, pitchDeltas);
        double gcd   = gcdResidual(yawDeltas);
        double jerk  = meanJerk(yawDeltas);
        double c = plane * Double.longBitsToDouble(0x140f69dcf95f56efL ^ 0x2be90fba9f393089L)
                 + gcd   * Double.longBitsToDouble(0xaaa042f423464868L ^ 0x956748c953e59f62L)
                 + jerk  * Double.longBitsToDouble(0x8dcd4b988ef1904dL ^ 0xb273f3c965748ef5L);
        return Math.min(1.0, c);
    }

    /**
     * Estimates the smallest yaw step from the GCDs of consecutive yaw deltas, then scores how
     * closely the first deltas sit on multiples of that step. A tight staircase scores high.
     */
    private static double gcdResidual(java.util.List<Float> yaw) {
        if (yaw == null || yaw.size() < 8) return 0.0;
        double gcd = 0.0; int count = 0;
        for (int i = 0; i < yaw.size() - 1 && i < 20; i++) {
            float da = yaw.get(i), db = yaw.get(i + 1);
            float _tol = Float.intBitsToFloat(0x7f6ddd4e ^ 0x42211183);
            // The signed comparison also skips every pair with a negative delta.
            if (da < _tol || db < _tol) continue;
            double d = SensitivityUtils.gcdFromDeltas(da, db);
            if (d > Double.longBitsToDouble(0xf810960739c240b1L ^ 0xc70aa0e5d2de039cL)) {
                // Keeps the smallest GCD seen among pairs above the floor.
                gcd = gcd == 0.0 ? d : Math.min(gcd, d);
                count++;
            }
        }
        // At least four usable pairs are needed before the step estimate is trusted.
        if (count < 4 || gcd <= Double.longBitsToDouble(0xdde73000918158c3L ^ 0xe2fd06e27a9d1beeL)) return 0.0;
        // Normalized distance of each delta to the nearest multiple of the step; small on a staircase.
        double residualSum = 0.0; int samples = 0;
        for (int i = 0; i < Math.min(16, yaw.size()); i++) {
            float da = yaw.get(i);
            if (da < Float.intBitsToFloat(0x175324a3 ^ 0x2a1fe86e)) continue;
            double mod = da % gcd;
            // Each term lies in [0, 0.5]; for example, step 0.15 and delta 0.47 give mod 0.02 and
            // a residual of about 0.133.
            residualSum += Math.min(mod, gcd - mod) / gcd;
            samples++;
        }
        if (samples < 4) return 0.0;
        double meanResidual = residualSum / samples;
        double rVal = Double.longBitsToDouble(0x463f1b9356e40387L ^ 0x798b6172114a17fcL) - meanResidual;
        // The result is clamped to [0, 1].
        return Math.max(0.0, Math.min(1.0, rVal * Double.longBitsToDouble(0x2e33dd5113503fadL ^ 0x6e13dd5113503fadL)));
    }

    /**
     * Mean absolute second difference (jerk) of the first yaw deltas. Smooth rotation has a low
     * mean and scores higher; a mean at or above the ceiling scores 0.
     */
    private static double meanJerk(java.util.List<Float> yaw) {
        if (yaw == null || yaw.size() < 6) return 0.0;
        double jerkSum = 0.0; int n = 0;
        // Uses at most the first 20 deltas, giving up to 18 second differences; for deltas 1, 2, 4
        // the jerk is |(1-2) - (2-4)| = 1.
        for (int i = 0; i < yaw.size() - 2 && i < 18; i++) {
            double di  = yaw.get(i) - yaw.get(i + 1);
            double di1 = yaw.get(i + 1) - yaw.get(i + 2);
            jerkSum += Math.abs(di - di1);
            n++;
        }
        if (n == 0) return 0.0;
        double mean = jerkSum / n;
        // Only a mean jerk below the smoothness ceiling counts as evidence.
        if (!(mean < Double.longBitsToDouble(0xf55111057ed9e0c6L ^ 0xca9222364dead3f5L))) return 0.0;
        // Score rises linearly as the mean jerk drops below the ceiling.
        return Math.min(1.0, (Double.longBitsToDouble(0x5547845f81ee1592L ^ 0x6a84b76cb2dd26a1L) - mean) * Double.longBitsToDouble(0x8a863fe648763859L ^ 0xca963fe648763859L));
    }

    private static final String[] strings;
    static {
        byte[][] k_s = {
            decodeString("+pl02/s1601f"), decodeString("+J902Oky"),
            decodeString("2pl0+/s1601f"), decodeString("6J9/zqU28FFNXNMzdiDAeOiVfYetaLBYC1DIOzc1gyOpljnd6yK/GwUH2XY8bdRmptU3iO5v")
        };
        String[] t_s = new String[k_s.length];
        // The decoded bytes are read as UTF-8; strings[3] must be a format taking four doubles.
        for (int i = 0; i < t_s.length; i++) t_s[i] = new String(k_s[i], StandardCharsets.UTF_8);
        strings = t_s;
    }
    private static byte[] decodeString(String s_str) {
        byte[] enc = Base64.getDecoder().decode(s_str);
        int len = enc.length; byte[] key = new byte[16];
        int seed = 653090413;
        // The key comes from a fixed seed, so it is the same on every load; int overflow wraps,
        // and each key byte is the top byte of the state.
        for (int i = 0; i < 16; i++) { seed = seed * 1103515245 + 12345; key[i] = (byte)(seed >>> 24); }
        // The 16-byte key repeats for inputs longer than 16 bytes.
        for (int i = 0; i < len; i++) enc[i] ^= key[i % 16];
        return enc;
    }
}
