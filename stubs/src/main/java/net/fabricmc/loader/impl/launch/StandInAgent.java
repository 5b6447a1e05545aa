// Stand-in for Fabric Loader's launch: a Java agent that starts the real Mixin, adds the mods' mixin configs and transforms
// the game's and the mods' classes as they load.
package net.fabricmc.loader.impl.launch;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import net.fabricmc.loader.impl.StandInLoader;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class StandInAgent implements ClassFileTransformer {
    /** Libraries that are never mixin targets; transforming them while Mixin itself loads would recurse. */
    private static final List<String> LIBRARIES = List.of("java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
            "org/objectweb/", "com/llamalad7/", "com/google/", "org/lwjgl/", "org/joml/", "org/slf4j/", "org/junit/",
            "org/opentest4j/", "org/apiguardian/", "org/apache/maven/", "net/fabricmc/loader/");
    /** Every class that passed through the transformer, for the Mixin service's class tracker. */
    static final Set<String> LOADED = ConcurrentHashMap.newKeySet();
    /** What the transformer threw: a mixin that does not apply ends up here and in the log. */
    public static final List<Throwable> ERRORS = new CopyOnWriteArrayList<>();
    private static final ThreadLocal<Boolean> BUSY = ThreadLocal.withInitial(() -> false);
    private final IMixinTransformer transformer;

    private StandInAgent(IMixinTransformer transformer) { this.transformer = transformer; }

    public static void premain(String args, Instrumentation instrumentation) throws ReflectiveOperationException {
        MixinBootstrap.init();
        for (String config : StandInLoader.INSTANCE.mixinConfigs()) Mixins.addConfiguration(config);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        StandInAgent agent = new StandInAgent(StandInMixinService.createTransformer());
        MixinExtrasBootstrap.init();
        instrumentation.addTransformer(agent);
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader == null || name == null || redefined != null || BUSY.get()) return null;
        for (String library : LIBRARIES) if (name.startsWith(library)) return null;
        String binary = name.replace('/', '.');
        LOADED.add(binary);
        BUSY.set(true);
        try {
            byte[] out = transformer.transformClassBytes(binary, binary, bytes);
            return out == bytes ? null : out;
        } catch (Throwable t) {
            // A failing mixin is recorded and the class loads untransformed; under Fabric Loader
            // the error stops the game.
            ERRORS.add(t);
            System.err.println("Mixin failed on " + binary + ": " + t);
            t.printStackTrace();
            return null;
        } finally {
            BUSY.set(false);
        }
    }
}
