// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.protocol.packettype;

/** The packet kinds, by connection phase and direction. */
public final class PacketType {
    private PacketType() {
    }

    /** Packets of the configuration phase. */
    public static final class Configuration {
        private Configuration() {
        }

        /** Sent by the client during configuration. */
        public enum Client implements PacketTypeCommon {
            PLUGIN_MESSAGE;

            @Override
            public String getName() {
                return name();
            }
        }
    }

    /** Packets of the play phase. */
    public static final class Play {
        private Play() {
        }

        /** Sent by the client while playing. */
        public enum Client implements PacketTypeCommon {
            ANIMATION, CLICK_WINDOW, CLIENT_SETTINGS, CLIENT_STATUS, CLIENT_TICK_END, CLOSE_WINDOW,
            CREATIVE_INVENTORY_ACTION, ENTITY_ACTION, HELD_ITEM_CHANGE, INTERACT_ENTITY, KEEP_ALIVE,
            PLAYER_BLOCK_PLACEMENT, PLAYER_DIGGING, PLAYER_FLYING, PLAYER_INPUT, PLAYER_POSITION,
            PLAYER_POSITION_AND_ROTATION, PLAYER_ROTATION, PLUGIN_MESSAGE, PONG, SELECT_BUNDLE_ITEM, TAB_COMPLETE,
            TELEPORT_CONFIRM, USE_ITEM, VEHICLE_MOVE, WINDOW_CONFIRMATION;

            @Override
            public String getName() {
                return name();
            }
        }

        /** Sent by the server while playing. */
        public enum Server implements PacketTypeCommon {
            BLOCK_CHANGE, CHUNK_DATA, DESTROY_ENTITIES, ENTITY_EFFECT, ENTITY_HEAD_LOOK, ENTITY_METADATA,
            ENTITY_RELATIVE_MOVE, ENTITY_RELATIVE_MOVE_AND_ROTATION, ENTITY_ROTATION, ENTITY_TELEPORT, ENTITY_VELOCITY,
            EXPLOSION, KEEP_ALIVE, MULTI_BLOCK_CHANGE, PING, PLAYER_INFO_REMOVE, PLAYER_INFO_UPDATE,
            PLAYER_POSITION_AND_LOOK, PLUGIN_MESSAGE, REMOVE_ENTITY_EFFECT, SET_PASSENGERS, SPAWN_ENTITY,
            SPAWN_LIVING_ENTITY, SPAWN_PLAYER, UNLOAD_CHUNK, WINDOW_CONFIRMATION;

            @Override
            public String getName() {
                return name();
            }
        }
    }
}
