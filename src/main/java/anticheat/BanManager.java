/*
 * Keeps a YAML record of timed bans keyed by player UUID and mirrors each ban onto the server's
 * name ban list. An online ban runs on the main thread, drops repeats within a short cooldown,
 * writes the record, saves the file and adds a name ban. The lookup methods all go through
 * isPlayerBanned, which rebuilds the expiry from the stored start time and "<hours>h" duration.
 * Offline bans only touch the server ban list and never write a YAML record.
 */
package anticheat;

import com.alpha.ghostac.Main;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class BanManager {
    private final Main plugin;
    private File bansFile;
    private FileConfiguration bansConfig;
    private static final SimpleDateFormat dateFormat;
    
    // Track last action time for each player to prevent accidental multiple actions
    private final Map<String, Long> lastActionTimes = new ConcurrentHashMap<>();

    /**
     * Entries are used by index: 0 is the data file name, 1 and 2 are date patterns for the
     * record, 3 and 5 are ban-source texts, 4 is the record type and 6 is the log timestamp
     * pattern.
     */
    private static final String[] constants = new String[] {
        new String(decode9("N/R7j6PZqfA="), StandardCharsets.UTF_8),
        new String(decode9("LOxshaDtibFrig=="), StandardCharsets.UTF_8),
        new String(decode9("Hd0vkeA="), StandardCharsets.UTF_8),
        new String(decode9("Ev16j/nhh7wnr+6R2ow="), StandardCharsets.UTF_8),
        new String(decode9("F9Rb"), StandardCharsets.UTF_8),
        new String(decode9("Ev16j/nhhw=="), StandardCharsets.UTF_8),
        new String(decode9("LOxshaDtibFrirut/Z+cl2/mZg=="), StandardCharsets.UTF_8)
    };

    static {
        // This works only because the constants array is declared above this block, so it is
        // filled first; moving the block higher would leave the array null here.
        dateFormat = new SimpleDateFormat(constants[6]);
    }

    public BanManager(Main plugin) {
        this.plugin = plugin;
        // Loading in the constructor means bansConfig is set before any other method can use it.
        loadBansFile();
    }

    private void loadBansFile() {
        if (!plugin.getDataFolder().exists()) {
            // The folder must exist first, or createNewFile below would throw.
            plugin.getDataFolder().mkdirs();
        }
        bansFile = PluginFiles.dataFile(plugin, constants[0]);
        if (!bansFile.exists()) {
            try {
                bansFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create bans.yml: " + e.getMessage());
            }
        }
        // This still runs after a logged creation failure, so later calls have a configuration to
        // read and write.
        bansConfig = YamlConfiguration.loadConfiguration(bansFile);
    }

    public FileConfiguration getBansConfig() {
        return bansConfig;
    }

    public void saveBansConfig() {
        try {
            bansConfig.save(bansFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save bans configuration: " + e.getMessage());
        }
    }

    public void executeOnlineBan(Player player, String check, String reason, int hours) {
        // Re-run on the main thread when called from another thread
        if (!Bukkit.isPrimaryThread()) {
            AsyncTasks.run(plugin, () -> executeOnlineBan(player, check, reason, hours));
            return;
        }
        
        String uuid = player.getUniqueId().toString();
        long now = System.currentTimeMillis();
        
        // Check if we recently performed an action on this player
        String playerKey = player.getName().toLowerCase();
        // Keys are lowercased names, so names that differ only in case share one cooldown.
        // Example: an action at 10,000 ms blocks a call at 14,999 ms (gap 4,999) but allows one at
        // 15,000 ms.
        if (lastActionTimes.containsKey(playerKey)) {
            long lastTime = lastActionTimes.get(playerKey);
            if (now - lastTime < 5000) { // 5 seconds cooldown
                return;
            }
        }
        
        // Update action time
        lastActionTimes.put(playerKey, now);
        
        bansConfig.set("bans." + uuid + ".name", player.getName());
        bansConfig.set("bans." + uuid + ".time", now);
        bansConfig.set("bans." + uuid + ".date", new SimpleDateFormat(constants[1]).format(new Date(now)));
        bansConfig.set("bans." + uuid + ".hour_minute", new SimpleDateFormat(constants[2]).format(new Date(now)));
        bansConfig.set("bans." + uuid + ".banned_by", constants[3]);
        // The "h" suffix is the format that expirationOf strips off before parsing.
        bansConfig.set("bans." + uuid + ".duration", hours + "h");
        bansConfig.set("bans." + uuid + ".reason", reason);
        bansConfig.set("bans." + uuid + ".type", constants[4]);
        // The file is saved before the server ban is added, so the record survives even if the
        // later steps fail.
        saveBansConfig();

        String timestamp = dateFormat.format(new Date());
        String playerName = player.getName();
        String banLogLine = timestamp + " | BANNED | " + playerName + " | Reason=" + reason + " | Duration=" + hours + "h";
        plugin.getLogger().info(banLogLine);

        Calendar expires = Calendar.getInstance();
        // Hours of zero or less still ban for one hour, though the log shows the raw value.
        expires.setTimeInMillis(banEnd(now, hours));
        BanList banList = Bukkit.getBanList(BanList.Type.NAME);
        banList.addBan(player.getName(), reason, expires.getTime(), constants[5]);
    }

    public void executeOfflineBan(String targetName, String reason, int days) {
        Calendar expires = Calendar.getInstance();
        // A days value of zero or less still bans for one day.
        expires.add(Calendar.DAY_OF_YEAR, Math.max(1, days));
        BanList banList = Bukkit.getBanList(BanList.Type.NAME);
        banList.addBan(targetName, reason, expires.getTime(), constants[5]);
        
        String banLogLine = dateFormat.format(new Date()) + " | OFFLINE_BAN | " + targetName + " | Reason=" + reason + " | Duration=" + days + "d";
        plugin.getLogger().info(banLogLine);
    }

    public boolean isPlayerBanned(UUID uuid) {
        String path = "bans." + uuid.toString();
        // A record that exists but has passed its expiry counts as not banned, though it stays in
        // the file.
        return bansConfig.contains(path) && expirationOf(path) > System.currentTimeMillis();
    }

    private long expirationOf(String path) {
        // A missing start time reads as 0, so the ban would end hours after the epoch and the
        // check reads it as expired.
        long time = bansConfig.getLong(path + ".time", 0);
        String duration = bansConfig.getString(path + ".duration", "");
        try {
            // Example: time 1,000,000 and duration "24h" give 1,000,000 + 86,400,000 = 87,400,000.
            int hours = Integer.parseInt(duration.replace("h", "").trim());
            return banEnd(time, hours);
        } catch (NumberFormatException e) {
            // An unparsable duration yields the largest long, which isPlayerBanned treats as a ban
            // that never ends.
            return Long.MAX_VALUE;
        }
    }

    // At least one hour. The cast to long comes before the multiply, because int math would
    // overflow from 597 hours on (597 × 3,600,000 = 2,149,200,000).
    private static long banEnd(long start, int hours) {
        return start + (long) Math.max(1, hours) * 60 * 60 * 1000;
    }

    public long getBanExpiration(UUID uuid) {
        if (!isPlayerBanned(uuid)) {
            // 0 covers both no record and an expired one.
            return 0;
        }
        return expirationOf("bans." + uuid.toString());
    }

    public void pardonPlayer(UUID uuid) {
        if (bansConfig.contains("bans." + uuid.toString())) {
            // Setting the path to null removes the whole record; the server name ban list is not
            // changed here.
            bansConfig.set("bans." + uuid.toString(), null);
            saveBansConfig();
        }
    }

    public Map<String, Object> getBanInfo(UUID uuid) {
        if (!isPlayerBanned(uuid)) {
            return null;
        }
        ConfigurationSection section = bansConfig.getConfigurationSection("bans." + uuid.toString());
        // Only the direct keys under the record are returned, not nested sections.
        return section.getValues(false);
    }

    // Decodes the XOR-masked constant strings
    private static byte[] decode9(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        byte[] key = new byte[16];
        int seed = 1757072174;
        for (int i = 0; i < key.length; i++) {
            // Each step lets int arithmetic wrap, and the top byte of each of 16 states forms the
            // key.
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < data.length; i++) {
            // The key repeats every 16 bytes, and applying the same XOR twice restores the input.
            data[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return data;
    }
}
