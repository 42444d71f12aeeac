package com.bralerio.mod.util;

import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_2826;

/**
 * Serializes chunk block data into byte arrays suitable for GPU transfer.
 * Converts BlockState data into compact 1-byte-per-voxel representations.
 */
public class ChunkDataSerializer {

    private final BlockStateRegistry registry;

    public ChunkDataSerializer() {
        this.registry = BlockStateRegistry.getInstance();
    }

    /**
     * Extract opacity data from a chunk section range.
     * Returns a 16×(maxY-minY)×16 array of opacity values (0-15).
     */
    public byte[] extractOpacity(class_2791 chunk, int minY, int maxY) {
        int height = maxY - minY;
        // Layout is y-major, then z, then x, with 256 bytes per layer. For example, minY=0, y=2,
        // z=3, x=4 gives index 564.
        byte[] opacity = new byte[16 * height * 16];

        for (int y = minY; y < maxY; y++) {
            // Each y looks up its own section; the local y is y & 15, which assumes 16-high
            // sections.
            int sectionIdx = chunk.method_31602(y);
            class_2826 section = chunk.method_38259(sectionIdx);

            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    class_2680 state = section.method_12254(x, y & 15, z);
                    int idx = ((y - minY) * 16 + z) * 16 + x;
                    int gpuId = registry.getGPUId(state);
                    opacity[idx] = registry.getOpacityTable()[gpuId];
                }
            }
        }

        return opacity;
    }

    /**
     * Extract light emission data from a chunk.
     * Returns a 16×(maxY-minY)×16 array of emission values (0-15).
     */
    public byte[] extractLightEmission(class_2791 chunk, int minY, int maxY) {
        int height = maxY - minY;
        byte[] emission = new byte[16 * height * 16];

        for (int y = minY; y < maxY; y++) {
            int sectionIdx = chunk.method_31602(y);
            class_2826 section = chunk.method_38259(sectionIdx);

            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    class_2680 state = section.method_12254(x, y & 15, z);
                    int idx = ((y - minY) * 16 + z) * 16 + x;
                    int gpuId = registry.getGPUId(state);
                    emission[idx] = registry.getLightEmissionTable()[gpuId];
                }
            }
        }

        return emission;
    }

    /**
     * Extract blast resistance for TNT simulation.
     * Returns a (2*radius+1)^3 array of blast resistance values (0-255).
     */
    public byte[] extractBlastResistance(class_2791 chunk, int cx, int cy, int cz, int radius) {
        // Radius 2 gives a 5×5×5 cube of 125 bytes, indexed by dy, then dz, then dx.
        int size = 2 * radius + 1;
        byte[] resistance = new byte[size * size * size];

        for (int dy = -radius; dy <= radius; dy++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    int x = cx + dx;
                    int y = cy + dy;
                    int z = cz + dz;
                    int idx = ((dy + radius) * size + (dz + radius)) * size + (dx + radius);

                    // Bounds check
                    if (y < chunk.method_31607() || y >= chunk.method_31607() + chunk.method_31605() ||
                            x < 0 || x >= 16 || z < 0 || z >= 16) {
                        resistance[idx] = 0; // Outside chunk = air
                        continue;
                    }

                    int sectionIdx = chunk.method_31602(y);
                    class_2826 section = chunk.method_38259(sectionIdx);
                    class_2680 state = section.method_12254(x, y & 15, z);
                    int gpuId = registry.getGPUId(state);
                    resistance[idx] = registry.getBlastResistanceTable()[gpuId];
                }
            }
        }

        return resistance;
    }

    /**
     * Extract navigability data for pathfinding.
     * Returns a 16×(maxY-minY)×16 array of passability flags (0=impassable, 1=passable).
     */
    public byte[] extractNavigability(class_2791 chunk, int minY, int maxY) {
        int height = maxY - minY;
        byte[] nav = new byte[16 * height * 16];

        for (int y = minY; y < maxY; y++) {
            int sectionIdx = chunk.method_31602(y);
            class_2826 section = chunk.method_38259(sectionIdx);

            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    class_2680 state = section.method_12254(x, y & 15, z);
                    int idx = ((y - minY) * 16 + z) * 16 + x;
                    int gpuId = registry.getGPUId(state);
                    nav[idx] = registry.getPassabilityTable()[gpuId];
                }
            }
        }

        return nav;
    }

    /**
     * Apply GPU-computed block state changes back to a chunk.
     * Negative IDs leave the block unchanged.
     */
    public void applyBlockStates(class_2791 chunk, int[] gpuBlockStates,
                                 int minY, int maxY) {
        // The caller must pass an array of at least 256*(maxY-minY) entries.
        for (int y = minY; y < maxY; y++) {
            int sectionIdx = chunk.method_31602(y);
            class_2826 section = chunk.method_38259(sectionIdx);

            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    int idx = ((y - minY) * 16 + z) * 16 + x;
                    int gpuId = gpuBlockStates[idx];
                    if (gpuId >= 0) {
                        class_2680 state = registry.getBlockState(gpuId);
                        // Writes go straight to the section, so no world update or neighbor
                        // notification happens from here.
                        section.method_16675(x, y & 15, z, state);
                    }
                }
            }
        }
    }
}
