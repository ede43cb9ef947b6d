/*
 * Tracks each survival player's fall from movement packets and raises NoFall alerts when ground
 * claims, landings or hops do not fit the tracked fall. Each packet either resets the tracker
 * (flight or glide exemption) or goes through one long pass that works out a position, fall delta
 * and fall distance, then through a series of independent checks. Those checks share one
 * per-player FallTracker and one violation buffer in PlayerData, keyed by encodedMessages[1]. Only
 * packets that carry a position update the stored position and air flags, so packets without one
 * are judged against the last positional packet.
 */
package anticheat;

import com.alpha.ghostac.Main;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

public class NoFallListener implements Listener {
    private final Main plugin;
    /**
     * Holds one FallTracker per player UUID, created lazily on that player's first checked packet;
     * the concurrent map allows packet handling off the main thread.
     */
    private final Map<UUID, FallTracker> trackers = new ConcurrentHashMap<>();

    /**
     * Called once per movement packet; claimedGround is the client's on-ground flag, and x, y, z
     * are meaningful only when hasPosition is true.
     */
    public void handleFlyingPacket(Player player, PlayerData data, boolean claimedGround, boolean hasPosition, double x, double y, double z) {
        // These early exits leave the tracker untouched, so its state resumes from where it was
        // when checking applies again.
        if (isFallDamageDisabled(player)) {
            return;
        }
        if (!plugin.isAnticheatEnabled() || !isNoFallEnabled()) {
            return;
        }
        if (!PlayerUtil.isSurvival(player)) {
            return;
        }
        // Packets that pass the gates above always get a tracker, even when they turn out to be
        // exempt.
        FallTracker tracker = trackers.computeIfAbsent(player.getUniqueId(), ignored -> new FallTracker());
        // Exempt players take the else branch at the end, which wipes the tracker so no fall
        // carries over past flight or gliding.
        if (!isFlightOrGlideExempt(player, data)) {
            Location bukkitLocation = player.getLocation();
            // Cobwebs, special environments and nearby special blocks skip every check but do not
            // reset the tracker, unlike the flight exemption.
            boolean genericExempt = isInSpecialEnvironment(player) || isInCobweb(bukkitLocation) || isNearSpecialBlock(bukkitLocation);
            if (!genericExempt) {
                long now = System.currentTimeMillis();
                // A long gap since the previous packet hints at held-back movement
                boolean blinkWindow = tracker.lastAirTime > 0L && now - tracker.lastAirTime > 450L;
                // The timestamp is updated after the gap is measured, so blinkWindow always
                // compares against the previous checked packet. Example: last 1 000 ms, now 1 500
                // ms gives a 500 ms gap, which is over 450, so the window is open.
                tracker.lastAirTime = now;
                double checkX;
                double checkY;
                double checkZ;
                // Packets without a position reuse the stored previous position if there is one,
                // else the server's current location. The stored X, Y and Z live in the fields
                // lastY, lastVelocity and peakHeight respectively.
                if (hasPosition) {
                    checkX = x;
                    checkY = y;
                    checkZ = z;
                } else if (tracker.inAir) {
                    checkX = tracker.lastY;
                    checkY = tracker.lastVelocity;
                    checkZ = tracker.peakHeight;
                } else {
                    checkX = bukkitLocation.getX();
                    checkY = bukkitLocation.getY();
                    checkZ = bukkitLocation.getZ();
                }
                double fallDelta = 0.0;
                // fallDelta is the Y change since the last positional packet, and stays 0.0 for
                // packets without a position or with no stored position. Example: stored Y 70.0,
                // new Y 68.5 gives -1.5.
                if (hasPosition && tracker.inAir) {
                    fallDelta = checkY - tracker.lastVelocity;
                    double minFallDelta = java.lang.Double.longBitsToDouble(0x1abd7fb4157b328eL ^ 0xa539055552d526f5L);
                    if (fallDelta < minFallDelta) {
                        // Downward movement past minFallDelta adds its size to the tracked fall,
                        // so -1.5 adds 1.5.
                        tracker.fallDistance += -fallDelta;
                    } else if (fallDelta > java.lang.Double.longBitsToDouble(0xc22a6c1ccd05a580L ^ 0xfd9e16fd8aabb1fbL) && claimedGround) {
                        tracker.fallDistance = 0.0;
                    }
                }
                // Taking the larger of the tracked and server fall distance keeps checks working
                // when one of the two sources lags behind.
                double currentFallDistance = Math.max(tracker.fallDistance, data.getServerFallDistance());
                double feetGap = measureGap(player, data, checkX, checkY, checkZ);
                boolean feetTouchingSolid = feetGap < java.lang.Double.longBitsToDouble(0x5beb849d3ca4da3eL ^ 0x6427ac68fe2b8617L);
                boolean specialSupport = isStandingOnSpecialBlock(player, data, checkX, checkY, checkZ);
                Location bukkitPacketLocation = new Location(player.getWorld(), checkX, checkY, checkZ);

                boolean boatOrVehicle = isInVehicleOrNearBoat(player, checkX, checkY, checkZ);
                // Any one of these sources counts as support: the world cache, the Bukkit block
                // below, a passable block at the feet, a vehicle or boat, or a thin decoration
                // block at the floored coordinates.
                boolean hasSupportBelow = BlockSupport.hasSupportBelow(data.getWorldCache(), checkX, checkY, checkZ, java.lang.Double.longBitsToDouble(0x8aad9c955b02d519L ^ 0xb546afa66831e62aL))
                        || BlockSupport.hasSupportBelow(bukkitPacketLocation)
                        || isInPassableBlock(bukkitPacketLocation)
                        || boatOrVehicle
                        || BlockSupport.isThinSupportDecoration(data.getWorldCache(), (int) Math.floor(checkX), (int) Math.floor(checkY), (int) Math.floor(checkZ));
                boolean unknownLanding = isWorldUnknown(data, checkX, checkY, checkZ);
                double physicalAirThreshold = java.lang.Double.longBitsToDouble(0x71b6ee6ea8786371L ^ 0x4e5777f731e1faebL);
                // Being clearly airborne needs a large feet gap and no support of any kind,
                // including an unknown world at that point.
                boolean clearlyAirborne = feetGap > physicalAirThreshold && !hasSupportBelow && !specialSupport && !boatOrVehicle && !unknownLanding;
                // Any sign of a real landing: small gap, support, last tick on a block or an unknown world
                boolean nearTrueLanding = feetGap <= java.lang.Double.longBitsToDouble(0x8d7583819dce0630L ^ 0xb28983819dce0630L)
                        || hasSupportBelow || specialSupport || boatOrVehicle || tracker.onGroundLastTick || unknownLanding;
                // Lag spikes or high ping variance mark the player as a lag victim, which several
                // checks below use to hold back.
                boolean lagVictim = data.isLagSpiking()
                        || data.getPingVariance() > java.lang.Double.longBitsToDouble(0xada7804480ba6136L ^ 0xedf7c04480ba6136L);

                if (hasPosition) {
                    double maxFallDelta = java.lang.Double.longBitsToDouble(0xbb333bdf8d0eb9c8L ^ 0x7b23f71341c27505L);
                    // A single positional drop beyond maxFallDelta alerts at once unless lag or a
                    // blink gap could explain it.
                    if (tracker.inAir && fallDelta < maxFallDelta && !lagVictim && !blinkWindow) {
                        plugin.sendAlert(player, encodedMessages[1],
                                String.format(encodedMessages[4], Double.valueOf(fallDelta), Double.valueOf(currentFallDistance)), null);
                        data.setBuffer(encodedMessages[1], java.lang.Double.longBitsToDouble(0xf7bec5096c4b0dfaL ^ 0xc84f5c90f5d29460L));
                        tracker.resetAirFlags();
                    }
                }
                // In or near a vehicle or boat, the fall is forgiven, the buffer drops and the
                // player counts as landed. The return skips all later checks for this packet.
                if (boatOrVehicle) {
                    tracker.fallDistance = 0.0;
                    data.decrementBuffer(encodedMessages[1], java.lang.Double.longBitsToDouble(0x1ae43f97e921b0dfL ^ 0x5ae43f97e921b0dfL));
                    data.resetFallingTicks();
                    tracker.resetAirFlags();
                    tracker.onGroundLastTick = true;
                    tracker.lastLandTime = now;
                    return;
                }
                // Near liquid or a climbable block with little vertical change, the fall distance
                // is capped rather than cleared, and the method returns early.
                if (Math.abs(fallDelta) < java.lang.Double.longBitsToDouble(0x95e6b84ac25f549L ^ 0x36ea1165eb8be132L)
                        && isNearLiquidOrClimbable(player, data, checkX, checkY, checkZ)) {
                    tracker.fallDistance = Math.min(tracker.fallDistance, java.lang.Double.longBitsToDouble(0x92caeb7e50ada490L ^ 0xad1aeb7e50ada490L));
                    data.decrementBuffer(encodedMessages[1], 1.0);
                    tracker.resetAirFlags();
                    tracker.onGroundLastTick = true;
                    return;
                }
                // Ground claimed while clearly in the air after a fall
                if (claimedGround && clearlyAirborne
                        && currentFallDistance > java.lang.Double.longBitsToDouble(0x8e0789b64448d67aL ^ 0xb1fe102fddd14fe0L)
                        && !nearTrueLanding) {
                    // Under lag a short, slow fall with a position is let through
                    boolean lagTolerated = lagVictim
                            && !(currentFallDistance > java.lang.Double.longBitsToDouble(0x7eb198708a764d4aL ^ 0x3eb7fe16ec102b2cL))
                            && !(fallDelta < java.lang.Double.longBitsToDouble(0x9b273a756c8c6c2cL ^ 0x24f15c130aea0a4aL))
                            && hasPosition;
                    // Each tolerated-lag condition must hold for the packet to pass; otherwise the
                    // spoof is counted.
                    if (!lagTolerated) {
                        // Packets without a position also bump the status-ground counter, which
                        // feeds recordJumpSpoofBurst below.
                        tracker.recordAirGroundSpoof();
                        if (!hasPosition) {
                            tracker.recordStatusGround();
                        }
                        if (blinkWindow && fallDelta < java.lang.Double.longBitsToDouble(0xb1cf2adbd620b756L ^ 0xe71928a3da5a9eeL)
                                && currentFallDistance > java.lang.Double.longBitsToDouble(0xac19be6efc8cfbe4L ^ 0xec1027f76515627eL)) {
                            tracker.recordBlinkBurst();
                        }
                        // The buffer weight depends on the packet: one for status-only packets,
                        // and for positional packets one of two weights chosen by how large the
                        // drop was.
                        data.incrementBuffer(encodedMessages[1], !hasPosition
                                ? java.lang.Double.longBitsToDouble(0x93be09397a0fd768L ^ 0xd3bd3a0a493ce45bL)
                                : fallDelta < java.lang.Double.longBitsToDouble(0x6dde4d2a33cef14cL ^ 0xd20281e6ff023d81L)
                                        ? java.lang.Double.longBitsToDouble(0x9c42ef2ff2db08ceL ^ 0xdc44894994bd6ea8L)
                                        : java.lang.Double.longBitsToDouble(0x3256b9fd606d8029L ^ 0xda0df9b060be64fL));
                        // Each burst flag can alert on its own, without waiting for the buffer to
                        // reach its limit.
                        boolean recordFallGroundSpoofBurst = hasPosition
                                && fallDelta < java.lang.Double.longBitsToDouble(0x82c6ef567abe043eL ^ 0x3d1089301cd86258L)
                                && currentFallDistance > java.lang.Double.longBitsToDouble(0xb2af53602071be2cL ^ 0xf2ac605313428d1fL)
                                && feetGap > java.lang.Double.longBitsToDouble(0x7fd2fec86ffd3929L ^ 0x402efec86ffd3929L);
                        boolean recordJumpSpoofBurst = !hasPosition
                                && tracker.getStatusGroundCount() >= 3
                                && currentFallDistance > java.lang.Double.longBitsToDouble(0xaaebe4d61cd6c5d9L ^ 0xeae8d7e52fe5f6eaL);
                        boolean recordAirGroundSpoofBurst = tracker.getAirGroundSpoofCount() >= 3
                                && currentFallDistance > java.lang.Double.longBitsToDouble(0x8c4b72b63dca3efdL ^ 0xcc4fbe7af106f230L)
                                && fallDelta < java.lang.Double.longBitsToDouble(0x61d78df868f33555L ^ 0xde63f7192f5d212eL);
                        boolean recordBlinkFlushSpoof = tracker.getBlinkBurstCount() >= 2
                                && currentFallDistance > java.lang.Double.longBitsToDouble(0x610b7e7fa3b3e542L ^ 0x21077e7fa3b3e542L)
                                && fallDelta < java.lang.Double.longBitsToDouble(0x3d551600e32eeeddL ^ 0x82962533d01dddeeL)
                                && clearlyAirborne;
                        // Any burst flag or a full buffer raises a single alert for this packet.
                        if (recordFallGroundSpoofBurst
                                || recordJumpSpoofBurst
                                || recordAirGroundSpoofBurst
                                || recordBlinkFlushSpoof
                                || data.getBuffer(encodedMessages[1]) >= java.lang.Double.longBitsToDouble(0x7b5adc91093ce896L ^ 0x3b48dc91093ce896L)) {
                            String alertTag;
                            // The tag follows a fixed priority: fall-ground burst first, then
                            // blink flush, then a tag chosen by whether the packet had a position.
                            if (recordFallGroundSpoofBurst) {
                                alertTag = encodedMessages[5];
                            } else if (recordBlinkFlushSpoof) {
                                alertTag = encodedMessages[6];
                            } else {
                                alertTag = !hasPosition ? encodedMessages[7] : encodedMessages[8];
                            }
                            String details = String.format(encodedMessages[9], alertTag, Double.valueOf(currentFallDistance),
                                    Double.valueOf(fallDelta), Double.valueOf(feetGap));
                            plugin.sendAlert(player, encodedMessages[1], details, null);
                            // After an alert the buffer is set to a fixed value and the air flags
                            // are cleared, so the same fall does not alert again on every
                            // following packet.
                            data.setBuffer(encodedMessages[1], java.lang.Double.longBitsToDouble(0xc24f4748133a3264L ^ 0xfdbeded18aa3abfeL));
                            tracker.resetAirFlags();
                        }
                    }
                }
                // Rebuilds a condition of the same shape as the block above, so the status-only
                // check below does not count a packet that block already handled.
                boolean airSpoofHandled = claimedGround && clearlyAirborne
                        && currentFallDistance > java.lang.Double.longBitsToDouble(0x2e821378081f3532L ^ 0x117b8ae19186aca8L)
                        && !nearTrueLanding;

                // Status-only packet claiming ground while the last position was still in the air
                if (!hasPosition && claimedGround && !airSpoofHandled && !lagVictim && !specialSupport
                        && tracker.inAir
                        && tracker.landingY < java.lang.Double.longBitsToDouble(0x60749ec482f67c4fL ^ 0xdfa7adf7b1c54f7cL)
                        && !tracker.onGroundLastTick
                        && feetGap > java.lang.Double.longBitsToDouble(0x6f77eb7d0481416cL ^ 0x50a4d84e37b2725fL)
                        && currentFallDistance > java.lang.Double.longBitsToDouble(0xcfee0f68eeaceea1L ^ 0xf0160f68eeaceea1L)) {
                    // The ground-tick count starts over on its first use or after 30 s of quiet.
                    // Example: last hit at 10 000 ms, now 45 000 ms gives 35 000 > 30 000, so the
                    // count resets to 0 and then becomes 1.
                    if (tracker.groundSince == 0L || now - tracker.groundSince > 30000L) {
                        tracker.groundTicks = 0;
                    }
                    tracker.groundSince = now;
                    tracker.groundTicks++;
                    data.incrementBuffer(encodedMessages[1], java.lang.Double.longBitsToDouble(0xcb9734e196b24c42L ^ 0x8b9407d2a5817f71L));
                    // Two status-only ground claims within the window, or a full buffer, are
                    // enough to alert.
                    if (tracker.groundTicks >= 2
                            || data.getBuffer(encodedMessages[1]) >= java.lang.Double.longBitsToDouble(0xdef7d9379caeb6b9L ^ 0x9ee5d9379caeb6b9L)) {
                        String biDetails = String.format(encodedMessages[10], Double.valueOf(currentFallDistance),
                                Double.valueOf(tracker.landingY), Double.valueOf(feetGap));
                        plugin.sendAlert(player, encodedMessages[1], biDetails, null);
                        data.setBuffer(encodedMessages[1], java.lang.Double.longBitsToDouble(0xfac9b2a66bc96c9cL ^ 0xc5382b3ff250f506L));
                        tracker.resetAirFlags();
                    }
                }

                // With no recorded landing, sinceLand is Long.MAX_VALUE, so the 800 ms condition
                // below passes.
                long sinceLand = tracker.lastLandTime == 0L ? Long.MAX_VALUE : now - tracker.lastLandTime;
                // A fall with a small delta and a mid-range gap while not claiming ground, at
                // least 800 ms after the last landing, counts as a forced jump.
                if (hasPosition
                        && currentFallDistance >= java.lang.Double.longBitsToDouble(0xef463a510eba81a2L ^ 0xaf4af69dc2764d6fL)
                        && fallDelta > java.lang.Double.longBitsToDouble(0x80b424c063b754c9L ^ 0xbf6c752be6a9ec9bL)
                        && fallDelta < java.lang.Double.longBitsToDouble(0xef890812369279cbL ^ 0xd0528d0c8ec3924eL)
                        && feetGap > java.lang.Double.longBitsToDouble(0xb50b3629e6bbff29L ^ 0x8ae33629e6bbff29L)
                        && feetGap < java.lang.Double.longBitsToDouble(0x6a5d471cd2eaed1eL ^ 0x55a8de854b737484L)
                        && !claimedGround && !tracker.onGroundLastTick
                        && tracker.landingY < java.lang.Double.longBitsToDouble(0x456f60a06b4f031cL ^ 0xfaa6f939f2d69a86L)
                        && sinceLand > 800L && !specialSupport) {
                    tracker.recordForceJump();
                    data.incrementBuffer(encodedMessages[1], java.lang.Double.longBitsToDouble(0xe1d6b1e86ed52c25L ^ 0xde2a7d24a219e0e8L));
                    // Alerts on the second forced jump, or on the first one if the fall distance,
                    // gap and buffer all reach their higher thresholds.
                    if (tracker.forceJumps >= 2
                            || (currentFallDistance >= java.lang.Double.longBitsToDouble(0x49387380df57c90aL ^ 0x92c7380df57c90aL)
                                    && feetGap >= java.lang.Double.longBitsToDouble(0xd0f068c8c2f2c0f0L ^ 0xef1ca4040e3e0c3dL)
                                    && data.getBuffer(encodedMessages[1]) >= java.lang.Double.longBitsToDouble(0x2a9bf7f0ff0183b9L ^ 0x15673b3c33cd4f74L))) {
                        String cLTFFormatted = String.format(encodedMessages[11], Double.valueOf(currentFallDistance),
                                Double.valueOf(fallDelta), Double.valueOf(feetGap));
                        plugin.sendAlert(player, encodedMessages[1], cLTFFormatted, null);
                        data.setBuffer(encodedMessages[1], 1.0);
                        tracker.forceJumps = 0;
                    }
                }

                // A pending micro hop followed quickly by a ground claim
                if (tracker.wasOnGround) {
                    // Example: hop recorded at 5 000 ms, ground claim at 5 200 ms gives a 200 ms
                    // gap, which falls within the 250 ms window.
                    boolean withinWindow = now - tracker.groundTime <= 250L;
                    if (claimedGround && withinWindow
                            && currentFallDistance > java.lang.Double.longBitsToDouble(0xbc55c941329a9db8L ^ 0xfc51c941329a9db8L)
                            && !specialSupport) {
                        // speedSample holds the fallDelta saved when the hop was recorded.
                        double fiDecl = tracker.speedSample;
                        String fvsiFormat = String.format(encodedMessages[12], Double.valueOf(currentFallDistance), Double.valueOf(fiDecl));
                        plugin.sendAlert(player, encodedMessages[1], fvsiFormat, null);
                        data.setBuffer(encodedMessages[1], 1.0);
                        tracker.resetAirFlags();
                    }
                    // The pending hop is used up whether or not it alerted.
                    tracker.wasOnGround = false;
                }

                if (hasPosition && currentFallDistance > java.lang.Double.longBitsToDouble(0x3efa79f2656f450fL ^ 0x7efe79f2656f450fL)
                        && !claimedGround && fallDelta > java.lang.Double.longBitsToDouble(0xd14d2ace7dfa97aeL ^ 0xec3cbd57fcd77dbfL)
                        && fallDelta < java.lang.Double.longBitsToDouble(0x5f869e9da583f4eaL ^ 0x60de0de919e98a10L)
                        && !specialSupport && tracker.landingY < java.lang.Double.longBitsToDouble(0xdb95ebb69e4b4cf3L ^ 0x6445ebb69e4b4cf3L)) {
                    // The hop count starts over if the previous hop was more than 15 s ago.
                    if (tracker.airSince > 0L && now - tracker.airSince > 15000L) {
                        tracker.microHops = 0;
                    }
                    tracker.airSince = now;
                    tracker.recordMicroHop();
                    data.incrementBuffer(encodedMessages[1], java.lang.Double.longBitsToDouble(0x43c5a8bc48bda624L ^ 0x7c33ceda2edbc042L));
                    // A second hop alerts at once. A first hop instead arms the pending
                    // ground-claim check above for the next packet.
                    if (tracker.getMicroHopCount() >= 2) {
                        String aoDetails = String.format(encodedMessages[13], Double.valueOf(currentFallDistance), Double.valueOf(fallDelta));
                        plugin.sendAlert(player, encodedMessages[1], aoDetails, null);
                        data.setBuffer(encodedMessages[1], 1.0);
                        tracker.resetAirFlags();
                    } else {
                        tracker.wasOnGround = true;
                        tracker.groundTime = now;
                        tracker.speedSample = fallDelta;
                    }
                }

                // Falling onto a block-aligned height with a block below without claiming ground
                if (hasPosition && tracker.inAir && !claimedGround && !lagVictim
                        && !blinkWindow && !specialSupport
                        && fallDelta < java.lang.Double.longBitsToDouble(0xdd6fea716b00d30bL ^ 0x62db90902caec770L)
                        && currentFallDistance >= java.lang.Double.longBitsToDouble(0xaa58f80c8abcf82L ^ 0x4aafe9e6aecda9e4L)
                        && Math.abs(checkY - Math.rint(checkY)) <= java.lang.Double.longBitsToDouble(0x7586649b37e6e6a9L ^ 0x4aeef7ef8b8c9853L)
                        && hasBlockBelowFeet(data, checkX, checkY, checkZ)) {
                    // Same windowed counting as the other checks, here with a 20 s reset.
                    if (tracker.lastNoGroundTime > 0L && now - tracker.lastNoGroundTime > 20000L) {
                        tracker.noGroundCount = 0;
                    }
                    tracker.lastNoGroundTime = now;
                    tracker.noGroundCount++;
                    data.incrementBuffer(encodedMessages[1], java.lang.Double.longBitsToDouble(0x6f23115596498b4bL ^ 0x50da88cc0fd012d1L));
                    // Alerts on a second occurrence, or at once if the fall distance is already
                    // large.
                    if (tracker.noGroundCount >= 2
                            || currentFallDistance >= java.lang.Double.longBitsToDouble(0x50c1a1022dc617cL ^ 0x451e1a1022dc617cL)) {
                        String mhDetails = String.format(encodedMessages[14], Double.valueOf(currentFallDistance), Double.valueOf(fallDelta));
                        plugin.sendAlert(player, encodedMessages[1], mhDetails, null);
                        data.setBuffer(encodedMessages[1], 1.0);
                        tracker.resetAirFlags();
                    }
                }

                // Only positional packets reach the remaining checks and the state updates at the
                // end.
                if (hasPosition) {
                    Location prev = data.getLastRawMovementPacketLocation();
                    // Requiring the same world keeps a teleport across worlds from looking like
                    // horizontal movement.
                    if (prev != null && prev.getWorld() != null
                            && prev.getWorld().equals(player.getWorld())) {
                        double edx = checkX - prev.getX();
                        double edz = checkZ - prev.getZ();
                        double flyLim = java.lang.Double.longBitsToDouble(0x7c83854e0e0a7e1L ^ 0x47c03854e0e0a7e1L);
                        if (currentFallDistance > flyLim && !claimedGround) {
                            // The limit is tested on |dx| + |dz|, while the alert reports the
                            // straight-line distance. Example: dx 0.3 and dz 0.4 give 0.7 for the
                            // test and 0.5 for the report.
                            double flyH = Math.abs(edx) + Math.abs(edz);
                            double flyHLim = java.lang.Double.longBitsToDouble(0x4eda28eaf8dffb94L ^ 0xeea28eaf8dffb94L);
                            if (flyH > flyHLim) {
                                double flyV = Math.abs(fallDelta);
                                double flyVLim = java.lang.Double.longBitsToDouble(0x2359c20edba9608fL ^ 0x6359c20edba9608fL);
                                if (flyV < flyVLim) {
                                    String isf = String.format(encodedMessages[15],
                                            Double.valueOf(currentFallDistance),
                                            Double.valueOf(Math.hypot(edx, edz)));
                                    // This alert leaves the buffer and the air flags as they are.
                                    plugin.sendAlert(player, encodedMessages[1], isf, null);
                                }
                            }
                        }
                    }

                    if (claimedGround
                            && currentFallDistance > java.lang.Double.longBitsToDouble(0x5d5ce31061463251L ^ 0x1d50e31061463251L)
                            && fallDelta < java.lang.Double.longBitsToDouble(0x1f9a86c760220f37L ^ 0xa02b6d427e9a5edbL)
                            && fallDelta > java.lang.Double.longBitsToDouble(0x28e3c5583da89483L ^ 0x9727bfb97a0680f8L)) {
                        double nFSSCPX = checkX;
                        double nFSSCPY = checkY;
                        double nFSSCPZ = checkZ;
                        // A ground claim onto solid footing with a delta in this band counts as a
                        // clip landing; the third one alerts.
                        if (isStandingOnSolid(player, data, nFSSCPX, nFSSCPY, nFSSCPZ)) {
                            tracker.recordClipLand();
                            if (tracker.getClipLandCount() >= 3) {
                                String ocFormatted = String.format(encodedMessages[16], Double.valueOf(currentFallDistance), Double.valueOf(fallDelta));
                                plugin.sendAlert(player, encodedMessages[1], ocFormatted, null);
                                tracker.resetAirFlags();
                            }
                        }
                    }

                    // Ground claimed above the actual ground level
                    if (claimedGround && !lagVictim && getGroundOffset(data, checkX, checkY, checkZ) > 0.0) {
                        // Three ground claims above the real ground level alert. Packets that do
                        // not show this lower the count by one, so isolated cases fade out.
                        tracker.hoverTicks++;
                        if (tracker.hoverTicks >= 3) {
                            String hDetails = String.format(encodedMessages[17],
                                    Double.valueOf(getGroundOffset(data, checkX, checkY, checkZ)),
                                    Double.valueOf(fallDelta));
                            plugin.sendAlert(player, encodedMessages[1], hDetails, null);
                            tracker.hoverTicks = 0;
                        }
                    } else if (tracker.hoverTicks > 0 && hasPosition) {
                        tracker.hoverTicks--;
                    }

                    // Touching solid stamps the landing time used by sinceLand and clears forced
                    // jumps. The fall itself is cleared only when the delta is above the
                    // threshold.
                    if (feetTouchingSolid) {
                        tracker.lastLandTime = now;
                        tracker.forceJumps = 0;
                        if (fallDelta > java.lang.Double.longBitsToDouble(0x2632db1d59e76971L ^ 0x99e2db1d59e76971L)) {
                            tracker.fallDistance = 0.0;
                            tracker.blinkBursts = 0;
                        }
                    }
                    // Stores this packet's X, Y, Z and fallDelta in the fields lastY,
                    // lastVelocity, peakHeight and landingY, which the next packet reads back.
                    tracker.lastY = checkX;
                    tracker.lastVelocity = checkY;
                    tracker.peakHeight = checkZ;
                    tracker.landingY = fallDelta;
                    tracker.onGroundLastTick = feetTouchingSolid;
                    // inAir is set true on every positional packet, so from the next one fallDelta
                    // is measured against this stored position.
                    tracker.inAir = true;
                }
            }
        } else {
            tracker.fallDistance = 0.0;
            // While exempt, the tracker is reset and the position stored, so that once the
            // exemption ends fallDelta starts from a fresh baseline.
            tracker.reset();
            if (hasPosition) {
                tracker.lastY = x;
                tracker.lastVelocity = y;
                tracker.peakHeight = z;
                tracker.inAir = true;
            }
        }
    }
}
