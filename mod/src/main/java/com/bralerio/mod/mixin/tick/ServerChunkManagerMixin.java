/*
 * Hooks both ends of the chunk-ticking pass on the world held in field_13945. At the start it
 * flushes the pathfinding batch and the redstone batch that the wire-update mixin fills, each in
 * its own try so that one failure does not block the other. At the end, when enabled, it gathers
 * the non-skipped sections of every chunk within simulation distance of a player. It packs
 * per-block type codes and light into 4096-entry arrays, runs RandomTickTask synchronously and
 * applies each returned result to the world.
 */
package com.bralerio.mod.mixin.tick;

import com.bralerio.mod.GPUConfig;
import com.bralerio.mod.BraleRio;
import com.bralerio.mod.task.RandomTickTask;
import com.bralerio.mod.util.PathfindingHelper;
import com.bralerio.mod.util.RedstoneHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * GPU-accelerated random tick system.
 * Instead of Minecraft picking random blocks per section per tick,
 * we feed all loaded chunk sections to the GPU which runs the
 * random tick algorithm in parallel.
 */
@Mixin(net.minecraft.class_3215.class)
public abstract class ServerChunkManagerMixin {

    private static final Logger LOGGER = Logger.getLogger("BraleRio");

    /**
     * Every method here reads and writes this world, and the redstone flush also receives it.
     */
    @Shadow @Final private net.minecraft.class_3218 field_13945;

    /**
     * Runs before the wrapped method's body and makes no GPU-ready or config check of its own,
     * leaving any such checks to the two helpers.
     */
    @Inject(method = "tickChunks", at = @At("HEAD"))
    private void gpuTickStart(CallbackInfo ci) {
        // Flush pathfinding batch
        try { PathfindingHelper.flushPathfindingBatch(); } catch (Exception e) { LOGGER.fine("[BraleRio] Pathfinding flush failed: " + e.getMessage()); }
        // Flush redstone batch
        try { RedstoneHelper.flushRedstoneUpdates(field_13945); } catch (Exception e) { LOGGER.fine("[BraleRio] Redstone flush failed: " + e.getMessage()); }
    }

    /**
     * Runs after the wrapped method's body, so these results land after the normal chunk ticking
     * of the same pass.
     */
    @Inject(method = "tickChunks", at = @At("TAIL"))
    private void gpuRandomTick(CallbackInfo ci) {
        if (!BraleRio.isGPUReady() || !GPUConfig.getInstance().randomTickEnabled) return;

        try {
            int tickSpeed = getRandomTickSpeed();
            // A speed of zero or below skips the section scan as well as the GPU call.
            if (tickSpeed <= 0) return;

            // Gather all loaded chunk sections
            List<RandomTickTask.SectionInfo> sections = new ArrayList<>();

            // We'll iterate over all chunks around players
            for (net.minecraft.class_2818 chunk : getLoadedChunks()) {
                net.minecraft.class_1923 pos = chunk.method_12004();
                for (int sectionIdx = 0; sectionIdx < chunk.method_12006().length; sectionIdx++) {
                    net.minecraft.class_2826 section = chunk.method_12006()[sectionIdx];
                    // Null sections, and sections for which method_38292() is true, send nothing
                    // to the GPU.
                    if (section == null || section.method_38292()) continue;

                    // method_31604 turns the array index into the section's y, which is multiplied
                    // by 16 to get world coordinates.
                    int sectionY = chunk.method_31604(sectionIdx);
                    short[] blockTypes = new short[4096];
                    byte[] metadata = new byte[4096];
                    byte[] lightLevels = new byte[4096];

                    // The index layout is y * 256 + z * 16 + x; for example, i = 291 gives x = 3,
                    // z = 2 and y = 1.
                    for (int i = 0; i < 4096; i++) {
                        int x = i & 15;
                        int y = (i >> 8) & 15;
                        int z = (i >> 4) & 15;
                        net.minecraft.class_2680 state = section.method_12254(x, y, z);
                        blockTypes[i] = (short) mapBlockType(state);
                        // Light is read at the absolute block position, which is the chunk
                        // coordinate times 16 plus the local offset, and then narrowed to a byte.
                        lightLevels[i] = (byte) field_13945.method_22339(new net.minecraft.class_2338(pos.field_9181 * 16 + x, sectionY * 16 + y, pos.field_9180 * 16 + z));
                    }

                    // The offset uses the list size before this add, so sections sit back to back
                    // in one flat buffer: the first at 0, the second at 4096 and the third at
                    // 8192.
                    sections.add(new RandomTickTask.SectionInfo(
                        pos.field_9181 * 16, sectionY * 16, pos.field_9180 * 16,
                        sections.size() * 4096, blockTypes, metadata, lightLevels
                    ));
                }
            }

            // If no sections were gathered, the task is never built.
            if (sections.isEmpty()) return;

            com.bralerio.core.GPUEngine engine = com.bralerio.core.GPUEngine.getInstance();
            RandomTickTask task = new RandomTickTask(engine);
            RandomTickTask.Input input = new RandomTickTask.Input(sections, tickSpeed);
            RandomTickTask.Output output = task.executeSync(input);

            // Apply random tick results
            for (RandomTickTask.TickResult result : output.results) {
                net.minecraft.class_2338 pos = new net.minecraft.class_2338(result.worldX, result.worldY, result.worldZ);
                // The state is read when the result is applied, so earlier results in this loop
                // may already have changed it.
                net.minecraft.class_2680 currentState = field_13945.method_8320(pos);

                // Grow and spread both run the block's random tick, and remove and decay both
                // remove the block. Any other code is ignored.
                switch (result.resultCode) {
                    case RandomTickTask.RESULT_GROW:
                        // Run the block's random tick
                        currentState.method_26199(field_13945, pos, field_13945.field_9229);
                        break;
                    case RandomTickTask.RESULT_REMOVE:
                        // Remove the block
                        field_13945.method_8650(pos, false);
                        break;
                    case RandomTickTask.RESULT_SPREAD:
                        currentState.method_26199(field_13945, pos, field_13945.field_9229);
                        break;
                    case RandomTickTask.RESULT_DECAY:
                        field_13945.method_8650(pos, false);
                        break;
                }
            }

        } catch (Exception e) {
            LOGGER.log(Level.FINE, "[BraleRio] Random tick GPU failed", e);
        }
    }

