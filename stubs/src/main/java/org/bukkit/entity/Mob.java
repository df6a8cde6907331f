// Stand-in for Paper's org.bukkit.entity.Mob: a living entity with AI.
package org.bukkit.entity;

public abstract class Mob extends Entity {
    public Mob(org.bukkit.Location location) { super(location); }
}
