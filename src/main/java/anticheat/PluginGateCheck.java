/*
 * Declares a check with a decoded name, a decoded category and HARD evidence. Its per-tick hook
 * only queries the config toggle for that category and name, then returns whether or not the
 * toggle is on.
 */
package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;

public final class PluginGateCheck extends Check {
    /**
     * Index 0 is the name and index 1 is the category; both serve as keys for isCheckEnabled.
     */
    private static final String[] decodedStrings = new String[]{new String(decode24("jz5fg8dKTC7Z"), StandardCharsets.UTF_8), new String(decode24("hDBakslDSzc="), StandardCharsets.UTF_8)};

    public PluginGateCheck(PlayerData data){ super(data); }
    @Override public String name(){
        final String[] strArr = decodedStrings;
        return strArr[0]; }
    @Override public String category(){
        final String[] strArr = decodedStrings;
        return strArr[1]; }
    @Override public EvidenceLevel evidence(){ return EvidenceLevel.HARD; }

    @Override
    public void onPostPrediction(PredictionResult ctx) {
        if (this.plugin() != null) {
    Main main = this.plugin();
            final String[] strArr = decodedStrings;
            String string = strArr[1];
            // Both outcomes end the method; the toggle call is the only effect visible here.
            if (main.isCheckEnabled(string, decodedStrings[0])) {
                return;
            }
        }
    }

    /**
     * Strings are decoded with the same Base64 and 16-byte XOR key scheme, seeded with this
     * class's own constant.
     */
    private static byte[] decode24(String encoded) {
        byte[] d = java.util.Base64.getDecoder().decode(encoded);
        int n = d.length;
        byte[] k = new byte[16];
        int x = -1663928327;
        for (int i = 0; i < 16; i++) {
            x = x * 1103515245 + 12345;
            k[i] = (byte) (x >>> 24);
        }
        for (int i = 0; i < n; i++) {
            d[i] = (byte) (d[i] ^ k[i % 16]);
        }
        return d;
    }
}
