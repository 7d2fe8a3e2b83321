package com.obralin.threadload.telemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obralin.threadload.StandInHarness;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetricsHttpServerTest {

    private static final String CONFIG = """
            balancer:
              worker-threads: 2
            telemetry:
              http-port: %d
            """;

    @TempDir
    Path root;

    private static int freePort() throws Exception {
        // Binding port 0 makes the system pick an unused loopback port; the socket closes before
        // the number is returned, so the harness can bind it.
        try (var socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    @Test
    void servesMetricsJsonUntilDisabled() throws Exception {
        int port = freePort();
        var request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/metrics")).build();
        HttpClient client = HttpClient.newHttpClient();
        try (var harness = new StandInHarness(root, CONFIG.formatted(port))) {
            // Entities are spawned before the request so the body must report 120 of them.
            harness.type("threadbench spawn 120");
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            assertEquals(200, response.statusCode());
            assertEquals("application/json", response.headers().firstValue("Content-Type").orElse(""));
            assertTrue(response.body().contains("\"entities\":120,"), response.body());
            // The body is expected to hold 64 objects whose id is R followed by digits, the same
            // count the other test reads from the threadload command as regions.
            assertEquals(64, Pattern.compile("\\{\"id\":\"R\\d+\"").matcher(response.body()).results().count());
        }
        // Closing the harness at the end of the try must also close the HTTP listener, so the same
        // request now fails to connect.
        assertThrows(ConnectException.class, () -> client.send(request, HttpResponse.BodyHandlers.ofString()));
    }

    @Test
    void portAlreadyTakenLogsAndStillEnables() throws Exception {
        // A copy-on-write list, because log records may be published from threads other than the
        // test's while it reads the list.
        List<LogRecord> logged = new CopyOnWriteArrayList<>();
        Handler handler = StandInHarness.recorder(logged);
        Logger log = Logger.getLogger("AdaptiveThreadLoad");
        log.addHandler(handler);
        try (var taken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
             var harness = new StandInHarness(root, CONFIG.formatted(taken.getLocalPort()))) {
            assertTrue(logged.stream().anyMatch(r -> r.getMessage().startsWith("Could not start metrics HTTP on " + taken.getLocalPort())));
            assertTrue(logged.stream().anyMatch(r -> r.getMessage().startsWith("AdaptiveThreadLoad enabled")));
            assertTrue(harness.type("threadload").contains("regions: 64"));
        } finally {
            // The logger is shared by name across tests, so the handler is removed even when an
            // assertion fails.
            log.removeHandler(handler);
        }
    }
}
