#version 150

uniform sampler2D InSampler;

out vec4 fragColor;

// One texel of the 16 x 12 light meter: the average of its block of the scene.
void main() {
    ivec2 size = textureSize(InSampler, 0), cell = ivec2(gl_FragCoord.xy);
    ivec2 lo = cell * size / ivec2(16, 12), hi = max((cell + 1) * size / ivec2(16, 12), lo + 1);
    vec3 sum = vec3(0.0);
    for (int y = lo.y; y < hi.y; y++) {
        for (int x = lo.x; x < hi.x; x++) {
            sum += texelFetch(InSampler, min(ivec2(x, y), size - 1), 0).rgb;
        }
    }
    fragColor = vec4(sum / float((hi.x - lo.x) * (hi.y - lo.y)), 1.0);
}
