/*
 * Holds one process-wide OpenCL setup: initialize picks a device, creates one context, one command
 * queue per named category, a BufferPool and a KernelManager, then compiles every kernel program.
 * The available flag turns true only after all of these steps succeed; any failure logs, leaves it
 * false and returns false so callers can use a CPU path. ComputeTask reaches queues, buffers,
 * kernels and the dispatch executor through the getters, which return null until initialize has
 * run. Shutdown waits for dispatch threads, then releases kernels, pooled buffers, queues and the
 * context in that order.
 */
package com.bralerio.core;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.jocl.CL;
import org.jocl.cl_command_queue;
import org.jocl.cl_context;
import org.jocl.cl_context_properties;
import org.jocl.cl_device_id;
import org.jocl.cl_platform_id;
import org.jocl.cl_queue_properties;

/**
 * Central GPU engine for BraleRio. Manages OpenCL context, device selection,
 * command queues, buffer pools, and kernel compilation.
 */
public class GPUEngine {

    private static final Logger LOGGER = Logger.getLogger("BraleRio");

    /**
     * Created lazily and only through the synchronized getInstance, so two threads cannot create
     * two engines.
     */
    private static GPUEngine instance;

    private cl_context context;
    private cl_device_id device;
    private GPUCapabilities capabilities;
    private KernelManager kernelManager;
    private BufferPool bufferPool;
    /**
     * Volatile so threads calling isAvailable see the value written by initialize or shutdown on
     * another thread without locking.
     */
    private volatile boolean available;

    /**
     * Filled only during initialize and then read concurrently by getQueue from dispatch threads.
     */
    private final ConcurrentHashMap<String, cl_command_queue> queues = new ConcurrentHashMap<>();
    /**
     * At most four tasks submitted through ComputeTask.submit run at once; the rest wait in the
     * executor's queue. Daemon threads do not keep the JVM alive at exit.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "BraleRio-Dispatch");
        t.setDaemon(true);
        return t;
    });

    // Queue names
    public static final String QUEUE_CHUNK_GEN = "chunkgen";
    /**
     * These names are the keys of the queues map; any other name passed to getQueue resolves to
     * the general queue.
     */
    public static final String QUEUE_LIGHTING = "lighting";
    public static final String QUEUE_PATHFINDING = "pathfinding";
    public static final String QUEUE_PHYSICS = "physics";
    public static final String QUEUE_GENERAL = "general";

    /**
     * Private so the only instance comes from getInstance.
     */
    private GPUEngine() {}

    public static synchronized GPUEngine getInstance() {
        if (instance == null) {
            instance = new GPUEngine();
        }
        return instance;
    }

    /**
     * Initialize the GPU engine. Must be called once during mod startup.
     * @return true if GPU initialized successfully, false if falling back to CPU
     */
    public boolean initialize() {
        // Exceptions thrown during setup, including the RuntimeException from a kernel that fails
        // to compile, land in the catch below and turn into a false return.
        try {
            // Errors are reported through return codes instead of exceptions
            CL.setExceptionsEnabled(false);

            // 1. Discover platforms and devices
            int[] numPlatforms = new int[1];
            // Called with a null array only to count platforms; the second call fills the array.
            CL.clGetPlatformIDs(0, null, numPlatforms);
            if (numPlatforms[0] == 0) {
                LOGGER.warning("[BraleRio] No OpenCL platforms found");
                available = false;
                return false;
            }

            cl_platform_id[] platforms = new cl_platform_id[numPlatforms[0]];
            CL.clGetPlatformIDs(platforms.length, platforms, null);

            // Find first GPU device across all platforms
            cl_device_id selectedDevice = null;
            cl_platform_id selectedPlatform = null;
            for (cl_platform_id platform : platforms) {
                int[] numDevices = new int[1];
                // A platform without GPUs reports a non-success code or zero devices and is
                // skipped.
                int result = CL.clGetDeviceIDs(platform, CL.CL_DEVICE_TYPE_GPU, 0, null, numDevices);
                if (result != CL.CL_SUCCESS || numDevices[0] <= 0) continue;

                cl_device_id[] devices = new cl_device_id[numDevices[0]];
                CL.clGetDeviceIDs(platform, CL.CL_DEVICE_TYPE_GPU, devices.length, devices, null);
                // Only the first device of the first platform that has a GPU is used; later
                // devices are ignored.
                selectedDevice = devices[0];
                selectedPlatform = platform;
                break;
            }

            if (selectedDevice == null) {
                // Fallback: try any device type
                for (cl_platform_id platform : platforms) {
                    int[] numDevices = new int[1];
                    int result = CL.clGetDeviceIDs(platform, CL.CL_DEVICE_TYPE_ALL, 0, null, numDevices);
                    if (result != CL.CL_SUCCESS || numDevices[0] <= 0) continue;

                    cl_device_id[] devices = new cl_device_id[numDevices[0]];
                    CL.clGetDeviceIDs(platform, CL.CL_DEVICE_TYPE_ALL, devices.length, devices, null);
                    selectedDevice = devices[0];
                    selectedPlatform = platform;
                    break;
                }
            }

            if (selectedDevice == null) {
                LOGGER.warning("[BraleRio] No OpenCL devices found");
                available = false;
                return false;
            }

            this.device = selectedDevice;
            this.capabilities = new GPUCapabilities(device);
            LOGGER.info("[BraleRio] Found GPU: " + capabilities);

            // 2. Create context
            cl_context_properties contextProps = new cl_context_properties();
            // The context is tied to the platform that owns the chosen device.
            contextProps.addProperty(CL.CL_CONTEXT_PLATFORM, selectedPlatform);
            int[] errCode = new int[1];
            this.context = CL.clCreateContext(contextProps, 1, new cl_device_id[]{device},
                null, null, errCode);
            if (errCode[0] != CL.CL_SUCCESS) {
                LOGGER.severe("[BraleRio] Failed to create CL context: " + errCode[0]);
                available = false;
                return false;
            }

            // 3. Create command queues for each category
            String[] categories = {QUEUE_CHUNK_GEN, QUEUE_LIGHTING, QUEUE_PATHFINDING, QUEUE_PHYSICS, QUEUE_GENERAL};
            for (String category : categories) {
                // Empty properties give a default in-order queue for each category.
                cl_queue_properties queueProps = new cl_queue_properties();
                // errCode is shared: if the properties-based call fails, the older
                // clCreateCommandQueue is tried with properties 0, and only its code is checked
                // next.
                cl_command_queue queue = CL.clCreateCommandQueueWithProperties(context, device, queueProps, errCode);
                if (errCode[0] != CL.CL_SUCCESS) {
                    // Fallback to clCreateCommandQueue
                    queue = CL.clCreateCommandQueue(context, device, 0, errCode);
                }
                if (errCode[0] != CL.CL_SUCCESS) {
                    LOGGER.severe("[BraleRio] Failed to create command queue '" + category + "': " + errCode[0]);
                    // Queues created for earlier categories stay in the map, so shutdown still
                    // releases them.
                    available = false;
                    return false;
                }
                queues.put(category, queue);
            }

            // 4. Initialize buffer pool
            this.bufferPool = new BufferPool(context, capabilities.isUnifiedMemory());

            // 5. Initialize kernel manager
            this.kernelManager = new KernelManager(context, device);

            // 6. Load core kernels
            loadAllKernels();

            // Set last so isAvailable is true only once every kernel has compiled.
            this.available = true;
            LOGGER.info("[BraleRio] GPU engine initialized successfully!");
            return true;

        } catch (Exception e) {
            LOGGER.severe("[BraleRio] GPU initialization failed: " + e.getMessage());
            available = false;
            return false;
        }
    }

