package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;

public class CrystalAuraListener implements Listener {

    private final Main plugin;
    private static final String[] encodedStrings = {
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8)
    };

    public CrystalAuraListener(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onCrystalInteract(PlayerInteractEvent event) {
        if (!plugin.isCheckEnabled(encodedStrings[0], encodedStrings[1])) return;

        if (event.getAction() != Action.RIGHT_CLICK_BLOCK && event.getAction() != Action.RIGHT_CLICK_AIR) return;
        if (event.getItem() == null || event.getItem().getType() != Material.END_CRYSTAL) return;
        
        Player player = event.getPlayer();
        if (player.hasPermission(encodedStrings[2])) return;

        PlayerData data = plugin.getData(player);
        if (data == null || data.isBedrockPlayer()) return;

        long now = System.currentTimeMillis();
        checkCrystalAura(player, data, now, event);
    }
    
    @EventHandler
    public void onCrystalHit(EntityDamageByEntityEvent event) {
        if (!plugin.isCheckEnabled(encodedStrings[0], encodedStrings[1])) return;

        Entity damager = event.getDamager();
        if (!(damager instanceof Player)) return;
        Player player = (Player) damager;
        if (event.getEntityType() != EntityType.END_CRYSTAL) return;
        if (player.hasPermission(encodedStrings[2])) return;

        PlayerData data = plugin.getData(player);
        if (data == null || data.isBedrockPlayer()) return;

        long now = System.currentTimeMillis();
        checkCrystalAura(player, data, now, event);
    }

    public void checkCrystalAura(Player player, PlayerData data, long now, Cancellable event) {
        data.addCrystalInteractTimestamp(now);

        List<Long> timestamps = data.getRecentCrystalTimestamps();
        if (timestamps.size() < 5) return;

        long firstTime = timestamps.get(0);
        long lastTime = timestamps.get(4);

        long timeDiff = Math.abs(firstTime - lastTime);

        if (timeDiff < 150 && !data.isLagSpiking()) {
            data.incrementBuffer(encodedStrings[3], 2.0);
            data.registerSignal(encodedStrings[4], 2.0, now);

            double buffer = data.getBuffer(encodedStrings[3]);
            double bufferLimit = 5.0;

            if (buffer > bufferLimit) {
                plugin.sendAlert(player, encodedStrings[3], "inhuman crystal speed (" + timeDiff + "ms)", event);
                data.setBuffer(encodedStrings[3], 3.0);
            }
        } else {
            data.decrementBuffer(encodedStrings[3], 0.5);
        }
    }

    // XORs the Base64-decoded bytes with a 16-byte key produced by a linear congruential generator
    private static byte[] decodeBytes(String encoded) {
        byte[] bytes = Base64.getDecoder().decode(encoded);
        byte[] key = new byte[16];
        int seed = 195781170;
        for (int i = 0; i < key.length; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] ^ key[i % key.length]);
        }
        return bytes;
    }
}
