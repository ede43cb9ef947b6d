package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;

public class PlayerEventListener implements Listener {

    private final Main main;
    private static final String[] decodedStrings;
    
    static {
        byte[] decodedBytes0 = decodeObfuscated("");
        decodedStrings = new String[8];
        decodedStrings[0] = new String(decodedBytes0, StandardCharsets.UTF_8);
        byte[] decodedBytes1 = decodeObfuscated("");
        decodedStrings[1] = new String(decodedBytes1, StandardCharsets.UTF_8);
        byte[] decodedBytes2 = decodeObfuscated("");
        decodedStrings[2] = new String(decodedBytes2, StandardCharsets.UTF_8);
        byte[] decodedBytes3 = decodeObfuscated("");
        decodedStrings[3] = new String(decodedBytes3, StandardCharsets.UTF_8);
        byte[] decodedBytes4 = decodeObfuscated("");
        decodedStrings[4] = new String(decodedBytes4, StandardCharsets.UTF_8);
        byte[] decodedBytes5 = decodeObfuscated("");
        decodedStrings[5] = new String(decodedBytes5, StandardCharsets.UTF_8);
        byte[] decodedBytes6 = decodeObfuscated("");
        decodedStrings[6] = new String(decodedBytes6, StandardCharsets.UTF_8);
        byte[] decodedBytes7 = decodeObfuscated("");
        decodedStrings[7] = new String(decodedBytes7, StandardCharsets.UTF_8);
    }

    public PlayerEventListener(Main main) {
        this.main = main;
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        int i = (int)System.nanoTime();
        Player player = event.getPlayer();
        try {
            if (main.getVariantManager() != null) {
                main.getVariantManager().removePlayer(player);
            }
            PlayerData data = main.getData(player);
            if (data != null) {
                data.clearPacketMovementSnapshots();
                Map checkViolationCounts = data.getCheckViolationCounts();
                Map<String, Integer> violations = checkViolationCounts;
                if (!violations.isEmpty()) {
                    main.appendViolationLog(player.getName(), violations);
                }
            }
            Main.OfflineProfile profile = new Main.OfflineProfile();
            profile.inventory = player.getInventory().getContents();
            profile.armor = player.getInventory().getArmorContents();
            profile.enderChest = player.getEnderChest().getContents();
            profile.effects = new ArrayList<>(player.getActivePotionEffects());
            profile.playtimeTicks = player.getStatistic(Statistic.PLAY_ONE_MINUTE);
            profile.health = player.getHealth();
            profile.food = player.getFoodLevel();
            profile.gamemode = PlayerStates.gameMode(player);
            profile.world = player.getWorld();
            main.offlineProfiles.put(player.getName().toLowerCase(), profile);
        } catch (Throwable t) {
            throw t;
        } finally {
            main.cleanupPlayerState(player);
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        int i = (int)System.nanoTime();
        Player player = event.getPlayer();
        if (main.getVariantManager() != null) {
            main.getVariantManager().assignVariant(player);
        }
        PlayerData data = main.getData(player);
        if (data != null) {
            boolean isBedrock = BedrockDetection.isBedrockPlayer(player, data);
            data.setBedrockPlayer(isBedrock);
            if (isBedrock) {
                data.setClientType(decodedStrings[2]);
            }
            data.resetSimulationState();
            data.setSimValid(false);
            data.setBuffer(decodedStrings[3], Double.longBitsToDouble(0xc2a6f11a0f075056L ^ 0x8298f11a0f075056L));
            data.setBuffer(decodedStrings[4], 0.0);
            data.setTeleportExemption(30);
            data.updateWorldCache();
            try {
                ChunkCache.getInstance().snapshotRadiusAsync(player, 4, main);
            } catch (Throwable t) {}
            try {
                Location loc = player.getLocation();
                if (loc != null) {
                    data.syncPredictedSetback(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
                }
            } catch (Throwable t) {}
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        int i = (int)System.nanoTime();
        Player player = event.getEntity();
        PlayerData data = main.getData(player);
        if (data != null) {
            data.setLastDamageTime(System.currentTimeMillis());
        }
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        int i = (int)System.nanoTime();
        if (event.getPlayer().getWorld() != null) {
            ChunkCache.getInstance().releaseOtherWorlds(event.getPlayer().getUniqueId(), event.getPlayer().getWorld().getUID());
        }
        PlayerData data = main.getData(event.getPlayer());
        if (data != null) {
            data.updateWorldCache();
            data.resetSimulationState();
            data.clearPacketMovementSnapshots();
            data.clearPacketCombatHistory();
            data.setTeleportExemption(20);
        }
        FlyingCheck.grace(event.getPlayer(), 2000L);
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        int i = (int)System.nanoTime();
        PlayerData data = main.getData(event.getPlayer());
        if (data != null) {
            data.clearPacketMovementSnapshots();
            data.clearPacketCombatHistory();
            data.resetSimulationState();
            data.setBlockPredictedOffsets(false);
            data.setTeleportExemption(20);
            AsyncTasks.runLater(main, data::updateWorldCache, 2L);
        }
        FlyingCheck.grace(event.getPlayer(), 2000L);
    }

    private static byte[] decodeObfuscated(String encoded) {
        byte[] bs = Base64.getDecoder().decode(encoded);
        int len = bs.length;
        byte[] key = new byte[16];
        int seed = 240079338;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte)(seed >>> 24);
        }
        for (int i = 0; i < len; i++) {
            bs[i] = (byte)(bs[i] ^ key[i % 16]);
        }
        return bs;
    }
}
