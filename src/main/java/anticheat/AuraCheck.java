package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Detección MultiAura: cuenta los objetivos distintos atacados entre dos
 * boundaries de tick y alerta cuando son demasiados. También contiene el
 * check SelfInteract (un jugador que interactúa con su propia entidad).
 */
public final class AuraCheck {

    private AuraCheck() {}

    public static final String CHECK_NAME = "MultiAura";
    public static final String SELF_CHECK_NAME = "SelfInteract";

    // Estado de ataques por jugador
    private static final Map<UUID, AttackTracker> playerStates = new ConcurrentHashMap<>();

    private static AttackTracker state(Player player) {
        // computeIfAbsent on the ConcurrentHashMap is atomic per key, so concurrent packets for
        // one player share one tracker.
        return playerStates.computeIfAbsent(player.getUniqueId(), k -> new AttackTracker());
    }

    /**
     * Marca el fin de un tick del jugador: la cuenta de objetivos vuelve a cero.
     */
    public static void onBoundary(Player player) {
        if (player == null) {
            return;
        }
        // Uses get rather than state(), so a boundary never creates a tracker for a player who has
        // not attacked.
        AttackTracker tracker = playerStates.get(player.getUniqueId());
        if (tracker != null) {
            tracker.boundary();
        }
    }

    /**
     * The methods read these entries by index, so their order must not change. They are built once
     * at class load.
     */
    private static final String[] decodedStrings = {
            new String(decodeBytes("/DVkTwtZ"), StandardCharsets.UTF_8),
        new String(decodeBytes("7D9lSwNDgLmyzY3v"), StandardCharsets.UTF_8),
        new String(decodeBytes("zD9lSyNDgLmyzY3v"), StandardCharsets.UTF_8),
        new String(decodeBytes("9jd5Qhlenb6syc7oJEcwLOs7e0oPWZ2yp4yH9TVOJGD8LildC06fubQ="), StandardCharsets.UTF_8),
        new String(decodeBytes("8i9lWQNMga6h"), StandardCharsets.UTF_8),
        new String(decodeBytes("0i9lWQNsga6h"), StandardCharsets.UTF_8),
        new String(decodeBytes("9jd5Qhlenb6syc72NEciaLIzZ1kPX5W/tIzGviULMmj5PGxfD0OA/LTNnPwkXyUh/T9vQhhI1Kioyc71JFMiIfI1f0gHSJqo4NyP+CpOIig="), StandardCharsets.UTF_8)
};

    /**
     * Alerta cuando el jugador interactúa con su propia entidad.
     * Devuelve true si se envió la alerta.
     */
    public static boolean onSelfInteract(Main plugin, Player actor, PlayerData data, int entityId) {
        if (plugin == null || actor == null || data == null) {
            return false;
        }
        if (entityId != actor.getEntityId()) {
            return false;
        }
        String check = decodedStrings[0];
        if (!plugin.isCheckEnabled(check, decodedStrings[1]) || !plugin.isAnticheatEnabled()) {
            return false;
        }

        plugin.sendAlert(actor, decodedStrings[2], decodedStrings[3], null);
        return true;
    }

    /**
     * Procesa un paquete de ataque. Los jugadores Bedrock y móviles se ignoran.
     */
    public static void onAttackPacket(Main plugin, Player actor, PlayerData data,
                                      int target, long nowMs) {
        if (plugin == null || actor == null || data == null) {
            return;
        }
        if (data.isBedrockPlayer() || data.isMobile()) {
            return;
        }
        if (!plugin.isCheckEnabled(decodedStrings[0], decodedStrings[4]) || !plugin.isAnticheatEnabled()) {
            return;
        }
        boolean tickSupported = FlyingCheck.tickEndSupported(actor);
        AttackVerdict verdict = state(actor).onAttack(target, tickSupported, nowMs);
        if (!verdict.flagged()) {
            return;
        }
        double bonus = HeldReachBonus.bonus(actor);
        // Con bonus activo no se alerta
        if (bonus > 0.0) {
            return;
        }
        // The format string gets the distinct target count as its only argument.
        plugin.sendAlert(actor, decodedStrings[5], String.format(decodedStrings[6], verdict.distinct()), null);
    }

