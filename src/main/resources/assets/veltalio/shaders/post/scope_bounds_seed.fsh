#version 150

uniform sampler2D InSampler;

out vec4 fragColor;

// Per tile of the 32 x 18 target: the mask's bounds (min x, min y, max x, max y in 0..1), or (1, 1, 0, 0) when empty.
void main() {
    ivec2 size = textureSize(InSampler, 0), tile = ivec2(gl_FragCoord.xy);
    ivec2 lo = tile * size / ivec2(32, 18), hi = (tile + 1) * size / ivec2(32, 18);
    vec4 b = vec4(vec2(size), 0.0, 0.0);
    for (int y = lo.y; y < hi.y; y++) {
        for (int x = lo.x; x < hi.x; x++) {
            if (texelFetch(InSampler, ivec2(x, y), 0).r > 0.5) {
                b = vec4(min(b.xy, vec2(x, y)), max(b.zw, vec2(x + 1, y + 1)));
            }
        }
    }
    fragColor = b.x < b.z ? b / vec4(vec2(size), vec2(size)) : vec4(1.0, 1.0, 0.0, 0.0);
}
