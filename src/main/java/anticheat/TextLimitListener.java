package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.view.AnvilView;

public class TextLimitListener implements Listener {

    private static final int MAX_PAGES = 100;
    private static final int MAX_PAGE_LENGTH = 1024;
    private static final int MAX_TOTAL_CHARS = 12800;
    private static final int MAX_SIGN_LINE_LENGTH = 384;
    private static final int MAX_ANVIL_NAME_LENGTH = 256;

    private final Main plugin;

    private static final String[] strings = {
            new String(xorDecode(""), StandardCharsets.UTF_8),
            new String(xorDecode(""), StandardCharsets.UTF_8),
            new String(xorDecode(""), StandardCharsets.UTF_8),
            new String(xorDecode(""), StandardCharsets.UTF_8),
            new String(xorDecode(""), StandardCharsets.UTF_8),
            new String(xorDecode(""), StandardCharsets.UTF_8),
            new String(xorDecode(""), StandardCharsets.UTF_8),
    };

    public TextLimitListener(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onEditBook(PlayerEditBookEvent event) {
        if (!plugin.isCheckEnabled(strings[0], strings[1])) return;
        Player player = event.getPlayer();
        if (player.hasPermission(strings[2])) return;

        BookMeta meta = event.getNewBookMeta();
        if (meta == null) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;
        List<String> pages = meta.getPages();

        int pageCount = pages.size();
        int totalChars = 0;
        boolean tooLong = false;

        for (String page : pages) {
            int pl = page == null ? 0 : page.length();
            totalChars += pl;
            if (pl > MAX_PAGE_LENGTH) tooLong = true;
        }

        boolean pagesOk = pageCount <= MAX_PAGES;
        boolean charsOk = totalChars <= MAX_TOTAL_CHARS;

        if (!(pagesOk && !tooLong && charsOk)) {
            event.setCancelled(true);

            data.incrementBuffer(strings[3], 4.0);
            double buffer = data.getBuffer(strings[3]);
            if (buffer > 4.0) {
                plugin.sendAlert(player, strings[3],
                        String.format(strings[4], pageCount, totalChars), null);
                data.setBuffer(strings[3], 2.0);
            }
        } else {
            data.decrementBuffer(strings[3], 0.5);
        }
    }

    @EventHandler
    public void onSignChange(SignChangeEvent event) {
        if (!plugin.isCheckEnabled(strings[0], strings[1])) return;

        Player player = event.getPlayer();
        if (player.hasPermission(strings[2])) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;

        boolean lineTooLong = false;
        for (String line : event.getLines()) {
            if (line != null && line.length() > MAX_SIGN_LINE_LENGTH) {
                lineTooLong = true;
                break;
            }
        }

        if (lineTooLong) {
            event.setCancelled(true);
            data.incrementBuffer(strings[3], 4.0);
            double buffer = data.getBuffer(strings[3]);
            if (buffer > 4.0) {
                plugin.sendAlert(player, strings[3], strings[5], null);
                data.setBuffer(strings[3], 2.0);
            }
        } else {
            data.decrementBuffer(strings[3], 0.5);
        }
    }

    @EventHandler
    public void onPrepareAnvil(PrepareAnvilEvent event) {
        if (!plugin.isCheckEnabled(strings[0], strings[1])) return;

        HumanEntity human = event.getView().getPlayer();
        if (!(human instanceof Player player)) return;
        if (player.hasPermission(strings[2])) return;

        if (!(event.getView() instanceof AnvilView anvilView)) return;
        String name = anvilView.getRenameText();
        if (name == null || name.length() <= MAX_ANVIL_NAME_LENGTH) return;
        PlayerData data = plugin.getData(player);
        if (data == null) return;

        event.setResult(null);
        data.incrementBuffer(strings[3], 4.0);
        double buffer = data.getBuffer(strings[3]);
        if (buffer > 4.0) {
            plugin.sendAlert(player, strings[3],
                    String.format(strings[6], name.length()), null);
            data.setBuffer(strings[3], 2.0);
        }
    }

    // Base64-decodes the input and XORs it with a 16-byte key from a linear congruential generator.
    private static byte[] xorDecode(String s) {
        byte[] data = Base64.getDecoder().decode(s);
        int len = data.length;
        byte[] key = new byte[16];
        int seed = -517324457;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < len; i++) data[i] ^= key[i % 16];
        return data;
    }
}
