// Stand-in of the game's ChunkGeneratorSettings (not the real game): the keys of the overworld's and
// the Nether's noise settings.
package net.minecraft;

public final class class_5284 {
    public static final class_5321<class_5284> field_26355 = new class_5321<>("overworld");
    public static final class_5321<class_5284> field_26357 = new class_5321<>("nether");

    private class_5284() {}
}
