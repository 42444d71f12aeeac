/*
 * Starts the server twice in one test. The first start, with no config file, must write defaults,
 * log the engine start and the enabled tasks, make GPU terrain, and log the shutdown on stop. The
 * test then edits the written file to turn chunk generation off and lower the physics minimum to
 * 1. The second start must honour both changes.
 */
package com.bralerio.mod;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import standin.launch.Main;

/** Starts and stops the stand-in server with the mod, as its loader would. */
class ServerStartTest {

    /**
     * Logger.getLogger returns one shared instance per name while it is referenced, so the handler
     * added here sees the mod's messages under that name.
     */
    private static final Logger LOGGER = Logger.getLogger("BraleRio");
    private final StringBuilder log = new StringBuilder();

    @Test
    void firstStartWritesDefaultsLaterStartReadsThemAndStopEndsTheEngine() throws Exception {
        LOGGER.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { log.append(r.getMessage()).append('\n'); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        Path config = Path.of("config", "bralerio.properties");
        // Removing the file makes the first start write its defaults.
        Files.deleteIfExists(config);

        Function<String, String> console = Main.start(1);
        String written = Files.readString(config);
        assertTrue(written.contains("redstone.enabled=false") && written.contains("physics.minEntities=16"), written);
        assertTrue(log.toString().contains("GPU engine initialized successfully"), log.toString());
        assertTrue(log.toString().contains("Enabled GPU tasks: ChunkGen Lighting"), log.toString());
        assertTrue(console.apply("gen 0 0").contains("deepslate="), "GPU terrain has deepslate");
        assertEquals("Stopped", console.apply("stop"));
        assertTrue(log.toString().contains("GPU engine shut down."), log.toString());

        // Editing the written text keeps every other default. If a key were missing, replace would
        // change nothing and the later asserts would fail.
        Files.writeString(config, written.replace("chunkgen.enabled=true", "chunkgen.enabled=false")
                .replace("physics.minEntities=16", "physics.minEntities=1"));
        console = Main.start(1);
        String flat = console.apply("gen 0 0");
        // 256 grass, 768 dirt and no deepslate is the flat terrain, which shows
        // chunkgen.enabled=false was read.
        assertTrue(flat.contains("grass_block=256,") && flat.contains("dirt=768,") && !flat.contains("deepslate="), flat);
        console.apply("summon 0.5 100 0.5 0.25 0 0");
        console.apply("tick");
        // With a minimum of 1, a single summoned entity no longer stays at its summon point after
        // a tick.
        assertFalse(console.apply("entities").contains("pos 0.500 100.000 0.500"), "one entity moves once the minimum is 1");
        console.apply("stop");
    }
}
