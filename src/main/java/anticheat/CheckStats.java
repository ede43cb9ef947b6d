package anticheat;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Process-wide runtime stats for checks.
 *
 * <p>Two streams:
 *
 * <ul>
 *   <li><strong>Execution</strong>: how many times each check ran (so callers can divide alerts
 *       by executions to compute base rate).
 *   <li><strong>Alert</strong>: how many alerts each check produced.
 * </ul>
 *
 * <p>Every counter is an {@link AtomicLong}; these are diagnostic counters, not
 * decisioning state.
 */
public final class CheckStats {

  /**
   * Per-check counter bundle. {@code totalNanos} lets snapshots compute the average
   * execution cost.
   */
  private static final class CheckCounters {
    /**
     * Tier is fixed by whichever call first creates the counters; later calls with a different
     * tier do not change it.
     */
    final CheckTier tier;
    final AtomicLong executions = new AtomicLong();
    final AtomicLong alerts = new AtomicLong();
    final AtomicLong totalNanos = new AtomicLong();

    CheckCounters(CheckTier tier) {
      this.tier = tier;
    }
  }

  /** Immutable read-only snapshot of one check's counters. */
  public static final class CheckSnapshot {
    public final String name;
    public final CheckTier tier;
    public final long executions;
    public final long alerts;
    /**
     * Average per-check execution time in microseconds.
     * 0 if no executions have been recorded.
     */
    public final double avgExecutionMicros;

    private CheckSnapshot(String name, CheckTier tier, long executions, long alerts, double avgExecutionMicros) {
      this.name = name;
      this.tier = tier;
      this.executions = executions;
      this.alerts = alerts;
      this.avgExecutionMicros = avgExecutionMicros;
    }

    /** Convenience. Returns 0 when no executions have been recorded. */
    public double alertRate() {
      // For example, 3 alerts over 200 executions gives 0.015.
      if (executions == 0L) return 0.0;
      return (double) alerts / (double) executions;
    }
  }

  private CheckStats() {}

  /** Counters keyed by the lower-cased check name. */
  private static final Map<String, CheckCounters> stats = new ConcurrentHashMap<>();

  /** Agreement samples between the local verdict and the facade verdict. */
  private static final Map<String, ShadowCounters> shadowSamples = new ConcurrentHashMap<>();

  /**
   * Record the cost of one execution of {@code checkName} (in nanoseconds).
   */
  public static void recordExecution(String checkName, CheckTier tier, long durationNanos) {
    if (checkName == null) return;
    // This cache is keyed by the name as given, so "Speed" and "speed" get separate entries, but
    // both resolve through getOrCreate to the same normalized counters.
    CheckCounters c = executionStats.get(checkName);
    if (c == null) {
      synchronized (executionStats) {
        c = getOrCreate(checkName, tier);
        // A plain put is enough here: concurrent callers all receive the same instance from
        // getOrCreate, so whichever put wins stores the same object.
        executionStats.put(checkName, c);
      }
    }
    c.executions.incrementAndGet();
    c.totalNanos.addAndGet(durationNanos);
  }

  /** Record that a check produced an alert. Tolerant of null/unknown names. */
  public static void recordAlert(String checkName) {
    if (checkName == null) return;
    CheckCounters c = stats.get(normalize(checkName));
    if (c == null) {
      // An alert for a check that has never executed creates its counters with the HEURISTIC tier,
      // and that tier stays for later executions.
      c = getOrCreate(checkName, CheckTier.HEURISTIC);
    }
    c.alerts.incrementAndGet();
  }

  /** Records one facade shadow sample and whether both verdicts agreed. */
  public static void recordFacadeShadow(String checkName, boolean localVerdict, boolean facadeVerdict) {
    if (checkName == null) return;
    // The first lookup uses the raw name and only hits when the caller already passes a lower-case
    // name; otherwise the normalized key is tried.
    ShadowCounters sc = shadowSamples.get(checkName);
    if (sc == null) {
      String k = normalize(checkName);
      sc = shadowSamples.get(k);
      if (sc == null) {
        k = normalize(checkName);
        ShadowCounters created = new ShadowCounters();
        ShadowCounters raced = shadowSamples.putIfAbsent(k, created);
        sc = raced == null ? created : raced;
      }
    }
    sc.samples.incrementAndGet();
    if (localVerdict == facadeVerdict) sc.agreements.incrementAndGet();
  }

  public static ShadowSnapshot shadowSnapshot(String checkName) {
    // checkName must be non-null; normalize dereferences it.
    ShadowCounters sc = shadowSamples.get(normalize(checkName));
    if (sc == null) return null;
    return new ShadowSnapshot(sc.samples.get(), sc.agreements.get());
  }

  /** Returns a snapshot for one check, or null if no stats have been recorded for it. */
  public static CheckSnapshot snapshot(String checkName) {
    CheckCounters c = stats.get(normalize(checkName));
    if (c == null) return null;
    long ex = c.executions.get();
    // For example, 3,000,000 total nanos over 1,500 executions gives 3000 µs / 1500 = 2.0 µs.
    double avgMicros = ex == 0L ? 0.0 : (double) c.totalNanos.get() / 1000.0 / (double) ex;
    // The snapshot carries the name as passed in, while snapshotAll uses the lower-cased key.
    return new CheckSnapshot(checkName, c.tier, ex, c.alerts.get(), avgMicros);
  }

  /** Returns a copy of every recorded snapshot. */
  public static Map<String, CheckSnapshot> snapshotAll() {
    Map<String, CheckSnapshot> out = new ConcurrentHashMap<>();
    for (Map.Entry<String, CheckCounters> e : stats.entrySet()) {
      CheckCounters c = e.getValue();
      long ex = c.executions.get();
      double avgMicros = ex == 0L ? 0.0 : (double) c.totalNanos.get() / 1000.0 / (double) ex;
      out.put(e.getKey(), new CheckSnapshot(e.getKey(), c.tier, ex, c.alerts.get(), avgMicros));
    }
    return out;
  }

  /** Resets the check counters; shadow samples are kept. */
  public static void reset() {
    synchronized (executionStats) {
      stats.clear();
      // The cache must be cleared too, or it would keep handing out counters that are no longer in
      // stats.
      executionStats.clear();
    }
  }

  private static CheckCounters getOrCreate(String checkName, CheckTier tier) {
    String k = normalize(checkName);
    CheckCounters c = stats.get(k);
    if (c != null) return c;
    CheckCounters created = new CheckCounters(tier);
    CheckCounters raced = stats.putIfAbsent(k, created);
    return raced == null ? created : raced;
  }

  /**
   * Locale.ROOT keeps the key the same whatever the default locale is.
   */
  private static String normalize(String name) {
    return name.toLowerCase(java.util.Locale.ROOT);
  }

  /** Execution lookup cache keyed by the check name as given. */
  private static final Map<String, CheckCounters> executionStats = new ConcurrentHashMap<>();

  private static final class ShadowCounters {
    final AtomicLong samples = new AtomicLong();
    final AtomicLong agreements = new AtomicLong();
  }

  public static final class ShadowSnapshot {
    public final long samples;
    public final long agreements;
    private ShadowSnapshot(long samples, long agreements) {
      this.samples = samples;
      this.agreements = agreements;
    }
    public double agreementRate() {
      return samples == 0L ? 0.0 : (double) agreements / (double) samples;
    }
  }
}
