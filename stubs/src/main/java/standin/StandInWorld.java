// Stand-in for the Paper server's world: flat stone up to y 63 and air above, plus placed blocks, and the
// entities in it. Particles and sounds are accepted and dropped, as there is no renderer and no speaker.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.inventory.ItemStack;

public class StandInWorld implements World {
    public static final int GROUND_TOP = 63;

    private final StandInServer server;
    private final Map<List<Integer>, Material> placed = new HashMap<>();
    private final List<StandInEntity> entities = new ArrayList<>();

    StandInWorld(StandInServer server) { this.server = server; }

    StandInServer server() { return server; }

    @Override public String getName() { return "world"; }

    Material typeAt(int x, int y, int z) {
        return placed.getOrDefault(List.of(x, y, z), y <= GROUND_TOP ? Material.STONE : Material.AIR);
    }

    void setType(int x, int y, int z, Material type) { placed.put(List.of(x, y, z), type); }

    boolean isSolid(double x, double y, double z) {
        return typeAt((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)).isSolid();
    }

    @Override public Block getBlockAt(int x, int y, int z) { return new StandInBlock(this, x, y, z); }
    @Override public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    // ---- entities ----

    <T extends StandInEntity> T add(T entity) {
        if (!entities.contains(entity)) {
            entities.add(entity);
            server.spawned(entity);
        }
        return entity;
    }

    void removeEntity(StandInEntity entity) { entities.remove(entity); }

    void tick() {
        for (StandInEntity entity : new ArrayList<>(entities)) {
            if (entity.isValid()) entity.tick();
        }
    }

    @Override public List<Entity> getEntities() { return new ArrayList<>(entities); }

    /** A plain living mob with 20 health, as a target. */
    public LivingEntity spawnMob(String name, Location at) { return add(new StandInLiving(this, name, at)); }

    @Override
    public Collection<Entity> getNearbyEntities(Location l, double x, double y, double z) {
        return inBox(l.getX() - x, l.getY() - y, l.getZ() - z, l.getX() + x, l.getY() + y, l.getZ() + z, null);
    }

    List<Entity> inBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ, Entity except) {
        List<Entity> found = new ArrayList<>();
        for (StandInEntity e : entities) {
            if (e != except && e.isValid() && e.overlaps(minX, minY, minZ, maxX, maxY, maxZ)) found.add(e);
        }
        return found;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type) {
        StandInEntity entity;
        // Only item and block displays can be spawned here and any other type throws, with no
        // EntitySpawnEvent fired, while the real server spawns any spawnable type and fires that
        // event.
        if (type == ItemDisplay.class) entity = new StandInDisplay.OfItem(this, location);
        else if (type == BlockDisplay.class) entity = new StandInDisplay.OfBlock(this, location);
        else throw new IllegalArgumentException("The stand-in cannot spawn " + type.getSimpleName());
        return type.cast(add(entity));
    }

    @Override
    public FallingBlock spawnFallingBlock(Location location, BlockData data) { return add(new StandInFallingBlock(this, location, data)); }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) { return addItem(new StandInItem(this, location, item)); }

    /** An item entity enters the world; it fires ItemSpawnEvent and stays only if that is not cancelled. */
    StandInItem addItem(StandInItem entity) {
        // The item is already in the world and the spawn watcher has seen it before the event
        // runs, so a cancelled drop still appears briefly; on the real server a cancelled item
        // never enters the world.
        add(entity);
        ItemSpawnEvent event = new ItemSpawnEvent(entity);
        server.callEvent(event);
        if (event.isCancelled()) entity.remove();
        return entity;
    }

    @Override public void playSound(Location location, Sound sound, float volume, float pitch) {}

    @Override public void spawnParticle(Particle particle, Location location, int count) { checkData(particle, null); }
    @Override public <T> void spawnParticle(Particle particle, Location location, int count, T data) { checkData(particle, data); }
    @Override public void spawnParticle(Particle particle, Location location, int count, double ox, double oy, double oz) { checkData(particle, null); }
    @Override public <T> void spawnParticle(Particle particle, Location location, int count, double ox, double oy, double oz, T data) { checkData(particle, data); }
    @Override public void spawnParticle(Particle particle, Location location, int count, double ox, double oy, double oz, double extra) { checkData(particle, null); }
    @Override public <T> void spawnParticle(Particle particle, Location location, int count, double ox, double oy, double oz, double extra, T data) { checkData(particle, data); }

    /** As on the real server, DUST needs DustOptions, BLOCK needs BlockData and the others take no data. */
    private static void checkData(Particle particle, Object data) {
        // Every particle other than DUST and BLOCK must come without data here, so data-taking
        // particles such as ITEM with an ItemStack or FALLING_DUST with BlockData throw.
        Class<?> needed = particle == Particle.DUST ? Particle.DustOptions.class : particle == Particle.BLOCK ? BlockData.class : null;
        if (needed == null ? data != null : !needed.isInstance(data)) {
            throw new IllegalArgumentException("Wrong data for particle " + particle + ": " + data);
        }
    }
}
