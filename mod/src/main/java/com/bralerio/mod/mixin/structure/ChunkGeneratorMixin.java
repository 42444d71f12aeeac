/*
 * Before the wrapped feature generation runs, this hook builds a per-column height table for the
 * chunk, asks StructureGenTask synchronously for feature placements for this one chunk, and writes
 * a small ore vein for each placement whose type is below 8. Each vein's size and block offsets
 * come from an integer hash of the placement position, so the same placement always gives the same
 * vein. The injection never cancels, so the wrapped method still runs afterwards. A static counter
 * shared by every instance throttles the performance log. Any exception is caught and logged, so
 * generation goes on.
 */
package com.bralerio.mod.mixin.structure;

import com.bralerio.mod.GPUConfig;
import com.bralerio.mod.BraleRio;

import java.util.List;
import java.util.logging.Logger;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * GPU-accelerated structure/feature generation.
 *
 * Strategy: Precompute structure positions on GPU, then place
 * ore blocks directly using GPU results.
 */
@Mixin(net.minecraft.class_2794.class)
public abstract class ChunkGeneratorMixin {

    private static final Logger LOGGER = Logger.getLogger("BraleRio");
    /**
     * Because it is static, it counts chunks that finished placement across all instances; it is
     * read only to choose which chunks get logged.
     */
    private static int chunkCounter = 0;

    @Inject(method = "generateFeatures", at = @At("HEAD"))
    private void gpuPrecomputeFeatures(
            net.minecraft.class_5281 world,
            net.minecraft.class_2791 chunk,
            net.minecraft.class_5138 structureAccessor,
            CallbackInfo ci) {
        // If the GPU is not ready or the feature is off, it returns at once and leaves generation
        // to the wrapped method alone.
        if (!BraleRio.isGPUReady() || !GPUConfig.getInstance().structureGenEnabled) return;

        try {
            com.bralerio.core.GPUEngine engine = com.bralerio.core.GPUEngine.getInstance();
            com.bralerio.mod.task.StructureGenTask task = new com.bralerio.mod.task.StructureGenTask(engine);

            int chunkX = chunk.method_12004().field_9181;
            int chunkZ = chunk.method_12004().field_9180;

            // Build heightmap
            int[] heightmap = new int[256];
            // Index z * 16 + x covers 256 columns; for example, x = 5 and z = 2 land at index 37.
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    // Scans y downward from method_31607() + method_31605() - 1 to method_31607()
                    // and keeps the first y whose state fails method_26215(); a column where every
                    // state passes keeps 0.
                    for (int y = chunk.method_31607() + chunk.method_31605() - 1; y >= chunk.method_31607(); y--) {
                        if (!chunk.method_8320(new net.minecraft.class_2338(x, y, z)).method_26215()) {
                            heightmap[z * 16 + x] = y;
                            break;
                        }
                    }
                }
            }

            // The single-element coordinate arrays make this a batch of one chunk, which is why
            // the result is read from placementsPerChunk[0].
            com.bralerio.mod.task.StructureGenTask.Input input =
                new com.bralerio.mod.task.StructureGenTask.Input(
                    new int[]{chunkX}, new int[]{chunkZ},
                    heightmap, world.method_8412(), 63
                );

            com.bralerio.mod.task.StructureGenTask.Output output = task.executeSync(input);

            List<com.bralerio.mod.task.StructureGenTask.FeaturePlacement> placements = output.placementsPerChunk[0];

