package anticheat;

import com.alpha.ghostac.Main;
import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListener;
import com.github.retrooper.packetevents.event.PacketListenerCommon;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.protocol.world.BlockFace;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.util.Vector3f;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.configuration.client.WrapperConfigClientPluginMessage;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClickWindow;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClientStatus;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientEntityAction;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerBlockPlacement;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerInput;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPluginMessage;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPong;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientSelectBundleItem;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientSettings;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientTabComplete;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientTeleportConfirm;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientUseItem;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientVehicleMove;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientWindowConfirmation;
import java.util.Arrays;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.world.chunk.BaseChunk;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockChange;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerChunkData;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRelativeMove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRelativeMoveAndRotation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRotation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityTeleport;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityVelocity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerMultiBlockChange;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPluginMessage;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnLivingEntity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUnloadChunk;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerWindowConfirmation;
import java.util.Locale;
import org.bukkit.util.Vector;
import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import java.util.Base64;

public class EntityHealthMasker extends PacketListenerCommon implements PacketListenerHandle, PacketListener, Runnable {
    /**
     * volatile so a toggle from another thread takes effect on the next packet.
     */
    private volatile boolean enabled = true;
    /**
     * Static, so in-flight builds are shared by every instance. Keys carry the player id, so
     * players never block each other.
     */
    private static final Set<ChunkKey> chunkKeys = ConcurrentHashMap.newKeySet();
    private static volatile ExecutorService executor;

    private static ExecutorService createExecutor() {
        return Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, lookupNames[28]);
            t.setDaemon(true);
            return t;
        });
    }

    // Double-checked lazy (re)creation of the shared pool after it was shut down
    private static ExecutorService getOrCreateExecutor() {
        ExecutorService exec = executor;
        if (exec == null || exec.isShutdown() || exec.isTerminated()) {
            synchronized (EntityHealthMasker.class) {
                exec = executor;
                if (exec == null || exec.isShutdown() || exec.isTerminated()) {
                    executor = createExecutor();
                    exec = executor;
                }
            }
        }
        return exec;
    }

    public static void shutdownExecutors() {
        ExecutorService exec = executor;
        if (exec != null) {
            exec.shutdownNow();
        }
        executor = null;
    }

    public static String consumePendingConfigBrand(UUID uuid) {
        return BrandCache.consume(uuid);
    }

    private static final int MAX_BRAND_LENGTH = 64;
    private static final int MAX_SHORT = 32767;
    private static final class ChunkKey {
        final long ownerMost;
        final long ownerLeast;
        final long worldMost;
        final long worldLeast;
        final long chunkKey;

        ChunkKey(UUID owner, UUID world, int chunkX, int chunkZ) {
            this.ownerMost = owner.getMostSignificantBits();
            this.ownerLeast = owner.getLeastSignificantBits();
            this.worldMost = world.getMostSignificantBits();
            this.worldLeast = world.getLeastSignificantBits();
            this.chunkKey = (((long) chunkX) << 32) | (chunkZ & 0xFFFFFFFFL);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ChunkKey)) return false;
            ChunkKey other = (ChunkKey) obj;
            return ownerMost == other.ownerMost
                    && ownerLeast == other.ownerLeast
                    && worldMost == other.worldMost
                    && worldLeast == other.worldLeast
                    && chunkKey == other.chunkKey;
        }

        @Override
        public int hashCode() {
            int result = Long.hashCode(ownerMost);
            result = 31 * result + Long.hashCode(ownerLeast);
            result = 31 * result + Long.hashCode(worldMost);
            result = 31 * result + Long.hashCode(worldLeast);
            result = 31 * result + Long.hashCode(chunkKey);
            return result;
        }
    }


    private static final String[] lookupNames = {new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8), new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8), new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""),
            StandardCharsets.UTF_8), new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8), new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8), new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""),
            StandardCharsets.UTF_8), new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8)};
    // The pieces' names for the same table: they read entries 6 to 18 and 19 to 27, this file's
    // own code 0 to 5 and 28.
    private static final String[] PayloadsNames = lookupNames;
    private static final String[] STRINGS = lookupNames;

    static {
        // Created after the string table, which supplies the thread name
        executor = createExecutor();
    }

    private volatile PacketListenerCommon listener;

    private Main main;
    /**
     * Shared by all instances. When null, the duplicate-packet check is skipped.
     */
    private static PacketRateCheck checker;

    public EntityHealthMasker(Main main) {
        this.main = main;
        checker = new PacketRateCheck(main);
    }

    @Override
    public void run() {
        enabled = true;
        if (checker == null) checker = new PacketRateCheck(main);
        boolean ok = false;
        try {
            // Prefer the bridge-provided PacketEvents API object, falling back to the static one
            Object peApi = PacketEventsBridge.getApi();
            if (peApi == null) {
                peApi = PacketEvents.getAPI();
            }
            if (peApi != null) {
                Object eventManager = peApi.getClass().getMethod("getEventManager").invoke(peApi);
                unregisterListener(eventManager);
                try {
                    Object registered = eventManager.getClass()
                            .getMethod("registerListener", PacketListener.class, PacketListenerPriority.class)
                            .invoke(eventManager, this, PacketListenerPriority.LOWEST);
                    if (registered instanceof PacketListenerCommon) {
                        listener = (PacketListenerCommon) registered;
                    }
                    ok = true;
                } catch (Throwable t) {
                    // Reflective registration failed; try the direct API
                    try {
                        listener = PacketEvents.getAPI().getEventManager()
                                .registerListener(this, PacketListenerPriority.LOWEST);
                        ok = true;
                    } catch (Throwable t2) {
                        main.getLogger().severe("[GhostAC] PE listener register failed: " + t2.getMessage());
                    }
                }
            }
        } catch (Throwable t) {
            unregisterListener(null);
            try {
                listener = PacketEvents.getAPI().getEventManager()
                        .registerListener(this, PacketListenerPriority.LOWEST);
                ok = true;
            } catch (Throwable t2) {
                main.getLogger().severe("[GhostAC] PE listener register fallback failed: " + t2.getMessage());
            }
        }
        enabled = ok || enabled;
    }

    private void unregisterListener(Object eventManager) {
        PacketListenerCommon current = listener;
        listener = null;
        if (current == null) return;
        try {
            Object manager = eventManager != null ? eventManager : PacketEvents.getAPI().getEventManager();
            Method unregister = manager.getClass()
                    .getMethod(lookupNames[0], PacketListenerCommon.class);
            unregister.invoke(manager, current);
        } catch (Throwable ignored) {}
    }

    @Override
    public void stop() {
        enabled = false;
        chunkKeys.clear();
        Object eventManager = null;
        try {
            Object peApi = PacketEventsBridge.getApi();
            if (peApi == null) {
                peApi = PacketEvents.getAPI();
            }
            if (peApi != null) {
                eventManager = peApi.getClass().getMethod(lookupNames[1]).invoke(peApi);
            }
        } catch (Throwable ignored) {
        }
        unregisterListener(eventManager);
        checker = null;
    }

    @Override
    public void shutdown() {
        stop();
        shutdownExecutors();
    }

