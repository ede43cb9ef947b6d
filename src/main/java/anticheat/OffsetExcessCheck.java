package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class OffsetExcessCheck extends Check
{
    private static final String bufferKey = new String(decode21(""), StandardCharsets.UTF_8);

    private static final String uncertaintyKey = new String(decode21(""), StandardCharsets.UTF_8);

    private static double thresholdA;

    private static double thresholdB;

    private static double thresholdC;

    private static double thresholdD;

    private static double thresholdE;

    private static double thresholdF;

    private static double thresholdG;

    private static double thresholdH;

    private static double thresholdI;

    private static double thresholdJ;

    private static double thresholdK;

    private static double thresholdL;
    private static final int maxSimTicks = 6;
    private static final long teleportGraceTicks = 400L;
    private static final int velocityTicksThreshold = 10;

    public OffsetExcessCheck(PlayerData data)
    {
        super(data);
    }

    @Override
    public String name()
    {
        return strings[0];
    }

    @Override
    public String category()
    {
        return strings[1];
    }

    @Override
    public EvidenceLevel evidence()
    {
        return EvidenceLevel.HARD;
    }

    @Override
    public void onPostPrediction(PredictionResult ctx)
    {
        if (ctx == null)
        {
            return;
        }

        if (this.data == null || plugin() == null || !plugin().isCheckEnabled(strings[1], strings[0]))
        {
            return;
        }

        if (!MovementHeuristics.simulationAllowed(plugin()))
        {
            return;
        }
        Player player = player();
        if (player == null || !player.isOnline())
        {
            return;
        }

        Entity vehicleEntity = PlayerStates.vehicle(player);
        if (!(vehicleEntity instanceof Boat))
        {
            this.data.decrementBuffer(strings[2], 0.6D);
            return;
        }

        if (PlayerStates.isCreativeOrSpectator(player))
        {
            this.data.decrementBuffer(strings[2], 0.5D);
            return;
        }

        if (this.data.isMovementExempt() || this.data.isVelocityExempt() || this.data.isLagSpiking() || this.data.isMobile())
        {
            this.data.decrementBuffer(strings[2], 0.4D);
            return;
        }
        if (this.data.getTimeSinceTeleport() < teleportGraceTicks || this.data.getTicksSinceVelocity() < velocityTicksThreshold)
        {
            this.data.decrementBuffer(strings[2], 0.4D);
            return;
        }
        if (ctx.unprotectedDomain() != ProtectionDomain.NONE || !ctx.worldKnown())
        {
            return;
        }

        if (this.data.getSimTicks() < maxSimTicks)
        {
            this.data.decrementBuffer(strings[2], 0.4D);
            return;
        }

        double uncertainty = 0.05D;
        uncertainty = Math.max(uncertainty, this.data.getBuffer(strings[3]));
        if (this.data.uncertainty() != null)
        {
            uncertainty = Math.max(uncertainty, this.data.uncertainty().horizontal());
        }

        double margin = resolveMargin(uncertainty);
        double offsetXZ = Math.hypot(ctx.offsetX(), ctx.offsetZ());
        double excess = resolveExcess(offsetXZ, uncertainty, margin);
        if (excess <= 0.0D)
        {
            this.data.decrementBuffer(strings[2], 0.5D);
            return;
        }

        double base = 0.5D;
        double cap = 1.6D;
        double scale = 4.0D;
        // Buffer grows with the excess, capped per tick
        double increment = base + Math.min(cap, excess * scale);
        this.data.incrementBuffer(strings[2], increment);
        if (this.data.getBuffer(strings[2]) >= 3.0D)
        {
            plugin().sendAlert(player, strings[0], String.format(strings[4], offsetXZ, uncertainty), null);
            this.data.setBuffer(strings[2], 0.8D);
        }
    }

    static double resolveMargin(double uncertainty)
    {
        double minMargin = 0.025D;
        return Math.max(minMargin, uncertainty * 0.45D);
    }

    static double resolveExcess(double offset, double uncertainty, double margin)
    {
        double excess = offset - uncertainty;
        return excess - margin;
    }

    // XORs the Base64-decoded bytes with a 16-byte key derived from a linear congruential generator
    private static byte[] decode21(String s) {
        byte[] enc = Base64.getDecoder().decode(s);
        int len = enc.length;
        byte[] key = new byte[16];
        int seed = 507616966;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte)(seed >>> 24);
        }
        for (int i = 0; i < len; i++) {
            enc[i] = (byte)(enc[i] ^ key[i % 16]);
        }
        return enc;
    }

    private static final String[] strings;

    static {
        strings = new String[] {
                new String(decode21(""), StandardCharsets.UTF_8),
                new String(decode21(""), StandardCharsets.UTF_8),
                new String(decode21(""), StandardCharsets.UTF_8),
                new String(decode21(""), StandardCharsets.UTF_8),
                new String(decode21(""), StandardCharsets.UTF_8)
        };
    }
}
