package com.bralerio.mod.task;

import com.bralerio.mod.BraleRio;
import com.bralerio.mod.util.BiomeBlendHelper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.*;

class BiomeBlendTaskTest {

    @BeforeAll
    static void engine() {
        // Starting the mod's server side brings up the GPU engine the helper uses.
        new BraleRio().onInitializeServer();
        assertTrue(BraleRio.isGPUReady());
    }

    @Test
    void blendsOnlyNearABiomeBorder() {
        // 32 x 4 grid: biome 1 (warm, dry, temperature rising with y) for x < 16, biome 2 beyond
        int w = 32, h = 4;
        float[] temp = new float[w * h], hum = new float[w * h];
        int[] biome = new int[w * h];
        for (int i = 0; i < w * h; i++) {
            boolean first = i % w < 16;
            biome[i] = first ? 1 : 2;
            // Rows 0..3 of biome 1 give temperatures 0.80 to 0.83, a mean of 0.815.
            temp[i] = first ? 0.8f + 0.01f * (i / w) : 0.2f;
            hum[i] = first ? 0.4f : 0.9f;
        }
        // The results are kept under region -3 5 and read back by index within this grid.
        BiomeBlendHelper.precomputeBlend(-3, 5, temp, hum, biome, w, h);

        for (int y = 0; y < h; y++) {
            // the helper's radius 7 reaches the other biome from x = 9 to 22: cells outside keep their values
            for (int x : new int[]{0, 8, 23, 31}) {
                assertEquals(temp[y * w + x], BiomeBlendHelper.getBlendedTemperature(-3, 5, y * w + x), "temp at " + x);
                assertEquals(hum[y * w + x], BiomeBlendHelper.getBlendedHumidity(-3, 5, y * w + x), "hum at " + x);
            }
            // x = 9 averages columns 2..16 over all 4 rows: 14 of biome 1 (mean temperature 0.815), 1 of biome 2
            assertEquals((14 * 0.815f + 0.2f) / 15, BiomeBlendHelper.getBlendedTemperature(-3, 5, y * w + 9), 1e-5f);
            assertEquals((14 * 0.4f + 0.9f) / 15, BiomeBlendHelper.getBlendedHumidity(-3, 5, y * w + 9), 1e-5f);
        }
        // Region keys are ordered: 5 -3 and -3 6 are regions other than -3 5, so they report NaN.
        assertTrue(Float.isNaN(BiomeBlendHelper.getBlendedTemperature(5, -3, 0)), "region never computed");
        assertTrue(Float.isNaN(BiomeBlendHelper.getBlendedHumidity(-3, 6, 0)), "region never computed");
    }
}
