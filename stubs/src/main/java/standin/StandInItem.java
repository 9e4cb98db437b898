// Stand-in for an item entity of the Paper server: an item lying on the ground that despawns after 6000 ticks.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.inventory.ItemStack;

public class StandInItem extends StandInEntity implements Item {
    public static final int DESPAWN_TICKS = 6000;

    private ItemStack stack;
    private int age;
    private double health = 5;

    StandInItem(StandInWorld world, Location at, ItemStack stack) {
        super(world, null, at, 0.25, 0.25);
        this.stack = stack.clone();
    }

    @Override
    public String getName() {
        return stack.hasItemMeta() && stack.getItemMeta().hasDisplayName() ? stack.getItemMeta().getDisplayName() : stack.getType().name();
    }

    @Override public ItemStack getItemStack() { return stack.clone(); }
    @Override public void setItemStack(ItemStack stack) { this.stack = stack.clone(); }

    /** Damage from the world (fire, lava, explosions...): fires EntityDamageEvent; 5 health burns the item away. */
    public void hurt(EntityDamageEvent.DamageCause cause, double amount) {
        EntityDamageEvent event = new EntityDamageEvent(this, cause, amount);
        world.server().callEvent(event);
        if (event.isCancelled()) return;
        health -= event.getFinalDamage();
        if (health <= 0) remove();
    }

    @Override
    void tick() {
        super.tick();
        if (++age < DESPAWN_TICKS) return;
        ItemDespawnEvent event = new ItemDespawnEvent(this);
        world.server().callEvent(event);
        if (event.isCancelled()) age = 0;
        else remove();
    }
}
