package anticheat;

import com.alpha.ghostac.Main;
import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Works out which client a player runs: its protocol version (the one PacketEvents reported, else
 * PacketEvents or ViaVersion asked directly), whether it is a Bedrock client, and from those the
 * physics family and mechanics that the movement and reach checks must assume.
 */
public final class ProtocolAdapter {

    /** Highest protocol number of each client family (1.8.9, 1.12.2, 1.15.2, 1.18.2, 1.19.4). */
    private static final int LAST_1_8 = 47;
    private static final int LAST_1_12 = 340;
    private static final int LAST_1_15 = 578;
    private static final int LAST_1_18 = 758;
    private static final int LAST_1_19 = 762;
    /** Pre-1.9 clients target entities through a box grown by 0.1 on each side. */
    private static final double LEGACY_TARGET_BORDER = 0.1D;
    /** Touch input on Bedrock aims with the same extra margin BedrockDetection allows touch players. */
    private static final double TOUCH_REACH_MARGIN = 0.12D;
    /** An unknown version is looked up again at most this often. */
    private static final long UNKNOWN_RETRY_MS = 1000L;

    private static final String VIA_PLUGIN = "ViaVersion";
    private static final String VIA_API_CLASS = "com.viaversion.viaversion.api.Via";

    /** The client profile that the checks read. */
    public static final class ProtocolProfile {
        public final PhysicsMode physics;
        public final boolean bedrock;
        /** Pre-1.9 client: no attack cooldown, old combat rules. */
        public final boolean legacy;
        public final boolean supportsSwimmingMechanic;
        public final boolean supportsSoulSpeedMechanic;
        /** Extra reach this client legitimately gets, in blocks. */
        public final double reachBonus;

        ProtocolProfile(PhysicsMode physics, boolean bedrock, boolean legacy, double reachBonus) {
            this.physics = physics;
            this.bedrock = bedrock;
            this.legacy = legacy;
            this.supportsSwimmingMechanic = physics.swimmingMechanic;
            this.supportsSoulSpeedMechanic = physics.soulSpeedMechanic;
            this.reachBonus = reachBonus;
        }
    }

    /** A computed profile with what it was computed from. */
    private static final class Entry {
        final ProtocolProfile profile;
        final int protocol;
        final String versionSeen;
        final boolean bedrockSeen;
        final long computedAt;

        Entry(ProtocolProfile profile, int protocol, String versionSeen, boolean bedrockSeen, long computedAt) {
            this.profile = profile;
            this.protocol = protocol;
            this.versionSeen = versionSeen;
            this.bedrockSeen = bedrockSeen;
            this.computedAt = computedAt;
        }
    }

    private final Main plugin;
    /** Keyed weakly by the Player, so an entry goes away with the player object after a quit. */
    private final Map<Player, Entry> cache = Collections.synchronizedMap(new WeakHashMap<>());

    public ProtocolAdapter(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * The profile of this player's client. It is cached per player and computed again when the
     * version PacketEvents reported or the Bedrock flag changes, or while the version is unknown.
     */
    public ProtocolProfile getProfile(Player player, PlayerData data) {
        String versionSeen = data != null ? data.getClientVersion() : null;
        boolean bedrockSeen = data != null && data.isBedrockPlayer();
        long now = System.currentTimeMillis();
        if (player != null) {
            Entry cached = cache.get(player);
            if (cached != null && cached.bedrockSeen == bedrockSeen
                    && (versionSeen == null ? cached.versionSeen == null : versionSeen.equals(cached.versionSeen))
                    && (cached.protocol > 0 || now - cached.computedAt < UNKNOWN_RETRY_MS)) {
                return cached.profile;
            }
        }
        int protocol = resolveProtocol(player, versionSeen);
        boolean bedrock = BedrockDetection.isBedrockPlayer(player, data);
        ProtocolProfile profile = build(player, data, protocol, bedrock);
        if (player != null) {
            cache.put(player, new Entry(profile, protocol, versionSeen, bedrockSeen, now));
        }
        return profile;
    }

    private ProtocolProfile build(Player player, PlayerData data, int protocol, boolean bedrock) {
        PhysicsMode physics = bedrock ? PhysicsMode.BEDROCK : physicsFor(protocol);
        boolean legacy = !bedrock && protocol > 0 && protocol <= LAST_1_8;
        double reachBonus = 0.0D;
        if (legacy) {
            reachBonus += LEGACY_TARGET_BORDER;
        }
        if (bedrock && BedrockDetection.isTouchLikely(player, data)) {
            reachBonus += TOUCH_REACH_MARGIN;
        }
        return new ProtocolProfile(physics, bedrock, legacy, reachBonus);
    }

    /**
     * Physics family of a protocol number. An unknown version (0) is a client that speaks the
     * server's own protocol, which gets the default family.
     */
    static PhysicsMode physicsFor(int protocol) {
        if (protocol <= 0) return PhysicsMode.forVersion(null, false);
        if (protocol <= LAST_1_8) return PhysicsMode.LEGACY_18;
        if (protocol <= LAST_1_12) return PhysicsMode.LEGACY_19_12;
        if (protocol <= LAST_1_15) return PhysicsMode.AQUATIC;
        if (protocol <= LAST_1_18) return PhysicsMode.NETHER_UPDATE;
        if (protocol <= LAST_1_19) return PhysicsMode.WILD;
        return PhysicsMode.MODERN;
    }

    /** Protocol number of the client, or 0 when no source knows it. */
    private int resolveProtocol(Player player, String versionSeen) {
        int fromData = parseProtocol(versionSeen);
        if (fromData > 0) return fromData;
        if (player == null) return 0;
        int fromPacketEvents = packetEventsProtocol(player);
        if (fromPacketEvents > 0) return fromPacketEvents;
        return viaVersionProtocol(player.getUniqueId());
    }

    /** EntityHealthMasker stores the PacketEvents protocol number as text in PlayerData. */
    private static int parseProtocol(String version) {
        if (version == null || version.isEmpty()) return 0;
        try {
            return Math.max(0, Integer.parseInt(version.trim()));
        } catch (NumberFormatException notANumber) {
            return 0;
        }
    }

    private int packetEventsProtocol(Player player) {
        if (plugin == null || !plugin.isPacketEventsPresent()) return 0;
        try {
            ClientVersion version = PacketEvents.getAPI().getPlayerManager().getClientVersion(player);
            return version != null ? Math.max(0, version.getProtocolVersion()) : 0;
        } catch (Throwable unavailable) {
            return 0;
        }
    }

    /** ViaVersion is an optional plug-in, so its API is reached by reflection. */
    private int viaVersionProtocol(UUID uuid) {
        try {
            if (plugin == null) return 0;
            Plugin via = plugin.getServer().getPluginManager().getPlugin(VIA_PLUGIN);
            if (via == null || !via.isEnabled()) return 0;
            Class<?> viaClass = Class.forName(VIA_API_CLASS, true, via.getClass().getClassLoader());
            Object api = viaClass.getMethod("getAPI").invoke(null);
            Method getPlayerVersion = api.getClass().getMethod("getPlayerVersion", UUID.class);
            Object version = getPlayerVersion.invoke(api, uuid);
            return version instanceof Integer ? Math.max(0, (Integer) version) : 0;
        } catch (Throwable unavailable) {
            return 0;
        }
    }
}
