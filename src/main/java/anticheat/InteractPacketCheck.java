package anticheat;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;

/**
 * Entity use packets (right click, with or without a hit position) that a vanilla client cannot
 * send: one on the player's own entity, one while an inventory screen is open, and one on an entity
 * whose hitbox lies beyond the use range (3 blocks, and the 3-block margin the server grants) from
 * the eyes, with room for the target's movement during the player's ping. Bad hit positions are
 * PacketCheckHandler's part.
 */
public final class InteractPacketCheck extends Check {

    private static final String NAME = "InteractPacket";
    private static final String CATEGORY = "packet";
    /** Farthest eye-to-hitbox distance the server accepts for using an entity in survival. */
    private static final double USE_RANGE = 6.0;
    /** Distance a target may cover per tick of ping, and the ticks always allowed on top. */
    private static final double MOVE_PER_TICK = 0.3;
    private static final int BASE_TICKS = 2;
    private static final double MAX_SLACK = 3.0;
    private static final int OPEN_GRACE_TICKS = 3;
    private static final double ALERT_BUFFER = 2.0;

    public InteractPacketCheck(PlayerData data) {
        super(data);
    }

    @Override public String name() { return NAME; }
    @Override public String category() { return CATEGORY; }
    @Override public EvidenceLevel evidence() { return EvidenceLevel.HARD; }

    @Override
    public void onPacket(PredictionResult ctx, PacketKind kind, Object wrapper) {
        if (kind != PacketKind.ATTACK || data == null || plugin() == null
                || !(wrapper instanceof PacketReceiveEvent event)) return;
        Player player = player();
        if (player == null) return;
        WrapperPlayClientInteractEntity interact = new WrapperPlayClientInteractEntity(event);
        if (interact.getAction() == WrapperPlayClientInteractEntity.InteractAction.ATTACK) return;

        int targetId = interact.getEntityId();
        if (targetId == player.getEntityId()) {
            // Never legitimate: flag at once.
            data.incrementBuffer(NAME, ALERT_BUFFER);
            alert(player, "used itself");
            return;
        }
        int ping = data.getPing();
        String reason = null;
        if (InventoryStateChecker.isOpen(player, data, System.currentTimeMillis())
                && data.getTicksSinceInventoryOpen() > OPEN_GRACE_TICKS + ping / 50) {
            reason = String.format(Locale.ROOT, "used an entity with an inventory open (%d ticks)",
                    data.getTicksSinceInventoryOpen());
        } else if (!PlayerStates.isCreativeOrSpectator(player) && !PlayerStates.inVehicle(player)
                && !data.isTeleportExempt()) {
            Entity target = EntityFinder.byId(player, targetId);
            if (target != null && target.getWorld() == player.getWorld()) {
                double distance = eyeDistance(player, target.getBoundingBox());
                double limit = USE_RANGE + Math.min(MAX_SLACK, MOVE_PER_TICK * (ping / 50.0 + BASE_TICKS));
                if (distance > limit) {
                    reason = String.format(Locale.ROOT, "used %s %.2f away (max %.2f)",
                            target.getType().name().toLowerCase(Locale.ROOT), distance, limit);
                }
            }
        }
        if (reason == null) {
            data.decrementBuffer(NAME, 0.1);
            return;
        }
        data.incrementBuffer(NAME, 1.0);
        if (data.getBuffer(NAME) >= ALERT_BUFFER) {
            alert(player, reason);
        }
    }

    /** Distance from the player's eyes to the nearest point of the box. */
    private static double eyeDistance(Player player, BoundingBox box) {
        Location eye = player.getEyeLocation();
        double x = Math.max(box.getMinX(), Math.min(eye.getX(), box.getMaxX()));
        double y = Math.max(box.getMinY(), Math.min(eye.getY(), box.getMaxY()));
        double z = Math.max(box.getMinZ(), Math.min(eye.getZ(), box.getMaxZ()));
        double dx = eye.getX() - x;
        double dy = eye.getY() - y;
        double dz = eye.getZ() - z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private void alert(Player player, String detail) {
        plugin().sendAlert(player, NAME, detail, null);
        data.setBuffer(NAME, 0.5);
    }
}
