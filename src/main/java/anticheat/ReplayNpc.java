/*
 * Shows a player entity that exists only on one viewer's client, by sending packets through
 * PacketEvents, for use as a replay figure. create assigns a fresh entity id from a shared counter
 * and a UUID derived from the name. spawnFor then sends a player-info entry, a spawn packet and a
 * metadata entry, and create returns the object only if that spawn succeeds. teleport and destroy
 * act only while spawned is true and the viewer is online, and destroy clears spawned so later
 * calls do nothing. Every packet passes through sendOrThrow, which silently skips viewers who are
 * offline or not in the PLAY state.
 */
package anticheat;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.manager.player.PlayerManager;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityHeadLook;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityTeleport;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoRemove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnPlayer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.entity.Player;

final class ReplayNpc implements ReplayManager2.PacketNpc {
    /**
     * The counter is shared by all instances and threads, and because incrementAndGet runs before
     * the first use, the first id handed out is 2_000_000_001.
     */
    private static final AtomicInteger nextEntityId = new AtomicInteger(2_000_000_000);
    private final Player viewer;
    private final int entityId;
    private final UUID uuid;
    private final String name;
    /**
     * Only spawnFor sets this to true, and teleport and destroy refuse to act while it is false.
     */
    private boolean spawned;

    private ReplayNpc(Player viewer, String playerName) {
        this.viewer = viewer;
        this.entityId = nextEntityId.incrementAndGet();
        // This is a name-based UUID built from a fixed prefix, the player name and the entity id,
        // so two NPCs for the same player still get different UUIDs.
        this.uuid = UUID.nameUUIDFromBytes(("ghostac-replay:" + playerName + ":" + entityId).getBytes(StandardCharsets.UTF_8));
        this.name = sanitizeName(playerName);
    }

