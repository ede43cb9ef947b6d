// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.protocol.world.states;

import com.github.retrooper.packetevents.protocol.world.states.type.StateType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A block state and its global id, the number packets carry for it. The registry holds one state
 * per block kind: air is id 0, and every other kind gets the next id when it is first named.
 */
public final class WrappedBlockState {
    private static final List<WrappedBlockState> BY_ID = new ArrayList<>();
    private static final Map<String, WrappedBlockState> BY_NAME = new HashMap<>();

    static {
        getByName("air");
    }

    private final int globalId;
    private final StateType type;

    private WrappedBlockState(int globalId, StateType type) {
        this.globalId = globalId;
        this.type = type;
    }

    /** The state with this global id, or null if no state has it. */
    public static synchronized WrappedBlockState getByGlobalId(int globalId) {
        return globalId >= 0 && globalId < BY_ID.size() ? BY_ID.get(globalId) : null;
    }

    /**
     * The state of a block kind named like {@code stone}, {@code STONE} or {@code minecraft:stone},
     * registered with the next free global id if it is new.
     */
    public static synchronized WrappedBlockState getByName(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        int colon = key.indexOf(':');
        if (colon >= 0) {
            key = key.substring(colon + 1);
        }
        WrappedBlockState state = BY_NAME.get(key);
        if (state == null) {
            state = new WrappedBlockState(BY_ID.size(), new StateType(key));
            BY_ID.add(state);
            BY_NAME.put(key, state);
        }
        return state;
    }

    public int getGlobalId() {
        return globalId;
    }

    public StateType getType() {
        return type;
    }

    /** The state as text, e.g. minecraft:stone. */
    @Override
    public String toString() {
        return "minecraft:" + type.getName();
    }
}
