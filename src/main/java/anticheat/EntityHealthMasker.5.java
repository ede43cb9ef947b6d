package anticheat;

import com.alpha.ghostac.Main;
import com.github.retrooper.packetevents.event.PacketListener;
import com.github.retrooper.packetevents.event.PacketListenerCommon;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.world.chunk.BaseChunk;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

public class EntityHealthMasker extends PacketListenerCommon implements PacketListenerHandle, PacketListener, Runnable {

    private Main main;

    private static PacketRateCheck checker;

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
     * Builds a {@link ChunkBlockStore} snapshot from packet chunk sections, storing only
     * non-air block ids for non-empty sections.
     */
    static ChunkBlockStore buildSnapshot(BaseChunk[] columnData, int chunkX, int chunkZ, int minHeight) {
        ChunkBlockStore store = new ChunkBlockStore();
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
        FoliaScheduler.runForEntity(main, player, () -> {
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

    private void handleFlyingPacket2(Player player, PlayerData data, WrapperPlayClientPlayerFlying flying, long nowMillis) {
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

}