    public record AttackVerdict(int distinct, boolean flagged) {
        public static final AttackVerdict NONE = new AttackVerdict(0, false);
    }

    /**
     * Estado de ataques por jugador. Todos los accesos son sincronizados.
     */
    public static final class AttackTracker {
        static final int MAX_TRACKED = 8;
        static final long UNSUPPORTED_WINDOW_MS = 15L;        // ventana sin fin de tick fiable
        static final long FLAG_WINDOW_MS = 10_000L;    // ventana para repeticiones
        static final int CERTAIN_DISTINCT = 3;         // flag inmediato
        static final int REPEATS_REQUIRED = 2;         // repeticiones dentro de FLAG_WINDOW_MS

        private final int[] entityIds = new int[MAX_TRACKED];
        private int count;
        private long windowStart;
        private long flagTime;
        private int repeats;


        public synchronized void boundary() {
            count = 0;
        }

        /**
         * Se registra un ataque
         */
        public synchronized AttackVerdict onAttack(int entityId, boolean tickEndSupported, long nowMs) {
            // Without a reliable tick end, the window only expires when the next attack arrives
            // more than 15 ms after the first target of the window.
            if (count > 0 && !tickEndSupported) {
                // Sin fin de tick fiable, la ventana expira tras UNSUPPORTED_WINDOW_MS.
                if (nowMs - windowStart > UNSUPPORTED_WINDOW_MS)
                {
                    count = 0;
                }
            }

            // 1. Golpear de nuevo a una entidad ya contada no suma un objetivo nuevo.
            for (int i = 0; i < count; i++) {
                if (this.entityIds[i] == entityId) {
                    return AttackVerdict.NONE; // no se cuenta
                }
            }

            // 2. Anota un NUEVO objetivo para la ventana.
            if (count == 0) {
                windowStart = nowMs;
            }
            // Past MAX_TRACKED new ids are not stored and count stays at 8, so later hits on them
            // are not seen as repeats and flag again with 8.
            if (count < MAX_TRACKED) {
                this.entityIds[count++] = entityId;
            }
            if (count < 2) {
                return AttackVerdict.NONE;
            }

            // 3. Tres o más objetivos distintos: flag inmediato.
            if (this.count >= CERTAIN_DISTINCT) {
                return new AttackVerdict(count, true);
            }

            // 4. Sin soporte de fin de tick, dos objetivos no bastan.
            if (!tickEndSupported) {
                return AttackVerdict.NONE;
            }

            // 5. Dos objetivos: se exige repetición dentro de FLAG_WINDOW_MS.
            if (flagTime == 0L || nowMs - flagTime > FLAG_WINDOW_MS)
            {
                flagTime = nowMs;
                repeats = 0;
            }
            repeats++;
            if (repeats >= REPEATS_REQUIRED) {
                repeats = 0;
                flagTime = 0L; // resetea la ventana tras alertar
                return new AttackVerdict(count, true);
            }
            return AttackVerdict.NONE;
        }
    }

    /**
     * Elimina el estado del jugador.
     */
    public static void cleanup(Player player) {
        if (player == null) {
            return;
        }
        UUID uuid = player.getUniqueId();
        // The next attack after removal starts a fresh tracker with no count or repeat history.
        playerStates.remove(uuid);
    }



    private static byte[] decodeBytes(String base64) {
        byte[] data = Base64.getDecoder().decode(base64);
        // The 16-byte key comes from a linear congruential sequence with wrapping int overflow,
        // taking the top byte of each state. It repeats every 16 bytes.
        byte[] keyBytes = new byte[16];
        int state = -2117855800;
        for (int i = 0; i < keyBytes.length; i++) {
            state = state * 1103515245 + 12345;
            keyBytes[i] = (byte) (state >>> 24);
        }
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (data[i] ^ keyBytes[i % keyBytes.length]);
        }
        return data;
    }
}
