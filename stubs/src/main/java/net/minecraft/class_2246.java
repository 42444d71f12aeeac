// Stand-in of the game's Blocks (not the real game): the blocks the mod names, plus redstone wire,
// a redstone torch, wheat and glowstone for the stand-in server's console.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_2246 {
    /**
     * Holds only the blocks declared below, in declaration order, for byName to scan. The game's
     * Blocks class keeps no such list and registers each block in the block registry instead.
     */
    public static final List<class_2248> ALL = new ArrayList<>();

    public static final class_2248 field_10124 = add(new class_2248("air", 0, 0, 0f, false, null));
    public static final class_2248 field_10340 = add(solid("stone", 6f));
    public static final class_2248 field_10382 = add(new class_2248("water", 1, 0, 100f, false, null));
    public static final class_2248 field_9987 = add(solid("bedrock", 3600000f));
    public static final class_2248 field_28888 = add(solid("deepslate", 6f));
    public static final class_2248 field_10566 = add(solid("dirt", 0.5f));
    public static final class_2248 field_10219 = add(solid("grass_block", 0.6f));
    public static final class_2248 field_10418 = add(solid("coal_ore", 3f));
    public static final class_2248 field_29219 = add(solid("deepslate_coal_ore", 3f));
    public static final class_2248 field_10212 = add(solid("iron_ore", 3f));
    public static final class_2248 field_29027 = add(solid("deepslate_iron_ore", 3f));
    public static final class_2248 field_10571 = add(solid("gold_ore", 3f));
    public static final class_2248 field_29026 = add(solid("deepslate_gold_ore", 3f));
    public static final class_2248 field_10442 = add(solid("diamond_ore", 3f));
    public static final class_2248 field_29029 = add(solid("deepslate_diamond_ore", 3f));
    public static final class_2248 field_10090 = add(solid("lapis_ore", 3f));
    public static final class_2248 field_29028 = add(solid("deepslate_lapis_ore", 3f));
    public static final class_2248 field_10080 = add(solid("redstone_ore", 3f));
    public static final class_2248 field_29030 = add(solid("deepslate_redstone_ore", 3f));
    public static final class_2248 field_10013 = add(solid("emerald_ore", 3f));
    public static final class_2248 field_29220 = add(solid("deepslate_emerald_ore", 3f));
    public static final class_2248 field_27120 = add(solid("copper_ore", 3f));
    public static final class_2248 field_29221 = add(solid("deepslate_copper_ore", 3f));
    public static final class_2248 REDSTONE_WIRE = add(new class_2457("redstone_wire"));
    public static final class_2248 WHEAT = add(new class_2248("wheat", 0, 0, 0f, false, new class_2758("age", 0, 7)));
    public static final class_2248 GLOWSTONE = add(new class_2248("glowstone", 15, 15, 0.3f, true, null));
    public static final class_2248 REDSTONE_TORCH = add(new class_2248("redstone_torch", 0, 7, 0f, false, null));

    private static class_2248 solid(String name, float blastResistance) {
        return new class_2248(name, 15, 0, blastResistance, true, null);
    }

    private static class_2248 add(class_2248 block) {
        ALL.add(block);
        return block;
    }

    /** The block of that name, or null. */
    public static class_2248 byName(String name) {
        for (class_2248 block : ALL) {
            if (block.name.equals(name)) return block;
        }
        return null;
    }
}