    private void loadAllKernels() {
        // Kernel names go into one map shared by all programs, so they must be unique across these
        // files or a later load replaces the earlier kernel.
        kernelManager.loadProgram("/kernels/noise_terrain.cl", "generate_heightmap", "populate_terrain");
        kernelManager.loadProgram("/kernels/lighting.cl", "propagate_block_light", "propagate_sky_light", "init_sky_light");
        kernelManager.loadProgram("/kernels/pathfinding.cl", "batch_pathfind");
        kernelManager.loadProgram("/kernels/explosion.cl", "explosion_raytrace");
        kernelManager.loadProgram("/kernels/collision.cl", "broad_phase_collision", "narrow_phase_aabb");
        kernelManager.loadProgram("/kernels/redstone.cl", "redstone_propagate");
        kernelManager.loadProgram("/kernels/random_tick.cl", "process_random_ticks");
        kernelManager.loadProgram("/kernels/structure_gen.cl", "compute_feature_positions");
        kernelManager.loadProgram("/kernels/biome_blend.cl", "blend_biomes");
        kernelManager.loadProgram("/kernels/entity_physics.cl", "update_entity_physics");
        kernelManager.loadProgram("/kernels/mob_spawning.cl", "evaluate_spawn_positions", "generate_spawn_candidates");
        kernelManager.loadProgram("/kernels/mob_sensing.cl", "batch_line_of_sight", "find_nearest_targets");
        kernelManager.loadProgram("/kernels/data_compression.cl", "rle_compress_section", "rle_decompress_section", "compute_palette");
    }

    // --- Accessors ---

    public cl_command_queue getQueue(String category) {
        cl_command_queue q = queues.get(category);
        // Before initialize the map is empty, so this returns null.
        return q != null ? q : queues.get(QUEUE_GENERAL);
    }

    public cl_context getContext() { return context; }
    public cl_device_id getDevice() { return device; }
    public GPUCapabilities getCapabilities() { return capabilities; }
    public KernelManager getKernelManager() { return kernelManager; }
    public BufferPool getBufferPool() { return bufferPool; }
    public boolean isAvailable() { return available; }
    public ExecutorService getExecutor() { return executor; }

    /**
     * Shut down the GPU engine and release all resources.
     */
    public void shutdown() {
        LOGGER.info("[BraleRio] Shutting down GPU engine...");
        // Cleared first so callers that check isAvailable stop starting new work during teardown.
        this.available = false;

        // Running tasks get up to 5 seconds to finish before the CL objects they use are released;
        // a task still running then, or an interrupted wait, leaves them to the process's exit.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) return;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }

        // Null checks cover an initialize that stopped before these were created.
        if (kernelManager != null) kernelManager.shutdown();
        if (bufferPool != null) bufferPool.shutdown();

        for (cl_command_queue queue : queues.values()) {
            CL.clReleaseCommandQueue(queue);
        }
        queues.clear();

        // Context is null when no device was found.
        if (context != null) {
            CL.clReleaseContext(context);
        }

        LOGGER.info("[BraleRio] GPU engine shut down.");
    }
}
