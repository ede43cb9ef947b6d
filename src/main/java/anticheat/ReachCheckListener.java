package anticheat;

import com.alpha.ghostac.Main;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.util.BlockIterator;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class ReachCheckListener implements Listener {

    private static final String[] strings = new String[]{
            new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8),
            new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8),
            new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8),
            new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8),
            new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8),
            new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8),
            new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8),
            new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8),
            new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8),
            new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8),
            new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8),
            new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8),
            new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8),
            new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8),
            new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8),
            new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8),
            new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8),
            new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8),
            new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8),
            new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8),
            new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8),
            new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8),
            new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8),
            new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8),
            new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8),
            new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8),
            new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8),
            new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8),
            new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8),
            new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8),
            new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8), new String(ReachCheckListener.decrypt(""), StandardCharsets.UTF_8)};

    private final Main plugin;
    private final Map<UUID, InteractionTracker> trackers = new ConcurrentHashMap<>();

    private static double spareValue;

    private static final Method interactionPointMethod;

    static {
        interactionPointMethod = lookupInteractionPointMethod();
    }

    public ReachCheckListener(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerInteract(final PlayerInteractEvent event) {
        if (!this.plugin.isAnticheatEnabled()) {
            return;
        }
        if (!this.plugin.isCheckEnabled(strings[0], strings[1])) {
            return;
        }
        final Player player = event.getPlayer();
        if (!PlayerStates.isSurvival(player)) {
            return;
        }
        final PlayerData data = this.plugin.getData(player);
        if (data == null) {
            return;
        }
        if (PlayerStates.inVehicle(player)) {
            return;
        }
        if (data.isTeleportExempt()) {
            return;
        }
        if (data.getTimeSinceTeleport() < 1000L) {
            return;
        }
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK && event.getAction() != Action.LEFT_CLICK_BLOCK) {
            return;
        }
        final Block block = event.getClickedBlock();
        final BlockFace blockFace = event.getBlockFace();
        if (block == null || blockFace == null) {
            return;
        }
        final long now = System.currentTimeMillis();
        data.setLastBlockInteractionTime(now);
        final InteractionTracker tracker = this.trackers.computeIfAbsent(player.getUniqueId(), id -> new ReachCheckListener.InteractionTracker());
        final Location eye = player.getEyeLocation();
        final Location targetPoint = this.getTargetPoint(block, blockFace);
        final double distance = this.distanceToBlock(eye, block);
        if (!data.isBedrockPlayer() && data.getPing() <= 400) {
            this.checkBlockHit(player, tracker, event, block, blockFace, eye);
        }
        if (distance < 1.5) {
            return;
        }
        if (distance > 8.0) {
            tracker.decayReach();
            tracker.decayRay();
            return;
        }
        final int ping = data.getPing();
        if (ping > 300) {
            return;
        }
        final boolean repeatedHeldInput = tracker.isRepeated(block, blockFace, now);
        tracker.record(block, blockFace, now);

        // Clicked through a wall: flag when the block in front of the clicked face is solid.
        if (!this.hasClearLineOfSight(player, block, targetPoint)) {
            final Block faceBlock = block.getRelative(blockFace);
            if (!repeatedHeldInput && this.isGhostBlock(faceBlock)) {
                tracker.recordGhostViolation();
                if (tracker.getGhostViolations() >= 2) {
                    this.plugin.sendAlert(player, strings[2], String.format(strings[3], block.getType(), faceBlock.getType()), null);
                    tracker.decayGhost();
                }
            }
        } else {
            tracker.decayGhost();
        }

        // Allowed reach grows with ping, ping jitter, mobile clients and sneaking.
        double maxReach = 4.8 + (ping > 150 ? 0.15 : 0.0) + (ping > 250 ? 0.15 : 0.0);
        if (data.getPingVariance() > 50.0) {
            maxReach += 0.12;
        }
        if (data.isMobile()) {
            maxReach += 0.45;
        }
        if (player.isSneaking()) {
            maxReach += 0.12;
        }
        if (distance > maxReach + 0.45) {
            tracker.recordReachViolation();
            if (tracker.getReachViolations() >= 6) {
                this.plugin.sendAlert(player, strings[4], String.format(strings[5], distance, maxReach, distance - maxReach), null);
                tracker.decayReach();
            }
        } else {
            tracker.decayReach();
        }

        final boolean safeFace = blockFace == BlockFace.UP || blockFace == BlockFace.DOWN;
        final boolean lenientShape = this.isSimpleBlock(block.getType()) || this.isSeeThrough(block.getType())
                || this.isShapedBlock(block.getType()) || this.hasReducedShape(block);
        final boolean containerSideInteraction = this.isSmallInteractable(block.getType()) && distance <= 4.9;
        if (!repeatedHeldInput && !safeFace && !lenientShape && !this.isRayBlocked(player, block, distance)
                && !containerSideInteraction && distance > 3.35 && !data.isMobile() && data.getPingVariance() < 70.0) {
            tracker.recordRayViolation();
            if (tracker.getRayViolations() >= 4) {
                this.plugin.sendAlert(player, strings[2], String.format(strings[6], block.getType(), blockFace), null);
                tracker.decayRay();
            }
            return;
        }
        tracker.decayRay();
    }

    private void checkBlockHit(Player player, InteractionTracker tracker, PlayerInteractEvent event, Block block, BlockFace face, Location eye) {
        if (!this.isContainer(block.getType())) {
            return;
        }

        Location interactionPoint = ReachCheckListener.getInteractionPoint(event);
        if (interactionPoint == null || !LocationWorlds.sameWorld(eye, interactionPoint)) {
            return;
        }
        BoundingBox boundingBox = block.getBoundingBox();
        boolean offFace = !this.isPointOnFace(boundingBox, face, interactionPoint);
        boolean blocked = !offFace && this.hasObstruction(player, block, eye, interactionPoint);
        if (!offFace && !blocked) {
            tracker.decayHit();
        } else {
            tracker.recordHitViolation();
            if (tracker.getHitViolations() >= 2) {
                String reason = offFace ? strings[8] : strings[9];
                this.plugin.sendAlert(player, strings[2], String.format(strings[7], reason, block.getType(), face), null);
                tracker.decayHit();
            }
        }
    }

    private static Method lookupInteractionPointMethod() {
        try {
            return PlayerInteractEvent.class.getMethod(strings[10]);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Location getInteractionPoint(PlayerInteractEvent event) {
        if (interactionPointMethod == null) {
            return null;
        }
        try {
            Object value = interactionPointMethod.invoke(event);
            return value instanceof Location
                    ? (Location) value
                    : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private boolean isPointOnFace(BoundingBox box, BlockFace face, Location p) {
        double tol = 0.03;
        double px = p.getX();
        double py = p.getY();
        double pz = p.getZ();
        if (px < box.getMinX() - tol || px > box.getMaxX() + tol || py < box.getMinY() - tol
                || py > box.getMaxY() + tol || pz < box.getMinZ() - tol || pz > box.getMaxZ() + tol) {
            return false;
        }
        switch (face) {
            case UP:
                return Math.abs(py - box.getMaxY()) <= tol;
            case DOWN:
                return Math.abs(py - box.getMinY()) <= tol;
            case NORTH:
                return Math.abs(pz - box.getMinZ()) <= tol;
            case SOUTH:
                return Math.abs(pz - box.getMaxZ()) <= tol;
            case WEST:
                return Math.abs(px - box.getMinX()) <= tol;
            case EAST:
                return Math.abs(px - box.getMaxX()) <= tol;
            default:
                return true;
        }
    }

    private boolean hasObstruction(Player player, Block target, Location eye, Location point) {
        Vector toPoint = point.toVector().subtract(eye.toVector());
        double length = toPoint.length();
        if (length < 0.2) {
            return false;
        }
        toPoint.multiply(1.0 / length);
        try {
            BlockIterator iterator = new BlockIterator(player.getWorld(), eye.toVector(), toPoint, 0.0, (int) Math.ceil(length) + 1);
            while (iterator.hasNext()) {
                Block block = iterator.next();
                if (block.equals(target)) {
                    return false;
                }
                Material type = block.getType();
                if (type.isOccluding() && type.isSolid()) {
                    return true;
                }
            }
        } catch (IllegalStateException ignored) {
            return false;
        }
        return false;
    }

    private boolean isContainer(Material material) {
        switch (material) {
            case CHEST:
            case TRAPPED_CHEST:
            case ENDER_CHEST:
            case BARREL:
            case FURNACE:
            case BLAST_FURNACE:
            case SMOKER:
            case DISPENSER:
            case DROPPER:
                return true;
            default:
                return material.name().endsWith(strings[11]);
        }
    }

    private boolean hasClearLineOfSight(Player player, Block block, Location targetPoint) {
        Location eyeLoc = player.getEyeLocation();
        if (!LocationWorlds.sameWorld(eyeLoc, targetPoint)) {
            return false;
        }

        Vector vector = targetPoint.toVector().subtract(eyeLoc.toVector()).normalize();
        Vector direction = vector;
        double distance = eyeLoc.distance(targetPoint);

        try {
            BlockIterator iterator = new BlockIterator(player.getWorld(), eyeLoc.toVector(), direction, 0.0, (int) Math.ceil(distance));
            while (iterator.hasNext()) {
                Block block1 = iterator.next();
                Block b = block1;
                if (b.equals(block)) {
                    return true;
                }
                if (b.getType().isSolid() && !this.isSeeThrough(b.getType())) {
                    return false;
                }
            }
        } catch (IllegalStateException ignored) {
            return true;
        }
        return true;
    }

    private boolean isRayBlocked(Player player, Block block, double maxDistance) {
        Location eye = player.getEyeLocation();
        Vector direction = eye.getDirection().normalize();

        BoundingBox box = block.getBoundingBox().expand(0.03);

        Vector vector = eye.toVector();
        double min = 6.0;

        return box.rayTrace(vector, direction, Math.min(min, maxDistance + 0.25)) != null;
    }

    private Location getTargetPoint(Block block, BlockFace face) {
        Location base = block.getLocation().add(0.5, 0.5, 0.5);

        if (face == null) {
            return base;
        }

        return base.add(face.getModX() * 0.5, face.getModY() * 0.5, face.getModZ() * 0.5);
    }

    private double distanceToBlock(Location eye, Block block) {
        BoundingBox box = block.getBoundingBox().expand(0.03);
        Vector point = eye.toVector();
        double x = this.clamp(point.getX(), box.getMinX(), box.getMaxX());
        double y = this.clamp(point.getY(), box.getMinY(), box.getMaxY());
        double z = this.clamp(point.getZ(), box.getMinZ(), box.getMaxZ());
        return point.distance(new Vector(x, y, z));
    }

    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private boolean isGhostBlock(Block block) {
        if (block == null || this.isSeeThrough(block.getType())) {
            return false;
        }

        String name = block.getType().name();
        return !name.contains(strings[12]) && !name.contains(strings[13])
                && !name.contains(strings[14]) && !name.contains(strings[15])
                && !name.contains(strings[16]) && !name.contains(strings[17])
                && !name.contains(strings[18]) && !name.contains(strings[19])
                && !name.contains(strings[20])
                && block.getType().isSolid() && block.getType().isOccluding();
    }

    private boolean isSeeThrough(Material material) {
        if (material == Material.AIR
                || material == Material.WATER
                || material == Material.LAVA
                || material == Material.GLASS) {
            return true;
        }

        String name = material.name();
        return name.contains(strings[21]) || name.contains(strings[22])
                || name.contains(strings[23]) || name.contains(strings[24])
                || name.contains(strings[25]) || name.contains(strings[26])
                || name.contains(strings[27]) || name.contains(strings[28])
                || material == Material.FERN || material == Material.LARGE_FERN
                || name.contains(strings[29]) || this.isShapedBlock(material) || name.contains(strings[30])
                || material == Material.SNOW
                || name.contains(strings[16]) || name.contains(strings[31])
                || name.contains(strings[12]) || name.contains(strings[13])
                || name.contains(strings[14]) || name.contains(strings[15])
                || name.contains(strings[18]) || name.contains(strings[19])
                || name.contains(strings[32]) || name.contains(strings[33])
                || name.contains(strings[34]);
    }

    private boolean isShapedBlock(Material material) {
        if (material == null) {
            return false;
        }

        String name = material.name();
        return name.contains(strings[35]) || name.contains(strings[36]) || name.contains(strings[37])
                || name.contains(strings[38]) || name.contains(strings[39]) || name.contains(strings[40])
                || name.contains(strings[41]) || name.contains(strings[42]) || name.contains(strings[43])
                || name.contains(strings[44]) || name.contains(strings[45]) || name.contains(strings[46])
                || name.contains(strings[47]) || name.contains(strings[48]) || name.contains(strings[49])
                || name.contains(strings[50]) || name.contains(strings[29]) || name.contains(strings[51])
                || name.contains(strings[52]) || name.contains(strings[53]) || name.contains(strings[54])
                || name.contains(strings[55]) || name.contains(strings[56]) || name.contains(strings[57])
                || name.contains(strings[58]) || name.contains(strings[59]) || name.contains(strings[60])
                || name.contains(strings[61]) || name.contains(strings[62]) || name.contains(strings[63])
                || name.contains(strings[64]) || name.contains(strings[65]) || name.contains(strings[66])
                || name.contains(strings[67]) || name.contains(strings[68]) || name.contains(strings[69])
                || name.contains(strings[70]) || name.contains(strings[71]) || name.contains(strings[72])
                || name.contains(strings[27]) || name.contains(strings[73]) || name.contains(strings[30])
                || name.contains(strings[74]) || name.contains(strings[75]) || name.contains(strings[76])
                || name.contains(strings[77]) || name.contains(strings[78]) || name.contains(strings[79])
                || name.contains(strings[80]) || name.contains(strings[81]) || name.contains(strings[82])
                || name.contains(strings[83]) || name.contains(strings[84]) || name.contains(strings[85])
                || name.contains(strings[86]) || name.contains(strings[87]) || name.contains(strings[88])
                || name.contains(strings[89]) || name.contains(strings[90]) || name.contains(strings[91])
                || name.contains(strings[92]) || name.contains(strings[93]) || name.contains(strings[94]);
    }

    private boolean hasReducedShape(Block block) {
        if (block == null) return true;

        Material material = block.getType();
        if (material == null || material.isAir()) return true;

        try {
            if (!material.isOccluding()) return true;
        } catch (Throwable ignored) {
        }
        try {
            if (!material.isSolid()) return true;
        } catch (Throwable ignored) {
        }

        try {
            // Some blocks have non-full bounding boxes (panes, carpets, etc.)
            BoundingBox box = block.getBoundingBox();
            if (box != null) {
                if (box.getWidthX() < 0.95)
                    return true;
                if (box.getWidthZ() < 0.95)
                    return true;
                if (box.getHeight() < 0.95)
                    return true;
            }
        } catch (Throwable ignored) {
        }

        String name = material.name();
        return name.contains(strings[16]) || name.contains(strings[17]) || name.contains(strings[12])
                || name.contains(strings[13]) || name.contains(strings[18]) || name.contains(strings[31])
                || name.contains(strings[32]) || name.contains(strings[15]) || name.contains(strings[14])
                || name.contains(strings[19]) || name.contains(strings[33]) || name.contains(strings[34])
                || name.contains(strings[95]) || name.contains(strings[96]) || name.contains(strings[97])
                || name.contains(strings[98]) || name.contains(strings[99]) || name.contains(strings[100])
                || name.contains(strings[101]) || name.contains(strings[102]) || name.contains(strings[103])
                || name.contains(strings[104]) || name.contains(strings[14])
                || this.isShapedBlock(material);
    }

    private boolean isSimpleBlock(Material material) {
        String name = material.name();
        return name.contains(strings[105]) || name.contains(strings[23]) || name.contains(strings[25])
                || name.contains(strings[26]) || name.contains(strings[22]) || name.contains(strings[106])
                || name.contains(strings[107]) || name.contains(strings[108]) || name.contains(strings[109])
                || name.contains(strings[11]) || name.contains(strings[110]) || name.contains(strings[111])
                || name.contains(strings[112]) || this.isShapedBlock(material);
    }

    private boolean isSmallInteractable(Material material) {
        String name = material.name();
        return name.contains(strings[11]) || name.contains(strings[109]) || name.contains(strings[113])
                || name.contains(strings[114]) || name.contains(strings[115]) || name.contains(strings[116])
                || name.contains(strings[117]);
    }

    public void cleanup(UUID playerId) {
        this.trackers.remove(playerId);
    }

    // XORs the decoded bytes with a 16-byte keystream from a linear congruential generator.
    private static byte[] decrypt(String s) {
        byte[] bytes = Base64.getDecoder().decode(s);
        int len = bytes.length;
        byte[] key = new byte[16];
        int seed = 426710718;
        for (int k = 0; k < 16; k++) {
            seed = seed * 0x41C64E6D + 0x3039;
            key[k] = (byte) (seed >>> 24);
        }
        for (int k = 0; k < len; k++) {
            bytes[k] = (byte) (bytes[k] ^ key[k % 16]);
        }
        return bytes;
    }

    private static class InteractionTracker {
        private int ghostViolations = 0;
        private int reachViolations = 0;
        private int rayViolations = 0;
        private int hitViolations = 0;
        private String worldName = "";
        private int lastX = 0;
        private int lastY = 0;
        private int lastZ = 0;
        private BlockFace lastFace = null;
        private long lastTime = 0L;

        // Same block face clicked again within 250 ms counts as held input.
        boolean isRepeated(Block block, BlockFace face, long now) {
            String blockWorld = block.getWorld().getName();
            return (now - lastTime < 250L)
                    && lastX == block.getX()
                    && lastY == block.getY()
                    && lastZ == block.getZ()
                    && lastFace == face
                    && worldName.equals(blockWorld);
        }

        void record(Block block, BlockFace face, long now) {
            worldName = block.getWorld().getName();
            lastX = block.getX();
            lastY = block.getY();
            lastZ = block.getZ();
            lastFace = face;
            lastTime = now;
        }

        void recordGhostViolation() {
            this.ghostViolations++;
        }

        int getGhostViolations() {
            return this.ghostViolations;
        }

        void decayGhost() {
            if (this.ghostViolations > 0) {
                this.ghostViolations--;
            }
        }

        void recordReachViolation() {
            this.reachViolations++;
        }

        int getReachViolations() {
            return this.reachViolations;
        }

        void decayReach() {
            if (this.reachViolations > 0) {
                this.reachViolations--;
            }
        }

        void recordHitViolation() {
            this.hitViolations++;
        }

        int getHitViolations() {
            return this.hitViolations;
        }

        void decayHit() {
            if (this.hitViolations > 0) {
                this.hitViolations--;
            }
        }

        void recordRayViolation() {
            this.rayViolations++;
        }

        int getRayViolations() {
            return this.rayViolations;
        }

        void decayRay() {
            if (this.rayViolations > 0) {
                this.rayViolations--;
            }
        }
    }
}
