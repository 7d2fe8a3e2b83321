package com.obralin.threadload;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.command.CommandSender;
import standin.StandInServer;

/** Starts the plug-in in the stand-in server with the test's own config.yml and types console commands. */
public final class StandInHarness implements AutoCloseable {

    public final StandInServer server = new StandInServer();
    public final AdaptiveThreadLoadPlugin plugin;
    public final List<String> messages = new CopyOnWriteArrayList<>();
    private final CommandSender console = messages::add;

    public StandInHarness(Path root, String configYaml) throws Exception {
        Path folder = Files.createDirectories(root.resolve("plugins/AdaptiveThreadLoad"));
        Files.writeString(folder.resolve("config.yml"), configYaml);
        plugin = (AdaptiveThreadLoadPlugin) server.load(root.toFile());
    }

    /** Types a line and returns what the console was sent for it, a message a line. */
    public String type(String line) throws Exception {
        int from = messages.size();
        server.dispatch(console, line);
        return String.join("\n", messages.subList(from, messages.size()));
    }

    public List<String> complete(String line) {
        return server.complete(console, line);
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out");
            Thread.sleep(20L);
        }
    }

    /** A log handler that keeps every record it is sent. */
    public static Handler recorder(List<LogRecord> records) {
        return new Handler() {
            @Override public void publish(LogRecord record) { records.add(record); }
            @Override public void flush() { }
            @Override public void close() { }
        };
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }
}
