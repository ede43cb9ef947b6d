package anticheat;

import com.alpha.ghostac.Main;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.util.BoundingBox;

public class NoClipCheck extends AbstractCheck implements Listener {

    private final Main plugin;
    private static double cachedThreshold;
    // Strings are stored XOR-obfuscated and decoded when the class loads
private static final String[] strings = {
    new String(decryptString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decryptString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decryptString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decryptString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decryptString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decryptString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decryptString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decryptString(""), java.nio.charset.StandardCharsets.UTF_8)
};

    public NoClipCheck(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getCheckName() {
        return strings[0];
    }

    @Override
    public String getCategory() {
        return strings[1];
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!plugin.isAnticheatEnabled() || !plugin.isCheckEnabled(strings[1], strings[2]))
            return;

        Player player = event.getPlayer();
        if (!PlayerStates.isSurvival(player))
            return;

        PlayerData data = plugin.getData(player);
        if (data == null)
            return;

        Location to = event.getTo();
        Location from = event.getFrom();
        if (from.equals(to))
            return;
        if (PlayerStates.inVehicle(player))
            return;
        if (data.isTeleportExempt() || data.isVelocityExempt() || data.getTicksSinceVelocity() < 35 ||
                CombatExemptions.hasRecentMovementExemption(player)) {
            data.decrementPhaseCounter();
            data.decrementBuffer(strings[0], 0.6);
            data.setNoClipLastToOverlap(true);
            return;
        }

        double dy = to.getY() - from.getY();
        double horiz = Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());

        if (Math.abs(dy) > 0.08 && Math.abs(horiz) > 0.8) {
            data.decrementPhaseCounter();
            data.decrementBuffer(strings[0], 0.4);
            data.setNoClipLastToOverlap(true);
            return;
        }

        BoundingBox currentPlayerBox = player.getBoundingBox();
        BoundingBox checkBox = currentPlayerBox.clone().expand(-0.06, -0.06, -0.06);
        boolean endOverlaps = overlapsSolidBlock(checkBox, to);

        if (!endOverlaps) {
            data.setNoClipTrapOrigin(null);
            BoundingBox pathBox = checkBox.clone().shift(to.getX() - from.getX(), to.getY() - from.getY(),
                    to.getZ() - from.getZ());
            data.setNoClipLastToOverlap(overlapsSolidBlock(pathBox, to));
            data.decrementPhaseCounter();
            data.decrementBuffer(strings[0], 0.1);
            return;
        }

        if (!data.isNoClipLastToOverlap() && data.getNoClipTrapOrigin() == null) {
            data.setNoClipTrapOrigin(from.clone());
        }
        Location trapOrigin = data.getNoClipTrapOrigin();
        if (trapOrigin != null && trapOrigin.getWorld() == to.getWorld()) {
            if (trapOrigin.distanceSquared(to) <= 9.0) {
                data.setNoClipLastToOverlap(true);
                data.decrementPhaseCounter();
                data.decrementBuffer(strings[0], 0.6);
                return;
            }
        }

        data.setNoClipLastToOverlap(true);
        data.incrementPhaseCounter();
        if (data.getPhaseCounter() > 6) {
            data.incrementBuffer(strings[0], 1.0);
            if (data.getBuffer(strings[0]) > 7.0) {
                plugin.sendAlert(player, strings[0],
                        String.format(strings[3], data.getPhaseCounter()), event);
                data.setBuffer(strings[0], 2.0);
                event.setTo(from);
            }
        }
    }

    private boolean overlapsSolidBlock(BoundingBox box, Location loc) {
        int minX = (int) Math.floor(box.getMinX());
        int maxX = (int) Math.ceil(box.getMaxX());
        int minY = (int) Math.floor(box.getMinY());
        int maxY = (int) Math.ceil(box.getMaxY());
        int minZ = (int) Math.floor(box.getMinZ());
        int maxZ = (int) Math.ceil(box.getMaxZ());

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Location checkLoc = new Location(loc.getWorld(), x, y, z);
                    org.bukkit.block.Block block = checkLoc.getBlock();

                    if (block.getType().isAir())
                        continue;

                    // Skip server-side collision-free blocks
                    if (isCollisionExempt(block.getType()))
                        continue;

                    try {
                        java.util.Collection<BoundingBox> shapes = block.getCollisionShape().getBoundingBoxes();
                        if (shapes.isEmpty())
                            continue;

                        boolean hasCollision = false;
                        for (BoundingBox shape : shapes) {
                            BoundingBox worldShape = shape.shift(x, y, z);
                            if (box.overlaps(worldShape)) {
                                hasCollision = true;
                                break;
                            }
                        }

                        if (hasCollision)
                            return true;

                    } catch (Throwable t) {
                        // Fallback - treat a solid block as a full cube
                        if (block.getType().isSolid() && !isCollisionExempt(block.getType())) {
                            BoundingBox blockBox = new BoundingBox(x, y, z, x + 1, y + 1, z + 1);
                            if (box.overlaps(blockBox))
                                return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Materials that are never treated as walls: scaffolding and any material
     * whose name contains one of the listed fragments.
     */
    private boolean isCollisionExempt(org.bukkit.Material type) {
        String name = type.name();
        if (type == org.bukkit.Material.SCAFFOLDING ||
                name.contains(strings[4]) ||
                name.contains(strings[5]) ||
                name.contains(strings[6]) ||
                name.contains(strings[7])) {
            return true;
        }
        return false;
    }

    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {
    }

    private static byte[] decryptString(String closing) {
        byte[] data = java.util.Base64.getDecoder().decode(closing);
        int l = data.length;
        byte[] key = new byte[16];
        int rnd = 749738018;
        for (int i = 0; i < 16; i++) {
            rnd = rnd * 1103515245 + 12345;
            key[i] = (byte) (rnd >>> 24);
        }
        for (int i = 0; i < l; i++) {
            data[i] ^= key[i % 16];
        }
        return data;
    }

}
