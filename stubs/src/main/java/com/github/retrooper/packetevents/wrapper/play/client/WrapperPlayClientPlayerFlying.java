// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * A movement packet of one client tick. Its type follows from what changed: PLAYER_FLYING (nothing),
 * PLAYER_POSITION, PLAYER_ROTATION or PLAYER_POSITION_AND_ROTATION.
 */
public class WrapperPlayClientPlayerFlying extends PacketWrapper<WrapperPlayClientPlayerFlying> {
    private final boolean positionChanged;
    private final boolean rotationChanged;
    private final boolean onGround;
    private final boolean horizontalCollision;
    private final Location location;

    /**
     * A movement packet; the location holds the new position and look, of which only the changed
     * parts are meaningful.
     */
    public WrapperPlayClientPlayerFlying(boolean positionChanged, boolean rotationChanged, boolean onGround,
            boolean horizontalCollision, Location location) {
        super(positionChanged && rotationChanged ? PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION
                : positionChanged ? PacketType.Play.Client.PLAYER_POSITION
                : rotationChanged ? PacketType.Play.Client.PLAYER_ROTATION
                : PacketType.Play.Client.PLAYER_FLYING);
        this.positionChanged = positionChanged;
        this.rotationChanged = rotationChanged;
        this.onGround = onGround;
        this.horizontalCollision = horizontalCollision;
        this.location = location;
    }

    /** Reads the packet carried by the event. */
    public WrapperPlayClientPlayerFlying(PacketReceiveEvent event) {
        this(event.getWrapper(WrapperPlayClientPlayerFlying.class));
    }

    private WrapperPlayClientPlayerFlying(WrapperPlayClientPlayerFlying source) {
        this(source.positionChanged, source.rotationChanged, source.onGround, source.horizontalCollision,
                source.location);
    }

    public boolean hasPositionChanged() {
        return positionChanged;
    }

    public boolean hasRotationChanged() {
        return rotationChanged;
    }

    public boolean isOnGround() {
        return onGround;
    }

    public boolean isHorizontalCollision() {
        return horizontalCollision;
    }

    public Location getLocation() {
        return location;
    }
}
