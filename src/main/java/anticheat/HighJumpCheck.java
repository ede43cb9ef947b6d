/*
 * Passes the last move frame's motion and move event to the movement processor's high-jump
 * handler. Unlike GlideJumpCheck, it first checks a per-check config toggle keyed by this check's
 * category and name. The other gates also apply: Geyser-exempt players, legacy heuristics being
 * off, a missing player, frame or processor, low TPS, and a frame with no motion or event.
 */
package anticheat;

import java.nio.charset.StandardCharsets;

import org.bukkit.entity.Player;

public final class HighJumpCheck extends Check {
    /**
     * Index 0 is the name and index 1 is the category; both are also the keys for the config
     * toggle.
     */
    private static final String[] decodedStrings = new String[]{new String(decode27("kUBdw20oaWU="), StandardCharsets.UTF_8), new String(decode27("lEZMzmo4amE="), StandardCharsets.UTF_8)};

    public HighJumpCheck(PlayerData data) { super(data); }
    @Override public String name() {
        final String[] strArr = decodedStrings;
        return strArr[0]; }
    @Override public String category() { return decodedStrings[1]; }
    @Override public EvidenceLevel evidence() { return EvidenceLevel.HARD; }

    @Override
    public void onPostPrediction(PredictionResult ctx) {
        if (this.data != null && this.data.isGeyserExempt()) {
            return;
        }
        // The category goes first and the name second; a null plugin or a disabled toggle skips
        // the check silently.
        if (this.plugin() != null && this.plugin().isCheckEnabled(decodedStrings[1], decodedStrings[0])) {
            if (!MovementHeuristics.legacyMovementHeuristicsEnabled(this.plugin())) {
                return;
            }
            Player player = this.player();
            MoveContext mv = this.data == null ? null : this.data.lastMoveFrame();
            MovementProcessor proc = this.plugin().getMovementProcessor();
            if (player != null && mv != null && proc != null) {
                if (mv.lowTps) {
                    return;
                }
                // Both values are needed by the handler, so a frame missing either is skipped for
                // this tick with no flag raised.
                if (mv.motion != null && mv.event != null) {
                    PlayerData data = this.data;
                    proc.handleHighJumpCheck(player, data, mv.motion, mv.event);
                }
                return;
            }
            return;
        }
    }

    /**
     * The strings are decoded with the same XOR-key scheme as the sibling checks, seeded with this
     * class's own constant.
     */
    private static byte[] decode27(String encoded) {
        byte[] d = java.util.Base64.getDecoder().decode(encoded);
        int n = d.length;
        byte[] k = new byte[16];
        int x = -2061174682;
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
