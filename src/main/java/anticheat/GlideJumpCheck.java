/*
 * Runs once per movement prediction and passes the player's last recorded move frame to the
 * movement processor's glide-jump pattern handler. Several gates come first: players marked
 * Geyser-exempt are skipped, nothing runs when legacy movement heuristics are off, and the tick is
 * dropped when the player, frame or processor is missing or the frame was taken at low TPS. The
 * name and category strings are decoded once, when the class loads.
 */
package anticheat;

import java.nio.charset.StandardCharsets;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public final class GlideJumpCheck extends Check {
    /**
     * Both entries are decoded once, when the class is initialised, by decode25 into UTF-8; index
     * 0 is returned by name() and index 1 by category().
     */
    private static final String[] decodedStrings = new String[]{new String(decode25("xd6uhREpg+Iv"), StandardCharsets.UTF_8), new String(decode25("z92xhBkmmPs="), StandardCharsets.UTF_8)};

    public GlideJumpCheck(PlayerData data) { super(data); }
    @Override public String name() {
        final String[] strArr = decodedStrings;
        return strArr[0]; }
    @Override public String category() {
        final String[] strArr = decodedStrings;
        return strArr[1]; }
    @Override public EvidenceLevel evidence() { return EvidenceLevel.HARD; }
    @Override public CheckTier tier() { return CheckTier.LEGACY; }

    @Override
    public void onPostPrediction(PredictionResult ctx) {
        // A null data is let through here, but it makes mv null below, so the method still returns
        // before any handler call.
        if (this.data != null && this.data.isGeyserExempt()) {
            return;
        }
        if (!MovementHeuristics.legacyMovementHeuristicsEnabled(this.plugin())) {
            return;
        }
        Player player = this.player();
        MoveContext mv = this.data == null ? null : this.data.lastMoveFrame();
        MovementProcessor proc = this.plugin() == null ? null : this.plugin().getMovementProcessor();
        if (player == null || mv == null || proc == null) {
            return;
        }
        // Frames that the move pipeline flagged as recorded under low TPS are not evaluated at
        // all.
        if (mv.lowTps) {
            return;
        }
        PlayerData data = this.data;
        Vector motion = mv.motion;
        org.bukkit.Location to = mv.to;
        Location from = mv.from;
        // The frame's motion, to and from are passed as they stand; this class does no null check
        // on them itself.
        proc.handleGlideJumpPatternCheck(player, data, motion, to, from, mv.event);
    }

    /**
     * The input is Base64-decoded, then each byte is XORed with a 16-byte key drawn from a linear
     * congruential sequence seeded with a fixed constant; the decoded array is changed in place
     * and returned.
     */
    private static byte[] decode25(String encoded) {
        byte[] d = java.util.Base64.getDecoder().decode(encoded);
        int n = d.length;
        byte[] k = new byte[16];
        int x = 1002471430;
        for (int i = 0; i < 16; i++) {
            // Int overflow wraps modulo 2^32, which the sequence relies on, and the top 8 bits of
            // each state become one key byte.
            x = x * 1103515245 + 12345;
            k[i] = (byte) (x >>> 24);
        }
        for (int i = 0; i < n; i++) {
            // The key repeats every 16 bytes, so byte 17 is XORed with k[1].
            d[i] = (byte) (d[i] ^ k[i % 16]);
        }
        return d;
    }
}
