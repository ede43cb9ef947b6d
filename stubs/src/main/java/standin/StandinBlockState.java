// Stand-in server (stubs/): a block's state captured at one moment.
package standin;

import org.bukkit.Material;
import org.bukkit.block.BlockState;

/** The block data a position held (or is about to hold) when the state was taken. */
final class StandinBlockState implements BlockState {
    private final StandinBlockData data;

    StandinBlockState(StandinBlockData data) {
        this.data = data;
    }

    @Override
    public Material getType() {
        return data.getMaterial();
    }

    @Override
    public String toString() {
        return "StandinBlockState{" + data + "}";
    }
}
