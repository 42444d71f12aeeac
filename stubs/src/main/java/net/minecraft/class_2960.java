// Stand-in of the game's Identifier (not the real game).
package net.minecraft;

public record class_2960(String path) {
    /**
     * No namespace or check here; the game adds minecraft and rejects bad paths.
     */
    public static class_2960 method_60656(String path) { return new class_2960(path); }
}
