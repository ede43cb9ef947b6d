package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class InteractListener implements Listener {

    private final Main plugin;
    private final Map<UUID, InteractState> playerStates;

    private static final String[] messages = {    new String(decode56(""), StandardCharsets.UTF_8),    new String(decode56(""), StandardCharsets.UTF_8),    new String(decode56(""), StandardCharsets.UTF_8),    new String(decode56(""), StandardCharsets.UTF_8),    new String(decode56(""), StandardCharsets.UTF_8),    new String(decode56(""), StandardCharsets.UTF_8),    new String(decode56(""), StandardCharsets.UTF_8), new String(decode56(""), StandardCharsets.UTF_8),    new String(decode56(""), StandardCharsets.UTF_8), new String(decode56(""), StandardCharsets.UTF_8), new String(decode56(""), StandardCharsets.UTF_8), new String(decode56(""), StandardCharsets.UTF_8), new String(decode56(""), StandardCharsets.UTF_8), new String(decode56(""), StandardCharsets.UTF_8), new String(decode56(""), StandardCharsets.UTF_8),    new String(decode56(""), StandardCharsets.UTF_8), new String(decode56(""), StandardCharsets.UTF_8), new String(decode56(""), StandardCharsets.UTF_8), new String(decode56(""), StandardCharsets.UTF_8), new String(decode56(""), StandardCharsets.UTF_8), new String(decode56(""), StandardCharsets.UTF_8), new String(decode56(""), StandardCharsets.UTF_8), };

    public InteractListener(Main plugin) {
        this.plugin = plugin;
        this.playerStates = new ConcurrentHashMap<>();
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (!plugin.isCheckEnabled(messages[0], messages[1])) return;
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Player player = event.getPlayer();
        if (player.hasPermission(messages[2])) return;
        PlayerData data = plugin.getData(player);
        if (data == null) return;
        if (data.isMobile() || data.isLagSpiking() || data.isTeleportExempt()) return;

        UUID uuid = player.getUniqueId();
        InteractState state = playerStates.computeIfAbsent(uuid, k -> new InteractState());

        Location blockLoc = event.getClickedBlock() != null ? event.getClickedBlock().getLocation() : null;
        Location playerLoc = player.getLocation();
        if (blockLoc == null) return;

        Material blockType = event.getClickedBlock().getType();
        Material handItem = player.getInventory().getItemInMainHand().getType();

        if (isSpecialBlock(blockType) || blockType == Material.AIR) {
            if (!LocationWorlds.sameWorld(playerLoc, blockLoc)) return;
            double dist = playerLoc.distance(blockLoc);
            if (dist > Double.longBitsToDouble(0x741ca1e5e03b8f52L ^ 0x340aa1e5e03b8f52L)) {
                data.incrementBuffer(messages[3], Double.longBitsToDouble(0x14c421751ac393c3L ^ 0x54c021751ac393c3L));
                data.registerSignal(messages[4], Double.longBitsToDouble(0xed0e5088bbe7bfa4L ^ 0xad0a5088bbe7bfa4L), System.currentTimeMillis());
                if (data.getBuffer(messages[3]) > Double.longBitsToDouble(0xd6b8444eea7fc06aL ^ 0x96aa444eea7fc06aL)) {
                    plugin.sendAlert(player, messages[3], String.format(messages[5], dist, blockType.name()), event);
                    data.setBuffer(messages[3], Double.longBitsToDouble(0x8241afd40868b439L ^ 0xc241afd40868b439L));
                }
            }
        }
        if (isFullSolid(blockType)) if (!isUsableItem(handItem)) {
            Location targetLoc = blockLoc.clone().add(0, 1, 0); if (!hasSolidNear(targetLoc) && !isPathClear(playerLoc, targetLoc)) {
                data.incrementBuffer(messages[3], Double.longBitsToDouble(0x6a10bd364136c188L ^ 0x2a1124afd8af5812L)); if (data.getBuffer(messages[3]) > Double.longBitsToDouble(0x9d7f86f11526a18aL ^ 0xdd7386f11526a18aL)) {
                    plugin.sendAlert(player, messages[3], String.format(messages[6], blockType.name()), event);    data.setBuffer(messages[3], Double.longBitsToDouble(0xb22b93ba3e0a2105L ^ 0x8dd393ba3e0a2105L));
                }
            }
        }
        state.setLastInteractTime(System.currentTimeMillis());
        state.setLastBlockType(blockType);
    }

    private boolean isSpecialBlock(Material type) {
        String name = type.name(); return name.contains(messages[7]) || name.contains(messages[8]) || name.contains(messages[9]);
    }

    private boolean isFullSolid(Material type) {
        return type.isSolid() && type.isOccluding() && !type.name().contains(messages[10]) && !type.name().contains(messages[11]) && !type.name().contains(messages[12]) && !type.name().contains(messages[13]) && !type.name().contains(messages[14]);
    }

    private boolean isUsableItem(Material item) {
        String name = item.name(); return name.contains(messages[15]) || name.contains(messages[16]) || name.contains(messages[17]) || name.contains(messages[18]) || name.contains(messages[19]) || name.contains(messages[20]) || name.contains(messages[21]);
    }

    private boolean hasSolidNear(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        for (double x = Double.longBitsToDouble(0x999d4a5cdc9964b5L ^ 0x264e796fefaa5786L); x <= Double.longBitsToDouble(0xa332e259152170a2L ^ 0x9ce1d16a26124391L); x += Double.longBitsToDouble(0xdb072bcac26213b3L ^ 0xe4d418f9f1512080L)) {
            for (double z = Double.longBitsToDouble(0x37a72d4dfc59e98bL ^ 0x88741e7ecf6adab8L); z <= Double.longBitsToDouble(0xae5d2bda78d0b2f5L ^ 0x918e18e94be381c6L); z += Double.longBitsToDouble(0x73ba2d114864944eL ^ 0x4c691e227b57a77dL)) {
                Location check = loc.clone().add(x, 0, z); Material type = MaterialCache.getInstance().getBlock(check); if (type.isSolid()) return true;
            }
        } return false;
    }

    private boolean isPathClear(Location from, Location to) {
        if (!LocationWorlds.sameWorld(from, to)) return false; double distance = from.distance(to); int steps = (int) (distance * Double.longBitsToDouble(0x7ce45093a6b3769cL ^ 0x3cf05093a6b3769cL)); for (int i = 0; i <= steps; i++) {
            double fraction = (double) i / (double) steps; double x = from.getX() + (to.getX() - from.getX()) * fraction; double y = from.getY() + (to.getY() - from.getY()) * fraction; double z = from.getZ() + (to.getZ() - from.getZ()) * fraction; Location check = new Location(from.getWorld(), x, y, z); Material type = MaterialCache.getInstance().getBlock(check); if (type.isSolid() && !type.name().contains(messages[10])) return false;
        } return true;
    }

    public void cleanup(UUID uuid) {
        if (uuid == null) return; playerStates.remove(uuid);
    }

    private static class InteractState {
        private long lastInteractTime = 0L;
        private Material lastBlockType = Material.AIR; public InteractState() {}
        public long getLastInteractTime() { return lastInteractTime; }
        public void setLastInteractTime(long time) { this.lastInteractTime = time; }
        public Material getLastBlockType() { return lastBlockType; }
        public void setLastBlockType(Material type) { this.lastBlockType = type; }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        cleanup(event.getPlayer().getUniqueId());
    }

        // XORs the Base64-decoded bytes with a 16-byte key produced by a linear congruential generator.
        private static byte[] decode56(String input) {
            byte[] encoded = java.util.Base64.getDecoder().decode(input);

            int keySeed = 1447008142;
            byte[] decodedKey = new byte[0x00000010];
            for (int i = 0; i < 16; i++) {
                keySeed = keySeed * 1103515245 + 12345;
                decodedKey[i] = (byte) (keySeed >>> 0x00000018);
            }
            for (int i = 0; i < encoded.length; i++) {
                encoded[i] ^= decodedKey[i % 0x00000010];
            }
            return encoded;
        }
}
