package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Thresholds and flagging decisions.
 */
public final class FlagHeuristics {
   public static double        CONSEC_STEP;
   public static final int     MIN_CONSEC  = 6;
   public static final int     LONG_CONSEC = 22;

   public static double EWMA_JAVA;
   public static double EWMA_JAVA_LONG;
   public static double EWMA_MOBILE;
   public static double EWMA_MOBILE_LONG;
   public static double MIN_CONFIDENCE;
   public static double ALERT_BUFFER;
   public static double POST_ALERT_BUFFER;
   public static double TICK_ADD;

   public static double BLATANT_DEVIATION;
   public static double INSTANT_DEVIATION;

   private static final String[] bufferKeys = {
           new String(decode31(""), StandardCharsets.UTF_8),
           new String(decode31(""), StandardCharsets.UTF_8),
           new String(decode31(""), StandardCharsets.UTF_8),
           new String(decode31(""), StandardCharsets.UTF_8)
   };

   private FlagHeuristics() {}

   /**
    * Returns true when the three simulation buffers are below their thresholds,
    * no teleport exemption is active, and the time since the last teleport
    * is at least 400.
    */
   public static boolean simulationCertain(PlayerData d) {
      if (d == null) return false;
      return d.getBuffer(bufferKeys[0])  < 0.8
              && d.getBuffer(bufferKeys[1])   < 0.8
              && d.getBuffer(bufferKeys[2]) < 0.7
              && !d.isTeleportExempt()
              && d.getTimeSinceTeleport()       >= 400L;
   }

   /** Short-window EWMA gate: platform baseline plus half the buffered uncertainty, raised during lag spikes. */
   static double ewmaGate(PlayerData d) {
      double squash = d.getBuffer(bufferKeys[3]);
      double baseline = d.isMobile() ? 0.48
              : 0.36;
      double cap      = squash * 0.5;
      double gate     = baseline + cap;
      if (d.isLagSpiking())     gate += 0.18;
      return gate;
   }

   /** Long-window EWMA gate: platform baseline plus 0.4 of the buffered uncertainty, raised during lag spikes. */
   static double ewmaLongGate(PlayerData d) {
      double squash = d.getBuffer(bufferKeys[3]);
      double baseline = d.isMobile() ? 0.38
              : 0.28;
      double cap      = squash * 0.4;
      double gate     = baseline + cap;
      if (d.isLagSpiking())     gate += 0.14;
      return gate;
   }

   public static boolean shouldFlag( PlayerData d, double ewma, int consec, double ensembleConf) {
      if (d == null)                    return false;
      if (ensembleConf < 0.42)   return false;

      boolean certain = simulationCertain(d);
      double ewma2 = d.getHorizontalDeviationEwma();

      double h2Effective = Math.max(
              ewma2 * 1.25,
              ewma
      );

      if (consec >= MIN_CONSEC
              && h2Effective >= 0.72
              && ensembleConf >= 0.55) return true;
      if (consec >= 8 && h2Effective >= 0.48 && ensembleConf >= 0.52)  return true;
      if (ewma2 >= 0.22 && certain && ensembleConf >= 0.5 && consec >= 5) return true;

      if (!certain) return false;

      if (consec >= MIN_CONSEC) {
         if (ensembleConf < 0.52) return false;
         if (consec >= 25) {
            if (h2Effective < 0.6) return false;
         }
         if (consec >= 50) {
            if (h2Effective < 0.75)  return false;
         }
         if (h2Effective > ewmaGate(d) && ensembleConf >= 0.52 && consec >= MIN_CONSEC) return true;
         if (consec < LONG_CONSEC) return false;
         if (h2Effective > ewmaLongGate(d) && ensembleConf >= 0.5)              return true;
      }

      return false;
   }

   /** Base64-decodes and XORs with a 16-byte keystream from a linear congruential generator. */
   private static byte[] decode31(String b64) {
      byte[] data = Base64.getDecoder().decode(b64);
      int len = data.length;
      byte[] key = new byte[16];
      int s = 2077283611;
      for (int i = 0; i < 16; i++) {
         s = s * 1103515245 + 12345;
         key[i] = (byte)(s >>> 24);
      }
      for (int i = 0; i < len; i++) {
         data[i] = (byte)(data[i] ^ key[i % 16]);
      }
      return data;
   }
}
