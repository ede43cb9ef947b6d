/*
 * Keeps a sliding window of recent client movement frames, each holding a client-reported delta
 * with its tick index and transaction number. push appends a frame and evicts the oldest once the
 * window grows past its cap. get counts back from the newest frame, and latest returns the newest
 * frame or null when the window is empty.
 */
package anticheat;

import java.util.ArrayDeque;
import java.util.Iterator;

/** Bounded history of recent movement frames, oldest dropped first. */
public final class FrameHistory {
    /**
     * Cap on retained frames, so the ninth push evicts the first.
     */
    private static final int MAX_FRAMES = 8;

    public static final class Frame {
        public final double clientDx;
        public final double clientDy;
        public final double clientDz;
        public final int tickIndex;
        public final long transaction;

        public Frame(double clientDx, double clientDy, double clientDz, int tickIndex, long transaction) {
            this.clientDx = clientDx;
            this.clientDy = clientDy;
            this.clientDz = clientDz;
            this.tickIndex = tickIndex;
            this.transaction = transaction;
        }
    }

    private final ArrayDeque<Frame> frames = new ArrayDeque<>();

    public void push(double clientDx, double clientDy, double clientDz, int tickIndex, long transaction) {
        frames.addLast(new Frame(clientDx, clientDy, clientDz, tickIndex, transaction));
        while (frames.size() > MAX_FRAMES) {
            frames.pollFirst();
        }
    }

    public Frame get(int ticksBack) {
        if (frames.isEmpty() || ticksBack < 0) {
            return null;
        }
        // ticksBack 0 maps to the newest frame. With 8 frames, ticksBack 7 gives index 0 (the
        // oldest) and ticksBack 8 gives -1, so the result is null.
        int index = frames.size() - 1 - ticksBack;
        if (index < 0) {
            return null;
        }
        // ArrayDeque has no indexed access, so the deque is walked from its head (oldest first)
        // while counting up to index.
        int i = 0;
        Iterator<Frame> iterator = frames.iterator();
        while (iterator.hasNext()) {
            Frame frame = iterator.next();
            if (i == index) {
                return frame;
            }
            i++;
        }
        return null;
    }

    public Frame latest() {
        return frames.isEmpty() ? null : frames.peekLast();
    }

    public int size() {
        return frames.size();
    }

    public void clear() {
        frames.clear();
    }
}
