/*
 * Runs structure generation for 48 chunks with made-up heightmaps and checks each placement. Ores,
 * feature types 0 to 7, must lie in their Y_RANGE and below the surface. Types 8 and up must sit
 * one block above a surface of at least 63, with at most one per type per chunk.
 */
package com.bralerio.mod.task;

import com.bralerio.core.GPUEngine;
import com.bralerio.mod.task.StructureGenTask.FeaturePlacement;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.*;

class StructureGenTaskTest {

    /**
     * Indexed by ore feature type. ATTEMPTS is the placement count a chunk gets when every attempt
     * lands below its surface, and Y_RANGE is the ore's inclusive y range.
     */
    static final int[] ATTEMPTS = {20, 10, 4, 7, 2, 8, 1, 16};
    static final int[][] Y_RANGE = {{0, 191}, {-24, 56}, {-64, 32}, {-64, 16}, {-32, 32}, {-64, 15}, {-16, 100}, {-16, 112}};

    @BeforeAll
    static void engine() { assertTrue(GPUEngine.getInstance().initialize()); }

    /** Chunk kind c % 3: 0 surface at 319 everywhere, 1 at -64 everywhere, 2 rising along X from 33 to 93. */
    static int surface(int c, int x) { return c % 3 == 0 ? 319 : c % 3 == 1 ? -64 : 33 + 4 * x; }

    @Test
    void placesOresUnderTheSurfaceAndStructuresOnDryLand() {
        int n = 48;
        int[] cx = new int[n], cz = new int[n], hm = new int[n * 256];
        for (int c = 0; c < n; c++) {
            cx[c] = c - 20;
            cz[c] = 7 - 2 * c;
            // Each chunk has 256 heightmap entries with i % 16 as local x, so a kind-2 chunk rises
            // from 33 at x 0 to 93 at x 15.
            for (int i = 0; i < 256; i++) hm[c * 256 + i] = surface(c, i % 16);
        }
        StructureGenTask.Output out = new StructureGenTask(GPUEngine.getInstance())
                .executeSync(new StructureGenTask.Input(cx, cz, hm, 0x5EED_0000_BEEFL, 63));

        int structures = 0;
        for (int c = 0; c < n; c++) {
            int[] perType = new int[12];
            for (FeaturePlacement p : out.placementsPerChunk[c]) {
                // Chunk origins are cx * 16 and cz * 16. For example, chunk 0 has cx = -20, so its
                // x values run from -320 to -305.
                int x = p.x - cx[c] * 16, z = p.z - cz[c] * 16;
                assertTrue(x >= 0 && x < 16 && z >= 0 && z < 16, "outside chunk " + c);
                int s = surface(c, x);
                if (p.featureType < 8) {
                    int[] r = Y_RANGE[p.featureType];
                    assertTrue(p.y >= r[0] && p.y <= r[1], "ore " + p.featureType + " at y " + p.y);
                    assertTrue(p.y < s, "ore above surface " + s);
                } else {
                    // Only kind-0 columns and kind-2 columns with x of 8 or more (33 + 32 = 65)
                    // reach 63, so structures can appear nowhere else.
                    assertTrue(s >= 63 && p.y == s + 1, "structure at y " + p.y + " over " + s);
                    structures++;
                }
                perType[p.featureType]++;
            }
            for (int f = 0; f < 12; f++) {
                // every attempt is kept under the high surface, none under the bedrock-level one
                if (f < 8 && c % 3 != 2) assertEquals(c % 3 == 0 ? ATTEMPTS[f] : 0, perType[f], "ore " + f + " in chunk " + c);
                if (f >= 8) assertTrue(perType[f] <= 1, "two structures of a type in chunk " + c);
            }
        }
        // 1 in 16 per chunk and type: about 6 of the ~100 tries that fall on dry columns
        assertTrue(structures > 0 && structures < n / 2, structures + " structures in " + n + " chunks");
    }
}
