// Stand-in for Paper's org.bukkit.plugin.IllegalPluginAccessException: a disabled plug-in asked for tasks or listeners.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) { super(message); }
}
