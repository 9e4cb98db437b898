// Stand-in for the Paper server's console, the host program, not the real server: it starts the stand-in server in
// the working folder, loads and enables every jar in ./plugins, then reads player actions from standard input, one a
// line, and prints what the players would see. The lines it reads are listed in the README.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Damageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scoreboard.Team;

public class Console {
    private final StandInServer server = new StandInServer(new File("."));
    /** Mobs by their name and dropped items as item1, item2, ... */
    private final Map<String, Entity> named = new HashMap<>();
    private int items;

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(System.out, true, StandardCharsets.UTF_8));
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) root.removeHandler(handler);
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                // Prints level, logger name and the message with colors stripped, and for a thrown
                // error only its first stack frame, where the real server logs the full trace.
                System.out.println("[" + r.getLevel() + "] [" + r.getLoggerName() + "] " + ChatColor.stripColor(new SimpleFormatter().formatMessage(r))
                        + (r.getThrown() == null ? "" : ": " + r.getThrown() + " at " + r.getThrown().getStackTrace()[0]));
            }

            @Override public void flush() {}
            @Override public void close() {}
        });
        new Console().run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    private void run(BufferedReader in) throws Exception {
        server.setOutput(System.out::println);
        server.setSpawnWatcher(entity -> {
            if (!(entity instanceof Item item)) return;
            String name = "item" + ++items;
            named.put(name, item);
            System.out.println("[world] " + name + ": " + ChatColor.stripColor(item.getName()) + " at " + item.getLocation());
        });
        server.loadPlugins(new File("plugins"));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (line.isBlank() || line.trim().startsWith("#")) continue;
            try {
                if (!read(line.trim().split("\\s+"), line)) System.out.println("? " + line);
            } catch (RuntimeException e) {
                System.out.println("? " + line);
            }
        }
        server.shutdown();
    }

    /** Carries out one line; false if it is not one the console reads. */
    private boolean read(String[] w, String line) throws InterruptedException {
        String command = line.contains("/") ? line.substring(line.indexOf('/')) : null;
        switch (w[0]) {
            case "join" -> {
                boolean op = w.length > 2 && w[2].equals("op");
                int at = op ? 3 : 2;
                server.join(w[1], op, w.length > at ? location(w, at) : new Location(server.getWorld(), 0, 64, 0));
            }
            case "quit" -> server.quit(player(w[1]));
            case "mob" -> named.put(w[1], server.getWorld().spawnMob(w[1], location(w, 2)));
            case "list" -> server.getWorld().getEntities().forEach(e -> System.out.println("[list] " + describe(e)));
            case "wait" -> server.run(Double.parseDouble(w[1]));
            case "console" -> server.dispatchCommand(server.getConsoleSender(), command);
            default -> {
                return w.length > 1 && act(w, command);
            }
        }
        return true;
    }

    /** A line that starts with the name of a player (or, for hurt, of a mob or item). */
    private boolean act(String[] w, String command) throws InterruptedException {
        if (w[1].equals("hurt")) {
            Entity target = entity(w[0]);
            DamageCause cause = DamageCause.valueOf(w[2]);
            double damage = Double.parseDouble(w[3]);
            if (target instanceof StandInItem item) item.hurt(cause, damage);
            else ((StandInLiving) target).hurt(new EntityDamageEvent(target, cause, damage));
            return true;
        }
        StandInPlayer p = player(w[0]);
        if (w[1].startsWith("/")) {
            server.dispatchCommand(p, command);
            return true;
        }
        switch (w[1]) {
            case "tab" -> System.out.println("[" + p.getName() + " tab] " + String.join(" ", server.tabComplete(p, command)));
            case "slot" -> p.getInventory().setHeldItemSlot(Integer.parseInt(w[2]));
            case "sneak" -> p.setSneaking(w[2].equals("on"));
            case "tp" -> {
                Location to = location(w, 2);
                to.setYaw(w.length > 6 ? Float.parseFloat(w[5]) : p.getLocation().getYaw());
                to.setPitch(w.length > 6 ? Float.parseFloat(w[6]) : p.getLocation().getPitch());
                p.teleport(to);
            }
            case "look" -> p.lookAt(entity(w[2]));
            case "right" -> p.click(Action.RIGHT_CLICK_AIR);
            case "left" -> p.click(Action.LEFT_CLICK_AIR);
            case "place" -> p.place();
            case "attack" -> p.attack((Damageable) entity(w[2]), Double.parseDouble(w[3]));
            case "drop" -> p.dropHeld();
            case "swap" -> p.swapHands();
            case "click" -> p.clickSlot(Integer.parseInt(w[2]));
            case "pickup" -> p.pickup((Item) entity(w[2]));
            case "status" -> status(p);
            default -> {
                return false;
            }
        }
        return true;
    }

    private Location location(String[] w, int from) {
        return new Location(server.getWorld(), Double.parseDouble(w[from]), Double.parseDouble(w[from + 1]), Double.parseDouble(w[from + 2]));
    }

    private StandInPlayer player(String name) {
        Player player = server.getPlayer(name);
        if (player == null) throw new IllegalArgumentException("No player " + name);
        return (StandInPlayer) player;
    }

    private Entity entity(String name) {
        Entity entity = server.getPlayer(name) != null ? server.getPlayer(name) : named.get(name);
        if (entity == null) throw new IllegalArgumentException("No entity " + name);
        return entity;
    }

    private void status(StandInPlayer p) {
        String at = "[" + p.getName() + " status] ";
        System.out.println(at + "health " + p.getHealth() + "/" + p.getAttribute(Attribute.MAX_HEALTH).getValue() + ", at " + p.getLocation()
                + (p.isOnGround() ? ", on ground" : ", in the air") + (p.isSneaking() ? ", sneaking" : "") + ", held slot " + p.getInventory().getHeldItemSlot());
        for (PotionEffect effect : p.getActivePotionEffects()) {
            System.out.println(at + "effect " + effect.getType().getName() + " " + (effect.getAmplifier() + 1) + ", " + effect.getDuration() / 20 + " s left");
        }
        for (BossBar bar : server.getBossBars(p)) {
            System.out.println(at + "boss bar " + ChatColor.stripColor(bar.getTitle()) + " (" + Math.round(bar.getProgress() * 100) + "%)");
        }
        System.out.println(at + "tab-list name " + p.getPlayerListName().replace(ChatColor.COLOR_CHAR, '&') + (p.isGlowing() ? ", glowing" : "") + team(p.getName()));
        items(at + "slot ", p.getInventory());
        if (p.hasInventoryOpen()) {
            System.out.println(at + "open inventory " + ChatColor.stripColor(p.getOpenInventory().getTitle()));
            items(at + "open slot ", p.getOpenInventory().getTopInventory());
        }
    }

    private static void items(String prefix, Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            boolean meta = item.hasItemMeta();
            System.out.println(prefix + slot + ": " + (meta && item.getItemMeta().hasDisplayName() ? ChatColor.stripColor(item.getItemMeta().getDisplayName()) : item.getType())
                    + (meta && item.getItemMeta().hasCustomModelData() ? " (model " + item.getItemMeta().getCustomModelData() + ")" : "")
                    + (item.getAmount() > 1 ? " x" + item.getAmount() : ""));
        }
    }

    private String describe(Entity e) {
        String name = named.entrySet().stream().filter(n -> n.getValue() == e && e instanceof Item).map(Map.Entry::getKey).findFirst()
                .orElse(e.getName() != null ? ChatColor.stripColor(e.getName()) : e.getUniqueId().toString());
        return e.getClass().getInterfaces()[0].getSimpleName() + " " + name + " at " + e.getLocation() + (e.isGlowing() ? ", glowing" : "")
                + team(e instanceof Player ? e.getName() : e.getUniqueId().toString())
                + (e instanceof LivingEntity l ? ", health " + l.getHealth() + "/" + l.getAttribute(Attribute.MAX_HEALTH).getValue() : "");
    }

    private static String team(String entry) {
        Team team = Bukkit.getScoreboardManager().getMainScoreboard().getEntryTeam(entry);
        return team == null ? "" : ", team " + team.getName();
    }
}
