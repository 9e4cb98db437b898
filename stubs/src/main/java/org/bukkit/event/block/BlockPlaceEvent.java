// Stand-in for the Paper 1.21 API, written for the CustomArtifacts tests and console; not the real server.
package org.bukkit.event.block;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends Event implements Cancellable {
    private final ItemStack itemInHand;

    public BlockPlaceEvent(ItemStack itemInHand) { this.itemInHand = itemInHand; }

    public ItemStack getItemInHand() { return itemInHand; }
}
