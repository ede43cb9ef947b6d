package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Set;

public final class ConfidenceEstimator {
   private static final String[] stringTable;
   private static final Set<String> GEOMETRIC_ONLY_CHECKS;

   private ConfidenceEstimator() {
   }

   public static double estimate(PlayerData data, String normalizedCheck, String displayCheck, String category, String info, TpsMonitor tpsMonitor) {
      double confidence = 1.0D;
      confidence += Math.max(0.0, data.getBuffer(displayCheck)) * 0.35;
      confidence += Math.max(0.0, data.getBuffer(normalizedCheck)) * 0.3;
      String checkKey = normalizedCheck == null ? stringTable[0] : normalizedCheck.toLowerCase(Locale.ROOT);
      boolean geometricEvidenceOnly = GEOMETRIC_ONLY_CHECKS.contains(checkKey);
      if (!geometricEvidenceOnly) {
         confidence += data.getCombatCorrelationScore() * 0.12;
         confidence += data.getBehavioralRiskScore() * 0.07;
         confidence += data.getCrossCheckCorrelationBonus() * 0.3;
         confidence += (1.0 - Math.max(0.0, Math.min(1.0, data.getTrustScore()))) * 0.45;
      }

      if (stringTable[1].equals(category)) {
         confidence += 0.35;
      }

      if (info != null) {
         String infoLower = info.toLowerCase(Locale.ROOT);
         if (infoLower.contains(stringTable[2]) || infoLower.contains(stringTable[3]) || infoLower.contains(stringTable[4]) || infoLower.contains(stringTable[5]) || infoLower.contains(stringTable[6])) {
            confidence += 0.55;
         }
      }

      return Math.min(5.0, confidence);
   }

   // XOR-decodes a Base64 string with a key generated from a fixed-seed LCG.
   private static byte[] decodeString(String base64) {
      byte[] encrypted = Base64.getDecoder().decode(base64);
      int len = encrypted.length;
      byte[] key = new byte[16];
      int seed = -1416790442;

      for (int i = 0; i < 16; i++) {
         seed = seed * 1103515245 + 12345;
         key[i] = (byte) (seed >>> 24);
      }

      for (int j = 0; j < len; j++) {
         encrypted[j] = (byte) (encrypted[j] ^ key[j % 16]);
      }

      return encrypted;
   }

   static {
      stringTable = new String[9];
      stringTable[0] = new String(decodeString(""), StandardCharsets.UTF_8);
      stringTable[1] = new String(decodeString(""), StandardCharsets.UTF_8);
      stringTable[2] = new String(decodeString(""), StandardCharsets.UTF_8);
      stringTable[3] = new String(decodeString(""), StandardCharsets.UTF_8);
      stringTable[4] = new String(decodeString(""), StandardCharsets.UTF_8);
      stringTable[5] = new String(decodeString(""), StandardCharsets.UTF_8);
      stringTable[6] = new String(decodeString(""), StandardCharsets.UTF_8);
      stringTable[7] = new String(decodeString(""), StandardCharsets.UTF_8);
      stringTable[8] = new String(decodeString(""), StandardCharsets.UTF_8);
      GEOMETRIC_ONLY_CHECKS = Set.of(stringTable[7], stringTable[8]);
   }
}
