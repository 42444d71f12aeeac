/*
 * Checks kernel lookup after the engine has loaded its programs. A known kernel is present and
 * returned. An unknown name gives false from hasKernel and an IllegalStateException naming it from
 * getKernel. Loading a program from an absent resource fails with a "Kernel resource not found"
 * message.
 */
package com.bralerio.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KernelManagerTest {
    static KernelManager km;

    @BeforeAll static void engine() {
        assertTrue(GPUEngine.getInstance().initialize());
        km = GPUEngine.getInstance().getKernelManager();
    }

    @Test void kernelsAreFoundByName() {
        assertTrue(km.hasKernel("batch_line_of_sight"));
        assertNotNull(km.getKernel("batch_line_of_sight"));
        assertFalse(km.hasKernel("no_such_kernel"));
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> km.getKernel("no_such_kernel"));
        // The message is also passed as the assertion text, so a mismatch shows what was actually
        // thrown.
        assertTrue(e.getMessage().contains("no_such_kernel"), e.getMessage());
    }

    @Test void missingProgramResourceIsReported() {
        RuntimeException e = assertThrows(RuntimeException.class,
            () -> km.loadProgram("/kernels/no_such_file.cl", "x"));
        assertTrue(e.getMessage().contains("Kernel resource not found"), e.getMessage());
    }
}
