package com.yourname.customartifacts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.LivingEntity;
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
        assertEquals(1, alice.getPotionEffect(PotionEffectType.SPEED).getAmplifier());

        LivingEntity near = mob("Near", 0, 5), far = mob("Far", 0, 16);
        alice.swapHands();
        server.tick(40);
        assertEquals(4, near.getHealth(), 0.01);
        assertEquals(14, far.getHealth(), 0.01);
        assertTrue(server.getWorld().getEntities().stream().anyMatch(e -> e instanceof BlockDisplay));
        assertEquals(103, alice.getInventory().getItem(0).getItemMeta().getCustomModelData());
    }

    @Test
    void placeholderCannotBeDroppedSwappedOrPlacedAndTheScytheComesBack() throws Exception {
        StandInPlayer alice = holder("scythe", null);
        alice.swapHands();
        alice.dropHeld();
        alice.swapHands();
        alice.place();
        assertTrue(alice.clickSlot(0).isCancelled());
        assertTrue(saw(alice, "You cannot cast aside your bond mid-harvest!"));
        assertTrue(saw(alice, "Your Scythe is currently away!"));
        assertEquals(Material.AIR, server.getWorld().getBlockAt(0, 64, 1).getType());
        assertEquals(Material.STRUCTURE_VOID, alice.getInventory().getItem(0).getType());
        assertEquals(Material.AIR, alice.getInventory().getItemInOffHand().getType());
        server.tick(40);
        assertEquals(103, alice.getInventory().getItem(0).getItemMeta().getCustomModelData());
        assertEquals(1, Arrays.stream(alice.getInventory().getContents()).filter(Objects::nonNull).count());
    }

    @Test
    void gambleGrantsImmortalityOrTheExecutionerCleave() throws Exception {
        StandInPlayer alice = holder("scythe", null);
        LivingEntity target = mob("Target", 0, 2);
        alice.setSneaking(true);
        alice.swapHands();
        server.tick(21);
        if (saw(alice, "IMMORTALITY")) {
            alice.damage(5);
            assertEquals(20, alice.getHealth());
        } else {
            assertTrue(saw(alice, "EXECUTIONER"));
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
        type(alice, "/mythics trust add Bob");
        alice.swapHands();
        server.tick(40);
        assertEquals(20, bob.getHealth());
    }
}
