// Stand-in for Vault's plug-in class: present and enabled, offering nothing.
package net.milkbowl.vault;

import org.bukkit.plugin.java.JavaPlugin;

/** Vault, installed and empty. */
public final class Vault extends JavaPlugin {
}
