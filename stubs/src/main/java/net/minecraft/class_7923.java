// Stand-in of the game's Registries (not the real game): the block registry.
package net.minecraft;

public class class_7923 {
    public static final Iterable<class_2248> field_41175 = class_2246.ALL;
}
