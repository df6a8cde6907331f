/*
 * A sample plugin that uses only the RalsaZo API. It logs each claim create, transfer, trust and
 * remove event it receives, and its /claimapi command reads claims or changes owner and trust
 * through the static RalsaZoAPI calls. The one object is both listener and command executor, so
 * onEnable wires both.
 */
package dev.ralsazo.example;

import dev.ralsazo.api.Claim;
import dev.ralsazo.api.RalsaZoAPI;
import dev.ralsazo.api.event.ClaimCreateEvent;
import dev.ralsazo.api.event.ClaimRemoveEvent;
import dev.ralsazo.api.event.ClaimTransferEvent;
import dev.ralsazo.api.event.ClaimTrustChangeEvent;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Example of the RalsaZo API: logs the claim events and answers {@code /claimapi}. */
public final class ApiExample extends JavaPlugin implements Listener, CommandExecutor {

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
        getCommand("claimapi").setExecutor(this);
    }

    @EventHandler
    public void onCreate(ClaimCreateEvent event) {
        getLogger().info("ClaimCreateEvent " + event.getClaim() + " cause=" + event.getCause());
    }

    @EventHandler
    public void onTransfer(ClaimTransferEvent event) {
        getLogger().info("ClaimTransferEvent " + event.getClaim() + " " + event.getPreviousOwner() + " -> " + event.getNewOwner());
    }

    @EventHandler
    public void onTrust(ClaimTrustChangeEvent event) {
        getLogger().info("ClaimTrustChangeEvent " + event.getClaim() + " player=" + event.getPlayer() + " trusted=" + event.isTrusted());
    }

    @EventHandler
    public void onRemove(ClaimRemoveEvent event) {
        getLogger().info("ClaimRemoveEvent " + event.getClaim());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning false lets Bukkit print the command's usage text. A missing or unknown
        // subcommand, or a wrong argument count, ends this way.
        if (args.length == 0) return false;
        switch (args[0]) {
            case "claim" -> {
                // With exactly four arguments the spot is world, x and z at a fixed height of 64,
                // e.g. "claim world 100 -40". Otherwise a player's own position is used, and a
                // console sender without coordinates gets null.
                Location at = args.length == 4
                        ? new Location(Bukkit.getWorld(args[1]), Double.parseDouble(args[2]), 64, Double.parseDouble(args[3]))
                        : sender instanceof Player player ? player.getLocation() : null;
                if (at == null) return false;
                // An unclaimed spot prints "wilderness", and canBuild is added only for a player
                // sender.
                sender.sendMessage("claim: " + RalsaZoAPI.getClaimAt(at).map(Claim::toString).orElse("wilderness")
                        + (sender instanceof Player player ? " canBuild=" + RalsaZoAPI.canBuild(player, at) : ""));
            }
            case "claims" -> {
                if (args.length != 2) return false;
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                // The limit appears only while the target is online, because getClaimLimit takes a
                // Player and getPlayer() is null otherwise.
                sender.sendMessage("claims: " + RalsaZoAPI.getClaims(target.getUniqueId())
                        + " count=" + RalsaZoAPI.getClaimCount(target.getUniqueId())
                        + (target.getPlayer() == null ? "" : " limit=" + RalsaZoAPI.getClaimLimit(target.getPlayer())));
            }
            case "transfer", "trust", "untrust", "rights" -> {
                if (args.length < 3) return false;
                // args[1] is a chunk key such as "world:3:-2", not a block position.
                Optional<Claim> claim = claim(args[1]);
                if (claim.isEmpty()) {
                    sender.sendMessage("no claim at " + args[1]);
                    return true;
                }
                UUID id = claim.get().getId();
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[2]);
                sender.sendMessage(args[0] + ": " + switch (args[0]) {
                    case "transfer" -> RalsaZoAPI.transferClaim(id, target.getUniqueId(), args[2]);
                    // args[3] is a comma list of rights. An optional args[4] is a lifetime in
                    // seconds, so 600 gives an expiry of now plus 600000 ms, and 0L is passed
                    // without it. Without args[3] the && yields false and setTrust is never
                    // called.
                    case "trust" -> args.length >= 4 && RalsaZoAPI.setTrust(id, target.getUniqueId(), Set.of(args[3].split(",")),
                            args.length == 5 ? System.currentTimeMillis() + Long.parseLong(args[4]) * 1000L : 0L);
                    case "untrust" -> RalsaZoAPI.removeTrust(id, target.getUniqueId());
                    // "rights" prints the rights set, while the other branches print their boolean
                    // result.
                    default -> RalsaZoAPI.getTrustRights(id, target.getUniqueId());
                });
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** The claim at {@code world:x:z} (chunk coordinates). */
    private static Optional<Claim> claim(String key) {
        // Anything other than three colon-separated parts gives an empty result, and the x and z
        // parts are read as integers.
        String[] parts = key.split(":");
        if (parts.length != 3) return Optional.empty();
        return RalsaZoAPI.getClaimAt(parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    }
}
