/*
 * Estimates sun glare only when the system property is set. update eases visibility every call but
 * raycasts toward the sun only every .12 s, setting target visibility and heat. metering returns
 * glare weighted by how closely the view faces the sun. write packs four floats for the shader:
 * screen x, screen y, intensity, and a term that grows as the optical field of view narrows.
 * Without the property, metering returns 0 and write emits zeros.
 */
package dev.veltalio;

import java.nio.ByteBuffer;

import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4184;

import org.joml.Vector3f;

/** Optional sun glare, enabled only by the bodycam.experimentalSolar system property. */
public final class SolarLens {
    private static final boolean EXPERIMENTAL=Boolean.getBoolean("bodycam.experimentalSolar");
    private static class_243 direction=class_243.field_1353;
    private static double clock,visibility,targetVisibility;
    /**
     * heat is set only by update and reset.
     */
    static double heat; public static double heating(){return heat;}

    static void reset(){heat=targetVisibility=visibility=clock=0;direction=class_243.field_1353;}
    /**
     * Alignment is raised to the 8th power, so glare drops off sharply off-axis; for example, a
     * dot product of .9 gives .43.
     */
    static double metering(){if(!EXPERIMENTAL)return 0;class_310 mc=class_310.method_1551();if(mc.field_1724==null)return 0;Vector3f f=new Vector3f(0,0,-1).rotate(mc.field_1773.method_19418().method_23767());return visibility*Math.pow(Math.max(0,direction.method_1026(new class_243(f))),8);}
    /**
     * The sun direction lies in the X-Y plane from the celestial angle. At height .02 or below, or
     * when the player is submerged or the dimension lacks a skylight, everything zeroes. Target
     * visibility needs a 384-block ray to hit nothing. It is scaled by one minus rain strength and
     * fades in until the sun's height reaches .2.
     */
    static void update(double dt){if(dt<=0)return;visibility+=(targetVisibility-visibility)*-Math.expm1(-dt*12);clock-=dt;if(clock>0)return;clock=.12;class_310 mc=class_310.method_1551();if(!mc.field_1687.method_8597().comp_642()||mc.field_1724.method_5869()){heat=visibility=targetVisibility=0;return;}double angle=mc.field_1687.method_8442(1);direction=new class_243(-Math.sin(angle),Math.cos(angle),0);if(direction.field_1351<=.02){heat=visibility=targetVisibility=0;return;}class_243 eye=mc.field_1724.method_33571();class_3965 hit=mc.field_1687.method_17742(new class_3959(eye,eye.method_1019(direction.method_1021(384)),class_3959.class_3960.field_23142,class_3959.class_242.field_1347,mc.field_1724));targetVisibility=hit.method_17783()==class_239.class_240.field_1333?(1f-mc.field_1687.method_8430(1))*Math.min(1,direction.field_1351*5):0;Vector3f f=new Vector3f(0,0,-1).rotate(mc.field_1773.method_19418().method_23767());heat=DropPhysics.solarAbsorption(visibility,direction.field_1351,direction.method_1026(new class_243(f)));}

    /**
     * Every path writes exactly four floats so the buffer layout stays fixed. A sun behind the
     * camera or projected outside [-1,1] writes zeros. Coordinates pass through lens distortion,
     * then map from [-1,1] to [0,1]. Intensity drops to 28% under a shader pack.
     */
    static void write(final ByteBuffer data){if(!EXPERIMENTAL){data.putFloat(0).putFloat(0).putFloat(0).putFloat(0);return;}class_310 mc=class_310.method_1551();if(visibility<=.001||!VeltaLio.settings().colorGrade){zero(data);return;}class_4184 camera=mc.field_1773.method_19418();class_243 p=VeltaLio.project(camera.method_19326().method_1019(direction.method_1021(256)));if(direction.method_1026(new class_243(new Vector3f(0,0,-1).rotate(camera.method_23767())))<=0){zero(data);return;}if(!Double.isFinite(p.field_1352)||Math.max(Math.abs(p.field_1352),Math.abs(p.field_1351))>1){zero(data);return;}LensGeometry.Point xy=LensGeometry.displayRecorded(p.field_1352,p.field_1351,VeltaLio.profile().distortion*VeltaLio.settings().optics,(double)mc.method_22683().method_4489()/Math.max(1,mc.method_22683().method_4506()),VeltaLio.RIG.pose,VeltaLio.settings().optics);data.putFloat((float)(xy.x()*.5+.5)).putFloat((float)(xy.y()*.5+.5)).putFloat((float)(visibility*(ShaderCompatibility.shaderPackActive()?.28:1))).putFloat((float)(.021/Math.tan(Math.toRadians(VeltaLio.RIG.opticalFov)*.5)));}
    private static void zero(ByteBuffer data){data.putFloat(0).putFloat(0).putFloat(0).putFloat(0);}
}
