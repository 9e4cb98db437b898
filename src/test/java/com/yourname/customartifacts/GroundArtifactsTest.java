/*
 * Tests how artifacts show to others. A dropped coin, heart or core glows in its team colour and
 * stays valid after fire, lava, contact and explosion damage. The carrier's tab-list name takes
 * the colours of the carried artifacts in turn, one per second, and goes plain once none are
 * carried.
 */
package com.yourname.customartifacts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.junit.jupiter.api.Test;

import standin.StandInItem;
import standin.StandInPlayer;

class GroundArtifactsTest extends ServerTestBase {

    @Test
    void droppedArtifactsGlowInTheirColourAndSurviveFireLavaContactAndExplosions() throws Exception {
        start(null);
        StandInPlayer alice = join("Alice", false, 0, 0);
        for (Map.Entry<String, ChatColor> artifact : Map.of("coin", ChatColor.GOLD, "heart", ChatColor.LIGHT_PURPLE, "core", ChatColor.DARK_GRAY).entrySet()) {
            type(alice, "/giveartifact " + artifact.getKey());
            alice.dropHeld();
            server.tick();
            // reduce keeps the last Item in the entity list, taken as the one just dropped, since
            // earlier drops are still in the world.
            StandInItem item = (StandInItem) server.getWorld().getEntities().stream().filter(e -> e instanceof Item).reduce((a, b) -> b).get();
            assertTrue(item.isGlowing());
            assertEquals(artifact.getValue(), Bukkit.getScoreboardManager().getMainScoreboard().getEntryTeam(item.getUniqueId().toString()).getColor());
            for (DamageCause cause : List.of(DamageCause.FIRE, DamageCause.FIRE_TICK, DamageCause.LAVA, DamageCause.CONTACT, DamageCause.BLOCK_EXPLOSION, DamageCause.ENTITY_EXPLOSION)) {
                // Ten damage of each kind; the item must still be valid afterwards.
                item.hurt(cause, 10);
            }
            assertTrue(item.isValid());
        }
    }

    @Test
    void tabListNameTakesTheCarriedArtifactColoursInTurnEachSecond() throws Exception {
        start(null);
        StandInPlayer alice = join("Alice", false, 0, 0);
        type(alice, "/giveartifact coin");
        server.tick(20);
        assertEquals("§6Alice", alice.getPlayerListName());
        type(alice, "/giveartifact heart");
        List<String> names = new ArrayList<>();
        for (int second = 0; second < 3; second++) {
            server.tick(20);
            names.add(alice.getPlayerListName());
        }
        // With coin and heart carried, the name goes gold, pink, gold over three seconds.
        assertEquals(List.of("§6Alice", "§dAlice", "§6Alice"), names);
        alice.dropHeld();
        // Slot 1 holds the heart given second; once both are dropped nothing is carried, so the
        // name loses its colour.
        alice.getInventory().setHeldItemSlot(1);
        alice.dropHeld();
        server.tick(20);
        assertEquals("Alice", alice.getPlayerListName());
    }
}
