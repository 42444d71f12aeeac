/*
 * Caches blended temperature and humidity grids per region in a static map shared by all threads.
 * precomputeBlend runs a BiomeBlendTask synchronously, stores its output under a key packed from
 * the region coordinates, and prunes old entries. The two getters read one cell from that cache
 * and compute nothing themselves, so a region has values only after precomputeBlend has succeeded
 * for it.
 */
package com.bralerio.mod.mixin.biome;

import com.bralerio.core.GPUEngine;
import com.bralerio.mod.GPUConfig;
import com.bralerio.mod.BraleRio;
import com.bralerio.mod.task.BiomeBlendTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.minecraft.class_4543;

import org.spongepowered.asm.mixin.Mixin;

/**
 * 生物群系混合 Mixin — 通过 GPU 计算温度/湿度混合。
 *
 * 工作原理:
 *   1. 同步提交温度/湿度网格到 GPU 进行混合
 *   2. 按区域坐标缓存混合结果，后续查询直接读取
 */
@Mixin(class_4543.class)
public abstract class BiomeAccessMixin {

    private static final Logger LOGGER = Logger.getLogger("BraleRio");

    // 缓存已混合的区域数据
    private static final Map<Long, BlendedBiomeData> blendCache = new ConcurrentHashMap<>();

    /**
     * Keeps the task's output arrays as given, without copying them, plus the creation time that
     * pruning compares against.
     */
    private static class BlendedBiomeData {
        final float[] temperature;
        final float[] humidity;
        final long timestamp;

        BlendedBiomeData(float[] temperature, float[] humidity) {
            this.temperature = temperature;
            this.humidity = humidity;
            this.timestamp = System.currentTimeMillis();
        }
    }

    /**
     * GPU 生物群系混合辅助方法。
     * 预计算当前区域的温湿度混合数据。
     */
    public static void precomputeBlend(int regionX, int regionZ,
                                        float[] temperatures, float[] humidity,
                                        int[] biomeIds, int gridWidth, int gridHeight) {
        // When the GPU or the biome-blend flag is off, the cache is left unchanged, so the getters
        // keep returning NaN or an earlier entry.
        if (!BraleRio.isGPUReady() || !GPUConfig.getInstance().biomeBlendEnabled) return;

        try {
            GPUEngine engine = GPUEngine.getInstance();
            BiomeBlendTask task = new BiomeBlendTask(engine);

            BiomeBlendTask.Input input = new BiomeBlendTask.Input(
                    temperatures, humidity, biomeIds,
                    gridWidth, gridHeight, 7
            );

            // Blocks the calling thread until the blend result is back.
            BiomeBlendTask.Output output = task.executeSync(input);

            // 缓存结果
            long key = ((long) regionX << 32) | (regionZ & 0xFFFFFFFFL);
            // The key puts X in the high 32 bits and Z, masked to unsigned, in the low 32 bits.
            // For X=1 and Z=-1 it is 0x00000001FFFFFFFF; without the mask, Z's sign extension
            // would overwrite X. A region computed twice replaces its entry with a new timestamp.
            blendCache.put(key, new BlendedBiomeData(output.blendedTemperature, output.blendedHumidity));

            // 清理过期缓存
            if (blendCache.size() > 256) {
                long cutoff = System.currentTimeMillis() - 60000;
                blendCache.entrySet().removeIf(e -> e.getValue().timestamp < cutoff);
            }
        } catch (Exception e) {
            // Any failure is logged at fine level, and no entry is written.
            LOGGER.fine("[BraleRio] Biome blend GPU failed: " + e.getMessage());
        }
    }

    /**
     * 获取区域的混合温度值。
     *
     * @return 混合温度，若无缓存则返回 NaN
     */
    public static float getBlendedTemperature(int regionX, int regionZ, int localIdx) {
        // Must pack the key exactly as precomputeBlend does, or lookups will miss.
        long key = ((long) regionX << 32) | (regionZ & 0xFFFFFFFFL);
        BlendedBiomeData data = blendCache.get(key);
        if (data != null && localIdx < data.temperature.length) {
            return data.temperature[localIdx];
        }
        // NaN marks a miss. Callers need Float.isNaN to detect it, because NaN compares unequal
        // even to itself.
        return Float.NaN;
    }

    /**
     * 获取区域的混合湿度值。
     *
     * @return 混合湿度，若无缓存则返回 NaN
     */
    public static float getBlendedHumidity(int regionX, int regionZ, int localIdx) {
        long key = ((long) regionX << 32) | (regionZ & 0xFFFFFFFFL);
        BlendedBiomeData data = blendCache.get(key);
        if (data != null && localIdx < data.humidity.length) {
            return data.humidity[localIdx];
        }
        return Float.NaN;
    }
}
