#version 150

uniform sampler2D InSampler;

layout(std140) uniform LensConfig {
    vec4 L[6];
};

in vec2 texCoord;
out vec4 fragColor;

float hash(vec2 p) {
    return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453);
}

// Exposure (a linear gain, applied to the encoded image), burn, low-light darkness.
void main() {
    vec3 col = texture(InSampler, texCoord).rgb * pow(max(L[1].y, 0.0), 1.0 / 2.4);
    col = mix(col, col * vec3(1.2, 0.92, 0.7) + vec3(0.05, 0.015, 0.0), clamp(L[4].y, 0.0, 1.0));
    float dark = clamp(L[4].w, 0.0, 1.0);
    col = mix(vec3(dot(col, vec3(0.299, 0.587, 0.114))), col, 1.0 - 0.5 * dark) * (1.0 - 0.35 * dark);
    col += (hash(gl_FragCoord.xy + mod(floor(L[0].x * 24.0), 64.0) * vec2(23.7, 11.3)) - 0.5) * 0.08 * dark;
    fragColor = vec4(col, 1.0);
}
