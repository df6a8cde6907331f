package dev.ralsazo;

import static dev.ralsazo.TestServer.claim;
import static dev.ralsazo.TestServer.claims;
import static dev.ralsazo.TestServer.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralsazo.api.Claim;
import dev.ralsazo.api.RalsaZoAPI;
import dev.ralsazo.api.event.ClaimCreateEvent;
import dev.ralsazo.api.event.ClaimTransferEvent;
import dev.ralsazo.api.event.ClaimTrustChangeEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job, each typed at the stand-in console as a user would. */
class JobsTest {
    @TempDir
    Path dir;

    /** Records the claim events as another plugin would. */
    public static final class Events implements Listener {
        final List<String> seen = new ArrayList<>();

        @EventHandler
        public void created(ClaimCreateEvent event) { seen.add("create " + event.getCause() + " " + event.getClaim()); }

        @EventHandler
        public void transferred(ClaimTransferEvent event) { seen.add("transfer " + event.getNewOwner()); }

        @EventHandler
        public void trusted(ClaimTrustChangeEvent event) { seen.add("trust " + event.getPlayer() + " " + event.isTrusted()); }
    }

    private Events listen(TestServer server) {
        Events events = new Events();
        server.main(() -> {
            Bukkit.getPluginManager().registerEvents(events, server.plugin());
            return null;
        });
        return events;
    }

    @Test
    void startsAndStopsSavingTheClaims() throws Exception {
        claims(dir, claim("Alice", 0, 0, ""));
        TestServer server = new TestServer(dir, TestServer.ALL);
        String started = server.run("wait 1");
        assertTrue(server.plugin().isEnabled());
        Files.delete(dir.resolve("plugins/RalsaZo/claims.json"));
        server.close();
        assertNull(RalsaZo.getInstance());
        assertTrue(Files.readString(dir.resolve("plugins/RalsaZo/claims.json")).contains(uuid("Alice").toString()));
        assertTrue(Files.exists(dir.resolve("plugins/RalsaZo/config.yml")));
        assertTrue(Files.exists(dir.resolve("plugins/RalsaZo/messages.yml")));
        assertFalse(started.contains("Exception"), started);
    }

    @Test
    void apiLooksUpClaimsAndAccess() {
        claims(dir, claim("Alice", 0, 0, ""));
        try (TestServer server = new TestServer(dir, "")) {
            server.run("join Alice", "join Bob");
            server.main(() -> {
                Player alice = Bukkit.getPlayer("Alice");
                Location spawn = alice.getLocation();
                Claim claim = RalsaZoAPI.getClaimAt(spawn).orElseThrow();
                assertEquals(uuid("Alice"), claim.getOwner());
                assertTrue(RalsaZoAPI.canBuild(alice, spawn));
                assertFalse(RalsaZoAPI.canBuild(Bukkit.getPlayer("Bob"), spawn));
                assertTrue(RalsaZoAPI.getClaimAt("world", 1, 0).isEmpty());
                assertEquals(1, RalsaZoAPI.getClaims(uuid("Alice")).size());
                assertEquals(16, RalsaZoAPI.getClaimLimit(alice));
                assertEquals(claim.getId(), RalsaZoAPI.getClaimById(claim.getId()).orElseThrow().getId());
                return null;
            });
        }
    }

    @Test
    void transferIsSavedFiredAndSurvivesRestart() {
        claims(dir, claim("Alice", 0, 0, ""));
        UUID id;
        try (TestServer server = new TestServer(dir, "")) {
            Events events = listen(server);
            id = server.main(() -> RalsaZoAPI.getClaimAt("world", 0, 0).orElseThrow().getId());
            assertFalse(server.main(() -> RalsaZoAPI.transferClaim(id, uuid("Alice"), "Alice")));
            assertTrue(server.main(() -> RalsaZoAPI.transferClaim(id, uuid("Bob"), "Bob")));
            assertEquals(List.of("transfer " + uuid("Bob")), events.seen);
        }
        try (TestServer server = new TestServer(dir, "")) {
            assertEquals("Bob", server.main(() -> RalsaZoAPI.getClaimById(id).orElseThrow().getOwnerName()));
        }
    }

