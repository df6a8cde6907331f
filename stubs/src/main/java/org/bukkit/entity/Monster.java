// Stand-in for Paper's org.bukkit.entity.Monster: a hostile mob.
package org.bukkit.entity;

public abstract class Monster extends Mob {
    public Monster(org.bukkit.Location location) { super(location); }
}
