package com.alpha.ghostac.engine.check.impl.combat;

import anticheat.Check;
import anticheat.ProtocolAdapter;
import anticheat.CompensatedEntities;
import anticheat.EntityFinder;
import anticheat.EvidenceLevel;
import anticheat.HeldReachBonus;
import anticheat.PacketKind;
import anticheat.PlayerData;
import anticheat.PlayerStates;
import anticheat.PredictionResult;
import anticheat.RayTracer;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;

import org.bukkit.GameMode;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class ReachPacketCheck extends Check {

    private final RayTracer reachEvaluator = new RayTracer();

    private static final String[] encodedStrings = {new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8)};

    public ReachPacketCheck(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return encodedStrings[0];
    }

    @Override
    public String category() {
        return encodedStrings[1];
    }

    @Override
    public EvidenceLevel evidence() {
        return EvidenceLevel.HARD;
    }

    @Override
    public void onPacket(PredictionResult prediction, PacketKind kind, Object payload) {
        if (kind != PacketKind.ATTACK || data == null) return;
        if (plugin() == null) return;
        FileConfiguration config = plugin().getConfig();
        if (!config.getBoolean(encodedStrings[2], true)) {
            return;
        }
        Player shooter = player();
        if (shooter == null) return;
        WrapperPlayClientInteractEntity wrapper = toInteractWrapper(payload);
        WrapperPlayClientInteractEntity interact = wrapper;
        if (interact == null) return;
        WrapperPlayClientInteractEntity.InteractAction action = interact.getAction();
        if (action != WrapperPlayClientInteractEntity.InteractAction.ATTACK) {
            return;
        }

        try {
            if (Objects.equals(PlayerStates.gameMode(shooter), GameMode.CREATIVE)) return;
        } catch (Throwable alien) {
            return;
        }
        if (data.isTeleportExempt() || data.isReachVelocityExempt()) return;

        if (data.isBedrockPlayer()) {
            return;
        }
        if (data.isLagSpiking()) return;

        int shooterPing = data.getTransactionPing();
        if (shooterPing > 400) {
            return;
        }
        Entity target = findTarget(shooter, interact.getEntityId());
        if (target == null) return;
        PlayerData targetData = target instanceof Player ? plugin().getData((Player) target) : null;
        if (targetData != null && (targetData.isVelocityExempt()
                || targetData.isTeleportExempt() || targetData.isLagSpiking())) {
            data.decrementBuffer(encodedStrings[3], 1.0);
            return;
        }
        long transaction = data.clock() != null ? data.clock().lastConfirmed() : 0L;
        CompensatedEntities.EntitySample sample = data.compensatedEntities().sampleAt(interact.getEntityId(), transaction);
        if (sample != null) {
            data.setLastCompensatedTargetSample(sample);
        } else {
            CompensatedEntities.EntitySample latest = data.compensatedEntities().sampleLatest(interact.getEntityId());
            if (latest != null) {
                data.setLastCompensatedTargetSample(latest);
            }
        }
        double compensationFactor = 1.0;
        if (plugin().getBacktrackLatencyGuard() != null) {
            int currentPing = data.getTransactionPing();
            if (plugin().getBacktrackLatencyGuard().isSuspicious(shooter.getUniqueId(), currentPing)) {
                compensationFactor = 0.6;
            }
        }
        ProtocolAdapter.ProtocolProfile profile = plugin().getProtocolVersionAdapter() != null
            ? plugin().getProtocolVersionAdapter().getProfile(shooter, data)
            : null;
        RayTracer.ReachResult verdict = reachEvaluator.evaluate(shooter, data, target, targetData, System.currentTimeMillis(), compensationFactor, profile);
        data.setLastReachVerdict(verdict);
        if (!verdict.reliable()) {
            return;
        }

        double spearReach = HeldReachBonus.bonus(shooter);
        // Non-player targets are judged immediately without buffering
        if (!(target instanceof Player)) {
            if (Double.isFinite(verdict.distance()) && verdict.distance() <= 7.5 + spearReach
                    && verdict.distance() >= 4.5 + spearReach) {
                plugin().sendAlert(shooter, encodedStrings[4], String.format(encodedStrings[5], verdict.distance()), null);
                data.setBuffer(encodedStrings[4], 0.0);
                data.markPacketReachJudged(plugin().isRollbackEnabled());
                return;
            }
        }

        double distance = verdict.distance();
        if (!Double.isFinite(distance) || distance > 7.5 + spearReach) {
            data.decrementBuffer(encodedStrings[4], 0.25);
            data.decrementBuffer(encodedStrings[3], 0.4);
            data.markPacketReachJudged(false);
            return;
        }

        data.addReachDistance(distance);
        boolean cancel = false;

        if (distance >= 5.0 + spearReach && distance <= 6.2 + spearReach) {
            data.incrementBuffer(encodedStrings[6], 1.1);
            double buffer = data.getBuffer(encodedStrings[6]);
            if (buffer >= 4.0) {
                plugin().sendAlert(shooter, encodedStrings[4], String.format(encodedStrings[7], Double.valueOf(distance)), null);
                data.setBuffer(encodedStrings[6], 1.2);
                data.setBuffer(encodedStrings[4], 0.0);
                cancel = plugin().isRollbackEnabled();
                data.markPacketReachJudged(cancel);
                return;
            }
        } else {
            data.decrementBuffer(encodedStrings[6], 0.4);
        }

        if (verdict.bufferIncrement() > 0.0) {
            double scaledIncrement = verdict.bufferIncrement();
            // Small excesses at short range count for less
            if (distance < 3.45 && verdict.excess() < 0.28) {
                scaledIncrement = scaledIncrement * 0.5;
            }
            int pingNow = data.getPing();
            if (distance >= 4.0 + spearReach && pingNow < 280) {
                scaledIncrement = Math.max(scaledIncrement, 2.0);
            }
            if (pingNow >= 300) {
                scaledIncrement = scaledIncrement * 0.45;
            }
            data.incrementBuffer(encodedStrings[4], scaledIncrement);

            double requiredBuffer;
            if (distance >= 4.0 + spearReach && pingNow < 280) {
                requiredBuffer = 3.0;
            } else if (pingNow >= 300) {
                requiredBuffer = 7.0;
            } else {
                requiredBuffer = 5.0;
            }
            double buffer = data.getBuffer(encodedStrings[4]);
            if (!(buffer >= requiredBuffer)) {
                if (!(distance >= 4.2 + spearReach)) {
                    data.markPacketReachJudged(cancel);
                    return;
                }
                if (pingNow >= 250 || !(verdict.excess() > 0.45)) {
                    data.markPacketReachJudged(cancel);
                    return;
                }
            }
            if (distance >= 3.4) {
                data.recordCheckFlag(encodedStrings[8]);
                plugin().sendAlert(shooter, encodedStrings[4], String.format(encodedStrings[9], distance), null);
                data.setBuffer(encodedStrings[4], 1.0);
                cancel = plugin().isRollbackEnabled();
            }
        } else {
            data.decrementBuffer(encodedStrings[3], 0.4);
            data.decrementBuffer(encodedStrings[4], 0.22);
        }
        data.markPacketReachJudged(cancel);
    }

    private WrapperPlayClientInteractEntity toInteractWrapper(Object payload) {
        if (payload instanceof WrapperPlayClientInteractEntity) {
            return (WrapperPlayClientInteractEntity) payload;
        }
        if (payload instanceof PacketReceiveEvent) {
            PacketReceiveEvent event = (PacketReceiveEvent) payload;
            try {
                return new WrapperPlayClientInteractEntity(event);
            } catch (RuntimeException alien) {
                return null;
            }
        }
        return null;
    }

    private Entity findTarget(Player shooter, int entityId) {
        return EntityFinder.byId(shooter, entityId);
    }

    // XORs the Base64-decoded bytes with a fixed 16-byte keystream from a linear congruential generator
    private static byte[] decode(String encoded) {
        byte[] encryptedData = Base64.getDecoder().decode(encoded);
        byte[] ciphertext = encryptedData;
        int length = ciphertext.length;
        byte[] key = new byte[16];
        int seed = 784648429;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte)(seed >>> 24);
        }
        for (int i = 0; i < length; i++) {
            ciphertext[i] = (byte)(ciphertext[i] ^ key[i % 16]);
        }

        return ciphertext;
    }
}
