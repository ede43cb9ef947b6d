package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerBedLeaveEvent;

public class BedLeaveCheck implements Listener {

    private static final String[] strings = {
            new String(decode50(""), StandardCharsets.UTF_8),
            new String(decode50(""), StandardCharsets.UTF_8),
            new String(decode50(""), StandardCharsets.UTF_8),
            new String(decode50(""), StandardCharsets.UTF_8),
            new String(decode50(""), StandardCharsets.UTF_8)
    };

    private final Main plugin;

    private static final long   rapidLeaveMs     = 50;
    private static final long   sustainedLeaveMs = 90;

    public BedLeaveCheck(Main p) { this.plugin = p; }

    @EventHandler
    public void onBedLeave(PlayerBedLeaveEvent e) {
        if (!plugin.isCheckEnabled(strings[0], strings[1])) return;

        Player p = e.getPlayer();
        if (p.hasPermission(strings[2])) return;

        PlayerData data = plugin.getData(p);
        if (data == null) return;
        if (data.isLagSpiking()) { data.setLastBedLeaveTime(System.currentTimeMillis()); return; }
        if (data.isTeleportExempt()) { data.setLastBedLeaveTime(System.currentTimeMillis()); return; }

        long now = System.currentTimeMillis();
        long last = data.getLastBedLeaveTime();
        if (last > 0) {
            long diff = now - last;
            if (diff < rapidLeaveMs) {
                data.incrementBuffer(strings[3], 2.2D);
                data.registerSignal(strings[4], 2.0D, now);
                if (data.getBuffer(strings[3]) > 5.0D) {
                    plugin.sendAlert(p, strings[3], "rapid bed leave (" + diff + "ms)", e);
                    data.setBuffer(strings[3], 2.0D);
                }
            } else {
                if (diff < sustainedLeaveMs) {
                    data.incrementBuffer(strings[3], 0.7D);
                    if (data.getBuffer(strings[3]) > 7.5D) {
                        plugin.sendAlert(p, strings[3], "sustained rapid bed leave (" + diff + "ms)", e);
                        data.setBuffer(strings[3], 3.0D);
                    }
                } else {
                    data.decrementBuffer(strings[3], 0.15D);
                }
            }
        }
        data.setLastBedLeaveTime(now);
    }

    /* Base64-decodes the input and XORs it with a 16-byte keystream
     * produced by a linear congruential generator. */
    private static byte[] decode50(String b64) {
        byte[] src = Base64.getDecoder().decode(b64);
        int slen = src.length;
        byte[] ki = new byte[16];
        int ks = -758988078;
        for (int i = 0; i < 16; i++) { ks = ks * 1103515245 + 12345; ki[i] = (byte)(ks >>> 24); }
        for (int i = 0; i < slen; i++) src[i] = (byte)(src[i] ^ ki[i % 16]);
        return src;
    }
}
