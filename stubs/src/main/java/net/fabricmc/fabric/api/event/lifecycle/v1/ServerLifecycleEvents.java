// Stand-in of the mod loader's API (not the real loader): the server stopping event, fired by the
// stand-in server.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ServerLifecycleEvents {
    public static final Event<ServerStopping> SERVER_STOPPING = new Event<>();

    @FunctionalInterface
    public interface ServerStopping {
        /**
         * Fabric's callback takes a MinecraftServer; here it takes Object.
         */
        void onServerStopping(Object server);
    }

    /**
     * Fabric's Event dispatches through invoker(); this one only lists listeners.
     */
    public static final class Event<T> {
        private final List<T> listeners = new CopyOnWriteArrayList<>();

        public void register(T listener) { listeners.add(listener); }

        public List<T> listeners() { return listeners; }
    }
}
