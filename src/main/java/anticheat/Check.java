package anticheat;

import com.alpha.ghostac.Main;

import org.bukkit.entity.Player;

/**
 * Base API for every check in the engine.
 *
 * <ul>
 *   <li>{@link #name()} — identifier of the check.
 *   <li>{@link #category()} — high-level family for grouping.
 *   <li>{@link #evidence()} — evidence rating of the check.
 *   <li>{@link #experimental()} — flag the check as experimental
 *       (default: false).
 * </ul>
 *
 * <p>All packet/event hook methods have empty default bodies so subclasses
 * override only the ones they need.
 */
public abstract class Check {

  /**
   * May be null; player() allows for that.
   */
  protected final PlayerData data;

  protected Check(PlayerData data) {
    this.data = data;
  }

  public abstract String name();

  public abstract String category();

  public abstract EvidenceLevel evidence();

  /** Default false. */
  public boolean experimental() {
    return false;
  }

  /** Runtime cost classification; {@link CheckTier#HEURISTIC} unless overridden. */
  public CheckTier tier() {
    // Overriding this also changes isLegacyMovementHeuristic, which is derived from it.
    return CheckTier.HEURISTIC;
  }

  /** True when this check's tier is {@link CheckTier#LEGACY}. */
  public boolean isLegacyMovementHeuristic() {
    return tier() == CheckTier.LEGACY;
  }

  /**
   * Convenience accessor for the bukkit Player attached to {@link #data}.
   * Returns null when no data is attached.
   */
  protected Player player() {
    // Callers must handle null when the check was built without player data.
    return data == null ? null : data.getPlayer();
  }

  /** Convenience accessor for the plugin singleton. */
  protected Main plugin() {
    return Main.getInstance();
  }

  /** Packet hook. */
  public void onPacket(PredictionResult ctx, PacketKind kind, Object wrapper) {}

  /** Post-prediction hook. */
  public void onPostPrediction(PredictionResult ctx) {}

  /** Rotation hook. */
  public void onRotation(PredictionResult ctx) {}

  /** Block place + break hooks. */
  public void onBlockPlace(PredictionResult ctx, Object wrapper) {}

  public void onBlockBreak(PredictionResult ctx, Object wrapper) {}
}
