#version 150

uniform sampler2D InSampler;

in vec2 texCoord;
out vec4 fragColor;

// Bright parts of the scene, blurred, for the 640 x 360 glow target.
void main() {
    vec3 sum = vec3(0.0);
    float total = 0.0;
    for (int y = -2; y <= 2; y++) {
        for (int x = -2; x <= 2; x++) {
            float w = exp(-float(x * x + y * y) * 0.25);
            vec3 c = texture(InSampler, texCoord + vec2(x, y) * vec2(2.0 / 640.0, 2.0 / 360.0)).rgb;
            sum += max(c - 0.6, 0.0) / 0.4 * w;
            total += w;
        }
    }
    fragColor = vec4(sum / total, 1.0);
}
