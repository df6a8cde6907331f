/*
 * Dispatches /claim by its lowercased first argument. fly, tp and see need a player and go to the
 * flight, teleport and border parts, while import, diagnose and reload need ralsazo.admin. Every
 * reply goes through the message manager, and wrong input gets the "usage" message rather than
 * Bukkit's usage text. Teleport finds a claim by key or by name, and import plans first and
 * applies only with confirm.
 */
package dev.ralsazo.command;

import dev.ralsazo.RalsaZo;
import dev.ralsazo.manager.ClaimFlight;
import dev.ralsazo.manager.ClaimImporter;
import dev.ralsazo.manager.Diagnostics;
import dev.ralsazo.manager.MessageManager;
import dev.ralsazo.model.ClaimData;
import dev.ralsazo.platform.RegionalBorderView;
import dev.ralsazo.platform.RegionalTeleportFlow;

import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** {@code /claim fly|tp|see|import|diagnose|reload}. */
public final class ClaimCommand implements CommandExecutor {
    private final RalsaZo plugin;
    private final ClaimFlight flight;
    private final RegionalTeleportFlow teleport;
    private final RegionalBorderView border;

    public ClaimCommand(RalsaZo plugin, ClaimFlight flight, RegionalTeleportFlow teleport, RegionalBorderView border) {
        this.plugin = plugin;
        this.flight = flight;
        this.teleport = teleport;
        this.border = border;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        MessageManager messages = plugin.getMessageManager();
        // Locale.ROOT keeps case folding the same on any server locale. No argument becomes "" and
        // falls through to usage.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "fly", "tp", "see" -> {
                if (!(sender instanceof Player player)) {
                    messages.send(sender, "players-only");
                } else if (sub.equals("fly")) {
                    flight.command(player, args, messages::send);
                } else if (sub.equals("see")) {
                    border.show(player, player.getLocation().getChunk());
                } else {
                    teleport(player, args, messages);
                }
            }
            case "import", "diagnose", "reload" -> {
                if (!sender.hasPermission("ralsazo.admin")) {
                    messages.send(sender, "no-permission");
                } else if (sub.equals("import")) {
                    importClaims(sender, args, messages);
                } else if (sub.equals("diagnose")) {
                    Diagnostics.send(plugin, sender);
                } else {
                    plugin.reload();
                    messages.send(sender, "reloaded");
                }
            }
            default -> messages.send(sender, "usage");
        }
        // Always true, so Bukkit never prints the plugin.yml usage. Each path has already sent its
        // own message.
        return true;
    }

    /** The claim with that key, else one with that name the player may teleport to. */
    private void teleport(Player player, String[] args, MessageManager messages) {
        if (!player.hasPermission("ralsazo.teleport")) {
            messages.send(player, "no-permission");
            return;
        }
        if (args.length != 2) {
            messages.send(player, "usage");
            return;
        }
        // An exact chunk key such as "world:3:-2" is taken first and isn't checked against the
        // teleport right here.
        ClaimData claim = plugin.getClaimManager().getByKey(args[1]);
        if (claim == null) {
            // The fallback matches names ignoring case, and a claim without a name never matches.
            // Only claims where the player holds "teleport" count. With several matches the first
            // one the stream meets wins, and map order is not fixed.
            claim = plugin.getClaimManager().getAllClaims().values().stream()
                    .filter(named -> args[1].equalsIgnoreCase(named.getName())
                            && plugin.getAccessManager().allows(player, named, "teleport"))
                    .findFirst().orElse(null);
        }
        if (claim == null) {
            messages.send(player, "claim-not-found", Map.of("{claim}", args[1]));
            return;
        }
        teleport.start(player, claim);
    }

    /** Dry run, or with {@code confirm} backup and apply. */
    private void importClaims(CommandSender sender, String[] args, MessageManager messages) {
        // The accepted forms are "import <source>" for a dry run and "import <source> confirm" to
        // apply, with confirm in any case. Anything else gets usage.
        if (args.length < 2 || args.length > 3 || (args.length == 3 && !args[2].equalsIgnoreCase("confirm"))) {
            messages.send(sender, "usage");
            return;
        }
        ClaimImporter importer = new ClaimImporter(plugin);
        ClaimImporter.Source source;
        try {
            source = importer.source(args[1]);
        } catch (IllegalArgumentException unknown) {
            messages.send(sender, "usage");
            return;
        }
        if (source == null) {
            messages.send(sender, "import-unavailable", Map.of("{source}", args[1]));
            return;
        }
        try {
            // The plan is built anew on each run, so a confirm acts on the claims as they stand
            // then, not on an earlier dry run's counts.
            ClaimImporter.Plan plan = importer.plan(source);
            if (args.length == 2) {
                messages.send(sender, "import-plan", Map.of("{source}", plan.source(),
                        "{claims}", String.valueOf(plan.sourceClaims()), "{chunks}", String.valueOf(plan.claims().size()),
                        "{already}", String.valueOf(plan.alreadyClaimed()),
                        "{blacklisted}", String.valueOf(plan.blacklisted()), "{conflicts}", String.valueOf(plan.conflicts())));
                return;
            }
            ClaimImporter.Result result = importer.apply(plan);
            messages.send(sender, "import-done", Map.of("{created}", String.valueOf(result.created()),
                    "{skipped}", String.valueOf(result.skipped()), "{trusted}", String.valueOf(result.trusted())));
        } catch (RuntimeException failure) {
            plugin.getLogger().warning("Import from " + source.id() + " failed: " + failure);
            messages.send(sender, "import-failed", Map.of("{error}", String.valueOf(failure.getMessage())));
        }
    }
}
