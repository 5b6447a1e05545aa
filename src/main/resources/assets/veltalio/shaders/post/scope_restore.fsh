#version 150

uniform sampler2D InSampler;
uniform sampler2D EnvironmentSampler;

out vec4 fragColor;

// The scene copy where the mask (EnvironmentSampler) is set; nothing is written elsewhere.
void main() {
    ivec2 p = ivec2(gl_FragCoord.xy);
    if (texelFetch(EnvironmentSampler, p, 0).r < 0.5) {
        discard;
    }
    fragColor = vec4(texelFetch(InSampler, p, 0).rgb, 1.0);
}
