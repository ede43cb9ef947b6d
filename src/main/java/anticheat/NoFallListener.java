package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.event.Listener;

public class NoFallListener implements Listener {
    private static final double[][] directionOffsets;
    private static double lastSpeed;
    private static double lastDistance;
    private static double lastYaw;
    private static double lastX;
    private static final long windowMillis = 30_000L;
    private static double lastY;
    private static double lastZ;
    private static final long tickIntervalMillis = 250L;
    private static final long graceMillis = 15_000L;
    private static double lastPitch;
    private static double lastDeltaY;
    private static double lastHorizontal;
    private static double lastVertical;
    private static final long timeoutMillis = 20_000L;
    private static volatile boolean enabled;
    private final Main plugin;
    private final Map<UUID, FallTracker> trackers = new ConcurrentHashMap<>();
    private static final String[] encodedMessages = {new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""),
            StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""),
            StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""),
            StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8)};

    static {
        directionOffsets = new double[][] {
                {0.0D, 0.0D},
                {-0.3D, 0.0D},
                {0.3D, 0.0D},
                {0.0D, -0.3D},
                {0.0D, 0.3D}
        };
        enabled = false;
    }

    public NoFallListener(Main plugin) {
        this.plugin = plugin;
    }
}
