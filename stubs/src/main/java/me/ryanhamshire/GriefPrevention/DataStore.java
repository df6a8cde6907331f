// Stand-in for GriefPrevention's DataStore: the claims, read once from claims.yml.
package me.ryanhamshire.GriefPrevention;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The claims of {@code plugins/GriefPrevention/claims.yml}; a missing file means none, a claim that
 * cannot be read is skipped with a warning:
 * <pre>
 * claims:
 *   "1":                    # claim id
 *     world: world
 *     owner: UUID           # a player UUID; left out: getOwnerID() is null
 *     owner-name: Bob
 *     lesser: "0,0"         # block x,z
 *     greater: "31,15"      # block x,z
 *     admin: false
 *     parent: ""            # the parent claim's id for a subclaim
 *     builders: [UUID]      # lists of UUID strings, as are the next three
 *     containers: []
 *     accessors: []
 *     managers: []
 * </pre>
 */
public final class DataStore {
    private final Collection<Claim> claims;

    DataStore(File file, Logger log) {
        Map<String, Claim> byId = new LinkedHashMap<>();
        ConfigurationSection all = file.isFile()
                ? YamlConfiguration.loadConfiguration(file).getConfigurationSection("claims") : null;
        if (all != null) {
            for (String id : all.getKeys(false)) {
                try {
                    byId.put(id, new Claim(all.getConfigurationSection(id)));
                } catch (RuntimeException ex) {
                    log.warning("claims.yml: claim " + id + " skipped: " + ex);
                }
            }
            byId.forEach((id, claim) -> claim.parent = byId.get(all.getString(id + ".parent", "")));
        }
        claims = Collections.unmodifiableCollection(byId.values());
    }

    /** Every claim, subclaims included. */
    public Collection<Claim> getClaims() { return claims; }
}
