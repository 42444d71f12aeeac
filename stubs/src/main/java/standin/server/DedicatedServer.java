// Stand-in dedicated game server (not the real game): loaded by the stand-in launcher inside the
// transforming class loader. Calls the mods' server entrypoints, holds one world, and runs console
// commands: gen, block, setblock, summon, player, entities, tick, stop.
package standin.server;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2457;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3754;
import net.minecraft.class_5138;
import net.minecraft.class_6748;
import net.minecraft.class_7138;
import net.minecraft.class_9904;

import standin.launch.Main;

public class DedicatedServer implements Function<String, String> {

    private static final int BOTTOM_Y = -64, HEIGHT = 384, SIMULATION_DISTANCE = 10;

    private final class_3218 world;
    private final class_3754 generator = new class_3754();
    private final class_7138 noiseConfig;
    private boolean stopped;

    public DedicatedServer(long seed) throws Exception {
        // Only the mods' server entrypoints run here, whereas Fabric runs every mod's main
        // entrypoints before the server ones.
        for (JsonObject mod : Main.modMetadata(getClass().getClassLoader())) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has("server")) continue;
            for (JsonElement entry : entrypoints.getAsJsonArray("server")) {
                Class<?> type = Class.forName(entry.getAsString(), true, getClass().getClassLoader());
                ((DedicatedServerModInitializer) type.getConstructor().newInstance()).onInitializeServer();
            }
        }
        world = new class_3218(seed, SIMULATION_DISTANCE);
        noiseConfig = new class_7138(seed);
    }

    @Override
    public String apply(String line) {
        String[] a = line.trim().split("\\s+");
        try {
            switch (a[0]) {
                case "gen": return gen(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
                case "block": return world.method_8320(pos(a, 1)).toString();
                case "setblock": return setBlock(pos(a, 1), a[4], a.length > 5 ? Integer.parseInt(a[5]) : null);
                case "summon": return summon(new class_1297(d(a, 1), d(a, 2), d(a, 3)), a);
                case "player": return summon(new class_3222(d(a, 1), d(a, 2), d(a, 3)), a);
                case "entities": return entities();
                case "tick": return tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
                case "stop": return stop();
                default: return "Unknown command: " + a[0];
            }
        } catch (RuntimeException e) {
            return "Error: " + e;
        }
    }

    private static double d(String[] a, int i) { return Double.parseDouble(a[i]); }

    private static class_2338 pos(String[] a, int i) {
        return new class_2338(Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]), Integer.parseInt(a[i + 2]));
    }

    /** Generates a chunk as the game does: noise, then features, with the chunk already in the world. */
    private String gen(int chunkX, int chunkZ) {
        class_2818 chunk = new class_2818(new class_1923(chunkX, chunkZ), BOTTOM_Y, HEIGHT);
        generator.populateNoise(new class_6748(), noiseConfig, new class_5138(), chunk).join();
        // In the game, features are placed on a proto chunk through a chunk region before that
        // chunk becomes a loaded world chunk, but here the chunk is loaded first and the world
        // itself is handed to the feature step.
        world.method_14178().loadChunk(chunk);
        generator.generateFeatures(world, chunk, new class_5138());
        Map<String, Integer> counts = new TreeMap<>();
        for (int y = BOTTOM_Y; y < BOTTOM_Y + HEIGHT; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    counts.merge(chunk.method_8320(new class_2338(x, y, z)).method_26204().getName(), 1, Integer::sum);
                }
            }
        }
        return "Chunk " + chunkX + " " + chunkZ + ": " + counts;
    }

    private String setBlock(class_2338 pos, String name, Integer value) {
        class_2248 block = class_2246.byName(name);
        if (block == null) return "Unknown block: " + name;
        class_2680 state = block.method_9564();
        if (value != null) {
            if (block.getProperty() == null) return name + " has no value";
            state = state.method_11657(block.getProperty(), value);
        }
        if (!world.method_8652(pos, state, 3)) return "Chunk not loaded at " + pos;
        // A wire placed or changed gets the neighbour update the game would send it.
        if (block instanceof class_2457 wire) wire.update(world, pos, state, new class_9904(), true);
        return "Set " + pos + " to " + world.method_8320(pos);
    }

    private String summon(class_1297 entity, String[] a) {
        if (a.length > 6) entity.method_18800(d(a, 4), d(a, 5), d(a, 6));
        world.addEntity(entity);
        return "Summoned " + (entity instanceof class_3222 ? "player" : "entity") + " at " + a[1] + " " + a[2] + " " + a[3];
    }

    private String entities() {
        StringBuilder out = new StringBuilder();
        int i = 0;
        for (class_1297 e : world.method_27909()) {
            out.append(String.format("#%d pos %.3f %.3f %.3f vel %.3f %.3f %.3f%n", i++, e.method_23317(), e.method_23318(),
                    e.method_23321(), e.method_18798().field_1352, e.method_18798().field_1351, e.method_18798().field_1350));
        }
        return out.append(i).append(" entities").toString();
    }

    private String tick(int n) {
        for (int i = 0; i < n; i++) {
            // The game's world tick drives its chunk manager itself and gets a time-limited
            // keep-ticking check, but here the check is always true and chunks are ticked by a
            // separate call after the world.
            world.tick(() -> true);
            world.method_14178().tickChunks();
        }
        return "Ticked " + n;
    }

    private String stop() {
        if (stopped) return "Stopped";
        stopped = true;
        // Only the stopping event fires here, and only once, whereas Fabric's server lifecycle
        // also fires starting and started events on launch and a stopped event after shutdown.
        for (ServerLifecycleEvents.ServerStopping listener : ServerLifecycleEvents.SERVER_STOPPING.listeners()) {
            listener.onServerStopping(this);
        }
        return "Stopped";
    }
}
