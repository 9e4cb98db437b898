// Stand-in for the Paper server that hosts CustomArtifacts: it loads plug-ins from their plugin.yml, runs their
// listeners, tasks and commands, and keeps a flat world with players and mobs. Not the real server.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.ScoreboardManager;

public class StandInServer implements Server, PluginManager, BukkitScheduler {
    private static final Logger LOG = Logger.getLogger("Server");

    private final File root;
    private final StandInWorld world;
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<RegisteredHandler> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final StandInScoreboard scoreboard = new StandInScoreboard();
    private final List<StandInBossBar> bossBars = new ArrayList<>();
    private final ConsoleCommandSender console = new ConsoleSender();
    private Consumer<String> output = line -> {};
    private Consumer<Entity> spawnWatcher = entity -> {};
    private long currentTick;
    private int nextTaskId = 1;

    private record RegisteredHandler(Listener listener, Method method, Class<?> type, EventPriority priority, boolean ignoreCancelled) {}

    /** A server whose plug-ins keep their folders under root/plugins; it becomes the one behind {@link Bukkit}. */
    public StandInServer(File root) {
        this.root = root;
        this.world = new StandInWorld(this);
        Bukkit.setServer(this);
    }

    public StandInWorld getWorld() { return world; }

    /** Where what players see (chat, titles, deaths) is written, colour codes removed. */
    public void setOutput(Consumer<String> output) { this.output = output; }
    /** Told of every entity that appears in the world. */
    public void setSpawnWatcher(Consumer<Entity> spawnWatcher) { this.spawnWatcher = spawnWatcher; }

    void show(String line) { output.accept(ChatColor.stripColor(line)); }
    void spawned(Entity entity) { spawnWatcher.accept(entity); }

    // ---- plug-ins ----

