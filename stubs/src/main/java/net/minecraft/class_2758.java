// Stand-in of the game's IntProperty (not the real game): a named int range of a block's states.
package net.minecraft;

public class class_2758 {
    public final String name;
    public final int min, max;

    /**
     * Unchecked here; the game rejects a negative min or a max not above min.
     */
    public class_2758(String name, int min, int max) {
        this.name = name;
        this.min = min;
        this.max = max;
    }
}
