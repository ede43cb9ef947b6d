/*
 * Tracks each player's firework-powered glide as a per-UUID boost state and scores how far it
 * strays from expected flight physics. A boost is opened by onGlidingStart, onFireworkDetected or
 * onFireworkInteraction, each of which records a starting horizontal speed and an expected length
 * in ticks. onTick, or update, then advances the tick count and adds suspicion for overlong
 * boosts, excessive speed and off-curve decay, and it closes the boost once the player stops
 * gliding. The query methods read that state and treat untracked players as innocent, and clear
 * discards it.
 */
package anticheat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public final class GlideBoostTracker {
    /**
     * Keyed by player UUID. An entry survives after its boost ends, so the score and curve flag
     * stay readable until a new boost resets them or clear removes the entry.
     */
    private final Map<UUID, BoostState> states = new ConcurrentHashMap<>();
    // Expected boost length in ticks for one, two or three fireworks
    private static final int DURATION_ONE_FIREWORK = 16;
    private static final int DURATION_TWO_FIREWORKS = 22;
    private static final int DURATION_THREE_FIREWORKS = 28;
    private static double unusedThresholdA;
    private static double unusedThresholdB;
    private static double unusedThresholdC;
    /**
     * A boost is active while boostStartTick is zero or more, and -1 marks no boost. This class
     * only ever reads the sign of that field.
     */
    private static class BoostState {
        
        long boostStartTick = -1L;
        
        int expectedDuration = 16;
        
        double initialVelocity = 0.0;
        
        int boostTicks = 0;
        
        boolean hasPhysicalCurve = false;
        
        double suspicionScore = 0.0;
    }
    
    public GlideBoostTracker() {}
    
    public void onGlidingStart(final Player player, final PlayerData data, final Vector initialVelocity) {
        final UUID uuid = player.getUniqueId();
        final BoostState state = states.computeIfAbsent(uuid, k -> new BoostState());
        // The score and expected duration are reset here so nothing carries over from earlier
        // boosts.
        state.suspicionScore = 0.0;
        state.expectedDuration = DURATION_ONE_FIREWORK;
        state.boostStartTick = data.getTickCount();
        // Only the X and Z components are combined, so vertical speed from diving or climbing does
        // not count toward the initial speed.
        state.initialVelocity = Math.sqrt(
                initialVelocity.getX() * initialVelocity.getX() + 
                initialVelocity.getZ() * initialVelocity.getZ());
        state.boostTicks = 0;
        state.hasPhysicalCurve = false;
    }
    
    public void onFireworkDetected(final Player player, final PlayerData data, final int fireworksUsed) {
        final UUID uuid = player.getUniqueId();
        final BoostState state = states.computeIfAbsent(uuid, k -> new BoostState());
        final boolean startsBoost = state.boostStartTick < 0L;
        if (startsBoost) {
            state.boostStartTick = data.getTickCount();
            state.initialVelocity = computeHorizontalSpeed(player);
            state.boostTicks = 0;
            state.hasPhysicalCurve = false;
            state.suspicionScore = 0.0;
        }
        
        // Any count other than 2 or 3, including zero or negative values, falls back to the
        // one-firework length.
        final int addDuration = switch (fireworksUsed) {
            case 1:  yield DURATION_ONE_FIREWORK;
            case 2:  yield DURATION_TWO_FIREWORKS;
            case 3:  yield DURATION_THREE_FIREWORKS;
            default: yield DURATION_ONE_FIREWORK;
        };
        // The new length replaces the previous expectation rather than adding to it, so a later
        // single firework can shorten a longer boost.
        state.expectedDuration = addDuration;
        
        // Expected speed grows 0.15 per expected tick. For example, 0.5 initial with one firework
        // gives 0.5 + 2.4 = 2.9, so speeds between 2.03 and 3.77 count as a physical curve. A
        // firework that starts the boost has only its own speed as the initial one, so it counts
        // as a physical curve, as an untracked player does.
        final double expectedBoostSpeed = state.initialVelocity + (0.15 * state.expectedDuration);
        final double currentSpeed = computeHorizontalSpeed(player);
        if (startsBoost || ((currentSpeed > expectedBoostSpeed * 0.7) && (currentSpeed < expectedBoostSpeed * 1.3))) {
            state.hasPhysicalCurve = true;
        } else {
            state.suspicionScore += 0.5;
        }
    }
    
    public void onFireworkInteraction(final Player player, final PlayerData data) {
        if ((player == null) || (data == null)) {
            return;
        }
        // Wall-clock milliseconds, read by isInBoostOrGrace for its five-second grace window
        // independently of the tick state.
        data.setLastFireworkBoost(System.currentTimeMillis());
        final UUID uuid = player.getUniqueId();
        final BoostState state = states.computeIfAbsent(uuid, k -> new BoostState());
        if (state.boostStartTick < 0L) {
            state.boostStartTick = data.getTickCount();
            state.initialVelocity = computeHorizontalSpeed(player);
            state.boostTicks = 0;
            state.hasPhysicalCurve = false;
            state.suspicionScore = 0.0;
            state.expectedDuration = 16;
        } else {
            // Another firework during an active boost extends it
            state.expectedDuration = Math.min(state.expectedDuration + 6, 34);
            // Rewinding the counter by 5 pushes back the overlong-boost penalty. For example, 12
            // ticks become 7, and 3 becomes 0.
            state.boostTicks = Math.max(0, state.boostTicks - 5);
        }
    }
    
    public void onTick(final Player player, final PlayerData data) {
        final UUID uuid = player.getUniqueId();
        final BoostState state = states.get(uuid);
        if (state == null) {
            return;
        }
        if (state.boostStartTick < 0L) {
            return;
        }
        // Leaving the glide ends the boost but keeps the entry and its score.
        if (!player.isGliding()) {
            state.boostStartTick = -1L;
            return;
        }
        state.boostTicks++;
        
        final double currentSpeed = computeHorizontalSpeed(player);
        // With the one-firework length of 16, every tick from the 22nd onward adds 0.3, so this
        // penalty accumulates each tick rather than once.
        final int maxExpected = state.expectedDuration + 5;
        if (state.boostTicks > maxExpected) {
            state.suspicionScore += 0.3;
        }
        // Horizontal speed above 4.5 blocks per tick adds 0.4 on every tick it persists.
        if (currentSpeed > 4.5) {
            state.suspicionScore += 0.4;
        }
        if (state.boostTicks > state.expectedDuration + 5) {
            // After the boost the speed should decay along the drag curve
            final int ticksSinceBoostEnd = state.boostTicks - state.expectedDuration;
            final double expectedBaseSpeed = state.initialVelocity * Math.pow(0.99, ticksSinceBoostEnd);
            final double speedDifference = Math.abs(currentSpeed - expectedBaseSpeed);
            if (speedDifference > 1.5) {
                state.suspicionScore += 0.2;
            }
        }
    }
    
    public void update(final Player player, final PlayerData data) {
        // Delegates straight to onTick, so calling both in the same tick advances the boost twice.
        onTick(player, data);
    }
    
    public boolean isBoostValid(final Player player, final PlayerData data) {
        final UUID uuid = player.getUniqueId();
        final BoostState state = states.get(uuid);
        
        if (state == null || state.boostStartTick < 0L) {
            return true;
        }
        
        // A boost is rejected only when both limits fail: more than expected+3 ticks and a score
        // of at least 1.0. For example, an expected length of 16 at 19 ticks still passes whatever
        // the score.
        final boolean withinExpectedDuration = state.boostTicks <= state.expectedDuration + 3;
        final boolean withinSuspicionLimit = state.suspicionScore < 1.0;
        return withinExpectedDuration || withinSuspicionLimit;
    }
    
    public double getSuspicionScore(final Player player) {
        final UUID uuid = player.getUniqueId();
        final BoostState state = states.get(uuid);
        if (state == null) {
            return 0.0;
        }
        return state.suspicionScore;
    }
    
    public boolean hasPhysicalCurve(final Player player) {
        final UUID uuid = player.getUniqueId();
        final BoostState state = states.get(uuid);
        if (state == null) {
            // Untracked players pass as following the physical curve, in line with isBoostValid
            // accepting them.
            return true;
        }
        return state.hasPhysicalCurve;
    }
    
    public int getBoostTicks(final Player player) {
        final UUID uuid = player.getUniqueId();
        final BoostState state = states.get(uuid);
        if (state == null) {
            return 0;
        }
        return state.boostTicks;
    }
    
    public boolean isRecentlyBoosted(final Player player, final int ticksWindow) {
        final UUID uuid = player.getUniqueId();
        final BoostState state = states.get(uuid);
        
        if (state == null || state.boostStartTick < 0L) {
            return false;
        }
        
        // A window of zero or less always gives false. Otherwise the result is true for the first
        // ticksWindow ticks of an active boost.
        return state.boostTicks < ticksWindow;
    }
    
    public boolean isInBoostOrGrace(final Player player, final PlayerData data) {
        if ((player == null) || (data == null)) {
            return false;
        }

        final UUID uuid = player.getUniqueId();
        final BoostState state = states.get(uuid);
        
        if (state != null && state.boostStartTick >= 0L) {
            final int ticksSinceBoost = state.boostTicks;
            // An active boost counts for 8 ticks past its expected length. After that, or with no
            // active boost, only the firework timestamp can grant grace.
            if (ticksSinceBoost <= state.expectedDuration + 8) {
                return true;
            }
        }
        
        final long timeSinceFirework = System.currentTimeMillis() - data.getLastFireworkBoost();
        return timeSinceFirework < 5000L;
    }
    
    /**
     * Horizontal speed only, in the units of the player's reported velocity.
     */
    private double computeHorizontalSpeed(final Player player) {
        final Vector velocity = player.getVelocity();
        return Math.sqrt(velocity.getX() * velocity.getX() + velocity.getZ() * velocity.getZ());
    }
    
    public void clear(final Player player) {
        // After removal, onTick does nothing for this player until a glide start or a firework
        // creates a fresh entry.
        states.remove(player.getUniqueId());
    }
    
    /**
     * The holder class is initialized on the first getInstance call, and JVM class initialization
     * runs only once, so every call returns the same object. The public constructor still allows
     * separate instances, each with its own map.
     */
    private static final class InstanceHolder {
        static final GlideBoostTracker INSTANCE = new GlideBoostTracker();
    }
    
    public static GlideBoostTracker getInstance() {
        return InstanceHolder.INSTANCE;
    }
}
