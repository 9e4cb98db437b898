/*
 * Tests the info inventory opened by /mythics info: two pages of nine slots, three artifact models
 * per page, glass buttons to turn pages, and every click cancelled. It also tests the admin switch
 * that locks it for non-ops and toggleitem, which hides artifacts by model number. Config changes
 * are checked by rereading the saved file after each command. slots turns the open view into model
 * numbers, button materials and nulls, so a whole page compares as one list.
 */
package com.yourname.customartifacts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** J5 the info GUI, J8 its lock for non-ops, J10 hiding artifacts in it. */
class InfoGuiTest extends ServerTestBase {

    @Test
    void infoOpensPageOneAndItsButtonsTurnPages() throws Exception {
        start(null);
        StandInPlayer bob = join("Bob", false, 0, 0);
        type(bob, "/mythics info");
        assertTrue(bob.getOpenInventory().getTitle().endsWith("(Page 1/2)"));
        // Page 1 has models 100 to 102 in slots 2, 4 and 6 and the next-page button, green glass,
        // in slot 8.
        assertEquals(Arrays.asList(null, null, 100, null, 101, null, 102, null, Material.GREEN_STAINED_GLASS), slots(bob));
        assertTrue(bob.clickSlot(2).isCancelled());
        // Slot 20 lies past the nine top slots, in Bob's own inventory, and is cancelled too.
        assertTrue(bob.clickSlot(20).isCancelled());
        // Clicking the green button in slot 8 turns to page 2.
        assertTrue(bob.clickSlot(8).isCancelled());
        assertTrue(bob.getOpenInventory().getTitle().endsWith("(Page 2/2)"));
        // Page 2 holds 103 to 105, with the back button, red glass, in slot 0 and nothing in slot
        // 8.
        assertEquals(Arrays.asList(Material.RED_STAINED_GLASS, null, 103, null, 104, null, 105, null, null), slots(bob));
        assertTrue(bob.clickSlot(4).isCancelled());
        assertTrue(bob.clickSlot(0).isCancelled());
        assertTrue(bob.getOpenInventory().getTitle().endsWith("(Page 1/2)"));
    }

    @Test
    void guiOffLocksInfoForNonOpsUntilOn() throws Exception {
        start(null);
        StandInPlayer alice = join("Alice", true, 0, 0);
        StandInPlayer bob = join("Bob", false, 2, 0);
        type(alice, "/mythics gui off");
        assertTrue(saw(alice, "info GUI has been disabled"));
        // The switch is saved to the file; true is the default on read, so a missing key would
        // fail.
        assertFalse(YamlConfiguration.loadConfiguration(configFile()).getBoolean("settings.gui-enabled", true));
        type(bob, "/mythics info");
        assertTrue(saw(bob, "registry is currently locked"));
        assertFalse(bob.hasInventoryOpen());
        // An op can still open the GUI while it is locked.
        type(alice, "/mythics info");
        assertTrue(alice.hasInventoryOpen());
        type(alice, "/mythics gui on");
        type(bob, "/mythics info");
        assertTrue(bob.hasInventoryOpen());
        assertTrue(YamlConfiguration.loadConfiguration(configFile()).getBoolean("settings.gui-enabled", false));
    }

    @Test
    void toggleitemHidesAndShowsAnArtifact() throws Exception {
        start(null);
        StandInPlayer alice = join("Alice", true, 0, 0);
        type(alice, "/mythics toggleitem wand");
        type(alice, "/mythics toggleitem core");
        assertTrue(saw(alice, "core has been §chidden§f"));
        // Hidden artifacts are stored by model number: wand is 104 and core is 102.
        assertEquals(Set.of(102, 104), Set.copyOf(YamlConfiguration.loadConfiguration(configFile()).getIntegerList("settings.hidden-artifacts")));
        type(alice, "/mythics info");
        // Core's slot 6 on page 1 is empty, and after the page turn wand's slot 4 is empty.
        assertNull(slots(alice).get(6));
        alice.clickSlot(8);
        assertNull(slots(alice).get(4));
        type(alice, "/mythics toggleitem core");
        assertTrue(saw(alice, "core is now §avisible§f"));
        type(alice, "/mythics info");
        assertEquals(102, slots(alice).get(6));
        // Showing core again removes only 102, leaving 104.
        assertEquals(List.of(104), YamlConfiguration.loadConfiguration(configFile()).getIntegerList("settings.hidden-artifacts"));
    }

    /** The open GUI's slots: an artifact's model data, a button's material, or null. */
    private static List<Object> slots(StandInPlayer player) {
        Inventory top = player.getOpenInventory().getTopInventory();
        return Arrays.stream(top.getContents()).map(item -> item == null ? null : modelOrType(item)).toList();
    }

    private static Object modelOrType(ItemStack item) {
        // Buttons carry no custom model data, so they are identified by material.
        return item.getItemMeta().hasCustomModelData() ? item.getItemMeta().getCustomModelData() : item.getType();
    }
}
