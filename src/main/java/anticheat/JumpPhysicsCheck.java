package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class JumpPhysicsCheck extends Check
{
    private static final String lookupKey = new String(decodeXor(""), StandardCharsets.UTF_8);
    private static final long sampleWindowMs = 400L;
    private static final int sampleThreshold = 2;
    private long lastSampleTimestamp;
    private static double gravityFactor, dragFactor, stepHeight, fallTolerance, verticalTolerance;
    private static double maxJumpHeight;
    private static double maxStepHeight;
    private static final String[] lookupStrings = {new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8),};
    public JumpPhysicsCheck(final PlayerData data)
    {
        super(data);
    }

    @Override
    public String name()
    {
        return lookupStrings[0];
    }

    @Override
    public String category()
    {
        return lookupStrings[1];
    }

    @Override
    public EvidenceLevel evidence()
    {
        return EvidenceLevel.HARD;
    }

    @Override
    public void onPostPrediction(final PredictionResult ctx)
    {
        if (ctx == null || this.data == null || plugin() == null)
        {
            return;
        }
        if (!plugin().isCheckEnabled(lookupStrings[1], lookupStrings[2]))
        {
            return;
        }
        final ProtectionDomain domain = ctx.unprotectedDomain();
        if (domain != ProtectionDomain.NONE)
        {
            return;
        }
        if (!ctx.worldKnown() || ctx.before() == null || !ctx.before().initialized || ctx.input() == null)
        {
            return;
        }
        final long timestampPacket = ctx.input().timestampPacket();
        final long sampleTimestamp = (timestampPacket > 0L) ? ctx.input().timestampPacket() : System.currentTimeMillis();
        final long sampleGapMs = (this.lastSampleTimestamp > 0L) ? (sampleTimestamp - this.lastSampleTimestamp) : 50L;
        this.lastSampleTimestamp = sampleTimestamp;
        final Player player = this.player();
        if (player == null || !player.isOnline())
        {
            return;
        }
        if (this.data.isGeyserExempt())
        {
            return;
        }
        if (this.data.isMobile())
        {
            return;
        }
        final double clientDy = ctx.clientDy();
        // Rises no higher than a normal jump only cool the buffer down
        if (!Double.isFinite(clientDy) || clientDy <= 0.42)
        {
            this.data.decrementBuffer(lookupStrings[3], 0.05);
            return;
        }
        if (isExemptFromJumpCheck(player))
        {
            this.data.decrementBuffer(lookupStrings[3], 0.4);
            return;
        }
        final LayeredBlockView world = this.data.getWorldCache();
        if (world == null || !world.hasKnownData())
        {
            return;
        }
        final PlayerState2 fromState = ctx.before();
        final double fromX = fromState.x;
        final double fromY = ctx.before().y;
        final double fromZ = ctx.before().z;
        final double toX = ctx.input().x();
        final double toY = ctx.input().y();
        final double toZ = ctx.input().z();
        if (!BlockSupport.hasSupportBelow(world, fromX, fromY, fromZ, 0.08))
        {
            return;
        }
        if (!BlockSupport.hasSupportBelow(world, toX, toY, toZ, 0.08) && !hasSolidNearby(world, toX, toY, toZ))
        {
            if (!isNearSpecialBlock(world, fromX, fromY, fromZ) && !isNearSpecialBlock(world, toX, toY, toZ))
            {
                final double maxJump = 0.42;
                final PotionEffect boost = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
                final double allowedRise = maxJump + ((boost != null) ? (0.1 * (boost.getAmplifier() + 1)) : 0.0);
                if (sampleGapMs > 400L)
                {
                    return;
                }
                final double gravity = 0.08;
                final double drag = 0.98;
                final double bound0 = Math.max(0L, sampleGapMs);
                final double bound2 = 50.0;
                final double n0 = bound0 / bound2;
                final double n5 = 2.0;
                final double maxTicks = (int) Math.max(n5, Math.ceil(n0 - 0.2));
                double velocity = allowedRise;
                double maxHeight = 0.0;
                // Simulate the vertical rise tick by tick with gravity and drag
                for (int t = 0; t < maxTicks; ++t, velocity = (velocity - gravity) * drag)
                {
                    maxHeight += velocity;
                }
                final double leeway = 0.05;
                final double pingFactor = this.data.getPing();
                final double pingAllowance = Math.min(0.04, Math.max(0, pingFactor - 100) * 0.0002);
                final double allowed = maxHeight + leeway + pingAllowance;
                if ((clientDy - allowed) <= 0.0)
                {
                    this.data.decrementBuffer(lookupStrings[3], 0.1);
                    return;
                }
                this.data.incrementBuffer(lookupStrings[3], 1.5 + Math.min(4.0, (clientDy - allowed) * 12.0));
                if (this.data.getBuffer(lookupStrings[3]) >= 3.0)
                {
                    plugin().sendAlert(player, lookupStrings[4], String.format(lookupStrings[5], clientDy, allowed, clientDy - allowed, (int) maxTicks), null);
                    this.data.setBuffer(lookupStrings[3], 1.0);
                }
            }
            else
            {
                this.data.decrementBuffer(lookupStrings[3], 0.4);
            }
        }
    }

    private boolean hasSolidNearby(final LayeredBlockView world, final double x, final double y, final double z)
    {
        final int by = (int) Math.floor(y - 0.01);
        final double[] offsets = {-0.3, 0.0, 0.3};
        for (final double ox : offsets)
        {
            for (final double oz : offsets)
            {
                final int bx = (int) Math.floor(x + ox);
                final int bz = (int) Math.floor(z + oz);
                final Material type = world.getBlockType(bx, by, bz);
                if (type != null && type != Material.AIR && type.isSolid())
                {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isExemptFromJumpCheck(final Player player)
    {
        if (this.data.isMovementExempt() || this.data.isVelocityExempt() || this.data.isTeleportExempt())
        {
            return true;
        }
        if (this.data.isLagSpiking())
        {
            return true;
        }
        if (this.data.getTimeSinceTeleport() < 400L)
        {
            return true;
        }
        if (this.data.getTicksSinceVelocity() < 20 || this.data.getTicksSinceServerVelocity() < 20)
        {
            return true;
        }
        if (PlayerStates.isCreativeOrSpectator(player) || PlayerStates.inVehicle(player))
        {
            return true;
        }
        if (player.isGliding() || player.isRiptiding())
        {
            return true;
        }
        if (player.isFlying() || player.getAllowFlight())
        {
            return true;
        }
        if (player.hasPotionEffect(PotionEffectType.LEVITATION))
        {
            return true;
        }
        final long now = System.currentTimeMillis();
        if (this.data.getTickCount() - this.data.getLastSlimeBounceTick() < 60L)
        {
            return true;
        }
        if (this.data.getTickCount() - this.data.getLastWindChargeTick() < 40)
        {
            return true;
        }
        if (now - this.data.getLastFireworkBoost() < 2500L)
        {
            return true;
        }
        if (now - this.data.getLastExplosionTime() < 3500L || this.data.hasRecentExplosionVelocity())
        {
            return true;
        }
        return false;
    }

    private boolean isNearSpecialBlock(final LayeredBlockView world, final double x, final double y, final double z)
    {
        final int bx = (int) Math.floor(x);
        final int by = (int) Math.floor(y);
        final int bz = (int) Math.floor(z);
        for (int dx = -1; dx <= 1; ++dx)
        {
            for (int dz = -1; dz <= 1; ++dz)
            {
                for (int dy = -2; dy <= 1; ++dy)
                {
                    final Material type = world.getBlockType(bx + dx, by + dy, bz + dz);
                    final String name;
                    if (type != null && ((name = type.name()).contains(lookupStrings[6]) || name.contains(lookupStrings[7]) || name.contains(lookupStrings[8]) || name.contains(lookupStrings[9]) || name.contains(lookupStrings[10]) || name.contains(lookupStrings[11]) || name.contains(lookupStrings[12]) || name.contains(lookupStrings[13]) || name.contains(lookupStrings[14]) || name.contains(lookupStrings[15]) || name.contains(lookupStrings[16]) || name.contains(lookupStrings[17]) || name.contains(lookupStrings[18]) || name.contains(lookupStrings[19]) || name.contains(lookupStrings[20]) || name.contains(lookupStrings[21])))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // Base64 decode, then XOR with a 16-byte key from a linear congruential generator
    private static byte[] decodeXor(String encoded)
    {
        byte[] data = Base64.getDecoder().decode(encoded);
        int len = data.length;
        byte[] key = new byte[16];
        int seed = -2012158706;
        for (int ki = 0; ki < 16; ki++)
        {
            seed = seed * 1103515245 + 12345;
            key[ki] = (byte) (seed >>> 24);
        }
        for (int di = 0; di < len; di++)
        {
            data[di] = (byte) (data[di] ^ key[di % 16]);
        }
        return data;
    }
}
