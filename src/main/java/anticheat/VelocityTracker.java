/*
 * Models server-sent velocity impulses that only count once the client acknowledges them. record
 * either sets an impulse as current or queues it, and confirm marks its start and end action IDs
 * as acknowledged. tickDecay then shrinks the confirmed current impulse by friction each tick
 * until it fades or ages out, and afterwards pulls in the next confirmed queued one. Readers such
 * as expected only ever see confirmed impulses.
 */
package anticheat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import org.bukkit.util.Vector;

/** Tracks pending velocity impulses and decays them towards zero. */
public final class VelocityTracker {
    /**
     * At most one impulse is current; the queue holds extra explosion impulses in arrival order.
     */
    private Impulse currentImpulse; private final Deque<Impulse> pendingImpulses = new ArrayDeque<>();
    private volatile long lastRecordedMillis; // last time any velocity was recorded
    /**
     * Reads the volatile field once; zero means nothing was ever recorded, so the result is false.
     */
    public boolean recordedWithin(long ms){ long at = lastRecordedMillis; return at>0 && (System.currentTimeMillis()-at)<=ms; }
    /**
     * Lists the current impulse first, then queued ones in order; each vector is a copy, so
     * callers cannot alter tracked state.
     */
    public List<Vector> unconfirmedOriginals(long now, long maxAgeMs){
        List<Vector> list = new ArrayList<>(2);
        if (currentImpulse!=null && !currentImpulse.confirmed() && (now - currentImpulse.sentAt) <= maxAgeMs) list.add(currentImpulse.original.clone());
        for (Impulse im : pendingImpulses){ if (!im.confirmed() && (now - im.sentAt) <= maxAgeMs) list.add(im.original.clone()); }
        return list;
    }
    public static final class Impulse { public final Vector original; public final Vector remaining; public final boolean explosion; public final int startId; public final int endId; public boolean startAcked; public boolean endAcked; public int applyTicks=-1; public final long sentAt = System.currentTimeMillis(); Impulse(Vector v, boolean explosion, int startId, int endId){ this.original=v.clone(); this.remaining=v.clone(); this.explosion=explosion; this.startId=startId; this.endId=endId; }
        /**
         * A negative endId means the start acknowledgement alone is enough.
         */
        public boolean confirmed(){ if(!startAcked) return false; if(endId>=0) return endAcked; return true; } }
    /**
     * A non-explosion always replaces the current impulse, discarding it. An explosion is queued
     * behind a current explosion, confirmed or not, instead of overwriting it.
     */
    public void record(Vector newVel, int startActionId, int endActionId, boolean explosion){
        if(newVel==null) return; Impulse ni = new Impulse(newVel, explosion, startActionId, endActionId); lastRecordedMillis = System.currentTimeMillis();
        if(explosion && currentImpulse!=null && currentImpulse.explosion && !currentImpulse.confirmed()){ pendingImpulses.addLast(ni); return; }
        if(currentImpulse!=null && currentImpulse.confirmed() && currentImpulse.explosion && explosion){ pendingImpulses.addLast(ni); return; }
        currentImpulse = ni;
    }
    /**
     * Every tracked impulse is checked, so one action ID can satisfy several impulses.
     */
    public void confirm(int actionId){ if(currentImpulse!=null) acknowledge(currentImpulse, actionId); for (Impulse im : pendingImpulses) acknowledge(im, actionId); promoteNextPending(); }
    /**
     * applyTicks starts at 0 on confirmation, so the first decay tick counts as 1.
     */
    private void acknowledge(Impulse im, int actionId){ if(im.startId==actionId) im.startAcked=true; if(im.endId==actionId) im.endAcked=true; if(im.endId<0 && im.startId==actionId){ im.startAcked=true; im.endAcked=true; }
        if(im.confirmed() && im.applyTicks<0) im.applyTicks=0; }
    /**
     * Acts only when there is no current impulse, and then takes the oldest queued impulse,
     * confirmed or not.
     */
    private void promoteNextPending(){ if(currentImpulse!=null && currentImpulse.confirmed()) return; if(currentImpulse!=null && !currentImpulse.confirmed()) return; while(!pendingImpulses.isEmpty()){ Impulse nx=pendingImpulses.pollFirst(); if(nx!=null) { currentImpulse=nx; if(currentImpulse.confirmed() && currentImpulse.applyTicks<0) currentImpulse.applyTicks=0; break; } } }
    /**
     * Example: with horizontal friction 0.91, an X of 1.0 becomes 0.91, then about 0.828.
     */
    public void tickDecay(double horizontalFriction,double verticalFriction){ expireStale(); if(currentImpulse!=null && currentImpulse.confirmed()){
            if(currentImpulse.applyTicks<0) currentImpulse.applyTicks=0; else currentImpulse.applyTicks++;
            currentImpulse.remaining.setX(currentImpulse.remaining.getX()*horizontalFriction);
            currentImpulse.remaining.setY(currentImpulse.remaining.getY()*verticalFriction);
            currentImpulse.remaining.setZ(currentImpulse.remaining.getZ()*horizontalFriction);
            // Ends the impulse once its length drops below 0.001 or on the 21st tick after
            // confirmation, then promotes a confirmed queued impulse.
            if(currentImpulse.remaining.lengthSquared()<1.0E-6 || currentImpulse.applyTicks>20){ currentImpulse=null; dropConfirmed(); }
        } else { dropConfirmed(); }
    }
    /**
     * Takes the first confirmed queued impulse as current, replacing any unconfirmed current one.
     */
    private void dropConfirmed(){ for(Iterator<Impulse> it=pendingImpulses.iterator(); it.hasNext();){ Impulse im=it.next(); if(im.confirmed()){ it.remove(); currentImpulse=im; if(currentImpulse.applyTicks<0) currentImpulse.applyTicks=0; return; } } }
    /**
     * Returns null until confirmation; the copy keeps the decay state private.
     */
    public Vector expected(){ if(currentImpulse==null || !currentImpulse.confirmed()) return null; return currentImpulse.remaining.clone(); }
    public Impulse current(){ return currentImpulse; }
    public boolean hasConfirmedImpulse(){ if(currentImpulse!=null && currentImpulse.confirmed()) return true; for(Impulse im: pendingImpulses) if(im.confirmed()) return true; return false; }
    public boolean isExplosion(){ if(currentImpulse!=null && currentImpulse.explosion) return true; return false; }
    /**
     * applyTicks reports -1 when there is no current impulse.
     */
    public int applyTicks(){ return currentImpulse==null? -1 : currentImpulse.applyTicks; } public int pendingExplosions(){ int c=0; if(currentImpulse!=null && currentImpulse.explosion) c++; for(Impulse im: pendingImpulses) if(im.explosion) c++; return c; }
    /**
     * Drops only unconfirmed impulses older than 2500 ms; confirmed ones are left for tickDecay to
     * end.
     */
    private void expireStale(){ long now=System.currentTimeMillis(); long timeout=2500L; if(currentImpulse!=null && (now - currentImpulse.sentAt) > timeout && !currentImpulse.confirmed()) currentImpulse=null; pendingImpulses.removeIf(im-> (now-im.sentAt)>timeout && !im.confirmed()); }
}
