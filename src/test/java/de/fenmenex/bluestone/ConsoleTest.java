/*
 * Base class for tests that drive the server through console commands. Before each test it deletes
 * the whole `plugins` tree and starts a new `Server` on it, and after each test it stops that
 * server. Subclasses send commands through `run`, read blocks through `cell`, and use `waitFor` to
 * poll for changes that happen later, failing after five seconds.
 */
package de.fenmenex.bluestone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import standin.Server;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Boots the stand-in server with the plug-in and a fresh data folder for each test, and drives it by console commands. */
abstract class ConsoleTest {
    static final Path PLUGINS = Path.of("plugins");
    Server server;

    @BeforeEach
    void boot() throws IOException {
        if (Files.exists(PLUGINS)) {
            try (Stream<Path> files = Files.walk(PLUGINS)) {
                // Reverse order lists each path after everything below it, so files and subfolders
                // are deleted before the folder holding them.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        server = new Server(PLUGINS, new PrintStream(System.out, true));
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    String run(String... lines) {
        StringBuilder sb = new StringBuilder();
        // Joins each command's output in the order the commands were given, so callers can assert
        // on the text of a whole sequence.
        for (String l : lines) sb.append(server.run(l));
        return sb.toString();
    }

    /** "ID STATE" of a cell, or null when it is empty. */
    String cell(int x, int y, int z) {
        return server.cell(x, y, z);
    }

    static void waitFor(String what, BooleanSupplier cond) {
        // Checks every 20 ms for at most 5000 ms, and the `assertTrue` fails the test once the
        // deadline has passed.
        long end = System.currentTimeMillis() + 5000;
        while (!cond.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
    }

    void waitForCell(int x, int y, int z, String expected) {
        waitFor(x + " " + y + " " + z + " to be " + expected, () -> expected.equals(cell(x, y, z)));
        // Reads the cell a second time after the wait, so a value that changes straight after
        // matching is reported with both values.
        assertEquals(expected, cell(x, y, z));
    }
}
