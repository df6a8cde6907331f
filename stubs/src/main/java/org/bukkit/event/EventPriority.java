// Stand-in for Paper's org.bukkit.event.EventPriority: listeners run in this order.
package org.bukkit.event;

public enum EventPriority { NORMAL, MONITOR }
