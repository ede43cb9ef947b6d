package anticheat;

import com.alpha.ghostac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public final class CpsWatcher {

    private final Main plugin;
    private final Map<UUID, UUID> watchers = new ConcurrentHashMap<UUID, UUID>();
    private Object tickTaskId;

    public CpsWatcher(Main plugin) {
        this.plugin = plugin;
    }

    public void start() {
        if (tickTaskId != null) {
            AsyncTasks.cancel(tickTaskId);
        }
        tickTaskId = AsyncTasks.runTimer(
                plugin,
                this::tick,
                5L,
                5L
        );
    }

    public void stop() {
        if (tickTaskId != null) {
            AsyncTasks.cancel(tickTaskId);
            tickTaskId = null;
        }
        watchers.clear();
    }

    public boolean toggle(Player staff, Player target) {
        UUID staffUuid = staff.getUniqueId();
        UUID targetUuid = target.getUniqueId();

        UUID current = watchers.get(staffUuid);

        if (current != null && current.equals(targetUuid)) {
            watchers.remove(staffUuid);

            staff.sendMessage(plugin.formatMessage(messages[0], messages[1]));
            clearActionBar(staff);
            return false;
        }

        watchers.put(staffUuid, targetUuid);

        PlayerData d = plugin.getData(target);
        if (d != null) {
            d.resetPeakCps();
        }

        String msg = plugin.formatMessage(messages[2], messages[3])
            .replace(messages[4], target.getName());

        staff.sendMessage(msg);
        return true;
    }

    public void disable(Player staff) {
        if (watchers.remove(staff.getUniqueId()) != null) {
            staff.sendMessage(plugin.formatMessage(messages[0], messages[1]));
            clearActionBar(staff);
        }
    }

    public boolean isWatching(UUID staffUuid) {
        return watchers.containsKey(staffUuid);
    }

    private void tick() {
        if (watchers.isEmpty()) {
            return;
        }

        var it = watchers.entrySet().iterator();

        while (it.hasNext()) {
            var e = it.next();

            Player staff = Bukkit.getPlayer(e.getKey());
            Player target = Bukkit.getPlayer(e.getValue());

            if (staff == null || !staff.isOnline()) {
                it.remove();
                continue;
            }

            if (target == null || !target.isOnline()) {
                staff.sendMessage(plugin.formatMessage(messages[5], messages[6]));
                clearActionBar(staff);
                it.remove();
                continue;
            }

            PlayerData d = plugin.getData(target);
            if (d == null) {
                continue;
            }

            int cps = d.getLiveCps();
            int peak = d.getPeakCps();

            String bar;

            if (cps >= 18) {
                bar = messages[7];
            } else if (cps >= 14) {
                bar = messages[8];
            } else if (cps >= 10) {
                bar = messages[9];
            } else {
                bar = messages[10];
            }

            String badge = plugin.getGradientPrefix();

            String msg = badge + " \u00a7f" + target.getName() + " \u00a78\u00bb \u00a77CPS: " + bar + cps
                + " \u00a78| \u00a77Peak: \u00a7f" + peak + " \u00a78| \u00a77Ping: \u00a7f"
                + d.getPing() + "ms";

            try {
                staff.spigot().sendMessage(
                        ChatMessageType.ACTION_BAR,
                        TextComponent.fromLegacyText(msg)
                );
            } catch (Throwable t) {
                staff.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
            }
        }
    }

    private void clearActionBar(Player p) {
        try {
            p.spigot().sendMessage(
                ChatMessageType.ACTION_BAR,
                TextComponent.fromLegacyText(messages[11])
            );
        } catch (Throwable ignored) {
        }
    }

    // XORs the Base64-decoded bytes with a 16-byte key stream from a fixed LCG seed
    private static byte[] decode10(String b64) {
        byte[] q = java.util.Base64.getDecoder().decode(b64);
        int n = q.length;
        byte[] k = new byte[16];
        int s = -652781533;
        for (int i = 0; i < 16; i++) {
            s = s * 1103515245 + 12345;
            k[i] = (byte) (s >>> 24);
        }
        for (int i = 0; i < n; i++) {
            q[i] = (byte) (q[i] ^ k[i % 16]);
        }
        return q;
    }

    private static final String[] messages = new String[] {
        new String(decode10(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decode10(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decode10(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decode10(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decode10(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decode10(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decode10(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decode10(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decode10(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decode10(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decode10(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decode10(""), java.nio.charset.StandardCharsets.UTF_8),
    };
}
