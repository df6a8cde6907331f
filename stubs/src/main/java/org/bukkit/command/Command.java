// Stand-in for Paper's org.bukkit.command.Command: a command's usage and permission.
package org.bukkit.command;

public abstract class Command {
    protected String usage, permission;

    protected Command(String name) {
        usage = "/" + name;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /** True when the sender may run it; otherwise tells them. */
    public boolean testPermission(CommandSender sender) {
        if (permission == null || sender.hasPermission(permission)) return true;
        sender.sendMessage("I'm sorry, but you do not have permission to perform this command.");
        return false;
    }
}
