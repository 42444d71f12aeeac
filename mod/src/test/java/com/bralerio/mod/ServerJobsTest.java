/*
 * Drives the mod's hooked jobs end to end through Main.start, which returns a console function
 * taking text commands and returning text replies. Setup writes a config turning redstone on,
 * starts the server, generates chunks 0 0 and 1 0, and places a player at 8 200 8. Every test
 * shares that one server, so summoned entities and placed blocks persist from test to test. Tests
 * needing the server's own classes build a probe in the server class loader and call it through a
 * java.util.function interface.
 */
package com.bralerio.mod;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.LongFunction;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.bralerio.core.ComputePipeline;
import com.bralerio.core.GPUEngine;
import com.bralerio.core.KernelManager;
import com.bralerio.mod.task.PathfindingTask;
import com.bralerio.mod.util.PathfindingHelper;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2818;
import net.minecraft.class_3754;
import net.minecraft.class_5138;
import net.minecraft.class_5284;
import net.minecraft.class_6748;
import net.minecraft.class_7138;

import standin.launch.Main;

/** The mod's hooked jobs, driven from the stand-in server's console with the mixins applied. */
class ServerJobsTest {

    /**
     * Set once in start; each call sends one command line and returns the server's reply as text.
     */
    private static Function<String, String> console;

    @BeforeAll
    static void start() throws Exception {
        // The config must exist before Main.start reads it; redstone is switched on here for the
        // wire tests, since the written default is off.
        Files.createDirectories(Path.of("config"));
        Files.writeString(Path.of("config", "bralerio.properties"), "redstone.enabled=true\n");
        console = Main.start(42);
        console.apply("gen 0 0");
        console.apply("gen 1 0");
        // The player near chunk 0 0 is what the wheat test counts on for crops "near a player".
        console.apply("player 8 200 8");
    }

    /** A probe class made inside the server's class loader, so that it sees the server's own classes. */
    @SuppressWarnings("unchecked")
    private static <T> T probe(Class<?> type) throws Exception {
        // The class is looked up by name in the server loader rather than used as given, so the
        // new instance links against the server's classes. The caller casts it to an interface
        // type both sides see.
        return (T) Main.serverClassLoader().loadClass(type.getName()).getConstructor().newInstance();
    }

    /**
     * Scans down from 319 and returns the highest y down to -63 whose block is not air, or -64
     * when every block checked is air.
     */
    private static int surface(int x, int z) {
        for (int y = 319; y > -64; y--) {
            if (!console.apply("block " + x + " " + y + " " + z).equals("air")) return y;
        }
        return -64;
    }

    @Test
    void terrainIsHillyWithWaterUpToSeaLevelAndOres() {
        String chunk = console.apply("gen 2 0");
        // Each key is matched as a substring of the gen reply's counts; "_ore=" matches any ore
        // kind.
        for (String kind : List.of("bedrock=", "stone=", "deepslate=", "dirt=", "grass_block=", "_ore=")) {
            assertTrue(chunk.contains(kind), kind + " in " + chunk);
        }
        int lowest = Integer.MAX_VALUE, highest = Integer.MIN_VALUE;
        // Samples every third column, x 0 to 45, across chunks 0 to 2 along row z 5.
        for (int x = 0; x < 48; x += 3) {
            int y = surface(x, 5);
            lowest = Math.min(lowest, y);
            highest = Math.max(highest, y);
            // A surface below sea level 63 must have water at y 63. Otherwise the surface block
            // itself must be grass; for example, a surface at y 58 checks y 63 for water.
            String expected = y < 63 ? "water" : "grass_block";
            assertEquals(expected, console.apply("block " + x + " " + Math.max(y, 63) + " 5"), "column " + x);
        }
        assertTrue(highest - lowest >= 3, "hills: " + lowest + ".." + highest);
    }

    @Test
    void aWorldWithAnotherSeedGetsTerrainOfItsOwn() throws Exception {
        // The probe returns the 256 surface heights of chunk 0 0 as text, so seed 42 twice must
        // match while seeds 42 and 43 must differ.
        LongFunction<String> heights = probe(SeedProbe.class);
        String seed42 = heights.apply(42);
        assertEquals(seed42, heights.apply(42));
        assertNotEquals(seed42, heights.apply(43));
    }

