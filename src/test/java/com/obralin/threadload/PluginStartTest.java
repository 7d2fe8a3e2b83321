/*
 * Starts the whole plugin through StandInHarness with a config template whose platform.force value
 * each test fills in. The tests then check the result through console commands and metricsJson().
 * The config sets 8-chunk regions, 3 worker threads and no HTTP server, which fixes the report's
 * region and worker counts. sampledRegionAvgMillis() places one player, three entities and two
 * tile entities in one chunk, then waits until the sampled metrics show them.
 */
package com.obralin.threadload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginStartTest {

    /**
     * formatted() fills %s with the platform name, AUTO or paper in these tests.
     */
    private static final String CONFIG = """
            platform:
              force: %s
            regions:
              initial-size-chunks: 8
            balancer:
              worker-threads: 3
            telemetry:
              http-enabled: false
            benchmark:
              default-spread-chunks: 64
            """;

    @TempDir
    Path root;

    @Test
    void enablesGridAndWorkersFromConfig() throws Exception {
        // The report's "regions: 64  workers: 3" reflects the 8-chunk regions and the three worker
        // threads set in the config.
        try (var harness = new StandInHarness(root, CONFIG.formatted("AUTO"))) {
            String report = harness.type("threadload");
            assertTrue(report.contains("Platform: §eFOLIA"), report);
            assertTrue(report.contains("regions: 64  workers: 3"), report);
        }
    }

    /**
     * Puts a player at block (70,70) and entities and tile entities into chunk (4,4), the midpoint of
     * region (0,0)-(8,8), and returns that region's avgTickMs once the sampling has counted them.
     */
    private static double sampledRegionAvgMillis(StandInHarness harness) throws Exception {
        World world = Bukkit.getServer().getWorlds().getFirst();
        // Block 70 lies in chunk 4 (70 / 16 = 4), as does block 72 for the entities, so every
        // count lands in the same chunk and region.
        world.addPlayer(new Player(new Location(world, 70.5, 64, 70.5)));
        for (int i = 0; i < 3; i++) {
            world.getChunkAt(4, 4).addEntity(new Entity(new Location(world, 72, 64, 72)));
        }
        world.getChunkAt(4, 4).addTileEntity(new BlockState() { });
        world.getChunkAt(4, 4).addTileEntity(new BlockState() { });
        // The regex matches one JSON object with no nested braces. It captures avgTickMs and
        // requires the exact counts 3, 1 and 2 in that field order.
        Pattern region = Pattern.compile("\\{[^{}]*\"avgTickMs\":([0-9.E-]+)[^{}]*\"liveEntities\":3,\"players\":1,\"tileEntities\":2");
        // Sampling happens in the background, so the test polls until a region shows the counts,
        // then matches again to read the value.
        StandInHarness.await(() -> region.matcher(harness.plugin.metricsJson()).find());
        Matcher m = region.matcher(harness.plugin.metricsJson());
        assertTrue(m.find());
        return Double.parseDouble(m.group(1));
    }

    @Test
    void samplesPlayersEntitiesAndRegionTpsOfTheLiveWorld() throws Exception {
        try (var harness = new StandInHarness(root, CONFIG.formatted("AUTO"))) {
            // On FOLIA the region's tick time is seeded from getRegionTPS: about 20 TPS, so about 50 ms.
            double avg = sampledRegionAvgMillis(harness);
            // The 40 to 100 ms window allows for a seeded rate that is not exactly 20 TPS.
            assertTrue(avg > 40.0 && avg < 100.0, "avg " + avg);
            assertTrue(harness.type("threadload").contains("live=3 pl=1 te=2"));
        }
    }

    @Test
    void forcedPaperSamplesTheWorldWithoutRegionTps() throws Exception {
        try (var harness = new StandInHarness(root, CONFIG.formatted("paper"))) {
            // Forced to PAPER, no region TPS is read, so the sampled region's average stays at
            // exactly 0.0.
            assertEquals(0.0, sampledRegionAvgMillis(harness));
            assertTrue(harness.type("threadload").contains("Platform: §ePAPER"));
        }
    }
}
