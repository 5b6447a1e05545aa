/*
 * After the injected setup returns, moves and turns only the instance that the client's field_1773
 * returns from method_19418, and does nothing during secondary scope passes. RIG.update runs first
 * with setup's unmodified position and angles. If the mod is active, a mount offset is built from
 * the rig pose and camera profile, shortened by ray probes so it stops short of blocks, and
 * applied together with yaw, pitch and roll offsets. The final quaternion and vectors are then
 * handed to CameraBasis.
 */
package dev.veltalio.mixin;

import dev.veltalio.CameraBasis;
import dev.veltalio.CameraProfile;
import dev.veltalio.VeltaLio;
import dev.veltalio.MotionModel;
import dev.veltalio.ScopePassBridge;

import net.minecraft.class_1297;
import net.minecraft.class_1922;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3726;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_4184.class)
public abstract class CameraMixin {
    /**
     * Mutable position reused for every cell in veltalio$emptyMountSpace, so the scan allocates no
     * new position per cell.
     */
    @Unique private final class_2338.class_2339 veltalio$probeBlock = new class_2338.class_2339();
    @Shadow private float field_18717;
    @Shadow private float field_18718;
    @Shadow @Final private Quaternionf field_21518;
    @Shadow @Final private Vector3f field_18714;
    @Shadow @Final private Vector3f field_18715;
    @Shadow @Final private Vector3f field_18716;

    @Shadow protected abstract void method_19325(float yRot, float xRot);
    @Shadow protected abstract void method_19322(class_243 position);
    @Shadow public abstract class_243 method_19326();

    @Inject(method = "setup", at = @At("RETURN"))
    private void veltalio$mount(class_1922 level, class_1297 camera, boolean thirdPerson,
        boolean mirrored, float partialTick, CallbackInfo ci) {
        if ((Object) this != class_310.method_1551().field_1773.method_19418()) return;
        if (ScopePassBridge.secondary()) return;
        // Called before any change below, so the rig sees setup's own values, and it keeps
        // updating even while the mod is inactive.
        VeltaLio.RIG.update(partialTick, method_19326(), field_18718, field_18717);
        if (!VeltaLio.active()) return;
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        MotionModel.Pose pose = VeltaLio.RIG.pose;
        CameraProfile cameraProfile = VeltaLio.profile();
        boolean stableMount = player.method_20232() || player.method_6128() || player.method_5751() < 0.8D;
        // Drop is profile drop times the height setting times method_55693, cut to 65% when
        // method_18276 holds; for example 0.2, 1.0 and 1.0 give 0.13. Stable mounts get no drop.
        double mountDrop = stableMount
            ? 0.0
            : cameraProfile.drop * VeltaLio.settings().height * player.method_55693()
                * (player.method_18276() ? 0.65 : 1.0);
        // Stable mounts keep the pose's vertical offset only for FIELDTAPE while method_5799
        // holds, and then at 60%.
        double stableVertical = stableMount
            ? (cameraProfile == CameraProfile.FIELDTAPE && player.method_5799() ? pose.vertical() * 0.6 : 0.0)
            : pose.vertical();
        // The lateral offset runs along field_18716 as setup left it, before this method changes
        // the rotation.
        class_243 localMount = new class_243(field_18716).method_1021(-pose.lateral())
            .method_1031(0.0, -mountDrop + stableVertical, 0.0);
        // FIELDTAPE discards the offset just built and uses the rig's mountOffset instead.
        if (cameraProfile == CameraProfile.FIELDTAPE) localMount = VeltaLio.RIG.mountOffset;
        class_243 leftShoulder = method_19326();
        double safeFraction = 1.0;
        double requestedDistance = localMount.method_1033();
        // When the whole box swept by the FIELDTAPE offset has no collision shapes, probing is
        // skipped and the full offset is used.
        boolean openTerrainMount = cameraProfile == CameraProfile.FIELDTAPE
            && veltalio$emptyMountSpace(leftShoulder, localMount);
        // Probe from the eight corners of a small cube so the camera stays clear of nearby blocks.
        for (int probe = 0; probe < 8 && !openTerrainMount && requestedDistance > 0.0001; ++probe) {
            class_243 probeOrigin = leftShoulder.method_1031(
                (probe & 1) == 0 ? -0.06 : 0.06,
                (probe & 2) == 0 ? -0.06 : 0.06,
                (probe & 4) == 0 ? -0.06 : 0.06
            );
            class_3965 probeHit = client.field_1687.method_17742(new class_3959(
                probeOrigin,
                probeOrigin.method_1019(localMount),
                class_3959.class_3960.field_23142,
                class_3959.class_242.field_1348,
                player
            ));
            if (probeHit.method_17783() != class_239.class_240.field_1333) {
                // Keeps the smallest fraction over all hits, backed off by 0.025 and never below
                // 0; for example, a 0.5 request hit 0.3 away gives (0.3 - 0.025) / 0.5 = 0.55.
                safeFraction = Math.min(
                    safeFraction,
                    Math.max(0.0, (probeOrigin.method_1022(probeHit.method_17784()) - 0.025) / requestedDistance)
                );
            }
        }
        method_19322(leftShoulder.method_1019(localMount.method_1021(safeFraction)));
        method_19325(field_18718 + (float) pose.yaw(), field_18717 + (float) pose.pitch());
        // Roll goes onto the quaternion after method_19325, and CameraBasis.update reads it only
        // afterwards, so the basis includes the roll.
        field_21518.rotateZ((float) Math.toRadians(pose.roll()));
        CameraBasis.update(field_21518, field_18714, field_18715, field_18716);
    }

    @Unique
    private boolean veltalio$emptyMountSpace(class_243 leftShoulder, class_243 desired) {
        // Cell bounds of the box running from the shoulder to shoulder plus offset, widened by the
        // 0.06 probe half-size on every side.
        int minX = class_3532.method_15357(leftShoulder.field_1352 + Math.min(0.0, desired.field_1352) - 0.06);
        int maxX = class_3532.method_15357(leftShoulder.field_1352 + Math.max(0.0, desired.field_1352) + 0.06);
        int minY = class_3532.method_15357(leftShoulder.field_1351 + Math.min(0.0, desired.field_1351) - 0.06);
        int maxY = class_3532.method_15357(leftShoulder.field_1351 + Math.max(0.0, desired.field_1351) + 0.06);
        int minZ = class_3532.method_15357(leftShoulder.field_1350 + Math.min(0.0, desired.field_1350) - 0.06);
        int maxZ = class_3532.method_15357(leftShoulder.field_1350 + Math.max(0.0, desired.field_1350) + 0.06);
        class_638 level = class_310.method_1551().field_1687;
        class_3726 collision = class_3726.method_16195(class_310.method_1551().field_1724);
        // Returns false at the first cell whose collision shape for the player fails method_1110;
        // true only if every cell passes.
        for (int z = minZ; z <= maxZ; ++z)
            for (int y = minY; y <= maxY; ++y)
                for (int x = minX; x <= maxX; ++x)
                    if (!level.method_8320(veltalio$probeBlock.method_10103(x, y, z))
                        .method_26202(level, veltalio$probeBlock, collision).method_1110()) return false;
        return true;
    }

}
