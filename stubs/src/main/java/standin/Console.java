// Stand-in server's start and console: loads the plug-ins, ticks the main thread and runs console lines on it.
package standin;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Collectors;

import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.*;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.*;

/** {@code java -jar standin-server.jar [--dir run] [--with A,B] [plug-in jars or class folders]}, then console lines from stdin. */
public final class Console {
    private static final Map<String, String> STANDINS = Map.of("PlaceholderAPI", "me.clip.placeholderapi.PlaceholderAPIPlugin",
            "GriefPrevention", "me.ryanhamshire.GriefPrevention.GriefPrevention", "ClaimChunk", "com.cjburkey.claimchunk.ClaimChunk",
            "BlueMap", "de.bluecolored.bluemap.bukkit.BukkitPlugin", "dynmap", "org.dynmap.bukkit.DynmapPlugin",
            "squaremap", "xyz.jpenilla.squaremap.plugin.SquaremapPlugin", "Vault", "net.milkbowl.vault.Vault");
    private static Console current;
    private final Server server = new Server();
    private final PluginManager plugins = server.getPluginManager();
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final List<URLClassLoader> loaders = new ArrayList<>();
    private final Thread thread = new Thread(this::loop, "Server thread");
    private final Object ticks = new Object();
    private volatile boolean running = true, stopped;

    public static void main(String[] args) throws IOException {
        Console console = start(System.out, args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; !console.stopped && (line = in.readLine()) != null; ) console.line(line);
        console.stop();
    }

