/*
 * Tests the scythe artifact: its held speed passive, the thrown scythe that hurts mobs and spares
 * trusted players, and the gamble with its two random outcomes. It also checks the placeholder
 * item that fills slot 0 while the scythe is away. A throw starts with swapHands while standing
 * and the gamble with swapHands while sneaking. The scythe reappears in slot 0 with model data 103
 * once the flight ends or is cut short. Because the gamble is random, one test branches on the
 * outcome announced in chat, and gambleUntil rerolls by clearing cooldowns.
 */
package com.yourname.customartifacts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class DevilScytheTest extends ServerTestBase {

    @Test
    void passiveMenuAndThrow() throws Exception {
        StandInPlayer alice = holder("scythe", null);
        alice.dropHeld();
        alice.clickSlot(2);
        server.tick(20);
        // After a second of holding, Alice has Speed amplifier 1, that is Speed II.
        assertEquals(1, alice.getPotionEffect(PotionEffectType.SPEED).getAmplifier());

        LivingEntity near = mob("Near", 0, 5), far = mob("Far", 0, 16);
        alice.swapHands();
        server.tick(40);
        // Near, 5 blocks away, ends at 4 and Far, at 16, ends at 14: the same throw deals 16 and
        // 6.
        assertEquals(4, near.getHealth(), 0.01);
        assertEquals(14, far.getHealth(), 0.01);
        assertTrue(server.getWorld().getEntities().stream().anyMatch(e -> e instanceof BlockDisplay));
        // Forty ticks are enough for the flight to end and model 103 to be back in slot 0.
        assertEquals(103, alice.getInventory().getItem(0).getItemMeta().getCustomModelData());
    }

    @Test
    void placeholderCannotBeDroppedSwappedOrPlacedAndTheScytheComesBack() throws Exception {
        StandInPlayer alice = holder("scythe", null);
        // This swap throws the scythe and leaves the placeholder in slot 0; the drop, swap, place
        // and slot click that follow all target the placeholder and must be refused.
        alice.swapHands();
        alice.dropHeld();
        alice.swapHands();
        alice.place();
        assertTrue(alice.clickSlot(0).isCancelled());
        assertTrue(saw(alice, "You cannot cast aside your bond mid-harvest!"));
        assertTrue(saw(alice, "Your Scythe is currently away!"));
        // Placing must not turn the placeholder into a block at 0, 64, 1.
        assertEquals(Material.AIR, server.getWorld().getBlockAt(0, 64, 1).getType());
        // STRUCTURE_VOID is the placeholder's material, and the refused swap left nothing in the
        // off hand.
        assertEquals(Material.STRUCTURE_VOID, alice.getInventory().getItem(0).getType());
        assertEquals(Material.AIR, alice.getInventory().getItemInOffHand().getType());
        server.tick(40);
        assertEquals(103, alice.getInventory().getItem(0).getItemMeta().getCustomModelData());
        // Only one non-null item remains, so the returning scythe replaced the placeholder rather
        // than landing beside it.
        assertEquals(1, Arrays.stream(alice.getInventory().getContents()).filter(Objects::nonNull).count());
    }

    @Test
    void gambleGrantsImmortalityOrTheExecutionerCleave() throws Exception {
        StandInPlayer alice = holder("scythe", null);
        LivingEntity target = mob("Target", 0, 2);
        // Sneaking turns the swap into the gamble; 21 ticks pass before the outcome is read from
        // chat.
        alice.setSneaking(true);
        alice.swapHands();
        server.tick(21);
        if (saw(alice, "IMMORTALITY")) {
            // Under immortality a 5-point hit leaves Alice at full 20.
            alice.damage(5);
            assertEquals(20, alice.getHealth());
        } else {
            assertTrue(saw(alice, "EXECUTIONER"));
            // With the cleave, a 1-point attack costs the target 9, leaving 11, and 120 more ticks
            // take 6 more, down to 5.
            alice.attack(target, 1);
            assertEquals(11, target.getHealth(), 0.01);
            server.tick(120);
            assertEquals(5, target.getHealth(), 0.01);
        }
    }

    @Test
    void throwSparesTrustedPlayers() throws Exception {
        StandInPlayer alice = holder("scythe", null);
        StandInPlayer bob = join("Bob", false, 0, 5);
        // Bob stands where Near stood in the first test, yet being trusted he must keep 20.
        type(alice, "/mythics trust add Bob");
        alice.swapHands();
        server.tick(40);
        assertEquals(20, bob.getHealth());
    }

    @Test
    void aThrowCutShortByLeavingDyingOrAStopPutsTheScytheBackAndDropsNoPlaceholder() throws Exception {
        StandInPlayer alice = holder("scythe", null);
        // Three ways to cut a throw short follow, quitting, dying and shutdown, and each must put
        // model 103 back in slot 0.
        alice.swapHands();
        server.tick(5);
        // Alice leaves 5 ticks into the flight; after she rejoins, the scythe is back and the
        // throw's cooldown still holds.
        server.quit(alice);
        server.tick(40);
        join("Alice", true, 0, 0);
        assertEquals(103, alice.getInventory().getItem(0).getItemMeta().getCustomModelData());
        alice.swapHands();
        assertTrue(saw(alice, "Devil's Throw is on cooldown"));

        // Clearing cooldowns allows a second throw at once; a 100-point hit then kills Alice
        // mid-flight, and no Item may appear, so neither scythe nor placeholder drops.
        type(alice, "/mythics cooldown");
        alice.swapHands();
        server.tick(5);
        alice.damage(100);
        server.tick(40);
        assertTrue(server.getWorld().getEntities().stream().noneMatch(e -> e instanceof Item));
        assertEquals(103, alice.getInventory().getItem(0).getItemMeta().getCustomModelData());

        type(alice, "/mythics cooldown");
        alice.swapHands();
        server.tick(5);
        // Shutdown mid-flight must still put the scythe back in the inventory.
        server.shutdown();
        assertEquals(103, alice.getInventory().getItem(0).getItemMeta().getCustomModelData());
    }

    @Test
    void immortalPlayersTakeNoThrowDamageAndACancelledHitDoesNotCleave() throws Exception {
        StandInPlayer alice = holder("scythe", null);
        StandInPlayer bob = join("Bob", true, 0, 5);
        // Bob, an op with his own scythe, rolls until immortality and then stands in Alice's
        // throw.
        type(bob, "/giveartifact scythe");
        gambleUntil(bob, "IMMORTALITY");
        alice.swapHands();
        server.tick(40);
        assertEquals(20, bob.getHealth());

        LivingEntity guarded = mob("Guarded", 0, 2), open = mob("Open", 2, 0);
        // The listener cancels every hit on Guarded, so no cleave may follow a hit that never
        // landed.
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onDamage(EntityDamageEvent event) { if (event.getEntity() == guarded) event.setCancelled(true); }
        }, plugin);
        gambleUntil(alice, "EXECUTIONER");
        alice.attack(guarded, 1);
        server.tick(120);
        // 120 ticks later Guarded still has 20, so no delayed cleave damage followed the cancelled
        // hit.
        assertEquals(20, guarded.getHealth());
        alice.attack(open, 1);
        // Open is not guarded and takes the usual 9 from a 1-point hit.
        assertEquals(11, open.getHealth(), 0.01);
    }

    /** Rolls Devil's Gamble, clearing the cooldown between rolls, until the side comes up. */
    private void gambleUntil(StandInPlayer player, String side) {
        // Sneaking makes swapHands roll the gamble instead of throwing.
        player.setSneaking(true);
        // The cap of 60 rolls ends the loop even on a long run of the other outcome; the caller's
        // later assertions then fail.
        for (int roll = 0; roll < 60 && !saw(player, side); roll++) {
            // Each roll clears cooldowns first so the next swap is not refused.
            type(player, "/mythics cooldown");
            player.swapHands();
            server.tick(21);
        }
        // Sneaking is released so that later swaps throw again.
        player.setSneaking(false);
    }
}
