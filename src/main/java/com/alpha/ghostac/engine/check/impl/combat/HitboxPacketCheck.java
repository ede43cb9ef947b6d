/*
 * On each attack interaction, reuses the player's cached reach verdict or computes one with a
 * RayTracer, then moves a buffer stored in the shared PlayerData under STRINGS[3] up or down. When
 * that buffer reaches 6.0 under strict conditions, it sends an alert and lowers the buffer to 2.0.
 * After any reliable verdict, the packet is marked as hitbox-judged on PlayerData. The name,
 * category, config key, buffer key and alert format all come from STRINGS.
 */
package com.alpha.ghostac.engine.check.impl.combat;

import anticheat.Check;
import anticheat.ProtocolAdapter;
import anticheat.EntityFinder;
import anticheat.EvidenceLevel;
import anticheat.PacketKind;
import anticheat.PlayerData;
import anticheat.PredictionResult;
import anticheat.RayTracer;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * 包级 Hitbox 校验：在 ATTACK 包路径上，若没有已缓存的判定，
 * 则用 ReachEvaluator 现场评估一次。
 */
public final class HitboxPacketCheck extends Check {

    /**
     * Decoded once at class load; methods read entries by fixed index, so their order must be
     * kept.
     */
    private static final String[] STRINGS = {
        new String(decodeString("MrHsI56d"), StandardCharsets.UTF_8),
        new String(decodeString("Obf1I5CR"), StandardCharsets.UTF_8),
        new String(decodeString("Krn7KpSR55DXtPxa76YbKDm39SOQkeSF0KX7WuOs"), StandardCharsets.UTF_8),
        new String(decodeString("ErHsI56d"), StandardCharsets.UTF_8),
        new String(decodeString("Nb7+bIOEs83Wre1FpuAbfjm96zLMwOTS2OT9X/W8QyN06v5o"), StandardCharsets.UTF_8)
    };
    /**
     * Used only when PlayerData holds no cached verdict for this attack.
     */
    private final RayTracer reachEvaluator = new RayTracer();

    public HitboxPacketCheck(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return STRINGS[0];
    }

    @Override
    public String category() {
        return STRINGS[1];
    }

    @Override
    public EvidenceLevel evidence() {
        return EvidenceLevel.HARD;
    }

    @Override
    public void onPacket(PredictionResult state, PacketKind kind, Object packet) {
        if (kind != PacketKind.ATTACK) return;
        if (data == null) return;
        if (plugin() == null) return;
        FileConfiguration config = plugin().getConfig();
        // A missing config flag at STRINGS[2] counts as enabled.
        if (!config.getBoolean(STRINGS[2], true)) return;
        WrapperPlayClientInteractEntity wrapper = toInteractWrapper(packet);
        // A packet that cannot be wrapped, or any non-attack action, ends the check with no buffer
        // change.
        if (wrapper == null
                || wrapper.getAction() != WrapperPlayClientInteractEntity.InteractAction.ATTACK) {
            return;
        }
        RayTracer.ReachResult verdict = data.lastReachVerdict();
        // Computes a verdict at the current time with factor 1.0 and caches it on PlayerData, so
        // later readers of lastReachVerdict reuse it. A missing player or target returns before
        // the packet is marked.
        if (verdict == null) {
            Player player = player();
            if (player == null) return;
            Entity target = findEntityById(player, wrapper.getEntityId());
            if (target == null) return;
            PlayerData candidateData = target instanceof Player ? plugin().getData((Player) target) : null;
            // The profile stays null when no protocol adapter is present.
            ProtocolAdapter.ProtocolProfile profile = plugin().getProtocolVersionAdapter() != null
                    ? plugin().getProtocolVersionAdapter().getProfile(player, data) : null;
            verdict = reachEvaluator.evaluate(player, data, target, candidateData,
                    System.currentTimeMillis(), 1.0D, profile);
            data.setLastReachVerdict(verdict);
        }
        // Unreliable verdicts return early, so markPacketHitboxJudged is not called for them.
        if (!verdict.reliable()) return;
        if (verdict.rayHit()) {
            data.decrementBuffer(STRINGS[3], 0.4D);
        } else {
            // A miss with excess above 0.15 adds 0.6, and a smaller miss adds 0.25. For example,
            // ten misses with excess 0.2 raise an empty buffer to 6.0.
            data.incrementBuffer(STRINGS[3], verdict.excess() > 0.15D ? 0.6D : 0.25D);
            if (!verdict.occludedByBlock() && verdict.excess() > 0.15D) {
                double ping = data.getPingVariance();
                // An alert needs an unoccluded miss, excess above 0.15, and ping variance below
                // 70.
                if (ping < 70.0D) {
                    PlayerData playerData = data;
                    double buf = playerData.getBuffer(STRINGS[3]);
                    if (buf >= 6.0D) {
                        Player player = player();
                        if (player != null) {
                            plugin().sendAlert(player, STRINGS[3], String.format(STRINGS[4], verdict.excess(), verdict.distance()), null);
                        }
                        // The buffer resets to 2.0 even when no player was found, so seven more
                        // large misses (4.0 / 0.6) can trigger the next alert.
                        data.setBuffer(STRINGS[3], 2.0D);
                    }
                }
            }
        }
        data.markPacketHitboxJudged();
    }

    /**
     * Accepts a ready wrapper or builds one from a receive event; a RuntimeException while
     * wrapping gives null.
     */
    private WrapperPlayClientInteractEntity toInteractWrapper(Object packet) {
        if (packet instanceof WrapperPlayClientInteractEntity) {
            return (WrapperPlayClientInteractEntity) packet;
        }
        if (packet instanceof PacketReceiveEvent) {
            PacketReceiveEvent event = (PacketReceiveEvent) packet;
            try {
                return new WrapperPlayClientInteractEntity(event);
            } catch (RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }

    private Entity findEntityById(Player player, int entityId) {
        return EntityFinder.byId(player, entityId);
    }

    /**
     * Base64-decodes the input, then XORs each byte with a repeating 16-byte key. Each key byte is
     * the top 8 bits of the next state of a linear congruential step with wrapping int arithmetic,
     * so every call derives the same key.
     */
    private static byte[] decodeString(String encoded) {
        byte[] decoded = Base64.getDecoder().decode(encoded);
        int keyLen = 16;
        byte[] key = new byte[keyLen];
        int seed = 1738883883;
        for (int i = 0; i < keyLen; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < decoded.length; i++) {
            decoded[i] ^= key[i % keyLen];
        }
        return decoded;
    }
}
