// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.plugin.Plugin;

/** An online player. */
public interface Player extends HumanEntity, OfflinePlayer {
    @Override
    String getName();

    void kickPlayer(String reason);

    int getPing();

    InetSocketAddress getAddress();

    boolean isSneaking();

    boolean isSprinting();

    boolean isFlying();

    boolean getAllowFlight();

    float getWalkSpeed();

    /** The movement keys the client last reported. */
    Input getCurrentInput();

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void playSound(Location location, Sound sound, float volume, float pitch);

    /** Plays a sound named by its key, e.g. entity.player.levelup. */
    void playSound(Location location, String sound, float volume, float pitch);

    /** Hides the other player from this one until every plug-in that hid it shows it again. */
    void hidePlayer(Plugin plugin, Player player);

    void showPlayer(Plugin plugin, Player player);

    /** Whether this player sees the other (no plug-in hides it). */
    boolean canSee(Player player);

    /** Sends the player's inventory to the client again. */
    void updateInventory();

    Spigot spigot();

    /** Chat components sent to the player. */
    abstract class Spigot {
        public abstract void sendMessage(ChatMessageType position, BaseComponent... components);

        public void sendMessage(ChatMessageType position, BaseComponent component) {
            sendMessage(position, new BaseComponent[]{component});
        }

        public void sendMessage(BaseComponent... components) {
            sendMessage(ChatMessageType.CHAT, components);
        }

        public void sendMessage(BaseComponent component) {
            sendMessage(ChatMessageType.CHAT, component);
        }
    }
}
