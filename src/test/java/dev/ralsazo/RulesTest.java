/*
 * Checks the plugin's rules one at a time: how protection settings resolve, how claims merge into
 * map areas, how outlines are traced, when trust expires, how group grants, import plans and
 * scheduled tasks behave, and what a corrupt data file does. Most tests build claims as JSON with
 * TestServer.claim and parse them with Gson, with no server running. The others first write files
 * into the temporary folder, then start a TestServer there inside try-with-resources, and make
 * plugin calls through server.main.
 */
package dev.ralsazo;

import static dev.ralsazo.TestServer.claim;
import static dev.ralsazo.TestServer.claims;
import static dev.ralsazo.TestServer.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import dev.ralsazo.api.RalsaZoAPI;
import dev.ralsazo.hook.map.ClaimAreas;
import dev.ralsazo.manager.ClaimImporter;
import dev.ralsazo.manager.HotSettings;
import dev.ralsazo.manager.ProtectionPolicy;
import dev.ralsazo.model.ClaimData;
import dev.ralsazo.platform.PlatformTasks;
import dev.ralsazo.visualizer.ClaimOutline;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.scheduler.BukkitTask;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on. */
class RulesTest {
    /**
     * One shared Gson turns claim JSON straight into ClaimData, so the pure rule tests need no
     * running server.
     */
    private static final Gson GSON = new Gson();

    /**
     * JUnit gives each test a fresh folder, used as the server root, so data and config written by
     * one test never reach another.
     */
    @TempDir
    Path dir;

    /**
     * Claims made here are in world "world" with claimedAt 0; extra is a fragment of further JSON
     * fields, or empty.
     */
    private static ClaimData data(String owner, int x, int z, String extra) {
        return GSON.fromJson(claim(owner, x, z, extra), ClaimData.class);
    }

    @Test
    void settingsResolveForcedThenClaimThenWorldThenRootThenFallback() {
        // The root section sets a default, a forced value, a default with player-toggle off, and a
        // bare boolean; the per-world block applies only to the world named "world".
        HotSettings settings = HotSettings.of(YamlConfiguration.loadConfiguration(new StringReader("""
                protection:
                  pvp: {default: false}
                  fire: {forced-value: true}
                  explosions: {default: true}
                  locked: {default: true, player-toggle: false}
                  plain: true
                claim-rules:
                  worlds:
                    world:
                      protection:
                        pvp: {default: true}
                        tnt: {forced-value: false}
                """)));
        // This claim overrides fire, tnt, pvp and explosions, so each resolve below shows whether
        // a claim setting beats a forced value.
        ClaimData chosen = data("Alice", 0, 0, "\"settings\":{\"fire\":false,\"tnt\":true,\"pvp\":false,\"explosions\":false}");
        ClaimData plain = data("Alice", 1, 0, "");
        // A claim in "nether" gets none of the "world" block, so pvp drops to the root default
        // false with source "default".
        ClaimData nether = data("Alice", 0, 0, "\"world\":\"nether\"");
        // Forced at the root, fire stays true with source "server" even though the claim sets it
        // false.
        assertEquals(new ProtectionPolicy.Value(true, true, "server"), settings.resolve(chosen, "fire"));
        // The world's forced tnt=false beats the claim's true.
        assertEquals(new ProtectionPolicy.Value(false, true, "world"), settings.resolve(chosen, "tnt"));
        // No forcing applies to pvp, so the claim's false beats the world default true.
        assertEquals(new ProtectionPolicy.Value(false, false, "claim"), settings.resolve(chosen, "pvp"));
        assertEquals(new ProtectionPolicy.Value(true, false, "world-default"), settings.resolve(plain, "pvp"));
        assertEquals(new ProtectionPolicy.Value(false, false, "default"), settings.resolve(nether, "pvp"));
        // mob-spawning, creepers and mob-explosions appear nowhere in the YAML, so these values
        // come from the plugin's own fallbacks.
        assertTrue(settings.enabled(plain, "mob-spawning"));
        assertFalse(settings.enabled(plain, "creepers"));
        // The bare form plain: true counts as enabled, just like the map form.
        assertTrue(settings.enabled(plain, "plain"));
        assertTrue(settings.enabled(plain, "mob-explosions"));
        // mob-explosions is set nowhere, yet it is on for plain and off for chosen, whose only
        // related setting is explosions=false.
        assertFalse(settings.enabled(chosen, "mob-explosions"));
        // player-toggle: false makes the resolved value locked.
        assertTrue(settings.resolve(plain, "locked").locked());
    }

