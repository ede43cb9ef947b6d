/*
 * Listens for player input events and copies the six declared movement keys into the player's
 * PlayerData, so other checks can compare movement against what the client says it pressed.
 */
package anticheat;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInputEvent;

public class PlayerInputTracker implements Listener {
    private final com.alpha.ghostac.Main plugin;

    public PlayerInputTracker(com.alpha.ghostac.Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInput(PlayerInputEvent event) {
        Player player = event.getPlayer();
        PlayerData data = plugin.getData(player);

        // Players without data, or marked as Bedrock, are skipped entirely and keep whatever input
        // was last stored for them.
        if (data == null || data.isBedrockPlayer()) return;

        boolean forward = event.getInput().isForward();
        boolean backward = event.getInput().isBackward();
        boolean left = event.getInput().isLeft();
        boolean right = event.getInput().isRight();
        boolean sneak = event.getInput().isSneak();
        boolean sprint = event.getInput().isSprint();

        // Збереження даних у PlayerData
        data.applyDeclaredInput(forward, backward, left, right, sneak, sprint);
    }
}
