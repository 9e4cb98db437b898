// Stand-in for the Paper 1.21 API, written for the CustomArtifacts tests and console; not the real server.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A click on raw slot rawSlot of an open view: the top inventory first, then the player's. */
public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final int rawSlot;
    private final int hotbarButton;

    public InventoryClickEvent(InventoryView view, int rawSlot, int hotbarButton) {
        this.view = view;
        this.rawSlot = rawSlot;
        this.hotbarButton = hotbarButton;
    }

    public Inventory getInventory() { return view.getTopInventory(); }
    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public int getRawSlot() { return rawSlot; }
    public int getSlot() { return view.convertSlot(rawSlot); }
    public ItemStack getCurrentItem() { return view.getItem(rawSlot); }
    public ItemStack getCursor() { return view.getCursor(); }
    public int getHotbarButton() { return hotbarButton; }
}
