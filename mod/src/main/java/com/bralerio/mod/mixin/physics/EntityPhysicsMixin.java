package com.bralerio.mod.mixin.physics;

import com.bralerio.mod.GPUConfig;
import com.bralerio.mod.BraleRio;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * GPU-accelerates entity physics simulation.
 * Collects all entity positions/velocities into a GPU buffer,
 * executes physics (gravity, drag, ground collision) on GPU,
 * then writes results back to entities.
 */
@Mixin(net.minecraft.class_3218.class)
public abstract class EntityPhysicsMixin {

    private static final Logger LOGGER = Logger.getLogger("BraleRio");

    /**
     * This runs at the head of the world tick, before the vanilla tick logic.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void gpuEntityPhysics(BooleanSupplier shouldKeepTicking, CallbackInfo ci) {
        if (!BraleRio.isGPUReady() || !GPUConfig.getInstance().entityPhysicsEnabled) return;

        net.minecraft.class_3218 world = (net.minecraft.class_3218)(Object)this;

        try {
            // Collect entities
            List<net.minecraft.class_1297> entities = new ArrayList<>();
            for (net.minecraft.class_1297 entity : world.method_27909()) {
                entities.add(entity);
            }

            // The pass returns before any GPU work when fewer entities are loaded than
            // physicsMinEntities.
            if (entities.size() < GPUConfig.getInstance().physicsMinEntities) return;

            int n = entities.size();
            // Positions and velocities are stored axis-major: all x values first, then all y at
            // offset n, then all z at offset 2n. For example, with n = 10, entity 3 uses indices
            // 3, 13 and 23. The write-back loop reads the output the same way.
            float[] positions = new float[n * 3];
            float[] velocities = new float[n * 3];
            // Properties are entity-major instead, with four floats per entity starting at i * 4.
            // This differs from the position and velocity layout.
            float[] properties = new float[n * 4]; // drag, bounciness, gravityMod, onGround

            for (int i = 0; i < n; i++) {
                net.minecraft.class_1297 e = entities.get(i);
                positions[i] = (float) e.method_23317();
                positions[n + i] = (float) e.method_23318();
                positions[n * 2 + i] = (float) e.method_23321();

                velocities[i] = (float) e.method_18798().field_1352;
                velocities[n + i] = (float) e.method_18798().field_1351;
                velocities[n * 2 + i] = (float) e.method_18798().field_1350;

                properties[i * 4] = 0.91f;     // drag
                properties[i * 4 + 1] = 0.08f;  // bounciness
                properties[i * 4 + 2] = e.method_49476(); // gravity modifier
                properties[i * 4 + 3] = e.method_24828() ? 1.0f : 0.0f; // on ground
            }

            // Execute physics on GPU
            com.bralerio.core.GPUEngine engine = com.bralerio.core.GPUEngine.getInstance();
            com.bralerio.mod.task.EntityPhysicsTask task = new com.bralerio.mod.task.EntityPhysicsTask(engine);
            com.bralerio.mod.task.EntityPhysicsTask.Input input =
                new com.bralerio.mod.task.EntityPhysicsTask.Input(positions, velocities, properties, n, 0.05f);

            // Every entity's velocity is overwritten from the output, and its position moves by the
            // GPU's step from its own double position, so far from the origin it is not rounded to
            // float. The per-entity write-back assumes output.positions and output.velocities have
            // the same n-based layout as the input.
            com.bralerio.mod.task.EntityPhysicsTask.Output output = task.executeSync(input);

            // Write results back to entities
            for (int i = 0; i < n; i++) {
                net.minecraft.class_1297 e = entities.get(i);
                double newX = e.method_23317() + (output.positions[i] - positions[i]);
                double newY = e.method_23318() + (output.positions[n + i] - positions[n + i]);
                double newZ = e.method_23321() + (output.positions[n * 2 + i] - positions[n * 2 + i]);
                double newVX = output.velocities[i];
                double newVY = output.velocities[n + i];
                double newVZ = output.velocities[n * 2 + i];

                e.method_5814(newX, newY, newZ);
                e.method_18800(newVX, newVY, newVZ);
            }

            if (GPUConfig.getInstance().logPerformance) {
                LOGGER.info("[BraleRio] GPU physics updated " + n + " entities");
            }

        } catch (Exception e) {
            // A failure is logged at FINE and the tick continues with whatever entity state
            // existed when the exception was thrown. Entities already written in the write-back
            // loop keep their new values.
            LOGGER.log(Level.FINE, "[BraleRio] Entity physics GPU failed", e);
        }
    }
}
