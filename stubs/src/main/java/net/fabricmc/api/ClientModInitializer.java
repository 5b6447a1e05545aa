// Stand-in for Fabric Loader's client entrypoint (ClientModInitializer): called once as the client starts.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
