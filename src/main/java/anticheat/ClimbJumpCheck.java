package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class ClimbJumpCheck extends Check {
    private static final String[] s = {new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8)};
    private static final String decodedKey = new String(decode(""), StandardCharsets.UTF_8);
    private static double scratchX;
    private static double scratchY;
    private static double scratchZ;
    private static double scratchW;

    public ClimbJumpCheck(PlayerData data) {
        super(data);
    }

    @Override // anticheat.Check
    public String name() {
        return s[0];
    }

    @Override // anticheat.Check
    public String category() {
        return s[1];
    }

    @Override // anticheat.Check
    public EvidenceLevel evidence() {
        return EvidenceLevel.HARD;
    }

    @Override // anticheat.Check
    public CheckTier tier() {
        return CheckTier.SIMULATION;
    }

    @Override // anticheat.Check
    public void onPostPrediction(PredictionResult ctx) {
        if (ctx != null && this.data != null && plugin() != null) {
            Main plugin = plugin();
            if (!plugin.isCheckEnabled(s[1], s[0]) || !plugin.isCheckEnabled(s[1], s[2])) {
                return;
            }
            if (!MovementHeuristics.simulationAllowed(plugin)) {
                return;
            }
            Player player = player();
            if (player == null) {
                return;
            }
            if (!player.isOnline()) {
                return;
            }
            if (ctx.unprotectedDomain() != ProtectionDomain.NONE || !ctx.worldKnown()) {
                this.data.decrementBuffer(s[3], 0.6d);
                return;
            }
            if (PlayerStates.isCreativeOrSpectator(player) || PlayerStates.inVehicle(player) || player.isInsideVehicle()) {
                this.data.decrementBuffer(s[3], 0.6d);
                return;
            }
            if (player.isGliding() || player.isRiptiding() || player.isFlying() || player.getAllowFlight()) {
                this.data.decrementBuffer(s[3], 0.6d);
                return;
            }
            if (player.isSwimming() || this.data.isLastKnownSwimming()) {
                this.data.decrementBuffer(s[3], 0.6d);
                return;
            }
            if (player.hasPotionEffect(PotionEffectType.LEVITATION)) {
                this.data.decrementBuffer(s[3], 0.6d);
                return;
            }
            if (this.data.isMovementExempt() || this.data.isVelocityExempt() || this.data.isLagSpiking() || this.data.isTeleportExempt()) {
                this.data.decrementBuffer(s[3], 0.6d);
                return;
            }
            if (this.data.isInGracePeriod(2000L)) {
                this.data.decrementBuffer(s[3], 0.6d);
                return;
            }
            long timeSinceTeleport = this.data.getTimeSinceTeleport();
            if (timeSinceTeleport < 400L || this.data.getTicksSinceVelocity() < 6) {
                return;
            }
            Location from = null;
            Location to = null;
            if (ctx.before() != null && ctx.before().initialized) {
                if (player.getWorld() != null) {
                    from = new Location(player.getWorld(), ctx.before().x, ctx.before().y, ctx.before().z);
                }
            }
            if (ctx.input() != null && player.getWorld() != null) {
                to = new Location(player.getWorld(), ctx.input().x(), ctx.input().y(), ctx.input().z());
            }
            if (from == null || to == null) {
                return;
            }
            double clientDy = ctx.clientDy();
            if (clientDy <= 0.0d) {
                this.data.decrementBuffer(s[3], 0.9d);
                return;
            }
            LayeredBlockView world = this.data.getWorldCache();
            if (world == null || !world.hasKnownData()) {
                this.data.decrementBuffer(s[3], 0.6d);
                return;
            }
            PhysicsMode physics = resolvePhysics(player, this.data);
            BlockResolver.BlockResolution kindFrom = BlockResolver.resolve(world, from, true);
            BlockResolver.BlockResolution kindTo = BlockResolver.resolve(world, to, true);
            BlockResolver.BlockResolution kind = kindFrom != BlockResolver.BlockResolution.NONE ? kindFrom : kindTo;
            boolean climbingSignal = kind != BlockResolver.BlockResolution.NONE;
            try {
                climbingSignal = climbingSignal || player.isClimbing();
            } catch (Throwable th) {
                // keep the block-based signal
            }
            if (!climbingSignal) {
                this.data.decrementBuffer(s[3], 0.9d);
                if (this.data.getGroundTicks() > 2 || this.data.getAirTicks() > 40) {
                    this.data.clearClimbEntryLocation();
                    return;
                }
                return;
            }
            if (kind == BlockResolver.BlockResolution.NONE) {
                kind = BlockResolver.BlockResolution.LADDER;
            }
            this.data.setBuffer(s[4], 10.0d);
            if (from != null) {
                Location entry = this.data.getClimbEntryLocation();
                boolean onGroundCheck = (ctx.beforeRef() != null && ctx.beforeRef().onGround) || this.data.getAirTicks() <= 3 || this.data.getGroundTicks() > 0;
                if (entry == null && onGroundCheck) {
                    this.data.setClimbEntryLocation(from);
                } else if (entry != null && from.getY() < entry.getY() - 0.05d) {
                    // moved below the remembered entry point: re-anchor there
                    this.data.setClimbEntryLocation(from);
                } else if (entry == null) {
                    this.data.setClimbEntryLocation(from);
                }
            }
            double canonicalUp = BlockResolver.upSpeed(kind, physics);
            // a normal jump arc (or a fresh jump within the jump height) is not a climb boost
            if (matchesVanillaJumpStep(clientDy) || (this.data.getJumpTicks() <= 2 && clientDy <= getJumpHeight(player) + 0.3d)) {
                this.data.decrementBuffer(s[3], 0.9d);
                return;
            }
            boolean beforeGround = ctx.beforeRef() != null && ctx.beforeRef().onGround;
            boolean afterGround = ctx.afterRef() != null && ctx.afterRef().onGround;
            double dx = to.getX() - from.getX();
            double dz = to.getZ() - from.getZ();
            if (StepVerifier.isVerifiedStep(this.data, from, to, dx, clientDy, dz, beforeGround, afterGround)) {
                this.data.decrementBuffer(s[3], 1.0d);
                return;
            }
            double uncertainty = this.data.getBuffer(s[5]);
            if (this.data.uncertainty() != null) {
                uncertainty = Math.max(uncertainty, this.data.uncertainty().vertical());
            }
            double tolerance = 0.025d + Math.min(Math.max(0.0d, uncertainty), 0.5d) * 0.1d;
            if (tolerance > 0.05d) {
                tolerance = 0.05d;
            }
            double cap = canonicalUp + tolerance;
            if (clientDy <= cap) {
                this.data.decrementBuffer(s[3], 0.9d);
                return;
            }
            double excess = clientDy - cap;
            double inc = 1.0d + Math.min(1.5d, excess * 5.0d);
            if (excess >= 0.1d) {
                inc += 1.0d;
            }
            this.data.incrementBuffer(s[3], inc);
            if (this.data.getBuffer(s[3]) >= 4.0d) {
                String mode = clientDy >= 0.9d ? s[6] : Math.abs(clientDy - 0.2872d) <= 0.03d ? s[7] : s[8];
                plugin().sendAlert(player, s[9], String.format(s[10], Double.valueOf(clientDy), Double.valueOf(cap), kind.name().toLowerCase(), mode), null);
                this.data.setBuffer(s[3], 1.0d);
                rollbackClimbAnchor(player, this.data, from, to);
            }
        }
    }

    private void rollbackClimbAnchor(Player player, PlayerData data, Location from, Location to) {
        Main plugin = plugin();
        if (plugin == null) {
            return;
        }
        if (plugin.isRollbackEnabled() && plugin.getRollbackManager() != null) {
            Location pin = data.getClimbEntryLocation();
            if (pin == null && from != null) {
                pin = from.clone();
            }
            if (pin == null) {
                pin = player.getLocation();
            }
            Location base = findGroundBelow(player, data, pin);
            if (base != null) {
                pin = base;
            }
            data.freezeAnchorAt(pin);
            data.setClimbEntryLocation(pin);
            plugin.getRollbackManager().teleportToSafeLocation(player, data, pin, 10);
        }
    }

    private static Location findGroundBelow(Player player, PlayerData data, Location start) {
        if (start == null || start.getWorld() == null) {
            return null;
        }
        try {
            World world = start.getWorld();
            int minY = world.getMinHeight();
            double x = start.getX();
            double z = start.getZ();
            float yaw = player.getLocation().getYaw();
            float pitch = player.getLocation().getPitch();
            int startX = start.getBlockX();
            int startZ = start.getBlockZ();
            int startY = start.getBlockY();
            int lowestClimb = startY;
            // scan down the column for the lowest climbable block
            for (int dy = 0; dy < 24; dy++) {
                if (startY - dy < minY) {
                    break;
                }
                int cy = startY - dy;
                Block block = world.getBlockAt(startX, cy, startZ);
                String typeName = block.getType().name();
                boolean isClimb = typeName.contains(s[11]) || typeName.contains(s[12]) || typeName.contains(s[13])
                        || typeName.contains(s[14]) || typeName.contains(s[15]) || typeName.contains(s[16]);
                if (isClimb) {
                    lowestClimb = cy;
                }
            }
            int feetY = lowestClimb;
            Block below = world.getBlockAt(startX, lowestClimb - 1, startZ);
            if (below.getType().isSolid()) {
                feetY = lowestClimb;
            }
            Location dest = new Location(world, x, feetY, z, yaw, pitch);
            for (int i = 0; i < 3; i++) {
                Block feet = dest.getBlock();
                Block under = dest.clone().subtract(0.0d, 0.1d, 0.0d).getBlock();
                if (under.getType().isSolid() && !feet.getType().isSolid()) {
                    break;
                }
                dest.setY(dest.getY() - 1.0d);
            }
            if (dest.getY() < minY + 1) {
                dest.setY(minY + 1);
            }
            return dest;
        } catch (Throwable th) {
            return start.clone();
        }
    }

    private static double getJumpHeight(Player player) {
        double height = 0.44999999999999996d;
        try {
            PotionEffect jump = player == null ? null : player.getPotionEffect(PotionEffectType.JUMP_BOOST);
            if (jump == null && player != null) {
                PotionEffectType legacyJump = PotionEffectType.getByName(s[17]);
                jump = player.getPotionEffect(legacyJump);
            }
            if (jump != null) {
                double height2 = height;
                height = height2 + ((Math.max(0, jump.getAmplifier()) + 1) * 0.1d);
            }
        } catch (Throwable th) {
        }
        return height;
    }

    // true if dy matches one of the first ticks of a vanilla jump arc
    static boolean matchesVanillaJumpStep(double dy) {
        double vy = 0.42d;
        for (int i = 0; i < 8; i++) {
            if (Math.abs(dy - vy) <= 0.035d) {
                return true;
            }
            vy = (vy - 0.08d) * 0.98d;
            if (vy < -0.05d) {
                return false;
            }
        }
        return false;
    }

    private static PhysicsMode resolvePhysics(Player player, PlayerData data) {
        ProtocolAdapter.ProtocolProfile profile;
        Main plugin = Main.getInstance();
        if (plugin != null && plugin.getProtocolVersionAdapter() != null && (profile = plugin.getProtocolVersionAdapter().getProfile(player, data)) != null && profile.physics != null) {
            return profile.physics;
        }
        return PhysicsMode.MODERN;
    }

    // Base64-decodes and XORs with a 16-byte key from a fixed-seed LCG
    private static byte[] decode(String encoded) {
        byte[] bytes = Base64.getDecoder().decode(encoded);
        int length = bytes.length;
        byte[] key = new byte[16];
        int seed = -104573789;
        for (int i = 0; i < 16; i++) {
            seed = (seed * 1103515245) + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (bytes[i] ^ key[i % 16]);
        }
        return bytes;
    }
}