            // Place GPU-computed ore blocks directly into the chunk
            int placedCount = 0;
            for (com.bralerio.mod.task.StructureGenTask.FeaturePlacement placement : placements) {
                // Map feature type to ore block type and place it
                // If feature type is >= 8, it's a structure (village, dungeon, etc.) - skip for now
                if (placement.featureType >= 8) continue;

                // Ore feature: place a vein of blocks around the precomputed position
                // Use a simple hash to vary vein size and shape
                int hash = placement.x * 73856093 ^ placement.y * 19349663 ^ placement.z * 83492791;
                // Masking the sign bit keeps the remainder in 0..5, so sizes run from 3 to 8. For
                // placement (1, 0, 0) the hash is 73856093, and 73856093 % 6 is 5, which gives 8
                // blocks.
                int veinSize = 3 + (hash & 0x7FFFFFFF) % 6; // vein of 3-8 blocks

                for (int i = 0; i < veinSize; i++) {
                    int dx = 0, dy = 0, dz = 0;
                    // Step 0 is always the placement itself. Later steps mix the step index into
                    // the hash and read a different bit window for each axis, so offsets can
                    // repeat and a vein may touch fewer distinct blocks than veinSize.
                    if (i > 0) {
                        int offsetHash = hash ^ (i * 48611);
                        // floorMod stays in 0..2 for a negative offsetHash too, so the offsets
                        // fall in -1..1 around the placement.
                        dx = Math.floorMod(offsetHash, 3) - 1;
                        dy = Math.floorMod(offsetHash >> 4, 3) - 1;
                        dz = Math.floorMod(offsetHash >> 8, 3) - 1;
                    }

                    int bx = placement.x + dx;
                    int by = placement.y + dy;
                    int bz = placement.z + dz;
                    net.minecraft.class_2338 pos = new net.minecraft.class_2338(bx, by, bz);

                    // Only replace stone/deepslate
                    net.minecraft.class_2680 existing = world.method_8320(pos);
                    // Only stone and deepslate are replaced. Air, water, and ore
                    // placed earlier in the vein stay unchanged.
                    if (!existing.method_27852(net.minecraft.class_2246.field_10340) &&
                        !existing.method_27852(net.minecraft.class_2246.field_28888)) {
                        continue;
                    }

                    // The choice is made per block, so for a vein at placement y 0, the dy = -1
                    // blocks land at by = -1 with the useDeepslate variant and the rest get the
                    // other variant.
                    boolean useDeepslate = (by < 0);
                    net.minecraft.class_2680 oreBlock;
                    switch (placement.featureType) {
                        case 0: oreBlock = (useDeepslate ? net.minecraft.class_2246.field_29219 : net.minecraft.class_2246.field_10418).method_9564(); break;
                        case 1: oreBlock = (useDeepslate ? net.minecraft.class_2246.field_29027 : net.minecraft.class_2246.field_10212).method_9564(); break;
                        case 2: oreBlock = (useDeepslate ? net.minecraft.class_2246.field_29026 : net.minecraft.class_2246.field_10571).method_9564(); break;
                        case 3: oreBlock = (useDeepslate ? net.minecraft.class_2246.field_29029 : net.minecraft.class_2246.field_10442).method_9564(); break;
                        case 4: oreBlock = (useDeepslate ? net.minecraft.class_2246.field_29028 : net.minecraft.class_2246.field_10090).method_9564(); break;
                        case 5: oreBlock = (useDeepslate ? net.minecraft.class_2246.field_29030 : net.minecraft.class_2246.field_10080).method_9564(); break;
                        case 6: oreBlock = (useDeepslate ? net.minecraft.class_2246.field_29220 : net.minecraft.class_2246.field_10013).method_9564(); break;
                        case 7: oreBlock = (useDeepslate ? net.minecraft.class_2246.field_29221 : net.minecraft.class_2246.field_27120).method_9564(); break;
                        // Types 0..7 each pick a block; a negative type falls to default and
                        // writes nothing.
                        default: continue;
                    }

                    world.method_8652(pos, oreBlock, 2);
                    // Only actual writes are counted, so skipped blocks and repeated offsets leave
                    // this below the sum of vein sizes.
                    placedCount++;
                }
            }

            chunkCounter++;
            // Logs on every 50th chunk, such as chunk 50, 100 and 150, and only when performance
            // logging is on.
            if (GPUConfig.getInstance().logPerformance && (chunkCounter % 50 == 0)) {
                LOGGER.info("[BraleRio] Placed " + placedCount + " ore blocks from " + placements.size() +
                           " GPU placements for chunk [" + chunkX + ", " + chunkZ + "] (chunk #" + chunkCounter + ")");
            }

        } catch (Exception e) {
            // An exception ends this chunk's placement early. Blocks written before it stay, and
            // only the exception message is logged.
            LOGGER.fine("[BraleRio] Structure gen GPU failed: " + e.getMessage());
        }
    }
}
