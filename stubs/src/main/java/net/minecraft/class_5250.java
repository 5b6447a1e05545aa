// Stand-in for Minecraft's mutable text (class_5250): content, appended texts and style; translations from every assets/*/lang/en_us.json.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.google.gson.JsonParser;

public class class_5250 implements class_2561 {
    private static Map<String, String> language;
    private final String literal, key;
    private final Object[] args;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.EMPTY;

    class_5250(String literal, String key, Object[] args) { this.literal = literal; this.key = key; this.args = args; }

    @Override public String getString() {
        StringBuilder out = new StringBuilder(key == null ? literal : translate(key, args));
        for (class_2561 sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    @Override public class_5250 method_27661() {
        class_5250 copy = new class_5250(literal, key, args);
        copy.siblings.addAll(siblings); copy.style = style;
        return copy;
    }

    /** Appends a literal. */
    public class_5250 method_27693(String text) { return method_10852(class_2561.method_43470(text)); }

    public class_5250 method_10852(class_2561 text) { siblings.add(text); return this; }

    public class_5250 method_27694(UnaryOperator<class_2583> change) { style = change.apply(style); return this; }

    /**
     * Fills the pattern with Java's String.format, so conversions beyond %s and %n$s work here,
     * which Minecraft's own translation parser does not accept; a malformed pattern comes back
     * unfilled.
     */
    private static String translate(String key, Object[] args) {
        String pattern = language().get(key);
        if (pattern == null) return key;
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) values[i] = args[i] instanceof class_2561 text ? text.getString() : args[i];
        try {
            return String.format(Locale.ROOT, pattern, values);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }

    /** Every assets/<namespace>/lang/en_us.json on the classpath, read once; later files override earlier keys. */
    private static synchronized Map<String, String> language() {
        if (language != null) return language;
        Map<String, String> map = new HashMap<>();
        try {
            // Only en_us is read, whatever language is chosen, and files are taken in class path
            // order rather than through Minecraft's resource packs.
            for (URL root : Collections.list(ClassLoader.getSystemClassLoader().getResources("assets"))) {
                if (root.getProtocol().equals("jar")) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    for (JarEntry entry : Collections.list(jar.entries()))
                        if (entry.getName().matches("assets/[^/]+/lang/en_us\\.json")) read(jar.getInputStream(entry), map);
                } else try (Stream<Path> spaces = Files.list(Path.of(root.toURI()))) {
                    for (Path file : spaces.map(p -> p.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList())
                        read(Files.newInputStream(file), map);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return language = map;
    }

    private static void read(InputStream in, Map<String, String> map) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonParser.parseReader(reader).getAsJsonObject().entrySet().forEach(e -> map.put(e.getKey(), e.getValue().getAsString()));
        }
    }
}
