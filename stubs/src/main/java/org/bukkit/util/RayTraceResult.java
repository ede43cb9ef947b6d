// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.util;

import org.bukkit.block.Block;

/** Where a ray hit, and the block it hit if it was traced through a world. */
public class RayTraceResult {
    private final Vector hitPosition;
    private final Block hitBlock;

    public RayTraceResult(Vector hitPosition) {
        this(hitPosition, null);
    }

    public RayTraceResult(Vector hitPosition, Block hitBlock) {
        this.hitPosition = hitPosition.clone();
        this.hitBlock = hitBlock;
    }

    public Vector getHitPosition() {
        return hitPosition.clone();
    }

    public Block getHitBlock() {
        return hitBlock;
    }

    @Override
    public String toString() {
        return "RayTraceResult{hitPosition=" + hitPosition + ",hitBlock=" + hitBlock + "}";
    }
}
