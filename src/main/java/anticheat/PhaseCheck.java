package anticheat;

import java.util.Locale;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Phase: a move is resolved axis by axis, vertical first and then the two horizontal axes, and a
 * full solid block on the way stops it. A move whose every vanilla order (Y, X, Z or Y, Z, X) runs
 * the body through a full block that the client could see went through the block, not around it.
 * Being stuck inside blocks is NoClipCheck's and MovementSimulationCheck's part; this one catches
 * the clip through a wall or floor that ends in free space.
 */
public final class PhaseCheck extends Check {

    private static final String NAME = "Clip";
    private static final String CATEGORY = "movement";
    /** Half the player's width and the margin the body box is shrunk by on every side. */
    private static final double HALF_WIDTH = 0.3;
    private static final double MARGIN = 0.1;
    /** Tallest body that is judged (a sneaking player); lower poses use their own height. */
    private static final double MAX_HEIGHT = 1.5;
    /** Distance between the sampled body positions along each axis. */
    private static final double STEP = 0.1;
    private static final double ALERT_BUFFER = 2.0;

    public PhaseCheck(PlayerData data) {
        super(data);
    }

    @Override public String name() { return NAME; }
    @Override public String category() { return CATEGORY; }
    @Override public EvidenceLevel evidence() { return EvidenceLevel.HARD; }

    @Override
    public void onPostPrediction(PredictionResult ctx) {
        if (ctx == null || data == null || plugin() == null || ctx.input() == null) return;
        Player player = player();
        if (player == null || !player.isOnline()) return;
        if (PlayerStates.gameMode(player) == GameMode.SPECTATOR || PlayerStates.inVehicle(player)
                || data.isGeyserExempt()) {
            data.decrementBuffer(NAME, 0.02);
            return;
        }
        if (data.isMovementExempt() || data.isTeleportExempt() || data.isTeleportSettling() || data.hasSetbackPending()
                || data.isLagSpiking() || data.isInPostIdleResume() || data.getTimeSinceTeleport() < 1000L) {
            data.decrementBuffer(NAME, 0.02);
            return;
        }
        World world = player.getWorld();
        if (world == null) return;
        double dx = ctx.clientDx();
        double dy = ctx.clientDy();
        double dz = ctx.clientDz();
        if (Math.abs(dx) + Math.abs(dy) + Math.abs(dz) < 0.05) {
            data.decrementBuffer(NAME, 0.02);
            return;
        }
        double toX = ctx.input().x();
        double toY = ctx.input().y();
        double toZ = ctx.input().z();
        double fromX = toX - dx;
        double fromY = toY - dy;
        double fromZ = toZ - dz;
        double height = Math.min(MAX_HEIGHT, player.getHeight());
        LayeredBlockView view = data.getWorldCache();
        // A start that already overlaps a block is being pushed out, not clipping.
        if (blocked(world, view, fromX, fromY, fromZ, height)) return;

        // Y first, then X and Z in either order.
        double[] xFirst = sweep(world, view, fromX, fromY, fromZ, new double[]{0, dy, 0, dx, 0, 0, 0, 0, dz}, height);
        if (xFirst == null) {
            data.decrementBuffer(NAME, 0.02);
            return;
        }
        double[] zFirst = sweep(world, view, fromX, fromY, fromZ, new double[]{0, dy, 0, 0, 0, dz, dx, 0, 0}, height);
        if (zFirst == null) {
            data.decrementBuffer(NAME, 0.02);
            return;
        }
        data.incrementBuffer(NAME, 1.0);
        if (data.getBuffer(NAME) >= ALERT_BUFFER) {
            plugin().sendAlert(player, NAME, String.format(Locale.ROOT,
                    "moved %.3f %.3f %.3f through %s at %d %d %d", dx, dy, dz,
                    typeAt(world, view, (int) xFirst[0], (int) xFirst[1], (int) xFirst[2]).name().toLowerCase(Locale.ROOT),
                    (int) xFirst[0], (int) xFirst[1], (int) xFirst[2]), null);
            data.setBuffer(NAME, 0.5);
        }
    }

    /**
     * Moves the body from the start along the given segments (three x, y, z steps) and returns the
     * first full block it runs into as {x, y, z}, or null when the whole path is free.
     */
    private static double[] sweep(World world, LayeredBlockView view, double x, double y, double z,
                                  double[] segments, double height) {
        for (int s = 0; s < segments.length; s += 3) {
            double sx = segments[s];
            double sy = segments[s + 1];
            double sz = segments[s + 2];
            double length = Math.abs(sx) + Math.abs(sy) + Math.abs(sz);
            int steps = (int) Math.ceil(length / STEP);
            for (int i = 1; i <= steps; i++) {
                double f = (double) i / steps;
                double[] hit = firstBlock(world, view, x + sx * f, y + sy * f, z + sz * f, height);
                if (hit != null) return hit;
            }
            x += sx;
            y += sy;
            z += sz;
        }
        return null;
    }

    private static boolean blocked(World world, LayeredBlockView view, double x, double y, double z, double height) {
        return firstBlock(world, view, x, y, z, height) != null;
    }

    /** The first full block that the shrunk body box at the given feet position overlaps, or null. */
    private static double[] firstBlock(World world, LayeredBlockView view, double x, double y, double z, double height) {
        double half = HALF_WIDTH - MARGIN;
        int minX = (int) Math.floor(x - half);
        int maxX = (int) Math.floor(x + half);
        int minY = (int) Math.floor(y + MARGIN);
        int maxY = (int) Math.floor(y + height - MARGIN);
        int minZ = (int) Math.floor(z - half);
        int maxZ = (int) Math.floor(z + half);
        for (int bx = minX; bx <= maxX; bx++) {
            for (int bz = minZ; bz <= maxZ; bz++) {
                if (!world.isChunkLoaded(bx >> 4, bz >> 4)) continue;
                for (int by = minY; by <= maxY; by++) {
                    if (isFullBlock(world, view, bx, by, bz)) return new double[]{bx, by, bz};
                }
            }
        }
        return null;
    }

    /** A full solid cube as the client sees it. */
    private static boolean isFullBlock(World world, LayeredBlockView view, int x, int y, int z) {
        Material type = typeAt(world, view, x, y, z);
        return type.isSolid() && type.isOccluding();
    }

    /**
     * The block type as the client sees it: the player's block view where it knows the block (it
     * holds the client's pending changes), the server's block elsewhere.
     */
    private static Material typeAt(World world, LayeredBlockView view, int x, int y, int z) {
        Material type = view != null && view.hasKnownData() && view.isKnown(x, y, z)
                ? view.getBlockType(x, y, z)
                : world.getBlockAt(x, y, z).getType();
        return type == null ? Material.AIR : type;
    }
}
