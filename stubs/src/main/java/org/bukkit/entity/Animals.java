// Stand-in for Paper's org.bukkit.entity.Animals: a passive animal.
package org.bukkit.entity;

public abstract class Animals extends Mob {
    public Animals(org.bukkit.Location location) { super(location); }
}
