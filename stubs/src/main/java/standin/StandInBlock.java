// Stand-in for a block of the Paper server's world; its type lives in the world.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

/**
 * Keeps no state of its own: its type goes to and from the world by coordinates, and its block
 * data carries only the material, not properties such as facing.
 */
public record StandInBlock(StandInWorld world, int getX, int getY, int getZ) implements Block {

    /** Block data: here only the material. */
    public record Data(Material getMaterial) implements BlockData {
        @Override public BlockData clone() { return this; }
    }

    @Override public World getWorld() { return world; }
    @Override public Location getLocation() { return new Location(world, getX, getY, getZ); }
    @Override public Material getType() { return world.typeAt(getX, getY, getZ); }
    @Override public void setType(Material type) { world.setType(getX, getY, getZ, type); }
    @Override public BlockData getBlockData() { return new Data(getType()); }
    @Override public void setBlockData(BlockData data) { setType(data.getMaterial()); }
    @Override public Block getRelative(int modX, int modY, int modZ) { return new StandInBlock(world, getX + modX, getY + modY, getZ + modZ); }
    @Override public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }
}
