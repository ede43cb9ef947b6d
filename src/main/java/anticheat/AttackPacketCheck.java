package anticheat;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;

import java.util.Locale;

import org.bukkit.entity.Player;

/**
 * Attack packets that a vanilla client cannot send: an attack on the player's own entity, an attack
 * while an inventory screen is open (the screen takes the attack key), and an attack while asleep
 * or dead. The last two allow for packets that left the client before the screen or state reached
 * it.
 */
public final class AttackPacketCheck extends Check {

    private static final String NAME = "AttackPacket";
    private static final String CATEGORY = "packet";
    /** Ticks after opening an inventory before its screen counts as shown, on top of the ping. */
    private static final int OPEN_GRACE_TICKS = 3;
    private static final double ALERT_BUFFER = 3.0;

    public AttackPacketCheck(PlayerData data) {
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
        if (interact.getAction() != WrapperPlayClientInteractEntity.InteractAction.ATTACK) return;

        if (interact.getEntityId() == player.getEntityId()) {
            // Never legitimate: flag at once.
            data.incrementBuffer(NAME, ALERT_BUFFER);
            alert(player, "attacked itself");
            return;
        }
        long now = System.currentTimeMillis();
        int ping = data.getPing();
        String reason = null;
        if (InventoryStateChecker.isOpen(player, data, now)
                && data.getTicksSinceInventoryOpen() > OPEN_GRACE_TICKS + ping / 50) {
            reason = String.format(Locale.ROOT, "attacked with an inventory open (%d ticks)",
                    data.getTicksSinceInventoryOpen());
        } else if (player.isSleeping()) {
            reason = "attacked while asleep";
        } else if (data.isInDeathWindow() && data.getTimeSinceDeath() > 250L + ping) {
            reason = String.format(Locale.ROOT, "attacked %dms after death", data.getTimeSinceDeath());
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

    private void alert(Player player, String detail) {
        plugin().sendAlert(player, NAME, detail, null);
        data.setBuffer(NAME, 1.0);
    }
}
