// Stand-in of the game's ServerChunkManager (not the real game): the loaded chunks. Its own
// tickChunks does nothing.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_3215 {
    private final class_3218 field_13945;
    private final Map<Long, class_2818> loaded = new HashMap<>();

    public class_3215(class_3218 world) {
        this.field_13945 = world;
    }

    public void tickChunks() {
    }

    private static long key(int chunkX, int chunkZ) { return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL); }

    public class_2818 method_21730(int chunkX, int chunkZ) { return loaded.get(key(chunkX, chunkZ)); }

    public void loadChunk(class_2818 chunk) {
        loaded.put(key(chunk.method_12004().field_9181, chunk.method_12004().field_9180), chunk);
    }
}
