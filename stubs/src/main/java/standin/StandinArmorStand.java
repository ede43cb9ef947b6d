// Stand-in server (stubs/): an armor stand.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;

/** An armor stand, with its look flags. */
final class StandinArmorStand extends StandinLiving implements ArmorStand {
    private volatile boolean marker;
    private volatile boolean visible = true;
    private volatile boolean basePlate = true;
    private volatile boolean arms;

    StandinArmorStand(StandinServer server, UUID id, Location at) {
        // The size is always that of a full-size stand; a small stand, half as large in the game,
        // is not modelled here.
        super(server, id, EntityType.ARMOR_STAND, at, 0.5, 1.975);
    }

    /** A marker has no size. */
    @Override
    public boolean isMarker() {
        return marker;
    }

    void setMarker(boolean marker) {
        this.marker = marker;
    }

    @Override
    public double getWidth() {
        return marker ? 0 : super.getWidth();
    }

    @Override
    public double getHeight() {
        return marker ? 0 : super.getHeight();
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public void setBasePlate(boolean basePlate) {
        this.basePlate = basePlate;
    }

    @Override
    public void setArms(boolean arms) {
        this.arms = arms;
    }
}
