package com.bralerio.mod.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2680;
import net.minecraft.class_7923;

/**
 * Registry mapping Minecraft BlockStates to compact int IDs for GPU transfer.
 * Pre-computes physics property tables indexed by GPU ID.
 */
public class BlockStateRegistry {

    private static BlockStateRegistry instance;

    private final Map<class_2680, Integer> stateToId = new HashMap<>();
    private final Map<Integer, class_2680> idToState = new HashMap<>();

    // Pre-computed property lookup tables (indexed by GPU ID)
    private byte[] opacityTable;
    private byte[] blastResistance;
    private byte[] lightEmission;
    private byte[] isPassable;

    private int nextId = 0;

    public static synchronized BlockStateRegistry getInstance() {
        if (instance == null) {
            instance = new BlockStateRegistry();
            instance.buildRegistry();
        }
        return instance;
    }

    /** Walk all registered blocks and assign GPU IDs for each state */
    private void buildRegistry() {
        // Count total states across all blocks
        int totalStates = 0;
        Iterator<class_2248> blocks = class_7923.field_41175.iterator();
        while (blocks.hasNext()) {
            class_2248 block = blocks.next();
            // Counting the states first lets the property tables be sized before any ID is
            // assigned.
            totalStates += block.method_9595().method_11662().size();
        }

        // The 16 spare slots give headroom over the state count; fillProperties skips any ID past
        // the table length.
        opacityTable = new byte[totalStates + 16];
        blastResistance = new byte[totalStates + 16];
        lightEmission = new byte[totalStates + 16];
        isPassable = new byte[totalStates + 16];

        // Register most common states first with fixed IDs for fast lookup
        registerSimpleBlocks();

        // Walk all blocks and register their states
        blocks = class_7923.field_41175.iterator();
        while (blocks.hasNext()) {
            class_2248 block = blocks.next();
            for (Iterator<class_2680> stateIt = block.method_9595().method_11662().iterator(); stateIt.hasNext(); ) {
                class_2680 state = stateIt.next();
                if (!stateToId.containsKey(state)) {
                    int id = nextId++;
                    stateToId.put(state, id);
                    idToState.put(id, state);
                    fillProperties(id, state);
                }
            }
        }
    }

    /** Register common block states with fixed IDs for fast lookup */
    private void registerSimpleBlocks() {
        // Fixed IDs for most common blocks
        registerState(class_2246.field_10124.method_9564(), 0);  // Air
        registerState(class_2246.field_10340.method_9564(), 1);  // Stone
        registerState(class_2246.field_10382.method_9564(), 2);  // Water
        registerState(class_2246.field_9987.method_9564(), 3);  // Bedrock
        registerState(class_2246.field_28888.method_9564(), 4);  // Deepslate
        registerState(class_2246.field_10566.method_9564(), 5);  // Dirt
        registerState(class_2246.field_10219.method_9564(), 6); // Grass block
    }

    private void registerState(class_2680 state, int id) {
        stateToId.put(state, id);
        idToState.put(id, state);
        // Keeps nextId above every fixed ID, so the walk never hands out an ID that is already
        // taken.
        if (id >= nextId) nextId = id + 1;
        fillProperties(id, state);
    }

    /** Pre-compute physics properties for a block state */
    private void fillProperties(int id, class_2680 state) {
        // An ID beyond the tables keeps its mapping but gets no properties, so all four tables
        // read 0 for it.
        if (id >= opacityTable.length) return;

        // Opacity: 0-15 (0=transparent, 15=opaque)
        try {
            // Values are capped at 15 so they fit the 0-15 opacity range.
            opacityTable[id] = (byte) Math.min(15, state.method_26193());
        } catch (NullPointerException e) {
            opacityTable[id] = 15; // Default to opaque
        }

        // Blast resistance (scaled x0.2 to 0-255 for byte storage); a block with any resistance
        // keeps at least 1, so dirt or sand never reads as 0, the value of air
        float resistance = state.method_26204().method_9520();
        blastResistance[id] = (byte) Math.min(255, Math.max(resistance > 0 ? 1 : 0, (int) (resistance * 0.2f)));

        // Light emission (0-15)
        lightEmission[id] = (byte) state.method_26213();

        // Passability (0=impassable, 1=passable)
        boolean passable;
        try {
            // Null world and position arguments make any state that needs context throw, and those
            // states fall into the catch below.
            passable = state.method_26215() || !state.method_26212(null, null) ||
                    state.method_26204() == class_2246.field_10382; // Water is passable
        } catch (NullPointerException e) {
            // Treat as impassable when the check needs world context
            passable = false;
        }
        isPassable[id] = (byte) (passable ? 1 : 0);
    }

    /** Get GPU ID for a block state */
    public int getGPUId(class_2680 state) {
        Integer id = stateToId.get(state);
        // An unregistered state maps to 0, the air ID, so it reads as air in every table.
        return id != null ? id : 0; // Default to air
    }

    /** Get block state from GPU ID */
    public class_2680 getBlockState(int gpuId) {
        class_2680 state = idToState.get(gpuId);
        return state != null ? state : class_2246.field_10124.method_9564(); // Default to air
    }

    /** Get pre-computed opacity table */
    public byte[] getOpacityTable() { return opacityTable; }

    /** Get pre-computed blast resistance table */
    public byte[] getBlastResistanceTable() { return blastResistance; }

    /** Get pre-computed light emission table */
    public byte[] getLightEmissionTable() { return lightEmission; }

    /** Get pre-computed passability table */
    public byte[] getPassabilityTable() { return isPassable; }

    /** Get total number of registered block states */
    public int getTotalStates() { return nextId; }
}
