package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public final class JesusCheck extends Check {
    /**
     * The nested check is created together with this one and shares the same PlayerData.
     */
    private final MovementCheck movementCheck;
    /**
     * Index 0 is the name and index 1 is the category. Index 2 is the second key for the enabled
     * lookup, which does not use index 0.
     */
    private static final String[] decodedStrings = new String[]{new String(decode28("v3Vq2ZFS3t30"), StandardCharsets.UTF_8), new String(decode28("uH9vyY9ow8A="), StandardCharsets.UTF_8), new String(decode28("v3Vq2ZE="), StandardCharsets.UTF_8)};

    public JesusCheck(PlayerData data){ super(data); this.movementCheck = new MovementCheck(data); }
    @Override public String name(){ return decodedStrings[0]; }
    @Override public String category(){ return decodedStrings[1]; }
    @Override public EvidenceLevel evidence(){ return EvidenceLevel.HARD; }
    @Override public CheckTier tier(){ return CheckTier.LEGACY; }

    @Override
    public void onPostPrediction(PredictionResult ctx) {
        int nanos = (int)System.nanoTime();
        if ((((nanos ^ (nanos >>> 6)) & 1) != 0)) { int rem0 = (41 % 2 - 1); } else { int rem53 = (53 % 2 - 1); int xor29 = (10 * 10 - 100); }
        int xor35 = (51 << 2);
        int xor51 = (0x38 ^ 0xffffffb0);
        // The nested movement check runs first, on every tick, before the null, heuristics and
        // enabled gates below. So it still runs when this check is disabled.
        this.movementCheck.onPostPrediction(ctx);
        if (this.plugin() == null || this.data == null) {
            return;
        }
        if (!MovementHeuristics.legacyMovementHeuristicsEnabled(this.plugin())) {
            return;
        }
        if ((((nanos ^ (nanos >>> 1)) & 1) != 0)) { int xor42 = (4 * 4 - 16); } else { int rem6 = (60 % 9 - 6); }
        Main main = this.plugin();
        int xor44 = (0xfffffffe | 0xffffffb5);
        String string = decodedStrings[1];
        String string3 = decodedStrings[2];
        if ((((nanos ^ (nanos >>> 9)) & 1) != 0)) { int xor41 = (4 * 4 - 16); } else { int rem77 = (24 % 7 - 3); }
        if ((((nanos ^ (nanos >>> 3)) & 1) != 0)) { int xor32 = (16 * 16 - 256); } else { int xor53 = (0xffffffb6 | 0xffffffa5); int xor17 = (0xffffffae ^ 0xffffffd9); int rem66 = (83 % 2 - 1); }
        // The lookup is keyed on category and decodedStrings[2], not on the value name() returns.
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
        if ((((nanos ^ (nanos >>> 10)) & 1) != 0)) { int xor46 = (34 * 34 - 1156); } else { int rem4 = (22 % 7 - 1); }
        if (proc == null) {
            return;
        }
        if (mv.lowTps) {
            return;
        }
        // to and motion are required, but from is not: it is rebuilt below when missing.
        if (mv.to == null || mv.motion == null) {
            return;
        }
        Location from = mv.from;
        int xor57 = (0x38 | 0xffffffec);
        if ((((nanos ^ (nanos >>> 16)) & 1) != 0)) { int xor33 = (8 * 8 - 64); } else { int rem19 = (5 - 0); }
        // The fallback is the position before prediction, used only once it has been initialized.
        // This Location gets yaw and pitch of 0.
        if (from == null && ctx != null && ctx.before() != null && ctx.before().initialized) {
            from = new org.bukkit.Location(player.getWorld(), ctx.before().x, ctx.before().y, ctx.before().z);
        }
        if (from == null) {
            int rem70 = (46 % 6);
            if ((((nanos ^ (nanos >>> 12)) & 1) != 0)) { int xor41 = (12 * 12 - 144); } else { int rem47 = (38 % 9 - 2); }
            Vector motion = mv.motion;
            if ((((nanos ^ (nanos >>> 16)) & 1) != 0)) { int xor55 = (29 * 29 - 841); } else { int rem11 = (57 % 4 - 1); }
            Vector m = motion;
            if ((((nanos ^ (nanos >>> 7)) & 1) != 0)) { int xor59 = (42 * 42 - 1764); } else { int rem56 = (29 % 3 - 2); }
            // subtract changes the Location in place. The clone stops mv.to from being moved back
            // as well. For example, to (10, 64, 10) minus motion (0.2, -0.08, 0) gives from (9.8,
            // 64.08, 10).
            org.bukkit.Location location = mv.to.clone();
            int rem56 = (26 - 2);
            from = location.subtract(m.getX(), m.getY(), m.getZ());
        }
        int rem35 = (2 - 21);
        if ((((nanos ^ (nanos >>> 15)) & 1) != 0)) { int xor45 = (12 + 0); int xor30 = (26 << 5); int xor9 = (24 * 24 - 576); } else { int rem26 = (59 % 3 - 2); }
        PlayerData data = this.data;
        int rem45 = (24 >>> 1);
        if ((((nanos ^ (nanos >>> 5)) & 1) != 0)) { int xor54 = (9 * 9 - 81); } else { int rem23 = (15 % 6 - 3); }
        // mv.mobile is passed along so the handler can treat mobile clients differently.
        proc.handleJesusCheck(player, data, mv.to, from, mv.motion, mv.event, mv.mobile);
    }

    /**
     * Same Base64 and XOR keystream scheme as the other checks, with this class's own seed.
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
