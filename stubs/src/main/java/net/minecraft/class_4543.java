// Stand-in of the game's BiomeAccess (not the real game): no member is called.
package net.minecraft;

public class class_4543 {
}
