/*
 * Bounded history of state copies, oldest first, that can hand back the state from a given number
 * of pushes ago.
 */
package anticheat;

import java.util.ArrayDeque;

public final class StateRewindBuffer {
    private static final int MAX_HISTORY = 32;
    private final ArrayDeque<PlayerState2> frames = new ArrayDeque<PlayerState2>();

    /**
     * Null or uninitialized states are ignored; others are copied in, and the oldest are dropped
     * beyond 32.
     */
    public void push(PlayerState2 state) {
        if (state == null || !state.initialized) {
            return;
        }
        this.frames.addLast(state.copy());
        while (this.frames.size() > 32) {
            this.frames.pollFirst();
        }
    }

    public PlayerState2 rewind(int ticksBack) {
        if (this.frames.isEmpty()) {
            return null;
        }
        // Counts back from the newest and clamps: with 10 frames, ticksBack 3 gives index 6, a
        // negative value gives the newest, and 50 gives the oldest at index 0.
        int targetIndex = Math.max(0, this.frames.size() - 1 - Math.max(0, ticksBack));
        int index = 0;
        for (Object frameObject : this.frames) {
            PlayerState2 frame = (PlayerState2)frameObject;
            if (index == targetIndex) {
                return frame.copy();
            }
            ++index;
        }
        return this.frames.peekLast() == null ? null : this.frames.peekLast().copy();
    }

    public PlayerState2 latest() {
        return this.frames.isEmpty() ? null : this.frames.peekLast().copy();
    }

    public int size() {
        return this.frames.size();
    }

    public void clear() {
        this.frames.clear();
    }
}
