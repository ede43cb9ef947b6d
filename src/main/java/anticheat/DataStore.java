package anticheat;

import com.alpha.ghostac.Main;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class DataStore {

    private static final Map<String, FileConfiguration> cache = new ConcurrentHashMap<String, FileConfiguration>();
    private final File dataFile;
    private final FileConfiguration config;

    public DataStore(Main plugin) {
        this.dataFile = new File(plugin.getDataFolder(), "data.yml");
        this.config = cache.computeIfAbsent(dataFile.getAbsolutePath(), k -> YamlConfiguration.loadConfiguration(dataFile));
    }

    public FileConfiguration config() {
        return config;
    }

    public synchronized void save(Main main) throws IOException {
        this.config.save(this.dataFile);
    }
}