/**
 * Receives every client packet, captures the configuration-phase brand, then routes each play
 * packet by type to the checks. Most check calls are wrapped so a failing check cannot disconnect
 * the player or stop later steps.
 */
    public void onPacketReceive(PacketReceiveEvent event) {
        if (!enabled) {
            return;
        }
        // Configuration-phase packets are fully handled here and always return, so none of the
        // play-phase logic below sees them. Brand capture is keyed by the connection UUID, because
        // no PlayerData is used in this branch.
        if (event.getPacketType().equals(PacketType.Configuration.Client.PLUGIN_MESSAGE)) {
            try {
                WrapperConfigClientPluginMessage cfgMsg = new WrapperConfigClientPluginMessage(event);
                String cfgChannel = cfgMsg.getChannelName();
                byte[] cfgPayload = cfgMsg.getData();
                // The brand is only read when the payload is 1 to 64 bytes. The play-phase branch
                // counts anything outside that range as a bad packet.
                if (cfgChannel != null && ("minecraft:brand".equals(cfgChannel) || "MC|Brand".equals(cfgChannel))
                        && cfgPayload != null && cfgPayload.length > 0 && cfgPayload.length <= 64) {
                    // Decoding is tried first. If it yields an empty string, the raw bytes are
                    // read as UTF-8. Both results are cleaned, and a result that is still empty is
                    // never cached.
                    String cfgBrand = main.decodePluginString(cfgPayload);
                    if (cfgBrand.isEmpty()) {
                        cfgBrand = main.cleanClientString(new String(cfgPayload, StandardCharsets.UTF_8));
                    }
                    if (!cfgBrand.isEmpty()) {
                        String cfgBrandResult = main.cleanClientString(cfgBrand);
                        if (!cfgBrandResult.isEmpty()) {
                            UUID connectionId = event.getUser() != null ? event.getUser().getUUID() : null;
                            if (connectionId != null) {
                                BrandCache.put(connectionId, cfgBrandResult);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Brand capture is best-effort during configuration; malformed or client-specific payloads must not disconnect.
            }
            return;
        }
        Object user = event.getPlayer();
        if (!(user instanceof Player player)) {
            return;
        }
        // Transaction ping handling runs before the data lookup and the anticheat toggle, so pings
        // are tracked even when checks are off or no PlayerData exists.
        if (main.getTransactionPingManager() != null) {
            main.getTransactionPingManager().handleTransaction(player, event);
        }
        try {
            boolean creativeMode = player.getGameMode() == GameMode.CREATIVE;
            PlayerData data = main.getData(player);
            if (data == null || !main.anticheatEnabled) {
                return;
            }
            PacketTypeCommon type = event.getPacketType();
            // Prefer the packet's event timestamp; fall back to the current time.
            long now = event.getTimestamp() > 0 ? event.getTimestamp() : System.currentTimeMillis();
            // Snapshot the pipeline flags once per packet. A disabled subsystem skips
            // its processing below.
            CheckSettings pipelineFlags = main.pipelineFlags();
            boolean pipelineEnabled = pipelineFlags.enabled;
            boolean packetOrderEnabled = pipelineFlags.packetOrder;
            @SuppressWarnings("unused")
            boolean badPacketsEnabled = pipelineFlags.badPackets;
            boolean movementPipelineEnabled = pipelineFlags.movement;
            boolean combatPipelineEnabled = pipelineFlags.combat;
            boolean worldPipelineEnabled = pipelineFlags.world;
            // This pre-routing block runs for every movement and tick-end packet, before the
            // movement pipeline flag is consulted. Any error is swallowed so the dispatch and type
            // routing below still run.
            try {
                boolean flyingType = type.equals(PacketType.Play.Client.PLAYER_FLYING)
                        || type.equals(PacketType.Play.Client.PLAYER_POSITION)
                        || type.equals(PacketType.Play.Client.PLAYER_ROTATION)
                        || type.equals(PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION);
                boolean tickEndType = type.equals(PacketType.Play.Client.CLIENT_TICK_END);
                if (type.equals(PacketType.Play.Client.ENTITY_ACTION)) {
                    WrapperPlayClientEntityAction sprintAction = new WrapperPlayClientEntityAction(event);
                    WrapperPlayClientEntityAction.Action sprintType = sprintAction.getAction();
                    if (sprintType == WrapperPlayClientEntityAction.Action.START_SPRINTING
                            || sprintType == WrapperPlayClientEntityAction.Action.STOP_SPRINTING) {
                        data.noteSprintCommand(now);
                    }
                }
                if (flyingType || tickEndType) {
                    data.noteMovementBoundary();
                    AuraCheck.onBoundary(player);
                    // clientProtocol stays 0 when the user or client version cannot be read.
                    int clientProtocol = 0;
                    try {
                        ClientVersion cv = event.getUser().getClientVersion();
                        if (cv != null) {
                            clientProtocol = cv.getProtocolVersion();
                        }
                    } catch (Throwable ignored) {
                    }
                    if (flyingType) {
                        FlyingCheck.onFlyingPacket(main, player, data, clientProtocol, data.isBedrockPlayer(), now);
                        // The movement branch below returns early when the movement pipeline is
                        // off. Crit samples and blink tracking are fed here in that case so they
                        // keep receiving positions.
                        if (!movementPipelineEnabled) {
                            WrapperPlayClientPlayerFlying critFlying = new WrapperPlayClientPlayerFlying(event);
                            if (critFlying.hasPositionChanged()) {
                                data.recordPacketCritSample(critFlying.getLocation().getY(), critFlying.isOnGround(),
                                        now);
                                handleBlink(player, data, critFlying.getLocation().getX(),
                                        critFlying.getLocation().getY(), critFlying.getLocation().getZ(), now);
                            }
                        }
                    } else {
                        FlyingCheck.onTickEndPacket(main, player, data, clientProtocol, data.isBedrockPlayer(), now);
                    }
                }
            } catch (Throwable ignored) {
            }
            if (pipelineEnabled) {
                // Generic check dispatch sees every play packet before the type-specific routing,
                // including the types that return early below.
                data.checks().dispatchPacket(data.lastTickContext(), classifyPacket(type), event);
            }
            if (main.isCheckEnabled("exploit", "duplicatepackets") && checker != null) {
                checker.handlePacket(player, data, event);
            }
            // The protocol number is stored as a string only while the client version is missing
            // or unknown. After that it is never overwritten here.
            if (data.getClientVersion() == null || data.getClientVersion().isEmpty()
                    || "Unknown".equalsIgnoreCase(data.getClientVersion())
                    || "unknown".equalsIgnoreCase(data.getClientVersion())) {
                try {
                    ClientVersion version = event.getUser().getClientVersion();
                    if (version != null) {
                        data.setClientVersion(String.valueOf(version.getProtocolVersion()));
                    }
                } catch (Throwable ignored) {
                }
            }
            // PONG, TELEPORT_CONFIRM and WINDOW_CONFIRMATION all feed their id through the same
            // three confirmation paths: the transaction, the block mutation store and the rollback
            // manager.
            if (type.equals(PacketType.Play.Client.PONG)) {
                WrapperPlayClientPong pong = new WrapperPlayClientPong(event);
                int pongId = pong.getId();
                data.confirmTransaction(pongId);
                if (data.getWorldCache() != null) {
                    BlockMutationStore.getInstance().confirm(player.getUniqueId(), pongId,
                            data.getWorldCache().getLayeredWorld());
                }
                if (main.getRollbackManager() != null) {
                    main.getRollbackManager().confirmTeleport(player, pongId);
                }
                return;
            } else if (type.equals(PacketType.Play.Client.TELEPORT_CONFIRM)) {
                // The teleport ack is noted before the packet is parsed, so it is recorded even if
                // parsing throws.
                FlyingCheck.noteTeleportAck(player);
                try {
                    WrapperPlayClientTeleportConfirm teleportConfirm = new WrapperPlayClientTeleportConfirm(event);
                    int teleportId = teleportConfirm.getTeleportId();
                    data.confirmTransaction(teleportId);
                    if (data.getWorldCache() != null) {
                        BlockMutationStore.getInstance().confirm(player.getUniqueId(), teleportId,
                                data.getWorldCache().getLayeredWorld());
                    }
                    if (main.getRollbackManager() != null) {
                        main.getRollbackManager().confirmTeleport(player, teleportId);
                    }
                    return;
                } catch (Throwable ignored) {
                    return;
                }
            } else if (type.equals(PacketType.Play.Client.WINDOW_CONFIRMATION)) {
                WrapperPlayClientWindowConfirmation confirm = new WrapperPlayClientWindowConfirmation(event);
                int confirmId = confirm.getWindowId();
                // Only window confirmations also record a raw transaction ack.
                data.recordTransactionAck(confirmId);
                data.confirmTransaction(confirmId);
                if (data.getWorldCache() != null) {
                    BlockMutationStore.getInstance().confirm(player.getUniqueId(), confirmId,
                            data.getWorldCache().getLayeredWorld());
                }
                if (main.getRollbackManager() != null) {
                    main.getRollbackManager().confirmTeleport(player, confirmId);
                }
                return;
            } else if (type.equals(PacketType.Play.Client.VEHICLE_MOVE)) {
                if (!movementPipelineEnabled) {
                    return;
                }
                WrapperPlayClientVehicleMove vehicleMove = new WrapperPlayClientVehicleMove(event);
                Vector3d pos = vehicleMove.getPosition();
                float vyaw = vehicleMove.getYaw();
                float vpitch = vehicleMove.getPitch();
                Entity vehicle = PlayerStates.vehicle(player);
                if (vehicle != null && player.getWorld() != null) {
                    Location toLoc = new Location(player.getWorld(), pos.getX(), pos.getY(), pos.getZ(), vyaw, vpitch);
                    // The last vehicle location is the "from" point. If it is missing or in
                    // another world, the vehicle's current location is used instead.
                    Location fromLoc = data.getLastVehicleLocation();
                    if (!LocationWorlds.sameWorld(fromLoc, toLoc)) {
                        fromLoc = vehicle.getLocation();
                    }
                    // The new location is stored before the checks run, so the next packet
                    // measures from it even if a check throws.
                    data.setLastVehicleLocation(toLoc);
                    // No check runs when there is no "from" location.
                    if (fromLoc != null) {
                        if (data.checks() != null) {
                            data.checks().dispatchVehicleMove(player, vehicle, fromLoc, toLoc);
                        }
                        VehicleMovementCheck.check(player, data, fromLoc, toLoc, main);
                        VehicleMoveProcessor.process(player, data, fromLoc, toLoc);
                        return;
                    }
                }
                return;
            } else if (type.equals(PacketType.Play.Client.PLAYER_FLYING)
                    || type.equals(PacketType.Play.Client.PLAYER_POSITION)
                    || type.equals(PacketType.Play.Client.PLAYER_ROTATION)
                    || type.equals(PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION)) {
                if (!movementPipelineEnabled) {
                    return;
                }
                WrapperPlayClientPlayerFlying wrapper = new WrapperPlayClientPlayerFlying(event);
                // Correlation: player moved
                data.getPacketCorrelationTimeline().record(CorrelationTimeline.CorrelationType.MOVE, now, System.currentTimeMillis(), -1);
                ArrivalRecorder.recordPacketArrival(data, now);
                data.recordTickDuration(System.currentTimeMillis());
                if (main.getPacketFingerprint() != null) {
                    main.getPacketFingerprint().onFlyingPacket(player, now);
                }
                long prevMove = data.getLastMovePacketTime();
                // After more than 20 seconds without a movement packet (20_000 ms), the idle state
                // is cleared and simulation is marked valid again. The world cache and a 3-chunk
                // radius are refreshed before any check uses them.
                if (prevMove > 0 && now - prevMove > 20_000L) {
                    data.resumeFromIdleActivity();
                    data.setSimValid(true);
                    try {
                        data.updateWorldCache();
                        ChunkCache.getInstance().snapshotRadius(player, 3);
                    } catch (Throwable ignored) {
                    }
                }
                data.noteFlyingPacket(now);

                // --- Teleport-aura: a large position snap shortly after an attack.
                // Fails open on any error.
                try {
                    double tpAuraStep = -1;
                    // The step is -1 when the packet has no position. That never passes the
                    // 2.0-block test below.
                    if (wrapper.hasPositionChanged() && wrapper.getLocation() != null) {
                        tpAuraStep = data.advanceTpAuraStep(
                                wrapper.getLocation().getX(),
                                wrapper.getLocation().getY(),
                                wrapper.getLocation().getZ());
                    }
                    long tpAuraAnchor = data.getTpAuraAnchorTime();
                    // The snap must be at least 2 blocks within 350 ms of the anchored attack. It
                    // is ignored for 2 s after an external teleport, 4 s after a riptide, and
                    // while gliding, riding or under teleport or velocity exemption.
                    if (tpAuraStep >= 2.0
                            && tpAuraAnchor > 0 && now - tpAuraAnchor <= 350L
                            && main.isCheckEnabled("combat", "tpaura")
                            && data.getTimeSinceExternalTeleport() >= 2000L
                            && !data.isTeleportExempt()
                            && !data.isTeleportSettling()
                            && !data.isVelocityExempt()
                            && now - data.getLastRiptideTime() > 4000L
                            && !player.isGliding()
                            && PlayerStates.vehicle(player) == null) {
                        Location cur = new Location(player.getWorld(),
                                wrapper.getLocation().getX(),
                                wrapper.getLocation().getY(),
                                wrapper.getLocation().getZ());
                        if (data.isTpAuraSuspicious(cur)) {
                            double d = data.getTpAuraAnchorLocation() != null
                                    ? data.getTpAuraAnchorLocation().distance(cur) : 0.0;
                            // The weight is 2.8 plus 0.15 per block of distance from the attack
                            // anchor, capped at +2.5. For example, d = 10 adds 4.3, and any d of
                            // about 16.7 or more adds 5.3. Because 2.8 already exceeds the 2.5
                            // threshold, one suspicious snap from a zero buffer alerts. The reset
                            // to 0.8 keeps the next one alerting too.
                            data.incrementBuffer("TPAura", 2.8 + Math.min(2.5, d * 0.15));
                            if (data.getBuffer("TPAura") >= 2.5) {
                                main.sendAlert(player, "TPAura",
                                        String.format("post-attack snap (d=%.2f dt=%dms)", d, now - tpAuraAnchor),
                                        null);
                                data.setBuffer("TPAura", 0.8);
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
                // --- Server-controlled glide episode bookkeeping.
                data.observeServerGlide(player.isGliding(), now);
                try {
                    if (wrapper.hasPositionChanged()) {
                        data.recordPacketCritSample(wrapper.getLocation().getY(), wrapper.isOnGround(), now);
                        handleBlink(player, data, wrapper.getLocation().getX(), wrapper.getLocation().getY(),
                                wrapper.getLocation().getZ(), now);

                        try {
                            forwardPositionPacket(player, data, wrapper, now);
                        } catch (Throwable ignored) {
                        }

                        try {
                            FlyingCheck.onPositionPacket(main, player, data,
                                    wrapper.getLocation().getX(), wrapper.getLocation().getY(),
                                    wrapper.getLocation().getZ(), now);
                        } catch (Throwable ignored) {
                        }
                    } else {
                        if (!wrapper.hasRotationChanged()) {
                        }
                        // For rotation-only or ground-only packets, the server-side Y is used
                        // because the packet has no position.
                        Location pl = player.getLocation();
                        data.recordPacketCritStatusSample(pl.getY(), wrapper.isOnGround(), now);
                    }
                } catch (Throwable ignored) {
                }
                try {
                    checkInventoryWalk(player, data, wrapper, now);
                } catch (Throwable ignored) {
                }

                // Update lag spike state
                if (!creativeMode && data.getLastMovePacketTime() != 0) {
                    data.updateLagSpike();
                }

                // Each flagged movement packet adds 0.25, so 24 in a row are needed to reach 6.0
                // from zero. Even then, the alert needs a raw transaction ping of 420 or more, or
                // a pending transaction at least 480 ms old. After an alert the buffer restarts at
                // 2.5, so 14 more flagged packets reach the threshold. Unflagged packets decay it
                // by 0.35.
                if (data.isPingSpoofing() && main.isCheckEnabled("exploit", "pingspoof")) {
                    data.incrementBuffer("PingSpoof", 0.25);
                    if (data.getBuffer("PingSpoof") >= 6.0) {
                        int pending = main.getTransactionPingManager() != null
                                ? main.getTransactionPingManager().oldestPendingAge(player)
                                : 0;
                        int rawTx = data.getRawTransactionPing();
                        if (rawTx >= 420 || pending >= 480) {
                            main.sendAlert(player, "PingSpoof",
                                    String.format("tx=%d pending=%dms", rawTx, pending), null);
                            data.setBuffer("PingSpoof", 2.5);
                        }
                    }
                } else {
                    data.decrementBuffer("PingSpoof", 0.35);
                }

                if (main.getExploitProcessor() != null) {
                    main.getExploitProcessor().checkTickBase(player, data, now, data.getLastPacketTime());
                }
                // These timestamps are written after every check above, so checks in this branch
                // always see the previous packet's times.
                data.setLastMovePacketTime(now);
                data.setLastPacketTime(now);
                data.setMovePackets(data.getMovePackets() + 1);
                if (main.getEntityPositionBuffer() != null) {
                    main.getEntityPositionBuffer().record(player);
                }
                if (main.getBedrockSessionTracker() != null) {
                    main.getBedrockSessionTracker().recordPacketMove(player, data, now);
                }
                if (main.getPacketReachQueueEngine() != null && main.pipelineFlags().reachQueue) {
                    main.getPacketReachQueueEngine().processQueuedAttacks(player, data, now);
                }
                // The swing flag is scoped to one movement tick. ANIMATION sets it, and each
                // movement packet clears it after the checks have used it.
                data.setSwungThisTick(false);
                // Item-use and blocking tick counters advance once per movement packet and reset
                // to 0 as soon as the state ends.
                if (data.isUsingItem() || data.isBlockingPacketLevel()) {
                    data.setUsingItemTicks(data.getUsingItemTicks() + 1);
                } else {
                    data.setUsingItemTicks(0);
                }
                if (data.isBlockingPacketLevel()) {
                    data.setBlockingTicks(data.getBlockingTicks() + 1);
                } else {
                    data.setBlockingTicks(0);
                }
                // The pending no-swing attack mark lasts only until the next movement packet.
                data.setPendingAttackTick(0);
                // This is captured before recordPositionPacket runs below. It therefore stands for
                // the position known before this packet and serves as the prediction's start point
                // and the yaw baseline for the rotation checks.
                Location preMovementLocation = data.getLastRawMovementPacketLocation();
                World world = player.getWorld();
                try {
                    data.setClientOnGround(wrapper.isOnGround());
                    if (main.isCheckEnabled("movement", "jesus_sim")) {
                        data.recordJesusGroundPacket(wrapper.isOnGround(), now);
                    }
                    // No-fall and ground-spoof handling are skipped while the TPS pause is active.
                    if (!main.isTpsPauseActive() && main.getNoFallCheck() != null) {
                        try {
                            double fx;
                            double fy;
                            double fz;
                            com.github.retrooper.packetevents.protocol.world.Location flyingLoc = wrapper.getLocation();
                            // Without a packet location, the server's current location is passed
                            // instead.
                            if (flyingLoc != null) {
                                fx = flyingLoc.getX();
                                fy = flyingLoc.getY();
                                fz = flyingLoc.getZ();
                            } else {
                                Location playerLoc = player.getLocation();
                                fx = playerLoc.getX();
                                fy = playerLoc.getY();
                                fz = playerLoc.getZ();
                            }
                            main.getNoFallCheck().handleFlyingPacket(player, data, wrapper.isOnGround(), wrapper.hasPositionChanged(), fx, fy, fz);
                        } catch (Throwable ignored) {
                        }
                    }
                    if (wrapper.hasPositionChanged()) {
                        com.github.retrooper.packetevents.protocol.world.Location location = wrapper.getLocation();
                        Location previous = data.getLastRawMovementPacketLocation();
                        if (previous != null) {
                            main.getSessionTracker().recordMoveSample(player,
                                    Math.hypot(location.getX() - previous.getX(), location.getZ() - previous.getZ()));
                        }
                        // Packet-teleport fly is only judged against a previous raw location in
                        // the same world. It is skipped while the player rides, glides or
                        // riptides, for 3 s after a riptide, for 5 s after a real firework boost,
                        // and under teleport or velocity exemption.
                        if (!creativeMode && previous != null && previous.getWorld() != null && previous
                                .getWorld().equals(world)
                                && !data.isTeleportExempt() && !data.isVelocityExempt()
                                && !player.isInsideVehicle() && !player.isGliding()
                                && !player.isRiptiding() && now - data.getLastRiptideTime() >= 3000L
                                && now - data.getLastRealFireworkBoost() >= 5000L
                                && main.isCheckEnabled("movement", "fly")) {
                            double dx = location.getX() - previous.getX();
                            double dy = location.getY() - previous.getY();
                            double dz = location.getZ() - previous.getZ();
                            double distanceSquared = dx * dx + dy * dy + dz * dz;
                            double horizontalDistanceSquared = dx * dx + dz * dz;
                            // A jump counts as extreme when it rises more than 7 blocks, or moves
                            // more than 10 blocks horizontally (100 squared) without falling more
                            // than 1 block. A rise over 2.5 blocks within 250 ms of the previous
                            // position packet counts as a burst.
                            boolean extremeTeleport = dy > 7.0
                                    || (horizontalDistanceSquared > 100.0 && dy > -1.0);
                            boolean repeatedVerticalBurst = dy > 2.5
                                    && now - data.getLastPositionPacketTime() < 250L;
                            if (extremeTeleport || repeatedVerticalBurst) {
                                // An extreme jump adds 4.0, which already reaches 3.5 from zero. A
                                // burst adds 1.5, so three bursts are needed from zero, or two
                                // after the reset to 1.0 (1.0 + 1.5 + 1.5 = 4.0).
                                data.incrementBuffer("PacketTeleportFly", extremeTeleport ? 4.0 : 1.5);
                                if (data.getBuffer("PacketTeleportFly") >= 3.5) {
                                    main.sendAlert(player, "Fly",
                                            String.format("packet-teleport (dy=%.2f dist=%.2f)", dy,
                                                    Math.sqrt(distanceSquared)),
                                            null);
                                    data.setBuffer("PacketTeleportFly", 1.0);
                                }
                            } else {
                                data.decrementBuffer("PacketTeleportFly", 0.2);
                            }
                        }
                        float recordedYaw = location.getYaw();
                        float recordedPitch = location.getPitch();
                        // A position-only packet carries no rotation, so the last raw rotation is
                        // reused. If none is recorded yet, the packet's own yaw and pitch are
                        // kept.
                        if (!wrapper.hasRotationChanged()) {
                            Location previousRaw = data.getLastRawMovementPacketLocation();
                            if (previousRaw != null) {
                                recordedYaw = previousRaw.getYaw();
                                recordedPitch = previousRaw.getPitch();
                            }
                        }
                        data.recordPositionPacket(location.getX(), location.getY(), location.getZ(),
                                recordedYaw, recordedPitch, wrapper.isHorizontalCollision(), now);
                        // While a teleport is settling or a setback is pending, a position
                        // matching the setback response caps the settle period at 2.
                        if (data.isTeleportSettling() || data.hasSetbackPending()) {
                            if (data.consumeSetbackResponse(location.getX(), location.getY(), location.getZ())) {
                                data.capTeleportSettle(2);
                            }
                        }
                    }
                    com.github.retrooper.packetevents.protocol.world.Location flyingLoc = wrapper.getLocation();
                    Location lastRaw = data.getLastRawMovementPacketLocation();
                    boolean hasPos = wrapper.hasPositionChanged();
                    boolean hasRot = wrapper.hasRotationChanged();
                    double px, py, pz;
                    float pyaw, ppitch;
                    // Each component falls back in order: packet value, then last raw packet
                    // location, then last client state. This keeps the snapshot complete when the
                    // packet omits position or rotation.
                    if (hasPos) {
                        px = flyingLoc.getX();
                        py = flyingLoc.getY();
                        pz = flyingLoc.getZ();
                    } else if (lastRaw != null) {
                        px = lastRaw.getX();
                        py = lastRaw.getY();
                        pz = lastRaw.getZ();
                    } else {
                        px = data.lastClient().x;
                        py = data.lastClient().y;
                        pz = data.lastClient().z;
                    }
                    if (hasRot) {
                        pyaw = flyingLoc.getYaw();
                        ppitch = flyingLoc.getPitch();
                    } else if (lastRaw != null) {
                        pyaw = lastRaw.getYaw();
                        ppitch = lastRaw.getPitch();
                    } else {
                        pyaw = data.lastClient().yaw;
                        ppitch = data.lastClient().pitch;
                    }
                    // Feed a look sample for every rotation packet.
                    if (hasRot) {
                        data.recordLookSample(pyaw, ppitch, now);
                    }
                    PlayerInput tickInput = new PlayerInput(px, py, pz, pyaw, ppitch,
                            wrapper.isOnGround(), hasPos, hasRot, now, data.clock().lastConfirmed(), 0,
                            data.isBedrockPlayer());
                    data.setLastTickInput(tickInput);
                    if (!main.isTpsPauseActive() && main.getGroundSpoofCheck() != null) {
                        try {
                            main.getGroundSpoofCheck().handleFlyingPacket(player, data,
                                    wrapper.isOnGround(), hasPos, px, py, pz);
                        } catch (Throwable ignored) {}
                    }
                    // The Java prediction is skipped in automatic runtime, and also in
                    // Bedrock-only mode for non-Bedrock players.
                    boolean skipJavaSim = main.isAutomaticRuntime()
                            || (main.isBedrockOnlyMode() && (data == null || !data.isBedrockPlayer()));
                    if (!skipJavaSim && !main.isTpsPauseActive() && hasPos && main.getPredictionRunner() != null && world != null) {
                        // The start point is cloned, so the queued prediction task is unaffected
                        // by later changes to the stored location. A missing or cross-world start
                        // collapses to the end point, giving a zero-distance move.
                        Location fromLoc = preMovementLocation != null && preMovementLocation.getWorld() != null && preMovementLocation.getWorld().equals(world)
                                ? preMovementLocation.clone()
                                : new Location(world, px, py, pz, pyaw, ppitch);
                        Location toLoc = new Location(world, px, py, pz, pyaw, ppitch);
                        double dx = toLoc.getX() - fromLoc.getX();
                        double dy = toLoc.getY() - fromLoc.getY();
                        double dz = toLoc.getZ() - fromLoc.getZ();
                        double distSq = dx * dx + dy * dy + dz * dz;
                        // A squared distance of 1.0e-8 is a move of 0.0001 blocks. Below that,
                        // only a rotation change still queues a prediction.
                        boolean significantMove = distSq >= 1.0e-8 || hasRot;
                        if (significantMove) {
                            // The prediction runs later on the player's actor, and offerLatest is
                            // used to submit it. The exemption state is consumed or built inside
                            // the task, not on the packet thread, and the runner is re-checked for
                            // null because it can disappear in between.
                            data.actor().offerLatest(() -> {
                                if (main.getPredictionRunner() == null) return;
                                Exemption exemption = data.consumePacketPredictionExemption();
                                if (exemption == null) {
                                    MovementProcessor processor = main.getMovementProcessor();
                                    boolean climb = processor != null
                                            && (processor.isNearClimbable(fromLoc) || processor.isNearClimbable(toLoc));
                                    boolean stair = processor != null
                                            && (processor.isNearComplexBlock(fromLoc) || processor.isNearComplexBlock(toLoc));
                                    boolean lowTps = processor != null && processor.isLowTpsMode();
                                    exemption = Exemption.create(player, data,
                                            tickInput.timestampPacket(), climb, stair, lowTps);
                                }
                                main.getPredictionRunner().run(data, tickInput, fromLoc, toLoc, exemption);
                            });
                            scheduleActorDrain(player, data);
                        }
                    }
                } catch (RuntimeException exception) {
                    // The two handlers only differ in log wording. Either way, the rotation steps
                    // after this block still run.
                    main.getLogger().fine("Unable to read movement packet for " + player.getUniqueId()
                            + ": " + exception.getMessage());
                } catch (Exception exception) {
                    main.getLogger().fine("Simulation physics processing error for " + player.getUniqueId()
                            + ": " + exception.getMessage());
                }
                try {
                        // Rotation checks need a prior raw location. The first movement packet
                        // skips them.
                        if (preMovementLocation != null) {
                            float currYaw = preMovementLocation.getYaw();
                            com.github.retrooper.packetevents.protocol.world.Location currentLoc = wrapper.getLocation();
                            float newYaw = wrapper.hasRotationChanged() ? currentLoc.getYaw() : currYaw;
                            float yawMotion = (float) Math.abs(RotationMath.normalizeYaw(newYaw - currYaw));
                            data.updateKeystateSnapHistory(
                                    yawMotion,
                                    data.isLastDeclaredForward(), data.isLastDeclaredBackward(),
                                    data.isLastDeclaredLeft(), data.isLastDeclaredRight());

                            // --- Rotation suite ---
                            if (wrapper.hasRotationChanged()) {
                                RotationCheck.onRotationPacket(main, player, data,
                                        currentLoc.getYaw(), currentLoc.getPitch(), now);
                                main.getSessionTracker().recordRotationSample(player, yawMotion,
                                        Math.abs(currentLoc.getPitch() - preMovementLocation.getPitch()));
                            }

                            // Rotation History & Heuristic Detection
                            if (wrapper.hasRotationChanged() && main.getRotationModuloResetCheck() != null && main.isCheckEnabled("combat", "killaura")) {
                                main.getRotationModuloResetCheck().handleMovementYaw(player, data, currYaw, newYaw, now);
                                return;
                            }
                        }
                } catch (Exception ignored) {
                }
                return;
            } else if (type.equals(PacketType.Play.Client.ANIMATION)) {
                if (!combatPipelineEnabled) {
                    return;
                }
                data.incrementSwingPacketCount();
                // Correlation: player swung (before combat checks)
                data.getPacketCorrelationTimeline().record(CorrelationTimeline.CorrelationType.ANIMATION, now, System.currentTimeMillis(), -1);
                data.setLastAnimationTime(now);
                data.setSwungThisTick(true);
                data.setLastAnimationTick(data.getTickCount());
                data.setLastSwingPacketTime(now);
                // A swing clears the pending placement mark, so a placement followed by a swing is
                // never counted as an unswung placement.
                data.setPendingPlaceTick(-1);
                if (data.isBedrockPlayer() && main.getBedrockAutoClickerCheck() != null) {
                    main.getBedrockAutoClickerCheck().recordSwing(player, data, now);
                }

                // Swings while digging, or just after breaking or placing a block, reset the
                // pattern buffer and drain 4.0 from the autoclicker buffer. They return before the
                // swing time and click count are updated, so they never enter the CPS or interval
                // samples.
                boolean diggingContext = data.isDigging()
                        || data.wasBlockBrokenRecently()
                        || data.wasBlockPlacedRecently();
                if (!diggingContext && main.getPacketFingerprint() != null) {
                    main.getPacketFingerprint().onAnimationPacket(player, now);
                } else if (diggingContext) {
                    data.setBuffer("AutoclickerPattern", 0.0);
                    data.decrementBuffer("Autoclicker", 4.0);
                    return;
                }
                long lastSwing = data.getLastSwingTime();
                long delay = now - lastSwing;
                data.setLastSwingTime(now);
                data.addClick();
                main.getSessionTracker().recordCpsSample(player, data.getCPS());
                if (creativeMode)
                    return;
                if (!main.isCheckEnabled("combat", "autoclicker")) return;
                // Skip autoclicker check during lag spikes and while mining
                if (data.isLagSpiking() || data.wasBlockBrokenRecently() || data.isDigging()) {
                    return;
                }
                int currentCps;
                // --- Suppress Autoclicker while gliding with fireworks in hand ---
                if (player.isGliding()) {
                    ItemStack mainHand = player.getInventory().getItemInMainHand();
                    ItemStack offHand = player.getInventory().getItemInOffHand();
                    if (mainHand != null && mainHand.getType().name().contains("FIREWORK")) {
                        return;
                    }
                    if (offHand != null && offHand.getType().name().contains("FIREWORK")) {
                        return;
                    }
                }
                currentCps = data.getCPS();
                // At 42 CPS or more, each swing adds 0.85, or 1.4 at 50 CPS or more. From zero,
                // that is about 33 swings at 0.85, or 21 at 1.4, to pass 28.0. The range 36 to 41
                // adds 0.35 and never alerts on its own. Below 36 the buffer decays by 0.85.
                if (currentCps >= 42) { // Only flag extremely high-speed click streams
                    data.incrementBuffer("Autoclicker", currentCps >= 50 ? 1.4 : 0.85);
                    if (data.getBuffer("Autoclicker") > 28.0) {
                        main.sendAlert(player, "Autoclicker", String.format("high-cps (cps=%d)", currentCps), null);
                        data.setBuffer("Autoclicker", 12.0); // Hard reset after alert
                    }
                } else if (currentCps >= 36) {
                    data.incrementBuffer("Autoclicker", 0.35);
                } else {
                    data.decrementBuffer("Autoclicker", 0.85);
                }
                // ===== Click interval analysis =====
                if (delay < 1000 && delay > 0) {
                    data.addClickSample((int) delay);
                    double variance = data.getClickVariance();

                    // === PERFECT CPS DETECTION ===
                    // Very low variance + high CPS.
                    if (data.clickSamples.size() >= 20 && variance < 3.5 && currentCps >= 18 && !data.isMobile()) {
                        data.incrementBuffer("Autoclicker", 1.5);
                        if (data.getBuffer("Autoclicker") > 22.0) {
                            main.sendAlert(player, "Autoclicker", String.format("blatant-consistency (var=%.3f)", variance), null);
                            data.setBuffer("Autoclicker", 10.0);
                        }
                    }
                    // === BASIC CONSISTENCY ===
                    else if (data.clickSamples.size() >= 24 && variance < 8.0 && currentCps >= 20 && !data.isMobile()) {
                        data.incrementBuffer("Autoclicker", 0.7);
                        if (data.getBuffer("Autoclicker") > 26.0) {
                            main.sendAlert(player, "Autoclicker", String.format("consistent (var=%.2f)", variance), null);
                            data.setBuffer("Autoclicker", 12.0);
                        }
                    }
                    else {
                        data.decrementBuffer("Autoclicker", 0.35);
                    }
                    if (data.clickSamples.size() >= 36 && !data.isMobile()) {
                        // Use moment statistics to analyze the distribution shape
                        double kurtosis = data.getCPSKurtosis();
                        double skewness = data.getCPSSkewness();
                        int cps = data.getCPS();

                        // When the kurtosis test matches, the skewness test and the decay below
                        // are skipped for this swing.
                        if (cps >= 22 && variance < 12.0 && kurtosis < 1.2 && kurtosis > 0.15) {
                            data.incrementBuffer("Autoclicker", 0.9);
                            if (data.getBuffer("Autoclicker") > 24.0) {
                                main.sendAlert(player, "Autoclicker", String.format("pattern-analysis (kurtosis=%.2f)", kurtosis), null);
                                data.setBuffer("Autoclicker", 11.0);
                            }
                            return;
                        }

                        // Detect lack of randomness (low variance + high frequency)
                        if (cps >= 24 && variance < 15.0 && Math.abs(skewness) > 5.5 && kurtosis > 0.15 && kurtosis < 1.8) {
                            data.incrementBuffer("Autoclicker", 0.45);

                            if (data.getBuffer("Autoclicker") > 30.0) {
                                main.sendAlert(player, "Autoclicker", String.format("randomized (skewness=%.2f)", skewness), null);
                                data.setBuffer("Autoclicker", 14.0);
                            }
                            return;
                        }

                        if (Math.abs(skewness) > 3.0) {
                            data.decrementBuffer("Autoclicker", 0.35);
                        }
                    }
                }
            } else if (type.equals(PacketType.Play.Client.INTERACT_ENTITY)) {
                if (!combatPipelineEnabled || creativeMode) return;
                try {
                    WrapperPlayClientInteractEntity wrapper = new WrapperPlayClientInteractEntity(event);
                    if (main.getPacketFingerprint() != null) {
                        main.getPacketFingerprint().onInteractPacket(player, now);
                    }
                    if (AuraCheck.onSelfInteract(main, player, data, wrapper.getEntityId())) {
                        event.setCancelled(true); // never release a self-targeting attack to the server
                        // A self-targeting interaction is cancelled before any attack bookkeeping,
                        // so it never updates attack times, teleport-aura anchors or buffers.
                        return;
                    }
                    if (wrapper.getAction() == WrapperPlayClientInteractEntity.InteractAction.ATTACK) {
                        // The idle-resume threshold here is 45 s, measured from the later of the
                        // last attack and the last movement packet. It only applies when no
                        // post-idle resume is already in progress.
                        long prevAttack = data.getLastAttackTime();
                        // Idle-resume: the first attack after 45s without attacks or movement.
                        long prevMove = data.getLastMovePacketTime();
                        long lastAct = Math.max(prevAttack, prevMove);
                        if (lastAct > 0 && now - lastAct > 45_000L && !data.isInPostIdleResume()) {
                            data.resumeFromIdleActivity();
                        }
                        // Correlation: player attacked a specific entity
                        data.getPacketCorrelationTimeline().record(CorrelationTimeline.CorrelationType.ATTACK, now, System.currentTimeMillis(), wrapper.getEntityId());
                        data.setLastUseEntityTime(now);
                        data.setLastAttackPacketTime(now);
                        // Teleport-aura: anchor the attack origin at the raw client position.
                        Location tpAuraOrigin = data.getLastRawMovementPacketLocation();
                        if (tpAuraOrigin == null) {
                            tpAuraOrigin = player.getLocation();
                        }
                        data.markTpAuraAttack(tpAuraOrigin, now);
                        // Attack timing is recorded here only when the packet-order subsystem is
                        // off.
                        if (!packetOrderEnabled) data.recordAttackPacket(now, 200L);

                        // --- Attack rate damage limiter ---
                        if (main.getAttackRateDamageLimiter() != null) {
                            main.getAttackRateDamageLimiter().recordAttack(player, data, now);
                        }
                        int targetId = wrapper.getEntityId();
                        data.setLastTargetId(targetId);
                        AuraCheck.onAttackPacket(main, player, data, targetId, now);

                        boolean critSignature = false;
                        boolean burstFlagged = false;
                        if (main.isCheckEnabled("combat", "criticals") && !PlayerStates.isCreativeOrSpectator(player) && !player.isFlying()) {
                            int burst = FlyingCheck.flyingSinceTickEnd(player);
                            // Two or more movement packets since the last tick end count as an
                            // impossible crit. This alerts on the first occurrence, then both crit
                            // buffers are reset low.
                            if (burst >= 2) {
                                burstFlagged = true;
                                data.incrementBuffer("Criticals", 3.2);
                                data.incrementBuffer("CriticalsPacket", 3.2);
                                main.sendAlert(player, "Criticals",
                                        "impossible packet-crit (" + burst + " movement packets before attack in one tick)", null);
                                data.setBuffer("Criticals", 0.8);
                                data.setBuffer("CriticalsPacket", 0.6);
                            }
                        }
                        // Any of these conditions blocks the signature-based crit check for this
                        // attack. The sequence analysis then records 0.
                        boolean critExempt = data.isVelocityExempt() || data.getTicksSinceVelocity() < 3 || data.isOnSlabOrStair()
                                || player.getAllowFlight() || data.isTeleportExempt() || data.isTeleportSettling()
                                || PlayerStates.inVehicle(player) || data.hasRecentEntityContact(now, 500L)
                                || player.isInWater() || player.isSwimming();
                        if (!burstFlagged && !critExempt) {
                            critSignature = main.isCheckEnabled("combat", "criticals")
                                    && data.matchesPacketCriticalsSignature(now);
                        }
                        data.recordPacketCritVerdict(now, critSignature);
                        data.recordPacketCritSequence(now, critExempt || !main.isCheckEnabled("combat", "criticals")
                                ? 0 : data.analyzePacketCritSequence(now));

                        // --- WTap: several sprint toggles right before an attack ---
                        if (!data.isBedrockPlayer() && !data.isLagSpiking() && main.isCheckEnabled("combat", "wtap")
                                && !PlayerStates.isCreativeOrSpectator(player)) {
                            // Two or more sprint toggles within 10 ms before the attack add 1.6,
                            // so the second such attack reaches 3.0 from zero. Attacks without a
                            // burst decay it by 0.4.
                            int sprintBurst = data.sprintCommandsInBurst(now, 10L);
                            if (sprintBurst >= 2) {
                                data.incrementBuffer("WTapPacket", 1.6);
                                if (data.getBuffer("WTapPacket") >= 3.0) {
                                    main.sendAlert(player, "WTap",
                                            "sprint-packet-burst (" + sprintBurst
                                                    + " sprint packets before attack in one tick)", null);
                                    data.setBuffer("WTapPacket", 1.0);
                                }
                            } else {
                                data.decrementBuffer("WTapPacket", 0.4);
                            }
                        }

                        if (critSignature && !PlayerStates.isCreativeOrSpectator(player)
                                && !player.isFlying()) {
                            // Long airborne spells only decay the buffer.
                            if (data.getAirTicks() >= 14) {
                                data.decrementBuffer("Criticals", 0.25);
                            } else {
                            boolean strongCrit = data.matchesStrongPacketCriticalsSignature(now);
                            double critWeight = strongCrit ? 3.2 : 1.5;
                            data.incrementBuffer("Criticals", critWeight);
                            data.incrementBuffer("CriticalsPacket", critWeight);
                            if (data.getBuffer("Criticals") >= 2.8 || data.getBuffer("CriticalsPacket") >= 2.5) {
                                main.sendAlert(player, "Criticals",
                                        strongCrit ? "packet-crit (y-burst before attack)"
                                                : "packet-crit (y-offsets before attack)", null);
                                data.setBuffer("Criticals", 0.8);
                                data.setBuffer("CriticalsPacket", 0.6);
                            }
                            }
                        }
                        if (main.getPacketReachQueueEngine()!=null && main.pipelineFlags().reachQueue) main.getPacketReachQueueEngine().queueAttack(player,data,targetId,now);
                        if (data.isInDeathWindow()) {
                            long sinceDeath = data.getTimeSinceDeath();
                            // During the death window, an attack less than 1.4 s after death with
                            // stable ping raises the buffer by 1 each time, without alerting until
                            // it reaches 8.0. The ninth such attack from zero alerts. After the
                            // reset to 4.0, the fifth one alerts again.
                            boolean suspiciousDeathAttack = sinceDeath >= 0 && sinceDeath < 1400L
                                    && !data.isLagSpiking() && data.getPingVariance() < 80.0;
                            double currentBuffer = data.getBuffer("Killaura");
                            if (suspiciousDeathAttack) {
                                if (currentBuffer >= 8.0) {
                                    main.sendAlert(player, "Killaura (B)", "attack-while-dead (timeSinceDeath=" + sinceDeath + "ms)", null);
                                    data.setBuffer("Killaura", 4.0);
                                } else {
                                    data.incrementBuffer("Killaura", 1.0);
                                }
                            }
                        }
                        if (!data.isTeleportExempt()) {
                            long timeSinceTeleport = data.getTimeSinceTeleport();
                            // Each attack within 500 ms of a teleport adds 2.0, so the third one
                            // reaches 6.0 and alerts. Later attacks decay the buffer by 0.5.
                            if (timeSinceTeleport >= 0 && timeSinceTeleport < 500L) {
                                data.incrementBuffer("PostTeleportAttack", 2.0);
                                if (data.getBuffer("PostTeleportAttack") >= 6.0) {
                                    main.sendAlert(player, "PostTeleportAttack", "attack-immediately-after-teleport (time=" + timeSinceTeleport + "ms)", null);
                                    data.setBuffer("PostTeleportAttack", 3.0);
                                }
                            } else {
                                data.decrementBuffer("PostTeleportAttack", 0.5);
                            }
                        }
                        // A known tracked position of the target is appended to its history again
                        // at attack time.
                        TrackedPosition trackedPos = data.getEntityPosition(targetId);
                        if (trackedPos != null) {
                            data.addEntityPosition(targetId, trackedPos);
                        }

                        final Player finalPlayer = player;
                        final long finalNow = now;
                        final PlayerData finalData = data;
                        final int finalTargetId = targetId;
                        final TrackedPosition finalTrackedPos = trackedPos;
                        // Returning here also skips the no-swing and inventory-aura steps after
                        // this try block, so those two run only when the scheduled Bukkit-side
                        // sync is wanted or when the block below throws. The return at 694 skips
                        // them the same way.
                        if (!main.isEnabled() || !main.pipelineFlags().preferPacketCombat || !main.pipelineFlags().deferBukkitCombatSync || main.pipelineFlags().reachQueue) return;
                        // The player location is captured on the packet thread at attack time. The
                        // scheduled task later compares it with the target's location.
                        final Location playerLocOnPacket = finalPlayer.getLocation().clone();
                        final Location targetLocOnPacket;
                        if (finalTrackedPos != null) {
                            targetLocOnPacket = finalTrackedPos.toLocation(finalPlayer.getWorld());
                        } else {
                            targetLocOnPacket = null;
                        }

                        try {
                            // The combat sync runs on the player's entity scheduler. A scheduling
                            // failure is swallowed so the rest of the handler still runs.
                            AsyncTasks.runForEntity(main, finalPlayer, () -> {
                                if (!finalPlayer.isOnline()) return;

                                Entity targetEntity = Main.entityIdCache.get(finalTargetId);
                                Location targetLocation = targetLocOnPacket;
                                // Tracked positions older than 300ms fall back to the live location.
                                boolean staleTracked = finalTrackedPos != null
                                        && (finalNow - finalTrackedPos.getTimestamp()) > 300L;
                                if (staleTracked) {
                                    targetLocation = null;
                                }
                                if (targetLocation == null && targetEntity != null) {
                                    targetLocation = targetEntity.getLocation();
                                }
                                // The killaura check and the backtrack check only run for a live,
                                // valid target. The cached position is refreshed from it first.
                                if (targetEntity != null && targetEntity.isValid()) {
                                    // Refresh the cached position from the live target.
                                    Location liveTargetLoc = targetEntity.getLocation();
                                    finalData.updateEntityPosition(finalTargetId,
                                            liveTargetLoc.getX(), liveTargetLoc.getY(), liveTargetLoc.getZ(),
                                            liveTargetLoc.getYaw(), liveTargetLoc.getPitch());

                                    if (main.getExploitProcessor() != null) {
                                        main.getExploitProcessor().checkBackTrack(finalPlayer, finalData, finalNow, finalData.getLastPacketTime());
                                    }

                                    main.getCombatProcessor().checkKillauraPacket(finalPlayer, targetEntity, targetLocation, playerLocOnPacket);
                                }
                            });
                        } catch (Exception e) {
                            // context-isolated: schedule failure must not abort the packet handler
                        }
                    }
                } catch (Exception ignored) {
                }

                    // --- Pending Attack Tick (No-Swing) ---
                    if (!data.isSwungThisTick() && data.getTickCount() - data.getLastAnimationTick() > 1) {
                        data.setPendingAttackTick(data.getTickCount());
                    }

                    // --- Inventory Aura Check ---
                    // Attacking while the inventory has been open for more than 5 ticks.
                    if (data.getTicksSinceInventoryOpen() > 5
                            && InventoryStateChecker.isOpen(player, data, now)) {
                        // Each attack adds 2.0 and the alert needs more than 6.0, so the fourth
                        // attack from zero alerts, not the third (exactly 6.0).
                        data.incrementBuffer("InventoryAura", 2.0);
                        if (data.getBuffer("InventoryAura") > 6.0) {
                            main.sendAlert(player, "InventoryAura", "attack-while-inventory-open", null);
                            data.setBuffer("InventoryAura", 3.0);
                        }
                    }
                    return;
            } else if (type.equals(PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT)) {
                // The correlation entry is recorded even when the world pipeline is off.
                data.getPacketCorrelationTimeline().record(CorrelationTimeline.CorrelationType.PLACE, now, System.currentTimeMillis(), -1);
                if (!worldPipelineEnabled) return;
                WrapperPlayClientPlayerBlockPlacement placement = new WrapperPlayClientPlayerBlockPlacement(event);

                ItemStack mainItem = player.getInventory().getItemInMainHand();
                ItemStack offItem = player.getInventory().getItemInOffHand();
                Material typeM = mainItem != null ? mainItem.getType() : Material.AIR;
                String nameM = typeM.name();
                boolean mUse = typeM.isEdible() || nameM.contains("SHIELD") || nameM.contains("BOW") || nameM.contains("TRIDENT")
                        || nameM.contains("POTION") || nameM.contains("DRINK") || nameM.contains("STEW");
                Material typeO = offItem != null ? offItem.getType() : Material.AIR;
                String nameO = typeO.name();
                boolean oUse = typeO.isEdible() || nameO.contains("SHIELD") || nameO.contains("BOW") || nameO.contains("TRIDENT")
                        || nameO.contains("POTION") || nameO.contains("DRINK") || nameO.contains("STEW");
                // Placement counts as a block placement if either hand holds a solid block. The
                // use test is then taken from the hand named in the packet.
                boolean placeableBlock = (typeM != Material.AIR && typeM.isBlock() && typeM.isSolid())
                        || (typeO != Material.AIR && typeO.isBlock() && typeO.isSolid());

                boolean offHand = placement.getHand() == InteractionHand.OFF_HAND;
                boolean activeUse = offHand ? oUse : mUse;
                boolean shieldUse = offHand ? nameO.contains("SHIELD") : nameM.contains("SHIELD");
                // A usable item in the acting hand starts item use, and blocking if it is a
                // shield. Any other placement ends use and blocking.
                if (activeUse) {
                    data.setUsingItem(true);
                    data.setLastUseItemTime(now);
                    data.setBlockingPacketLevel(shieldUse);
                } else {
                    data.setUsingItem(false);
                    data.setBlockingPacketLevel(false);
                    data.setBlockingTicks(0);
                }
                if (placeableBlock && !activeUse) {
                    try {
                        Vector3i bp = placement.getBlockPosition();
                        if (bp != null) {
                            // The placed block is the clicked block shifted one step along the
                            // clicked face. Without a position, or on any error, the block below
                            // the player's feet is used.
                            Location placedLoc = new Location(player.getWorld(), bp.getX(), bp.getY(), bp.getZ());
                            try {
                                BlockFace face = placement.getFace();
                                if (face != null)
                                    placedLoc.add(face.getModX(), face.getModY(), face.getModZ());
                            } catch (Throwable ignored) {
                            }
                            data.updateBlockPlace(placedLoc, null);
                        } else {
                            data.updateBlockPlace(player.getLocation().clone().subtract(0, 1, 0), null);
                        }
                    } catch (Throwable ignored) {
                        data.updateBlockPlace(player.getLocation().clone().subtract(0, 1, 0), null);
                    }
                }
                if (placeableBlock && !activeUse && main.getPacketFingerprint() != null) {
                    main.getPacketFingerprint().onBlockPlacePacket(player, now);
                }
                if (placeableBlock && !activeUse) {
                    try {
                        Vector3i blockPos = placement.getBlockPosition();
                        BlockFace face = placement.getFace();
                        if (blockPos != null && face != null && data.getWorldCache() != null) {
                            int px = blockPos.getX() + face.getModX();
                            int py = blockPos.getY() + face.getModY();
                            int pz = blockPos.getZ() + face.getModZ();
                            Material placedMat = offHand ? typeO : typeM;
                            int encoded = MaterialCache.encodeMaterial(placedMat);
                            ConnectionRegistry.getInstance().recordPlacement(player.getUniqueId(),
                                    data.getWorldCache().getLayeredWorld(), px, py, pz, encoded);
                        }
                    } catch (Throwable ignored) {
                    }
                    // Scaffold: validate the place cursor and watch for fixed cursor patterns.
                    try {
                        Vector3f cursor = placement.getCursorPosition();
                        if (cursor != null && !data.isBedrockPlayer()) {
                            float cx = cursor.getX(), cy = cursor.getY(), cz = cursor.getZ();
                            // A non-finite cursor always alerts and leaves the buffer at 2.0. A
                            // finite cursor outside 0 to 1, with a 0.0001 tolerance, adds 3.5, so
                            // the second one alerts from zero.
                            if (!Float.isFinite(cx) || !Float.isFinite(cy) || !Float.isFinite(cz)) {
                                data.incrementBuffer("Scaffold", 5.0);
                                main.sendAlert(player, "Scaffold",
                                        String.format("invalid-cursor (NaN/Inf cx=%.2f cy=%.2f cz=%.2f)", cx, cy, cz), null);
                                data.setBuffer("Scaffold", 2.0);
                            } else {
                            if (cx < -0.0001F || cy < -0.0001F || cz < -0.0001F
                                    || cx > 1.0001F || cy > 1.0001F || cz > 1.0001F) {
                                data.incrementBuffer("Scaffold", 3.5);
                                if (data.getBuffer("Scaffold") >= 5.0) {
                                    main.sendAlert(player, "Scaffold",
                                            String.format("out-of-range-cursor (cx=%.4f cy=%.4f cz=%.4f)", cx, cy, cz), null);
                                    data.setBuffer("Scaffold", 2.0);
                                }
                            }
                            }
                            // Every finite or non-finite cursor is recorded for pattern tracking.
                            // Each fixed-cursor hit adds 1.8, so four hits (7.2) are needed from
                            // zero.
                            data.recordPlaceCursor(cx, cy, cz);
                            if (data.getFixedCursorStreak() >= 8 || data.hasRoboticPlaceCursorPattern()) {
                                data.incrementBuffer("Scaffold", 1.8);
                                if (data.getBuffer("Scaffold") >= 7.0) {
                                    main.sendAlert(player, "Scaffold",
                                            String.format("fixed-cursor (streak=%d)", data.getFixedCursorStreak()), null);
                                    data.setBuffer("Scaffold", 3.0);
                                    data.resetFixedCursorStreak();
                                }
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
                // The swing window grows one tick per 50 ms of ping. For example, a ping of 120
                // gives 2 + 2 = 4 ticks.
                int swingWindow = 2 + Math.max(0, data.getPing() / 50);
                boolean unswungPlacement = false;
                if (!data.isBedrockPlayer()) {
                    int pendingTick = data.getPendingPlaceTick();
                    // A pending placement older than the swing window counts as unswung. This is
                    // only evaluated when the next placement packet arrives.
                    if (pendingTick >= 0 && data.getTickCount() - pendingTick > swingWindow) {
                        unswungPlacement = true;
                        data.setPendingPlaceTick(-1);
                    }
                    // A new mark is set only for solid-block placements while not using an item,
                    // with pitch at most 55 degrees and more than 2 air ticks, and only when no
                    // mark is pending.
                    if (placeableBlock && !data.isUsingItem() && player.getLocation().getPitch() <= 55.0F
                            && data.getAirTicks() > 2
                            && data.getPendingPlaceTick() < 0) {
                        data.setPendingPlaceTick(data.getTickCount());
                    }
                }
                // Each unswung placement adds 1.2, so 14 are needed from zero to exceed 16.0. All
                // other placements decay the buffer by 0.55.
                if (unswungPlacement) {
                    data.incrementBuffer("Scaffold", 1.2);
                    if (data.getBuffer("Scaffold") > 16.0) {
                        main.sendAlert(player, "Scaffold", "no-swing-placement", null);
                        data.setBuffer("Scaffold", 4.0);
                    }
                } else {
                    data.decrementBuffer("Scaffold", 0.55);
                }
                return;
            } else if (type.equals(PacketType.Play.Client.PLAYER_DIGGING)) {
                data.getPacketCorrelationTimeline().record(CorrelationTimeline.CorrelationType.DIG, now, System.currentTimeMillis(), -1);
                if (!worldPipelineEnabled) return;
                WrapperPlayClientPlayerDigging wrapper = new WrapperPlayClientPlayerDigging(event);
                DiggingAction action = wrapper.getAction();
                // Releasing or dropping an item ends item use and blocking before the action
                // filter below.
                if (action == DiggingAction.RELEASE_USE_ITEM
                        || action == DiggingAction.DROP_ITEM
                        || action == DiggingAction.DROP_ITEM_STACK) {
                    data.setUsingItem(false);
                    data.setBlockingPacketLevel(false);
                    data.setBlockingTicks(0);
                    // Dropping items while the inventory is open counts as an own inventory click.
                    if ((action == DiggingAction.DROP_ITEM
                            || action == DiggingAction.DROP_ITEM_STACK)
                            && data.isInventoryOpen()) {
                        data.setLastInventoryClickTime(now);
                        // max keeps any higher value already set by a recent click.
                        data.setBuffer("OwnInventoryClick", Math.max(
                                data.getBuffer("OwnInventoryClick"), 12.0));
                    }
                }
                // Only start, cancel and finish digging go further. Every other action returns
                // here.
                if (action != DiggingAction.START_DIGGING
                        && action != DiggingAction.CANCELLED_DIGGING
                        && action != DiggingAction.FINISHED_DIGGING) {
                    return;
                }
                if (data.getWorldCache() != null) {
                    Vector3i digPos = wrapper.getBlockPosition();
                    if (digPos != null) {
                        ConnectionRegistry.LedgerAction ledgerAction = null;
                        if (action == DiggingAction.START_DIGGING) {
                            ledgerAction = ConnectionRegistry.LedgerAction.START_DIGGING;
                        } else if (action == DiggingAction.FINISHED_DIGGING) {
                            ledgerAction = ConnectionRegistry.LedgerAction.FINISHED_DIGGING;
                        } else if (action == DiggingAction.CANCELLED_DIGGING) {
                            ledgerAction = ConnectionRegistry.LedgerAction.CANCEL_DIGGING;
                        }
                        if (ledgerAction != null) {
                            ConnectionRegistry.getInstance().recordDigging(
                                    player.getUniqueId(),
                                    data.getWorldCache().getLayeredWorld(),
                                    digPos.getX(), digPos.getY(), digPos.getZ(),
                                    ledgerAction
                            );
                        }
                    }
                }
                data.updateBlockBreak();
                // Digging resets click analysis: the pattern buffer is zeroed, the autoclicker
                // buffer drained and the interval samples cleared.
                data.setBuffer("AutoclickerPattern", 0.0);
                data.decrementBuffer("Autoclicker", 2.0);
                data.clickSamples.clear();
                if (main.getPacketFingerprint() != null) {
                    main.getPacketFingerprint().onBlockDiggingPacket(player, now);
                }
                if (action == DiggingAction.START_DIGGING) {
                    data.updateDigging();
                } else if (action == DiggingAction.FINISHED_DIGGING || action == DiggingAction.CANCELLED_DIGGING) {
                    data.stopDigging();
                }
                if (action == DiggingAction.START_DIGGING) {
                    data.setLastDigBlock(new Location(player.getWorld(), wrapper.getBlockPosition().getX(), wrapper.getBlockPosition().getY(), wrapper.getBlockPosition().getZ()));
                }
                return;
            } else if ("PLAYER_INPUT".equals(String.valueOf(type)) || String.valueOf(type).endsWith("PLAYER_INPUT")) {
                try {
                    WrapperPlayClientPlayerInput input = new WrapperPlayClientPlayerInput(event);
                    data.applyDeclaredInput(input.isForward(), input.isBackward(), input.isLeft(), input.isRight(),
                            input.isShift(), input.isSprint());
                } catch (Throwable ignored) {
                }
                return;
            } else if (type.equals(PacketType.Play.Client.CLIENT_STATUS)) {
                try {
                    WrapperPlayClientClientStatus wrapper = new WrapperPlayClientClientStatus(event);
                    if (wrapper.getAction() == WrapperPlayClientClientStatus.Action.OPEN_INVENTORY_ACHIEVEMENT) {
                        data.setInventoryOpen(true);
                        data.setLastInventoryClickTime(now);
                        // The GUI marker expires by timestamp even if no close packet arrives.
                        data.setBuffer("GuiActiveUntil", now + 8000L);
                        data.setBuffer("OwnInventoryClick", 20.0);
                    }
                } catch (Exception ignored) {
                }
                return;
            } else if (type.equals(PacketType.Play.Client.CLOSE_WINDOW)) {
                data.setInventoryOpen(false);
                data.decrementBuffer("BadPackets-GuiInteract", 1.0);
                return;
            } else if (type.equals(PacketType.Play.Client.HELD_ITEM_CHANGE)) {
                // Any slot selection aborts eating/blocking.
                data.setUsingItem(false);
                data.setBlockingPacketLevel(false);
                data.setBlockingTicks(0);
                data.setLastItemSwitch(now);
                return;
            } else if (type.equals(PacketType.Play.Client.PLUGIN_MESSAGE)) {
                try {
                    WrapperPlayClientPluginMessage msg = new WrapperPlayClientPluginMessage(event);
                    String channel = msg.getChannelName();
                    byte[] rawPayload = msg.getData();
                    // Channel name and payload length limits
                    if (channel == null || channel.length() > 64 ||
                            (rawPayload != null && rawPayload.length > 32767)) {
                        event.setCancelled(true); data.incrementBuffer("BadPackets", 10.0);
                        return;
                    }
                    if ("minecraft:brand".equals(channel) || "MC|Brand".equals(channel)) {
                        // An empty brand payload, or one over 64 bytes, adds 2.0 and is never
                        // stored as the client type.
                        if (rawPayload != null && rawPayload.length == 0) {
                            data.incrementBuffer("BadPackets", 2.0);
                            return;
                        }
                        // Brand string length limit
                        if (rawPayload != null && rawPayload.length > 64) {
                            data.incrementBuffer("BadPackets", 2.0);
                            if (main.getClientDetectionEngine() != null) {
                                main.getClientDetectionEngine().analyzeHandshake(player, "sent " + rawPayload.length + " bytes as brand");
                            }
                            return;
                        }
                        if (rawPayload != null && rawPayload.length > 0) {
                            String brand = main.decodePluginString(rawPayload);
                            if (brand.isEmpty()) {
                                // Fallback: decode the raw payload as UTF-8.
                                brand = main.cleanClientString(new String(rawPayload, StandardCharsets.UTF_8));
                            }
                            if (!brand.isEmpty()) {
                                String brandResult = main.cleanClientString(brand);
                                // A brand that cleans to empty is stored as "Vanilla".
                                if (brandResult.isEmpty()) brandResult = "Vanilla";
                                // The client type only changes while it is null, "Unknown" or
                                // "Vanilla", so the first other brand stays.
                                if (data.getClientType() == null || "Unknown".equals(data.getClientType())
                                        || "Vanilla".equals(data.getClientType())) {
                                    data.setClientType(brandResult);
                                    if (main.getClientDetectionEngine() != null) {
                                        main.getClientDetectionEngine().analyzeHandshake(player, brandResult);
                                    }
                                }
                            }
                        }
                    } else if ("minecraft:register".equals(channel) || "REGISTER".equals(channel)) {
                        if (rawPayload != null && rawPayload.length > 0) {
                            String joined = new String(rawPayload, StandardCharsets.UTF_8);
                            // Registered channels are NUL-separated in the payload.
                            String[] registeredChannels = joined.split("\0");
                            if (main.getClientDetectionEngine() != null) {
                                main.getClientDetectionEngine().analyzeRegisteredChannels(player, Arrays.asList(registeredChannels));
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                return;
            }
            // Bad packet checks: packets with invalid data that could crash or exploit the server
            if (type.equals(PacketType.Play.Client.USE_ITEM)) {
                // A use-item packet while only the player's own inventory is open means it was closed.
                if (data.isInventoryOpen()) {
                    long sinceClick = now - data.getLastInventoryClickTime();
                    boolean external = false;
                    try {
                        // The top inventory types CRAFTING, PLAYER and CREATIVE count as the
                        // player's own inventory. If reading it throws, the inventory is treated
                        // as own.
                        InventoryType topType = player.getOpenInventory().getTopInventory().getType();
                        external = topType != InventoryType.CRAFTING
                                && topType != InventoryType.PLAYER
                                && topType != InventoryType.CREATIVE;
                    } catch (Throwable ignored) {
                    }
                    // Using an item more than 250 ms after the last inventory click, with only the
                    // own inventory open, means it was closed.
                    if (!external && sinceClick > 250L) {
                        data.setInventoryOpen(false);
                    }
                }
                data.getPacketCorrelationTimeline().record(CorrelationTimeline.CorrelationType.USE_ITEM, now, System.currentTimeMillis(), -1);
                try {
                    WrapperPlayClientUseItem useItem = new WrapperPlayClientUseItem(event);
                    // A negative sequence is cancelled and adds 10.0. From zero this reaches
                    // exactly 10.0, which does not alert. A second one, or one after the reset to
                    // 5.0, does.
                    if (useItem.getSequence() < 0) {
                        event.setCancelled(true);
                        data.incrementBuffer("BadPackets", 10.0);
                        if (data.getBuffer("BadPackets") > 10.0) {
                            main.sendAlert(player, "BadPackets", "negative-sequence", null);
                            data.setBuffer("BadPackets", 5.0);
                        }
                    }
                } catch (Exception ignored) {
                }
                try {
                    ItemStack useMain = player.getInventory().getItemInMainHand();
                    ItemStack useOff = player.getInventory().getItemInOffHand();
                    Material useTypeM = useMain != null ? useMain.getType() : Material.AIR;
                    Material useTypeO = useOff != null ? useOff.getType() : Material.AIR;
                    String useNameM = useTypeM.name();
                    String useNameO = useTypeO.name();
                    boolean useM = useTypeM.isEdible() || useNameM.contains("SHIELD")
                            || useNameM.contains("BOW") || useNameM.contains("TRIDENT")
                            || useNameM.contains("POTION") || useNameM.contains("DRINK")
                            || useNameM.contains("STEW") || useNameM.contains("MILK");
                    boolean useO = useTypeO.isEdible() || useNameO.contains("SHIELD")
                            || useNameO.contains("BOW") || useNameO.contains("TRIDENT")
                            || useNameO.contains("POTION") || useNameO.contains("DRINK")
                            || useNameO.contains("STEW") || useNameO.contains("MILK");
                    // Only consumables, shields, bows, tridents, potions, drinks, stews and milk
                    // start item use. Other items leave the use state untouched.
                    if (!useM && !useO) return;
                    data.setUsingItem(true);
                    data.setLastUseItemTime(now);
                    boolean shieldUse = useNameM.contains("SHIELD") || useNameO.contains("SHIELD");
                    data.setBlockingPacketLevel(shieldUse);
                    return;
                } catch (Throwable ignored) {
                    return;
                }
            } else if (type.equals(PacketType.Play.Client.CREATIVE_INVENTORY_ACTION)) {
                if (player.getGameMode() != GameMode.CREATIVE) {
                    event.setCancelled(true);
                    // This adds 15.0, so a single creative action outside creative mode alerts
                    // from zero.
                    data.incrementBuffer("BadPackets", 15.0);
                    if (data.getBuffer("BadPackets") > 10.0) {
                        main.sendAlert(player, "BadPackets", "creative-action-not-creative", null);
                        data.setBuffer("BadPackets", 5.0);
                    }
                    return;
                }
                return;
            } else if (type.equals(PacketType.Play.Client.CLIENT_SETTINGS)) {
                try {
                    WrapperPlayClientSettings settings = new WrapperPlayClientSettings(event);
                    // A view distance below 2 adds 5.0. Three such packets are needed from zero to
                    // exceed 10.0.
                    if (settings.getViewDistance() < 2) {
                        data.incrementBuffer("BadPackets", 5.0);
                        if (data.getBuffer("BadPackets") > 10.0) {
                            main.sendAlert(player, "BadPackets", String.format("invalid-view-distance (%d)", settings.getViewDistance()), null);
                            data.setBuffer("BadPackets", 5.0);
                            return;
                        }
                    }
                    return;
                } catch (Exception ignored) {
                }
                return;
            } else if (type.equals(PacketType.Play.Client.TAB_COMPLETE)) {
                try {
                    WrapperPlayClientTabComplete tabComplete = new WrapperPlayClientTabComplete(event);
                    String text = tabComplete.getText();
                    int length = text == null ? 0 : text.length();
                    boolean tooLong = length > 256;
                    // Long completion text without an early space.
                    boolean paperExploit = !tooLong && length > 64
                            && (text.indexOf(' ') == -1 || text.indexOf(' ') >= 64);
                    if (tooLong || paperExploit) {
                        event.setCancelled(true);
                        data.incrementBuffer("BadPackets", 10.0);
                        if (data.getBuffer("BadPackets") > 10.0) {
                            main.sendAlert(player, "BadPackets", String.format("invalid-tab-complete (len=%d)", length), null);
                            data.setBuffer("BadPackets", 5.0);
                        }
                    }
                    return;
                } catch (Exception ignored) {
                }
                return;
            } else if (type.equals(PacketType.Play.Client.SELECT_BUNDLE_ITEM)) {
                try {
                    WrapperPlayClientSelectBundleItem bundle = new WrapperPlayClientSelectBundleItem(event);
                    // An index of -1 is accepted. Anything lower is cancelled.
                    if (bundle.getSelectedItemIndex() < -1) {
                        event.setCancelled(true);
                        data.incrementBuffer("BadPackets", 10.0);
                        if (data.getBuffer("BadPackets") > 10.0) {
                            main.sendAlert(player, "BadPackets", String.format("invalid-bundle-slot (%d)", bundle.getSelectedItemIndex()), null);
                            data.setBuffer("BadPackets", 5.0);
                            return;
                        }
                    }
                    return;
                } catch (Exception ignored) {
                }
                return;
            } else if (type.equals(PacketType.Play.Client.CLICK_WINDOW)) {
                data.getPacketCorrelationTimeline().record(CorrelationTimeline.CorrelationType.WINDOW_CLICK, now, System.currentTimeMillis(), -1);
                int windowId = -1;
                try {
                    WrapperPlayClientClickWindow click = new WrapperPlayClientClickWindow(event);
                    windowId = click.getWindowId();
                    int button = click.getButton();
                    int slot = click.getSlot();
                    WrapperPlayClientClickWindow.WindowClickType clickType = click.getWindowClickType();
                    // Quick-move or swap with a negative button in a real window, or a swap with a
                    // negative slot, is cancelled and kept out of the chest-stealer check.
                    boolean invalidQuickMoveOrSwap =
                            (clickType == WrapperPlayClientClickWindow.WindowClickType.QUICK_MOVE
                            || clickType == WrapperPlayClientClickWindow.WindowClickType.SWAP)
                            && windowId >= 0 && button < 0;
                    boolean invalidSwapSlot = windowId >= 0
                            && clickType == WrapperPlayClientClickWindow.WindowClickType.SWAP
                            && slot < 0;
                    // ChestStealer: click-window timing signal.
                    if (!invalidQuickMoveOrSwap && !invalidSwapSlot && main.getChestStealerCheck() != null && main.isCheckEnabled("block", "cheststealer")) {
                        main.getChestStealerCheck().handlePacketClick(
                                player, data, windowId,
                                clickType == WrapperPlayClientClickWindow.WindowClickType.QUICK_MOVE,
                                slot,
                                now
                        );
                    }
                    if (invalidQuickMoveOrSwap || invalidSwapSlot) {
                        event.setCancelled(true);
                        data.incrementBuffer("BadPackets", 10.0);
                        if (data.getBuffer("BadPackets") > 10.0) {
                            main.sendAlert(player, "BadPackets", String.format("invalid-click (button=%d slot=%d)", button, slot), null);
                            data.setBuffer("BadPackets", 5.0);
                        }
                    }
                } catch (Exception ignored) {
                }
                if (data.isGenuineGliding(now)) {
                    data.setLastGlideTime(now);
                    data.setElytraLandingTime(now);
                }
                // Any click means an inventory is open.
                data.setInventoryOpen(true);
                data.setLastInventoryClickTime(now);
                data.setBuffer("GuiActiveUntil", now + 3500L);
                // Window id 0 is the player's own inventory and gets the higher own-click value.
                if (windowId == 0) {
                    data.setBuffer("OwnInventoryClick", 25.0);
                } else {
                    data.setBuffer("OwnInventoryClick", 12.0);
                }
                return;
            }

        } catch (Throwable throwable) {
            // Any error not caught by an inner handler ends processing of this packet here.
            handleListenerError(throwable, "PacketEvents_Receive");
        }
    }

/**
 * Packet listener for PacketEvents integration
 * Forwards relevant packets to appropriate handlers
 */
    // Packet direction: SERVER (all outgoing packets)

    /**
     * Handle outgoing packets
     */
    @Override
    public void onPacketSend(PacketSendEvent event) {
        if (!enabled) return;
        try {
            if (!main.anticheatEnabled) return;
            
            User peUser = event.getUser();
            if (peUser == null) return;
            // Packets outside the PLAY state are never inspected.
            if (!ConnectionState.PLAY.equals(peUser.getConnectionState())) return;

            Object userObj = event.getPlayer();
            if (!(userObj instanceof Player)) return;
            Player player = (Player) userObj;
            // Bypassed players skip all tracking, including health masking.
            if (main.hasBypass(player)) return;

            PlayerData data = main.getData(player);
            if (data == null) return;

            // Track activity
            try { FlyingCheck.onServerPacket(player, event.getPacketType(), System.currentTimeMillis()); } catch (Throwable ignored) {}

            // Track outbound transactions
            if (event.getPacketType().equals(PacketType.Play.Server.WINDOW_CONFIRMATION)) {
                WrapperPlayServerWindowConfirmation confirm = new WrapperPlayServerWindowConfirmation(event);
                // Confirmations are only recorded and skip all later handling.
                data.recordTransactionSent(confirm.getWindowId());
                return;
            }

            // Filter registered plugin channels
            if (event.getPacketType().equals(PacketType.Play.Server.PLUGIN_MESSAGE)) {
                WrapperPlayServerPluginMessage wrapper = new WrapperPlayServerPluginMessage(event);
                String channel = wrapper.getChannelName();
                // Only the two register channel names are rewritten. A null payload is passed on
                // unchanged.
                if ("minecraft:register".equals(channel) || "REGISTER".equals(channel)) {
                    byte[] pluginData = wrapper.getData();
                    if (pluginData != null) {
                        byte[] filtered = filterChannels(pluginData);
                        wrapper.setData(filtered);
                    }
                }
            }

            // Health masking
            if (event.getPacketType().equals(PacketType.Play.Server.ENTITY_METADATA)) {
                maskHealthMetadata(event, player);
            }

            // Entity tracking
            if (event.getPacketType().equals(PacketType.Play.Server.ENTITY_TELEPORT)) {
                WrapperPlayServerEntityTeleport wrapper = new WrapperPlayServerEntityTeleport(event);
                // Only a teleport of the viewing player resets movement snapshots and registers a
                // pending teleport. Every teleport still updates the tracked position below.
                if (wrapper.getEntityId() == player.getEntityId()) {
                    data.clearPacketMovementSnapshots();
                    int tid = main.getTransactionPingManager() != null ? main.getTransactionPingManager().sendTagged(player, TransactionClock.PingTag.TELEPORT) : -1;
                    // Without a ping manager the id is -1 and no teleport entry is kept.
                    if (tid >= 0) {
                        data.addTeleportEntry(new Location(player.getWorld(), wrapper.getPosition().getX(), wrapper.getPosition().getY(), wrapper.getPosition().getZ()), tid);
                    }
                }
                data.updateEntityPosition(wrapper.getEntityId(), wrapper.getPosition().getX(), wrapper.getPosition().getY(), wrapper.getPosition().getZ(), wrapper.getYaw(), wrapper.getPitch());
                recordEntityPacket(data, wrapper.getEntityId(), wrapper.getPosition().getX(), wrapper.getPosition().getY(), wrapper.getPosition().getZ(), wrapper.getYaw(), wrapper.getPitch());
                return;
            } else if (event.getPacketType().equals(PacketType.Play.Server.DESTROY_ENTITIES)) {
                // No return here, but none of the later type checks match this packet, so it ends
                // the chain.
                WrapperPlayServerDestroyEntities wrapper = new WrapperPlayServerDestroyEntities(event);
                int[] destroyedIds = wrapper.getEntityIds();
                if (destroyedIds != null) {
                    for (int id : destroyedIds) {
                        data.markEntityRemoved(id);
                    }
                }
            }

            // Entity spawn tracking
            if (event.getPacketType().equals(PacketType.Play.Server.SPAWN_ENTITY)) {
                WrapperPlayServerSpawnEntity wrapper = new WrapperPlayServerSpawnEntity(event);
                data.updateEntityPosition(wrapper.getEntityId(), wrapper.getPosition().getX(), wrapper.getPosition().getY(), wrapper.getPosition().getZ(), wrapper.getYaw(), wrapper.getPitch());
                recordEntityPacket(data, wrapper.getEntityId(), wrapper.getPosition().getX(), wrapper.getPosition().getY(), wrapper.getPosition().getZ(), wrapper.getYaw(), wrapper.getPitch());
                return;
            } else if (event.getPacketType().equals(PacketType.Play.Server.SPAWN_LIVING_ENTITY)) {
                WrapperPlayServerSpawnLivingEntity wrapper = new WrapperPlayServerSpawnLivingEntity(event);
                data.updateEntityPosition(wrapper.getEntityId(), wrapper.getPosition().getX(), wrapper.getPosition().getY(), wrapper.getPosition().getZ(), wrapper.getYaw(), wrapper.getPitch());
                recordEntityPacket(data, wrapper.getEntityId(), wrapper.getPosition().getX(), wrapper.getPosition().getY(), wrapper.getPosition().getZ(), wrapper.getYaw(), wrapper.getPitch());
                return;
            } else if (event.getPacketType().equals(PacketType.Play.Server.ENTITY_RELATIVE_MOVE)) {
                WrapperPlayServerEntityRelativeMove wrapper = new WrapperPlayServerEntityRelativeMove(event);
                TrackedPosition posData = data.getEntityPosition(wrapper.getEntityId());
                int entityId = wrapper.getEntityId();
                // Relative moves only apply on top of a position first set by a spawn or teleport.
                // Moves for untracked entities are dropped.
                if (posData != null) {
                    double newX = posData.getX() + wrapper.getDeltaX();
                    double newY = posData.getY() + wrapper.getDeltaY();
                    double newZ = posData.getZ() + wrapper.getDeltaZ();
                    data.updateEntityPosition(entityId, newX, newY, newZ);
                    // This packet carries no rotation, so the stored yaw and pitch are recorded
                    // with the new position.
                    recordEntityPacket(data, entityId, newX, newY, newZ, posData.getYaw(), posData.getPitch());
                }
                return;
            } else if (event.getPacketType().equals(PacketType.Play.Server.ENTITY_RELATIVE_MOVE_AND_ROTATION)) {
                WrapperPlayServerEntityRelativeMoveAndRotation wrapper = new WrapperPlayServerEntityRelativeMoveAndRotation(event);
                TrackedPosition posData = data.getEntityPosition(wrapper.getEntityId());
                int entityId = wrapper.getEntityId();
                if (posData != null) {
                    double newX = posData.getX() + wrapper.getDeltaX();
                    double newY = posData.getY() + wrapper.getDeltaY();
                    double newZ = posData.getZ() + wrapper.getDeltaZ();
                    data.updateEntityPosition(entityId, newX, newY, newZ, wrapper.getYaw(), wrapper.getPitch());
                    recordEntityPacket(data, entityId, newX, newY, newZ, wrapper.getYaw(), wrapper.getPitch());
                }
                return;
            } else if (event.getPacketType().equals(PacketType.Play.Server.ENTITY_ROTATION)) {
                WrapperPlayServerEntityRotation wrapper = new WrapperPlayServerEntityRotation(event);
                TrackedPosition posData = data.getEntityPosition(wrapper.getEntityId());
                if (posData != null) {
                    // Rotation-only packets change the tracked object in place and add no entity
                    // packet record.
                    posData.setYaw(wrapper.getYaw());
                    posData.setPitch(wrapper.getPitch());
                }
                return;
            }

            // Effect handling
            String outboundName = event.getPacketType() == null ? "" : String.valueOf(event.getPacketType());
            if (outboundName.contains("MOB_EFFECT") || outboundName.contains("ENTITY_EFFECT")) {
                if (main.getTransactionPingManager() != null) {
                    main.getTransactionPingManager().sendTagged(player, TransactionClock.PingTag.POTION);
                }
            }

            // Attribute handling
            if (outboundName.contains("UPDATE_ATTRIBUTES")) {
                if (main.getTransactionPingManager() != null) {
                    main.getTransactionPingManager().sendTagged(player, TransactionClock.PingTag.ATTRIBUTE);
                }
            }

            // Velocity tracking
            if (event.getPacketType().equals(PacketType.Play.Server.ENTITY_VELOCITY)) {
                WrapperPlayServerEntityVelocity wrapper = new WrapperPlayServerEntityVelocity(event);
                if (wrapper.getEntityId() == player.getEntityId()) {
                    Vector3d vel = wrapper.getVelocity();
                    Vector pushBack = new Vector(vel.getX(), vel.getY(), vel.getZ());
                    // Ignored velocities return before any ping is sent, so they leave no entry
                    // and no recorded server velocity.
                    if (data.shouldIgnoreMovementVelocity(pushBack)) {
                        return;
                    }

                    int startTid, endTid;
                    if (main.getTransactionPingManager() != null) {
                        // Two separately tagged ids, a start and an end, are stored with this
                        // velocity entry.
                        startTid = main.getTransactionPingManager().sendTagged(player, TransactionClock.PingTag.VELOCITY);
                        endTid = main.getTransactionPingManager().sendTagged(player, TransactionClock.PingTag.VELOCITY);
                    } else {
                        // With no ping manager the ids come from the data object's hash, masked
                        // non-negative: a hash of -5 gives 2147483643 and 2147483644. A start of
                        // Integer.MAX_VALUE wraps the end to Integer.MIN_VALUE, so the check below
                        // records nothing.
                        startTid = data.hashCode() & 0x7FFFFFFF;
                        endTid = startTid + 1;
                        PacketEvents.getAPI().getPlayerManager().sendPacket(player, new WrapperPlayServerPing(startTid));
                        PacketEvents.getAPI().getPlayerManager().sendPacket(player, new WrapperPlayServerPing(endTid));
                    }

                    // A negative id means no ping was tagged, and then no velocity entry is
                    // stored.
                    if (startTid >= 0 && endTid >= 0) {
                        data.addVelocityEntry(pushBack, startTid, endTid, false);
                        data.recordServerVelocity(pushBack);
                    }
                }
                return;
            }

            // Explosion knockback tracking
            if (event.getPacketType().equals(PacketType.Play.Server.EXPLOSION)) {
                Vector finalImpulse = readExplosionMotion(event);
                // Impulses of length 0.001 or less (squared 1.0e-6) are dropped. The negated
                // comparison also rejects NaN lengths.
                if (finalImpulse == null || !(finalImpulse.lengthSquared() > 1.0e-6)) return;
                
                int explosionId = main.getTransactionPingManager() != null ? main.getTransactionPingManager().sendTagged(player, TransactionClock.PingTag.EXPLOSION) : -1;
                if (explosionId >= 0) {
                    data.addExplosionVelocity(finalImpulse, explosionId);
                }
                return;
            }

            // Chunk cache refresh
            if (event.getPacketType().equals(PacketType.Play.Server.CHUNK_DATA)) {
                // The chunk ping is tagged for every CHUNK_DATA, including ones whose build is
                // skipped as already in flight.
                if (main.getTransactionPingManager() != null) {
                    main.getTransactionPingManager().sendTagged(player, TransactionClock.PingTag.CHUNK);
                }

                WrapperPlayServerChunkData wrapper = new WrapperPlayServerChunkData(event);
                final int chunkX = wrapper.getColumn().getX();
                final int chunkZ = wrapper.getColumn().getZ();
                final UUID worldUid = player.getWorld().getUID();
                final UUID playerUid = player.getUniqueId();
                final ChunkKey inFlightKey = new ChunkKey(playerUid, worldUid, chunkX, chunkZ);

                boolean hasCachedChunk = ChunkCache.getInstance().hasKnownChunk(playerUid, worldUid, chunkX, chunkZ);
                if (hasCachedChunk) {
                    // An existing cached entry is flagged before the replacement is built, so
                    // readers can tell it is about to change.
                    ChunkCache2.markChunkTransitional(worldUid, chunkX, chunkZ, 2500L);
                }

                // add() returns false while a build for the same player, world and chunk is still
                // queued or running, so a repeated CHUNK_DATA in that window is not rebuilt and
                // only the first payload is cached.
                boolean shouldQueueBuild = chunkKeys.add(inFlightKey);
                final int minWorldHeight = player.getWorld().getMinHeight();
                // Chunk sections and min height are read here, on the sending thread, so the
                // worker task touches neither the wrapper nor the Bukkit world.
                final BaseChunk[] rawChunks = shouldQueueBuild ? wrapper.getColumn().getChunks() : null;
                if (shouldQueueBuild && rawChunks != null) {
                    getOrCreateExecutor().execute(() -> {
                        try {
                            SectionStore chunkStore = buildSnapshot(rawChunks, chunkX, chunkZ, minWorldHeight);
                            ChunkCache.getInstance().addChunk(playerUid, worldUid, chunkX, chunkZ, chunkStore);
                        } catch (Throwable t) {
                            main.getLogger().warning("[WorldCache] Failed to build chunk " + inFlightKey + ": " + t.getMessage());
                        } finally {
                            // The key is released even when the build throws, so a later
                            // CHUNK_DATA for that chunk can queue a fresh build.
                            chunkKeys.remove(inFlightKey);
                        }
                    });
                }
            } else if (event.getPacketType().equals(PacketType.Play.Server.BLOCK_CHANGE)) {
                WrapperPlayServerBlockChange wrapper = new WrapperPlayServerBlockChange(event);
                Vector3i pos = wrapper.getBlockPosition();
                UUID worldUid = player.getWorld().getUID();
                int packetBlockId = wrapper.getBlockId();
                int csId = MaterialCache.encodePacketBlockId(packetBlockId);
                BlockMutationStore.getInstance().stageMutation(player.getUniqueId(), worldUid, pos.getX(), pos.getY(), pos.getZ(), csId);
                // A single change is flushed at once. Multi-block changes stage every block first
                // and flush once.
                BlockMutationStore.getInstance().flushStaging(player, main.getTransactionPingManager());
            } else if (event.getPacketType().equals(PacketType.Play.Server.MULTI_BLOCK_CHANGE)) {
                WrapperPlayServerMultiBlockChange wrapper = new WrapperPlayServerMultiBlockChange(event);
                UUID worldUid = player.getWorld().getUID();
                for (WrapperPlayServerMultiBlockChange.EncodedBlock encoded : wrapper.getBlocks()) {
                    int packetBlockId = encoded.getBlockId();
                    int csId = MaterialCache.encodePacketBlockId(packetBlockId);
                    BlockMutationStore.getInstance().stageMutation(player.getUniqueId(), worldUid, encoded.getX(), encoded.getY(), encoded.getZ(), csId);
                }
                BlockMutationStore.getInstance().flushStaging(player, main.getTransactionPingManager());
            } else if (event.getPacketType().equals(PacketType.Play.Server.UNLOAD_CHUNK)) {
                WrapperPlayServerUnloadChunk wrapper = new WrapperPlayServerUnloadChunk(event);
                UUID worldUid = player.getWorld().getUID();
                ChunkCache.getInstance().removeChunk(player.getUniqueId(), worldUid, wrapper.getChunkX(), wrapper.getChunkZ());
                // An unload drops the cached chunk and any layered delta for it, so a later
                // CHUNK_DATA starts from fresh data.
                if (data.getWorldCache() != null && data.getWorldCache().getLayeredWorld() != null) {
                    data.getWorldCache().getLayeredWorld().clearChunkDelta(wrapper.getChunkX(), wrapper.getChunkZ());
                }
            }
        } catch (Throwable e) {
            // Any error in handling is routed here rather than thrown back to the caller.
            handleListenerError(e, "PacketEvents_Send");
        }
    }

    /**
     * Handle listener error with disablement check
     */
    private void handleListenerError(Throwable e, String context) {
        if (isDisableableError(e)) {
            // Clearing the volatile flag makes later calls on any thread stop at the first check.
            // Matching errors go to the fallback and are never reported as critical.
            enabled = false;
            main.disablePacketEventsFallback(lookupNames[2]);
            return;
        }
        main.reportCriticalError(e, context);
    }

    /**
     * Check whether any message in the cause chain matches a known disabling error
     */
    private boolean isDisableableError(Throwable error) {
        Throwable current = error;
        // The whole cause chain is searched, so a matching message wrapped inside another
        // exception still counts.
        while (current != null) {
            String message = current.getMessage();
            if (message != null) {
                // Locale.ROOT keeps lowercasing independent of the server locale, so matches don't
                // shift under locales such as Turkish dotless i.
                String lower = message.toLowerCase(Locale.ROOT);
                if (lower.contains(lookupNames[3]) || lower.contains(lookupNames[4]) || lower.contains(lookupNames[5])) {
                    return true;
                }
            }
            current = current.getCause();
        }
        return false;
    }

    // Keeps only the channels that match the configured prefixes or name, joined by NUL.
    private static byte[] filterChannels(final byte[] channelData) {
        String channelPayload = new String(channelData, StandardCharsets.UTF_8);
        StringBuilder cleanedPayload = new StringBuilder();
        String[] channels = channelPayload.split(PayloadsNames[6]);
        for (String channel : channels) {
            if (channel.startsWith(PayloadsNames[7]) || channel.startsWith(PayloadsNames[8])
                    || channel.equals(PayloadsNames[9])) {
                // The separator goes only between kept channels, so there is no leading or
                // trailing NUL; if nothing matches, the result is an empty array.
                if (!cleanedPayload.isEmpty()) {
                    cleanedPayload.append('\0');
                }
                cleanedPayload.append(channel);
            }
        }
        return cleanedPayload.toString().getBytes(StandardCharsets.UTF_8);
    }

    // Replaces the health metadata entry (index 9, float) of other players with a fixed value.
    private void maskHealthMetadata(final PacketSendEvent event, final Player targetPlayer) {
        FileConfiguration pluginConfiguration = main.getConfig();
        // The key defaults to true, so masking stays on when the setting is absent.
        if (!pluginConfiguration.getBoolean(PayloadsNames[10], true)) {
            return;
        }
        WrapperPlayServerEntityMetadata metadataPacket = new WrapperPlayServerEntityMetadata(event);
        List<EntityData<?>> originalMetadata = metadataPacket.getEntityMetadata();
        if (originalMetadata == null || originalMetadata.isEmpty()) {
            return;
        }
        // A cheap pre-scan, so the player lookup and list copy only happen for packets that carry
        // a float at index 9.
        boolean hasHealthIndex = false;
        for (EntityData<?> entityDataEntry : originalMetadata) {
            if (entityDataEntry != null && entityDataEntry.getIndex() == 9 && entityDataEntry.getType() == EntityDataTypes.FLOAT) {
                hasHealthIndex = true;
                break;
            }
        }
        if (!hasHealthIndex) {
            return;
        }
        Player entityPlayer = findPlayerById(metadataPacket.getEntityId());
        // Only other players are masked; the receiver keeps its own real health, and ids that
        // match no online player are left alone.
        if (entityPlayer == null || entityPlayer.getEntityId() == targetPlayer.getEntityId()) {
            return;
        }
        double configuredMaskHealth = main.getConfig().getDouble(PayloadsNames[11], 20D);
        // The configured value is clamped to the range 1 to 20, so 0 becomes 1.0, 35 becomes 20.0
        // and 7.5 stays 7.5.
        float maskedHealthValue = (float) Math.max(1.0, Math.min(20.0, configuredMaskHealth));
        float healthValue = maskedHealthValue;
        boolean metadataChanged = false;
        // Builds a new list in the same order; non-health entries, including nulls, are carried
        // over unchanged.
        List<EntityData<?>> maskedMetadata = new ArrayList<>(originalMetadata.size());
        for (EntityData<?> entityDataEntry : originalMetadata) {
            if (entityDataEntry != null && entityDataEntry.getIndex() == 9 && entityDataEntry.getType() == EntityDataTypes.FLOAT) {
                maskedMetadata.add(new EntityData<>(entityDataEntry.getIndex(), EntityDataTypes.FLOAT, healthValue));
                metadataChanged = true;
            } else {
                maskedMetadata.add(entityDataEntry);
            }
        }
        if (metadataChanged) {
            metadataPacket.setEntityMetadata(maskedMetadata);
        }
    }

    private Player findPlayerById(final int targetEntityId) {
        // Linear scan over online players; returns null when no player has the id.
        for (Object onlineObject : Bukkit.getOnlinePlayers()) {
            Player onlinePlayer = (Player) onlineObject;
            if (onlinePlayer.getEntityId() == targetEntityId) {
                return onlinePlayer;
            }
        }
        return null;
    }

    private Vector readExplosionMotion(final PacketSendEvent event) {
        try {
            Class<?> explosionWrapperClass = Class.forName(PayloadsNames[12]);
            Constructor<?> explosionWrapperConstructor = explosionWrapperClass.getConstructor(PacketSendEvent.class);
            Object explosionWrapper = explosionWrapperConstructor.newInstance(event);
            Object motionVector = null;
            // Accessor names are tried in order and the first non-null result wins.
            for (String methodName : new String[]{PayloadsNames[13], PayloadsNames[14], PayloadsNames[15]}) {
                try {
                    motionVector = explosionWrapper.getClass().getMethod(methodName).invoke(explosionWrapper);
                    if (motionVector != null) {
                        break;
                    }
                } catch (final ReflectiveOperationException ignored) {
                    // accessor not available in this version, try the next one
                }
            }
            // Returns null when no accessor yields a vector, and any reflective failure below also
            // ends in null.
            if (motionVector == null) {
                return null;
            }
            double motionXComponent = ((Number) motionVector.getClass().getMethod(PayloadsNames[16]).invoke(motionVector)).doubleValue();
            double motionYComponent = ((Number) motionVector.getClass().getMethod(PayloadsNames[17]).invoke(motionVector)).doubleValue();
            double motionZComponent = ((Number) motionVector.getClass().getMethod(PayloadsNames[18]).invoke(motionVector)).doubleValue();
            return new Vector(motionXComponent, motionYComponent, motionZComponent);
        } catch (final ReflectiveOperationException ignored) {
            return null;
        }
    }

    private PacketKind classifyPacket(PacketTypeCommon type) {
        if (type.equals(PacketType.Play.Client.PLAYER_FLYING)
                || type.equals(PacketType.Play.Client.PLAYER_POSITION)
                || type.equals(PacketType.Play.Client.PLAYER_ROTATION)
                || type.equals(PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION)) {
            return PacketKind.FLYING;
        }
        if (type.equals(PacketType.Play.Client.INTERACT_ENTITY)) {
            return PacketKind.ATTACK;
        }
        if (type.equals(PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT)
                || type.equals(PacketType.Play.Client.USE_ITEM)) {
            return PacketKind.PLACE;
        }
        if (type.equals(PacketType.Play.Client.PLAYER_DIGGING)) {
            return PacketKind.BREAK;
        }
        return PacketKind.OTHER;
    }

    private void handleBlink(Player player, PlayerData data, double toX, double toY, double toZ, long blinkNowMillis) {
        try {
            data.recordBlinkArrival(blinkNowMillis, toX, toY, toZ);
            if (main.getMovementProcessor() != null) {
                main.getMovementProcessor().checkBlinkPackets(player, data);
            }
        } catch (Throwable ignored) {
            // Swallowed so packet handling continues.
        }
    }

    private void recordEntityPacket(PlayerData data, int entityId, double wx, double wy, double wz, float yaw, float pitch) {
        if (data == null) return;
        long tx = 0L;
        if (data.clock() != null) {
            // Takes the later of the clock's confirmed id and the last transaction id, so the
            // entity record never uses an older transaction.
            long confirmed = Math.max(data.clock().lastConfirmed(), data.getLastTransactionId());
            tx = confirmed;
        } else {
            tx = data.getLastTransactionId();
        }
        CompensatedEntities entities = data.compensatedEntities();
        // Player hitbox dimensions.
        double width = 0.6d;
        double height = 1.8d;
        entities.recordFromPacket(entityId, wx, wy, wz, yaw, pitch, width, height, tx);
    }

    /**
     * Builds a {@link SectionStore} snapshot from packet chunk sections, storing only
     * non-air block ids for non-empty sections.
     */
    static SectionStore buildSnapshot(BaseChunk[] columnData, int chunkX, int chunkZ, int minHeight) {
        SectionStore store = new SectionStore();
        if (columnData == null) return store;
        int airId = MaterialCache.encodeMaterial(Material.AIR);
        for (int section = 0; section < columnData.length; section++) {
            BaseChunk chunk = columnData[section];
            if (chunk == null || chunk.isEmpty()) continue;
            // Shifts the section into a 64-slot array whose slot 32 is block y 0. For example,
            // minHeight -64 gives -4, so section 0 lands in slot 28. Sections outside 0..63 are
            // dropped.
            int idx = section + (minHeight >> 4) + 32;
            if (idx < 0 || idx >= 64) continue;
            int[] sec = null;
            for (int x = 0; x < 16; x++)
                for (int z = 0; z < 16; z++)
                    for (int y = 0; y < 16; y++) {
                        int cacheId = MaterialCache.encodePacketBlockId(chunk.get(x, y, z).getGlobalId());
                        if (cacheId == 0 || cacheId == airId) continue;
                        // Allocated only on the first solid block, so sections with only air or id
                        // 0 stay null.
                        if (sec == null) sec = new int[4096];
                        // Packs the coordinates as x*256 + z*16 + y, with y fastest. For example,
                        // (1,2,3) maps to 291, and all indexes fall in 0..4095.
                        sec[(x << 8) | (z << 4) | y] = cacheId;
                    }
            if (sec != null) store.getSections()[idx] = sec;
        }
        return store;
    }

    private void scheduleActorDrain(Player player, PlayerData data) {
        if (player == null || data == null || main == null) return;
        if (main.isAutomaticRuntime() || main.isTpsPauseActive()) return;
        // Only one drain is scheduled at a time. finishActorDrain runs in finally, so a throwing
        // drain still releases the flag and later drains can be scheduled.
        if (!data.tryScheduleActorDrain()) return;
        AsyncTasks.runForEntity(main, player, () -> {
            try {
                data.actor().drain();
            } finally {
                data.finishActorDrain();
            }
        });
    }

    @Override
    public void cleanupPlayer(UUID uuid) {
        if (uuid == null) return;
        BrandCache.remove(uuid);
        if (checker != null) checker.cleanup(uuid);
    }

    private void processFlyingPacket(Player player, PlayerData data, WrapperPlayClientPlayerFlying flying, long nowMillis) {
        if (!flying.hasPositionChanged()) return;
        Location to = data.getLastRawMovementPacketLocation();
        com.github.retrooper.packetevents.protocol.world.Location loc = flying.getLocation();
        // A missing previous location or a world change resets tracking instead of measuring
        // across it.
        if (to == null || loc == null || to.getWorld() == null || !to.getWorld().equals(player.getWorld())) {
            data.resetInvWalkMovement();
            return;
        }
        // Horizontal distance only; vertical movement is ignored.
        double distance = Math.hypot(loc.getX() - to.getX(), loc.getZ() - to.getZ());
        data.trackInvWalkStep(distance, nowMillis);
    }

   private void checkInventoryWalk(Player player, PlayerData data, WrapperPlayClientPlayerFlying wrapper, long now) {
      if (player == null || data == null || wrapper == null || main == null) return;
      if (!main.isCheckEnabled(STRINGS[19], STRINGS[20]) || !main.isAnticheatEnabled()) return;

      // Any exemption decays the buffers and resets the tracked movement
      if (PlayerStates.isCreativeOrSpectator(player) || PlayerStates.inVehicle(player)
            || player.isGliding() || player.isRiptiding()
            || now - data.getLastGlideTime() < 3000L
            || now - data.getElytraLandingTime() < 3000L
            || now - data.getLastRealFireworkBoost() < 4500L
            || now - data.getLastFireworkBoost() < 4500L
            || now - data.getLastRiptideTime() < 3000L
            || data.isLagSpiking() || data.isTeleportExempt()
            || data.isTeleportSettling() || data.isVelocityExempt()
            || data.hasRecentExplosionVelocity()
            || now - data.getLastVelocityTime() < 2000L
            || now - data.getLastDamageTime() < 1500L
            || data.getTicksSinceVelocity() < 45
            || now - data.getLastVehicleExitTime() < 3000L) {
         data.decrementBuffer(STRINGS[21], 0.6);
         data.decrementBuffer(STRINGS[22], 1.0);
         data.resetInvWalkMovement();
         return;
      }

      // Only resets movement; the buffers are left unchanged.
      if (data.getTimeSinceTeleport() < 1500L) {
         data.resetInvWalkMovement();
         return;
      }

      processFlyingPacket(player, data, wrapper, now);

      // A real container counts as open; the player's own crafting/creative view does not
      boolean containerOpen = false;
      // If the inventory lookup throws, containerOpen stays false.
      try {
         if (player.getOpenInventory() != null && player.getOpenInventory().getTopInventory() != null) {
            InventoryType top = player.getOpenInventory().getTopInventory().getType();
            containerOpen = top != InventoryType.CRAFTING && top != InventoryType.CREATIVE;
         }
      } catch (Throwable ignored) {
      }

      // A click time of zero means no click yet; MAX_VALUE keeps recentClick false and the alert
      // reports -1.
      long sinceClick = data.getLastInventoryClickTime() > 0L
            ? now - data.getLastInventoryClickTime()
            : Long.MAX_VALUE;
      boolean recentClick = sinceClick <= 2000L;
      // Read before the decay below, so this packet still sees the undecayed value.
      boolean ownClickCtx = data.isInventoryOpen() && data.getBuffer(STRINGS[23]) > 2.0;

      if (data.getBuffer(STRINGS[23]) > 0.0) {
         // Clamped at zero, so a buffer of 0.05 ends at 0.0, not -0.07.
         data.setBuffer(STRINGS[23], Math.max(0.0, data.getBuffer(STRINGS[23]) - 0.12));
      }

      boolean guiActive = containerOpen || (ownClickCtx && recentClick);
      if (!guiActive) {
         data.decrementBuffer(STRINGS[21], 0.7);
         data.decrementBuffer(STRINGS[22], 1.2);
         return;
      }

      long sinceOpen = data.getLastInventoryOpenTime() > 0L
            ? now - data.getLastInventoryOpenTime()
            : Long.MAX_VALUE;
      if (sinceOpen < 900L) {
         data.decrementBuffer(STRINGS[21], 0.85);
         data.decrementBuffer(STRINGS[22], 1.5);
         return;
      }

      // Packets without a position change leave the buffers untouched.
      if (!wrapper.hasPositionChanged()) return;

      Location previous = data.getLastRawMovementPacketLocation();
      com.github.retrooper.packetevents.protocol.world.Location loc = wrapper.getLocation();
      if (previous == null || loc == null || previous.getWorld() == null
            || !previous.getWorld().equals(player.getWorld())) {
         return;
      }

      double h = Math.hypot(loc.getX() - previous.getX(), loc.getZ() - previous.getZ());
      double dy = loc.getY() - previous.getY();

      if (h < 0.15) {
         data.decrementBuffer(STRINGS[21], 0.45);
         // Saved even when small, so the next packet compares against it.
         data.setBuffer(STRINGS[24], h);
         return;
      }

      // Read before overwriting with the current h.
      double prevH = data.getBuffer(STRINGS[24]);
      data.setBuffer(STRINGS[24], h);

      // Horizontal speed carried over from before the inventory opened and slowly decaying
      boolean decayingMomentum = prevH > 0.05 && h <= prevH * 0.995;
      boolean airborneFalling = !wrapper.isOnGround() && dy <= 0.05;

      if (decayingMomentum || (airborneFalling && prevH > 0.0 && h <= prevH * 0.98)) {
         data.decrementBuffer(STRINGS[21], 0.7);
         data.decrementBuffer(STRINGS[22], 0.8);
         return;
      }

      if (sinceOpen < 1800L && h < 0.32) {
         data.decrementBuffer(STRINGS[21], 0.55);
         data.decrementBuffer(STRINGS[22], 0.6);
         return;
      }

      // For example, h 0.36 with dy 0.2 and no decaying momentum adds 1.1 + 0.35 + 0.4 = 1.85.
      double add = h >= 0.28 ? 1.1 : 0.55;
      if (dy > 0.18) {
         add += 0.35;
      }
      if (h >= 0.35 && !decayingMomentum) {
         add += 0.4;
      }

      data.incrementBuffer(STRINGS[21], add);
      data.incrementBuffer(STRINGS[22], 1.0);

      // Both buffers must reach their thresholds. Resetting to 2.0 rather than zero lets a repeat
      // alert come sooner.
      if (data.getBuffer(STRINGS[21]) >= 7.0 && data.getBuffer(STRINGS[22]) >= 8.0) {
         main.sendAlert(player, STRINGS[21],
               String.format(STRINGS[25], h,
                     sinceClick == Long.MAX_VALUE ? -1L : sinceClick,
                     containerOpen ? STRINGS[26] : STRINGS[27]),
               null);
         data.setBuffer(STRINGS[21], 2.0);
         data.setBuffer(STRINGS[22], 2.0);
      }
   }

   private void forwardPositionPacket(Player player, PlayerData data, WrapperPlayClientPlayerFlying wrapper, long now) {
      if (player == null || data == null || wrapper == null || wrapper.getLocation() == null) return;
      PositionTracker.onPositionPacket(main, player, data, wrapper.getLocation().getY(), wrapper.isOnGround(), now);
   }

   // Base64-decodes and XORs with a 16-byte keystream from a fixed-seed LCG
   private static byte[] decodeStrings(String encoded) {
      byte[] bytes = Base64.getDecoder().decode(encoded);
      int length = bytes.length;
      byte[] key = new byte[16];
      int seed = -276459442;
      for (int i = 0; i < 16; i++) {
         // The int multiply wraps modulo 2^32, and each key byte is the top 8 bits of the new
         // state, so the 16-byte key is the same on every call.
         seed = seed * 1103515245 + 12345;
         key[i] = (byte) (seed >>> 24);
      }
      for (int i = 0; i < length; i++) {
         // The key repeats every 16 bytes and XOR is its own inverse; empty input returns an empty
         // array.
         bytes[i] = (byte) (bytes[i] ^ key[i % 16]);
      }
      return bytes;
   }
}
