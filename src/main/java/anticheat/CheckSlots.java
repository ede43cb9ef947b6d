/*
 * Keeps a thread-shared map from slot id to a capped, decaying double, creating each entry on
 * first request through a factory supplied by the caller. Callers fetch a value with slot, then
 * change it with set, increase, decrease or decreasePercent, while getIfPresent looks up an entry
 * without creating one. Changes to a value are synchronized on that value, and get reads the
 * volatile field without locking.
 */
package anticheat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Holder of named decaying values, created lazily by a factory.
 */
public final class CheckSlots {

    /**
     * A value with an optional upper bound and optional percentage decay.
     */
    public static final class DecayingValue {
        private volatile double value;
        public final double maxValue;
        public final double decreasePercentPerTick;
        public final boolean canGoNegative;
        public final double minLimit;
        
        public DecayingValue(double maxValue, double decreasePercentPerTick, boolean canGoNegative) {
            this(maxValue, decreasePercentPerTick, canGoNegative, -20.0);
        }
        
        public DecayingValue(double maxValue, double decreasePercentPerTick, boolean canGoNegative, double minLimit) {
            this.maxValue = maxValue;
            this.decreasePercentPerTick = decreasePercentPerTick;
            this.canGoNegative = canGoNegative;
            this.minLimit = minLimit;
        }
        
        public double get() {
            return value;
        }
        
        public synchronized void set(double newValue) {
            // A maxValue of zero or below turns the cap off; with maxValue 10, set(15) stores 10.
            if (maxValue > 0 && newValue > maxValue) {
                newValue = maxValue;
            }
            value = newValue;
        }
        
        public synchronized void increase(double delta) {
            double newValue = value + delta;
            if (maxValue > 0 && newValue > maxValue) {
                newValue = maxValue;
            }
            value = newValue;
        }
        
        /**
         * Uses the minLimit argument, not the field. Without canGoNegative the result is first
         * floored at 0, so value 3 and delta 5 give 0, and it is then raised to minLimit if it is
         * still below it.
         */
        public synchronized void decrease(double delta, double minLimit) {
            double newValue = canGoNegative ? (value - delta) : Math.max(0, value - delta);
            if (newValue < minLimit) {
                newValue = minLimit;
            }
            value = newValue;
        }
        
        public synchronized void decreasePercent() {
            // Only positive values shrink, and the rate is a fraction: value 10 with
            // decreasePercentPerTick 0.1 becomes 10 × 0.9 = 9.
            if (decreasePercentPerTick <= 0 || value <= 0) return;
            
            double newValue = value * (1.0 - decreasePercentPerTick);
            if (!canGoNegative && newValue < Double.longBitsToDouble(0x1db477e5fb0472f4L ^ 0x22300d04bcaa668fL)) { // snap small remainders to zero
                newValue = 0.0;
            }
            value = newValue;
        }
        
        public boolean hasExponentialDecay() {
            return decreasePercentPerTick > 0;
        }
    }
    
    private final Map<String, DecayingValue> slots = new ConcurrentHashMap<>();
    private final Function<String, DecayingValue> factory;
    
    public CheckSlots(Function<String, DecayingValue> factory) {
        this.factory = factory;
    }

    public DecayingValue slot(String slotId) {
        // computeIfAbsent on the ConcurrentHashMap runs the factory once for a missing id, so
        // callers asking for the same id concurrently share one instance.
        return slots.computeIfAbsent(slotId, factory);
    }

    public DecayingValue getIfPresent(String slotId) {
        return slots.get(slotId);
    }

    public void clear() {
        slots.clear();
    }

    public boolean isEmpty() {
        return slots.isEmpty();
    }

    public List<String> keys() {
        // Copies the keys into a new list, so later map changes do not alter the list already
        // returned.
        return new ArrayList<>(slots.keySet());
    }

    public Map<String, DecayingValue> asMap() {
        // Returns the backing map itself, so puts or removes through it change the slots directly.
        return slots;
    }
}
