package dev.veltalio;

import dev.veltalio.mixin.OptionalMixins;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

import net.fabricmc.loader.api.FabricLoader;

/** Runtime state shared by shader-pack compatibility guards. */
public final class ShaderCompatibility {
    /**
     * Null when Iris is absent, could not be bound, or a query once threw.
     */
    private static MethodHandle packQuery;
    // Iris is looked up once, during class initialization.
    private static final boolean IRIS_PRESENT=FabricLoader.getInstance().isModLoaded("iris");
    static{if(IRIS_PRESENT)try{Class<?> api=Class.forName("net.irisshaders.iris.api.v0.IrisApi");Object instance=api.getMethod("getInstance").invoke(null);packQuery=MethodHandles.publicLookup().unreflect(api.getMethod("isShaderPackInUse")).bindTo(instance);}catch(ReflectiveOperationException|LinkageError e){VeltaLio.LOG.warn("Cannot query Iris shader state",e);}}
    /**
     * Without a query handle, a present Iris counts as active. A failed call keeps reporting
     * active from then on.
     */
    public static boolean shaderPackActive(){if(packQuery==null)return IRIS_PRESENT;try{return(boolean)packQuery.invokeExact();}catch(Throwable e){VeltaLio.LOG.warn("Iris query failed; disabling camera post-processing",e);packQuery=null;return true;}}
    /** Lifts Iris's hand suppression while FieldTape draws hands late. */
    public static boolean keepIrisHandSuppression(boolean original){if(original&&lateHands()){restoredHandCalls++;return false;}return original;}
    /** False when Iris is present but cannot be queried, or a pack is active without a scope pass or hand hook. */
    public static boolean geometryCompatible(){return!IRIS_PRESENT||packQuery!=null&&(!shaderPackActive()||ScopePassBridge.installed()||OptionalMixins.handHookReady);}
    /**
     * Counters kept for diagnostics; nothing here resets them.
     */
    public static int suppressedHandPasses,restoredHandCalls;
    /** True when FieldTape should draw the hands late under an active shader pack. */
    public static boolean lateHands(){return!ScopePassBridge.installed()&&OptionalMixins.handHookReady&&VeltaLio.profile()==CameraProfile.FIELDTAPE&&LensRenderer.canRender()&&shaderPackActive();}
}
