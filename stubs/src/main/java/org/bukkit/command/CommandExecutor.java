// Stand-in for Paper's org.bukkit.command.CommandExecutor.
package org.bukkit.command;

public interface CommandExecutor {
    /** False prints the command's usage. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
