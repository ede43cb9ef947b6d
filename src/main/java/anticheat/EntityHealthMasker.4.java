package anticheat;

import com.alpha.ghostac.Main;
import com.github.retrooper.packetevents.event.PacketListener;
import com.github.retrooper.packetevents.event.PacketListenerCommon;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class EntityHealthMasker extends PacketListenerCommon implements PacketListenerHandle, PacketListener,
        Runnable {
    private Main main;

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
}
