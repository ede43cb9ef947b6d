/*
 * Brancher that stores a fixed modern-input flag; the no-argument constructor sets it to true.
 */
package anticheat;

public final class InputBrancher implements Brancher {

    private final boolean modernInput;

    public InputBrancher(boolean modernInput) {
        this.modernInput = modernInput;
    }

    public InputBrancher() {
        this(true);
    }
}
