/*
 * Runs a nested MovementCheck after each prediction, then calls the movement processor's Jesus
 * handler after a chain of gates. The gates require plugin and data to exist, legacy heuristics
 * and the config toggle to be on, a player, frame and processor to be present, TPS not to be low,
 * and the frame to have "to" and motion. "from" is taken from the frame, else from the
 * prediction's prior state, else computed as "to" minus motion.
 */
package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public final class JesusCheck extends Check {
    /**
     * The nested check is built once per instance with the same PlayerData and is driven only from
     * onPostPrediction.
     */
    private final MovementCheck movementCheck;
    /**
     * Index 2 is the config key used with the category in isCheckEnabled, separate from the name
     * at index 0.
     */
    private static final String[] decodedStrings = new String[]{new String(decode28("v3Vq2ZFS3t30"), StandardCharsets.UTF_8), new String(decode28("uH9vyY9ow8A="), StandardCharsets.UTF_8), new String(decode28("v3Vq2ZE="), StandardCharsets.UTF_8)};

    public JesusCheck(PlayerData data){ super(data); this.movementCheck = new MovementCheck(data); }
    @Override public String name(){ return decodedStrings[0]; }
    @Override public String category(){ return decodedStrings[1]; }
    @Override public EvidenceLevel evidence(){ return EvidenceLevel.HARD; }
    @Override public CheckTier tier(){ return CheckTier.LEGACY; }

    @Override
    public void onPostPrediction(PredictionResult ctx) {
        // It runs before every gate, so it is evaluated even on ticks where this check returns
        // early.
        this.movementCheck.onPostPrediction(ctx);
        if (this.plugin() == null || this.data == null) {
            return;
        }
        if (!MovementHeuristics.legacyMovementHeuristicsEnabled(this.plugin())) {
            return;
        }
        Main main = this.plugin();
        String string = decodedStrings[1];
        String string3 = decodedStrings[2];
        if (!main.isCheckEnabled(string, string3)) {
            return;
        }
        Player player = this.player();
        MoveContext mv = this.data.lastMoveFrame();
        MovementProcessor proc = this.plugin().getMovementProcessor();
        if (player == null) {
            return;
        }
        if (mv == null) {
            return;
        }
        if (proc == null) {
            return;
        }
        if (mv.lowTps) {
            return;
        }
        if (mv.to == null || mv.motion == null) {
            return;
        }
        Location from = mv.from;
        // The prior state is used only when it is initialized; the 4-argument Location leaves yaw
        // and pitch at zero.
        if (from == null && ctx != null && ctx.before() != null && ctx.before().initialized) {
            from = new org.bukkit.Location(player.getWorld(), ctx.before().x, ctx.before().y, ctx.before().z);
        }
        if (from == null) {
            Vector motion = mv.motion;
            Vector m = motion;
            // The clone matters because Location.subtract mutates and returns the same object;
            // otherwise the frame's "to" would change. Example: to (10, 65, 10) with motion (0.2,
            // -0.1, 0) gives from (9.8, 65.1, 10).
            org.bukkit.Location location = mv.to.clone();
            from = location.subtract(m.getX(), m.getY(), m.getZ());
        }
        PlayerData data = this.data;
        // The frame's mobile flag is passed along with the positions and event.
        proc.handleJesusCheck(player, data, mv.to, from, mv.motion, mv.event, mv.mobile);
    }

    /**
     * The strings are decoded once per class load with the shared XOR-key scheme and this class's
     * seed.
     */
    private static byte[] decode28(String encoded) {
        byte[] d = java.util.Base64.getDecoder().decode(encoded);
        int n = d.length;
        byte[] k = new byte[16];
        int x = 1785193260;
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
