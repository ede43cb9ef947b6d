package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class BoatMovementCheck extends Check {
    private static final String bufferKey =
        new String(decryptString(""), StandardCharsets.UTF_8);
    private static final String uncertaintyKey =
        new String(decryptString(""), StandardCharsets.UTF_8);

    private static double thresholdOne;
    private static double thresholdTwo;
    private static double thresholdThree;
    private static double thresholdFour;
    private static double thresholdFive;
    private static double thresholdSix;
    private static double thresholdSeven;
    private static double thresholdEight;
    private static double thresholdNine;
    private static double thresholdTen;
    private static double thresholdEleven;
    private static double thresholdTwelve;

    private static final int minSimTicks = 6;
    private static final long teleportGraceMillis = 400L;
    private static final int minVelocityTicks = 10;

    private static final String[] strings = new String[] {
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8)
    };

    public BoatMovementCheck(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return strings[0];
    }

    @Override
    public String category() {
        return strings[1];
    }

    @Override
    public EvidenceLevel evidence() {
        return EvidenceLevel.HARD;
    }

    @Override
    public void onPostPrediction(PredictionResult ctx) {
        if (ctx == null || this.data == null || plugin() == null) {
            return;
        }
        if (!plugin().isCheckEnabled(strings[1], strings[0])) {
            return;
        }
        if (!MovementHeuristics.simulationAllowed(plugin())) {
            return;
        }
        Player player = player();
        if (player == null || !player.isOnline()) {
            return;
        }
        Entity veh = PlayerStates.vehicle(player);
        if (!(veh instanceof Boat)) {
            this.data.decrementBuffer(strings[2], 0.6D);
            return;
        }
        Boat boat = (Boat) veh;
        if (ctx.beforeRef() == null || ctx.afterRef() == null) {
            if (PlayerStates.isCreativeOrSpectator(player)) {
                this.data.decrementBuffer(strings[2], 0.5D);
                return;
            }
            if (this.data.isMovementExempt()) {
                this.data.decrementBuffer(strings[2], 0.4D);
                return;
            }
            if (this.data.isVelocityExempt()) {
                this.data.decrementBuffer(strings[2], 0.4D);
                return;
            }
            if (this.data.isLagSpiking() || this.data.isMobile()) {
                this.data.decrementBuffer(strings[2], 0.4D);
                return;
            }
            if (this.data.getTimeSinceTeleport() < teleportGraceMillis) {
                this.data.decrementBuffer(strings[2], 0.4D);
                return;
            }
            if (this.data.getTicksSinceVelocity() < minVelocityTicks) {
                this.data.decrementBuffer(strings[2], 0.4D);
                return;
            }
            if (this.data.getSimTicks() < minSimTicks) {
                this.data.decrementBuffer(strings[2], 0.4D);
                return;
            }
            double u = Math.max(0.06D, this.data.getBuffer(strings[3]));
            if (this.data.uncertainty() != null) {
                u = Math.max(u, this.data.uncertainty().vertical());
            }
            double margin = resolveMargin(u);
            double excess = resolveExcess(ctx.offsetY(), u, margin);
            if (excess <= 0.0D) {
                this.data.decrementBuffer(strings[2], 0.5D);
                return;
            }
            double penalty = 0.5D + Math.min(1.6D, excess * 4.0D);
            this.data.incrementBuffer(strings[2], penalty);
            double score = this.data.getBuffer(strings[2]);
            if (score >= 3.0D) {
                plugin().sendAlert(player, strings[0], String.format(strings[4], ctx.offsetY(), u), null);
                this.data.setBuffer(strings[2], 0.8D);
                if (plugin().isRollbackEnabled()) {
                    ejectAndSetback(player, boat, player.getLocation());
                }
            }
            return;
        }
        org.bukkit.Location from = new org.bukkit.Location(player.getWorld(),
                ctx.beforeRef().x, ctx.beforeRef().y, ctx.beforeRef().z);
        org.bukkit.Location to =
                new org.bukkit.Location(player.getWorld(), ctx.afterRef().x, ctx.afterRef().y, ctx.afterRef().z);
        checkVehicleMove(player, boat, from, to);
    }

    public void checkVehicleMove(Player player, Boat boat, org.bukkit.Location from, org.bukkit.Location to) {
        if (player == null || boat == null || from == null || to == null) {
            return;
        }
        if (this.data == null || plugin() == null) {
            return;
        }
        if (!plugin().isCheckEnabled(strings[1], strings[0])) {
            return;
        }
        if (PlayerStates.isCreativeOrSpectator(player)) {
            this.data.decrementBuffer(strings[2], 0.5D);
            return;
        }
        if (this.data.isMovementExempt()) {
            this.data.decrementBuffer(strings[2], 0.4D);
            return;
        }
        if (this.data.isVelocityExempt()) {
            this.data.decrementBuffer(strings[2], 0.4D);
            return;
        }
        if (this.data.isLagSpiking() || this.data.isMobile()) {
            this.data.decrementBuffer(strings[2], 0.4D);
            return;
        }
        if (this.data.getTimeSinceTeleport() < teleportGraceMillis) {
            this.data.decrementBuffer(strings[2], 0.4D);
            return;
        }
        if (this.data.getTicksSinceVelocity() < minVelocityTicks) {
            this.data.decrementBuffer(strings[2], 0.4D);
            return;
        }

        double dy = to.getY() - from.getY();
        double dxz = Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());

        org.bukkit.Location loc = boat.getLocation();
        boolean inLiquid = loc.getBlock().isLiquid()
                || loc.clone().subtract(0.0D, 0.2D, 0.0D).getBlock().isLiquid();
        boolean onSolid = plugin().getMovementProcessor() != null
                && plugin().getMovementProcessor().isStandableGround(loc);
        boolean partialSupport = hasSupportAroundBoat(boat, loc);
        LayeredBlockView cache = this.data.getWorldCache();
        boolean realSupport = BlockSupport.hasSupportBelow(cache, loc.getX(), loc.getY(), loc.getZ());
        CheckStats.recordFacadeShadow(strings[5], onSolid, realSupport);
        if (plugin().getConfig().getBoolean(strings[6], false)) {
            onSolid = realSupport;
        }
        boolean inAir = !inLiquid && !onSolid && !partialSupport;
        if (!inAir) {
            this.data.decrementBuffer(strings[2], 0.5D);
            return;
        }

        boolean pureIdle = dxz < 0.02D && Math.abs(dy) < 0.02D;
        boolean ascending = dy >= 0.06D;
        boolean hovering = Math.abs(dy) <= 0.04D && dxz >= 0.04D;
        boolean highAirSpeed = dxz > 0.3D && dy > -0.06D;

        if (pureIdle) {
            this.data.decrementBuffer(strings[2], 0.45D);
        } else if (ascending) {
            this.data.incrementBuffer(strings[2], 1.8D);
        } else if (hovering) {
            this.data.incrementBuffer(strings[2], 1.2D);
        } else if (highAirSpeed) {
            this.data.incrementBuffer(strings[2], 1.2D);
        } else if (dy < -0.08D) {
            this.data.decrementBuffer(strings[2], 0.8D);
        } else {
            this.data.decrementBuffer(strings[2], 0.2D);
        }

        if (!pureIdle) {
            double buffer = this.data.getBuffer(strings[2]);
            if (buffer >= 3.0D) {
                String tag = ascending ? strings[7] : hovering ? strings[8] : strings[9];
                plugin().sendAlert(player, strings[0], String.format(strings[10], tag, dy, dxz), null);
                this.data.setBuffer(strings[2], 0.8D);
                if (plugin().isRollbackEnabled()) {
                    ejectAndSetback(player, boat, from);
                }
            }
        }
    }

    private void ejectAndSetback(Player player, Entity vehicle, org.bukkit.Location hint) {
        if (player == null || plugin() == null || !plugin().isRollbackEnabled()) {
            return;
        }
        org.bukkit.Location dest = hint != null ? hint : player.getLocation();
        VehicleMovementCheck.forceEjectAndSetback(plugin(), player, vehicle, dest);
    }

    private static boolean hasSupportAroundBoat(Boat boat, org.bukkit.Location loc) {
        if (boat == null || loc == null || loc.getWorld() == null) {
            return false;
        }
        try {
            org.bukkit.util.BoundingBox box = boat.getBoundingBox();
            double y = loc.getY();
            double[][] offsets =
                    new double[][] {
                        {box.getMinX() + 0.05D, box.getMinZ() + 0.05D},
                        {box.getMaxX() - 0.05D, box.getMinZ() + 0.05D},
                        {box.getMinX() + 0.05D, box.getMaxZ() - 0.05D},
                        {box.getMaxX() - 0.05D, box.getMaxZ() - 0.05D},
                        {(box.getMinX() + box.getMaxX()) * 0.5D, (box.getMinZ() + box.getMaxZ()) * 0.5D},
                        // Samples just outside each side of the hull.
                        {box.getMinX() - 0.15D, (box.getMinZ() + box.getMaxZ()) * 0.5D},
                        {box.getMaxX() + 0.15D, (box.getMinZ() + box.getMaxZ()) * 0.5D},
                        {(box.getMinX() + box.getMaxX()) * 0.5D, box.getMinZ() - 0.15D},
                        {(box.getMinX() + box.getMaxX()) * 0.5D, box.getMaxZ() + 0.15D}
                    };
            for (double[] xz : offsets) {
                org.bukkit.Location probe = new org.bukkit.Location(loc.getWorld(), xz[0], y, xz[1]);
                if (BlockSupport.hasSupportBelow(probe)) {
                    return true;
                }
                org.bukkit.block.Block below = probe.clone().subtract(0.0D, 0.35D, 0.0D).getBlock();
                if (below.getType().isSolid() || below.isLiquid()) {
                    return true;
                }
                org.bukkit.block.Block feet = probe.getBlock();
                if (feet.getType().isSolid() || feet.isLiquid()) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
            return false;
        }
        return false;
    }

    static double resolveMargin(double uncertainty) {
        return Math.max(0.03D, uncertainty * 0.5D);
    }

    static double resolveExcess(double offset, double uncertainty, double margin) {
        return offset - uncertainty - margin;
    }

    private static byte[] decryptString(String text) {
        byte[] data = Base64.getDecoder().decode(text);
        byte[] key = new byte[16];
        int seed = -1861230130;
        for (int index = 0; index < key.length; index++) {
            seed = seed * 1103515245 + 12345;
            key[index] = (byte) (seed >>> 24);
        }
        for (int index = 0; index < data.length; index++) {
            data[index] = (byte) (data[index] ^ key[index % key.length]);
        }
        return data;
    }
}
