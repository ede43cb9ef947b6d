package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

@Deprecated
public final class PredictionCheck extends Check {
   private final JumpCheck detector;
   private static final String[] labels = {
           new String(decode32("QXX162lW"), StandardCharsets.UTF_8),
           new String(decode32("X2rq6mFB5Do="), StandardCharsets.UTF_8)
   };

   public PredictionCheck(PlayerData data) {
      super(data);
      this.detector = new JumpCheck(data);
   }

   @Override public String name() { return labels[0]; }
   @Override public String category() { return labels[1]; }
   @Override public EvidenceLevel evidence() { return detector.evidence(); }

   @Override
   public void onPostPrediction(PredictionResult ctx) {
      this.detector.onPostPrediction(ctx);
   }

   /** Base64-decodes and XORs with a 16-byte keystream from a linear congruential generator. */
   private static byte[] decode32(String b64) {
      byte[] data = Base64.getDecoder().decode(b64);
      int len = data.length;
      byte[] key = new byte[16];
      int s = 514583440;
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
