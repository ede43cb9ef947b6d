/*
 * Passes a from/to position pair to the plugin's ground-spoof handler after each movement
 * prediction. It prefers the last move frame. When that frame lacks either position, it rebuilds
 * "to" from the prediction's input snapshot, the last tick's input or the player's current
 * location. It then derives "from" by subtracting the client's reported deltas. Nothing runs
 * unless data, plugin and that handler all exist.
 */
package anticheat;

import java.nio.charset.StandardCharsets;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class GroundSpoofCheck extends Check {
    private static final String[] decodedStrings = new String[]{new String(decode26("xXYzjuhlOZnLqME="), StandardCharsets.UTF_8), new String(decode26("z2sqnutkJJ0="), StandardCharsets.UTF_8)};

    public GroundSpoofCheck(PlayerData data) { super(data); }
    @Override public String name() { return decodedStrings[0]; }
    @Override public String category() { return decodedStrings[1]; }
    @Override public EvidenceLevel evidence() { return EvidenceLevel.HARD; }

    @Override
    public void onPostPrediction(PredictionResult ctx) {
        // All three must be non-null; if any is null, the method falls through and does nothing
        // this tick.
        if (this.data != null && this.plugin() != null && this.plugin().getGroundSpoofCheck() != null) {
            Player player = this.player();
            if (player == null) {
                return;
            }
            // A world is needed to build the fallback Locations below.
            if (player.getWorld() == null) {
                return;
            }
            MoveContext mv = this.data.lastMoveFrame();
            // A complete frame is used directly; the return keeps the handler to a single call per
            // tick.
            if (mv != null && mv.from != null && mv.to != null) {
                this.plugin().getGroundSpoofCheck().handle(player, this.data, mv.from, mv.to);
                return;
            }
            World world1 = player.getWorld();
            // The prediction's own input is preferred, and the last tick's input is used only when
            // ctx or its input is null.
            PlayerInput snapshot = ctx != null && ctx.input() != null ? ctx.input() : this.data.lastTickInput();
            org.bukkit.Location fallback = player.getLocation();
            if (snapshot != null) {
                // The snapshot supplies both position and rotation; without one, "to" stays the
                // player's current location.
                fallback = new org.bukkit.Location(world1, snapshot.x(), snapshot.y(), snapshot.z(), snapshot.yaw(), snapshot.pitch());
            }
            org.bukkit.Location to = fallback;
            // With no ctx, "from" equals "to", so the handler sees zero movement.
            Location from = to.clone();
            if (ctx != null) {
                // Example: to.y = 64.0 and clientDy = 0.42 give from.y = 63.58; yaw and pitch are
                // copied from "to".
                from = new org.bukkit.Location(world1, to.getX() - ctx.clientDx(), to.getY() - ctx.clientDy(), to.getZ() - ctx.clientDz(), to.getYaw(), to.getPitch());
            }
            this.plugin().getGroundSpoofCheck().handle(player, this.data, from, to);
            return;
        }
    }

    /**
     * This is the same Base64-plus-XOR decoding as the other checks, but with its own seed, so
     * each class can only decode its own strings.
     */
    private static byte[] decode26(String encoded) {
        byte[] d = java.util.Base64.getDecoder().decode(encoded);
        int n = d.length;
        byte[] k = new byte[16];
        int x = -2043035051;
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
