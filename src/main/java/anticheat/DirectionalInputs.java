package anticheat;

/**
 * Candidate forward and strafe key values (-1, 0, 1) for the directional brancher, the most
 * likely value first.
 *
 * When the client has declared its keys (known), a modern client's declaration is taken as the
 * input; a declared key can still be stale (stuck) when the release has not been seen yet, so 0
 * stays as a second candidate behind a non-zero key. A declaration from an older client is only
 * a preference: it goes first and the other two values follow. With nothing declared all three
 * values are tried.
 */
public final class DirectionalInputs {

    private static final int[] NONE_FIRST = {0, 1, -1};
    private static final int[] FORWARD_FIRST = {1, 0, -1};

    private DirectionalInputs() {
    }

    /** Forward key candidates; undeclared, walking forward is tried first. */
    public static int[] forwardsStuckAware(boolean known, int preferred, boolean modern) {
        return candidates(known, preferred, modern, FORWARD_FIRST);
    }

    /** Strafe key candidates; undeclared, no strafe is tried first. */
    public static int[] strafesStuckAware(boolean known, int preferred, boolean modern) {
        return candidates(known, preferred, modern, NONE_FIRST);
    }

    private static int[] candidates(boolean known, int preferred, boolean modern, int[] unknownOrder) {
        if (!known) {
            return unknownOrder.clone();
        }
        int key = Integer.signum(preferred);
        if (modern) {
            return key == 0 ? new int[]{0} : new int[]{key, 0};
        }
        int[] out = new int[3];
        out[0] = key;
        int i = 1;
        for (int v : NONE_FIRST) {
            if (v != key) {
                out[i++] = v;
            }
        }
        return out;
    }
}
