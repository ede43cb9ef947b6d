/*
 * Adds candidate yaw states. Normally this is one copy at the context's base yaw, or at the
 * state's own yaw when there is no context. When the context allows more than one candidate and
 * the from-location's yaw is at least a fixed threshold away from the base yaw after wrapping, it
 * adds two copies instead: base yaw first, then from-yaw. maxYawCandidates works only as a switch
 * here, since any value above one gives exactly two candidates.
 */
package anticheat;

import java.util.List;

public final class YawCandidateBranch implements BranchStrategy {

    @Override
    public void branch(BranchContext ctx, PlayerState currentState, List<PlayerState> output) {
        if (currentState == null) {
            return;
        }

        if (output == null) {
            return;
        }

        float playerYaw;
        if (ctx != null) {
            playerYaw = ctx.baseYaw;
        } else {
            playerYaw = currentState.yaw;
        }

        float candidateYaw = playerYaw;
        int perYawCandidates;
        if (ctx != null) {
            // Clamped to at least 1, so a zero from a context that was never reset still means one
            // candidate.
            perYawCandidates = Math.max(1, ctx.maxYawCandidates);
        } else {
            perYawCandidates = 2;
        }

        int maxCandidates = perYawCandidates;
        if (ctx != null && ctx.from != null) {
            if (maxCandidates > 1) {
                // The raw difference passes through wrapYaw before its magnitude is taken and
                // compared with the threshold; below it, the two yaws are treated as one heading.
                float yawDelta = Math.abs(wrapYaw(ctx.from.getYaw() - candidateYaw));
                if (yawDelta < Float.intBitsToFloat(0xf8af2281 ^ 0xc7af2281)) {
                    // Fall through to default branch below
                } else {
                    PlayerState primaryCandidate = new PlayerState();
                    primaryCandidate.copyFrom(currentState);
                    primaryCandidate.yaw = candidateYaw;
                    output.add(primaryCandidate);

                    PlayerState secondaryCandidate = new PlayerState();
                    secondaryCandidate.copyFrom(currentState);
                    // The second candidate takes the yaw stored on the from-location, giving the
                    // search a second heading to test.
                    float alternateYaw = ctx.from.getYaw();
                    secondaryCandidate.yaw = alternateYaw;
                    output.add(secondaryCandidate);
                    return;
                }
            }
        }

        // Reached when there is no context or from-location, when the limit is 1, or when the yaw
        // difference is under the threshold.
        PlayerState singleCandidate = new PlayerState();
        singleCandidate.copyFrom(currentState);
        singleCandidate.yaw = candidateYaw;
        output.add(singleCandidate);
    }

    /**
     * Reduces the value with a float remainder, which keeps the input's sign. It then shifts the
     * result down when it is at or above an upper bound, and up when it is below a lower bound.
     */
    private static float wrapYaw(float value) {
        float wrapped = value % Float.intBitsToFloat(0x72ab937e ^ 0x311f937e);
        float normalized = wrapped;
        if (normalized >= Float.intBitsToFloat(0xa44700b9 ^ 0xe77300b9)) {
            normalized -= Float.intBitsToFloat(0xeeb0478a ^ 0xad04478a);
        }
        float afterUpperBound = normalized;
        float lowerBound = Float.intBitsToFloat(0x790688c3 ^ 0xba3288c3);
        if (afterUpperBound < lowerBound) {
            float pending = normalized;
            normalized = pending + Float.intBitsToFloat(0xb875285b ^ 0xfbc1285b);
        }
        return normalized;
    }
}
