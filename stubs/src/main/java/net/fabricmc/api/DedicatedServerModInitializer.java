// Stand-in of the mod loader's API (not the real loader): a dedicated server entrypoint.
package net.fabricmc.api;

public interface DedicatedServerModInitializer {
    void onInitializeServer();
}
