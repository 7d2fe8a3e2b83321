// Stand-in server (see README.md): loads the plug-in as a Paper or Folia server would and takes
// typed console commands. It is not the real server and does only the host's part.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;

/**
 * One world named "world", a tick loop of 20 ticks a second on one server thread that runs the
 * global, region and entity tasks, and a small pool for async tasks.
 */
public final class StandInServer implements Server, GlobalRegionScheduler, RegionScheduler, AsyncScheduler {

    private static final int TPS_WINDOW = 100;

    private final World world = new World("world");
    private final ScheduledExecutorService serverThread = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Server thread"));
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "Async task");
        t.setDaemon(true);
        return t;
    });
    private final List<Task> tickTasks = new CopyOnWriteArrayList<>();
    private final long[] tickStartNanos = new long[TPS_WINDOW];
    private final Map<String, PluginCommand> commands = new TreeMap<>();
    private volatile long currentTick;
    private JavaPlugin plugin;

    public StandInServer() {
        Bukkit.setServer(this);
        serverThread.scheduleAtFixedRate(this::tick, 50L, 50L, TimeUnit.MILLISECONDS);
    }

    /** A scheduled body and the handle it is given; on the tick loop, period 0 runs once. */
    private static final class Task implements ScheduledTask, Runnable {
        private final Plugin plugin;
        private final Consumer<ScheduledTask> body;
        private final long period;
        private long nextTick;

        Task(Plugin plugin, Consumer<ScheduledTask> body, long nextTick, long period) {
            this.plugin = plugin;
            this.body = body;
            this.nextTick = nextTick;
            this.period = period;
        }

        @Override
        public void run() {
            try {
                body.accept(this);
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.SEVERE, "Task of " + plugin + " failed", e);
            }
        }
    }

    private void tick() {
        long tick;
        synchronized (tickStartNanos) {
            tick = ++currentTick;
            tickStartNanos[(int) (tick % TPS_WINDOW)] = System.nanoTime();
        }
        for (Task task : tickTasks) {
            if (task.nextTick <= tick) {
                if (task.period <= 0L) {
                    tickTasks.remove(task);
                } else {
                    task.nextTick += task.period;
                }
                task.run();
            }
        }
    }

    /** Folia's per-region TPS; this server has a single region, so it is the tick loop's rate. */
    public double[] getRegionTPS(World world, int chunkX, int chunkZ) {
        synchronized (tickStartNanos) {
            long ticks = Math.min(currentTick, TPS_WINDOW);
            if (ticks < 2) {
                return new double[]{20.0D};
            }
            long newest = tickStartNanos[(int) (currentTick % TPS_WINDOW)];
            long oldest = tickStartNanos[(int) ((currentTick - ticks + 1) % TPS_WINDOW)];
            return new double[]{Math.min(20.0D, (ticks - 1) * 1.0e9D / Math.max(1L, newest - oldest))};
        }
    }

    @Override
    public List<World> getWorlds() { return List.of(world); }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() { return this; }

    @Override
    public RegionScheduler getRegionScheduler() { return this; }

    @Override
    public AsyncScheduler getAsyncScheduler() { return this; }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return runAtFixedRate(plugin, task, 1L, 0L);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        Task scheduled = new Task(plugin, task, currentTick + Math.max(1L, initialDelayTicks), periodTicks);
        tickTasks.add(scheduled);
        return scheduled;
    }

    @Override
    public void execute(Plugin plugin, Location location, Runnable run) {
        // The location is ignored: the task waits for the next tick on the one server thread,
        // whereas Folia runs it on the thread of the region that owns the location.
        run(plugin, st -> run.run());
    }

    @Override
    public void execute(Plugin plugin, World world, int chunkX, int chunkZ, Runnable run) {
        // The world and chunk coordinates are ignored in the same way.
        run(plugin, st -> run.run());
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        Task scheduled = new Task(plugin, task, 0L, 0L);
        async.execute(scheduled);
        return scheduled;
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        Task scheduled = new Task(plugin, task, 0L, 0L);
        async.scheduleAtFixedRate(scheduled, initialDelay, period, unit);
        return scheduled;
    }

    /**
     * Reads plugin.yml from the classpath, creates its main class with the data folder
     * plugins/NAME/ under root and the commands it declares, and enables it.
     */
    public JavaPlugin load(File root) throws Exception {
        Map<?, ?> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalStateException("No plugin.yml on the classpath");
            }
            description = new Yaml().load(in);
        }
        String name = description.get("name").toString();
        if (description.get("commands") instanceof Map<?, ?> declared) {
            declared.keySet().forEach(command -> commands.put(command.toString(), new PluginCommand(command.toString())));
        }
        plugin = (JavaPlugin) Class.forName(description.get("main").toString()).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(root, "plugins/" + name), Map.copyOf(commands));
        plugin.onEnable();
        return plugin;
    }

    /** Runs one typed line on the server thread, as a console would: the first word is the command. */
    public void dispatch(CommandSender sender, String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        String label = words[0].startsWith("/") ? words[0].substring(1) : words[0];
        PluginCommand command = commands.get(label.toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command: " + label + ". Commands: " + commands.keySet());
            return;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        FutureTask<Boolean> call = new FutureTask<>(() -> command.execute(sender, label, args));
        run(plugin, st -> call.run());
        call.get();
    }

    /** Tab completion of a typed line, whose last word is the one being completed. */
    public List<String> complete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = commands.get(words[0].replaceFirst("^/", "").toLowerCase(Locale.ROOT));
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Stops the tasks, disables the plug-in and lets a task that is still running finish. */
    public void stop() throws InterruptedException {
        serverThread.shutdown();
        async.shutdown();
        if (plugin != null) {
            plugin.onDisable();
        }
        serverThread.awaitTermination(5, TimeUnit.SECONDS);
        async.awaitTermination(5, TimeUnit.SECONDS);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        StandInServer server = new StandInServer();
        server.load(new File("."));
        CommandSender console = System.out::println;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().matches("/?stop"); line = in.readLine()) {
            if (!line.isBlank()) {
                server.dispatch(console, line);
            }
        }
        server.stop();
    }
}