    /** Loads every jar in the folder through its plugin.yml and enables it. */
    public void loadPlugins(File folder) throws IOException {
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return;
        // Jars load in file-name order and each is enabled as soon as it is created; the depend,
        // softdepend and loadbefore entries of plugin.yml play no part, unlike on the real server.
        Arrays.sort(jars);
        for (File jar : jars) {
            enable(load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader())));
        }
    }

    /** Creates the main class that the plugin.yml of this class loader names, with plugins/NAME as data folder. */
    public JavaPlugin load(ClassLoader loader) throws IOException {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("No plugin.yml found");
            description = new PluginDescriptionFile(in);
        }
        try {
            JavaPlugin plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class)
                    .getDeclaredConstructor().newInstance();
            plugin.init(this, description, new File(new File(root, "plugins"), description.getName()));
            plugins.add(plugin);
            return plugin;
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot create main class " + description.getMain(), e);
        }
    }

    public void enable(JavaPlugin plugin) {
        LOG.info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        plugin.setEnabled(true);
    }

    /** Disables the plug-ins, last loaded first; their tasks stop and their listeners are dropped. */
    public void shutdown() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            JavaPlugin plugin = plugins.get(i);
            LOG.info("Disabling " + plugin.getName());
            plugin.setEnabled(false);
        }
        tasks.clear();
        handlers.clear();
    }

    // ---- events ----

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, and a method that is not a one-argument event handler
        // is skipped silently, whereas the real server also takes non-public handlers and reports
        // malformed ones.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            handlers.add(new RegisteredHandler(listener, method, method.getParameterTypes()[0], handler.priority(), handler.ignoreCancelled()));
        }
        handlers.sort(Comparator.comparing(RegisteredHandler::priority));
    }

    /** Runs every handler of the event's class or a superclass, LOWEST first; ignoreCancelled ones skip a cancelled event. */
    @Override
    public void callEvent(Event event) {
        for (RegisteredHandler h : new ArrayList<>(handlers)) {
            // Handlers are matched by isInstance alone, with no check that the event class has a
            // handler list, which the real server demands when the listener is registered.
            if (!h.type().isInstance(event) || (h.ignoreCancelled() && event.isCancelled())) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                LOG.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.listener().getClass().getSimpleName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public PluginManager getPluginManager() { return this; }

    // ---- scheduler ----

    private final class Task implements BukkitTask {
        final int id = nextTaskId++;
        final Runnable runnable;
        final long period;
        long nextRun;
        boolean cancelled;

        Task(Runnable runnable, long delay, long period) {
            this.runnable = runnable;
            this.nextRun = currentTick + Math.max(0, delay);
            this.period = period;
        }

        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }
    }

    private BukkitTask schedule(Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, delay, period);
        tasks.add(task);
        return task;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(task, 0, -1); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(task, delay, -1); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(task, delay, Math.max(1, period)); }

    @Override
    public BukkitScheduler getScheduler() { return this; }

    /** One server tick: the due tasks in the order they were scheduled, then the world. */
    public void tick() {
        // Time moves only when tick, tick(int) or run is called; no server thread ticks on its own
        // as on the real server.
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.cancelled || task.nextRun > currentTick) continue;
            try {
                task.runnable.run();
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Task #" + task.id + " generated an exception", e);
            }
            if (task.period > 0) task.nextRun = currentTick + task.period;
            else task.cancelled = true;
        }
        tasks.removeIf(t -> t.cancelled);
        world.tick();
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) tick();
    }

    /** Runs for that many seconds at 20 ticks a second in real time, as the abilities time themselves by the clock. */
    public void run(double seconds) throws InterruptedException {
        long start = System.nanoTime();
        for (int i = 1; i <= Math.round(seconds * 20); i++) {
            tick();
            long sleepMs = (start + i * 50_000_000L - System.nanoTime()) / 1_000_000;
            if (sleepMs > 0) Thread.sleep(sleepMs);
        }
    }

    // ---- players ----

    /** A player joins, or joins again, at the given place. */
    public StandInPlayer join(String name, boolean op, Location at) {
        // No PlayerJoinEvent is fired, unlike on the real server, and a player who joins again
        // gets back the same object with its earlier state, where the real server builds a new
        // Player for each login.
        StandInPlayer player = players.get(name.toLowerCase());
        if (player == null) {
            player = new StandInPlayer(world, name);
            players.put(name.toLowerCase(), player);
        }
        player.setOp(op);
        player.teleport(at);
        player.setOnline(true);
        world.add(player);
        return player;
    }

    /** The player leaves; the server still knows them. */
    public void quit(StandInPlayer player) {
        callEvent(new PlayerQuitEvent(player));
        player.closeInventory();
        player.setOnline(false);
        world.removeEntity(player);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(StandInPlayer::isOnline).toList();
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.isOnline() && p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayer(String name) {
        // Only an exact, case-insensitive name is found; the real server falls back to the online
        // player whose name starts with the given text.
        StandInPlayer player = players.get(name.toLowerCase());
        return player != null && player.isOnline() ? player : null;
    }

    @Override
    public Entity getEntity(UUID id) {
        return world.getEntities().stream().filter(e -> e.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** A known player, or one never seen: offline, with hasPlayedBefore() false. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer player = players.get(name.toLowerCase());
        // An unknown name gets StandInPlayer.offlineUuid of that name, never the profile lookup
        // the real server may make.
        return player != null ? player : new Stranger(StandInPlayer.offlineUuid(name), name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (StandInPlayer player : players.values()) {
            if (player.getUniqueId().equals(id)) return player;
        }
        return new Stranger(id, null);
    }

    private record Stranger(UUID getUniqueId, String getName) implements OfflinePlayer {
        @Override public boolean isOnline() { return false; }
        @Override public boolean hasPlayedBefore() { return false; }
    }

    // ---- commands ----

    @Override
    public PluginCommand getPluginCommand(String name) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(name);
            if (command != null && plugin.isEnabled()) return command;
        }
        return null;
    }

    /** Runs a typed line, with or without its slash, as the sender. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.replaceFirst("^/", "").split(" ");
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            // The permission set for the command is not tested before its executor runs, as the
            // real server does.
            if (!command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length))) {
                sender.sendMessage(command.getUsage().replace("<command>", parts[0]));
            }
            return true;
        } catch (RuntimeException e) {
            LOG.log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "'", e);
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /** The completions offered for the last word of a typed line. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null || parts.length == 1) return List.of();
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        List<String> offered = command.getTabCompleter() == null ? null : command.getTabCompleter().onTabComplete(sender, command, parts[0], args);
        if (offered != null) return offered;
        String last = args[args.length - 1].toLowerCase();
        return getOnlinePlayers().stream().map(Player::getName).filter(n -> n.toLowerCase().startsWith(last)).toList();
    }

    @Override
    public ConsoleCommandSender getConsoleSender() { return console; }

    private final class ConsoleSender implements ConsoleCommandSender {
        @Override public void sendMessage(String message) { show("[console] " + message); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean isOp() { return true; }
    }

    // ---- the rest of the server ----

    @Override public ScoreboardManager getScoreboardManager() { return scoreboard; }
    @Override public Logger getLogger() { return LOG; }
    @Override public BlockData createBlockData(Material material) { return new StandInBlock.Data(material); }
    @Override public Inventory createInventory(InventoryHolder holder, int size, String title) { return new StandInInventory(holder, size, title); }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        // Style and flags are not passed on to the bar.
        StandInBossBar bar = new StandInBossBar(title, color);
        bossBars.add(bar);
        return bar;
    }

    /** The boss bars a player sees. */
    public List<BossBar> getBossBars(Player player) {
        return bossBars.stream().filter(b -> b.getPlayers().contains(player)).map(b -> (BossBar) b).toList();
    }
}
