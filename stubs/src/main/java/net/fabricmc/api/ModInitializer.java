// Stand-in for Fabric Loader's ModInitializer: a "main" entry point, run once when the mod loads.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
