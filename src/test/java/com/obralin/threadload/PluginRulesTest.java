/*
 * Tests parts of the plugin built directly, without loading the plugin. They check how
 * CompatibilityShim normalises pinned names and gates its unsafe-access log, how ThreadTelemetry
 * caps the text report at 24 regions while the JSON lists every region, and how PlatformDetector
 * matches a forced platform name. recording() lets a test count log records without them reaching
 * the console.
 */
package com.obralin.threadload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obralin.threadload.balancer.BalancerConfig;
import com.obralin.threadload.balancer.LoadBalancer;
import com.obralin.threadload.compat.CompatibilityShim;
import com.obralin.threadload.platform.PlatformDetector;
import com.obralin.threadload.platform.ServerPlatform;
import com.obralin.threadload.region.CrossRegionQueue;
import com.obralin.threadload.region.RegionPartition;
import com.obralin.threadload.telemetry.ThreadTelemetry;
import com.obralin.threadload.tick.RegionTickEngine;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class PluginRulesTest {

    /** A logger that keeps what it is sent, and does not pass it on. */
    private static Logger recording(List<LogRecord> records) {
        // Each call returns a new anonymous logger, so handlers added here never pile up on a
        // shared named logger across tests.
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(StandInHarness.recorder(records));
        return log;
    }

    @Test
    void pinsIgnoreCaseAndBlanks() {
        // Names are trimmed and lowercased, and empty, blank and null entries are dropped, which
        // leaves foo and bar.
        CompatibilityShim shim = new CompatibilityShim(Logger.getLogger("test"), true, Arrays.asList("  Foo ", "", null, "  ", "BAR"));
        assertEquals(Set.of("foo", "bar"), shim.pinnedPlugins());
        assertTrue(shim.isPinned(" FOO"));
        // pin returns false for a name that is already present after normalising, so "bar " counts
        // as a duplicate of BAR.
        assertFalse(shim.pin("bar "));
        assertTrue(shim.unpin("Foo"));
        assertEquals(Set.of("bar"), shim.pinnedPlugins());
    }

    @Test
    void unsafeAccessIsLoggedOnlyWhenEnabled() {
        List<LogRecord> records = new CopyOnWriteArrayList<>();
        // All three shims share one record list. With logging off nothing is recorded; with it on,
        // the pinned plugin foo gives one record and an unpinned one gives two, so the total goes
        // 0, 1, 3.
        new CompatibilityShim(recording(records), false, List.of()).reportUnsafeAccess("Foo", "wrong thread");
        assertTrue(records.isEmpty());
        new CompatibilityShim(recording(records), true, List.of("foo")).reportUnsafeAccess("Foo", "wrong thread");
        assertEquals(1, records.size());
        new CompatibilityShim(recording(records), true, List.of()).reportUnsafeAccess("Foo", "wrong thread");
        assertEquals(3, records.size());
    }

    @Test
    void reportListsAtMost24RegionsWhileTheJsonListsAll() {
        Logger log = Logger.getLogger("test");
        RegionPartition partition = new RegionPartition("world", 40, log);
        partition.initializeStaticGrid(0, 0, 30, 1, 1);
        ThreadTelemetry telemetry = new ThreadTelemetry();
        CrossRegionQueue queue = new CrossRegionQueue(log, false);
        LoadBalancer balancer = new LoadBalancer(BalancerConfig.defaults(), log);
        // try-with-resources closes the engine when the test ends, even if an assertion fails.
        try (var engine = new RegionTickEngine(log, partition, queue, telemetry, balancer, 2, 30, false)) {
            // With 30 regions, the report shows 24 region lines marked thr= and ends with a count
            // of the remaining 6, while the JSON carries all 30 ids.
            String report = telemetry.formatReport(ServerPlatform.PAPER, engine, balancer, queue);
            assertEquals(24, report.lines().filter(l -> l.contains(" thr=")).count());
            assertTrue(report.endsWith("  … 6 more\n"), report);
            String json = telemetry.toJson(ServerPlatform.PAPER, engine, balancer, queue);
            // Splitting on the id key yields one more piece than there are matches, hence the
            // minus one.
            assertEquals(30, json.split("\\{\"id\":").length - 1);
        }
    }

    @Test
    void forcedPlatformIsMatchedTrimmedInAnyCase() {
        Logger log = Logger.getLogger("test");
        // The stand-in server ships Folia's RegionizedServer, so AUTO and unknown values detect FOLIA.
        assertEquals(ServerPlatform.PAPER, PlatformDetector.detect("  paper ", log));
        assertEquals(ServerPlatform.FOLIA, PlatformDetector.detect(" Folia", log));
        assertEquals(ServerPlatform.FOLIA, PlatformDetector.detect(null, log));
        assertEquals(ServerPlatform.FOLIA, PlatformDetector.detect("spigot", log));
    }
}
