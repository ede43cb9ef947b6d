/*
 * Holds an ordered list of Brancher instances and offers a factory that fills it with six standard
 * implementations in a fixed order.
 */
package anticheat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class BrancherEngine {
    /**
     * Each thread lazily gets its own scratch list, buffer and set, each with initial capacity 64,
     * so threads never share these collections.
     */
    private static final ThreadLocal<List<Object>> scratchObjects = ThreadLocal.withInitial(() -> new ArrayList<>(64));
    private static final ThreadLocal<List<Object>> scratchBuffer = ThreadLocal.withInitial(() -> new ArrayList<>(64));
    private static final ThreadLocal<Set<Long>> scratchLongSet = ThreadLocal.withInitial(() -> new HashSet<>(64));
    /**
     * Per-thread integer that starts at 48 for every thread.
     */
    private static final ThreadLocal<Integer> scratchCapacity = ThreadLocal.withInitial(() -> 48);

    private final List<Brancher> branchers = new ArrayList<>();
    private double epsilon = 1e-6;

    /**
     * Null arguments are dropped silently, while duplicates are kept and the order of addition is
     * preserved.
     */
    public void addBrancher(Brancher brancher) {
        if (brancher != null) {
            branchers.add(brancher);
        }
    }

    public static BrancherEngine createStandard(boolean modernInput) {
        BrancherEngine engine = new BrancherEngine();
        engine.addBrancher(new SimpleBrancher());
        engine.addBrancher(new InputBrancher(modernInput));
        engine.addBrancher(new BasicBrancher());
        engine.addBrancher(new TickBrancher());
        engine.addBrancher(new ChunkBrancher());
        engine.addBrancher(new FallbackBrancher());
        return engine;
    }
}
