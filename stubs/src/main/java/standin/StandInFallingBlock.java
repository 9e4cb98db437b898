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
    private boolean dropItem = true, hurtEntities;

    StandInFallingBlock(StandInWorld world, Location at, BlockData data) {
        super(world, "falling " + data.getMaterial(), at, 0.98, 0.98);
        this.data = data;
    }

    @Override public BlockData getBlockData() { return data; }
    @Override public boolean getDropItem() { return dropItem; }
    @Override public void setDropItem(boolean drop) { dropItem = drop; }
    @Override public void setHurtEntities(boolean hurt) { hurtEntities = hurt; }
    @Override public boolean canHurtEntities() { return hurtEntities; }

    @Override
    void land(double fell) {
        Block block = world.getBlockAt(location);
        EntityChangeBlockEvent event = new EntityChangeBlockEvent(this, block, data);
        world.server().callEvent(event);
        if (!event.isCancelled()) block.setBlockData(data);
        remove();
    }
}
