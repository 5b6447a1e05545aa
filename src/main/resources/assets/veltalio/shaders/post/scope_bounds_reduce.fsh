#version 150

uniform sampler2D InSampler;

out vec4 fragColor;

// The union of all tile bounds: the mask's bounds for the whole frame, or (1, 1, 0, 0) when empty.
void main() {
    ivec2 size = textureSize(InSampler, 0);
    vec4 b = vec4(1.0, 1.0, 0.0, 0.0);
    for (int y = 0; y < size.y; y++) {
        for (int x = 0; x < size.x; x++) {
            vec4 t = texelFetch(InSampler, ivec2(x, y), 0);
            if (t.x < t.z) {
                b = vec4(min(b.xy, t.xy), max(b.zw, t.zw));
            }
        }
    }
    fragColor = b;
}
