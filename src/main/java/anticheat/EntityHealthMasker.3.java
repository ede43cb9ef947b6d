package anticheat;

import com.alpha.ghostac.Main;
import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListener;
import com.github.retrooper.packetevents.event.PacketListenerCommon;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.world.chunk.BaseChunk;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.util.Vector3i;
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
import java.util.Set;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Packet listener for PacketEvents integration
 * Forwards relevant packets to appropriate handlers
 */
public class EntityHealthMasker extends PacketListenerCommon implements PacketListenerHandle, PacketListener, Runnable {

    private Main main;
    /**
     * Static, so in-flight builds are shared by every instance. Keys carry the player id, so
     * players never block each other.
     */
    private static final Set<ChunkKey> chunkKeys;
    private volatile boolean enabled = true;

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
            try { ActivityMonitor.onServerPacket(player, event.getPacketType(), System.currentTimeMillis()); } catch (Throwable ignored) {}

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
                    int tid = main.getTransactionPingManager() != null ? main.getTransactionPingManager().sendTagged(player, PacketType2.PingTag.TELEPORT) : -1;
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
                    main.getTransactionPingManager().sendTagged(player, PacketType2.PingTag.POTION);
                }
            }

            // Attribute handling
            if (outboundName.contains("UPDATE_ATTRIBUTES")) {
                if (main.getTransactionPingManager() != null) {
                    main.getTransactionPingManager().sendTagged(player, PacketType2.PingTag.ATTRIBUTE);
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
                        startTid = main.getTransactionPingManager().sendTagged(player, PacketType2.PingTag.VELOCITY);
                        endTid = main.getTransactionPingManager().sendTagged(player, PacketType2.PingTag.VELOCITY);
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
                
                int explosionId = main.getTransactionPingManager() != null ? main.getTransactionPingManager().sendTagged(player, PacketType2.PingTag.EXPLOSION) : -1;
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
                    main.getTransactionPingManager().sendTagged(player, PacketType2.PingTag.CHUNK);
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
                            ChunkBlockStore chunkStore = buildSnapshot(rawChunks, chunkX, chunkZ, minWorldHeight);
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
}
