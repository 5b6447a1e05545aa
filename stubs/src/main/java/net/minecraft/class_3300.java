// Stand-in for Minecraft's ResourceManager (class_3300): opens assets/<namespace>/<path> from the classpath.
package net.minecraft;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class class_3300 {
    public InputStream open(class_2960 id) throws IOException {
        String name = "assets/" + id.method_12836() + "/" + id.method_12832();
        // Reads the classpath only, ignoring resource packs.
        InputStream in = class_3300.class.getClassLoader().getResourceAsStream(name);
        if (in == null) throw new FileNotFoundException(name);
        return in;
    }
}
