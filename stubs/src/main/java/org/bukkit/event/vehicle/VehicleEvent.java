// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Vehicle;
import org.bukkit.event.Event;

/** An event about a vehicle. */
public abstract class VehicleEvent extends Event {
    private final Vehicle vehicle;

    protected VehicleEvent(Vehicle vehicle) {
        super();
        this.vehicle = vehicle;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }
}
