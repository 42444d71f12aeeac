// Stand-in of the game's BlockState (not the real game): a block and the value of its int property.
// Each block holds its own canonical instances, so states compare by identity.
package net.minecraft;

public class class_2680 {
    private final class_2248 block;
    final int value;

    class_2680(class_2248 block, int value) {
        this.block = block;
        this.value = value;
    }

    public class_2248 method_26204() { return block; }
    public int method_26193() { return block.opacity; }
    public int method_26213() { return block.luminance; }
    public boolean method_26215() { return block == class_2246.field_10124; }
    public boolean method_26212(Object world, class_2338 pos) { return block.solid; }
    public boolean method_27852(class_2248 other) { return block == other; }

    public Integer method_11654(class_2758 property) {
        if (block.property != property) throw new IllegalArgumentException("No property " + property.name + " on " + block.name);
        return value;
    }

    public class_2680 method_11657(class_2758 property, int newValue) {
        method_11654(property);
        // Out-of-range values throw IndexOutOfBoundsException here; the game throws
        // IllegalArgumentException.
        return block.stateWith(newValue);
    }

    public void method_26199(class_3218 world, class_2338 pos, class_5819 random) {
        block.randomTick(this, world, pos);
    }

    /** The block's name, with its property value when it has one. */
    @Override
    public String toString() {
        return block.property == null ? block.name : block.name + "[" + block.property.name + "=" + value + "]";
    }
}
