// Stand-in for Fabric Loader's mod discovery: reads every fabric.mod.json on the classpath (id, entrypoints, mixin configs).
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.FabricLoader;

public final class StandInLoader implements FabricLoader {
    public static final StandInLoader INSTANCE = new StandInLoader();
    /** Mod id to its fabric.mod.json, in classpath order. */
    private final Map<String, JsonObject> mods = new LinkedHashMap<>();

    private StandInLoader() {
        try {
            for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("fabric.mod.json")))
                try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = JsonParser.parseReader(in).getAsJsonObject();
                    mods.putIfAbsent(mod.get("id").getAsString(), mod);
                }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The mixin config names that the mods list, as strings or as {"config": name} objects. */
    public List<String> mixinConfigs() {
        List<String> configs = new ArrayList<>();
        for (JsonObject mod : mods.values())
            if (mod.has("mixins"))
                for (JsonElement config : mod.getAsJsonArray("mixins"))
                    configs.add(config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
        return configs;
    }

    @Override public Path getGameDir() {
        return Path.of(System.getProperty("standin.gameDir", "run")).toAbsolutePath();
    }

    @Override public Path getConfigDir() {
        Path dir = getGameDir().resolve("config");
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override public boolean isModLoaded(String id) { return mods.containsKey(id); }

    /** A new instance of each class the mods list under the key (the client asks once, at start). */
    @Override public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> created = new ArrayList<>();
        for (JsonObject mod : mods.values()) {
            if (!mod.has("entrypoints") || !mod.getAsJsonObject("entrypoints").has(key)) continue;
            for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray(key)) {
                String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                try {
                    // Only a plain class name with a public no-argument constructor works here,
                    // and each call makes new instances; Fabric Loader also accepts Class::member
                    // references and reuses each entrypoint's instance.
                    created.add(type.cast(Class.forName(name, true, ClassLoader.getSystemClassLoader()).getConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("entrypoint " + name + " of " + mod.get("id"), e);
                }
            }
        }
        return created;
    }
}
