// Stand-in for Minecraft's VertexConsumer: records the vertices (transformed) and the colour it is given, for the host to read.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class VertexConsumer {
    public final List<Vector3f> vertices = new ArrayList<>();
    public final float[] color = {1, 1, 1, 1};

    public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        vertices.add(pose.transformPosition(x, y, z, new Vector3f()));
        return this;
    }

    public VertexConsumer setColor(float r, float g, float b, float a) {
        color[0] = r;
        color[1] = g;
        color[2] = b;
        color[3] = a;
        return this;
    }
}
