// Stand-in for Paper's org.bukkit.command.PluginCommand: a plug-in's command and its executor.
package org.bukkit.command;

import java.util.Map;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;

    /** Stand-in: made by the host from a plugin.yml entry (usage, permission) or null. */
    public PluginCommand(String name, Plugin owner, Map<?, ?> yml) {
        super(name);
        this.owner = owner;
        executor = owner instanceof CommandExecutor e ? e : null;
        if (yml == null) return;
        if (yml.get("usage") != null) usage = yml.get("usage").toString();
        if (yml.get("permission") != null) permission = yml.get("permission").toString();
    }

    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    /** Checks the permission, runs the executor and sends the usage when it answers false. */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled()) throw new IllegalStateException("Cannot execute command '" + label + "' in plugin " + owner.getName() + " - plugin is disabled.");
        if (!testPermission(sender)) return true;
        boolean ok;
        try {
            ok = executor != null && executor.onCommand(sender, this, label, args);
        } catch (RuntimeException | Error e) {
            throw new IllegalStateException("Unhandled exception executing command '" + label + "' in plugin " + owner.getName(), e);
        }
        if (!ok && !usage.isEmpty()) sender.sendMessage(usage.replace("<command>", label));
        return ok;
    }
}
