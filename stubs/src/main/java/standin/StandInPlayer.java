// Stand-in for a player on the Paper server: what the player's screen would show is kept in lists (chat,
// action bar, titles) and written to the server's output.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Damageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.Vector;

public class StandInPlayer extends StandInLiving implements Player {
    public static final Location SPAWN = new Location(null, 0, 64, 0);

    private final UUID uuid;
    private final StandInInventory.OfPlayer inventory = new StandInInventory.OfPlayer(this);
    private final List<String> chat = new ArrayList<>();
    private boolean op, sneaking, online;
    private String listName;
    private StandInInventory.View openView;

    StandInPlayer(StandInWorld world, String name) {
        super(world, name, SPAWN);
        this.uuid = offlineUuid(name);
    }

    /** The UUID an offline-mode server gives a name. */
    static UUID offlineUuid(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    @Override public boolean isSneaking() { return sneaking; }
    @Override public void setSneaking(boolean sneak) { sneaking = sneak; }
    @Override public boolean isOnline() { return online; }
    void setOnline(boolean online) { this.online = online; }
    @Override public boolean hasPlayedBefore() { return true; }
    @Override public boolean isValid() { return online && super.isValid(); }
    @Override public String getPlayerListName() { return listName == null ? getName() : listName; }
    @Override public void setPlayerListName(String name) { listName = name; }

    /** The chat lines this player was sent, with their colour codes. */
    public List<String> getChat() { return chat; }

    @Override
    public void sendMessage(String message) {
        chat.add(message);
        world.server().show("[" + getName() + "] " + message);
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        world.server().show("[" + getName() + " title] " + title + " | " + subtitle);
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(ChatMessageType position, BaseComponent... components) {
                String text = BaseComponent.toLegacyText(components);
                if (position != ChatMessageType.ACTION_BAR) {
                    StandInPlayer.this.sendMessage(text);
                    return;
                }
                world.server().show("[" + getName() + " action bar] " + text);
            }
        };
    }

    @Override public void playSound(Location location, Sound sound, float volume, float pitch) {}

    @Override public PlayerInventory getInventory() { return inventory; }

    @Override
    public InventoryView openInventory(Inventory top) {
        openView = new StandInInventory.View(this, (StandInInventory) top, inventory);
        return openView;
    }

    /** The open inventory, or the player's own when none is. */
    @Override
    public InventoryView getOpenInventory() { return openView != null ? openView : new StandInInventory.View(this, inventory, inventory); }

    /** Whether a chest-like inventory is open. */
    public boolean hasInventoryOpen() { return openView != null; }

    @Override public void closeInventory() { openView = null; }

    /** A player who dies drops the inventory and comes back at once at spawn with full health. */
    @Override
    void die() {
        deaths++;
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : inventory.getContents()) {
            if (item != null) drops.add(item);
        }
        dead = true;
        world.server().callEvent(new PlayerDeathEvent(this, drops));
        showDeath();
        Location at = getLocation();
        inventory.clear();
        drops.forEach(item -> world.dropItemNaturally(at, item));
        closeInventory();
        clearEffects();
        dead = false;
        health = getAttribute(Attribute.MAX_HEALTH).getValue();
        velocity = new Vector();
        teleport(SPAWN);
    }

    // ---- what the player's client does: each fires the event the real server fires for it ----

    private ItemStack heldOrNull() {
        ItemStack held = inventory.getItemInMainHand();
        return held.getType().isAir() ? null : held;
    }

    /** A click in the air with the main hand (LEFT_CLICK_AIR or RIGHT_CLICK_AIR). */
    public PlayerInteractEvent click(Action action) {
        PlayerInteractEvent event = new PlayerInteractEvent(this, action, heldOrNull(), EquipmentSlot.HAND);
        world.server().callEvent(event);
        return event;
    }

    /** A right-click on the ground in front; a held block item is then placed on it unless an event is cancelled. */
    public void place() {
        Location front = getLocation().add(getLocation().getDirection().setY(0).normalize()).subtract(0, 1, 0);
        Block ground = world.getBlockAt(front);
        ItemStack held = heldOrNull();
        PlayerInteractEvent interact = new PlayerInteractEvent(this, Action.RIGHT_CLICK_BLOCK, held, EquipmentSlot.HAND);
        world.server().callEvent(interact);
        if (interact.isCancelled() || held == null || !held.getType().isBlock()) return;
        Block target = ground.getRelative(BlockFace.UP);
        BlockPlaceEvent place = new BlockPlaceEvent(held);
        world.server().callEvent(place);
        if (place.isCancelled()) return;
        target.setType(held.getType());
        held.setAmount(held.getAmount() - 1);
        if (held.getAmount() <= 0) inventory.setItem(inventory.getHeldItemSlot(), null);
    }

    /** The drop key: one of the held items flies out, unless PlayerDropItemEvent is cancelled; the item enters the world after it, firing ItemSpawnEvent. */
    public void dropHeld() {
        ItemStack held = heldOrNull();
        if (held == null) return;
        ItemStack one = held.clone();
        one.setAmount(1);
        held.setAmount(held.getAmount() - 1);
        if (held.getAmount() <= 0) inventory.setItem(inventory.getHeldItemSlot(), null);
        StandInItem item = new StandInItem(world, getEyeLocation().subtract(0, 0.3, 0), one);
        item.setVelocity(getLocation().getDirection().multiply(0.3));
        PlayerDropItemEvent event = new PlayerDropItemEvent(this, item);
        world.server().callEvent(event);
        if (!event.isCancelled()) {
            world.addItem(item);
            return;
        }
        if (inventory.getItem(inventory.getHeldItemSlot()) == null) inventory.setItem(inventory.getHeldItemSlot(), one);
        else inventory.addItem(one);
    }

    /** The swap-hands key: main hand and off hand trade items unless the event is cancelled. */
    public void swapHands() {
        ItemStack main = heldOrNull(), off = inventory.getItem(40);
        PlayerSwapHandItemsEvent event = new PlayerSwapHandItemsEvent(this, main);
        world.server().callEvent(event);
        if (event.isCancelled()) return;
        inventory.setItemInMainHand(off);
        inventory.setItemInOffHand(main);
    }

    /** A click on a raw slot of the open inventory, or of the player's own one when none is open. */
    public InventoryClickEvent clickSlot(int rawSlot) {
        InventoryClickEvent event = new InventoryClickEvent(getOpenInventory(), rawSlot, -1);
        world.server().callEvent(event);
        return event;
    }

    /** A melee hit of the given damage. */
    public void attack(Damageable target, double damage) { target.damage(damage, this); }

    /** Picks up an item lying on the ground, unless EntityPickupItemEvent is cancelled. */
    public void pickup(Item item) {
        EntityPickupItemEvent event = new EntityPickupItemEvent(this, item);
        world.server().callEvent(event);
        if (event.isCancelled()) return;
        inventory.addItem(item.getItemStack());
        item.remove();
    }

    /** Turns to face the middle of the entity. */
    public void lookAt(Entity target) {
        StandInEntity e = (StandInEntity) target;
        Location middle = e.getLocation().add(0, e.height / 2, 0);
        teleport(getLocation().setDirection(middle.subtract(getEyeLocation()).toVector()));
    }
}
