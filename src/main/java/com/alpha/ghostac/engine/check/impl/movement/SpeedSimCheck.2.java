package com.alpha.ghostac.engine.check.impl.movement;

import anticheat.Check;
import anticheat.WorldCache;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import java.util.UUID;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

public final class SpeedSimCheck extends Check {

    // tuning

    // larger per-axis deltas are treated as teleports and reset the samples
    private static final double NO_HACK_MAX      = 6.0D;


    //  state

    private Sample lastSample, previousSample;
    private UUID playerId;

   private int sampleCount;

    private long jumpBoostTime;

    private double accumulatedX, accumulatedY, accumulatedZ;

    private double accumulatedSpeed, lastSlip = 1.0D;

    private float yaw;

    private boolean exempt2;

    private void handleFlying(final WrapperPlayClientPlayerFlying flying) {
        final Player player = player();
        if (player == null || !player.isOnline()) {
            return;
        }

        // Yaw is taken before the position test, so rotation-only packets still update it.
        if (flying.hasRotationChanged() && flying.getLocation() != null) {
            yaw = flying.getLocation().getYaw();
            exempt2 = true;
        }

        if (!flying.hasPositionChanged()) {
            return;
        }

        if (flying.getLocation() == null) {
            return;
        }

        final double x = flying.getLocation().getX();
        final double y = flying.getLocation().getY();
        final double z = flying.getLocation().getZ();
        final boolean claimed = flying.isOnGround();
        final long now = System.currentTimeMillis();

        final WorldCache world = data.getWorldCache();
        if (world == null || !world.hasKnownData()) {
            clearSamples();
            return;
        }

        final UUID currentWorld = world.getWorldUid();
        // A world change clears the samples so that deltas never span two worlds.
        if (currentWorld != null && !currentWorld.equals(playerId)) {
            playerId = currentWorld;
            clearSamples();
        }

        if (!world.isKnownMovement((int) Math.floor(x), (int)Math.floor(z),(int) Math.floor(x), (int)Math.floor(z))) {
            clearSamples();
            return;
        }

        if (isOnSupportingBlock(world, x, y, z) || isExempt(player, now)) {
            resetToSample(sampleAt(world, x, y, z, claimed));
            return;
        }


        final Sample cur = sampleAt(world, x, y, z, claimed);

        if (lastSample == null) {
            resetToSample(cur);
            return;
        }

        final double dx = x - lastSample.x;
        final double dy = y - lastSample.y;
        final double dz = z - lastSample.z;

        // Any single axis over 6 blocks, for example dx = 6.5, resets the samples instead of being
        // checked.
        if (Math.abs(dx) > NO_HACK_MAX || Math.abs(dy) > NO_HACK_MAX || Math.abs(dz) > NO_HACK_MAX) {
            resetToSample(cur);
            return;
        }

        if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
            jumpBoostTime = now;
        }

        final double allowedSpeed = getAllowedSpeed(player, now);
        lastSlip = allowedSpeed;

        // Checks run only once two earlier samples exist, so the first moved update after any
        // reset only seeds state.
        if (sampleCount >= 1 && previousSample != null) {


            checkSpeedSimulation(player, world, cur, dx, dy, dz, now);
            checkVerticalSpeed(player, cur, dy);

            checkVerticalMovement(player, cur, dy);

            checkMovement(player, cur, dx, dz, dy, now);
        }

        // Shift previousSample before replacing lastSample, otherwise both would point at the
        // current sample.
        previousSample = lastSample;
        lastSample = cur;
        // Must read accumulatedY before it is overwritten below, so accumulatedSpeed holds the
        // vertical delta from two moved updates back.
        accumulatedSpeed = accumulatedY;

        accumulatedX = dx;

        accumulatedY = dy;

        accumulatedZ = dz;

        // Capped at 1000 so the counter cannot overflow.
        sampleCount = Math.min(sampleCount + 1,  1000);
    }

    private static final class Sample {
        double x, y, z;
        boolean ground;
        boolean strictGround;
        boolean touching;
        boolean air, ceiling, wall;
        double slip;
    }

}