    @Test
    void claimAreasMergeRectanglesPerOwnerAndSkipHiddenWorlds() {
        // Alice owns a 2x2 block and, apart from it, three cells in an L. Bob has a chunk touching
        // Alice's block and one claim in the hidden world "secret".
        List<ClaimData> claims = List.of(data("Alice", 0, 0, "\"name\":\"home\""), data("Alice", 1, 0, ""),
                data("Alice", 0, 1, ""), data("Alice", 1, 1, ""), data("Alice", 5, 0, ""), data("Alice", 6, 0, ""),
                data("Alice", 5, 1, ""), data("Bob", 2, 0, ""), data("Bob", 9, 9, "\"world\":\"secret\""));
        // The areas are turned into strings and sorted, so the order ClaimAreas returns does not
        // matter.
        List<String> areas = ClaimAreas.of(claims, Set.of("secret")).stream()
                .map(area -> area.ownerName() + " " + area.minX() + "," + area.minZ() + ".." + area.maxX() + ","
                        + area.maxZ() + " " + area.names()).sorted().toList();
        // Expected: the 2x2 block becomes one rectangle carrying the name "home", and the L splits
        // into two rectangles. Bob's touching chunk stays its own area because merging is per
        // owner, and his "secret" claim is dropped.
        assertEquals(List.of("Alice 0,0..1,1 [home]", "Alice 5,0..6,0 []", "Alice 5,1..5,1 []", "Bob 2,0..2,0 []"), areas);
    }

    @Test
    void outlineFollowsTheSameOwnerWithinTheRadius() {
        // A lone cell has 4 edges.
        assertEquals(4, ClaimOutline.single(new ClaimOutline.Cell(0, 0)).size());
        ClaimOutline.Cell origin = new ClaimOutline.Cell(0, 0);
        // Cells (0,0) and (1,0) have 8 sides between them; the 2 shared sides are not edges,
        // leaving 6.
        assertEquals(6, ClaimOutline.connected(origin, 3, cell -> cell.z() == 0 && cell.x() >= 0 && cell.x() <= 1).size());
        // a long row: cells beyond the radius are neither visited nor edged
        assertEquals(7, ClaimOutline.connected(origin, 2, cell -> cell.z() == 0 && cell.x() >= 0 && cell.x() <= 20).size());
        // Even radius 50 does not edge the whole 21-cell row, which would take 44 edges; 19 are
        // expected.
        assertEquals(19, ClaimOutline.connected(origin, 50, cell -> cell.z() == 0 && cell.x() >= 0 && cell.x() <= 20).size());
    }

    @Test
    void expiredGrantsAllowNothing() {
        // Bob's grant has expiresAt 1, long past, and Carol's has 0. The asserts show 0 means it
        // never expires.
        ClaimData claim = data("Alice", 0, 0, "\"trust\":{\"" + uuid("Bob") + "\":{\"rights\":[\"build\"],\"expiresAt\":1},\""
                + uuid("Carol") + "\":{\"rights\":[\"build\"],\"expiresAt\":0}}");
        assertFalse(claim.allows(uuid("Bob"), "build"));
        assertFalse(claim.isTrusted(uuid("Bob")));
        assertEquals(Set.of(), claim.activeTrustRights(uuid("Bob")));
        assertTrue(claim.allows(uuid("Carol"), "build"));
        assertFalse(claim.allows(uuid("Carol"), "teleport"));
        // Granting to a live grant merges the rights: Carol ends with build and teleport.
        claim.grantRights(uuid("Carol"), Set.of("teleport"));
        assertEquals(Set.of("build", "teleport"), claim.activeTrustRights(uuid("Carol")));
        // Granting to an expired grant starts over: Bob gets only teleport, not the old build.
        claim.grantRights(uuid("Bob"), Set.of("teleport"));
        assertEquals(Set.of("teleport"), claim.activeTrustRights(uuid("Bob")));
        // The snapshot must not share grant storage: clearing the original's grants leaves the
        // copy's rights in place.
        ClaimData copy = claim.snapshot();
        claim.getTrustGrants().clear();
        assertTrue(copy.allows(uuid("Carol"), "teleport"));
    }

    @Test
    void groupGrantsLetPermissionHoldersAct() {
        // The grant key group:builders is matched through the permission group.builders. The
        // group:old grant is expired, like Bob's in the test above.
        claims(dir, claim("Alice", 0, 0, "\"groups\":{\"group:builders\":{\"rights\":[\"build\"],\"expiresAt\":0},"
                + "\"group:old\":{\"rights\":[\"build\"],\"expiresAt\":1}}"));
        try (TestServer server = new TestServer(dir, "")) {
            // Bob holds a live group, Carol only an expired one, Dan none; only Bob is expected to
            // build.
            server.run("join Bob", "join Carol", "join Dan", "perm Bob group.builders true", "perm Carol group.old true");
            // Callable needs a return value, hence return null.
            server.main(() -> {
                assertTrue(RalsaZoAPI.canBuild(Bukkit.getPlayer("Bob"), Bukkit.getPlayer("Bob").getLocation()));
                assertFalse(RalsaZoAPI.canBuild(Bukkit.getPlayer("Carol"), Bukkit.getPlayer("Carol").getLocation()));
                assertFalse(RalsaZoAPI.canBuild(Bukkit.getPlayer("Dan"), Bukkit.getPlayer("Dan").getLocation()));
                return null;
            });
        }
    }

