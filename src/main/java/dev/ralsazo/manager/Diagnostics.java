/*
 * Builds a self-diagnosis report and sends it to one command sender as a series of prefixed
 * message lines. The lines cover plugin version and platform, storage status with claim count,
 * economy status, which known companion plugins are enabled, and the active hooks. Each line is a
 * message key whose placeholders are filled through the message manager for that sender. Status
 * words such as ready or unavailable are message keys too, so they come out in the sender's
 * language.
 */
package dev.ralsazo.manager;

import dev.ralsazo.RalsaZo;
import dev.ralsazo.hook.Integrations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginManager;

/** The self-diagnosis report. */
public final class Diagnostics {
    private Diagnostics() {
    }

    public static void send(RalsaZo plugin, CommandSender sender) {
        MessageManager messages = plugin.getMessageManager();
        Function<String, String> getMsg = key -> messages.getMessage(sender, key);
        // Reports "Folia" only when platform tasks exist and say they are region-threaded; a null
        // platform-tasks object falls back to "Bukkit".
        String platform = plugin.getPlatformTasks() != null && plugin.getPlatformTasks().isRegionThreaded()
                ? "Folia" : "Bukkit";
        // Map.of rejects null values, so a missing description or version is turned into "unknown"
        // before it reaches the map.
        line(plugin, sender, "diagnose-header", Map.of("{version}",
                Objects.toString(plugin.getDescription() == null ? null : plugin.getDescription().getVersion(),
                        "unknown"), "{platform}", platform));
        line(plugin, sender, "diagnose-storage", Map.of("{status}", getMsg.apply(
                        plugin.getClaimManager().isWritable() ? "diagnose-ready" : "diagnose-unavailable"),
                "{count}", String.valueOf(plugin.getClaimManager().getClaimCount())));
        // Three states: disabled when the economy feature is off, ready when it is on and
        // available, unavailable when it is on but not available.
        String economy = !plugin.getEconomyManager().isEnabled() ? "diagnose-disabled"
                : plugin.getEconomyManager().isAvailable() ? "diagnose-ready" : "diagnose-unavailable";
        line(plugin, sender, "diagnose-economy", Map.of("{status}", getMsg.apply(economy)));
        PluginManager pluginManager = plugin.getServer().getPluginManager();
        // Names keep the order of this list and are joined with ", "; when none are enabled the
        // string is empty and the line shows the "access-none" message instead.
        String installed = List.of("Vault", "WorldGuard", "GriefPrevention", "Towny", "Lands", "Residence",
                        "GriefDefender", "floodgate", "SimpleClans", "PlaceholderAPI", "BlueMap", "dynmap", "squaremap")
                .stream().filter(pluginManager::isPluginEnabled)
                .collect(Collectors.joining(", "));
        line(plugin, sender, "diagnose-integrations", Map.of("{plugins}",
                installed.isEmpty() ? getMsg.apply("access-none") : installed));
        Integrations integrations = plugin.getIntegrations();
        // With no integrations object the hooks line is left out entirely, rather than shown as
        // none.
        if (integrations != null) {
            List<String> hooks = new ArrayList<>();
            if (integrations.placeholdersActive()) hooks.add("PlaceholderAPI");
            hooks.addAll(integrations.activeMaps());
            line(plugin, sender, "diagnose-hooks", Map.of("{hooks}",
                    hooks.isEmpty() ? getMsg.apply("access-none") : String.join(", ", hooks)));
        }
    }

    private static void line(RalsaZo plugin, CommandSender sender, String key,
                             Map<String, String> values) {
        sender.sendMessage(plugin.getMessageManager().getPrefixed(sender, key, values));
    }
}
