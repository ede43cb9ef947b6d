// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.protocol.entity.type;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The registry of entity kinds. */
public final class EntityTypes {
    private static final Map<String, EntityType> BY_NAME = new ConcurrentHashMap<>();

    public static final EntityType PLAYER = getByName("player");

    private EntityTypes() {
    }

    /**
     * The entity kind of a name such as {@code zombie}, {@code ZOMBIE} or {@code minecraft:zombie};
     * the same instance for the same name.
     */
    public static EntityType getByName(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        int colon = key.indexOf(':');
        if (colon >= 0) {
            key = key.substring(colon + 1);
        }
        return BY_NAME.computeIfAbsent(key, EntityType::new);
    }
}
