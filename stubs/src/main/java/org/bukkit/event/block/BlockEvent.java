// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/** An event about a block. */
public abstract class BlockEvent extends Event {
    private final Block block;

    protected BlockEvent(Block block) {
        super();
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }
}
