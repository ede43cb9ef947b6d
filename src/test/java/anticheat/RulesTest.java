/*
 * Exercises TransactionClock's send, confirm and cancel ordering and RotationMath's divisor
 * search, yaw wrapping and variance with small fixed inputs.
 */
package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Rules the jobs rest on: the transaction clock's ordering and the rotation maths. */
class RulesTest {

    @Test
    void transactionClockConfirmsInOrderAndRefusesStrangers() {
        TransactionClock clock = new TransactionClock(UUID.randomUUID());
        int first = clock.send(TransactionClock.PingTag.VELOCITY);
        int second = clock.send(TransactionClock.PingTag.TELEPORT);
        int third = clock.send(TransactionClock.PingTag.KEEP_ALIVE);
        // Adding 100 to the last sent id gives an id that was never sent.
        assertFalse(clock.confirm(third + 100), "an id never sent is refused");
        assertTrue(clock.confirm(second));
        assertEquals(second, clock.lastConfirmed());
        assertFalse(clock.confirm(first), "a ping sent before a confirmed one can't be answered any more");
        // Pending reaches zero after cancelling only the third id, so confirming the second must
        // already have dropped the first along with itself.
        clock.cancel(third);
        assertEquals(0, clock.pendingCount());
    }

    @Test
    void rotationMathFindsTheSensitivityStepAndWrapsYaw() {
        double step = 0.15;
        // The multipliers 3, 7, 2, 11 and 5 share no common factor, so the largest common step is
        // 0.15 itself.
        List<Double> deltas = List.of(3 * step, 7 * step, 2 * step, 11 * step, 5 * step);
        // The 1e-3 tolerance absorbs floating-point error in the products of 0.15.
        assertEquals(step, RotationMath.calculateGCD(deltas), 1e-3);
        // 190 lies 10 past 180, so it wraps to 190 - 360 = -170.
        assertEquals(-170.0, RotationMath.normalizeYaw(190.0), 1e-9);
        assertEquals(0.0, RotationMath.variance(new double[]{2, 2, 2}), 1e-12);
    }
}
