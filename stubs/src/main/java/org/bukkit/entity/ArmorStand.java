// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.entity;

/** An armor stand. */
public interface ArmorStand extends LivingEntity {
    boolean isMarker();

    void setVisible(boolean visible);

    void setBasePlate(boolean basePlate);

    void setArms(boolean arms);
}
