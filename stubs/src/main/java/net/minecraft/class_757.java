// Stand-in for Minecraft's GameRenderer (class_757): one frame in the game's order, the crosshair hit and a blit shader.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.opengl.GL33C;

public class class_757 {
    private final class_310 client;
    private final class_4184 camera = new class_4184();
    public final class_759 itemInHandRenderer = new class_759();
    /** The FOV the last world frame was projected with. */
    public double fov;
    int blitProgram, blitVao;

    public class_757(class_310 client) { this.client = client; }

    public class_4184 method_19418() { return camera; }

    /** Builds the renderer's shaders again. */
    public void reloadShaders() {
        if (blitProgram != 0) GL33C.glDeleteProgram(blitProgram);
        if (blitVao == 0) blitVao = GL33C.glGenVertexArrays();
        blitProgram = GL33C.glCreateProgram();
        int vertex = shader(GL33C.GL_VERTEX_SHADER, "#version 330 core\nout vec2 uv;"
                + "void main(){vec2 p=vec2((gl_VertexID<<1)&2,gl_VertexID&2);uv=p;gl_Position=vec4(p*2.0-1.0,0.0,1.0);}");
        int fragment = shader(GL33C.GL_FRAGMENT_SHADER, "#version 330 core\nuniform sampler2D DiffuseSampler;in vec2 uv;out vec4 color;"
                + "void main(){color=vec4(texture(DiffuseSampler,uv).rgb,1.0);}");
        GL33C.glAttachShader(blitProgram, vertex);
        GL33C.glAttachShader(blitProgram, fragment);
        GL33C.glLinkProgram(blitProgram);
        GL33C.glDeleteShader(vertex);
        GL33C.glDeleteShader(fragment);
        if (GL33C.glGetProgrami(blitProgram, GL33C.GL_LINK_STATUS) == 0)
            throw new IllegalStateException("blit shader: " + GL33C.glGetProgramInfoLog(blitProgram));
    }

    private static int shader(int type, String source) {
        int id = GL33C.glCreateShader(type);
        GL33C.glShaderSource(id, source);
        GL33C.glCompileShader(id);
        if (GL33C.glGetShaderi(id, GL33C.GL_COMPILE_STATUS) == 0) throw new IllegalStateException(GL33C.glGetShaderInfoLog(id));
        return id;
    }

    public void render(class_9779 tick, boolean renderLevel) {
        if (renderLevel && client.field_1687 != null && client.field_1724 != null) renderLevel(tick);
        client.method_1522().method_1235(true);
        class_332 graphics = new class_332(client);
        if (client.field_1687 != null) client.field_1705.render(graphics, tick);
        if (client.field_1755 != null)
            client.field_1755.method_25394(graphics, (int) client.mouseX, (int) client.mouseY, tick.method_60637(true));
        graphics.method_51452();
        client.lastGui = graphics;
    }

    public void renderLevel(class_9779 tick) {
        float partialTick = tick.method_60637(true);
        class_1297 entity = client.method_1560();
        pick(entity, partialTick);
        class_5498 type = client.field_1690.method_31044();
        camera.setup(client.field_1687, entity, !type.method_31034(), type == class_5498.THIRD_PERSON_FRONT, partialTick);
        fov = getFov(camera, partialTick, true);
        Matrix4f projection = projection(fov);
        RenderSystem.setProjectionMatrix(projection);
        Matrix4f view = new Matrix4f().rotation(camera.method_23767().conjugate(new Quaternionf()));
        client.field_1769.renderLevel(tick, false, camera, this, view, projection);
        renderItemInHand(camera, partialTick, projection);
        class_746 player = client.field_1724;
        if (!camera.isDetached() && player.method_5809() && !player.method_7325()) class_4603.renderFire(client, new class_4587());
    }

    private Matrix4f projection(double fov) {
        class_1041 window = client.method_22683();
        return new Matrix4f().perspective((float) Math.toRadians(fov), (float) window.method_4489() / window.method_4506(), 0.05f, 1024f);
    }

    /** The FOV setting (70 when the setting does not apply); a spyglass zooms to a tenth of it. */
    public double getFov(class_4184 camera, float partialTick, boolean useFovSetting) {
        // This stub ignores partialTick and returns only the setting or 70 with the spyglass cut,
        // while the game also blends in sprint, flight and effect changes and narrows the view
        // under water and while the player dies.
        double fov = useFovSetting ? client.field_1690.method_41808().method_41753() : 70.0;
        if (useFovSetting && camera.getEntity() instanceof class_746 player && player.method_31550()) fov *= 0.1;
        return fov;
    }

    /** First person only, with the hands' own projection at the default FOV. */
    public void renderItemInHand(class_4184 camera, float partialTick, Matrix4f projection) {
        class_746 player = client.field_1724;
        if (camera.isDetached() || camera.getEntity() != player || player.method_6113() || player.method_7325()) return;
        RenderSystem.setProjectionMatrix(projection(getFov(camera, partialTick, false)));
        // The game takes the hands' light from the entity render dispatcher, with block and sky
        // light packed apart; this stub shifts the level's combined brightness into the sky-light
        // bits alone.
        int light = client.field_1687.method_22339(player.method_24515()) << 20;
        itemInHandRenderer.renderHandsWithItems(partialTick, new class_4587(), client.method_22940().method_23000(), player, light);
        RenderSystem.setProjectionMatrix(projection);
    }

    /** The block (4.5 blocks) or entity (3 blocks) under the crosshair, into the client's hit result. */
    private void pick(class_1297 entity, float partialTick) {
        class_243 eye = entity.method_30950(partialTick).method_1031(0, entity.method_5751(), 0);
        class_243 look = class_243.method_1030(entity.viewPitch(partialTick), entity.viewYaw(partialTick));
        class_239 hit = client.field_1687.method_17742(new class_3959(eye, eye.method_1019(look.method_1021(4.5)),
                class_3959.class_3960.field_17559, class_3959.class_242.field_1348, entity));
        double reach = Math.min(3, eye.method_1022(hit.method_17784()));
        for (class_1297 other : client.field_1687.entities) {
            if (other == entity) continue;
            var point = other.method_5829().method_992(eye, eye.method_1019(look.method_1021(reach)));
            if (point.isPresent()) {
                reach = eye.method_1022(point.get());
                hit = new class_3966(other, point.get());
            }
        }
        client.field_1765 = hit;
    }
}