    @Test
    void netherChunksAreLeftToTheCpu() throws Exception {
        Supplier<String> nether = probe(NetherProbe.class);
        // The probe reads the block at 0 -10 0 from a chunk made with the class_5284.field_26357
        // settings.
        assertEquals("stone", nether.get(), "the stand-in's own terrain, not the GPU's deepslate");
    }

    @Test
    void aTerrainTaskFailingOnTheGpuFallsBackToTheCpu() throws Exception {
        // Applying null removes the heightmap kernel and returns it, so GPU terrain cannot run
        // until it is put back.
        UnaryOperator<Object> heightmapKernel = probe(KernelSwap.class);
        Object kernel = heightmapKernel.apply(null);
        try {
            // The fallback gives flat terrain: 256 grass is one 16 by 16 layer and 768 dirt is
            // three. Chunk 5 5 has not been generated before, so it comes out freshly.
            String flat = console.apply("gen 5 5");
            assertTrue(flat.contains("grass_block=256,") && flat.contains("dirt=768,"), flat);
        } finally {
            // Restoring the kernel in finally keeps later tests on the GPU path even when the
            // assertion fails.
            heightmapKernel.apply(kernel);
        }
    }

    @Test
    void entitiesMoveUnderGpuPhysicsOnceTheMinimumIsMet() {
        // Summons 14 entities, entity i at x = i with velocity 0.5 along x. With the player that
        // makes 15, one below the minimum of 16 that the default config writes.
        for (int i = 1; i < 15; i++) console.apply("summon " + i + " 150 0 0.5 0 0");
        console.apply("tick");
        // On the CPU path entity #3 still shows its summon position and its unchanged 0.5
        // velocity.
        assertTrue(console.apply("entities").contains("#3 pos 3.000 150.000 0.000 vel 0.500 0.000"), "player and 14: CPU path");
        // The 15th summon makes 16 entities with the player, meeting the minimum.
        console.apply("summon 15 150 0 0.5 0 0");
        console.apply("tick");
        String moved = console.apply("entities");
        // The GPU tick moves #3 by 0.5 to x 3.5 and lowers it slightly. The x velocity becomes
        // 0.455, which is 0.5 times 0.91, and the y velocity turns negative.
        assertTrue(moved.contains("#3 pos 3.500 149.9") && moved.contains("vel 0.455 -0.0"), moved);
    }

    @Test
    void aWireSetAtPower15IsRecomputedOnTheNextTick() {
        // A lone wire has no source, so the tick must recompute the set power of 15 down to 0.
        console.apply("setblock 3 100 3 redstone_wire 15");
        assertEquals("redstone_wire[power=15]", console.apply("block 3 100 3"));
        console.apply("tick");
        assertEquals("redstone_wire[power=0]", console.apply("block 3 100 3"));
    }

    @Test
    void wireBesideATorchOrAPoweredBlockKeepsItsPower() {
        // A torch east of the wire at x 5; stone east of the wire at x 9, powered by a torch under it
        for (String block : List.of("6 180 8 redstone_torch", "4 180 8 redstone_wire", "5 180 8 redstone_wire",
                "10 179 8 redstone_torch", "10 180 8 stone", "9 180 8 redstone_wire")) {
            // All six blocks are placed before a single tick, so the recomputation sees both
            // torches and the stone together.
            console.apply("setblock " + block);
        }
        console.apply("tick");
        // The wire at x 5 touches the torch and gets 15. The wire at x 4, one step further on,
        // gets 14, losing one per block.
        assertEquals("redstone_wire[power=15]", console.apply("block 5 180 8"));
        assertEquals("redstone_wire[power=14]", console.apply("block 4 180 8"));
        // The wire at x 9 gets full power from the stone at x 10, which the torch at y 179 below
        // it powers.
        assertEquals("redstone_wire[power=15]", console.apply("block 9 180 8"));
    }

    @Test
    void wheatNearAPlayerGrowsOverTicks() {
        // Fills a 16 by 16 layer at y 200 around the player: i & 15 gives x and i >> 4 gives z.
        for (int i = 0; i < 256; i++) console.apply("setblock " + (i & 15) + " 200 " + (i >> 4) + " wheat");
        // Growth is random, so 60 ticks are run and a single crop past age 0 is enough.
        console.apply("tick 60");
        int grown = 0;
        for (int i = 0; i < 256; i++) {
            if (!console.apply("block " + (i & 15) + " 200 " + (i >> 4)).equals("wheat[age=0]")) grown++;
        }
        assertTrue(grown > 0, "grown wheat");
    }

