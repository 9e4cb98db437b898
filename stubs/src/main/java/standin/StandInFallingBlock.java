// Stand-in for a falling block of the Paper server: it falls and, on landing, fires EntityChangeBlockEvent and
// places its block unless that is cancelled.
package standin;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.FallingBlock;
import org.bukkit.event.entity.EntityChangeBlockEvent;

public class StandInFallingBlock extends StandInEntity implements FallingBlock {
    private final BlockData data;

    StandInFallingBlock(StandInWorld world, Location at, BlockData data) {
        super(world, "falling " + data.getMaterial(), at, 0.98, 0.98);
        this.data = data;
    }

    @Override public BlockData getBlockData() { return data; }
    /** The stand-in's falling blocks never break into items or hurt what they land on. */
    @Override public void setDropItem(boolean drop) {}
    @Override public void setHurtEntities(boolean hurt) {}

    @Override
    void land(double fell) {
        Block block = world.getBlockAt(location);
        EntityChangeBlockEvent event = new EntityChangeBlockEvent(this);
        world.server().callEvent(event);
        if (!event.isCancelled()) block.setBlockData(data);
        remove();
    }
}
