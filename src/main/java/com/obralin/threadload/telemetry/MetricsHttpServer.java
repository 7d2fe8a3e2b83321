/*
 * Wraps the JDK's built-in HttpServer so that /metrics answers with whatever plugin.metricsJson()
 * returns at the time of each request, encoded as UTF-8. start() binds the port and begins
 * serving. close() stops the server at once and does nothing if start() never created one.
 */
package com.obralin.threadload.telemetry;

import com.obralin.threadload.AdaptiveThreadLoadPlugin;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Serves the plugin's metrics JSON at GET /metrics on the configured bind address and port.
 */
public final class MetricsHttpServer implements AutoCloseable {

    private final AdaptiveThreadLoadPlugin plugin;
    private final String bind;
    private final int port;
    private HttpServer server;

    public MetricsHttpServer(AdaptiveThreadLoadPlugin plugin, String bind, int port) {
        this.plugin = plugin;
        this.bind = bind;
        this.port = port;
    }

    /** Binds bind:port; a failed bind throws and leaves nothing to close. */
    public void start() throws IOException {
        // A backlog of 0 leaves the connection queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(bind, port), 0);
        server.createContext("/metrics", exchange -> {
            byte[] body = plugin.metricsJson().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // The length passed is the byte count, not the string length, so Content-Length stays
            // correct when the JSON holds multi-byte characters.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @Override
    public void close() {
        if (server != null) {
            // A delay of 0 stops at once, without waiting for exchanges in progress to finish.
            server.stop(0);
        }
    }
}