    @Test
    void trustGrantsAndRemovesRights() {
        claims(dir, claim("Alice", 0, 0, ""));
        try (TestServer server = new TestServer(dir, "")) {
            server.run("join Bob");
            Events events = listen(server);
            UUID id = server.main(() -> RalsaZoAPI.getClaimAt("world", 0, 0).orElseThrow().getId());
            server.main(() -> {
                Player bob = Bukkit.getPlayer("Bob");
                assertTrue(RalsaZoAPI.setTrust(id, bob.getUniqueId(), Set.of("build"), 0));
                assertTrue(RalsaZoAPI.canBuild(bob, bob.getLocation()));
                assertEquals(Set.of("build"), RalsaZoAPI.getTrustRights(id, bob.getUniqueId()));
                assertTrue(RalsaZoAPI.removeTrust(id, bob.getUniqueId()));
                assertFalse(RalsaZoAPI.removeTrust(id, bob.getUniqueId()));
                assertFalse(RalsaZoAPI.canBuild(bob, bob.getLocation()));
                return null;
            });
            assertEquals(List.of("trust " + uuid("Bob") + " true", "trust " + uuid("Bob") + " false"), events.seen);
        }
    }

    @Test
    void importsFromGriefPreventionAfterADryRun() throws Exception {
        TestServer.write(dir, "plugins/GriefPrevention/claims.yml", "claims:\n  '1': {world: world, owner: " + uuid("Bob")
                + ", owner-name: Bob, lesser: '0,0', greater: '31,15', admin: false, builders: [" + uuid("Carol") + "]}\n"
                + "  '2': {world: world, owner: " + uuid("Dan") + ", lesser: '100,100', greater: '101,101', admin: true}\n");
        try (TestServer server = new TestServer(dir, "GriefPrevention")) {
            Events events = listen(server);
            String dry = server.run("claim import gp");
            assertTrue(dry.contains("1 source claims, 2 chunks to create, 0 already claimed"), dry);
            assertEquals(0, server.main(() -> server.plugin().getClaimManager().getClaimCount()));
            assertTrue(server.run("claim import nope").contains("Usage: /claim"));
            assertTrue(server.run("claim import cc").contains("cc is not installed"));
            String done = server.run("claim import griefprevention confirm");
            assertTrue(done.contains("Import done: 2 claims created, 0 skipped, 2 trust grants"), done);
            assertTrue(server.main(() -> RalsaZoAPI.getClaimAt("world", 1, 0).orElseThrow().allows(uuid("Carol"), "build")));
            assertEquals(2, events.seen.stream().filter(line -> line.startsWith("create IMPORT")).count());
            try (var backups = Files.list(dir.resolve("plugins/RalsaZo/backups"))) {
                assertEquals(1, backups.count());
            }
        }
    }

    @Test
    void importsFromClaimChunk() {
        TestServer.write(dir, "plugins/ClaimChunk/data.yml", "players:\n  " + uuid("Carol") + ":\n    name: Carol\n"
                + "    chunks: ['world,2,3', 'world,2,4']\n    access: {" + uuid("Dan") + ": [doors, interactEntities]}\n");
        try (TestServer server = new TestServer(dir, "ClaimChunk")) {
            String done = server.run("claim import claimchunk confirm");
            assertTrue(done.contains("2 claims created"), done);
            Claim claim = server.main(() -> RalsaZoAPI.getClaimAt("world", 2, 4).orElseThrow());
            assertEquals("Carol", claim.getOwnerName());
            assertTrue(claim.allows(uuid("Dan"), "trapdoors") && claim.allows(uuid("Dan"), "entities"));
            assertFalse(claim.allows(uuid("Dan"), "build"));
        }
    }

    @Test
    void claimFlightFollowsTheClaimAndGuardsTheFall() {
        claims(dir, claim("Alice", 0, 0, ""));
        try (TestServer server = new TestServer(dir, "")) {
            server.run("join Alice");
            assertTrue(server.run("claim fly").contains("Only players"));
            assertTrue(server.run("Alice: claim fly").contains("Claim flight enabled."));
            assertTrue(server.main(() -> Bukkit.getPlayer("Alice").getAllowFlight()));
            assertTrue(server.run("fly Alice").contains("Alice is flying"));
            assertTrue(server.run("move Alice 40 70 8").contains("You left the claim"));
            assertFalse(server.main(() -> Bukkit.getPlayer("Alice").getAllowFlight()));
            assertTrue(server.run("damage Alice fall 4").contains("damage cancelled"));
            assertTrue(server.run("damage Alice fall 4").contains("damage taken"));
            assertTrue(server.run("Alice: claim fly on").contains("You can only fly inside a claim"));
            server.run("move Alice 8 65 8");
            assertTrue(server.main(() -> Bukkit.getPlayer("Alice").getAllowFlight()));
        }
    }

