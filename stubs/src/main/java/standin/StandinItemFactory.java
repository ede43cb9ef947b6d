// Stand-in server (stubs/): makes item metas.
package standin;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.meta.ItemMeta;

/** The meta kind each material gets: a skull meta for heads, a book meta for books, the plain meta otherwise. */
final class StandinItemFactory implements ItemFactory {
    @Override
    public ItemMeta getItemMeta(Material material) {
        if (material == null || material.isAir()) {
            return null;
        }
        switch (material) {
            case PLAYER_HEAD:
                return new StandinItemMeta.Skull();
            case WRITABLE_BOOK:
            case WRITTEN_BOOK:
                return new StandinItemMeta.Book();
            default:
                return new StandinItemMeta();
        }
    }

    @Override
    public boolean equals(ItemMeta meta1, ItemMeta meta2) {
        if (meta1 == null || meta2 == null) {
            ItemMeta other = meta1 == null ? meta2 : meta1;
            return other == null || ((StandinItemMeta) other).isEmpty();
        }
        return meta1.equals(meta2);
    }
}
