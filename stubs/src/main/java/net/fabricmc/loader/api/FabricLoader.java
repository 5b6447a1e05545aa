// Stand-in for Fabric Loader's public API: the mods found on the classpath, their entrypoints and the game's folders.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.impl.StandInLoader;

public interface FabricLoader {
    static FabricLoader getInstance() { return StandInLoader.INSTANCE; }

    Path getGameDir();

    /** {@code config/} under the game folder, created when missing. */
    Path getConfigDir();

    boolean isModLoaded(String id);

    <T> List<T> getEntrypoints(String key, Class<T> type);
}
