package anticheat;

import com.alpha.ghostac.Main;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Steering while gliding. The elytra ignores the movement keys: each glide tick turns the
 * horizontal velocity a tenth of the way toward the look direction and applies the air drag, and
 * lift and firework thrust act along the look direction. The part of the horizontal move that is
 * sideways to the look can therefore only shrink, to at most 0.9 x drag of the last move's
 * sideways part measured against the same look. A glide that keeps or gains sideways speed, tick
 * after tick in open air, is steered by the client (strafing or flying backwards). ElytraCheck and
 * the glide predictions judge speed and height, not this direction.
 */
public final class ElytraCheck2 {

    private static final String NAME = "elytrastrafe";
    private static final String CATEGORY = "movement";

    /** Turn toward the look per tick, and the air drag when the client's profile has none. */
    private static final double STEER = 0.1D;
    private static final double DEFAULT_DRAG = 0.99D;
    /** Slack over the physics bound; Bedrock moves arrive translated and get more. */
    private static final double TOLERANCE = 0.012D;
    private static final double BEDROCK_TOLERANCE = 0.08D;
    /** Buffer and consecutive ticks an alert needs; the buffer left after an alert. */
    private static final double ALERT_BUFFER = 5.0D;
    private static final int ALERT_STREAK = 3;
    private static final double AFTER_ALERT_BUFFER = 2.0D;
    /** Grace after a riptide or a teleport, in milliseconds. */
    private static final long RIPTIDE_GRACE_MS = 1500L;
    private static final long TELEPORT_GRACE_MS = 1000L;
    /** A move longer than this on one axis is not a glide tick. */
    private static final double MAX_AXIS_MOVE = 6.0D;

    /** The last glide move per player; the entry goes with the player's data. */
    private static final Map<PlayerData, Glide> GLIDES = Collections.synchronizedMap(new WeakHashMap<>());

    private ElytraCheck2() {
    }

    /** Last move of a glide: where it ended, its horizontal delta and whether it flew in open air. */
    private static final class Glide {
        World world;
        double toX;
        double toY;
        double toZ;
        double dx;
        double dz;
        boolean openAir;
        int streak;
    }

    /** Judges one gliding move from {@code from} to {@code to}. */
    public static void process(Player player, PlayerData data, Location from, Location to) {
        if (player == null || data == null || from == null || to == null) return;
        World world = to.getWorld();
        if (world == null || !world.equals(from.getWorld())) return;
        Main plugin = Main.getInstance();
        if (plugin == null || !plugin.isCheckEnabled(CATEGORY, NAME)) return;

        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();
        Glide glide = GLIDES.computeIfAbsent(data, key -> new Glide());
        synchronized (glide) {
            boolean sameMove = glide.world == world && glide.toX == to.getX() && glide.toY == to.getY()
                    && glide.toZ == to.getZ();
            if (sameMove) return;
            boolean consecutive = glide.world == world && Math.abs(glide.toX - from.getX()) < 1.0E-6
                    && Math.abs(glide.toY - from.getY()) < 1.0E-6 && Math.abs(glide.toZ - from.getZ()) < 1.0E-6;
            double lastDx = glide.dx;
            double lastDz = glide.dz;
            boolean lastOpenAir = glide.openAir;
            boolean openAir = Math.abs(dx) <= MAX_AXIS_MOVE && Math.abs(dy) <= MAX_AXIS_MOVE
                    && Math.abs(dz) <= MAX_AXIS_MOVE && openAir(data, world, from, to);
            glide.world = world;
            glide.toX = to.getX();
            glide.toY = to.getY();
            glide.toZ = to.getZ();
            glide.dx = dx;
            glide.dz = dz;
            glide.openAir = openAir;

            if (!player.isGliding() || !consecutive || !openAir || !lastOpenAir || exempt(player, data)
                    || Math.abs(to.getPitch()) >= 90.0F) {
                glide.streak = 0;
                data.decrementBuffer(NAME, 0.1D);
                return;
            }
            // Sideways axis of the look this tick ran with; the sign does not matter.
            double yaw = Math.toRadians(to.getYaw());
            double sideX = Math.cos(yaw);
            double sideZ = Math.sin(yaw);
            double lastSide = Math.abs(lastDx * sideX + lastDz * sideZ);
            double side = Math.abs(dx * sideX + dz * sideZ);
            double tolerance = data.isBedrockPlayer() || data.isMobile() ? BEDROCK_TOLERANCE : TOLERANCE;
            double allowed = (1.0D - STEER) * drag(player, data) * lastSide + tolerance;
            double excess = side - allowed;
            if (excess <= 0.0D) {
                glide.streak = 0;
                data.decrementBuffer(NAME, 0.25D);
                return;
            }
            glide.streak++;
            data.incrementBuffer(NAME, 1.0D + Math.min(2.0D, excess * 10.0D));
            if (data.getBuffer(NAME) >= ALERT_BUFFER && glide.streak >= ALERT_STREAK) {
                plugin.sendAlert(player, NAME, String.format(Locale.ROOT,
                        "sideways=%.4f allowed=%.4f last=%.4f ticks=%d", side, allowed, lastSide, glide.streak), null);
                data.setBuffer(NAME, AFTER_ALERT_BUFFER);
            }
        }
    }

    /** Pushes the glide physics does not include: knockback, wind charges, riptide, teleports. */
    private static boolean exempt(Player player, PlayerData data) {
        if (PlayerStates.inVehicle(player) || player.isInWater() || player.isOnGround()) return true;
        return data.isGeyserExempt() || data.isVelocityExempt() || data.isWindChargeExempt()
                || data.isTeleportExempt() || data.isLagSpiking()
                || data.getTimeSinceTeleport() < TELEPORT_GRACE_MS
                || System.currentTimeMillis() - data.getLastRiptideTime() < RIPTIDE_GRACE_MS;
    }

    /** Air drag of the client's physics profile, 0.99 when it names none. */
    private static double drag(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        if (plugin == null || plugin.getProtocolVersionAdapter() == null) return DEFAULT_DRAG;
        ProtocolAdapter.ProtocolProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
        if (profile == null || profile.physics == null || !(profile.physics.elytraDrag > 0.0D)) return DEFAULT_DRAG;
        return profile.physics.elytraDrag;
    }

    /**
     * True when every block the gliding body (0.6 wide and high) could touch on its way from
     * {@code from} to {@code to} is air: no collision, liquid, web or bubble column bent the move.
     */
    private static boolean openAir(PlayerData data, World world, Location from, Location to) {
        LayeredBlockView cache = data.getWorldCache();
        int minX = (int) Math.floor(Math.min(from.getX(), to.getX()) - 0.6D);
        int maxX = (int) Math.floor(Math.max(from.getX(), to.getX()) + 0.6D);
        int minY = (int) Math.floor(Math.min(from.getY(), to.getY()) - 0.3D);
        int maxY = (int) Math.floor(Math.max(from.getY(), to.getY()) + 0.9D);
        int minZ = (int) Math.floor(Math.min(from.getZ(), to.getZ()) - 0.6D);
        int maxZ = (int) Math.floor(Math.max(from.getZ(), to.getZ()) + 0.6D);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Material type = cache != null && cache.isKnown(x, y, z)
                            ? cache.getBlockType(x, y, z) : world.getBlockAt(x, y, z).getType();
                    if (type != Material.AIR && !type.name().endsWith("_AIR")) return false;
                }
            }
        }
        return true;
    }
}
