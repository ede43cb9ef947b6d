/*
 * Rules that, for a matching material, adjust a motion state's physics.
 */
package anticheat;

import org.bukkit.Material;

public interface MotionRule {
    public boolean matches(Material material);

    public void apply(MotionState state, PhysicsMode profile);
}
