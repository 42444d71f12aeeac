// Stand-in of the game's StateManager (not the real game): the states of one block.
package net.minecraft;

import java.util.List;

public class class_2689 {
    private final List<class_2680> states;

    public class_2689(List<class_2680> states) { this.states = states; }

    public List<class_2680> method_11662() { return states; }
}
