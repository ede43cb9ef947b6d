package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Detects SLIME_BLOCK and BED bounce movement. */
public final class BounceCheck extends Check {
    private static final String[] strings = {
        new String(decode20(""), StandardCharsets.UTF_8),
        new String(decode20(""), StandardCharsets.UTF_8),
        new String(decode20(""), StandardCharsets.UTF_8),
        new String(decode20(""), StandardCharsets.UTF_8),
        new String(decode20(""), StandardCharsets.UTF_8),
        new String(decode20(""), StandardCharsets.UTF_8),
        new String(decode20(""), StandardCharsets.UTF_8),
        new String(decode20(""), StandardCharsets.UTF_8),
        new String(decode20(""), StandardCharsets.UTF_8),
        new String(decode20(""), StandardCharsets.UTF_8),
        new String(decode20(""), StandardCharsets.UTF_8),
        new String(decode20(""), StandardCharsets.UTF_8),
        new String(decode20(""), StandardCharsets.UTF_8),
        new String(decode20(""), StandardCharsets.UTF_8),
        new String(decode20(""), StandardCharsets.UTF_8),
        new String(decode20(""), StandardCharsets.UTF_8),
        new String(decode20(""), StandardCharsets.UTF_8),
        new String(decode20(""), StandardCharsets.UTF_8),
        new String(decode20(""), StandardCharsets.UTF_8),
        new String(decode20(""), StandardCharsets.UTF_8),
        new String(decode20(""), StandardCharsets.UTF_8),
        new String(decode20(""), StandardCharsets.UTF_8),
    };
    
    private static final String stringKey2 = new String(decode20(""), StandardCharsets.UTF_8);
    private static double GRAVITY;
    private static double DRAG;

    private static double maxRise;
    
    private static double minRise;

    private static double riseScale;

    private static double slimeBoost;

    private static double bedRise;
    
    private static double fallDrag;
    
    private static double jumpPadRise;

    private static double landingTolerance;

    private static double edgeMargin;

    private static double speedLimit;

    private static double stepHeight;

    private static double airDrag;
    
    private static double lateralDrag;
    
    private static double ceilingHeight;
    
    private static double tolerance;

    private static final long GAP_LIMIT = 150;

    private static final long PENDING_WINDOW = 2500;

    private static final long TELEPORT_WAIT = 400;

    private static final int MIN_VERSION = 335;

    private static double velocityScale;

    private static double velocityOffset;

    private static final double[] probeOffsets = {-0.3, 0.0, 0.3};
    
    private double prevDy;
    private boolean prevGround;
    private boolean prevHave;
    private long lastTimestamp;
    private long lastSneakTime;
    
    private PendingRise pendingRise;
    
    private static final class PendingRise {
        final long timestamp;
        final double expectedRise;
        final boolean bed;
        
        PendingRise(long timestamp, double expectedRise, boolean bed) {
            this.timestamp = timestamp;
            this.expectedRise = expectedRise;
            this.bed = bed;
        }
    }
    
    public BounceCheck(PlayerData data) {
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
        if (ctx == null) return;
        if (data == null) return;
        if (plugin() == null) return;
        
        PlayerInput input = ctx.input();
        if (input == null) return;
        if (!input.hasPos()) return;
        
        // --- Resolve deferred rise ---
        PendingRise pend = pendingRise;
        pendingRise = null;
        
        // --- Tracking ---
        long now = System.currentTimeMillis();
        
        long ts = input.timestampPacket() > 0 ? input.timestampPacket() : now;
        long gap = (lastTimestamp > 0) ? (ts - lastTimestamp) : 50;
        lastTimestamp = ts;
        
        double dy = ctx.clientDy();
        boolean ground = input.onGround();
        
        boolean hadPrev = prevHave;
        double psdy = prevDy;
        boolean wasGround = prevGround;
        
        prevHave = Double.isFinite(dy);
        prevDy = dy;
        prevGround = ground;
        
        if (!prevHave) {
        	return;
        }
        
        // --- Guard clauses ---
    	Main get = plugin();
        if (!get.isCheckEnabled(strings[1], strings[0])) return;
        
        Player player = player();
        if (player == null || !player.isOnline()) return;
        if (data.isGeyserExempt() || data.isMobile()) return;
        if (data.isBedrockPlayer()) return;
        
        PlayerState2 before = ctx.before();
        boolean sneaking = player.isSneaking()
            || data.isLastDeclaredSneak()
            || (before != null && before.sneaking);
        if (sneaking) {
            lastSneakTime = now;
        }
        if (now - lastSneakTime < TELEPORT_WAIT) return;
        
        if (isExempt(player)) return;
        
        LayeredBlockView world = data.getWorldCache();
        if (world == null || !world.hasKnownData() || !ctx.worldKnown()) return;

        if (pend != null) {
            checkPendingRise(player, pend, dy, ts);
            return;
        }
        
        boolean landed = ground && !wasGround && hadPrev;
        if (landed && gap <= GAP_LIMIT) {
            if (psdy <= -0.36 && dy <= 0.001) {

                double preVelocity = (psdy - 0.08) * 0.98;
                double x = input.x();
                double y = input.y();
                double z = input.z();
                double factor = getBounceFactor(world, x, y, z);
                if (factor <= 0.0) return;
                boolean bed = factor == 0.66;
                
                if (bed && !isMinVersion()) return;
                
                // Bounce velocity after one tick of gravity and drag
                double expectedRise = (-preVelocity * factor - 0.08) * 0.98;
                
                if (expectedRise < 0.15) return;
                if (isNearObstacle(world, input.x(), input.y(), input.z())) return;
                
                pendingRise = new PendingRise(ts, expectedRise, bed);
            }
        }
    }
    
