// Stand-in for the Paper server's inventories: a chest-like inventory with a holder and a title, a player's
// inventory, and the view of one open over the other.
package standin;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final String title;
    protected final ItemStack[] items;
    /** addItem fills slots below this one. */
    private final int storageSize;

    StandInInventory(InventoryHolder holder, int size, String title) { this(holder, size, title, size); }

    private StandInInventory(InventoryHolder holder, int size, String title, int storageSize) {
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
        this.storageSize = storageSize;
    }

    public String getTitle() { return title; }
    @Override public int getSize() { return items.length; }
    @Override public InventoryHolder getHolder() { return holder; }
    /** The stack in the slot itself, or null when the slot is empty. */
    @Override public ItemStack getItem(int index) { return items[index]; }

    /** Stores a copy, as the real server does. */
    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() ? null : item.clone();
    }

    @Override public ItemStack[] getContents() { return Arrays.copyOf(items, items.length); }
    void clear() { Arrays.fill(items, null); }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... toAdd) {
        HashMap<Integer, ItemStack> leftOver = new HashMap<>();
        for (int i = 0; i < toAdd.length; i++) {
            int left = toAdd[i].getAmount();
            for (int slot = 0; slot < storageSize && left > 0; slot++) {
                ItemStack here = items[slot];
                if (here != null && here.isSimilar(toAdd[i])) {
                    int moved = Math.min(left, here.getMaxStackSize() - here.getAmount());
                    if (moved > 0) {
                        here.setAmount(here.getAmount() + moved);
                        left -= moved;
                    }
                }
            }
            for (int slot = 0; slot < storageSize && left > 0; slot++) {
                if (items[slot] != null) continue;
                int moved = Math.min(left, toAdd[i].getMaxStackSize());
                items[slot] = toAdd[i].clone();
                items[slot].setAmount(moved);
                left -= moved;
            }
            if (left > 0) {
                ItemStack rest = toAdd[i].clone();
                rest.setAmount(left);
                leftOver.put(i, rest);
            }
        }
        return leftOver;
    }

    /** A player's 41 slots: 0-8 hotbar, 9-35 the rest, 36-39 armour, 40 off hand. */
    public static class OfPlayer extends StandInInventory implements PlayerInventory {
        private static final int OFF_HAND = 40;
        private int held;

        OfPlayer(StandInPlayer player) { super(player, 41, "Inventory", 36); }

        @Override public HumanEntity getHolder() { return (HumanEntity) super.getHolder(); }
        @Override public ItemStack getItemInMainHand() { return orAir(items[held]); }
        @Override public void setItemInMainHand(ItemStack item) { setItem(held, item); }
        @Override public ItemStack getItemInOffHand() { return orAir(items[OFF_HAND]); }
        @Override public void setItemInOffHand(ItemStack item) { setItem(OFF_HAND, item); }
        @Override public int getHeldItemSlot() { return held; }

        @Override
        public void setHeldItemSlot(int slot) {
            if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
            held = slot;
        }

        /** An empty hand holds air, not null, as on the real server. */
        private static ItemStack orAir(ItemStack item) { return item != null ? item : new ItemStack(Material.AIR, 0); }
    }

    /**
     * An open inventory over the player's own. Raw slots number the top inventory first, then the player's 9-35
     * and hotbar 0-8; when the top is the player's own inventory, raw slots are its slots.
     */
    public static class View implements InventoryView {
        private final HumanEntity player;
        private final StandInInventory top;
        private final OfPlayer bottom;

        View(HumanEntity player, StandInInventory top, OfPlayer bottom) {
            this.player = player;
            this.top = top;
            this.bottom = bottom;
        }

        @Override public Inventory getTopInventory() { return top; }
        @Override public HumanEntity getPlayer() { return player; }
        @Override public String getTitle() { return top.getTitle(); }
        /** The stand-in's clicks carry nothing on the cursor. */
        @Override public ItemStack getCursor() { return null; }

        @Override
        public ItemStack getItem(int rawSlot) {
            return rawSlot < top.getSize() || top == bottom ? top.getItem(rawSlot) : bottom.getItem(convertSlot(rawSlot));
        }

        @Override
        public int convertSlot(int rawSlot) {
            if (rawSlot < top.getSize() || top == bottom) return rawSlot;
            int slot = rawSlot - top.getSize();
            return slot < 27 ? slot + 9 : slot - 27;
        }
    }
}
