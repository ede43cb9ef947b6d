// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents;

/** Static access to the running PacketEvents instance, which the stand-in server installs. */
public final class PacketEvents {
    private static volatile PacketEventsAPI api;

    private PacketEvents() {
    }

    /** Installs the instance that {@link #getAPI()} returns; called by the stand-in server at start. */
    public static void setAPI(PacketEventsAPI instance) {
        api = instance;
    }

    /** The installed instance, or null before the server has installed one. */
    public static PacketEventsAPI getAPI() {
        return api;
    }
}