    @Test
    void claimTeleportWarmsUpThenMoves() {
        claims(dir, claim("Alice", 3, 3, "\"name\":\"home\""));
        try (TestServer server = new TestServer(dir, "")) {
            server.run("join Alice");
            assertTrue(server.run("Alice: claim tp nowhere").contains("No claim nowhere was found."));
            String warm = server.run("Alice: claim tp home", "wait 3");
            assertTrue(warm.contains("Teleporting in 3 seconds"), warm);
            assertTrue(server.run("look Alice").toLowerCase().contains("blindness"));
            assertTrue(server.run("wait 65").contains("Teleported to the claim."));
            Location at = server.main(() -> Bukkit.getPlayer("Alice").getLocation());
            assertEquals(3, at.getBlockX() >> 4);
            assertEquals(3, at.getBlockZ() >> 4);
            assertEquals(65, at.getBlockY());
            server.run("Alice: claim tp world:3:3", "wait 3");
            assertTrue(server.run("tp Alice 100 65 100").contains("Teleport cancelled."));
            server.run("wait 70");
            assertEquals(6, server.main(() -> Bukkit.getPlayer("Alice").getLocation().getBlockX() >> 4));
        }
    }

    @Test
    void borderViewShowsDisplaysOrBedrockBlocks() {
        claims(dir, claim("Alice", 0, 0, ""), claim("Alice", 1, 0, ""));
        try (TestServer server = new TestServer(dir, "")) {
            server.run("join Alice", "join .Steve", "Alice: claim see", ".Steve: claim see", "wait 4");
            assertEquals(6, server.main(() -> Bukkit.getPlayer("Alice").getShownEntities().size()));
            assertFalse(server.main(() -> Bukkit.getPlayer(".Steve").getFakeBlocks().isEmpty()));
            server.run("quit .Steve", "wait 2");
            server.run("wait 200");
            assertTrue(server.main(() -> Bukkit.getWorld("world").getEntities().stream()
                    .noneMatch(entity -> entity instanceof org.bukkit.entity.BlockDisplay)));
        }
    }

    @Test
    void bannedPlayerIsEjectedToTheNearestFreeChunk() {
        claims(dir, claim("Alice", 2, 0, "\"bans\":[\"" + uuid("Bob") + "\"]"));
        try (TestServer server = new TestServer(dir, "")) {
            server.run("join Bob", "move Bob 40 65 8", "wait 10");
            Location at = server.main(() -> Bukkit.getPlayer("Bob").getLocation());
            assertEquals(1, at.getBlockX() >> 4, at.toString());
            server.run("perm Bob ralsazo.bypass true", "move Bob 8 65 8", "move Bob 40 65 8", "wait 10");
            assertEquals(2, server.main(() -> Bukkit.getPlayer("Bob").getLocation().getBlockX() >> 4));
            TestServer.write(dir, "plugins/RalsaZo/config.yml", "admin:\n  bypass:\n    enabled-by-default: false\n");
            server.run("claim reload", "move Bob 8 65 8", "move Bob 40 65 8", "wait 10");
            assertEquals(1, server.main(() -> Bukkit.getPlayer("Bob").getLocation().getBlockX() >> 4));
        }
    }

    @Test
    void mobSweepRemovesMonstersWhereSpawningIsOff() {
        claims(dir, claim("Alice", 0, 0, "\"settings\":{\"mob-spawning\":false}"), claim("Alice", 1, 0, ""));
        try (TestServer server = new TestServer(dir, "")) {
            server.run("summon zombie 4 65 4", "summon cow 5 65 5", "summon zombie 20 65 4", "wait 60");
            String entities = server.run("entities").toLowerCase();
            assertTrue(entities.contains("cow"), entities);
            assertEquals(1, entities.split("zombie", -1).length - 1, entities);
        }
    }

