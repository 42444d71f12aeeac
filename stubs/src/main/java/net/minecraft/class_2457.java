// Stand-in of the game's RedstoneWireBlock (not the real game): its POWER property and the update
// entry point that the mod hooks; the stand-in's own update does nothing.
package net.minecraft;

public class class_2457 extends class_2248 {
    public static final class_2758 field_11432 = new class_2758("power", 0, 15);

    public class_2457(String name) {
        super(name, 0, 0, 0f, false, field_11432);
    }

    /**
     * Does nothing, unlike the game's wire, which recomputes its power here.
     */
    public void update(class_1937 world, class_2338 pos, class_2680 state, class_9904 orientation, boolean notify) {
    }
}
