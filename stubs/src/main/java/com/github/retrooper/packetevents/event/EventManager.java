// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Holds the packet listeners by priority and passes packet events to them. */
public class EventManager {
    private static final Logger LOGGER = Logger.getLogger("PacketEvents");

    private final List<PacketListenerCommon> listeners = new CopyOnWriteArrayList<>();

    /**
     * Registers a listener at a priority. A listener that is itself a {@link PacketListenerCommon}
     * is registered as it is; any other is wrapped. Returns the registered form.
     */
    public PacketListenerCommon registerListener(PacketListener listener, PacketListenerPriority priority) {
        if (listener == null || priority == null) {
            throw new IllegalArgumentException("listener and priority are required");
        }
        PacketListenerCommon common = listener instanceof PacketListenerCommon own ? own : new Adapter(listener);
        common.setPriority(priority);
        synchronized (listeners) {
            listeners.remove(common);
            int at = 0;
            // Later registrations of the same priority run after the earlier ones.
            while (at < listeners.size() && listeners.get(at).getPriority().ordinal() <= priority.ordinal()) {
                at++;
            }
            listeners.add(at, common);
        }
        return common;
    }

    /**
     * Passes an event to every listener, LOWEST priority first. Every listener sees the event,
     * also after one cancelled it; a listener that throws is logged and the others still run.
     *
     * @return true when the packet goes through, false when a listener cancelled it
     */
    public boolean callEvent(ProtocolPacketEvent event) {
        for (PacketListenerCommon listener : listeners) {
            try {
                if (event instanceof PacketReceiveEvent receive) {
                    listener.onPacketReceive(receive);
                } else if (event instanceof PacketSendEvent send) {
                    listener.onPacketSend(send);
                }
            } catch (RuntimeException | LinkageError e) {
                LOGGER.log(Level.WARNING, "Packet listener failed on " + event.getPacketType().getName(), e);
            }
        }
        return !event.isCancelled();
    }

    /** Registered form of a listener that is not a {@link PacketListenerCommon}. */
    private static final class Adapter extends PacketListenerCommon {
        private final PacketListener listener;

        Adapter(PacketListener listener) {
            this.listener = listener;
        }

        @Override
        public void onPacketReceive(PacketReceiveEvent event) {
            listener.onPacketReceive(event);
        }

        @Override
        public void onPacketSend(PacketSendEvent event) {
            listener.onPacketSend(event);
        }
    }
}
