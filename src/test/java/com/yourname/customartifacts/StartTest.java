/*
 * Checks that enabling with no config writes the default config file, and that /giveartifact coin
 * gives a non-operator an item with custom model data 100 in slot 0, plus a confirmation line.
 */
package com.yourname.customartifacts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class StartTest extends ServerTestBase {

    @Test
    void enablesWritesConfigAndGivesTheCoin() throws Exception {
        start(null);
        assertTrue(configFile().isFile());
        StandInPlayer alice = join("Alice", false, 0, 0);
        type(alice, "/giveartifact coin");
        ItemStack coin = alice.getInventory().getItem(0);
        assertEquals(100, coin.getItemMeta().getCustomModelData());
        assertTrue(alice.getChat().contains("§aArtifact added to inventory!"));
    }
}
