/*
 * Turns OpenCL C source read from classpath resources into programs built for one device, creates
 * the named kernels from each, and caches programs by resource path and kernel objects by kernel
 * name. getKernel hands out the cached kernel objects themselves, so callers share them;
 * ComputeTask synchronizes on a kernel while setting its arguments and enqueueing it. shutdown
 * releases every cached kernel and then every program.
 */
package com.bralerio.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.cl_context;
import org.jocl.cl_device_id;
import org.jocl.cl_kernel;
import org.jocl.cl_program;

/**
 * Manages OpenCL kernel compilation, caching, and lookup.
 * Loads .cl source from classpath resources and compiles to kernel objects.
 */
public class KernelManager {

    private final cl_context context;
    private final cl_device_id device;
    /**
     * Keyed by resource path; loading the same path again replaces the entry.
     */
    private final ConcurrentHashMap<String, cl_program> programs;
    /**
     * Keyed by kernel name alone, across all programs.
     */
    private final ConcurrentHashMap<String, cl_kernel> kernels;

    // Compiler options: enable optimizations
    private static final String BUILD_OPTIONS = "-cl-fast-relaxed-math -cl-mad-enable";

    public KernelManager(cl_context context, cl_device_id device) {
        this.context = context;
        this.device = device;
        this.programs = new ConcurrentHashMap<>();
        this.kernels = new ConcurrentHashMap<>();
    }

    /**
     * Load and compile an OpenCL program from a classpath resource.
     *
     * @param resourcePath Path to the .cl file (e.g. "/kernels/noise_terrain.cl")
     * @param kernelNames Names of kernels to extract from this program
     */
    public void loadProgram(String resourcePath, String... kernelNames) {
        String source = readResource(resourcePath);

        int[] errCode = new int[1];
        // Source length is given as the string's character count.
        cl_program program = CL.clCreateProgramWithSource(context, 1,
                new String[]{source}, new long[]{source.length()}, errCode);
        if (errCode[0] != CL.CL_SUCCESS) {
            throw new RuntimeException("Failed to create program from " + resourcePath + ": " + errCode[0]);
        }

        // Built only for the one device this manager holds; the result is returned directly rather
        // than through errCode.
        int buildResult = CL.clBuildProgram(program, 1, new cl_device_id[]{device},
                BUILD_OPTIONS, null, null);
        if (buildResult != CL.CL_SUCCESS) {
            // The log is read from the program, so it must be fetched before the release below.
            String buildLog = getBuildLog(program);
            // Never stored, so shutdown could not release it.
            CL.clReleaseProgram(program);
            throw new RuntimeException("Failed to compile " + resourcePath + ":\n" + buildLog);
        }

        // Stored only after a successful build, so every entry here is a built program.
        programs.put(resourcePath, program);

        for (String kernelName : kernelNames) {
            // If one name fails, the program and kernels created before it stay cached, and the
            // exception reaches GPUEngine.initialize.
            cl_kernel kernel = CL.clCreateKernel(program, kernelName, errCode);
            if (errCode[0] != CL.CL_SUCCESS) {
                throw new RuntimeException("Failed to create kernel '" + kernelName + "' from " + resourcePath + ": " + errCode[0]);
            }
            kernels.put(kernelName, kernel);
        }
    }

    /**
     * Get a compiled kernel by name.
     */
    public cl_kernel getKernel(String kernelName) {
        // An unknown name throws instead of returning null; hasKernel lets callers test first.
        cl_kernel kernel = kernels.get(kernelName);
        if (kernel == null) {
            throw new IllegalStateException("Kernel not loaded: " + kernelName);
        }
        return kernel;
    }

    /**
     * Check if a kernel is loaded.
     */
    public boolean hasKernel(String kernelName) {
        return kernels.containsKey(kernelName);
    }

    private String getBuildLog(cl_program program) {
        long[] logSize = new long[1];
        // First call only reports the log's byte length; the second fills the array.
        CL.clGetProgramBuildInfo(program, device, CL.CL_PROGRAM_BUILD_LOG, 0, null, logSize);
        byte[] logData = new byte[(int) logSize[0]];
        CL.clGetProgramBuildInfo(program, device, CL.CL_PROGRAM_BUILD_LOG, logData.length, Pointer.to(logData), null);
        // trim also drops the trailing null terminator, since it removes characters at or below a
        // space.
        return new String(logData, StandardCharsets.UTF_8).trim();
    }

    private String readResource(String path) {
        // The leading slash makes the path relative to the classpath root; try-with-resources
        // closes the stream on every path.
        try (InputStream is = getClass().getResourceAsStream(path)) {
            if (is == null) {
                throw new RuntimeException("Kernel resource not found: " + path);
            }
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Failed to read kernel resource: " + path, e);
        }
    }

    public void shutdown() {
        // Kernels are released before the programs they were created from.
        for (cl_kernel kernel : kernels.values()) {
            CL.clReleaseKernel(kernel);
        }
        for (cl_program program : programs.values()) {
            CL.clReleaseProgram(program);
        }
        kernels.clear();
        programs.clear();
    }
}