    @Test
    void importPlanCountsAndMergesSameOwnerTrust() {
        // The config must be written before the server starts, so nether is blacklisted when the
        // plan is built.
        TestServer.write(dir, "plugins/RalsaZo/config.yml", "claims:\n  blacklisted-worlds: [nether]\n");
        // Alice already holds world 0,0, so Bob's candidate there counts as alreadyClaimed.
        claims(dir, claim("Alice", 0, 0, ""));
        try (TestServer server = new TestServer(dir, "")) {
            UUID bob = uuid("Bob");
            ClaimImporter.Source source = new ClaimImporter.Source() {
                @Override public String id() { return "test"; }

                @Override public int read(List<ClaimImporter.Candidate> out) {
                    // Candidates in order: one blacklisted, one already claimed, two of Bob's at
                    // world 1,0 with different trust, and Eve at that same chunk.
                    out.add(new ClaimImporter.Candidate(bob, "Bob", "nether", 0, 0, Map.of()));
                    out.add(new ClaimImporter.Candidate(bob, "Bob", "world", 0, 0, Map.of()));
                    out.add(new ClaimImporter.Candidate(bob, "Bob", "world", 1, 0, Map.of(uuid("Carol"), Set.of("build"))));
                    out.add(new ClaimImporter.Candidate(bob, "Bob", "world", 1, 0, Map.of(uuid("Carol"), Set.of("doors"))));
                    out.add(new ClaimImporter.Candidate(uuid("Eve"), "Eve", "world", 1, 0, Map.of()));
                    // read adds 5 candidates but returns 4, and sourceClaims is expected to report
                    // the returned 4.
                    return 4;
                }
            };
            ClaimImporter.Plan plan = server.main(() -> new ClaimImporter(server.plugin()).plan(source));
            assertEquals(4, plan.sourceClaims());
            assertEquals(1, plan.blacklisted());
            assertEquals(1, plan.alreadyClaimed());
            // Eve's candidate at 1,0 conflicts with Bob's, leaving one planned claim. In it, Bob's
            // two rows for that chunk merge Carol's rights into build and doors.
            assertEquals(1, plan.conflicts());
            assertEquals(List.of(Map.of(uuid("Carol"), Set.of("build", "doors"))),
                    plan.claims().stream().map(ClaimImporter.Candidate::trust).toList());
        }
    }

    @Test
    void platformTasksCancelCloseAndOutliveAFailingTask() {
        try (TestServer server = new TestServer(dir, "")) {
            // The digits of runs keep count: thousands for the cancelled delayed task, hundreds
            // for the failing timer, ones for the healthy timer.
            AtomicInteger runs = new AtomicInteger();
            PlatformTasks tasks = PlatformTasks.bukkit(server.plugin());
            // Cancelled before its 2-tick delay ends, so its 1000 must never be added.
            server.main(() -> tasks.globalLater(() -> runs.addAndGet(1000), 2)).cancel();
            BukkitTask failing = server.main(() -> tasks.globalTimer(() -> {
                runs.addAndGet(100);
                throw new IllegalStateException("boom");
            }, 1, 1));
            server.main(() -> tasks.globalTimer(runs::incrementAndGet, 1, 1));
            server.run("wait 5");
            assertTrue(failing.isCancelled());
            // runs/100 == 1 means the failing timer ran exactly once before being cancelled, and
            // that the 1000 was never added, which would make it at least 10.
            assertEquals(1, runs.get() / 100);
            // The healthy timer must keep firing, at least 3 times in 5 ticks, despite its failing
            // neighbour.
            assertTrue(runs.get() % 100 >= 3);
            tasks.close();
            // After close no task may run any more, and scheduling a new one throws.
            int closed = runs.get();
            server.run("wait 3");
            assertEquals(closed, runs.get());
            assertThrows(IllegalStateException.class, () -> tasks.globalLater(() -> { }, 1));
        }
    }

    @Test
    void corruptDataFileLeavesTheStoreReadOnly() throws Exception {
        // The file is cut off mid-object, so it is not valid JSON.
        TestServer.write(dir, "plugins/RalsaZo/claims.json", "[{\"id\": broken");
        try (TestServer server = new TestServer(dir, "")) {
            // Diagnose must report the store as unavailable with 0 claims.
            assertTrue(server.run("claim diagnose").contains("Storage: unavailable, 0 claims"));
            // Writes are refused: importClaim gives null.
            assertNull(server.main(() -> server.plugin().getClaimManager().importClaim(uuid("Bob"), "Bob", "world", 0, 0)));
        }
        // Checked after close, so even shutdown must leave the broken file untouched.
        assertEquals("[{\"id\": broken", Files.readString(dir.resolve("plugins/RalsaZo/claims.json")));
    }
}