    /**
     * Any failure, including one thrown while constructing the object, gives null instead of an
     * exception, so callers must check for null.
     */
    static ReplayManager2.PacketNpc create(Player viewer, String playerName, Location loc) {
        try {
            ReplayNpc npc = new ReplayNpc(viewer, playerName);
            return npc.spawnFor(loc) ? npc : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private boolean spawnFor(Location loc) {
        try {
            // The info entry is sent first, so the client already knows the profile when the spawn
            // packet names its UUID; it is listed, with latency 0 and survival mode.
            UserProfile profile = new UserProfile(uuid, name);
            WrapperPlayServerPlayerInfoUpdate.PlayerInfo info = new WrapperPlayServerPlayerInfoUpdate.PlayerInfo(
                    profile,
                    true,
                    0,
                    GameMode.SURVIVAL,
                    null,
                    null
            );
            WrapperPlayServerPlayerInfoUpdate addInfo = new WrapperPlayServerPlayerInfoUpdate(
                    EnumSet.of(
                            WrapperPlayServerPlayerInfoUpdate.Action.ADD_PLAYER,
                            WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LISTED,
                            WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_GAME_MODE,
                            WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LATENCY
                    ),
                    List.of(info)
            );
            send(addInfo);

            try {
                WrapperPlayServerSpawnPlayer spawnPlayer = new WrapperPlayServerSpawnPlayer(
                        entityId,
                        uuid,
                        new Vector3d(loc.getX(), loc.getY(), loc.getZ()),
                        loc.getYaw(),
                        loc.getPitch(),
                        List.of()
                );
                // sendOrThrow is used here so that a failure, like an error while building the
                // packet, reaches the generic-spawn fallback; send would swallow it.
                sendOrThrow(spawnPlayer);
            } catch (Throwable ex) {
                // Fall back to the generic spawn packet where the player spawn packet is unavailable
                WrapperPlayServerSpawnEntity spawnEntity = new WrapperPlayServerSpawnEntity(
                        entityId,
                        Optional.of(uuid),
                        EntityTypes.PLAYER,
                        new Vector3d(loc.getX(), loc.getY(), loc.getZ()),
                        loc.getPitch(),
                        loc.getYaw(),
                        loc.getYaw(),
                        0,
                        Optional.empty()
                );
                // The generic spawn takes pitch before yaw and reuses yaw as the head yaw. It goes
                // through send, so a failure here is ignored and the metadata is still sent.
                send(spawnEntity);
            }

            List<EntityData<?>> meta = List.of(new EntityData<>(17, EntityDataTypes.BYTE, (byte) 0x7f));
            WrapperPlayServerEntityMetadata metadata = new WrapperPlayServerEntityMetadata(entityId, meta);
            send(metadata);
            // spawned becomes true even if sends were silently skipped for an offline or
            // not-yet-playing viewer, because neither send nor sendOrThrow reports those cases.
            spawned = true;
            return true;
        } catch (Throwable t) {
            spawned = false;
            return false;
        }
    }

    @Override
    public boolean teleport(Location loc, boolean onGround) {
        // When this returns true, the packets were handed to send; a viewer not in PLAY state
        // still gets true even though nothing went out.
        if (!spawned || viewer == null || !viewer.isOnline()) return false;
        try {
            WrapperPlayServerEntityTeleport teleport = new WrapperPlayServerEntityTeleport(
                    entityId,
                    new Vector3d(loc.getX(), loc.getY(), loc.getZ()),
                    loc.getYaw(),
                    loc.getPitch(),
                    onGround
            );
            send(teleport);
            // The head-look packet sends the same yaw, so the head turns with the body.
            WrapperPlayServerEntityHeadLook head = new WrapperPlayServerEntityHeadLook(entityId, loc.getYaw());
            send(head);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    public void destroy() {
        // If the viewer is already offline, nothing is sent and spawned stays true.
        if (!spawned || viewer == null || !viewer.isOnline()) return;
        try {
            send(new WrapperPlayServerDestroyEntities(entityId));
            // This removes the player-info entry added in spawnFor. spawned is cleared even if the
            // sends fail, so calling destroy again does nothing.
            send(new WrapperPlayServerPlayerInfoRemove(new UUID[]{uuid}));
        } catch (Throwable ignored) {
        }
        spawned = false;
    }

    /**
     * Errors are swallowed here, so callers cannot tell whether a packet was actually delivered.
     */
    private void send(PacketWrapper<?> packet) {
        try {
            sendOrThrow(packet);
        } catch (Throwable ignored) {
        }
    }

    // Like send, but lets a failure reach the caller.
    private void sendOrThrow(PacketWrapper<?> packet) {
        // An offline or non-PLAY viewer makes this return rather than throw, so neither send nor
        // the spawn fallback treats it as a failure.
        if (viewer == null || !viewer.isOnline()) return;
        PlayerManager playerManager = PacketEvents.getAPI().getPlayerManager();
        User user = playerManager.getUser(viewer);
        if (user == null || user.getConnectionState() != ConnectionState.PLAY) return;
        PacketEvents.getAPI().getPlayerManager().sendPacket(viewer, packet);
    }

    /**
     * Null or blank input, or input left empty once every match of a fixed pattern is removed,
     * falls back to a fixed name. The result is cut to 16 characters, the Minecraft username
     * limit.
     */
    private static String sanitizeName(String playerName) {
        if (playerName == null || playerName.isBlank()) {
            return (new String(decryptBytes("Uzr1Gv2wW224"), StandardCharsets.UTF_8));
        }
        String clean = playerName.replaceAll((new String(decryptBytes("WgHEW8aoOEfLr61AbA=="), StandardCharsets.UTF_8)), (new String(decryptBytes(""), StandardCharsets.UTF_8)));
        if (clean.isEmpty()) clean = (new String(decryptBytes("Uzr1Gv2wW224"), StandardCharsets.UTF_8));
        if (clean.length() > 16) clean = clean.substring(0, 16);
        return clean;
    }

    // Base64-decodes and XORs with a 16-byte keystream from a fixed-seed LCG
    private static byte[] decryptBytes(String s) {
        byte[] b = Base64.getDecoder().decode(s);
        int len = b.length;
        byte[] xor = new byte[16];
        int x = 1589125672;
        // int arithmetic wraps modulo 2^32, so the sequence is fixed by the seed, and each key
        // byte is the top 8 bits of the state.
        for (int i = 0; i < 16; i++) {
            x = x * 1103515245 + 12345;
            xor[i] = (byte) (x >>> 24);
        }
        // Bytes past the sixteenth reuse the keystream in a cycle; the decoded array is changed in
        // place and returned.
        for (int i = 0; i < len; i++) b[i] ^= xor[i % 16];
        return b;
    }
}
