// Stand-in for PlaceholderAPI's plug-in class: the expansion registry and the `papi parse` command.
package me.clip.placeholderapi;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

import standin.Host;

/** PlaceholderAPI: the registered expansions while enabled. */
public final class PlaceholderAPIPlugin extends JavaPlugin {
    private static volatile PlaceholderAPIPlugin instance;
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    /** The enabled plug-in, or null. */
    public static PlaceholderAPIPlugin getInstance() { return instance; }

    /** The registered expansions by lower-case identifier. */
    public Map<String, PlaceholderExpansion> expansions() { return expansions; }

    @Override
    public void onEnable() {
        instance = this;
        Host.command(this, "papi", this::papi);
    }

    @Override
    public void onDisable() {
        expansions.clear();
        instance = null;
    }

    /** {@code papi parse <player> <text...>}: the text with placeholders replaced for that player. */
    private boolean papi(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) {
            sender.sendMessage("Usage: papi parse <player> <text>");
            return true;
        }
        OfflinePlayer target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            target = Bukkit.getOfflinePlayer(args[1]);
        }
        sender.sendMessage(PlaceholderAPI.setPlaceholders(target, String.join(" ", Arrays.copyOfRange(args, 2, args.length))));
        return true;
    }
}
