// Stand-in of the game's NoiseChunkGenerator (not the real game): made for one key of noise settings
// (the overworld's unless given); its own terrain is a flat world of bedrock, stone up to y 59, dirt,
// and grass at y 63.
package net.minecraft;

import java.util.concurrent.CompletableFuture;

public class class_3754 extends class_2794 {
    private final class_5321<class_5284> settings;

    public class_3754() { this(class_5284.field_26355); }

    public class_3754(class_5321<class_5284> settings) { this.settings = settings; }

    public boolean method_28548(class_5321<class_5284> settings) { return this.settings == settings; }

    public CompletableFuture<class_2791> populateNoise(class_6748 blender, class_7138 noiseConfig,
            class_5138 structureAccessor, class_2791 chunk) {
        int bottom = chunk.method_31607();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int y = bottom; y <= 63; y++) {
                    class_2248 block = y == bottom ? class_2246.field_9987
                            : y < 60 ? class_2246.field_10340 : y < 63 ? class_2246.field_10566 : class_2246.field_10219;
                    chunk.setBlockState(new class_2338(x, y, z), block.method_9564());
                }
            }
        }
        return CompletableFuture.completedFuture(chunk);
    }
}