    /** Starts a server with {@link #main}'s arguments; returns once the plug-ins are enabled. */
    public static synchronized Console start(PrintStream out, String... args) {
        if (current != null) current.stop();
        Host.out = out;
        Host.COMMANDS.clear();
        Host.MARKERS.clear();
        Host.tick = 0;
        String dir = "run";
        List<String> with = new ArrayList<>();
        List<File> paths = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--dir")) dir = args[++i];
            else if (args[i].equals("--with")) with.addAll(List.of(args[++i].strip().split("\\s*,\\s*")));
            else paths.add(new File(args[i]));
        }
        Console c = current = new Console();
        Bukkit.setServer(c.server);
        Host.main = c.thread;
        c.thread.start();
        File folder = new File(dir, "plugins");
        c.onMain(() -> c.load(folder, with, paths));
        out.println("Server ready: " + Arrays.stream(c.plugins.getPlugins()).filter(Plugin::isEnabled).map(Plugin::getName).toList());
        return c;
    }

    /** Stand-ins (one whose class is missing is skipped), then the paths; all onLoad, then each enabled in order. */
    private Void load(File folder, List<String> with, List<File> paths) throws IOException {
        List<JavaPlugin> loaded = new ArrayList<>();
        List<URL> urls = new ArrayList<>();
        for (File path : paths) urls.add(path.toURI().toURL());
        // Every plug-in's classes load through this one shared loader, unlike Bukkit, which gives
        // each plug-in its own class loader; the per-path loaders made below have no parent and
        // are read here only for plugin.yml before being handed to create.
        URLClassLoader shared = new URLClassLoader(urls.toArray(URL[]::new), Console.class.getClassLoader());
        loaders.add(shared);
        for (String name : with) {
            try {
                Class<?> main = Class.forName(Objects.requireNonNull(STANDINS.get(name), "not one of " + STANDINS.keySet()), true, shared);
                loaded.add(JavaPluginLoader.create(main, new PluginDescriptionFile(name, "standin", main.getName()), new File(folder, name), null));
            } catch (Exception | LinkageError e) {
                warn("Skipping stand-in " + name + ": " + (e instanceof ClassNotFoundException ? "missing class " : "") + e.getMessage());
            }
        }
        for (File path : paths) {
            try {
                URLClassLoader own = new URLClassLoader(new URL[]{path.toURI().toURL()}, null);
                loaders.add(own);
                PluginDescriptionFile yml;
                try (InputStream in = own.getResourceAsStream("plugin.yml")) {
                    yml = new PluginDescriptionFile(Objects.requireNonNull(in, "no plugin.yml"));
                }
                loaded.add(JavaPluginLoader.create(shared.loadClass(yml.getMain()), yml, new File(folder, yml.getName()), own));
            } catch (Exception | LinkageError e) {
                warn("Could not load " + path + ": " + Host.describe(e));
            }
        }
        for (JavaPlugin p : loaded) {
            plugins.addPlugin(p);
            try {
                p.onLoad();
            } catch (RuntimeException e) {
                p.getLogger().severe("Error occurred while loading: " + Host.describe(e));
            }
        }
        for (JavaPlugin p : loaded) {
            List<String> missing = p.getDescription().getDepend().stream().filter(d -> !plugins.isPluginEnabled(d)).toList();
            // onLoad has already run even for a plug-in refused here, whereas Bukkit does not load
            // a plug-in whose dependency is missing.
            if (missing.isEmpty()) plugins.enablePlugin(p);
            else warn("Could not enable " + p.getName() + ": missing dependency " + missing);
        }
        return null;
    }

    private void loop() {
        for (long next = System.nanoTime(); running; ) {
            long wait = next - System.nanoTime();
            if (wait <= 0) {
                server.getScheduler().mainThreadHeartbeat(++Host.tick);
                server.getOnlinePlayers().forEach(Player::tick);
                synchronized (ticks) {
                    ticks.notifyAll();
                }
                next = Math.max(next + 50_000_000L, System.nanoTime() - 1_000_000_000L);
            } else try {
                Runnable r = queue.poll(wait, TimeUnit.NANOSECONDS);
                if (r != null) r.run();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Runs code on the main thread and returns its value; its exception is thrown here. */
    public <T> T onMain(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        if (Host.isMainThread()) task.run();
        else if (running) queue.add(task);
        else throw new IllegalStateException("The server has stopped");
        try {
            return task.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Error error) throw error;
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs one console line on the main thread and returns when it is done; {@code wait N} returns after N ticks. */
    public void line(String line) {
        String[] a = line.strip().split("\\s+");
        if (a[0].equals("stop")) stop();
        else if (a[0].equals("wait") && a.length == 2 && a[1].matches("\\d{1,9}")) {
            synchronized (ticks) {
                for (long end = Host.tick + Long.parseLong(a[1]); Host.tick < end && running; ) {
                    try {
                        ticks.wait();
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        } else if (!a[0].isEmpty()) onMain(() -> {
            try {
                run(line.strip(), a);
            } catch (RuntimeException e) {
                say("cannot run '" + line.strip() + "': " + (e instanceof IndexOutOfBoundsException ? "too few arguments" : e.getMessage()));
            }
            return null;
        });
    }

    private void run(String line, String[] a) {
        boolean named = List.of("quit", "move", "fly", "tp", "perm", "damage", "look").contains(a[0]);
        Player p = named ? player(a[1]) : null;
        if (named && p == null) return;
        switch (a[0]) {
            case "join" -> {
                if (server.getPlayer(a[1]) != null) throw new IllegalArgumentException(a[1] + " is already online");
                p = new Player(a[1], server.getWorld("world").getSpawnLocation(), a.length > 2 && a[2].equalsIgnoreCase("op"));
                server.join(p);
                say(p.getName() + " joined the game");
            }
            case "quit" -> {
                plugins.callEvent(new PlayerQuitEvent(p));
                p.quit();
                say(p.getName() + " left the game");
            }
            case "move" -> {
                Location from = p.getLocation();
                PlayerMoveEvent event = new PlayerMoveEvent(p, from, at(a, p.getWorld()));
                plugins.callEvent(event);
                if (!event.isCancelled() && p.getLocation().equals(from)) p.moveTo(event.getTo());
                say(event.isCancelled() ? "move cancelled" : p.getName() + " is at " + where(p.getLocation()));
            }
            case "fly" -> {
                p.setFlying(a.length < 3 || Boolean.parseBoolean(a[2]));
                say(p.getName() + (p.isFlying() ? " is flying" : " is not flying"));
            }
            case "tp" -> {
                boolean moved = p.teleport(at(a, p.getWorld()));
                say(moved ? p.getName() + " is at " + where(p.getLocation()) : "teleport cancelled");
            }
            case "perm" -> {
                p.setPermission(a[2], a.length < 4 || Boolean.parseBoolean(a[3]));
                say(p.getName() + " " + a[2] + " " + p.hasPermission(a[2]));
            }
            case "setblock" -> {
                Material m = Material.valueOf(a[4].toUpperCase());
                world(a, 5, null).getBlockAt((int) num(a[1]), (int) num(a[2]), (int) num(a[3])).setType(m);
                say("set " + a[1] + " " + a[2] + " " + a[3] + " to " + m);
            }
            case "summon" -> {
                Location at = at(a, null);
                Class<? extends Entity> type = a[1].equalsIgnoreCase("cow") ? Cow.class : a[1].equalsIgnoreCase("zombie") ? Zombie.class : null;
                Entity e = at.getWorld().spawn(at, Objects.requireNonNull(type, "only zombie or cow"), null);
                say("summoned " + e.getName() + " #" + e.getEntityId());
            }
            case "damage" -> {
                EntityDamageEvent event = new EntityDamageEvent(p, EntityDamageEvent.DamageCause.valueOf(a[2].toUpperCase()), num(a[3]));
                plugins.callEvent(event);
                say(event.isCancelled() ? "damage cancelled" : "damage taken");
            }
            case "look" -> {
                say(p.getName() + " at " + where(p.getLocation()) + ", " + p.getGameMode() + (p.isOp() ? ", op" : "") + ", allowFlight "
                        + p.getAllowFlight() + ", flying " + p.isFlying());
                say("effects: " + counts(p.getActivePotionEffects().stream().map(e -> e.getType().getName() + " " + e.getAmplifier() + " for " + e.getDuration() + " ticks")));
                say("fake blocks: " + counts(p.getFakeBlocks().values().stream().map(d -> d.getMaterial().name())));
                say("shown entities: " + counts(p.getShownEntities().stream().map(Entity::getName)));
                say("particles seen: " + p.getParticlesSeen());
            }
            case "entities" -> {
                if (server.entities().isEmpty()) say("no entities");
                server.entities().forEach(e -> say(e.getClass().getSimpleName() + " #" + e.getEntityId() + (e instanceof Player ? " " + e.getName() : "") + " " + where(e.getLocation())));
            }
            case "markers" -> {
                List<String> lines = new ArrayList<>();
                Host.MARKERS.values().forEach(source -> lines.addAll(source.get()));
                if (lines.isEmpty()) say("no markers");
                lines.stream().sorted().forEach(this::say);
            }
            default -> {
                boolean asPlayer = a[0].length() > 1 && a[0].endsWith(":");
                CommandSender sender = asPlayer ? player(a[0].substring(0, a[0].length() - 1)) : server.getConsoleSender();
                if (sender != null) dispatch(sender, asPlayer ? line.substring(a[0].length()).strip() : line);
            }
        }
    }

    /** Unknown, refused for want of the permission, or run (printing the usage when it answers false). */
    private void dispatch(CommandSender sender, String text) {
        String[] parts = (text.startsWith("/") ? text.substring(1) : text).split(" ");
        String label = parts[0].toLowerCase().substring(parts[0].indexOf(':') + 1);
        PluginCommand command = Host.COMMANDS.get(label);
        for (Plugin p : plugins.getPlugins()) if (command == null && p.isEnabled() && p instanceof JavaPlugin j) command = j.getCommand(label);
        if (command == null || !command.getPlugin().isEnabled()) sender.sendMessage("Unknown command. Type \"/help\" for help.");
        else try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            warn(e.getMessage() + ": " + Host.describe(e));
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    private Player player(String name) {
        Player p = server.getPlayer(name);
        if (p == null) say(name + " is not online");
        return p;
    }

    private World world(String[] a, int i, World fallback) { return a.length > i ? server.getWorld(a[i]) : fallback != null ? fallback : server.getWorld("world"); }
    /** The position of arguments 2 to 4, in the world of argument 5 or {@code fallback}. */
    private Location at(String[] a, World fallback) { return new Location(world(a, 5, fallback), num(a[2]), num(a[3]), num(a[4])); }
    private static double num(String text) { return Double.parseDouble(text); }
    private static String where(Location l) { return l.getWorld().getName() + " " + l.getX() + " " + l.getY() + " " + l.getZ(); }
    private void say(String text) { Host.out.println(text); }
    private void warn(String text) { server.getLogger().warning(text); }

    private static String counts(java.util.stream.Stream<String> names) {
        String text = names.collect(Collectors.groupingBy(n -> n, TreeMap::new, Collectors.counting())).entrySet().stream()
                .map(e -> e.getValue() > 1 ? e.getValue() + " " + e.getKey() : e.getKey()).collect(Collectors.joining(", "));
        return text.isEmpty() ? "none" : text;
    }

    /** Disables the plug-ins last first, ends the main and async threads and closes the plug-in class loaders. */
    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        List<Plugin> reverse = new ArrayList<>(List.of(plugins.getPlugins()));
        Collections.reverse(reverse);
        onMain(() -> {
            reverse.forEach(plugins::disablePlugin);
            return null;
        });
        running = false;
        queue.add(() -> { });
        try {
            thread.join(10_000);
            server.getScheduler().shutdown();
            for (URLClassLoader loader : loaders) loader.close();
        } catch (InterruptedException | IOException e) {
            warn("Stopping: " + e);
        }
        synchronized (ticks) {
            ticks.notifyAll();
        }
        say("Server stopped");
    }
}
