// Stand-in of the game's Block (not the real game): a name, the properties the mod reads, and its
// states, one per value of its int property (or one state when it has none).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_2248 {
    final String name;
    final int opacity, luminance;
    final float blastResistance;
    final boolean solid;
    final class_2758 property;
    private final List<class_2680> states = new ArrayList<>();

    public class_2248(String name, int opacity, int luminance, float blastResistance, boolean solid, class_2758 property) {
        this.name = name;
        this.opacity = opacity;
        this.luminance = luminance;
        this.blastResistance = blastResistance;
        this.solid = solid;
        this.property = property;
        if (property == null) {
            states.add(new class_2680(this, 0));
        } else {
            for (int v = property.min; v <= property.max; v++) states.add(new class_2680(this, v));
        }
    }

    public class_2680 method_9564() { return states.get(0); }

    public class_2689 method_9595() { return new class_2689(states); }

    public float method_9520() { return blastResistance; }

    public String method_63499() { return "block.minecraft." + name; }

    public String getName() { return name; }

    /** Its int property (wire power, crop age), or null. */
    public class_2758 getProperty() { return property; }

    class_2680 stateWith(int value) { return states.get(value - property.min); }

    /** Crops grow one age step on a random tick; other blocks do nothing. */
    void randomTick(class_2680 state, class_3218 world, class_2338 pos) {
        // Always grows, unlike the game's crops, which need light 9 or more and grow by chance.
        if (property != null && property.name.equals("age") && state.value < property.max) {
            world.method_8652(pos, stateWith(state.value + 1), 2);
        }
    }
}
