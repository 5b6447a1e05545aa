package dev.veltalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.veltalio.mixin.OptionalMixins;

import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.StandInAgent;
import net.minecraft.class_310;
import net.minecraft.class_757;
import net.minecraft.class_759;

import org.junit.jupiter.api.Test;

/**
 * Runs alone in its own JVM with the Iris stand-in (stubs/iris: its API, its fabric.mod.json and the hand checks its mixins
 * add to the game) on the classpath; see the pom's "iris" test execution.
 */
class IrisTest {
    @Test
    void underAShaderPackThePostProcessingStepsAsideAndIrisHandChecksGoThroughTheMod() throws Exception {
        class_310 mc = Host.world();
        assertTrue(FabricLoader.getInstance().isModLoaded("iris"));
        assertTrue(StandInAgent.ERRORS.isEmpty(), () -> "mixin errors: " + StandInAgent.ERRORS);
        assertTrue(OptionalMixins.handHookReady, "one pack check patched in each Iris carrier");
        Object iris = Class.forName("net.irisshaders.iris.api.v0.IrisApi").getMethod("getInstance").invoke(null);
        Method vanillaHands = class_757.class.getMethod("iris$disableVanillaHandRendering");
        Method translucentHands = class_759.class.getMethod("iris$skipTranslucentHands");

        // At 854 wide, a scale of 2 gives a 1708-wide world target.
        VeltaLio.settings().renderScale = 2;
        Host.run(mc, 1);
        assertEquals(1708, mc.field_1769.outlineWidth, "no pack: the world renders at twice the size");
        iris.getClass().getField("shaderPackInUse").setBoolean(iris, true);
        // These counters are static and shared with other tests, so only their change is checked.
        int frames = LensRenderer.geometryFrames, restored = ShaderCompatibility.restoredHandCalls;
        Host.run(mc, 1);
        assertEquals(854, mc.field_1769.outlineWidth, "a pack renders the world: no supersampling");
        assertEquals(frames + 1, LensRenderer.geometryFrames, "the lens itself runs on, as the hand hook is ready");
        // The pack is in use, yet the body camera draws the hands late, so Iris's checks let vanilla hands through.
        assertFalse((boolean) vanillaHands.invoke(mc.field_1773));
        assertFalse((boolean) translucentHands.invoke(mc.field_1773.itemInHandRenderer));
        // One more for each of the two hand checks invoked above.
        assertEquals(restored + 2, ShaderCompatibility.restoredHandCalls);
    }
}
