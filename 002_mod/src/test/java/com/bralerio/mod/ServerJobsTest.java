package com.bralerio.mod;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.bralerio.core.ComputePipeline;
import com.bralerio.core.GPUEngine;
import com.bralerio.mod.task.PathfindingTask;
import com.bralerio.mod.util.PathfindingHelper;

import standin.launch.Main;

/** The mod's hooked jobs, driven from the stand-in server's console with the mixins applied. */
class ServerJobsTest {

    private static Function<String, String> console;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(Path.of("config"));
        Files.writeString(Path.of("config", "bralerio.properties"), "redstone.enabled=true\n");
        console = Main.start(42);
        console.apply("gen 0 0");
        console.apply("gen 1 0");
        console.apply("player 8 200 8");
    }

    private static int surface(int x, int z) {
        for (int y = 319; y > -64; y--) {
            if (!console.apply("block " + x + " " + y + " " + z).equals("air")) return y;
        }
        return -64;
    }

    @Test
    void terrainIsHillyWithWaterUpToSeaLevelAndOres() {
        String chunk = console.apply("gen 2 0");
        for (String kind : List.of("bedrock=", "stone=", "deepslate=", "dirt=", "grass_block=", "_ore=")) {
            assertTrue(chunk.contains(kind), kind + " in " + chunk);
        }
        int lowest = Integer.MAX_VALUE, highest = Integer.MIN_VALUE;
        for (int x = 0; x < 48; x += 3) {
            int y = surface(x, 5);
            lowest = Math.min(lowest, y);
            highest = Math.max(highest, y);
            String expected = y < 63 ? "water" : "grass_block";
            assertEquals(expected, console.apply("block " + x + " " + Math.max(y, 63) + " 5"), "column " + x);
        }
        assertTrue(highest - lowest >= 3, "hills: " + lowest + ".." + highest);
    }

    @Test
    void entitiesMoveUnderGpuPhysicsOnceTheMinimumIsMet() {
        for (int i = 1; i < 15; i++) console.apply("summon " + i + " 150 0 0.5 0 0");
        console.apply("tick");
        assertTrue(console.apply("entities").contains("#3 pos 3.000 150.000 0.000 vel 0.500 0.000"), "player and 14: CPU path");
        console.apply("summon 15 150 0 0.5 0 0");
        console.apply("tick");
        String moved = console.apply("entities");
        assertTrue(moved.contains("#3 pos 3.500 149.9") && moved.contains("vel 0.455 -0.0"), moved);
    }

    @Test
    void aWireSetAtPower15IsRecomputedOnTheNextTick() {
        console.apply("setblock 3 100 3 redstone_wire 15");
        assertEquals("redstone_wire[power=15]", console.apply("block 3 100 3"));
        console.apply("tick");
        assertEquals("redstone_wire[power=0]", console.apply("block 3 100 3"));
    }

    @Test
    void wheatNearAPlayerGrowsOverTicks() {
        for (int i = 0; i < 256; i++) console.apply("setblock " + (i & 15) + " 200 " + (i >> 4) + " wheat");
        console.apply("tick 60");
        int grown = 0;
        for (int i = 0; i < 256; i++) {
            if (!console.apply("block " + (i & 15) + " 200 " + (i >> 4)).equals("wheat[age=0]")) grown++;
        }
        assertTrue(grown > 0, "grown wheat");
    }

    @Test
    void pathfindingRequestsCompleteAtTheNextTick() throws Exception {
        @SuppressWarnings("unchecked")
        Supplier<CompletableFuture<Boolean>> probe = (Supplier<CompletableFuture<Boolean>>)
                Main.serverClassLoader().loadClass(PathProbe.class.getName()).getConstructor().newInstance();
        CompletableFuture<Boolean> path = probe.get();
        assertFalse(path.isDone());
        console.apply("tick");
        assertTrue(path.getNow(false), "path found at the tick");
    }

    /** Runs inside the server's class loader: sets a pathfinding pipeline and queues one request. */
    public static class PathProbe implements Supplier<CompletableFuture<Boolean>> {
        @Override
        public CompletableFuture<Boolean> get() {
            byte[] nav = new byte[5 * 3 * 5];
            for (int i = 25; i < nav.length; i++) nav[i] = 1;
            ComputePipeline<PathfindingTask.PathRequest, PathfindingTask.PathResult> pipeline = new ComputePipeline<>(
                    requests -> new PathfindingTask(GPUEngine.getInstance()).executeSync(
                            new PathfindingTask.Input(requests, nav, 5, 3, 5, 0, 0, 0)).results, 1);
            PathfindingHelper.setPipeline(pipeline);
            return pipeline.enqueue(new PathfindingTask.PathRequest(0, 1, 0, 4, 1, 4, 0, 1f)).thenApply(r -> r.success);
        }
    }
}
