#version 150

uniform sampler2D InSampler;

out vec4 fragColor;

// One texel of the 16 x 12 light meter: the average of its block of the scene, taken on an 8 x 8 grid of samples.
void main() {
    vec2 cell = floor(gl_FragCoord.xy) / vec2(16.0, 12.0), step = 1.0 / vec2(128.0, 96.0);
    vec3 sum = vec3(0.0);
    for (int y = 0; y < 8; y++) {
        for (int x = 0; x < 8; x++) {
            sum += texture(InSampler, cell + (vec2(x, y) + 0.5) * step).rgb;
        }
    }
    fragColor = vec4(sum / 64.0, 1.0);
}
