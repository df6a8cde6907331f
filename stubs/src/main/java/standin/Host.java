// Stand-in server's shared state: console output, extra commands and map markers of stand-in plug-ins.
package standin;

import java.io.PrintStream;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.*;

import org.bukkit.ChatColor;
import org.bukkit.command.*;
import org.bukkit.plugin.Plugin;

/** Static host API for stand-in plug-ins; reset on every start. */
public final class Host {
    static volatile PrintStream out = System.out;
    static final Map<String, PluginCommand> COMMANDS = new ConcurrentHashMap<>();
    static final Map<String, Supplier<List<String>>> MARKERS = new ConcurrentHashMap<>();
    static volatile Thread main;
    static volatile long tick;

    private Host() {
    }

    /** The stream the console prints to. */
    public static PrintStream out() { return out; }

    /** Registers a command for a plug-in without plugin.yml; anyone may run it. */
    public static void command(Plugin owner, String name, CommandExecutor executor) {
        PluginCommand command = new PluginCommand(name, owner, null);
        command.setExecutor(executor);
        COMMANDS.put(name.toLowerCase(), command);
    }

    /** Registers, replaces or (with null) removes the marker lines of one map. */
    public static void markers(String map, Supplier<List<String>> lines) {
        if (lines == null) MARKERS.remove(map); else MARKERS.put(map, lines);
    }

    public static boolean isMainThread() { return Thread.currentThread() == main; }

    /** Ticks since the start. */
    public static long tick() { return tick; }

    /** A logger printing {@code [name] text}, warnings as {@code [name] WARNING: text}. */
    public static Logger logger(String name) {
        return new Logger(name, null) {
            @Override public void log(LogRecord r) {
                String level = r.getLevel().intValue() > 900 ? "SEVERE: " : r.getLevel() == Level.WARNING ? "WARNING: " : "";
                out.println("[" + name + "] " + level + ChatColor.stripColor(new SimpleFormatter().formatMessage(r)) + (r.getThrown() == null ? "" : ": " + describe(r.getThrown())));
            }
        };
    }

    /** An exception in one line: the cause's text and where it was thrown. */
    public static String describe(Throwable e) {
        while (e.getCause() != null && (e instanceof java.lang.reflect.InvocationTargetException || e.getMessage() == null || e.getMessage().startsWith("Unhandled"))) e = e.getCause();
        return e + (e.getStackTrace().length == 0 ? "" : " at " + e.getStackTrace()[0]);
    }
}
