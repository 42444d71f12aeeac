// Stand-in of the game's WireOrientation (not the real game): no member is called.
package net.minecraft;

public class class_9904 {
}
