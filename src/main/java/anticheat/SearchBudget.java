package anticheat;

/**
 * hard cost caps for the search engine.
 *
 */
public final class SearchBudget {
    private final int maxCandidates;
    private final int maxDepth;
    private final long deadlineNanos;

    public SearchBudget(int maxCandidates, int maxDepth, long deadlineNanos) {
        this.maxCandidates = Math.max(1, maxCandidates);
        this.maxDepth = Math.max(1, maxDepth);
        this.deadlineNanos = deadlineNanos;
    }

    /** default budget with a ~50µs deadline from now. */
    public static SearchBudget of(int maxCandidates) {
        return new SearchBudget(maxCandidates, 4, System.nanoTime() + 50_000L);
    }

    /** budget with no deadline. */
    public static SearchBudget unlimited() {
        return new SearchBudget(96, 8, Long.MAX_VALUE);
    }

    public int maxCandidates() { return maxCandidates; }
    public int maxDepth() { return maxDepth; }

    public boolean expired() {
        return System.nanoTime() > deadlineNanos;
    }

    public int remainingCandidates(int already) {
        return Math.max(0, maxCandidates - already);
    }
}
