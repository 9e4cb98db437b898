/*
 * Tests the gravity core. While carried, it slows enemies within a short range and floats a
 * display above the holder's eyes. A right click pulls nearby enemies onto one point, and a left
 * click weakens and drags in enemies farther out. The second test checks that a trusted player is
 * spared by all three and that the crush cooldown survives a relog.
 */
package com.yourname.customartifacts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.block.Action;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class GravityCoreTest extends ServerTestBase {

    @Test
    void coreSlowsNearEnemiesCrushesThemToTheFieldAndVortexDragsThemIn() throws Exception {
        start(null);
        StandInPlayer alice = join("Alice", false, 0, 0);
        LivingEntity near = mob("Near", 4, 0);
        LivingEntity far = mob("Far", 0, 8);
        type(alice, "/giveartifact core");
        server.tick(10);
        // Within 10 ticks Near, 4 blocks away, has Slowness II, while Far, at 8, has none.
        assertEquals(1, near.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        assertFalse(far.hasPotionEffect(PotionEffectType.SLOWNESS));
        ItemDisplay core = (ItemDisplay) server.getWorld().getEntities().stream().filter(e -> e instanceof ItemDisplay).findFirst().get();
        // The core display floats more than 0.4 above Alice's eye height.
        assertTrue(core.getLocation().getY() > alice.getEyeLocation().getY() + 0.4);

        alice.click(Action.RIGHT_CLICK_AIR);
        server.tick(20);
        // The crush pulls Near to within a block of 0.5, 64, 0.5 but does not weaken Far.
        assertTrue(near.getLocation().distance(new Location(server.getWorld(), 0.5, 64, 0.5)) < 1);
        assertFalse(far.hasPotionEffect(PotionEffectType.WEAKNESS));

        alice.click(Action.LEFT_CLICK_AIR);
        server.tick();
        // The vortex reaches Far at 8 blocks: Weakness II and Mining Fatigue II after one tick,
        // then within 20 more ticks Far is within 5 blocks of Alice.
        assertEquals(1, far.getPotionEffect(PotionEffectType.WEAKNESS).getAmplifier());
        assertEquals(1, far.getPotionEffect(PotionEffectType.MINING_FATIGUE).getAmplifier());
        server.tick(20);
        assertTrue(far.getLocation().distance(alice.getLocation()) < 5);
    }

    @Test
    void trustedPlayersAreNeitherSlowedNorPulled() throws Exception {
        start(null);
        StandInPlayer alice = join("Alice", false, 0, 0);
        StandInPlayer bob = join("Bob", false, 4, 0);
        LivingEntity zombie = mob("Zombie", -4, 0);
        type(alice, "/giveartifact core");
        type(alice, "/mythics trust add Bob");
        alice.click(Action.RIGHT_CLICK_AIR);
        alice.click(Action.LEFT_CLICK_AIR);
        server.tick(20);
        assertTrue(zombie.hasPotionEffect(PotionEffectType.SLOWNESS) && zombie.hasPotionEffect(PotionEffectType.WEAKNESS));
        server.quit(alice);
        join("Alice", false, 0, 0);
        alice.click(Action.RIGHT_CLICK_AIR);
        // The crush cooldown is kept across the quit and rejoin.
        assertTrue(saw(alice, "(Crush) is cooling down!"));
        assertTrue(bob.getActivePotionEffects().isEmpty());
        // Bob stays at x 4, moved by neither pull.
        assertEquals(4, bob.getLocation().getX());
    }
}
