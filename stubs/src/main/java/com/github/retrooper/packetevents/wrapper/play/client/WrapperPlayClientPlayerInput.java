// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** The movement keys the client holds. */
public class WrapperPlayClientPlayerInput extends PacketWrapper<WrapperPlayClientPlayerInput> {
    private final boolean forward;
    private final boolean backward;
    private final boolean left;
    private final boolean right;
    private final boolean shift;
    private final boolean sprint;

    public WrapperPlayClientPlayerInput(boolean forward, boolean backward, boolean left, boolean right, boolean shift,
            boolean sprint) {
        super(PacketType.Play.Client.PLAYER_INPUT);
        this.forward = forward;
        this.backward = backward;
        this.left = left;
        this.right = right;
        this.shift = shift;
        this.sprint = sprint;
    }

    /** Reads the packet carried by the event. */
    public WrapperPlayClientPlayerInput(PacketReceiveEvent event) {
        // Unlike PacketEvents, which decodes the held keys from the bytes of the received packet,
        // this stub copies the six flags from the wrapper the event already holds.
        this(event.getWrapper(WrapperPlayClientPlayerInput.class));
    }

    private WrapperPlayClientPlayerInput(WrapperPlayClientPlayerInput source) {
        this(source.forward, source.backward, source.left, source.right, source.shift, source.sprint);
    }

    public boolean isForward() {
        return forward;
    }

    public boolean isBackward() {
        return backward;
    }

    public boolean isLeft() {
        return left;
    }

    public boolean isRight() {
        return right;
    }

    public boolean isShift() {
        return shift;
    }

    public boolean isSprint() {
        return sprint;
    }
}
