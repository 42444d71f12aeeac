// Stand-in of the game's Blender (not the real game): no member is called.
package net.minecraft;

public class class_6748 {
}
