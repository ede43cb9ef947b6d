package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

public final class SimulationCheck extends Check {

    private static final String[] STRINGS = {
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8)
    };
    private static final int AIR_THRESHOLD = 8;
    private static double toleranceA;
    private static double toleranceB;
    private static double toleranceC;
    private static double toleranceE;
    private static boolean isWearingElytra(Player player) {
        try {
            if (player == null) {
                return false;
            }
            if (player.getInventory() == null) {
                return false;
            }
            final ItemStack chest = player.getInventory().getChestplate();
            if (chest == null) {
                return false;
            }
            final String s = chest.getType().name();
            return s.contains(SimulationCheck.STRINGS[11]);
        } catch (final Throwable t) {
            return false;
        }
    }
    public SimulationCheck(final PlayerData playerData) {
        super(playerData);
    }

    @Override
    public String name() {
        return STRINGS[0];
    }

    @Override
    public String category() {
        final String[] array = STRINGS;
        return array[1];
    }

    @Override
    public EvidenceLevel evidence() {
        return EvidenceLevel.HARD;
    }

    @Override
    public CheckTier tier() {
        return CheckTier.SIMULATION;
    }

    @Override
    public void onPostPrediction(final PredictionResult predictionResult) {
        if (this.data != null) { if (this.data.isGeyserExempt()) { return; } }
        if (predictionResult == null) { return; }
        if (this.data == null || this.plugin() == null) { return; }
        if (predictionResult.unprotectedDomain() != ProtectionDomain.NONE || !predictionResult.worldKnown()) {
            this.data.decrementBuffer(STRINGS[2], 0.3d);
            return;
        }
        final Player player = this.player();
        if (player == null) { return; }
        final GameMode gameMode = PlayerStates.gameMode(player);
        if (gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR) {
            this.data.decrementBuffer(STRINGS[2], 0.5d);
            this.data.setBuffer(STRINGS[3], 0.0);
            return;
        }
        if (player.isFlying()) {
            this.data.decrementBuffer(STRINGS[2], 0.5d);
            this.data.setBuffer(STRINGS[3], 0.0);
            return;
        }
        if (player.isGliding() || player.isRiptiding() || player.isSwimming() || PlayerStates.inVehicle(player)) {
            this.data.decrementBuffer(STRINGS[2], 0.4d);
            this.data.setBuffer(STRINGS[3], 0.0);
            return;
        }
        if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING) || player.hasPotionEffect(PotionEffectType.LEVITATION)) {
            this.data.decrementBuffer(STRINGS[2], 0.5d);
            this.data.setBuffer(STRINGS[3], 0.0);
            return;
        }
        if (this.data.isTeleportExempt() || this.data.isVelocityExempt() || this.data.isLagSpiking()) {
            this.data.decrementBuffer(STRINGS[2], 0.35d);
            return;
        }
        if (this.data.getTimeSinceTeleport() < 350L || this.data.getTicksSinceVelocity() < 5) {
            this.data.decrementBuffer(STRINGS[2], 0.25d);
            return;
        }
        if (player.isInWater() || player.getLocation().getBlock().isLiquid()) {
            this.data.decrementBuffer(STRINGS[2], 0.4d);
            this.data.setBuffer(STRINGS[3], 0.0);
            return;
        }
        if (player.isClimbing() || this.data.getBuffer(STRINGS[4]) > 0.0) {
            // Count down the grace buffer, or start it when climbing begins.
            final double buffer = this.data.getBuffer(STRINGS[4]);
            if (buffer > 0.0) {
                this.data.setBuffer(STRINGS[4], Math.max(0.0, this.data.getBuffer(STRINGS[4]) - 0.5d));
            } else {
                this.data.setBuffer(STRINGS[4], 14.0d);
            }
            this.data.decrementBuffer(STRINGS[2], 0.9d);
            this.data.setBuffer(STRINGS[3], 0.0);
            return;
        }
        exemptMotion: {
            try {
                final long nowMs = System.currentTimeMillis();
                final boolean boosted = nowMs - this.data.getLastFireworkBoost() < 5000L
                        || nowMs - this.data.getLastRealFireworkBoost() < 4500L;
                final boolean recentDamage = this.data.getLastDamageTime() > 0L
                        && nowMs - this.data.getLastDamageTime() < 1500L
                        && this.data.hasRealVelocityWithin(1500L);
                final boolean postElytra = this.data.getElytraLandingTime() > 0L && nowMs - this.data.getElytraLandingTime() < 5000L && isWearingElytra(player);
                final boolean recentElytraFlight = this.data.getLastGlideTime() > 0L && nowMs - this.data.getLastGlideTime() < 3000L && isWearingElytra(player);
                if (!boosted && !recentDamage && !postElytra && !recentElytraFlight) {
                    break exemptMotion;
                }
                // Motion explained by boosts, knockback or elytra use: only relax the buffers.
                this.data.decrementBuffer(STRINGS[2], 0.5d);
                this.data.decrementBuffer(STRINGS[5], 0.5d);
                this.data.setBuffer(STRINGS[3], 0.0);
                return;
            }
            catch (final Throwable t) {}
        }
        final PlayerState2 after = predictionResult.afterRef();
        final boolean clientGround = after != null && after.onGround;
        final int air = this.data.getAirTicks();
        final double dy = predictionResult.clientDy();
        final double dh = Math.hypot(predictionResult.clientDx(), predictionResult.clientDz());
        if (!clientGround && air >= 8) {
            if (dy >= 0.0) {
                this.data.decrementBuffer(STRINGS[2], 0.3d);
                this.data.setBuffer(STRINGS[3], 0.0);
                return;
            }
            final boolean verifiedStep = StepVerifier.isVerifiedStep(this.data,
                    predictionResult.beforeRef() != null && predictionResult.beforeRef().initialized
                            ? new Location(player.getWorld(), predictionResult.beforeRef().x, predictionResult.beforeRef().y, predictionResult.beforeRef().z) : null,
                    predictionResult.afterRef() != null && predictionResult.afterRef().initialized
                            ? new Location(player.getWorld(), predictionResult.afterRef().x, predictionResult.afterRef().y, predictionResult.afterRef().z) : null,
                    predictionResult.clientDx(), predictionResult.clientDy(), predictionResult.clientDz(),
                    predictionResult.beforeRef() != null && predictionResult.beforeRef().onGround,
                    predictionResult.afterRef() != null && predictionResult.afterRef().onGround);
            final boolean verifiedStepDown = StepVerifier.isVerifiedStepDown(this.data,
                    predictionResult.beforeRef() != null && predictionResult.beforeRef().initialized
                            ? new Location(player.getWorld(), predictionResult.beforeRef().x, predictionResult.beforeRef().y, predictionResult.beforeRef().z) : null,
                    predictionResult.afterRef() != null && predictionResult.afterRef().initialized
                            ? new Location(player.getWorld(), predictionResult.afterRef().x, predictionResult.afterRef().y, predictionResult.afterRef().z) : null,
                    predictionResult.clientDx(), predictionResult.clientDy(), predictionResult.clientDz(),
                    predictionResult.beforeRef() != null && predictionResult.beforeRef().onGround,
                    predictionResult.afterRef() != null && predictionResult.afterRef().onGround, air);
            if (!verifiedStep && !verifiedStepDown) {
                final boolean inClampBand = dy <= -0.02d && dy >= -0.34d && dh > 0.05d;
                final PlayerData data = this.data;
                double ref = data.getBuffer(STRINGS[6]);
                if (ref == 0.0) {
                    ref = dy;
                    this.data.setBuffer(STRINGS[6], dy);
                }
                final boolean stable = Math.abs(dy - ref) <= 0.055d;
                if (stable && inClampBand) {
                    this.data.setBuffer(STRINGS[6], ref * 0.7d + dy * 0.3d);
                }
                else if (inClampBand) {
                    this.data.setBuffer(STRINGS[6], dy);
                }
                else {
                    this.data.setBuffer(STRINGS[6], 0.0);
                }
                final double expectedMinMag = Math.min(3.5d, 0.08d * Math.max(0, air - 1) * 0.85d);
                final boolean slowerThanGravity = -dy + 0.04d < expectedMinMag;
                final double predictedDy = predictionResult.predictedDy();
                final double verticalResidual = Math.abs(dy - predictedDy);
                final double simulationVerticalSlack = Math.max(0.08d, predictionResult.toleranceUsed() + this.data.getBuffer(STRINGS[7]) * 0.2d);
                final boolean simulationRejects = dy - predictedDy > simulationVerticalSlack;
                final boolean simulationConsistent = verticalResidual <= simulationVerticalSlack || predictionResult.offsetY() <= simulationVerticalSlack;
                final boolean simulationLegal = predictionResult.deviation() <= Math.max(0.12d, predictionResult.toleranceUsed() + 0.12d);
                // Steady slow descent that the simulation can neither explain nor accept.
                final boolean localViolation = inClampBand && slowerThanGravity && air >= 8 && !simulationConsistent
                        && !simulationLegal && simulationRejects;
                final MovementUncertainty facadeUncertainty = new MovementUncertainty();
                facadeUncertainty.addVertical(0.055d, STRINGS[8]);
                final PlayerSnapshot observedResidual = new PlayerSnapshot(this.data.getTickCount(), 0L, System.nanoTime(), 0, 0.0, dy, 0.0, 0.0f, 0.0f, 0.0, 0.0, 0.0, clientGround, player.isSprinting(), player.isSneaking(), false, this.data.getPing(), 0, 0L, false, false);
                final PlayerSnapshot simulatedResidual = new PlayerSnapshot(this.data.getTickCount(), 0L, System.nanoTime(), 0, 0.0, predictionResult.predictedDy(), 0.0, 0.0f, 0.0f, 0.0, 0.0, 0.0, clientGround, player.isSprinting(), player.isSneaking(), false, this.data.getPing(), 0, 0L, false, false);
                final MovementValidator.ValidationResult facadeResult = MovementValidator.evaluate(observedResidual, simulatedResidual, facadeUncertainty, 0.0, STRINGS[0]);
                final String name = this.name();
                CheckStats.recordFacadeShadow(name, !localViolation, facadeResult.insideLegalSpace);
                if (facadeResult.evidence != null) {
                    final RiskEngine.RiskAction riskAction = RiskEngine.instance().decide(player.getUniqueId().toString(), facadeResult.evidence);
                    final boolean riskFlagged = riskAction != RiskEngine.RiskAction.NONE && riskAction != RiskEngine.RiskAction.LOG;
                    final String string = "risk." + this.name();
                    CheckStats.recordFacadeShadow(string, !localViolation, !riskFlagged);
                }
                if (localViolation && stable) {
                    final double streak = this.data.getBuffer(STRINGS[3]) + 1.0;
                    this.data.setBuffer(STRINGS[3], streak);
                    double add = 1.15d;
                    add += 0.55d;
                    if (dy > -0.18d && dy < -0.04d) {
                        add = add + 0.45d;
                    }
                    if (dh >= 0.15d) {
                        add = add + 0.35d;
                    }
                    if (air >= 12 && dy > -0.22d) {
                        add = add + 0.5d;
                    }
                    this.data.incrementBuffer(STRINGS[2], add);
                    this.data.incrementBuffer(STRINGS[5], add * 0.85d);
                    if (this.data.getBuffer(STRINGS[2]) >= 2.4d) {
                        if (streak >= 3.0d) {
                            final Main main = this.plugin();
                            main.sendAlert(player, STRINGS[9], String.format(STRINGS[10], dy, dh, air, streak), null);
                            this.data.setBuffer(STRINGS[2], 0.8d);
                            this.data.setBuffer(STRINGS[5], 0.5d);
                        }
                    }
                }
                else {
                    if (localViolation) {
                        this.data.setBuffer(STRINGS[3], 0.0);
                        this.data.decrementBuffer(STRINGS[2], 0.5d);
                        this.data.decrementBuffer(STRINGS[5], 0.5d);
                    }
                    else if (dy < -0.35d) {
                        this.data.decrementBuffer(STRINGS[2], 0.75d);
                        this.data.decrementBuffer(STRINGS[5], 0.7d);
                        this.data.setBuffer(STRINGS[3], 0.0);
                        this.data.setBuffer(STRINGS[6], 0.0);
                    }
                    else {
                        this.data.decrementBuffer(STRINGS[2], 0.35d);
                        this.data.setBuffer(STRINGS[3], Math.max(0.0, this.data.getBuffer(STRINGS[3]) - 1.0));
                    }
                }
                return;
            }
            this.data.decrementBuffer(STRINGS[2], 0.8d);
            this.data.setBuffer(STRINGS[3], 0.0);
            this.data.setBuffer(STRINGS[6], 0.0);
            return;
        }
        this.data.decrementBuffer(STRINGS[2], 0.45d);
        this.data.setBuffer(STRINGS[3], 0.0);
        this.data.setBuffer(STRINGS[6], 0.0);
    }

    private static byte[] decodeXor(final String pattern) {
        final byte[] decode = Base64.getDecoder().decode(pattern);
        final int length = decode.length;
        byte[] array = new byte[16];
        int seed = 1858475602;
        for (int j = 0; j < 16; ++j) {
            seed = seed * 1103515245 + 12345;
            array[j] = (byte)(seed >>> 24);
        }
        for (int i = 0; i < length; ++i) {
            decode[i] ^= array[i % 16];
        }
        return decode;
    }
}
