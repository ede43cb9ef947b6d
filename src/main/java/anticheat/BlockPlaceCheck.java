package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Set;
import org.bukkit.Material;
import org.bukkit.event.Listener;

public final class BlockPlaceCheck implements Listener {

    private static final long TIME_WINDOW_MS = 350L;

    private final Main plugin;

    private static final Set<Material> SOLID_MATERIALS;

    // Decoded once when the class is loaded
    private static final String[] encryptedStrings = 
{new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8), 
new String(decryptBytes(""), StandardCharsets.UTF_8), new String(decryptBytes(""), StandardCharsets.UTF_8)};

    static {
        SOLID_MATERIALS = EnumSet.of(Material.COBWEB);
    }

    public BlockPlaceCheck(Main plugin) {
        this.plugin = plugin;
    }

}
