/*
 * Holds an immutable snapshot of one block material's name and its solid, liquid and climbable
 * flags, stamped with the time it was built.
 */
package anticheat;

/** Snapshot of a block material's properties. */
public final class BlockMaterial {
    public final String material;
    public final boolean solid;
    public final boolean liquid;
    public final boolean climbable;
    public final long timestamp;

    public BlockMaterial(String material, boolean solid, boolean liquid, boolean climbable) {
        this.material = material;
        this.solid = solid;
        this.liquid = liquid;
        this.climbable = climbable;
        // The time is the epoch milliseconds read at construction, not a value the caller passes
        // in.
        this.timestamp = System.currentTimeMillis();
    }
}