    @Test
    void pathfindingRequestsCompleteAtTheNextTick() throws Exception {
        Supplier<CompletableFuture<Boolean>> probe = probe(PathProbe.class);
        CompletableFuture<Boolean> path = probe.get();
        // The request stays queued until the server's tick flushes the pipeline.
        assertFalse(path.isDone());
        console.apply("tick");
        // getNow(false) reads the result without blocking, giving false if the future is still
        // pending.
        assertTrue(path.getNow(false), "path found at the tick");
    }

    /** Runs inside the server's class loader: sets a pathfinding pipeline and queues one request. */
    public static class PathProbe implements Supplier<CompletableFuture<Boolean>> {
        @Override
        public CompletableFuture<Boolean> get() {
            // A 5 by 3 by 5 grid of 75 cells: the first 25 stay 0 and the other 50 are set to 1.
            byte[] nav = new byte[5 * 3 * 5];
            for (int i = 25; i < nav.length; i++) nav[i] = 1;
            // The processor runs PathfindingTask synchronously on each batch, with a minimum of 1.
            // It is registered with PathfindingHelper so the server's tick can flush it.
            ComputePipeline<PathfindingTask.PathRequest, PathfindingTask.PathResult> pipeline = new ComputePipeline<>(
                    requests -> new PathfindingTask(GPUEngine.getInstance()).executeSync(
                            new PathfindingTask.Input(requests, nav, 5, 3, 5, 0, 0, 0)).results, 1);
            PathfindingHelper.setPipeline(pipeline);
            // Asks for a path from 0 1 0 to 4 1 4 and maps the future's result to its success
            // flag.
            return pipeline.enqueue(new PathfindingTask.PathRequest(0, 1, 0, 4, 1, 4, 0, 1f)).thenApply(r -> r.success);
        }
    }

    /** Runs inside the server's class loader: the surface heights of chunk 0 0 as another world's generator makes them. */
    public static class SeedProbe implements LongFunction<String> {
        @Override
        public String apply(long seed) {
            // A fresh chunk on each call, with -64 and 384 (320 minus -64), so the heights depend
            // only on the seed passed in.
            class_2818 chunk = new class_2818(new class_1923(0, 0), -64, 384);
            // join waits for the generation future, so the chunk is filled before it is read.
            new class_3754().populateNoise(new class_6748(), new class_7138(seed), new class_5138(), chunk).join();
            StringBuilder heights = new StringBuilder();
            for (int i = 0; i < 256; i++) {
                // For column i, x is i & 15 and z is i >> 4. y counts down from 319 while
                // method_26215 holds, and stops at -64.
                int y = 319;
                while (y > -64 && chunk.method_8320(new class_2338(i & 15, y, i >> 4)).method_26215()) y--;
                heights.append(y).append(' ');
            }
            return heights.toString();
        }
    }

    /** Runs inside the server's class loader: what a Nether generator puts at y -10 of chunk 0 0. */
    public static class NetherProbe implements Supplier<String> {
        @Override
        public String get() {
            class_2818 chunk = new class_2818(new class_1923(0, 0), -64, 384);
            new class_3754(class_5284.field_26357).populateNoise(new class_6748(), new class_7138(42), new class_5138(), chunk).join();
            return chunk.method_8320(new class_2338(0, -10, 0)).toString();
        }
    }

    /** Runs inside the server's class loader: takes the heightmap kernel out of the engine (null in), or puts it back. */
    public static class KernelSwap implements UnaryOperator<Object> {
        @Override
        public Object apply(Object kernel) {
            try {
                // The private kernels map is reached by reflection. field.get returns the
                // manager's own map object, so a remove or put changes what the engine finds.
                Field field = KernelManager.class.getDeclaredField("kernels");
                field.setAccessible(true);
                @SuppressWarnings("unchecked")
                Map<String, Object> kernels = (Map<String, Object>) field.get(GPUEngine.getInstance().getKernelManager());
                // remove returns the kernel for the caller to restore later; put returns the
                // previous value, null after a removal.
                return kernel == null ? kernels.remove("generate_heightmap") : kernels.put("generate_heightmap", kernel);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