    /**
     * Each player contributes a square of (2 * simDistance + 1)^2 lookups, which is 441 for a
     * distance of 10. Positions that return null are skipped, and the list keeps the order in
     * which chunks are first met.
     */
    private List<net.minecraft.class_2818> getLoadedChunks() {
        List<net.minecraft.class_2818> chunks = new ArrayList<>();
        // Chunks already collected, so nearby players don't add the same chunk twice
        Set<net.minecraft.class_2818> seen = new HashSet<>();
        // Iterate over all chunks around players within simulation distance
        int simDistance = field_13945.method_8503().method_3760().method_38651();
        for (net.minecraft.class_3222 player : field_13945.method_18456()) {
            int cx = player.method_31476().field_9181;
            int cz = player.method_31476().field_9180;
            for (int dx = -simDistance; dx <= simDistance; dx++) {
                for (int dz = -simDistance; dz <= simDistance; dz++) {
                    net.minecraft.class_2818 chunk = field_13945.method_14178().method_21730(cx + dx, cz + dz);
                    if (chunk != null && seen.add(chunk)) chunks.add(chunk);
                }
            }
        }
        return chunks;
    }

    /**
     * Tries one game-rule class layout by reflection, calling get with the rule key and unboxing
     * an Integer. Any exception there switches to a second layout that calls getInt, and if that
     * also fails the method returns 3.
     */
    private int getRandomTickSpeed() {
        try {
            Class<?> grClass = Class.forName("net.minecraft.world.rule.GameRules");
            Object ruleKey = grClass.getField("RANDOM_TICK_SPEED").get(null);
            Object gameRules = field_13945.method_64395();
            Object result = gameRules.getClass().getMethod("get",
                Class.forName("net.minecraft.world.rule.GameRule")).invoke(gameRules, ruleKey);
            return (Integer) result;
        } catch (Exception e) {
            try {
                Class<?> grClass = Class.forName("net.minecraft.world.GameRules");
                Object ruleKey = grClass.getField("RANDOM_TICK_SPEED").get(null);
                Object gameRules = field_13945.method_64395();
                return (Integer) gameRules.getClass().getMethod("getInt",
                    ruleKey.getClass()).invoke(gameRules, ruleKey);
            } catch (Exception e2) {
                return 3; // default
            }
        }
    }

    /**
     * Checks substrings of the name from method_63499() in a fixed order and returns the first
     * match, so the order settles overlaps: a name containing both "snow" and "ice" maps to 7.
     * Names that match nothing map to 0, and every such block is sent to the GPU with that code.
     */
    private int mapBlockType(net.minecraft.class_2680 state) {
        String name = state.method_26204().method_63499();
        // Crops
        if (name.contains("wheat")) return 1;
        if (name.contains("carrot")) return 2;
        if (name.contains("potato")) return 3;
        if (name.contains("beetroot")) return 4;
        if (name.contains("nether_wart")) return 5;
        // Environment
        if (name.contains("fire")) return 6;
        if (name.contains("ice")) return 7;
        if (name.contains("snow")) return 8;
        if (name.contains("farmland")) return 9;
        if (name.contains("sapling")) return 10;
        // Nature
        if (name.contains("sugar_cane")) return 11;
        if (name.contains("cactus")) return 12;
        if (name.contains("vine")) return 13;
        if (name.contains("grass_block")) return 14;
        if (name.contains("mycelium")) return 15;
        if (name.contains("leaves")) return 16;
        return 0;
    }
}