    private void checkPendingRise(Player player, PendingRise pend, double dy, long currentTs) {
        if (currentTs - pend.timestamp > PENDING_WINDOW) return;
        
        double jumpRise = 0.47;
        PotionEffect je = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
        if (je != null) {
            jumpRise += (je.getAmplifier() + 1) * 0.1;
        }

        double strictRequired = pend.expectedRise * 0.85;
        double required = strictRequired > jumpRise ? strictRequired : Math.min(pend.expectedRise * 0.35, 0.4);
        
        if (dy >= required) {
            data.decrementBuffer(strings[2], 1.0);
            return;
        }
        
        boolean clear = pend.expectedRise >= 0.5 && dy <= 0.02;
        data.incrementBuffer(strings[2], clear ? 2.0 : 1.0);
        
        if (data.getBuffer(strings[2]) >= 2.0) {
            plugin().sendAlert(player, 
                strings[2],
                String.format(strings[3], pend.bed ? strings[4] : strings[5], dy, pend.expectedRise),
                null);
            data.setBuffer(strings[2], 1.0);
        }
    }

    private boolean isMinVersion() {
        String ver = data.getClientVersion();
        if (ver == null) return false;
        try {
            return Integer.parseInt(ver.trim()) >= MIN_VERSION;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private double getBounceFactor(LayeredBlockView world, double x, double y, double z) {
        int bx = (int) Math.floor(x);
        int by = (int) Math.floor(y - 0.01);
        int bz = (int) Math.floor(z);
        
        Material center = world.getBlockType(bx, by, bz);
        if (center == null) return 0.0;
        
        boolean slime = center == Material.SLIME_BLOCK;
        boolean bed = isBed(center);
        if (!slime && !bed) return 0.0;
        
        double top = slime ? (by + 1.0) : (by + 0.5625);
        if (Math.abs(y - top) > 0.03) return 0.0;
        
        for (double ox : probeOffsets) {
            for (double oz : probeOffsets) {
                Material m = world.getBlockType((int) Math.floor(x + ox), by, (int) Math.floor(z + oz));
                if (m == null) return 0.0;
                
                if (m == Material.SLIME_BLOCK) {
                    if (!slime) return 0.0;
                } else if (isBed(m)) {
                    if (!bed) return 0.0;
                } else {
                    if (m.isSolid()) return 0.0;
                }
            }
        }
        
        return slime ? 1.0 : 0.66;
    }

    private boolean isBed(Material material) {
        String n = material.name();
        return n.endsWith(strings[6]) || n.equals(strings[7]);
    }

    private boolean isNearObstacle(LayeredBlockView world, double x, double y, double z) {
        int fy = (int) Math.floor(y + 0.01);
        
        for (double ox : probeOffsets) {
            for (double oz : probeOffsets) {
                int bx = (int) Math.floor(x + ox);
                int bz = (int) Math.floor(z + oz);
                
                for (int dy = 0; dy <= 1; dy++) {
                    Material m = world.getBlockType(bx, fy + dy, bz);
                    if (m != null && isBouncyName(m.name())) return true;
                }
                for (int dy = 1; dy <= 3; dy++) {
                    Material m = world.getBlockType(bx, fy + dy, bz);
                    if (m != null && m.isSolid()) return true;
                }
            }
        }
        return false;
    }

    private boolean isBouncyName(String n) {
        return n.contains(strings[8]) || n.contains(strings[9]) || n.contains(strings[10])
            || n.contains(strings[11]) || n.contains(strings[12]) || n.contains(strings[13])
            || n.contains(strings[14]) || n.contains(strings[15]) || n.contains(strings[16])
            || n.contains(strings[17]) || n.contains(strings[18]) || n.contains(strings[19])
            || n.contains(strings[20]) || n.contains(strings[21]);
    }

    private boolean isExempt(Player player) {
        if (data.isMovementExempt() || data.isVelocityExempt()) return true;
        
        if (data.isTeleportExempt() || data.isLagSpiking()) return true;
        if (data.getTimeSinceTeleport() < TELEPORT_WAIT) return true;
        
        if (data.getTicksSinceVelocity() < 20) return true;
        if (data.getTicksSinceServerVelocity() < 20) return true;
        
        if (PlayerStates.isCreativeOrSpectator(player) || PlayerStates.inVehicle(player)) return true;
        if (player.isGliding() || player.isRiptiding() || player.isFlying() || player.getAllowFlight()) return true;
        if (player.isSwimming() || player.isClimbing()) return true;
        if (player.hasPotionEffect(PotionEffectType.LEVITATION) || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) return true;
        
        long now = System.currentTimeMillis();
        
        if (data.getTickCount() - data.getLastWindChargeTick() < 40) return true;
        
        if (now - data.getLastFireworkBoost() < PENDING_WINDOW) return true;
        if (now - data.getLastExplosionTime() < 3500) return true;
        if (data.hasRecentExplosionVelocity() || data.wasRecentlyDamagedWithVelocity()) return true;
        
        return false;
    }
    
    private static byte[] decode20(String b64) {
        byte[] encoded = Base64.getDecoder().decode(b64);
        byte[] result = new byte[encoded.length]; 
        int seed = 1897800891;
        byte[] keyBytes = new byte[16]; 

        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            keyBytes[i] = (byte)(seed >>> 24);
        }
        
        for (int i = 0; i < encoded.length; i++) {
            result[i] = (byte)(encoded[i] ^ keyBytes[i % 16]);
        }
        return result;
    }
}
