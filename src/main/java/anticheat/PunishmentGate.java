package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.entity.Player;

public final class PunishmentGate {
    private static final String[] strings;
    static {
        strings = new String[]{new String(decode35(""), StandardCharsets.UTF_8), new String(decode35(""), StandardCharsets.UTF_8), new String(decode35(""), StandardCharsets.UTF_8), new String(decode35(""), StandardCharsets.UTF_8), new String(decode35(""), StandardCharsets.UTF_8), new String(decode35(""), StandardCharsets.UTF_8), new String(decode35(""), StandardCharsets.UTF_8), new String(decode35(""), StandardCharsets.UTF_8), new String(decode35(""), StandardCharsets.UTF_8)};
    }
    private PunishmentGate() {
    }
    
    /**
     * Applies posterior hypothesis reasoning on top of the base evaluation.
     * A rejected hard check passes when the normal-movement hypothesis is unlikely;
     * an allowed non-hard check is suppressed when the ghost-block hypothesis is likely.
     */
    public static CheckEvaluator.Evaluation gate(Player player, PlayerData data, String category, String check, String info, double baseConfidence) {
        CheckEvaluator.Evaluation base = CheckEvaluator.evaluate(player, data, category, check, info, baseConfidence);
        if (data == null || data.hypotheses() == null) return base;
        double normal = data.hypotheses().weight(SuspicionType.NORMAL);
        if (!base.allow() && normal < 0.35 && isHard(category, check)) {
            return CheckEvaluator.Evaluation.pass(Math.max(base.score(), 0.6), base.domain());
        }
        if (base.allow() && !isHard(category, check)) {
            SuspicionScorer hs = data.hypotheses();
            if (hs.weight(SuspicionType.GHOST_BLOCK) > 0.45) {
                return CheckEvaluator.Evaluation.suppress(base.score(), base.domain(), strings[0]);
            }
        }
        return base;
    }
    
    /**
     * Decide whether a VL should be allowed to raise punishment commands.
     * Hard checks only need the threshold. Other checks additionally need corroboration,
     * either from the caller or from recent violations, and, when hypotheses are available,
     * a fusion of the normal-movement posterior and heuristic evidence.
     */
    public static boolean allowPunishment(PlayerData data, String category, String check, int vl, int threshold, boolean heuristicOnly, boolean heuristicCorroborated) {
        boolean hard = isHard(category, check);
        if (hard) return vl >= threshold;
        boolean sustained = data != null && data.getRecentViolationCount() >= 3;
        boolean corroborated = heuristicCorroborated || sustained;
        if (heuristicOnly) return corroborated && vl >= threshold;
        if (data == null || data.hypotheses() == null) return corroborated && vl >= threshold;
        double normal = data.hypotheses().weight(SuspicionType.NORMAL);
        double fusion = (1.0 - normal) + (heuristicCorroborated ? 0.2 : 0.0);
        return fusion >= 0.55 && vl >= threshold && corroborated;
    }
    
    public static boolean isHard(String category, String check) {
        CheckRegistry.CheckDefinition definition = CheckRegistry.definitionFor(category, check);
        if (definition == null) {
            String id = check == null ? strings[1] : check.toLowerCase();
            return id.contains(strings[2]) || id.contains(strings[3]) || id.contains(strings[4]);
        }
        String evidence = definition.evidence();
        if (strings[5].equals(evidence) || strings[6].equals(evidence) || strings[7].equals(evidence) || strings[8].equals(evidence)) {
            return true;
        }
        // Other evidence kinds fall back to an exact match on the check name
        String id = check == null ? strings[1] : check.toLowerCase();
        return id.equals(strings[2]) || id.equals(strings[3]);
    }

    private static byte[] decode35(String s) {
        byte[] v = Base64.getDecoder().decode(s);
        int n = v.length;
        byte[] k = new byte[16];
        int x = 233048484;
        for (int i = 0; i < 16; i++) {
            x = x * 1103515245 + 12345;
            k[i] = (byte) (x >>> 24);
        }
        for (int i = 0; i < n; i++) {
            v[i] = (byte) (v[i] ^ k[i % 16]);
        }
        return v;
    }
}
