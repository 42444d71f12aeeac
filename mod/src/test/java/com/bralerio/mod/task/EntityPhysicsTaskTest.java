package com.bralerio.mod.task;

import static org.junit.jupiter.api.Assertions.*;

import com.bralerio.core.GPUEngine;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EntityPhysicsTaskTest {

    @BeforeAll
    static void engine() { assertTrue(GPUEngine.getInstance().initialize()); }

    @Test
    void gravityDragAndGroundBounce() {
        // Axis-major: x of entity i at i, y at n+i, z at 2n+i. dt = 0.1 s is 2 ticks.
        // 0 airborne, 1 falling onto the ground (bounces), 2 on the ground moving up (no bounce).
        float[] pos = {1, 0, 0, 10, 5, 5, 2, 0, 0};
        float[] vel = {0.5f, 0, 0, 0, -0.5f, 0.5f, -0.2f, 0, 0};
        // Four floats per entity, in entity order.
        float[] props = {
            0.91f, 0.08f, 0.08f, 0,
            0.91f, 0.5f, 0.08f, 1,
            0.91f, 0.5f, 0.08f, 1};
        EntityPhysicsTask.Output out = new EntityPhysicsTask(GPUEngine.getInstance())
                .executeSync(new EntityPhysicsTask.Input(pos, vel, props, 3, 0.1f));

        // vy = -0.16 after gravity; position moves by the new velocity times 2 ticks; drag after.
        float[] wantPos = {2, 0, 0, 9.68f, 5.66f, 5.68f, 1.6f, 0, 0};
        // For entity 1, vy is -0.5 - 0.16 = -0.66, reversed and halved to 0.33. So y = 5 + 0.33 *
        // 2 = 5.66. Horizontal drag is 0.91 and vertical drag is 0.98.
        float[] wantVel = {0.455f, 0, 0, -0.1568f, 0.33f * 0.98f, 0.34f * 0.98f, -0.182f, 0, 0};
        assertArrayEquals(wantPos, out.positions, 1e-4f);
        assertArrayEquals(wantVel, out.velocities, 1e-4f);
    }
}
