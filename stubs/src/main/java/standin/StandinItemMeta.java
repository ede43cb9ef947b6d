// Stand-in server (stubs/): item metas: display name, lore, persistent data; skull owner; book pages.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;

/** The meta every item has. */
class StandinItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private StandinDataContainer data = new StandinDataContainer();

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name;
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        // An empty list is stored as an empty list, so getLore gives [] and isEmpty is false,
        // where CraftBukkit stores empty lore as null.
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** Whether the meta holds nothing. */
    boolean isEmpty() {
        return displayName == null && lore == null && data.isEmpty();
    }

    @Override
    public StandinItemMeta clone() {
        try {
            StandinItemMeta c = (StandinItemMeta) super.clone();
            c.lore = lore == null ? null : new ArrayList<>(lore);
            c.data = data.copy();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        StandinItemMeta m = (StandinItemMeta) o;
        return Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore) && data.equals(m.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, data);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + displayName + ",lore=" + lore + ",data=" + data + "}";
    }

    /** A player head's meta. */
    static final class Skull extends StandinItemMeta implements SkullMeta {
        private OfflinePlayer owner;

        @Override
        public OfflinePlayer getOwningPlayer() {
            return owner;
        }

        @Override
        public boolean setOwningPlayer(OfflinePlayer owner) {
            this.owner = owner;
            return true;
        }

        @Override
        boolean isEmpty() {
            return super.isEmpty() && owner == null;
        }

        @Override
        public Skull clone() {
            return (Skull) super.clone();
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && Objects.equals(ownerId(), ((Skull) o).ownerId());
        }

        private Object ownerId() {
            return owner == null ? null : owner.getUniqueId();
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + Objects.hashCode(ownerId());
        }
    }

    /** A book's meta. */
    static final class Book extends StandinItemMeta implements BookMeta {
        private List<String> pages = new ArrayList<>();

        @Override
        public List<String> getPages() {
            return new ArrayList<>(pages);
        }

        void setPages(List<String> pages) {
            this.pages = new ArrayList<>(pages);
        }

        @Override
        boolean isEmpty() {
            return super.isEmpty() && pages.isEmpty();
        }

        @Override
        public Book clone() {
            Book c = (Book) super.clone();
            c.pages = new ArrayList<>(pages);
            return c;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && pages.equals(((Book) o).pages);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + pages.hashCode();
        }
    }
}
