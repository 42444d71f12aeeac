/*
 * Holds the server's GPU settings as public mutable fields on one lazily created shared instance,
 * which the mod entry point and the task hooks read directly. load maps each key of
 * bralerio.properties onto its field, using the field's current value as the default, and writes a
 * fresh file from those values when none exists. save writes every field back under the same keys,
 * so both methods must list matching key strings or a setting will not round-trip.
 */
package com.bralerio.mod;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * BraleRio 配置管理器。
 * 读写配置目录下的 bralerio.properties 文件。
 */
public class GPUConfig {

    private static final Logger LOGGER = Logger.getLogger("BraleRio");
    /**
     * Created on the first getInstance call and never reset, so a second load call lays new values
     * over whatever the first one left.
     */
    private static GPUConfig instance;

    // === 基础任务 ===
    /** 区块生成 */
    public boolean chunkGenEnabled = true;
    /** 光照计算 */
    public boolean lightingEnabled = true;
    /** 寻路计算 */
    public boolean pathfindingEnabled = true;
    /** 爆炸计算 */
    public boolean explosionEnabled = true;
    /** 碰撞检测 */
    public boolean collisionEnabled = true;
    /** 红石传播 */
    public boolean redstoneEnabled = false;
    /** 随机刻 */
    public boolean randomTickEnabled = true;
    /** 结构生成 */
    public boolean structureGenEnabled = true;
    /** 生物群系混合 */
    public boolean biomeBlendEnabled = true;
    /** 实体物理 */
    public boolean entityPhysicsEnabled = true;

    // === 最小批量阈值 ===
    public int pathfindingMinBatch = 4;
    /**
     * Integer settings are taken as written: nothing clamps them, so zero or negative values from
     * the file are accepted.
     */
    public int collisionMinEntities = 16;
    public int physicsMinEntities = 16;
    public int chunkGenBatchSize = 4;

    // === 高级参数 ===
    public int lightingMaxIterations = 15;
    public int pathfindingMaxIterations = 200;
    public int explosionMaxRaySteps = 32;

    /**
     * The keys "debug" and "logPerformance" break the dotted lowercase pattern of the others; load
     * and save use the same spellings.
     */
    public boolean debugMode = false;
    public boolean logPerformance = false;

    /**
     * Synchronized so that concurrent first calls cannot each create their own instance.
     */
    public static synchronized GPUConfig getInstance() {
        if (instance == null) instance = new GPUConfig();
        return instance;
    }

    /**
     * Looks for bralerio.properties inside configDir. If the file is missing, the current field
     * values are written out as a new file and nothing is read.
     */
    public void load(Path configDir) {
        Path configFile = configDir.resolve("bralerio.properties");
        // A missing file is created from the in-memory defaults, so the user gets every key to
        // edit. Nothing is read, so the fields keep their defaults.
        if (!Files.exists(configFile)) {
            save(configFile);
            return;
        }
        Properties props = new Properties();
        // An IOException can only come from opening the file or from props.load, both before any
        // field is assigned, so a read failure leaves every field at its prior value.
        try (InputStream is = Files.newInputStream(configFile)) {
            props.load(is);
            // Each getter falls back to the field's current value, so a key that is absent from
            // the file leaves that setting unchanged.
            chunkGenEnabled = getBool(props, "chunkgen.enabled", chunkGenEnabled);
            lightingEnabled = getBool(props, "lighting.enabled", lightingEnabled);
            pathfindingEnabled = getBool(props, "pathfinding.enabled", pathfindingEnabled);
            explosionEnabled = getBool(props, "explosion.enabled", explosionEnabled);
            collisionEnabled = getBool(props, "collision.enabled", collisionEnabled);
            redstoneEnabled = getBool(props, "redstone.enabled", redstoneEnabled);
            randomTickEnabled = getBool(props, "randomtick.enabled", randomTickEnabled);
            structureGenEnabled = getBool(props, "structuregen.enabled", structureGenEnabled);
            biomeBlendEnabled = getBool(props, "biomeblend.enabled", biomeBlendEnabled);
            entityPhysicsEnabled = getBool(props, "entityphysics.enabled", entityPhysicsEnabled);
            pathfindingMinBatch = getInt(props, "pathfinding.minBatch", pathfindingMinBatch);
            collisionMinEntities = getInt(props, "collision.minEntities", collisionMinEntities);
            physicsMinEntities = getInt(props, "physics.minEntities", physicsMinEntities);
            chunkGenBatchSize = getInt(props, "chunkgen.batchSize", chunkGenBatchSize);
            lightingMaxIterations = getInt(props, "lighting.maxIterations", lightingMaxIterations);
            pathfindingMaxIterations = getInt(props, "pathfinding.maxIterations", pathfindingMaxIterations);
            explosionMaxRaySteps = getInt(props, "explosion.maxRaySteps", explosionMaxRaySteps);
            debugMode = getBool(props, "debug", debugMode);
            logPerformance = getBool(props, "logPerformance", logPerformance);
            LOGGER.info("[BraleRio] Configuration loaded from " + configFile);
        } catch (IOException e) {
            LOGGER.warning("[BraleRio] Failed to load config: " + e.getMessage());
        }
    }

