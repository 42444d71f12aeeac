package com.bralerio.mod.util;

import com.bralerio.core.GPUEngine;
import com.bralerio.mod.GPUConfig;
import com.bralerio.mod.BraleRio;
import com.bralerio.mod.task.RedstoneTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Logger;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2457;
import net.minecraft.class_2680;

/**
 * Helper for redstone computation.
 */
public class RedstoneHelper {

    private static final Logger LOGGER = Logger.getLogger("BraleRio");

    /** The sides in the neighbor slot order: east, west, up, down, south, north. */
    private static final class_2350[] SIDES = {class_2350.field_11034, class_2350.field_11039, class_2350.field_11036,
            class_2350.field_11033, class_2350.field_11035, class_2350.field_11043};

    private static final List<class_2338> pendingUpdates = Collections.synchronizedList(new ArrayList<>());
    private static volatile boolean processingBatch = false;

    public static boolean isProcessingBatch() { return processingBatch; }

    public static void addPendingUpdate(class_2338 pos) { pendingUpdates.add(pos); }

    public static void flushRedstoneUpdates(class_1937 world) {
        if (pendingUpdates.isEmpty()) return;
        if (!BraleRio.isGPUReady() || !GPUConfig.getInstance().redstoneEnabled) {
            // When the GPU path is off, queued positions are dropped, not processed some other
            // way.
            pendingUpdates.clear();
            return;
        }

        List<class_2338> updates;
        // Copying and clearing under the list's lock means an update added at the same moment
        // cannot be lost between the copy and the clear.
        synchronized (pendingUpdates) {
            updates = new ArrayList<>(pendingUpdates);
            pendingUpdates.clear();
        }

        try {
            // This flag lets other code detect that the block writes below come from this batch;
            // the finally block resets it even on an early return.
            processingBatch = true;

            // BFS scan for connected redstone components
            Set<class_2338> scanned = new HashSet<>();
            List<class_2338> components = new ArrayList<>();

            // The shared scanned set keeps a position reached from several updates from being
            // added twice.
            for (class_2338 pos : updates) {
                scanRedstoneNetwork(world, pos, scanned, components);
            }
            if (components.isEmpty()) return;

            // Build flat per-component arrays with 6 neighbor slots each (-1 = none)
            int n = components.size();
            int[] power = new int[n];
            byte[] types = new byte[n];
            int[] neighbors = new int[n * 6];
            // types stays 0 for every component, since only wire is collected; a wire that gets power
            // from a torch, lever or powered block beside it is a source at that power.
            byte[] sources = new byte[n];
            int[] sourcePower = new int[n];
            Map<class_2338, Integer> posToIdx = new HashMap<>();
            for (int i = 0; i < n; i++) posToIdx.put(components.get(i), i);
            Arrays.fill(neighbors, -1);

            for (int i = 0; i < n; i++) {
                class_2338 pos = components.get(i);
                class_2680 state = world.method_8320(pos);

                if (state.method_26204() instanceof class_2457) {
                    types[i] = 0; // wire
                    power[i] = state.method_11654(class_2457.field_11432);
                }

                // Neighbor slot order is east, west, up, down, south, north, which differs from
                // the scan order below. The solver reads slot d as this direction.
                class_2338[] dirs = neighborPositions(pos);
                for (int d = 0; d < 6; d++) {
                    Integer neighborIdx = posToIdx.get(dirs[d]);
                    if (neighborIdx != null) {
                        neighbors[i * 6 + d] = neighborIdx;
                    } else {
                        sourcePower[i] = Math.max(sourcePower[i], receivedPower(world, dirs[d], SIDES[d]));
                    }
                }
                if (sourcePower[i] > 0) sources[i] = 1;
            }

            GPUEngine engine = GPUEngine.getInstance();
            RedstoneTask task = new RedstoneTask(engine);
            RedstoneTask.RedstoneNetwork network = new RedstoneTask.RedstoneNetwork(
                    power, types, neighbors, sources, sourcePower, n);
            // At most 15 passes, as far as power travels along wire.
            int[] newPower = task.solve(network, 15);

            // Apply changes
            for (int i = 0; i < n; i++) {
                if (newPower[i] != power[i]) {
                    class_2338 pos = components.get(i);
                    class_2680 state = world.method_8320(pos);
                    // The state is read again so that only blocks that are still wire get written;
                    // flag 2 is the value passed to the block-setting call.
                    if (state.method_26204() instanceof class_2457) {
                        world.method_8652(pos,
                                state.method_11657(class_2457.field_11432, newPower[i]), 2);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.warning("[BraleRio] Redstone GPU failed: " + e.getMessage());
        } finally {
            processingBatch = false;
        }
    }

    /**
     * The power a wire gets from the non-wire block at pos on this side: a torch or lever's own, or
     * the strong power that a solid block gets from anything but wire, as the game counts it for wire.
     */
    private static int receivedPower(class_1937 world, class_2338 pos, class_2350 side) {
        if (!world.method_8320(pos).method_26212(world, pos)) return world.method_49808(pos, side);
        class_2338[] around = neighborPositions(pos);
        int power = 0;
        for (int d = 0; d < 6; d++) {
            if (!(world.method_8320(around[d]).method_26204() instanceof class_2457)) {
                power = Math.max(power, world.method_49805(around[d], SIDES[d]));
            }
        }
        return power;
    }

    /** The positions beside pos in the neighbor slot order of SIDES. */
    private static class_2338[] neighborPositions(class_2338 pos) {
        return new class_2338[]{
            pos.method_10078(), pos.method_10067(), pos.method_10084(),
            pos.method_10074(), pos.method_10072(), pos.method_10095()
        };
    }

    private static void scanRedstoneNetwork(class_1937 world,
                                            class_2338 start,
                                            Set<class_2338> scanned,
                                            List<class_2338> components) {
        if (scanned.contains(start)) return;

        Queue<class_2338> queue = new LinkedList<>();
        queue.add(start);

        while (!queue.isEmpty()) {
            class_2338 pos = queue.poll();
            if (scanned.contains(pos)) continue;
            scanned.add(pos);

            class_2680 state = world.method_8320(pos);

            // Only wire blocks are recorded and expanded; any non-wire position reached is marked
            // scanned and then dropped.
            if (state.method_26204() instanceof class_2457) {
                components.add(pos);
                // Add neighbors to scan queue
                queue.add(pos.method_10078()); // East
                queue.add(pos.method_10067()); // West
                queue.add(pos.method_10095()); // North
                queue.add(pos.method_10072()); // South
                queue.add(pos.method_10084()); // Up
                queue.add(pos.method_10074()); // Down
            }
        }
    }
}