    @Test
    void placeholdersResolve() {
        claims(dir, claim("Alice", 0, 0, "\"name\":\"home\""));
        TestServer.write(dir, "plugins/RalsaZo/config.yml", "protection:\n  pvp: true\n");
        try (TestServer server = new TestServer(dir, TestServer.ALL)) {
            server.run("join Alice", "join Bob");
            String out = server.run("papi parse Alice %ralsazo_total% %ralsazo_claims% %ralsazo_claims_owned% "
                    + "%ralsazo_limit% %ralsazo_remaining% %ralsazo_in_claim% %ralsazo_owner% %ralsazo_name% %ralsazo_pvp% "
                    + "%ralsazo_can_build% %ralsazo_role% %ralsazo_nope%");
            assertTrue(out.contains("1 1 1 16 15 true Alice home true true owner %ralsazo_nope%"), out);
            assertTrue(server.run("papi parse Bob %ralsazo_role% %ralsazo_can_build%").contains("visitor false"));
        }
    }

    @Test
    void mapLayersShowMergedClaimsAndFollowChanges() {
        TestServer.write(dir, "plugins/RalsaZo/config.yml", "integrations:\n  maps:\n    refresh-seconds: 1\n"
                + "    hidden-worlds: [secret]\n");
        claims(dir, claim("Alice", 0, 0, "\"name\":\"home\""), claim("Alice", 1, 0, ""),
                claim("Alice", 0, 0, "\"world\":\"secret\"").replace("\"world\":\"world\",", ""));
        try (TestServer server = new TestServer(dir, TestServer.ALL)) {
            String markers = server.run("wait 120", "markers");
            for (String map : List.of("BlueMap", "dynmap", "squaremap")) {
                assertTrue(markers.contains(map + " world ralsazo_world_0_0_1_0 \"Alice: home\" 0,0 32,16"), markers);
            }
            assertFalse(markers.contains("secret"), markers);
            UUID id = server.main(() -> RalsaZoAPI.getClaimAt("world", 1, 0).orElseThrow().getId());
            server.main(() -> RalsaZoAPI.transferClaim(id, uuid("Bob"), "Bob"));
            markers = server.run("wait 30", "markers");
            assertTrue(markers.contains("ralsazo_world_0_0_0_0 \"Alice: home\"") && markers.contains("\"Bob\""), markers);
            assertFalse(markers.contains("ralsazo_world_0_0_1_0"), markers);
        }
    }

    @Test
    void diagnoseReportsStorageAndHooks() {
        try (TestServer server = new TestServer(dir, TestServer.ALL)) {
            server.run("join Bob");
            assertTrue(server.run("Bob: claim diagnose").contains("You do not have permission"));
            String report = server.run("claim diagnose");
            assertTrue(report.contains("RalsaZo 1.0.0 on Bukkit"), report);
            assertTrue(report.contains("Storage: ready, 0 claims"), report);
            assertTrue(report.contains("Economy: disabled"), report);
            assertTrue(report.contains("Plugins: Vault, GriefPrevention, PlaceholderAPI, BlueMap, dynmap, squaremap"), report);
            assertTrue(report.contains("Hooks: PlaceholderAPI, BlueMap, Dynmap, squaremap"), report);
            assertTrue(server.run("claim").contains("Usage: /claim"));
        }
    }

    @Test
    void reloadPutsEditedSettingsAndClaimsInForce() throws Exception {
        claims(dir, claim("Alice", 0, 0, ""));
        try (TestServer server = new TestServer(dir, "PlaceholderAPI")) {
            server.run("join Alice");
            TestServer.write(dir, "plugins/RalsaZo/config.yml", "claims:\n  max-per-player: 3\n");
            TestServer.write(dir, "plugins/RalsaZo/messages.yml", "prefix: ''\n");
            claims(dir, claim("Alice", 0, 0, "\"name\":\"base\""), claim("Alice", 5, 5, ""));
            assertTrue(server.run("claim reload").contains("Configuration, messages and claims reloaded."));
            assertTrue(server.run("papi parse Alice %ralsazo_limit% %ralsazo_claims% %ralsazo_name%").contains("3 2 base"));
            Files.delete(dir.resolve("plugins/RalsaZo/claims.json"));
            assertTrue(server.run("claim reload", "papi parse Alice %ralsazo_total%").contains("reloaded.\n0"));
        }
        assertFalse(Files.readString(dir.resolve("plugins/RalsaZo/claims.json")).contains(uuid("Alice").toString()));
    }
}
