// Stand-in for Paper's org.bukkit.entity.Zombie: a zombie.
package org.bukkit.entity;

public class Zombie extends Monster {
    public Zombie(org.bukkit.Location location) { super(location); }
}
