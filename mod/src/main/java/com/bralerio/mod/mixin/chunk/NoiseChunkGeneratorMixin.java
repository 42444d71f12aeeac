package com.bralerio.mod.mixin.chunk;

import com.bralerio.core.GPUEngine;
import com.bralerio.mod.GPUConfig;
import com.bralerio.mod.BraleRio;
import com.bralerio.mod.task.ChunkGenTask;
import com.bralerio.mod.util.BlockStateRegistry;

import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_2826;
import net.minecraft.class_2960;
import net.minecraft.class_3754;
import net.minecraft.class_5138;
import net.minecraft.class_5284;
import net.minecraft.class_6748;
import net.minecraft.class_7138;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 区块生成 Mixin — 通过 GPU 并行生成噪声地形。
 *
 * 拦截 NoiseChunkGenerator 的 populateNoise 方法，
 * 将地形噪声计算任务提交给 GPU 并行执行。
 *
 * 工作流程:
 *   1. 检测 GPU 是否可用
 *   2. 收集待生成的区块坐标(Java端)
 *   3. 提交到 ChunkGenTask (GPU并行计算噪声)
 *   4. 将GPU返回的高度图数据写入Minecraft的Chunk对象
 *   5. 用方块生成规则填充地形
 */
@Mixin(class_3754.class)
public abstract class NoiseChunkGeneratorMixin {

    private static final Logger LOGGER = Logger.getLogger("BraleRio");

    // 本线程正在走 CPU 回退时为 true，回退调用原方法时不再拦截
    private static final ThreadLocal<Boolean> CPU_FALLBACK = ThreadLocal.withInitial(() -> false);

    @Inject(method = "populateNoise", at = @At("HEAD"), cancellable = true)
    private void gpuPopulateNoise(
            class_6748 blender,
            class_7138 noiseConfig,
            class_5138 structureAccessor,
            class_2791 chunk,
            CallbackInfoReturnable<CompletableFuture<class_2791>> cir) {

        // 当 GPU 不可用或配置禁用时，走原始 CPU 路径
        if (!BraleRio.isGPUReady() || !GPUConfig.getInstance().chunkGenEnabled || CPU_FALLBACK.get()) return;
        // 高度图的分层（草、水、基岩底）是主世界的：下界、末地等其他设置的区块走原始 CPU 路径
        if (!((class_3754) (Object) this).method_28548(class_5284.field_26355)) return;

        GPUEngine engine = GPUEngine.getInstance();

        try {
            // 获取世界种子：每次从本世界的 noiseConfig 取，另一个种子的世界得到它自己的地形
            long worldSeed = noiseConfig.method_41560(class_2960.method_60656("terrain"))
                    .method_38418(0, 0, 0).method_43055();

            int chunkX = chunk.method_12004().field_9181;
            int chunkZ = chunk.method_12004().field_9180;
            int minY = chunk.method_31607();
            // maxY is exclusive: bottom Y plus the world height.
            int maxY = chunk.method_31607() + chunk.method_31605();
            // The overworld's sea level: only overworld chunks get this far.
            int seaLevel = 63;

            // 创建 GPU 区块生成任务
            ChunkGenTask task = new ChunkGenTask(engine);

            ChunkGenTask.Input input = new ChunkGenTask.Input(
                    new int[]{chunkX}, new int[]{chunkZ},
                    worldSeed, seaLevel,
                    minY, maxY
            );

            // 异步提交到 GPU
            CompletableFuture<class_2791> future = task.submit(input)
                    .thenApply(output -> {
                        applyHeightmap(chunk, output.heightmap, minY, maxY, seaLevel);
                        return CompletableFuture.completedFuture(chunk);
                    })
                    .exceptionally(e -> {
                        // A failure inside the future runs the original method's CPU logic here.
                        LOGGER.warning("[BraleRio] Chunk gen GPU failed, falling back to CPU: " + e.getMessage());
                        CPU_FALLBACK.set(true);
                        try {
                            return ((class_3754) (Object) this).populateNoise(blender, noiseConfig, structureAccessor, chunk);
                        } finally {
                            CPU_FALLBACK.set(false);
                        }
                    })
                    .thenCompose(f -> f);

            // Setting a return value cancels the original populateNoise, so from here on the chunk
            // is filled by applyHeightmap, or by the fallback above when the GPU task fails.
            cir.setReturnValue(future);
        } catch (Exception e) {
            // Reached when the failure happens before setReturnValue; a failure inside the future
            // takes the fallback above.
            LOGGER.warning("[BraleRio] Chunk gen GPU failed, falling back to CPU: " + e.getMessage());
            // 让原方法的 CPU 逻辑继续执行
        }
    }

    /**
     * 将 GPU 计算的高度图转换为 Minecraft 方块放置。
     * 简化实现：按高度放置基岩/石头/深板岩/泥土/草方块/水/空气。
     */
    private void applyHeightmap(class_2791 chunk, int[] heightmap, int minY, int maxY, int seaLevel) {
        // 确保方块状态注册表已初始化
        BlockStateRegistry.getInstance();

        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // The heightmap is 16×16 in row-major order by z, so column (x=3, z=2) is read
                // from index 35.
                int surfaceHeight = heightmap[z * 16 + x];

                for (int y = minY; y < maxY; y++) {
                    // 获取 section
                    int sectionIdx = chunk.method_31602(y);
                    class_2826 section = chunk.method_38259(sectionIdx);

                    // 根据高度决定方块
                    class_2680 state;
                    if (y == minY) {
                        // 底部基岩
                        state = class_2246.field_9987.method_9564();
                    } else if (y < minY + 5) {
                        // 下部基岩过渡
                        int bedrockChance = (x * 31 + z * 17 + y * 13) & 0x7;
                        state = bedrockChance < (minY + 5 - y)
                                ? class_2246.field_9987.method_9564()
                                : (y < 0 ? class_2246.field_28888.method_9564()
                                        : class_2246.field_10340.method_9564());
                    } else if (y < surfaceHeight - 3) {
                        // 深层石头/深板岩
                        state = (y < 0)
                                ? class_2246.field_28888.method_9564()
                                : class_2246.field_10340.method_9564();
                    } else if (y < surfaceHeight) {
                        // 浅层泥土
                        state = class_2246.field_10566.method_9564();
                    } else if (y == surfaceHeight) {
                        // 地表块
                        state = surfaceHeight >= seaLevel
                                ? class_2246.field_10219.method_9564()  // 草方块
                                : class_2246.field_10566.method_9564();  // 泥土
                    } else if (y <= seaLevel) {
                        // 海平面以下 - 水
                        state = class_2246.field_10382.method_9564();
                    } else {
                        // 空气
                        state = class_2246.field_10124.method_9564();
                    }

                    // y & 0xF gives the position inside the 16-block section, and it works for
                    // negative y too. For example, -1 maps to 15.
                    section.method_16675(x, y & 0xF, z, state);
                }
            }
        }
    }
}
