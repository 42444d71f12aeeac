// Stand-in of the game's ChunkGenerator (not the real game): its own feature step does nothing.
package net.minecraft;

public abstract class class_2794 {
    public void generateFeatures(class_5281 world, class_2791 chunk, class_5138 structureAccessor) {
    }
}
