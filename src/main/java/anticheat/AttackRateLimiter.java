package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

public final class AttackRateLimiter
{
    private final Main plugin;
    private final Map<UUID, AttackState> states = new ConcurrentHashMap<>();

    private static final String[] strings = {
        new String(decrypt(""), StandardCharsets.UTF_8),
        new String(decrypt(""), StandardCharsets.UTF_8),
        new String(decrypt(""), StandardCharsets.UTF_8),
        new String(decrypt(""), StandardCharsets.UTF_8),
        new String(decrypt(""), StandardCharsets.UTF_8),
        new String(decrypt(""), StandardCharsets.UTF_8),
        new String(decrypt(""), StandardCharsets.UTF_8),
        new String(decrypt(""), StandardCharsets.UTF_8),
        new String(decrypt(""), StandardCharsets.UTF_8),
        new String(decrypt(""), StandardCharsets.UTF_8),
        new String(decrypt(""), StandardCharsets.UTF_8),
        new String(decrypt(""), StandardCharsets.UTF_8),
        new String(decrypt(""), StandardCharsets.UTF_8),
        new String(decrypt(""), StandardCharsets.UTF_8),
        new String(decrypt(""), StandardCharsets.UTF_8),
        new String(decrypt(""), StandardCharsets.UTF_8),
        new String(decrypt(""), StandardCharsets.UTF_8),
        new String(decrypt(""), StandardCharsets.UTF_8),
        new String(decrypt(""), StandardCharsets.UTF_8),
        new String(decrypt(""), StandardCharsets.UTF_8),
        new String(decrypt(""), StandardCharsets.UTF_8)
    };

    public AttackRateLimiter(Main plugin)
    {
        this.plugin = plugin;
    }

    public void recordAttack(Player attacker, PlayerData data, long now)
    {
        if (!isCheckEnabled() || attacker == null)
        {
            return;
        }
        if (data == null || data.isMobile() || data.isLagSpiking())
        {
            return;
        }

        AttackState state = states.computeIfAbsent(attacker.getUniqueId(), key -> new AttackState());
        FileConfiguration config = plugin.getConfig();
        int maxRate = Math.max(4, config.getInt(strings[0], 15));
        long sustainMs = Math.max(250L, plugin.getConfig().getLong(strings[1], 1250L));
        long resetMs = Math.max(500L, plugin.getConfig().getLong(strings[2], 3000L));
        double step = 0.05D;
        double configStep = config.getDouble(strings[3], 20.0D) / 100.0D;
        step = Math.max(step, Math.min(1.0D, configStep));
        boolean smartMode = config.getBoolean(strings[4], true);

        ReductionUpdate update = null;
        synchronized (state)
        {
            if (state.lastAttackTime > 0L)
            {
                long delta = Math.max(1L, now - state.lastAttackTime);
                double instantRate = Math.min(40.0D, 1000.0D / delta);
                // exponential smoothing of the per-hit rate
                state.smoothedRate = state.smoothedRate == 0.0D
                    ? instantRate
                    : (state.smoothedRate * 0.78D) + (instantRate * 0.22D);
            }
            state.lastAttackTime = now;
            state.attackTimes.addLast(now);
            while (!state.attackTimes.isEmpty() && now - state.attackTimes.peekFirst() > 1000L)
            {
                state.attackTimes.removeFirst();
            }
            int currentRate = state.attackTimes.size();
            boolean sustainedRate = currentRate > maxRate;
            boolean smartConfirmation = !smartMode || state.smoothedRate >= maxRate * 0.88D || currentRate >= maxRate + 3;
            if (sustainedRate && smartConfirmation)
            {
                state.lastOverRateTime = now;
                if (state.sustainStart == 0L)
                {
                    state.sustainStart = now;
                }
                if (now - state.sustainStart >= sustainMs && (state.lastReductionTime == 0L || now - state.lastReductionTime >= 500L))
                {
                    double before = state.reduction;
                    state.reduction = Math.min(1.0D, state.reduction + step);
                    state.lastReductionTime = now;
                    if (state.reduction > before)
                    {
                        update = new ReductionUpdate(currentRate, state.smoothedRate, state.reduction);
                    }
                }
            }
            else
            {
                state.sustainStart = 0L;
                if (state.lastOverRateTime > 0L && now - state.lastOverRateTime >= resetMs)
                {
                    state.reduction = 0.0D;
                    state.lastReductionTime = 0L;
                }
            }
        }

        if (update != null)
        {
            notifyReduction(attacker, maxRate, update, state, now);
        }
    }

