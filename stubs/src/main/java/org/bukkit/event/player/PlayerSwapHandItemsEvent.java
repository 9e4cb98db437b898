// Stand-in for the Paper 1.21 API, written for the CustomArtifacts tests and console; not the real server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

/** Pressing the swap-hands key: the main-hand item would go to the off hand and back. */
public class PlayerSwapHandItemsEvent extends PlayerEvent implements Cancellable {
    private final ItemStack offHandItem;

    public PlayerSwapHandItemsEvent(Player player, ItemStack offHandItem) {
        super(player);
        this.offHandItem = offHandItem;
    }

    /** The item that would end up in the off hand. */
    public ItemStack getOffHandItem() { return offHandItem; }
}
