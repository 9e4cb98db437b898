// Stand-in for an entity of the Paper server: position, velocity and a simple fall under gravity onto solid
// blocks, as in the game (0.08 a tick down, 0.98 drag, and a small downward velocity while on the ground).
package standin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.EntityEffect;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.util.Vector;

public class StandInEntity implements Entity {
    protected final StandInWorld world;
    private final UUID uuid = UUID.randomUUID();
    private final Map<String, MetadataValue> metadata = new HashMap<>();
    protected final double width, height;
    protected String name;
    protected Location location;
    protected Vector velocity = new Vector();
    protected boolean onGround, gravity = true, glowing, removed;
    protected double fallDistance;

    StandInEntity(StandInWorld world, String name, Location at, double width, double height) {
        this.world = world;
        this.name = name;
        this.width = width;
        this.height = height;
        this.location = at.clone();
        location.setWorld(world);
    }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public String getName() { return name; }
    @Override public World getWorld() { return world; }
    @Override public Location getLocation() { return location.clone(); }

    @Override
    public boolean teleport(Location to) {
        location = to.clone();
        location.setWorld(world);
        fallDistance = 0;
        return true;
    }

    @Override public Vector getVelocity() { return velocity.clone(); }

    @Override
    public void setVelocity(Vector v) {
        v.checkFinite();
        velocity = v.clone();
    }

    @Override public boolean isOnGround() { return onGround; }
    @Override public void setGravity(boolean gravity) { this.gravity = gravity; }
    /**
     * The flag is dropped here, so this entity still takes every kind of damage, unlike Paper,
     * where an invulnerable entity ignores most damage.
     */
    @Override public void setInvulnerable(boolean invulnerable) {}
    @Override public boolean isGlowing() { return glowing; }
    @Override public void setGlowing(boolean glowing) { this.glowing = glowing; }
    @Override public boolean isDead() { return removed; }
    @Override public boolean isValid() { return !isDead() && world.getEntities().contains(this); }

    @Override
    public void remove() {
        removed = true;
        world.removeEntity(this);
    }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        double half = width / 2;
        return world.inBox(location.getX() - half - x, location.getY() - y, location.getZ() - half - z,
                location.getX() + half + x, location.getY() + height + y, location.getZ() + half + z, this);
    }

    /**
     * No effect is shown here, unlike Paper, which sends the effect to nearby clients.
     */
    @Override public void playEffect(EntityEffect effect) {}

    /**
     * One value per key here, so a second plugin's value replaces the first, unlike Bukkit, which
     * keeps a value for each owning plugin under the same key.
     */
    @Override public void setMetadata(String key, MetadataValue value) { metadata.put(key, value); }
    @Override public boolean hasMetadata(String key) { return metadata.containsKey(key); }

    boolean overlaps(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        double half = width / 2, x = location.getX(), y = location.getY(), z = location.getZ();
        return x + half >= minX && x - half <= maxX && y + height >= minY && y <= maxY && z + half >= minZ && z - half <= maxZ;
    }

    /**
     * Where the line from (ox, oy, oz) along the unit vector d first enters this entity's box, as a distance, or
     * -1 if it never does.
     */
    double rayHit(double ox, double oy, double oz, Vector d) {
        double half = width / 2;
        double[] origin = {ox, oy, oz}, dir = {d.getX(), d.getY(), d.getZ()};
        double[] min = {location.getX() - half, location.getY(), location.getZ() - half};
        double[] max = {location.getX() + half, location.getY() + height, location.getZ() + half};
        double near = 0, far = Double.MAX_VALUE;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(dir[axis]) < 1e-12) {
                if (origin[axis] < min[axis] || origin[axis] > max[axis]) return -1;
                continue;
            }
            double t1 = (min[axis] - origin[axis]) / dir[axis], t2 = (max[axis] - origin[axis]) / dir[axis];
            near = Math.max(near, Math.min(t1, t2));
            far = Math.min(far, Math.max(t1, t2));
        }
        return near <= far ? near : -1;
    }

    /** One tick of the world: a fall under gravity onto the first solid block below, for entities that have it. */
    void tick() {
        if (!gravity) return;
        double vy = velocity.getY();
        double x = location.getX() + velocity.getX(), y = location.getY() + vy, z = location.getZ() + velocity.getZ();
        boolean landed = false;
        for (double block = Math.floor(location.getY() - 1e-6); vy <= 0 && !landed && block >= Math.floor(y - 1e-6); block--) {
            landed = world.isSolid(x, block, z);
            if (landed) y = block + 1;
        }
        if (landed) vy = 0;
        else if (vy < 0) fallDistance -= vy;
        location.setX(x);
        location.setY(y);
        location.setZ(z);
        onGround = landed;
        double friction = landed ? 0.546 : 0.91;
        velocity = new Vector(velocity.getX() * friction, (vy - gravityPerTick()) * 0.98, velocity.getZ() * friction);
        if (landed) {
            double fell = fallDistance;
            fallDistance = 0;
            land(fell);
        }
    }

    double gravityPerTick() { return 0.08; }

    /** Called on the tick the entity comes to rest on the ground, with how far it fell. */
    void land(double fell) {}
}
