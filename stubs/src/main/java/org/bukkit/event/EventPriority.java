// Stand-in for Paper's org.bukkit.event.EventPriority: listeners run from LOWEST to MONITOR.
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
