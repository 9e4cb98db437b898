// Stand-in for the Paper 1.21 API, written for the CustomArtifacts tests and console; not the real server.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** An item lying on the ground. */
public interface Item extends Entity {
    ItemStack getItemStack();
    void setItemStack(ItemStack stack);
}
