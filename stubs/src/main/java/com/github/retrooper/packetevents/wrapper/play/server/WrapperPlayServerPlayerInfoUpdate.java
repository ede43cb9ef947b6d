// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.EnumSet;
import java.util.List;

/** Adds or updates entries of the client's player list. */
public class WrapperPlayServerPlayerInfoUpdate extends PacketWrapper<WrapperPlayServerPlayerInfoUpdate> {
    private final EnumSet<Action> actions;
    private final List<PlayerInfo> entries;

    public WrapperPlayServerPlayerInfoUpdate(EnumSet<Action> actions, List<PlayerInfo> entries) {
        super(PacketType.Play.Server.PLAYER_INFO_UPDATE);
        this.actions = actions;
        this.entries = entries;
    }

    /** Which parts of each entry the packet sets. */
    public enum Action {
        ADD_PLAYER, UPDATE_GAME_MODE, UPDATE_LISTED, UPDATE_LATENCY
    }

    /**
     * One player-list entry. The display name (a chat component) and the chat session are opaque
     * here; null means none.
     */
    public static class PlayerInfo {
        private final UserProfile profile;
        private final boolean listed;
        private final int latency;
        private final GameMode gameMode;
        private final Object displayName;
        private final Object chatSession;

        public PlayerInfo(UserProfile profile, boolean listed, int latency, GameMode gameMode, Object displayName,
                Object chatSession) {
            this.profile = profile;
            this.listed = listed;
            this.latency = latency;
            this.gameMode = gameMode;
            this.displayName = displayName;
            this.chatSession = chatSession;
        }

        @Override
        public String toString() {
            return profile + (listed ? " listed" : " unlisted") + " " + gameMode + " " + latency + "ms"
                    + (displayName == null ? "" : " as " + displayName) + (chatSession == null ? "" : " with chat");
        }
    }
}
