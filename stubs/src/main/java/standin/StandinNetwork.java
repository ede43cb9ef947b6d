// Stand-in server (stubs/): the server's side of the simulated connections, and the entity tracker.
package standin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.protocol.world.chunk.ArrayChunk;
import com.github.retrooper.packetevents.protocol.world.chunk.BaseChunk;
import com.github.retrooper.packetevents.protocol.world.chunk.Column;
import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockChange;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerChunkData;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityHeadLook;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRelativeMove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRelativeMoveAndRotation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRotation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityTeleport;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityVelocity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerMultiBlockChange;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoRemove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUnloadChunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * The server's end of the simulated connections. Every packet to a client goes through PacketEvents' player manager
 * (the send listeners, then the sink, which hands it to the client); every packet from a client goes through the
 * receive listeners before the server handles it (see {@link StandinConnection}). Each tick the tracker sends the
 * players what changed about the entities they see, as a real server's entity tracker does.
 */
final class StandinNetwork {
    /** The render distance of the simulated clients in chunks: the server sends each the chunks within it. */
    static final int CLIENT_VIEW_DISTANCE = 3;
    /** A section that holds only air, shared by every column sent (nothing writes to it). */
    private static final ArrayChunk EMPTY_SECTION = new ArrayChunk();
    private final StandinServer server;
    private final Map<Player, StandinConnection> connections = new ConcurrentHashMap<>();
    /** What the players were last told about each entity, by entity id; used on the main thread only. */
    private final Map<Integer, Tracked> tracked = new LinkedHashMap<>();
    private volatile long ticks;

    StandinNetwork(StandinServer server) {
        this.server = server;
    }

    private static PacketEventsAPI api() {
        return PacketEvents.getAPI();
    }

    /** Server ticks since the start. */
    long ticks() {
        return ticks;
    }

    StandinConnection connection(Player player) {
        return connections.get(player);
    }

    /** The sink of PacketEvents' player manager: a packet that got through the send listeners reaches its client. */
    void deliver(User user, PacketWrapper<?> packet) {
        Object player = api().getPlayerManager().getPlayer(user);
        StandinConnection c = player == null ? null : connections.get(player);
        if (c != null) {
            c.client().receive(packet);
        }
    }

    /** Sends a packet to a player's client, send listeners first. */
    void send(Player to, PacketWrapper<?> packet) {
        PacketEventsAPI api = api();
        if (api != null) {
            api.getPlayerManager().sendPacket(to, packet);
        }
    }

    /**
     * A player logs in: the connection and its PacketEvents user exist before PlayerJoinEvent; the client configures
     * (tells its brand), then the connection plays.
     */
    void connect(StandinPlayer player) {
        User user = new User(player.getUniqueId(), player.getName(), player.getEntityId(), ClientVersion.V_1_21_4,
                ConnectionState.CONFIGURATION);
        StandinConnection c = new StandinConnection(server, this, player, user);
        connections.put(player, c);
        PacketEventsAPI api = api();
        if (api != null) {
            api.getPlayerManager().addUser(player, user);
        }
        c.client().login();
        user.setConnectionState(ConnectionState.PLAY);
    }

