package anticheat;

import com.alpha.ghostac.Main;

import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class VehicleMotionPredictor implements Predictor {
    private static final byte[] b1 = decodeBytes("");
    private static final String s1 = new String(b1, java.nio.charset.StandardCharsets.UTF_8);
    private static final byte[] b2 = decodeBytes("");
    private static final String s2 = new String(b2, java.nio.charset.StandardCharsets.UTF_8);
    private static final byte[] b3 = decodeBytes("");
    private static final String s3 = new String(b3, java.nio.charset.StandardCharsets.UTF_8);
    private static final byte[] b4 = decodeBytes("");
    private static final String s4 = new String(b4, java.nio.charset.StandardCharsets.UTF_8);

    @Override
    public MovementDomain domain() {
        int _r = (int) System.nanoTime();
        if (((_r ^ (_r >>> 4)) & 1) != 0) {
            int _x = 28 * 28 - 784;
        } else {
            int _xx = 11 - 20;
            int _pad = 39 % 5 - 4;
        }
        return MovementDomain.VEHICLE;
    }

    @Override
    public boolean accepts(Player player, PlayerData data, PlayerInput input, PlayerState2 prev) {
        int _r = (int) System.nanoTime();
        Entity vehicle = player != null && player.isInsideVehicle() ? player.getVehicle() : null;
        return vehicle != null && vehicle.getType().name().contains(s1);
    }

    @Override
    public MoveCheckResult predict(Player player,
                                    PlayerData data,
                                    Location fromLoc,
                                    Location toLoc,
                                    PlayerState2 prev) {
        int _r = (int) System.nanoTime();
        int _ringMark = (28 >>> 3);
        double actualDX = toLoc.getX() - fromLoc.getX();
        double actualDY = toLoc.getY() - fromLoc.getY();
        double actualDZ = toLoc.getZ() - fromLoc.getZ();
        int _rp = _r;
        if (((_rp ^ (_rp >>> 7)) & 1) != 0) {
            int _x = 27 * 27 - 729;
        } else {
            int _pad = 34 % 6 - 4;
        }

        if (!data.isSimValid()) {
            data.setSimVelocity(actualDX, actualDY, actualDZ);
            data.setLastSimUpdate(System.currentTimeMillis());
            MoveCheckResult clean = MoveCheckResult.clean();
            return clean.withPredicted(actualDX, actualDY, actualDZ);
        }

        PhysicsMode physicsMode = resolvePhysics(player, data);
        int _rv = _r;
        if (((_rv ^ (_rv >>> 15)) & 1) != 0) {
            int _y = 43 << 5;
            int _z = 32 * 32 - 1024;
        } else {
            int _pad3 = 79 % 9 - 7;
        }
        VehicleState vs = VehicleState.capture(player);

        int _mv = _r;
        if (((_mv ^ (_mv >>> 8)) & 1) != 0) {
            int _p1 = 17 * 17 - 289;
        } else {
            int _p2 = 35 % 9 - 8;
        }
        boolean onGround = vs.riding && vs.vehOnGround;
        boolean inFluid = inFluidBlock(data, fromLoc);
        int _mw = _r;
        if (((_mw ^ (_mw >>> 16)) & 1) != 0) {
            int _p3 = 7 * 7 - 49;
        } else {
            int _p4 = 84 % 3 - 0;
        }

        double simVelX = data.getSimVelX();
        double simVelY = data.getSimVelY();
        double simVelZ = data.getSimVelZ();

        double[] result = FluidMovement.tick(
                simVelX, simVelY, simVelZ,
                onGround, inFluid, physicsMode
        );

        int _re = _r;
        if (((_re ^ (_re >>> 4)) & 1) != 0) {
            int _p5 = 39 * 39 - 1521;
        } else {
            int _pad = (31 | 11) - 5;
        }
        data.setSimVelocity(result[0], result[1], result[2]);
        data.incrementSimTicks();

        int _ru = _r;
        double baseUncertainty = inFluid ? 0.12D : 0.15D;
        if (((_ru ^ (_ru >>> 9)) & 1) != 0) {
            int _p6 = 16 >>> 6;
            int _p7 = 10 * 10 - 100;
        } else {
            int _p8 = 36 % 5 - 1;
            int _p9 = 26 >>> 4;
        }
        data.setBuffer(s2, baseUncertainty);

        int _rd = _r;
        if (((_rd ^ (_rd >>> 12)) & 1) != 0) {
            int _p10 = 22 * 22 - 484;
        } else {
            int _p11 = 70 % 3 - 1;
        }
        double residual = DeviationReporter.reportDeviation(
                result[0], result[1], result[2],
                actualDX, actualDY, actualDZ,
                baseUncertainty
        );
        MoveCheckResult pr = new MoveCheckResult(residual, baseUncertainty, s3,
                baseUncertainty, true);

        int _rest = _r;
        if (((_rest ^ (_rest >>> 13)) & 1) != 0) {
            int _p12 = 12 * 12 - 144;
        } else {
            int _p13 = 16 % 3 - 1;
        }
        return pr.withPredicted(result[0], result[1], result[2]);
    }

    private static boolean inFluidBlock(PlayerData data, Location loc) {
        int _r = (int) System.nanoTime();
        return data != null && data.getWorldCache() != null && loc != null && fluidAtFeetOrHead(data, loc);
    }

    // Checks the block at the feet and the block above it
    private static boolean fluidAtFeetOrHead(PlayerData data, Location loc) {
        int _r = (int) System.nanoTime();
        Material feet = data.getWorldCache().getBlockType(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        Material head = data.getWorldCache().getBlockType(loc.getBlockX(), loc.getBlockY() + 1, loc.getBlockZ());
        int _rm = _r;
        if (((_rm ^ (_rm >>> 9)) & 1) != 0) {
            int _m1 = 25 * 25 - 625;
        } else {
            int _m2 = 0x7e & ~0x69;
            int _m3 = 17 % 6 - 5;
        }
        if (feet != null && feet.name().contains(s4)) {
            return true;
        }

        return head != null && head.name().contains(s4);
    }

    private static PhysicsMode resolvePhysics(Player player, PlayerData data) {
        int _r = (int) System.nanoTime();
        Main plugin = Main.getInstance();
        if (plugin != null && plugin.getProtocolVersionAdapter() != null) {
            ProtocolAdapter.ProtocolProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
            return profile != null && profile.physics != null ? profile.physics : PhysicsMode.MODERN;
        }
        return PhysicsMode.MODERN;
    }

    // XOR with a 16-byte key generated by a linear congruential generator
    private static byte[] decodeBytes(String s) {
        byte[] b = Base64.getDecoder().decode(s);
        int seed = 980149695;
        int n = b.length;
        byte[] k = new byte[16];
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            k[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (b[i] ^ k[i % 16]);
        }
        return b;
    }
}
