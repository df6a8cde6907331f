// Stand-in for Paper's org.bukkit.event.Listener: a class with @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
