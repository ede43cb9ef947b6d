// Stand-in server (stubs/): the movement keys a simulated client holds.
package standin;

import org.bukkit.Input;

/** An immutable set of held keys. */
final class StandinInput implements Input {
    static final StandinInput NONE = new StandinInput(false, false, false, false, false, false);
    private final boolean forward;
    private final boolean backward;
    private final boolean left;
    private final boolean right;
    private final boolean sneak;
    private final boolean sprint;

    StandinInput(boolean forward, boolean backward, boolean left, boolean right, boolean sneak, boolean sprint) {
        this.forward = forward;
        this.backward = backward;
        this.left = left;
        this.right = right;
        this.sneak = sneak;
        this.sprint = sprint;
    }

    StandinInput withSneak(boolean s) {
        return new StandinInput(forward, backward, left, right, s, sprint);
    }

    StandinInput withSprint(boolean s) {
        return new StandinInput(forward, backward, left, right, sneak, s);
    }

    @Override
    public boolean isForward() {
        return forward;
    }

    @Override
    public boolean isBackward() {
        return backward;
    }

    @Override
    public boolean isLeft() {
        return left;
    }

    @Override
    public boolean isRight() {
        return right;
    }

    @Override
    public boolean isSneak() {
        return sneak;
    }

    @Override
    public boolean isSprint() {
        return sprint;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinInput i && i.forward == forward && i.backward == backward && i.left == left
                && i.right == right && i.sneak == sneak && i.sprint == sprint;
    }

    @Override
    public int hashCode() {
        return (forward ? 1 : 0) | (backward ? 2 : 0) | (left ? 4 : 0) | (right ? 8 : 0) | (sneak ? 16 : 0)
                | (sprint ? 32 : 0);
    }

    @Override
    public String toString() {
        return "Input{forward=" + forward + ",backward=" + backward + ",left=" + left + ",right=" + right + ",sneak="
                + sneak + ",sprint=" + sprint + "}";
    }
}
