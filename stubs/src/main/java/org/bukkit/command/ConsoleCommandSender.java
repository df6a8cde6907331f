// Stand-in for Paper's org.bukkit.command.ConsoleCommandSender: the console, which has every permission.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
