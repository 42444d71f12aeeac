/*
 * Server-side entry point: loads the shared GPUConfig from the loader's config directory, then
 * initializes the GPUEngine singleton and stores whether that succeeded in a static flag. Other
 * code checks isGPUReady before taking a GPU path, so that flag gates every GPU task. The per-task
 * switches are logged only when the engine came up. A server-stopping listener shuts the engine
 * down.
 */
package com.bralerio.mod;

import com.bralerio.core.GPUEngine;

import java.nio.file.Path;
import java.util.logging.Logger;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;

/**
 * BraleRio 主模组入口 — 服务端 GPU 加速 mod。
 *
 * 将服务端的计算任务卸载到 GPU 执行；GPU 不可用时所有任务走 CPU。
 */
public class BraleRio implements DedicatedServerModInitializer {

    private static final Logger LOGGER = Logger.getLogger("BraleRio");
    public static final String MOD_ID = "bralerio";
    /**
     * Stays false until onInitializeServer stores the engine's initialization result, and stays
     * false if that initialization reports failure.
     */
    private static boolean gpuReady = false;

    @Override
    public void onInitializeServer() {
        LOGGER.info("=========================================");
        LOGGER.info("  BraleRio - GPU Server Acceleration");
        LOGGER.info("  Offloading server tasks to GPU...");
        LOGGER.info("=========================================");

        // 加载配置
        Path configDir = FabricLoader.getInstance().getConfigDir();
        // Loaded before the engine starts, so the task flags are set before logEnabledTasks and
        // later GPU callers read them.
        GPUConfig.getInstance().load(configDir);

        // 初始化 GPU 引擎
        GPUEngine engine = GPUEngine.getInstance();
        gpuReady = engine.initialize();

        if (gpuReady) {
            LOGGER.info("[BraleRio] GPU acceleration ACTIVE: " + engine.getCapabilities());
            logEnabledTasks();
        } else {
            LOGGER.warning("[BraleRio] GPU not available - all tasks will use CPU fallback");
        }

        // 服务器停止时清理
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            LOGGER.info("[BraleRio] Server stopping - shutting down GPU engine...");
            GPUEngine.getInstance().shutdown();
        });
    }

    /**
     * Joins the names of the enabled task flags into one line. trim drops the trailing space, so
     * with every flag off only the prefix "Enabled GPU tasks:" is logged.
     */
    private void logEnabledTasks() {
        GPUConfig cfg = GPUConfig.getInstance();
        StringBuilder sb = new StringBuilder("[BraleRio] Enabled GPU tasks: ");
        if (cfg.chunkGenEnabled) sb.append("ChunkGen ");
        if (cfg.lightingEnabled) sb.append("Lighting ");
        if (cfg.pathfindingEnabled) sb.append("Pathfinding ");
        if (cfg.explosionEnabled) sb.append("Explosion ");
        if (cfg.collisionEnabled) sb.append("Collision ");
        if (cfg.redstoneEnabled) sb.append("Redstone ");
        if (cfg.randomTickEnabled) sb.append("RandomTick ");
        if (cfg.structureGenEnabled) sb.append("StructureGen ");
        if (cfg.biomeBlendEnabled) sb.append("BiomeBlend ");
        if (cfg.entityPhysicsEnabled) sb.append("EntityPhysics ");
        LOGGER.info(sb.toString().trim());
    }

    public static boolean isGPUReady() {
        return gpuReady;
    }
}
