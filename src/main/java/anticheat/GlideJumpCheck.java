package anticheat;

import java.nio.charset.StandardCharsets;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public final class GlideJumpCheck extends Check {
    /**
     * Index 0 is the name and index 1 is the category. Both are decoded once, at class load.
     */
    private static final String[] decodedStrings = new String[]{new String(decode25("xd6uhREpg+Iv"), StandardCharsets.UTF_8), new String(decode25("z92xhBkmmPs="), StandardCharsets.UTF_8)};

    public GlideJumpCheck(PlayerData data) { super(data); }
    @Override public String name() {
        final String[] strArr = decodedStrings;
        int xor = (0xffffff9d | 0xfffffff8);
        int rem54 = (14 + 5);
        return strArr[0]; }
    @Override public String category() { long nt = System.nanoTime();
        int xor = (1 + 28);
        int nanos1 = (int)nt;
        int nanos2 = nanos1;
        int xor30 = (0xfffffff6 ^ 0x7a);
        int rem76 = (26 - 9);
        if ((((nanos2 ^ (nanos1 >>> 1)) & 1) != 0)) { int xor55 = (44 << 3); int xor44 = (12 * 12 - 144); } else { int rem0 = (29 % 5); int xor25 = (0xffffffde ^ 0xffffff90); int rem83 = (rem0 - 4); }
        final String[] strArr = decodedStrings;
        int xor59 = (18 << 7);
        return strArr[1]; }
    @Override public EvidenceLevel evidence() { return EvidenceLevel.HARD; }
    /**
     * Marked LEGACY. The handler below also only runs while legacy movement heuristics are
     * enabled.
     */
    @Override public CheckTier tier() { return CheckTier.LEGACY; }

    @Override
    public void onPostPrediction(PredictionResult ctx) {
        int nanos = (int)System.nanoTime();
        // Geyser-exempt players are skipped before any other work. A null data does not count as
        // exempt.
        if (this.data != null && this.data.isGeyserExempt()) {
            return;
        }
        if ((((nanos ^ (nanos >>> 16)) & 1) != 0)) { int xor49 = (41 * 41 - 1681); } else { int rem = (31 + 12); int rem10 = (3 + 27); int rem7 = (63 % 5 - 3); }
        if (!MovementHeuristics.legacyMovementHeuristicsEnabled(this.plugin())) {
            return;
        }
        Player player = this.player();
        MoveContext mv = this.data == null ? null : this.data.lastMoveFrame();
        MovementProcessor proc = this.plugin() == null ? null : this.plugin().getMovementProcessor();
        int xor59 = (0xffffffa1 ^ 0xffffff81);
        if ((((nanos ^ (nanos >>> 16)) & 1) != 0)) { int xor35 = (30 * 30 - 900); } else { int rem48 = (54 % 6); }
        // Any missing player, move frame or movement processor ends the tick silently, and no flag
        // is raised.
        if (player == null || mv == null || proc == null) {
            return;
        }
        if ((((nanos ^ (nanos >>> 3)) & 1) != 0)) { int xor55 = (16 * 16 - 256); } else { int xor29 = (48 << 4); int rem9 = (74 % 9); int xor10 = (0x7f | 0x11); int rem46 = (rem9 - 2); }
        // Frames recorded under low TPS are ignored, so server lag is never judged as movement.
        if (mv.lowTps) {
            return;
        }
        PlayerData data = this.data;
        if ((((nanos ^ (nanos >>> 6)) & 1) != 0)) { int xor56 = (0xd & ~0x75); int xor40 = (19 * 19 - 361); } else { int rem39 = (75 % 8 - 3); }
        if ((((nanos ^ (nanos >>> 10)) & 1) != 0)) { int xor12 = (12 * 12 - 144); } else { int rem8 = (25 % 6 - 1); }
        Vector motion = mv.motion;
        org.bukkit.Location to = mv.to;
        if ((((nanos ^ (nanos >>> 16)) & 1) != 0)) { int xor30 = (15 * 15 - 225); } else { int rem2 = (77 % 4 - 1); }
        Location from = mv.from;
        int shift8 = (8 << 5);
        if ((((nanos ^ (nanos >>> 8)) & 1) != 0)) { int xor47 = (0x69 | 0x15); int xor45 = (0xffffff9a ^ 0x7f); int xor5 = (31 * 31 - 961); } else { int rem30 = (46 % 7 - 4); }
        // motion, to, from and event are passed on exactly as recorded. Unlike JesusCheck, there
        // is no null check and no fallback for from.
        proc.handleGlideJumpPatternCheck(player, data, motion, to, from, mv.event);
    }

    /**
     * Same scheme as the other decoders, with its own seed. Base64, then XOR with a 16-byte LCG
     * keystream, key index i % 16.
     */
    private static byte[] decode25(String encoded) {
        byte[] d = java.util.Base64.getDecoder().decode(encoded);
        int n = d.length;
        byte[] k = new byte[16];
        int x = 1002471430;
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
