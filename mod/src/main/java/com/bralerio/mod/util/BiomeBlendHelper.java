package com.bralerio.mod.util;

import com.bralerio.core.GPUEngine;
import com.bralerio.mod.GPUConfig;
import com.bralerio.mod.BraleRio;
import com.bralerio.mod.task.BiomeBlendTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Helper for biome blend operations.
 * Pre-computes blended biome data per region.
 */
public class BiomeBlendHelper {

    private static final Logger LOGGER = Logger.getLogger("BraleRio");

    // Pre-computed blend cache: regionKey -> blended data
    private static final Map<Long, BlendedBiomeData> blendCache = new ConcurrentHashMap<>();

    /** Blended biome data for a region */
    private static class BlendedBiomeData {
        final float[] temperature;  // Blended temperature per position
        final float[] humidity;      // Blended humidity per position
        final long timestamp;

        BlendedBiomeData(float[] temperature, float[] humidity) {
            this.temperature = temperature;
            this.humidity = humidity;
            this.timestamp = System.currentTimeMillis();
        }
    }

    /**
     * Pre-compute blended biome data for an entire region.
     */
    public static void precomputeBlend(int regionX, int regionZ,
                                       float[] temperatures, float[] humidity,
                                       int[] biomeIds, int gridWidth, int gridHeight) {
        if (!BraleRio.isGPUReady() || !GPUConfig.getInstance().biomeBlendEnabled) return;

        try {
            GPUEngine engine = GPUEngine.getInstance();
            BiomeBlendTask task = new BiomeBlendTask(engine);

            BiomeBlendTask.Input input = new BiomeBlendTask.Input(
                    temperatures, humidity, biomeIds, gridWidth, gridHeight, 7);
            BiomeBlendTask.Output output = task.executeSync(input);

            // Region X fills the high 32 bits and region Z the low 32; masking Z stops a negative
            // value from sign-extending over X. For example, (1, -1) packs to 0x00000001FFFFFFFF.
            long key = ((long) regionX << 32) | (regionZ & 0xFFFFFFFFL);
            blendCache.put(key, new BlendedBiomeData(
                    output.blendedTemperature, output.blendedHumidity));

            // Once more than 256 regions are cached, drop entries older than 60 seconds
            if (blendCache.size() > 256) {
                long cutoff = System.currentTimeMillis() - 60_000;
                blendCache.entrySet().removeIf(e -> e.getValue().timestamp < cutoff);
            }
        } catch (Exception e) {
            // Any failure leaves the cache unchanged, so lookups for this region keep returning
            // NaN.
            LOGGER.fine("[BraleRio] Biome blend GPU failed: " + e.getMessage());
        }
    }

    /** Get pre-computed blended temperature for a position */
    public static float getBlendedTemperature(int regionX, int regionZ, int localIdx) {
        long key = ((long) regionX << 32) | (regionZ & 0xFFFFFFFFL);
        BlendedBiomeData data = blendCache.get(key);
        // A negative localIdx is not guarded and will throw instead of returning NaN.
        if (data != null && localIdx < data.temperature.length) {
            return data.temperature[localIdx];
        }
        // NaN tells the caller there is no cached value for this position, so it must be checked
        // with Float.isNaN, not ==.
        return Float.NaN; // Not pre-computed
    }

    /** Get pre-computed blended humidity for a position */
    public static float getBlendedHumidity(int regionX, int regionZ, int localIdx) {
        long key = ((long) regionX << 32) | (regionZ & 0xFFFFFFFFL);
        BlendedBiomeData data = blendCache.get(key);
        if (data != null && localIdx < data.humidity.length) {
            return data.humidity[localIdx];
        }
        return Float.NaN;
    }
}
