/*
 * Drives the three commands end to end through StandInHarness, typing console lines and reading
 * back the messages each one sends. The config template takes the topology cooldown and the
 * default spread. Most tests use an 8000 ms cooldown; the hotspot test uses 0, which lets a split
 * happen as soon as the balancer sees the load. reported() pulls a number out of the telemetry
 * report, so the checks do not depend on its exact layout.
 */
package com.obralin.threadload.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obralin.threadload.StandInHarness;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandsTest {

    private static final String CONFIG = """
            balancer:
              worker-threads: 2
              topology-cooldown-ms: %d
            telemetry:
              http-enabled: false
            benchmark:
              default-spread-chunks: %d
            """;

    @TempDir
    Path root;

    private static long reported(String report, String field) {
        // The optional colon, space and equals sign let one pattern read both "label: value" and
        // "label=value" forms, taking the first match in the report.
        Matcher m = Pattern.compile(field + ":? ?=?(\\d+)").matcher(report);
        assertTrue(m.find(), report);
        return Long.parseLong(m.group(1));
    }

    @Test
    void threadbenchSpawnsTicksRunsAndClears() throws Exception {
        try (var harness = new StandInHarness(root, CONFIG.formatted(8000, 64))) {
            // Commands dispatch with or without a leading slash, as the unslashed lines that
            // follow show.
            assertTrue(harness.type("/threadbench spawn 300").contains("now holds 300"));
            assertEquals(300, reported(harness.type("threadload"), "entities"));
            // Ticks advance in the background after a spawn, so the test waits until more than 5
            // have run before reading the report.
            StandInHarness.await(() -> harness.plugin.engine().globalTick() > 5);
            assertTrue(reported(harness.type("threadload"), "Global ticks") > 5);

            assertTrue(harness.type("threadbench clear").contains("Cleared"));
            assertEquals(0, reported(harness.type("threadload"), "entities"));

            // run answers at once and sends its result later from an async task, so the test polls
            // until the last message starts with "Ran".
            harness.type("threadbench run 40");
            StandInHarness.await(() -> harness.messages.getLast().startsWith("Ran "));
            // "Ran 40 ticks" shows that the engine executed every requested tick when nothing
            // stopped it.
            assertTrue(harness.messages.getLast().startsWith("Ran 40 ticks"), harness.messages.getLast());
        }
    }

    @Test
    void hotspotLeadsTheBalancerToSplit() throws Exception {
        try (var harness = new StandInHarness(root, CONFIG.formatted(0, 64))) {
            assertTrue(harness.type("threadbench hotspot 300").contains("Spawned 300 hotspot"));
            // The test waits until the 300 hotspot entities have led to at least one split under
            // the zero cooldown, then checks that the report's splits counter agrees.
            StandInHarness.await(() -> harness.plugin.loadBalancer().splitActions() >= 1);
            assertTrue(reported(harness.type("threadload"), "splits") >= 1);
        }
    }

    @Test
    void reloadChangesTheDefaultSpread() throws Exception {
        try (var harness = new StandInHarness(root, CONFIG.formatted(8000, 64))) {
            // The file is rewritten with spread 16 after loading; only the reload makes the next
            // spawn use that value.
            Files.writeString(root.resolve("plugins/AdaptiveThreadLoad/config.yml"), CONFIG.formatted(8000, 16));
            assertTrue(harness.type("threadload reload").contains("reloaded"));
            assertTrue(harness.type("threadbench spawn 10").contains("over 16 chunks"));
        }
    }

    @Test
    void balancerSwitchShowsInTheReport() throws Exception {
        try (var harness = new StandInHarness(root, CONFIG.formatted(8000, 64))) {
            harness.type("threadload balancer off");
            assertTrue(harness.type("threadload").contains("balancer=§cOFF"));
            // An argument other than on or off gets the usage line and leaves the balancer as it
            // was, while ON in capitals still counts.
            assertTrue(harness.type("threadload balancer maybe").startsWith("Usage"));
            assertTrue(harness.type("threadload").contains("balancer=§cOFF"));
            harness.type("threadload balancer ON");
            assertTrue(harness.type("threadload").contains("balancer=§aON"));
        }
    }

    @Test
    void threadcompatPinsIgnoringCase() throws Exception {
        try (var harness = new StandInHarness(root, CONFIG.formatted(8000, 64))) {
            assertTrue(harness.type("threadcompat pin WorldEdit").startsWith("Pinned"));
            assertTrue(harness.type("threadcompat pin worldedit").contains("already pinned"));
            // The stored name worldedit shows that names are lowercased, and the legacy region
            // reads as active before any switch with this config.
            assertTrue(harness.type("threadcompat").contains("Pinned plugins (1): worldedit\nLEGACY_SAFE region: active"));
            assertTrue(harness.type("threadcompat legacy off").contains("inactive"));
            // Unpinning ignores case too, so a second unpin with another spelling reports that the
            // name was not pinned.
            assertTrue(harness.type("threadcompat unpin WORLDEDIT").startsWith("Unpinned"));
            assertTrue(harness.type("threadcompat unpin WorldEdit").contains("was not pinned"));
            assertTrue(harness.type("threadcompat list").contains("Pinned plugins (0)"));
        }
    }

    @Test
    void badInputAnswersWithUsageAndChangesNothing() throws Exception {
        try (var harness = new StandInHarness(root, CONFIG.formatted(8000, 64))) {
            assertTrue(harness.type("threadbench spawn abc").startsWith("Usage"));
            assertTrue(harness.type("threadbench run 0").startsWith("Usage"));
            assertTrue(harness.type("threadbench explode").startsWith("Usage"));
            // After the rejected spawn and run, the engine still holds no entities.
            assertEquals(0, harness.plugin.engine().entityCount());
            assertTrue(harness.type("threadcompat pin").startsWith("Usage"));
            assertTrue(harness.plugin.compatibilityShim().pinnedPlugins().isEmpty());
            // An unregistered command gets the server's own reply rather than any plugin usage
            // line.
            assertTrue(harness.type("nosuchcommand").startsWith("Unknown command"));
        }
    }

    @Test
    void tabCompletesEachCommand() throws Exception {
        try (var harness = new StandInHarness(root, CONFIG.formatted(8000, 64))) {
            assertEquals(List.of("status", "reload", "balancer"), harness.complete("threadload "));
            assertEquals(List.of("on", "off"), harness.complete("threadload balancer o"));
            // Completion is by prefix, in the order of the option list, so "s" yields spawn then
            // stop and skips hotspot.
            assertEquals(List.of("spawn", "stop"), harness.complete("threadbench s"));
            harness.type("threadcompat pin Alpha");
            harness.type("threadcompat pin beta");
            // Names typed as Alpha and beta complete as alpha and beta, stored in lower case and
            // sorted.
            assertEquals(List.of("alpha", "beta"), harness.complete("threadcompat unpin "));
            assertEquals(List.of("legacy"), harness.complete("threadcompat le"));
            // "of" matches only off, showing that the second argument is also filtered by prefix.
            assertEquals(List.of("off"), harness.complete("threadcompat legacy of"));
        }
    }
}
