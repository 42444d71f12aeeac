// Stand-in of the game's ServerWorld (not the real game): seed, loaded chunks, entities and players.
// Its own tick does nothing; light is 15 everywhere.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class class_3218 extends class_1937 implements class_5281 {
    private final long seed;
    private final class_3176 server;
    private final class_3215 chunkManager;
    private final List<class_1297> entities = new ArrayList<>();
    private final List<class_3222> players = new ArrayList<>();

    public class_3218(long seed, int simulationDistance) {
        super(seed);
        this.seed = seed;
        this.server = new class_3176(simulationDistance);
        this.chunkManager = new class_3215(this);
    }

    public void tick(BooleanSupplier shouldKeepTicking) {
    }

    /**
     * A chunk that is not loaded gives null here, where the game's server world would load or
     * generate it.
     */
    @Override
    protected class_2791 chunkAt(int chunkX, int chunkZ) { return chunkManager.method_21730(chunkX, chunkZ); }

    @Override
    public long method_8412() { return seed; }

    public Iterable<class_1297> method_27909() { return entities; }
    public List<class_3222> method_18456() { return players; }
    public int method_22339(class_2338 pos) { return 15; }
    public class_3176 method_8503() { return server; }
    public class_3215 method_14178() { return chunkManager; }
    public Object method_64395() { return new Object(); }

    public void addEntity(class_1297 entity) {
        entities.add(entity);
        if (entity instanceof class_3222 player) players.add(player);
    }
}
