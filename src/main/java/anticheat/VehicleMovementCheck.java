package anticheat;

import com.alpha.ghostac.Main;
import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSetPassengers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * VehicleMovementCheck detects impossible boat movement patterns.
 * Checks for:
 * - Sustained ascending while airborne
 * - Hovering at a stable height
 * - Excessive horizontal speed while airborne
 */
public class VehicleMovementCheck {

    // Encrypted string table
    private static final String[] lookupKeys = {
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8)
    };

    public static void check(Player player, PlayerData data, Location from, Location to, Main main) {
        if (!main.isCheckEnabled(lookupKeys[0], lookupKeys[1])) {
            return;
        }
        // Cooldown after a rollback
        if (data.getBuffer(lookupKeys[2]) > 0.0) {
            data.setBuffer(lookupKeys[2], Math.max(0.0, data.getBuffer(lookupKeys[2]) - 1.0));
            return;
        }
        if (!PlayerStates.inVehicle(player)) {
            return;
        }
        if (!data.isLagSpiking() && !data.isMobile()) {
            boolean mountedNow = PlayerStates.inVehicle(player);
            if (!mountedNow && (data.isTeleportExempt() || data.isTeleportSettling())) {
                return;
            }
            if (!mountedNow) {
                if (data.getTimeSinceTeleport() < 800L) {
                    return;
                }
            }
            Entity vehicle = PlayerStates.vehicle(player);
            if (!(vehicle instanceof Boat)) {
                return;
            }
            int ping = data.getPing();
            double tps = main.getTpsMonitor() != null ? main.getTpsMonitor().getTPS()
                    : Double.longBitsToDouble(0x78258be8059d9324L ^ 0x38118be8059d9324L);
            if (ping > 300) {
                return;
            }
            if (tps < Double.longBitsToDouble(0xb351c78bb9d56bcaL ^ 0xf360478bb9d56bcaL)) {
                return;
            }
            if (from == null || to == null || from.getWorld() == null || to.getWorld() == null) {
                return;
            }
            if (!from.getWorld().equals(to.getWorld())) {
                return;
            }

            double deltaY = to.getY() - from.getY();
            double deltaXZ = Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());
            boolean onLiquid = touchesLiquid(vehicle, to);
            boolean solidSupport = hasGroundSupport(vehicle, to);
            boolean inAir = !onLiquid && !solidSupport;

            if (!inAir) {
                data.setBuffer(lookupKeys[3], 0.0);
                data.setBuffer(lookupKeys[4], 0.0);
                data.setBuffer(lookupKeys[5], 0.0);
                data.decrementBuffer(lookupKeys[6], Double.longBitsToDouble(0x1ae583dd207f86dbL ^ 0x250c1a44b9e61f41L));
                data.decrementBuffer(lookupKeys[7], Double.longBitsToDouble(0x1841aad21fd2ed39L ^ 0x27a0334b864b74a3L));
                return;
            }

            boolean pureIdle = deltaXZ < Double.longBitsToDouble(0xf6cf6f75bd9441d1L ^ 0xc95b1594fa3a55aaL)
                    && Math.abs(deltaY) < Double.longBitsToDouble(0xb9b31db2d5629151L ^ 0x8627675392cc852aL);
            if (pureIdle) {
                data.decrementBuffer(lookupKeys[6], Double.longBitsToDouble(0x9f63a85415d161cL ^ 0x36205ce3273b707aL));
                data.setBuffer(lookupKeys[3], Math.max(0.0,
                        data.getBuffer(lookupKeys[3]) - Double.longBitsToDouble(0xed2a551fb139fac0L ^ 0xd2ca551fb139fac0L)));
                data.setBuffer(lookupKeys[8], to.getY());
                data.setBuffer(lookupKeys[9], 1.0);
                return;
            }

            // Descending: reset the streaks
            if (deltaY < Double.longBitsToDouble(0x6536b75403081806L ^ 0xda82cdb544a60c7dL)) {
                data.setBuffer(lookupKeys[3], 0.0);
                data.setBuffer(lookupKeys[4], 0.0);
                data.setBuffer(lookupKeys[5], 0.0);
                data.decrementBuffer(lookupKeys[6], Double.longBitsToDouble(0xb2814cc884f09dffL ^ 0x8d727ffbb7c3aeccL));
                data.decrementBuffer(lookupKeys[7], Double.longBitsToDouble(0x9f31ad2d3851bf4cL ^ 0xa0d7cb4b5e37d92aL));
                return;
            }

            // Ascend streak
            if (deltaY >= Double.longBitsToDouble(0x2f4127bc8cf9b775L ^ 0x10ef9fed677ca9cdL)) {
                data.incrementBuffer(lookupKeys[4], 1.0);
                data.setBuffer(lookupKeys[3], Math.max(0.0,
                        data.getBuffer(lookupKeys[3]) - Double.longBitsToDouble(0x1ca77624212bd3cfL ^ 0x23477624212bd3cfL)));
            } else {
                data.setBuffer(lookupKeys[4], Math.max(0.0,
                        data.getBuffer(lookupKeys[4]) - Double.longBitsToDouble(0xa1417496786ea28L ^ 0x35fd8ed0fe1f73b2L)));
            }
            int ascendStreak = (int) data.getBuffer(lookupKeys[4]);
            if (ascendStreak >= 2) {
                double add = Double.longBitsToDouble(0x3e0831a2e604e46bL ^ 0x1fe57c48062820dL)
                        + Math.min(Double.longBitsToDouble(0xe82163c498569569L ^ 0xd7d963c498569569L),
                        (ascendStreak - 2) * Double.longBitsToDouble(0x9331e0dde6c8b9e1L ^ 0xace786bb80aedf87L));
                if (deltaY >= Double.longBitsToDouble(0x174bf95c2b8a862fL ^ 0x288260c5b2131fb5L)) {
                    add = add + Double.longBitsToDouble(0xd6ff1f7b448e6b4cL ^ 0xe91686e2dd17f2d6L);
                }
                data.incrementBuffer(lookupKeys[6], add);
                if (data.getBuffer(lookupKeys[6]) >= Double.longBitsToDouble(0x356ff0ffe6a22d22L ^ 0x7569969980c44b44L)) {
                    main.sendAlert(player, lookupKeys[6], String.format(lookupKeys[10], deltaY, ascendStreak), null);
                    data.setBuffer(lookupKeys[6], 1.0);
                    data.setBuffer(lookupKeys[4], Math.max(1.0,
                            ascendStreak * Double.longBitsToDouble(0x2161f078d2f3a425L ^ 0x1eb869e14b6a3dbfL)));
                    if (main.isRollbackEnabled()) {
                        rollbackVehicle(main, player, vehicle, from);
                    }
                }
            }

            // Hover streak: almost no vertical movement while moving horizontally
            boolean zeroHoverTick = Math.abs(deltaY) <= Double.longBitsToDouble(0xb3b91811234e927bL ^ 0x8c1d62f064e08600L)
                    && deltaXZ >= Double.longBitsToDouble(0xcc73891730dd68d3L ^ 0xf3d7f3f677737ca8L);
            if (zeroHoverTick) {
                data.incrementBuffer(lookupKeys[3], 1.0);
            } else {
                data.setBuffer(lookupKeys[3], Math.max(0.0, data.getBuffer(lookupKeys[3]) - 1.0));
            }

            // Stable height compared to the last tracked Y
            double lastY = data.getBuffer(lookupKeys[8]);
            if (data.getBuffer(lookupKeys[9]) > 0.0) {
                if (Math.abs(to.getY() - lastY) <= Double.longBitsToDouble(0x4805b55c3ff8183eL ^ 0x77ac2cc5a66181a4L)
                        && deltaXZ >= Double.longBitsToDouble(0xf51cb214f6587d3dL ^ 0xcab8c8f5b1f66946L)) {
                    data.incrementBuffer(lookupKeys[5], 1.0);
                } else if (to.getY() < lastY - Double.longBitsToDouble(0xaaf879eb087403e8L ^ 0x954c030a4fda1793L)) {
                    data.setBuffer(lookupKeys[5], 0.0);
                } else {
                    data.setBuffer(lookupKeys[5], Math.max(0.0,
                            data.getBuffer(lookupKeys[5]) - Double.longBitsToDouble(0xaba9e595270b749bL ^ 0x9449e595270b749bL)));
                }
            } else {
                data.setBuffer(lookupKeys[9], 1.0);
            }
            data.setBuffer(lookupKeys[8], to.getY());

            int hoverStreak = (int) data.getBuffer(lookupKeys[3]);
            int yStable = (int) data.getBuffer(lookupKeys[5]);
            if (hoverStreak >= 4 && yStable >= 3) {
                double speedBonus;
                if (deltaXZ >= Double.longBitsToDouble(0x87d6717c58e73585L ^ 0xb86fe8e5c17eac1fL)) {
                    speedBonus = Double.longBitsToDouble(0x5ac7066bbdb8d05bL ^ 0x65269ff2242149c1L);
                } else {
                    speedBonus = Double.longBitsToDouble(0x2d3bf21cad0a3e3dL ^ 0x12ebf21cad0a3e3dL);
                }
                double add = Double.longBitsToDouble(0x987832b0bdd526d7L ^ 0xa78b01838ee615e4L) + speedBonus;
                if (hoverStreak >= 6) {
                    add = add + Double.longBitsToDouble(0xe064f7451d45af1L ^ 0x31e64f7451d45af1L);
                }
                data.incrementBuffer(lookupKeys[6], add);
                if (data.getBuffer(lookupKeys[6]) >= Double.longBitsToDouble(0xe4a58f05fac9cb9aL ^ 0xa4ac169c63505200L)) {
                    main.sendAlert(player, lookupKeys[6],
                            String.format(lookupKeys[11], deltaY, deltaXZ, hoverStreak, yStable), null);
                    data.setBuffer(lookupKeys[6], 1.0);
                    data.setBuffer(lookupKeys[3], Math.max(Double.longBitsToDouble(0x4eb80a2a645b4cb2L ^ 0xeb80a2a645b4cb2L),
                            hoverStreak * Double.longBitsToDouble(0x657eb42bfe6e260eL ^ 0x5a9eb42bfe6e260eL)));
                    if (main.isRollbackEnabled()) {
                        rollbackVehicle(main, player, vehicle, from);
                    }
                }
            }

            // Airborne speed, threshold grows with ping
            double airSpeedThreshold = Double.longBitsToDouble(0x2ec2529e658ae620L ^ 0x1113b91b7b32b7ccL)
                    + Math.min(Double.longBitsToDouble(0x534bba1392b4334eL ^ 0x6cf2238a0b2daad4L),
                    ping / Double.longBitsToDouble(0xf206545812d611e2L ^ 0xb294945812d611e2L));
            if (deltaXZ > airSpeedThreshold) {
                if (deltaY > Double.longBitsToDouble(0xdf9716bc0ae39598L ^ 0x603e8f25937a0c02L)) {
                    data.incrementBuffer(lookupKeys[7], 1.0);
                    data.incrementBuffer(lookupKeys[6], Double.longBitsToDouble(0x78e38739910cf06cL ^ 0x4705e15ff76a960aL));
                    if (data.getBuffer(lookupKeys[7]) >= Double.longBitsToDouble(0xe5a7f2259b0edd3aL ^ 0xa5aff2259b0edd3aL)) {
                        main.sendAlert(player, lookupKeys[6], String.format(lookupKeys[12], deltaXZ), null);
                        data.setBuffer(lookupKeys[7], Double.longBitsToDouble(0xfce180f6a0e49193L ^ 0xc312b3c593d7a2a0L));
                        if (main.isRollbackEnabled()) {
                            rollbackVehicle(main, player, vehicle, from);
                            return;
                        }
                    }
                    return;
                }
            }
            data.decrementBuffer(lookupKeys[7], Double.longBitsToDouble(0xbbf283afc3a0de03L ^ 0x842283afc3a0de03L));
        }
    }

    // ================= Helpers: Liquids, grounding =================

    /** Returns true if liquid (or a matching block) is found in a small grid below the location or at the boat. */
    private static boolean touchesLiquid(Entity boat, Location l) {
        try {
            World w = l.getWorld(); if (w == null) return false;
            double[] xs = new double[] { l.getX(), l.getX() - Double.longBitsToDouble(0x41470d89703f39cdL ^ 0x7e9e9410e9a6a057L), l.getX() + Double.longBitsToDouble(0x155d8bf0f7a31099L ^ 0x2a8412696e3a8903L) };
            double[] zs = new double[] { l.getZ(), l.getZ() - Double.longBitsToDouble(0x921ea97bb8885f0aL ^ 0xadc730e22111c690L), l.getZ() + Double.longBitsToDouble(0x20288da18dec7bf7L ^ 0x1ff114381475e26dL) };
            double baseY = l.getY();
            for (double x : xs) for (double z : zs) {
                for (double dy = Double.longBitsToDouble(0x8754e7c5c6d3c974L ^ 0x38ed7e5c5f4a50eeL); dy <= Double.longBitsToDouble(0x6fc75d7d23d30a84L ^ 0x502c6e4e10e039b7L); dy += Double.longBitsToDouble(0x66f6e7bf1073fa29L ^ 0x5926e7bf1073fa29L)) {
                    Material m = w.getBlockAt((int) Math.floor(x), (int) Math.floor(baseY - dy), (int) Math.floor(z)).getType();
                    if (m != null && m.isSolid()) continue;
                    if (m != null && (m == Material.WATER || m == Material.LAVA)) return true;
                    if (m != null && (m.name().contains(lookupKeys[13]))) return true;
                    if (m != null && (m.name().contains(lookupKeys[14]) || m.name().contains(lookupKeys[15]))) return true;
                }
            }
            // Boat's own block
            if (boat.getLocation().getBlock().isLiquid()) return true;
            // Just below the boat
            if (boat.getLocation().clone().subtract(0.0, Double.longBitsToDouble(0xb0a4a0f070f24b0aL ^ 0x8f7d3969e96bd290L), 0.0).getBlock().isLiquid()) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /** Returns true if a solid block is found below the boat's bounding box or the location has support below. */
    private static boolean hasGroundSupport(Entity boat, Location le) {
        if (boat == null || le == null || le.getWorld() == null) return false;
        try {
            BoundingBox box = boat.getBoundingBox();
            double minY = box.getMinY();
            World w = le.getWorld();
            double baseY = minY;
            double[] xs = new double[]{box.getMinX() + Double.longBitsToDouble(0xfee4eecc55c549b9L ^ 0xc15d7755cc5cd023L), box.getMaxX() - Double.longBitsToDouble(0xc0579fc17d07308bL ^ 0xffee0658e49ea911L), (box.getMinX() + box.getMaxX()) * Double.longBitsToDouble(0x209018937dd5b538L ^ 0x1f7018937dd5b538L), le.getX() - Double.longBitsToDouble(0x587d66bc316cc532L ^ 0x679d66bc316cc532L), le.getX() + Double.longBitsToDouble(0xfdf258771e0122d9L ^ 0xc21258771e0122d9L)};
            double[] zs = new double[]{box.getMinZ() + Double.longBitsToDouble(0x533e27954c0648e5L ^ 0x6c87be0cd59fd17fL), box.getMaxZ() - Double.longBitsToDouble(0xd84d1af05aa98c1L ^ 0x323d48369c33015bL), (box.getMinZ() + box.getMaxZ()) * Double.longBitsToDouble(0x5ce9ee28694e90aL ^ 0x3a2e9ee28694e90aL), le.getZ() - Double.longBitsToDouble(0x4819661bf955a90cL ^ 0x77f9661bf955a90cL), le.getZ() + Double.longBitsToDouble(0x7ee238754f34d0a3L ^ 0x410238754f34d0a3L)};
            for (double x : xs)
                for (double z : zs)
                    for (double dy = Double.longBitsToDouble(0xa3f7ca4b57db74fcL ^ 0x9c63b0aa10756087L); dy <= Double.longBitsToDouble(0x55954977f56c38bL ^ 0x3ab5985bb39a0f46L); dy += Double.longBitsToDouble(0xb8d7b375d67df7aL ^ 0x344e48046e54ec49L)) {
                        Material m = w.getBlockAt((int) Math.floor(x), (int) Math.floor(baseY - dy), (int) Math.floor(z)).getType();
                        if (m != null && m.isSolid() && !m.name().contains(lookupKeys[16])) return true;
                    }
            if (BlockSupport.hasSupportBelow(le)) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    // ================= Public helper: full reset =================

    /** Ejects the player from the vehicle and sets them back to the given location. */
    public static void forceEjectAndSetback(Main plugin, Player p, Entity v, Location trusted) {
        rollbackVehicle(plugin, p, v, trusted);
    }

    private static void rollbackVehicle(Main plugin, Player p, Entity v, Location trusted) {
        if (plugin == null || p == null || !plugin.isRollbackEnabled()) return;
        // Prefer provided trusted location, else fall back to the player's current location
        Location dst = (trusted != null) ? trusted.clone() : p.getLocation().clone();

        // Keep the player's current look direction
        try { dst.setYaw(p.getLocation().getYaw()); dst.setPitch(p.getLocation().getPitch()); } catch (Throwable ignored) {}

        // Lift the destination slightly
        try { dst.add(0.0, Double.longBitsToDouble(0x1e38a2fdb47dffb2L ^ 0x21eec49bd21b99d4L), 0.0); } catch (Throwable ignored) {}

        // Eject and clear velocities
        ejectPassengers(p, v);
        try { if (v != null) v.setVelocity(new Vector(0,0,0)); p.setVelocity(new Vector(0,0,0)); } catch (Throwable ignored) {}

        // Reset vehicle-related buffers and start the cooldown
        PlayerData data = plugin.getData(p);
        if (data != null) {
            data.setBuffer(lookupKeys[6], 0.0);
            data.setBuffer(lookupKeys[3], 0.0);
            data.setBuffer(lookupKeys[4], 0.0);
            data.setBuffer(lookupKeys[5], 0.0);
            data.setBuffer(lookupKeys[2], Double.longBitsToDouble(0x29df418e3d030383L ^ 0x69ff418e3d030383L));
        }

        if (!p.isInsideVehicle()) {
            if (data != null) {
                data.freezeAnchorAt(dst);
            }
            try {
                AsyncTasks.teleport(p, dst, PlayerTeleportEvent.TeleportCause.PLUGIN);
            } catch (Throwable ignored) {
            }
        }
        final Location destFinal = dst.clone();
        final Entity vehicleRef = v;
        // Repeat the eject and setback over the next ticks
        long[] delays = new long[] { 1L, 2L, 4L, 8L, 15L };
        for (long delay : delays) {
            AsyncTasks.runForEntityLater(plugin, p, () -> {
                if (p == null || !p.isOnline()) return;
                ejectPassengers(p, vehicleRef);
                try { Entity cur = p.getVehicle(); if (cur != null) ejectPassengers(p, cur); } catch (Throwable ignored) {}
                try { p.setVelocity(new Vector(0,0,0)); } catch (Throwable ignored) {}
                // Still mounted: shift the player and eject again
                if (p.isInsideVehicle()) {
                        Location hard = p.getLocation().clone().add(Double.longBitsToDouble(0x3065a2e0cca28d02L ^ 0xf9691d3ff91be31L), Double.longBitsToDouble(0x260ec38d7041e104L ^ 0x19e75a14e9d8789eL), Double.longBitsToDouble(0xe73d039961bd6358L ^ 0xd8ce30aa528e506bL));
                        try { hard.setYaw(p.getLocation().getYaw()); hard.setPitch(p.getLocation().getPitch()); } catch (Throwable ignored) { }
                        AsyncTasks.teleport(p, hard, PlayerTeleportEvent.TeleportCause.PLUGIN);

                    ejectPassengers(p, vehicleRef);
                    resetPlayerState(p);
                } else {
                    AsyncTasks.teleport(p, destFinal, PlayerTeleportEvent.TeleportCause.PLUGIN);
                    PlayerData d2 = plugin.getData(p);
                    if (d2 != null) d2.freezeAnchorAt(destFinal);
                }
            }, delay);
        }
    }

    private static void ejectPassengers(Player p, Entity v) {
        if (p == null) return;
        Entity t = v;
        try { if (t == null) t = p.getVehicle(); } catch (Throwable ignored) { }
        try { if (t instanceof Vehicle) ((Vehicle) t).eject(); } catch (Throwable ignored) { }
        try { if (t != null) { for (Entity e : new ArrayList<>(t.getPassengers())) { try { t.removePassenger(e); } catch (Throwable ignored) { } } try { t.removePassenger(p); } catch (Throwable ignored) { } } } catch (Throwable ignored) { }
        try { p.leaveVehicle(); } catch (Throwable ignored) {}
        resetPlayerState(p);
        sendPassengersPacket(p, t);
        try {
            if (p.isInsideVehicle()) {
                Entity again = p.getVehicle();
                if (again != null) {
                    try { again.removePassenger(p); } catch (Throwable ignored) { }
                    try { if (again instanceof Vehicle) ((Vehicle) again).eject(); } catch (Throwable ignored) { }
                }
                p.leaveVehicle();
                resetPlayerState(p);
                sendPassengersPacket(p, again != null ? again : t);
            }
        } catch (Throwable ignored) { }
    }

    private static void resetPlayerState(Player player) {
        if (player == null) return;
        try {
            // Look up the server-side handle of the player via reflection
            Class<?> playerClass = player.getClass();
            Method handleGetter = playerClass.getMethod(lookupKeys[17]);
            Object handle = handleGetter.invoke(player);
            if (handle == null) return;
            Class<?> handleClass = handle.getClass();

            // Invoke the first matching no-arg or boolean method on the handle
            Method[] methods = handleClass.getMethods();
            for (Method m : methods) {
                String name = m.getName();
                if (name.equals(lookupKeys[18]) || name.equals(lookupKeys[19]) || name.equals(lookupKeys[20])) {
                    try {
                        if (m.getParameterCount() == 0) { m.invoke(handle); return; }
                        if (m.getParameterCount() == 1 && m.getParameterTypes()[0] == boolean.class) { m.invoke(handle, true); return; }
                    } catch (Throwable ignored) { }
                }
            }
            // Otherwise clear a matching field, searching up the class hierarchy
            String[] fieldNames = { lookupKeys[21], lookupKeys[22], lookupKeys[23] };
            for (String fieldName : fieldNames) {
                try {
                    Field f = null; Class<?> scanClass = handleClass;
                    while (scanClass != null && f == null) { try { f = scanClass.getDeclaredField(fieldName); } catch (NoSuchFieldException e) { scanClass = scanClass.getSuperclass(); } }
                    if (f != null && fieldName.contains(lookupKeys[21])) { f.setAccessible(true); f.set(handle, null); }
                } catch (Throwable ignored) { }
            }
        } catch (Throwable ignored) { }
    }

    /** Sends an empty passenger list for the vehicle to the player and nearby players. */
    private static void sendPassengersPacket(Player player, Entity vehicle) {
        if (player == null || vehicle == null) return;
        try {
            User user = PacketEvents.getAPI().getPlayerManager().getUser(player);
            if (user == null) return;
            int vehicleId = vehicle.getEntityId();
            WrapperPlayServerSetPassengers packet = new WrapperPlayServerSetPassengers(vehicleId, new int[0]);
            user.sendPacket(packet);
            try {
                for (Player near : player.getWorld().getPlayers()) {
                    if (near != null && !near.equals(player)) {
                        double distanceSquared = near.getLocation().distanceSquared(player.getLocation());
                        if (distanceSquared > Double.longBitsToDouble(0x13fff1e3b9aa0606L ^ 0x534ff1e3b9aa0606L)) continue;
                        User nu = PacketEvents.getAPI().getPlayerManager().getUser(near);
                        if (nu != null) nu.sendPacket(packet);
                    }
                }
            } catch (Throwable ignored) { }
        } catch (Throwable ignored) { }
    }

    // Decodes a Base64 string and XORs it with a keystream from a fixed linear congruential generator.
    private static byte[] decodeBytes(String data) {
        byte[] bytes = Base64.getDecoder().decode(data);
        int n = bytes.length;
        byte[] k = new byte[16];
        int s = 1875715936;
        for (int i = 0; i < 16; i++) {
            s = s * 1103515245 + 12345;
            k[i] = (byte) (s >>> 24);
        }
        for (int i = 0; i < n; i++) bytes[i] ^= k[i % 16];
        return bytes;
    }
}
