// Stand-in of the game's StructureAccessor (not the real game): no member is called.
package net.minecraft;

public class class_5138 {
}
