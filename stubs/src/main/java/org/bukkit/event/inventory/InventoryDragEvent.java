// Stand-in for the Paper 1.21 API, written for the CustomArtifacts tests and console; not the real server.
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final ItemStack oldCursor;
    private final Map<Integer, ItemStack> addedItems;

    public InventoryDragEvent(InventoryView view, ItemStack oldCursor, Map<Integer, ItemStack> addedItems) {
        this.view = view;
        this.oldCursor = oldCursor;
        this.addedItems = addedItems;
    }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public ItemStack getOldCursor() { return oldCursor; }
    /**
     * Reads the view's cursor when called, while Bukkit returns the new cursor the event was built
     * with.
     */
    public ItemStack getCursor() { return view.getCursor(); }
    public Set<Integer> getRawSlots() { return addedItems.keySet(); }

    public Set<Integer> getInventorySlots() {
        Set<Integer> slots = new TreeSet<>();
        for (int raw : addedItems.keySet()) slots.add(view.convertSlot(raw));
        return slots;
    }
}
