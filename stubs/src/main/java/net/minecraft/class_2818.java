// Stand-in of the game's WorldChunk (not the real game): a chunk loaded in a world.
package net.minecraft;

public class class_2818 extends class_2791 {
    public class_2818(class_1923 pos, int bottomY, int height) {
        super(pos, bottomY, height);
    }

    public class_2826[] method_12006() { return sections; }

    public int method_31604(int index) { return index + (method_31607() >> 4); }
}