    public void applyDamage(Player attacker, EntityDamageByEntityEvent event, long now)
    {
        if (!isCheckEnabled() || attacker == null || event == null)
        {
            return;
        }
        AttackState state = states.get(attacker.getUniqueId());
        if (state == null)
        {
            return;
        }

        long resetMs = Math.max(500L, plugin.getConfig().getLong(strings[2], 3000L));
        double reduction;
        synchronized (state)
        {
            if (now - state.lastAttackTime >= resetMs)
            {
                state.reduction = 0.0D;
                state.sustainStart = 0L;
                state.lastReductionTime = 0L;
            }
            reduction = state.reduction;
        }
        if (reduction <= 0.0D)
        {
            return;
        }
        double damage = event.getDamage();
        event.setDamage(Math.max(0.0D, damage * (1.0D - reduction)));
    }

    public void cleanup(UUID playerId)
    {
        states.remove(playerId);
    }

    private boolean isCheckEnabled()
    {
        return plugin.isAnticheatEnabled() && plugin.getConfig().getBoolean(strings[5], false);
    }

    private void notifyReduction(Player player, int maxRate, ReductionUpdate update, AttackState state, long now)
    {
        FileConfiguration config = plugin.getConfig();
        long cooldown = Math.max(1000L, config.getLong(strings[6], 4000L));
        synchronized (state)
        {
            if (now - state.lastWarningTime < cooldown && update.reduction < 1.0D)
            {
                return;
            }
            state.lastWarningTime = now;
        }

        int reductionPercent = (int) Math.round(update.reduction * 100.0D);
        String playerMessage = plugin.formatMessage(strings[7], strings[8])
            .replace(strings[9], String.valueOf(update.currentRate))
            .replace(strings[10], String.valueOf(maxRate))
            .replace(strings[11], String.valueOf(maxRate))
            .replace(strings[12], String.valueOf(reductionPercent));
        String staffMessage = plugin.formatMessage(strings[13], strings[14])
            .replace(strings[15], player.getName())
            .replace(strings[9], String.valueOf(update.currentRate))
            .replace(strings[16], String.format(strings[17], update.smoothedRate))
            .replace(strings[18], String.format(strings[17], update.smoothedRate))
            .replace(strings[10], String.valueOf(maxRate))
            .replace(strings[11], String.valueOf(maxRate))
            .replace(strings[12], String.valueOf(reductionPercent));

        Main main = this.plugin;
        AsyncTasks.run(main, () ->
        {
            if (player.isOnline())
            {
                player.sendMessage(playerMessage);
            }
            for (Player online : Bukkit.getOnlinePlayers())
            {
                if (!online.getUniqueId().equals(player.getUniqueId())
                    && (online.isOp() || online.hasPermission(strings[19]) || online.hasPermission(strings[20])))
                {
                    online.sendMessage(staffMessage);
                }
            }
            plugin.getLogger().warning("[GhostAC] [AttackRate] " + player.getName()
                + " reached " + update.currentRate
                + " TPS; damage reduction " + reductionPercent + "%.");
        });
    }

    private static final class AttackState
    {
        private final Deque<Long> attackTimes = new ArrayDeque<>();
        private long lastAttackTime;
        private long sustainStart;
        private long lastOverRateTime;
        private long lastReductionTime;
        private long lastWarningTime;
        private double smoothedRate;
        private double reduction;
    }

    // XORs the Base64-decoded bytes with a 16-byte key from a linear congruential generator
    private static byte[] decrypt(String s)
    {
        byte[] data = Base64.getDecoder().decode(s);
        int dl = data.length;
        byte[] keyBytes = new byte[16];
        int seed = -939708674;
        for (int j = 0; j < 16; j++)
        {
            seed = seed * 1103515245 + 12345;
            keyBytes[j] = (byte)(seed >>> 24);
        }
        for (int j = 0; j < dl; j++)
        {
            data[j] = (byte)(data[j] ^ keyBytes[j % 16]);
        }
        return data;
    }

    private static final class ReductionUpdate
    {
        private final int currentRate;
        private final double smoothedRate;
        private final double reduction;

        private ReductionUpdate(int currentRate, double smoothedRate, double reduction)
        {
            this.currentRate = currentRate;
            this.smoothedRate = smoothedRate;
            this.reduction = reduction;
        }
    }
}
