// Stand-in for the Paper 1.21 API, written for the CustomArtifacts tests and console; not the real server.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.EntityEffect;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.metadata.Metadatable;
import org.bukkit.util.Vector;

public interface Entity extends Metadatable {
    UUID getUniqueId();
    String getName();
    World getWorld();
    /** A copy of where the entity stands. */
    Location getLocation();
    boolean teleport(Location location);
    Vector getVelocity();
    /** Refuses a vector that is not finite, as the real one does. */
    void setVelocity(Vector velocity);
    boolean isOnGround();
    void setGravity(boolean gravity);
    /** Nothing in the stand-in damages the entities the plug-in makes invulnerable, so it has no effect there. */
    void setInvulnerable(boolean invulnerable);
    boolean isGlowing();
    void setGlowing(boolean glowing);
    boolean isValid();
    boolean isDead();
    void remove();
    /** Entities whose boxes meet this one's box grown by x, y and z; never this entity itself. */
    List<Entity> getNearbyEntities(double x, double y, double z);
    void playEffect(EntityEffect effect);
}