    public void save(Path configFile) {
        Properties props = new Properties();
        props.setProperty("chunkgen.enabled", String.valueOf(chunkGenEnabled));
        props.setProperty("lighting.enabled", String.valueOf(lightingEnabled));
        props.setProperty("pathfinding.enabled", String.valueOf(pathfindingEnabled));
        props.setProperty("explosion.enabled", String.valueOf(explosionEnabled));
        props.setProperty("collision.enabled", String.valueOf(collisionEnabled));
        props.setProperty("redstone.enabled", String.valueOf(redstoneEnabled));
        props.setProperty("randomtick.enabled", String.valueOf(randomTickEnabled));
        props.setProperty("structuregen.enabled", String.valueOf(structureGenEnabled));
        props.setProperty("biomeblend.enabled", String.valueOf(biomeBlendEnabled));
        props.setProperty("entityphysics.enabled", String.valueOf(entityPhysicsEnabled));
        props.setProperty("pathfinding.minBatch", String.valueOf(pathfindingMinBatch));
        props.setProperty("collision.minEntities", String.valueOf(collisionMinEntities));
        props.setProperty("physics.minEntities", String.valueOf(physicsMinEntities));
        props.setProperty("chunkgen.batchSize", String.valueOf(chunkGenBatchSize));
        props.setProperty("lighting.maxIterations", String.valueOf(lightingMaxIterations));
        props.setProperty("pathfinding.maxIterations", String.valueOf(pathfindingMaxIterations));
        props.setProperty("explosion.maxRaySteps", String.valueOf(explosionMaxRaySteps));
        props.setProperty("debug", String.valueOf(debugMode));
        props.setProperty("logPerformance", String.valueOf(logPerformance));
        try {
            // Creates the config directory first so that writing into a new directory does not
            // fail.
            Files.createDirectories(configFile.getParent());
            // newOutputStream with no options truncates an existing file, so save replaces the
            // whole file rather than merging into it.
            try (OutputStream os = Files.newOutputStream(configFile)) {
                props.store(os, "BraleRio Configuration - GPU Server Acceleration");
            }
        } catch (IOException e) {
            // A failed save is only logged; the in-memory values stay in effect for this run.
            LOGGER.warning("[BraleRio] Failed to save config: " + e.getMessage());
        }
    }

    /**
     * Boolean.parseBoolean returns true only for "true" in any letter case, so a present but
     * different value such as "yes" or "1" reads as false instead of the default.
     */
    private boolean getBool(Properties props, String key, boolean defaultVal) {
        return Boolean.parseBoolean(props.getProperty(key, String.valueOf(defaultVal)));
    }

    /**
     * Unlike getBool, an unparsable value falls back to the default: "abc" for
     * collision.minEntities leaves 16. A number outside the int range also throws
     * NumberFormatException and falls back the same way.
     */
    private int getInt(Properties props, String key, int defaultVal) {
        try {
            return Integer.parseInt(props.getProperty(key, String.valueOf(defaultVal)));
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }
}
