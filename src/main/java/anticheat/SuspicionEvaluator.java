package anticheat;

import static java.lang.Double.longBitsToDouble;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.entity.Player;

/***
 * SuspicionEvaluator — aggregates all anti-cheat scores into a single ScoreVerdict.
 *
 * <h3>Pipeline</h3>
 * <ol>
 *   <li>Compute combat score via {@link BedrockTouchHandler#evaluate}.</li>
 *   <li>Compute movement, packet, and world scores via {@link MovementScores}.</li>
 *   <li>Apply bedrock-specific adjustments where the player is a Bedrock client.</li>
 *   <li>Scale down raw scores by a client-profile factor.</li>
 *   <li>Weight and sum the four component scores, plus a distrust addend.</li>
 *   <li>Map the final score to a severity tier.</li>
 * </ol>
 *
 * @see MovementScores
 * @see BedrockTouchHandler
 * @see ClientProfile
 */
public final class SuspicionEvaluator {

    // -------------------------------------------------------------------------
    // Immutable result record
    // -------------------------------------------------------------------------

    /**
     * Aggregate anti-cheat evaluation result.
     *
     * @param overall  weighted overall suspicion score in [0, 1]
     * @param combat   combat-check score
     * @param movement movement/physics score
     * @param packet   network-packet anomaly score
     * @param world    world-interaction score
     * @param tier     severity tier label
     */
    public record ScoreVerdict(
            double overall,
            double combat,
            double movement,
            double packet,
            double world,
            String tier
    ) {}

    // -------------------------------------------------------------------------
    // Indexed string table — all tokens decoded at load time
    // -------------------------------------------------------------------------

