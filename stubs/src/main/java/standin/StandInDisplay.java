// Stand-in for the Paper server's display entities: they hold a transformation and never move by themselves.
package standin;

import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class StandInDisplay extends StandInEntity implements Display {
    private Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());

    StandInDisplay(StandInWorld world, String name, Location at) {
        super(world, name, at, 0, 0);
        gravity = false;
    }

    private static Transformation copy(Transformation t) {
        return new Transformation(t.getTranslation(), t.getLeftRotation(), t.getScale(), t.getRightRotation());
    }

    @Override public Transformation getTransformation() { return copy(transformation); }
    @Override public void setTransformation(Transformation t) { transformation = copy(t); }
    /**
     * Interpolation duration and delay are ignored here, unlike Paper, which stores them and has
     * clients blend a new transformation over that many ticks.
     */
    @Override public void setInterpolationDuration(int duration) {}
    @Override public void setInterpolationDelay(int ticks) {}

    /** Displays have no gravity to switch on: they stay where they are put. */
    @Override void tick() {}

    public static class OfItem extends StandInDisplay implements ItemDisplay {
        private ItemStack item;

        OfItem(StandInWorld world, Location at) { super(world, "item display", at); }

        @Override public ItemStack getItemStack() { return item == null ? null : item.clone(); }
        @Override public void setItemStack(ItemStack item) { this.item = item == null ? null : item.clone(); }
    }

    public static class OfBlock extends StandInDisplay implements BlockDisplay {
        private BlockData block;

        OfBlock(StandInWorld world, Location at) { super(world, "block display", at); }

        @Override public BlockData getBlock() { return block; }
        @Override public void setBlock(BlockData block) { this.block = block; }
    }
}
