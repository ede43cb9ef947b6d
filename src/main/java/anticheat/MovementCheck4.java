package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.event.Listener;

public class MovementCheck4 implements Listener {
    private static final String[] messages = {
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8)
    };

    private final Main plugin;
    private final Map<UUID, PlayerState> playerStates = new ConcurrentHashMap<>();
    private final Map<UUID, VelocityState> velocityStates = new ConcurrentHashMap<>();

    private static double FLAG_THRESHOLD;
    private static double SCORE_DECAY;
    private static final int GROUND_STREAK_RESET = 2;
    private static final int EXTREME_STREAK_LIMIT = 3;
    private static double DEVIATION_TOLERANCE;
    private static double EXTREME_DEVIATION;
    private static final int SUPPRESSION_STREAK_LIMIT = 3;
    private static final int COOLDOWN_TICKS = 4;
    private static double GRAVITY;
    private static double DRAG;
    private static double TERMINAL_VELOCITY;
    private static double JUMP_VELOCITY;
    private static double STEP_HEIGHT;
    private static double LIQUID_TOLERANCE;
    private static double CLIMB_TOLERANCE;
    private static final int LIQUID_GRACE_TICKS = 2;
    private static final int CLIMB_GRACE_TICKS = 2;
    private static final int VELOCITY_GRACE_TICKS = 2;
    private static double SCORE_INCREMENT;
    private static double EXTREME_SCORE_INCREMENT;
    private static double HOVER_TOLERANCE;
    private static double CEILING_TOLERANCE;
    private static double MAX_SCORE;
    private static final int HISTORY_SIZE = 30;
    private static double PING_COMPENSATION;
    private static double LAG_TOLERANCE;
    private static final int MIN_FLAG_INTERVAL = 3;

    public MovementCheck4(Main plugin) {
        this.plugin = plugin;
    }

    private static class VelocityState {
        double expectedVelY = 0.0D;
        double lastDeltaY = 0.0D;
        boolean seeded = false;
        double score = 0.0D;
        int groundStreak = 0;
        int extremeDeviationStreak = 0;
        int suppressionStreak = 0;
    }

}
