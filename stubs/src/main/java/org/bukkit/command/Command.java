// Stand-in for Paper's org.bukkit.command.Command: a command's name, usage, permission and aliases.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    protected String usage, permission;
    protected List<String> aliases = List.of();

    protected Command(String name) {
        this.name = name;
        usage = "/" + name;
    }

    public String getName() { return name; }
    public String getUsage() { return usage; }
    public String getPermission() { return permission; }
    public List<String> getAliases() { return aliases; }
    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /** True when the sender may run it; otherwise tells them. */
    public boolean testPermission(CommandSender sender) {
        if (permission == null || sender.hasPermission(permission)) return true;
        sender.sendMessage("I'm sorry, but you do not have permission to perform this command.");
        return false;
    }
}