    private static final String[] labels = {
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            // [2] empty label
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8)
    };

    // -------------------------------------------------------------------------
    // Private constructor — utility class
    // -------------------------------------------------------------------------

    private SuspicionEvaluator() {}

    // -------------------------------------------------------------------------
    // Primary API
    // -------------------------------------------------------------------------

    /**
     * Compute a {@link ScoreVerdict} for a player.
     *
     * <p>Returns a zero-score verdict (tier {@code labels[0]}) when {@code data} is {@code null}.</p>
     *
     * @param player player (used for client-profile building)
     * @param data   per-player data store — may be {@code null}
     * @return aggregate verdict
     */
    public static ScoreVerdict evaluate(Player player, PlayerData data) {
        if (data == null) {
            return new ScoreVerdict(0.0, 0.0, 0.0, 0.0, 0.0, labels[0]);
        }

        // ------------------------------------------------------------------
        // 1. Combat score — delegated to BedrockTouchHandler
        // ------------------------------------------------------------------
        var combatVerdict = BedrockTouchHandler.evaluate(player, data);
        double combat = combatVerdict.score();

        // ------------------------------------------------------------------
        // 2. Movement score — generic baseline + simulation deviation
        // ------------------------------------------------------------------
        String movementType = labels[1];
        String emptyLabel   = labels[2];
        double baseMovement = longBitsToDouble(0xd61ecff9bcb5114eL ^ 0xe9c8a99fdad37728L);
        double movement = MovementScores.scoreGenericMovement(data, movementType, emptyLabel, baseMovement);

        double movementEwma = data.getMovementEWMA();
        double maxPlausible = longBitsToDouble(0xfb35eb3a46a8f8f5L ^ 0xc4a191db0106ec8eL);
        String bufferKey = labels[3];
        double deviationScore = MovementScores.scoreSimulationDeviation(data, movementEwma, maxPlausible, data.getBuffer(bufferKey));
        movement = Math.max(movement, deviationScore);

        // ------------------------------------------------------------------
        // 3. Packet score
        // ------------------------------------------------------------------
        String packetType = labels[4];
        String packetEmpty = labels[2];
        double basePacket = longBitsToDouble(0x685f6d238355a0ebL ^ 0x578c5e10b06693d8L);
        double packet = MovementScores.scorePacket(data, packetType, packetEmpty, basePacket);

        // ------------------------------------------------------------------
        // 4. World score
        // ------------------------------------------------------------------
        String worldType = labels[5];
        String worldEmpty = labels[2];
        double baseWorld = longBitsToDouble(0x353e06f77d7adf1L ^ 0x3c80d35c44e49ec2L);
        double world = MovementScores.scoreWorld(data, worldType, worldEmpty, baseWorld);

        // ------------------------------------------------------------------
        // 5. Bedrock-specific movement adjustment
        // ------------------------------------------------------------------
        if (data.isBedrockPlayer()) {
            String bedrockType = labels[1];
            String bedrockEmpty = labels[2];
            double baseBedrock = longBitsToDouble(0x5bcf31acee4c0b59L ^ 0x641c029fdd7f386aL);
            double adjusted = MovementScores.scoreBedrock(data, bedrockType, bedrockEmpty, baseBedrock);
            movement = Math.max(movement * longBitsToDouble(0x1e2b5d7ef86a0632L ^ 0x21c06e4dcb593501L), adjusted);
        }

        // ------------------------------------------------------------------
        // 6. Client-profile scale-down
        // ------------------------------------------------------------------
        var profile = ClientProfile.from(player, data);
        combat   = profile.scaleScoreDown(combat);
        movement = profile.scaleScoreDown(movement);
        packet   = profile.scaleScoreDown(packet);
        world    = profile.scaleScoreDown(world);

        // ------------------------------------------------------------------
        // 7. Weighted overall score
        // ------------------------------------------------------------------
        double overall = combat   * longBitsToDouble(0x157ef90e9f9a076aL ^ 0x2aab3b81c3b2f2a9L)
                       + movement * longBitsToDouble(0xee0b50c9d8808665L ^ 0xd1dc5af4a823516fL)
                       + packet   * longBitsToDouble(0xf4d7ceaf9e522db2L ^ 0xcb14fd9cad611e81L)
                       + world    * longBitsToDouble(0xa90cb2c7ef1f7c25L ^ 0x96cf81f4dc2c4f16L);
        overall = clampUnit(overall);

        // Untrusted-player addend — distrust makes the overall score worse.
        double distrust  = 1.0 - data.getTrustScore();
        double distrustW = longBitsToDouble(0xdf94d8db3d6e15e5L ^ 0xe020a23a7ac0019eL);
        overall = clampUnit(overall + distrust * distrustW);

        // ------------------------------------------------------------------
        // 8. Tier assignment
        // ------------------------------------------------------------------
        String tier;
        if (overall >= longBitsToDouble(0xf0452ce50f2128d8L ^ 0xcfadd927807d002eL)) {
            tier = labels[6];
        } else if (overall >= longBitsToDouble(0x34b9986e60b4e4c8L ^ 0xb5801f7f92d7d52L)) {
            tier = labels[7];
        } else if (overall >= longBitsToDouble(0x6bd49fc9a4afeaf8L ^ 0x5402f9afc2c98c9eL)) {
            tier = labels[8];
        } else {
            tier = labels[0];
        }

        return new ScoreVerdict(overall, combat, movement, packet, world, tier);
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    /** Clamps a score to [0.0, 1.0]. */
    private static double clampUnit(double v) {
        return (v < 0.0) ? 0.0 : (v > 1.0 ? 1.0 : v);
    }

    // -------------------------------------------------------------------------
    // XOR base64 decoder
    // -------------------------------------------------------------------------

    private static byte[] decodeXor(String b64) {
        byte[] data = Base64.getDecoder().decode(b64);
        int n = data.length;
        byte[] keyBytes = new byte[16];
        int state = -2003458659;
        for (int i = 0; i < 16; i++) {
            state = state * 1103515245 + 12345;
            keyBytes[i] = (byte) (state >>> 24);
        }
        for (int i = 0; i < n; i++) {
            data[i] = (byte) (data[i] ^ keyBytes[i % 16]);
        }
        return data;
    }
}
