// Stand-in for Paper's org.bukkit.entity.Cow: a cow.
package org.bukkit.entity;

public class Cow extends Mob {
    public Cow(org.bukkit.Location location) { super(location); }
}