    /**
     * After PlayerJoinEvent: the player list, the position (which the client confirms), the chunks around it, the
     * entities it sees; and the player's entity on the other clients.
     */
    void joined(StandinPlayer player) {
        StandinConnection c = connections.get(player);
        if (c == null) {
            return;
        }
        List<WrapperPlayServerPlayerInfoUpdate.PlayerInfo> all = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) {
            all.add(info(p));
        }
        EnumSet<WrapperPlayServerPlayerInfoUpdate.Action> actions =
                EnumSet.allOf(WrapperPlayServerPlayerInfoUpdate.Action.class);
        send(player, new WrapperPlayServerPlayerInfoUpdate(actions, all));
        for (Player other : server.getOnlinePlayers()) {
            if (other != player) {
                send(other, new WrapperPlayServerPlayerInfoUpdate(actions, List.of(info(player))));
            }
        }
        c.teleport(player.getLocation());
        for (Tracked t : new ArrayList<>(tracked.values())) {
            if (t.entity != player && t.entity.getWorld() == player.getWorld()) {
                spawnTo(player, t);
            }
        }
        track(player);
    }

    /** After PlayerQuitEvent: the entity leaves the other clients, then the connection closes. */
    void disconnect(StandinPlayer player) {
        StandinConnection c = connections.get(player);
        if (c == null) {
            return;
        }
        untrack(player);
        for (Player other : server.getOnlinePlayers()) {
            send(other, new WrapperPlayServerPlayerInfoRemove(player.getUniqueId()));
        }
        PacketEventsAPI api = api();
        if (api != null) {
            api.getPlayerManager().removeUser(player);
        }
        connections.remove(player);
    }

    private static WrapperPlayServerPlayerInfoUpdate.PlayerInfo info(Player p) {
        return new WrapperPlayServerPlayerInfoUpdate.PlayerInfo(new UserProfile(p.getUniqueId(), p.getName()), true,
                p.getPing(), GameMode.valueOf(p.getGameMode().name()), null, null);
    }

    /** One server tick, after the world's: keep-alives, item use, effects, then what the players see change. */
    void tick() {
        ticks++;
        for (StandinConnection c : new ArrayList<>(connections.values())) {
            c.tick();
        }
        Set<Integer> present = new HashSet<>();
        for (Entity e : server.getWorlds().get(0).getEntities()) {
            present.add(e.getEntityId());
            // Players come into view when they join; other entities when they appear in the world.
            if (!(e instanceof Player) && e.isValid() && !tracked.containsKey(e.getEntityId())) {
                track((StandinEntity) e);
            }
        }
        for (Tracked t : new ArrayList<>(tracked.values())) {
            if (!present.contains(t.entity.getEntityId())) {
                untrack(t.entity);
                continue;
            }
            // Players' moves go out every 2 ticks, other entities' every 3, as on a real server.
            if (ticks % (t.entity instanceof Player ? 2 : 3) == 0) {
                sendMove(t);
            }
            refresh(t);
        }
    }

    /** The players other than the entity itself in its world, each with a connection. */
    private List<Player> viewers(StandinEntity e) {
        List<Player> out = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) {
            if (p != e && p.getWorld() == e.getWorld() && connections.containsKey(p)) {
                out.add(p);
            }
        }
        return out;
    }

    /** An entity comes into view: every other client gets its spawn and metadata. */
    void track(StandinEntity e) {
        if (tracked.containsKey(e.getEntityId())) {
            return;
        }
        Tracked t = new Tracked(e);
        tracked.put(e.getEntityId(), t);
        for (Player v : viewers(e)) {
            spawnTo(v, t);
        }
    }

    /** An entity leaves the world: the clients that saw it destroy it. */
    void untrack(StandinEntity e) {
        if (tracked.remove(e.getEntityId()) == null) {
            return;
        }
        for (Player v : viewers(e)) {
            send(v, new WrapperPlayServerDestroyEntities(e.getEntityId()));
        }
    }

    /** Spawns a tracked entity on one client where the others last saw it. */
    private void spawnTo(Player viewer, Tracked t) {
        StandinEntity e = t.entity;
        send(viewer, new WrapperPlayServerSpawnEntity(e.getEntityId(), Optional.of(e.getUniqueId()),
                EntityTypes.getByName(e.getType().name()), new Vector3d(t.x, t.y, t.z), t.pitch, t.yaw, t.yaw, 0,
                Optional.of(new Vector3d(0, 0, 0))));
        send(viewer, new WrapperPlayServerEntityMetadata(e.getEntityId(), metadata(t)));
    }

    /** The look as a packet carries it: 256 steps a turn. */
    private static int angle(float degrees) {
        return (int) Math.floor(degrees * 256.0f / 360.0f);
    }

    /** Sends the viewers an entity's move since the last one they got: relative, or absolute from 8 blocks on. */
    private void sendMove(Tracked t) {
        StandinEntity e = t.entity;
        Location l = e.getLocation();
        double dx = l.getX() - t.x;
        double dy = l.getY() - t.y;
        double dz = l.getZ() - t.z;
        boolean moved = dx * dx + dy * dy + dz * dz >= 7.62939453125E-6;
        boolean rotated = angle(l.getYaw()) != angle(t.yaw) || angle(l.getPitch()) != angle(t.pitch);
        if (!moved && !rotated) {
            return;
        }
        boolean onGround = e.isOnGround();
        boolean far = Math.abs(dx) >= 8 || Math.abs(dy) >= 8 || Math.abs(dz) >= 8;
        int id = e.getEntityId();
        for (Player v : viewers(e)) {
            if (moved && far) {
                send(v, new WrapperPlayServerEntityTeleport(id, new Vector3d(l.getX(), l.getY(), l.getZ()), l.getYaw(),
                        l.getPitch(), onGround));
            } else if (moved && rotated) {
                send(v, new WrapperPlayServerEntityRelativeMoveAndRotation(id, dx, dy, dz, l.getYaw(), l.getPitch(),
                        onGround));
            } else if (moved) {
                send(v, new WrapperPlayServerEntityRelativeMove(id, dx, dy, dz, onGround));
            } else {
                send(v, new WrapperPlayServerEntityRotation(id, l.getYaw(), l.getPitch(), onGround));
            }
            if (rotated) {
                send(v, new WrapperPlayServerEntityHeadLook(id, l.getYaw()));
            }
        }
        if (moved) {
            t.x = l.getX();
            t.y = l.getY();
            t.z = l.getZ();
        }
        if (rotated) {
            t.yaw = l.getYaw();
            t.pitch = l.getPitch();
        }
    }

    /** Sends at once what changed of an entity's metadata (its flags, its health). */
    void refresh(StandinEntity e) {
        Tracked t = tracked.get(e.getEntityId());
        if (t != null) {
            refresh(t);
        }
    }

    /** Changed metadata goes to the viewers and, for a player, to its own client. */
    private void refresh(Tracked t) {
        byte flags = flags(t.entity);
        float health = health(t.entity);
        boolean flagsChanged = flags != t.flags;
        boolean healthChanged = Float.compare(health, t.health) != 0;
        if (!flagsChanged && !healthChanged) {
            return;
        }
        t.flags = flags;
        t.health = health;
        List<Player> to = viewers(t.entity);
        if (t.entity instanceof Player p && connections.containsKey(p)) {
            to.add(p);
        }
        for (Player v : to) {
            List<EntityData<?>> data = new ArrayList<>();
            if (flagsChanged) {
                data.add(new EntityData<>(0, EntityDataTypes.BYTE, flags));
            }
            if (healthChanged) {
                data.add(new EntityData<>(9, EntityDataTypes.FLOAT, health));
            }
            send(v, new WrapperPlayServerEntityMetadata(t.entity.getEntityId(), data));
        }
    }

    /** The shared flags (index 0) and, for a living entity, its health (index 9). */
    private static List<EntityData<?>> metadata(Tracked t) {
        List<EntityData<?>> out = new ArrayList<>();
        out.add(new EntityData<>(0, EntityDataTypes.BYTE, t.flags));
        if (t.entity instanceof StandinLiving) {
            out.add(new EntityData<>(9, EntityDataTypes.FLOAT, t.health));
        }
        return out;
    }

    /** 0x02 crouching, 0x08 sprinting, 0x10 swimming, 0x80 gliding. */
    private static byte flags(StandinEntity e) {
        int f = 0;
        if (e instanceof StandinPlayer p) {
            f |= p.isSneaking() ? 0x02 : 0;
            f |= p.isSprinting() ? 0x08 : 0;
        }
        if (e instanceof StandinLiving l) {
            f |= l.isSwimming() ? 0x10 : 0;
            f |= l.isGliding() ? 0x80 : 0;
        }
        return (byte) f;
    }

    private static float health(StandinEntity e) {
        return e instanceof StandinLiving l ? (float) l.getHealth() : 0f;
    }

    /** A velocity given to an entity: its own client (for a player) and the viewers get it. */
    void velocity(StandinEntity e, Vector v) {
        List<Player> to = viewers(e);
        if (e instanceof Player p && connections.containsKey(p)) {
            to.add(0, p);
        }
        for (Player p : to) {
            send(p, new WrapperPlayServerEntityVelocity(e.getEntityId(), new Vector3d(v.getX(), v.getY(), v.getZ())));
        }
    }

    /** The global id packets carry for a block. */
    static int stateId(StandinBlockData data) {
        Material m = data.getMaterial();
        return m.isAir() ? 0 : WrappedBlockState.getByName(m.name()).getGlobalId();
    }

    /** A block changed: the players who have its chunk get it. */
    void blockChanged(int x, int y, int z) {
        StandinWorld world = (StandinWorld) server.getWorlds().get(0);
        for (StandinConnection c : connections.values()) {
            if (c.hasChunk(x >> 4, z >> 4)) {
                send(c.player(), new WrapperPlayServerBlockChange(new Vector3i(x, y, z),
                        stateId(world.dataAt(x, y, z))));
            }
        }
    }

    /** Several blocks changed: one multi-block change per chunk section, a single change where only one did. */
    void blocksChanged(List<int[]> positions) {
        StandinWorld world = (StandinWorld) server.getWorlds().get(0);
        Map<List<Integer>, List<int[]>> sections = new LinkedHashMap<>();
        for (int[] p : positions) {
            sections.computeIfAbsent(List.of(p[0] >> 4, p[1] >> 4, p[2] >> 4), k -> new ArrayList<>()).add(p);
        }
        for (List<int[]> in : sections.values()) {
            int[] first = in.get(0);
            if (in.size() == 1) {
                blockChanged(first[0], first[1], first[2]);
                continue;
            }
            for (StandinConnection c : connections.values()) {
                if (!c.hasChunk(first[0] >> 4, first[2] >> 4)) {
                    continue;
                }
                WrapperPlayServerMultiBlockChange.EncodedBlock[] blocks =
                        new WrapperPlayServerMultiBlockChange.EncodedBlock[in.size()];
                for (int i = 0; i < blocks.length; i++) {
                    int[] p = in.get(i);
                    blocks[i] = new WrapperPlayServerMultiBlockChange.EncodedBlock(
                            stateId(world.dataAt(p[0], p[1], p[2])), p[0], p[1], p[2]);
                }
                send(c.player(), new WrapperPlayServerMultiBlockChange(blocks));
            }
        }
    }

    /**
     * Sends the chunks within the client's view distance that it lacks, nearest first, and unloads those it left
     * behind; called when the player moves to another chunk or is teleported.
     */
    void updateChunks(StandinConnection c) {
        Location l = c.player().getLocation();
        int cx = l.getBlockX() >> 4;
        int cz = l.getBlockZ() >> 4;
        Set<Long> wanted = new HashSet<>();
        List<long[]> missing = new ArrayList<>();
        for (int dx = -CLIENT_VIEW_DISTANCE; dx <= CLIENT_VIEW_DISTANCE; dx++) {
            for (int dz = -CLIENT_VIEW_DISTANCE; dz <= CLIENT_VIEW_DISTANCE; dz++) {
                long key = StandinWorld.chunkKey(cx + dx, cz + dz);
                wanted.add(key);
                if (!c.hasChunk(cx + dx, cz + dz)) {
                    missing.add(new long[]{cx + dx, cz + dz, dx * dx + dz * dz});
                }
            }
        }
        for (long key : new ArrayList<>(c.chunks())) {
            if (!wanted.contains(key)) {
                c.chunks().remove(key);
                send(c.player(), new WrapperPlayServerUnloadChunk((int) (key >> 32), (int) key));
            }
        }
        missing.sort((a, b) -> Long.compare(a[2], b[2]));
        StandinWorld world = (StandinWorld) l.getWorld();
        for (long[] m : missing) {
            c.chunks().add(StandinWorld.chunkKey((int) m[0], (int) m[1]));
            send(c.player(), new WrapperPlayServerChunkData(column(world, (int) m[0], (int) m[1])));
        }
    }

    /** A chunk column as the world holds it now, its sections from the bottom of the world up. */
    private static Column column(StandinWorld world, int cx, int cz) {
        int count = (StandinWorld.MAX_Y - StandinWorld.MIN_Y) >> 4;
        Set<Integer> changedSections = new HashSet<>();
        for (int key : world.chunkBlocks(cx, cz).keySet()) {
            changedSections.add((key >> 8) >> 4);
        }
        BaseChunk[] sections = new BaseChunk[count];
        for (int s = 0; s < count; s++) {
            int baseY = StandinWorld.MIN_Y + (s << 4);
            ArrayChunk section = null;
            // Above the flat world's grass only the sections with placed blocks hold anything.
            if (baseY <= 63 || changedSections.contains(s)) {
                for (int y = 0; y < 16; y++) {
                    for (int z = 0; z < 16; z++) {
                        for (int x = 0; x < 16; x++) {
                            StandinBlockData d = world.dataAt((cx << 4) + x, baseY + y, (cz << 4) + z);
                            if (!d.getMaterial().isAir()) {
                                if (section == null) {
                                    section = new ArrayChunk();
                                }
                                section.set(x, y, z, WrappedBlockState.getByName(d.getMaterial().name()));
                            }
                        }
                    }
                }
            }
            sections[s] = section != null ? section : EMPTY_SECTION;
        }
        return new Column(cx, cz, sections);
    }

    /** What the players were last told about an entity. */
    private static final class Tracked {
        final StandinEntity entity;
        double x;
        double y;
        double z;
        float yaw;
        float pitch;
        byte flags;
        float health;

        Tracked(StandinEntity entity) {
            this.entity = entity;
            Location l = entity.getLocation();
            x = l.getX();
            y = l.getY();
            z = l.getZ();
            yaw = l.getYaw();
            pitch = l.getPitch();
            flags = flags(entity);
            health = health(entity);
        }
    }
}
