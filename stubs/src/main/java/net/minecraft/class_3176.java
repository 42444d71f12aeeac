// Stand-in of the game's dedicated server object as a world sees it (not the real game).
package net.minecraft;

public class class_3176 {
    private final class_3324 playerManager;

    public class_3176(int simulationDistance) {
        this.playerManager = new class_3324(simulationDistance);
    }

    public class_3324 method_3760() { return playerManager; }
}
