package anticheat;

import java.util.Locale;

import org.bukkit.entity.Player;

/**
 * Confidence gate in front of punishment (PunishmentGate adds the hypothesis reasoning on top).
 * A flag is suppressed while the player is exempt from the check or its category, while a
 * teleport settles, or, for movement checks, when the last movement prediction ran without
 * knowing the blocks around the player. Otherwise its confidence is weighed (lag spikes and soft
 * evidence lower it, recent violations raise it, a trusted player lowers it) and the flag passes
 * when enough remains.
 */
public final class CheckEvaluator {

    /** Least confidence with which a flag passes. */
    private static final double PASS_SCORE = 0.5;

    private CheckEvaluator() {
    }

    /**
     * Weighs a flag of {@code category}/{@code check} with detail {@code info}, raised with
     * {@code baseConfidence} (0 to 1).
     */
    public static Evaluation evaluate(Player player, PlayerData data, String category, String check,
                                      String info, double baseConfidence) {
        double score = Double.isFinite(baseConfidence) ? clamp(baseConfidence) : 0.0;
        if (player != null) {
            if (check != null && ExemptionManager.isCheckExempt(player.getUniqueId(), check)) {
                return Evaluation.suppress(score, ProtectionDomain.NONE, "check exemption");
            }
            if (ExemptionManager.isPlayerExempt(player.getUniqueId(), exemptionCategory(category))) {
                return Evaluation.suppress(score, ProtectionDomain.NONE, "category exemption");
            }
        }
        if (data == null) {
            return score >= PASS_SCORE ? Evaluation.pass(score, ProtectionDomain.NONE)
                    : Evaluation.suppress(score, ProtectionDomain.NONE, "low confidence: " + info);
        }
        ProtectionDomain domain = ProtectionDomain.NONE;
        if (category != null && "movement".equals(category.toLowerCase(Locale.ROOT))) {
            PredictionResult last = data.lastTickContext();
            if (last != null && !last.worldKnown()) {
                domain = ProtectionDomain.UNKNOWN_WORLD;
            }
        }
        if (data.isTeleportExempt()) {
            return Evaluation.suppress(score, domain, "teleport");
        }
        if (domain == ProtectionDomain.UNKNOWN_WORLD) {
            return Evaluation.suppress(score, domain, "unknown world");
        }
        if (data.isLagSpiking()) {
            score *= 0.6;
        }
        CheckRegistry.CheckDefinition definition = CheckRegistry.definitionFor(category, check);
        if (definition != null && EvidenceLevel.SOFT.name().equalsIgnoreCase(definition.evidence())) {
            score *= 0.85;
        }
        score += Math.min(0.15, Math.max(0, data.getRecentViolationCount()) * 0.03);
        score *= 1.0 - 0.2 * clamp(data.getTrustScore());
        score = clamp(score);
        return score >= PASS_SCORE ? Evaluation.pass(score, domain)
                : Evaluation.suppress(score, domain, "low confidence: " + info);
    }

    /** The exemption category of a check category; ALL (only a full exemption) for the others. */
    private static ExemptionManager.ExemptionCategory exemptionCategory(String category) {
        if (category == null) return ExemptionManager.ExemptionCategory.ALL;
        switch (category.toLowerCase(Locale.ROOT)) {
            case "movement":
                return ExemptionManager.ExemptionCategory.MOVEMENT;
            case "combat":
                return ExemptionManager.ExemptionCategory.COMBAT;
            case "block":
                return ExemptionManager.ExemptionCategory.BLOCK;
            default:
                return ExemptionManager.ExemptionCategory.ALL;
        }
    }

    private static double clamp(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    /**
     * Outcome of the gate: whether the flag may go on to punishment, its weighed confidence, the
     * domain in which the movement prediction could not protect the move (NONE otherwise), and why
     * a suppressed flag was stopped (null when it passed).
     */
    public record Evaluation(boolean allow, double score, ProtectionDomain domain, String reason) {

        public static Evaluation pass(double score, ProtectionDomain domain) {
            return new Evaluation(true, score, domain, null);
        }

        public static Evaluation suppress(double score, ProtectionDomain domain, String reason) {
            return new Evaluation(false, score, domain, reason);
        }
    }
}
