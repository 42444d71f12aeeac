// Stand-in of the game's PlayerManager (not the real game): the simulation distance.
package net.minecraft;

public class class_3324 {
    private final int simulationDistance;

    public class_3324(int simulationDistance) { this.simulationDistance = simulationDistance; }

    public int method_38651() { return simulationDistance; }
}
