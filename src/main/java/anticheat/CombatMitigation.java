package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

public final class CombatMitigation {

    private final Main plugin;
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    private static final String[] strings = {
            new String(decode7(""), StandardCharsets.UTF_8),
            new String(decode7(""), StandardCharsets.UTF_8),
            new String(decode7(""), StandardCharsets.UTF_8),
            new String(decode7(""), StandardCharsets.UTF_8),
            new String(decode7(""), StandardCharsets.UTF_8),
            new String(decode7(""), StandardCharsets.UTF_8),
            new String(decode7(""), StandardCharsets.UTF_8),
            new String(decode7(""), StandardCharsets.UTF_8),
            new String(decode7(""), StandardCharsets.UTF_8),
            new String(decode7(""), StandardCharsets.UTF_8),
            new String(decode7(""), StandardCharsets.UTF_8),
            new String(decode7(""), StandardCharsets.UTF_8),
            new String(decode7(""), StandardCharsets.UTF_8),
            new String(decode7(""), StandardCharsets.UTF_8),
            new String(decode7(""), StandardCharsets.UTF_8)
    };

    public CombatMitigation(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Applies soft mitigation if enabled in config. Safe via defaults + null
     * checks.
     */
    public void apply(Player attacker, PlayerData data, EntityDamageByEntityEvent event) {
        apply(attacker, data, event, null);
    }

    /**
     * Applies mitigation, reusing a precomputed verdict when one is given
     * instead of calling SuspicionEvaluator.evaluate() again.
     */
    public void apply(Player attacker, PlayerData data, EntityDamageByEntityEvent event, SuspicionEvaluator.ScoreVerdict precomputed) {
        if (attacker == null || data == null || event == null) {
            return;
        }

        FileConfiguration config = plugin.getConfig();

        if (config.getBoolean(strings[0], true) == false) {
            return;
        }

        // Bedrock players are skipped for soft mitigation and flagging.
        if (data.isBedrockPlayer() == true) {
            return;
        }

        // Mobile players are skipped as well.
        if (data.isMobile() == true) {
            return;
        }

        SuspicionEvaluator.ScoreVerdict report = (precomputed != null) ? precomputed : SuspicionEvaluator.evaluate(attacker, data);

        double combatProb = report.combat();

        double minCombat = plugin.getConfig().getDouble(strings[1], 0.88D);

        if (combatProb < minCombat) {
            return;
        }

        double scale = plugin.getConfig().getDouble(strings[2], 1.15D);

        double aboveThreshold = combatProb - minCombat;

        double reduction = Math.min(0.55D, aboveThreshold * scale);

        if (reduction <= 0.02D) {
            return;
        }

        double original = event.getDamage();

        double newDamage = original * (1.0D - reduction);

        event.setDamage(Math.max(0.0D, newDamage));

        data.registerSignal(strings[3], reduction, System.currentTimeMillis());

        if (plugin.getConfig().getBoolean(strings[4], true)) {
            sendAlert(attacker, combatProb, reduction, report);
        }
    }

    private void sendAlert(Player attacker, double combatProb, double reduction, SuspicionEvaluator.ScoreVerdict report) {
        long now = System.currentTimeMillis();

        FileConfiguration config = plugin.getConfig();

        long cooldownMs = Math.max(1500L, config.getLong(strings[5], 5000L));

        Long last = cooldowns.get(attacker.getUniqueId());

        if (last != null && (now - last) < cooldownMs) {
            return;
        }

        cooldowns.put(attacker.getUniqueId(), now);

        String msg = plugin.getMessage(strings[6], strings[7]);

        String formatted = msg.replace(strings[8], plugin.getGradientPrefix())
                .replace(strings[9], attacker.getName())
                .replace(strings[10],
                        String.format(strings[11], combatProb * 100.0D))
                .replace(strings[12],
                        String.format(strings[11], reduction * 100.0D))
                .replace(strings[13], String.valueOf(report.tier()));

        String colored = ChatColor.translateAlternateColorCodes('&', formatted);

        for (Player staff : Bukkit.getOnlinePlayers()) {
            if (plugin.isAuthorized(staff) == false) {
                continue;
            }

            boolean on = plugin.getGuiManager() == null || plugin.getGuiManager().hasAlertsEnabled(staff);

            if (on) {
                staff.sendMessage(colored);
            }
        }

        plugin.getLogger().info("[SoftMitigation] " + attacker.getName()
                + " combatProb=" + String.format(strings[14], combatProb)
                + " reduction=" + String.format(strings[14], reduction)
                + " tier=" + report.tier());
    }

    /**
     * Clears the mitigation alert cooldown of a player.
     */
    public void cleanup(UUID uuid) {
        if (uuid != null) {
            cooldowns.remove(uuid);
        }
    }

    private static byte[] decode7(String b64) {
        byte[] d = Base64.getDecoder().decode(b64);
        int n = d.length;
        byte[] k = new byte[16];
        int s = -1088627973;
        for (int i2 = 0; i2 < 16; i2++) {
            s = s * 1103515245 + 12345;
            k[i2] = (byte) (s >>> 24);
        }
        for (int i2 = 0; i2 < n; i2++) {
            d[i2] ^= k[i2 % 16];
        }
        return d;
    }
}
