#version 150

uniform sampler2D InSampler;
uniform sampler2D GlowSampler;

layout(std140) uniform LensConfig {
    vec4 L[6];
};

layout(std140) uniform BodyPhoto {
    vec4 Photo[2];
};

in vec2 texCoord;
out vec4 fragColor;

float hash(vec2 p) {
    return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453);
}

// The sensor pass with the glow added and BodyPhoto's exposure and white-balance gains (the 1/2.4 set, for the encoded image).
void main() {
    vec3 col = texture(InSampler, texCoord).rgb + texture(GlowSampler, texCoord).rgb * 0.25;
    col *= Photo[1].x * vec3(Photo[1].y, 1.0, Photo[1].z);
    col = mix(col, col * vec3(1.2, 0.92, 0.7) + vec3(0.05, 0.015, 0.0), clamp(L[4].y, 0.0, 1.0));
    float dark = clamp(L[4].w, 0.0, 1.0);
    col = mix(vec3(dot(col, vec3(0.299, 0.587, 0.114))), col, 1.0 - 0.5 * dark) * (1.0 - 0.35 * dark);
    col += (hash(gl_FragCoord.xy + mod(floor(L[0].x * 24.0), 64.0) * vec2(23.7, 11.3)) - 0.5) * 0.08 * dark;
    fragColor = vec4(col, 1.0);
}
