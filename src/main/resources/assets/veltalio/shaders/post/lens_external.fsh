#version 150

uniform sampler2D InSampler;
uniform sampler2D GlowSampler;
uniform sampler2D EnvironmentSampler;
uniform sampler2D DepthSampler;
uniform sampler2D OpticSampler;
uniform float MaskReady;
uniform float DepthCutoff;
uniform float NativeBackground;
uniform float MagnifiedAperture;

layout(std140) uniform LensConfig {
    vec4 L[6];
};

in vec2 texCoord;
out vec4 fragColor;

float hash(vec2 p) {
    return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453);
}

// The mapping of LENS-FORMULA.md: output texCoord -> source texCoord (inverted by LensGeometry.displayRecorded).
vec2 lensSource(vec2 t) {
    float a = L[3].x / L[3].y, c = cos(L[4].x), s = sin(L[4].x);
    vec2 q = t * 2.0 - 1.0 - L[4].zw;
    q = vec2((q.x * a * c - q.y * s) / a, q.x * a * s + q.y * c);
    q.y += L[4].y;
    float r2 = (q.x * q.x * a * a + q.y * q.y) / (a * a + 1.0);
    return q * (1.0 + L[0].y * r2) / (1.0 + L[0].y) * 0.5 + 0.5;
}

float luma(vec3 c) {
    return dot(c, vec3(0.299, 0.587, 0.114));
}

// Anti-aliased tap: 2 = box filter over the output pixel of the enlarged source, 1 = edge blend, 0 = plain.
vec3 tap(vec2 uv, vec2 px) {
    if (L[3].w > 1.5) {
        vec2 h = px * 0.25;
        return (texture(InSampler, uv + h).rgb + texture(InSampler, uv - h).rgb
                + texture(InSampler, uv + vec2(h.x, -h.y)).rgb + texture(InSampler, uv - vec2(h.x, -h.y)).rgb) * 0.25;
    }
    vec3 c = texture(InSampler, uv).rgb;
    if (L[3].w > 0.5) {
        vec2 e = 1.0 / vec2(textureSize(InSampler, 0));
        vec3 l = texture(InSampler, uv - vec2(e.x, 0.0)).rgb, r = texture(InSampler, uv + vec2(e.x, 0.0)).rgb;
        vec3 d = texture(InSampler, uv - vec2(0.0, e.y)).rgb, u = texture(InSampler, uv + vec2(0.0, e.y)).rgb;
        float lo = min(luma(c), min(min(luma(l), luma(r)), min(luma(d), luma(u))));
        float hi = max(luma(c), max(max(luma(l), luma(r)), max(luma(d), luma(u))));
        c = mix(c, (l + r + d + u) * 0.25, 0.5 * smoothstep(0.06, 0.25, hi - lo));
    }
    return c;
}

void main() {
    vec2 px = fwidth(texCoord);
    // The scope-mod scene (GlowSampler) stays as it is inside the aperture and in the foreground (hands, weapon);
    // the aperture is the mask inside its bounds, or where the scene differs from the native scope background.
    vec4 scene = texture(GlowSampler, texCoord);
    bool keep = texture(DepthSampler, texCoord).r < DepthCutoff;
    if (MagnifiedAperture > 0.5 && MaskReady > 0.5 && texture(OpticSampler, texCoord).r > 0.5) {
        vec4 b = texelFetch(EnvironmentSampler, ivec2(0), 0);
        keep = keep || NativeBackground > 0.5 || (all(greaterThanEqual(texCoord, b.xy)) && all(lessThanEqual(texCoord, b.zw)));
    }
    if (MagnifiedAperture > 0.5 && NativeBackground > 0.5) {
        vec3 d = abs(scene.rgb - texture(EnvironmentSampler, texCoord).rgb);
        keep = keep || max(d.r, max(d.g, d.b)) > 0.02;
    }
    if (keep) {
        fragColor = vec4(scene.rgb, 1.0);
        return;
    }
    float a = L[3].x / L[3].y, time = L[0].x, e = L[2].y, seed = L[2].z;
    int event = int(L[2].x + 0.5), group = (event - 1) / 3;
    // Interference: tearing rows (types 1-3) and a vertical jump (4-6) move the read position.
    vec2 t = texCoord;
    if (event > 0 && group == 0) {
        t.x += e * 0.04 * (hash(vec2(floor(t.y * 48.0), seed)) - 0.5) * step(0.6, hash(vec2(floor(t.y * 12.0), seed + 1.0)));
    } else if (event > 0 && group == 1) {
        t.y += e * 0.03 * (hash(vec2(floor(time * 30.0), seed)) - 0.5);
    }
    vec2 src = lensSource(t);
    vec2 ca = (src - 0.5) * L[1].x * 4.0;
    vec3 col = vec3(tap(src + ca, px).r, tap(src, px).g, tap(src - ca, px).b);
    // Sun glare at its recorded screen position.
    if (L[5].z > 0.0) {
        float d = length((texCoord - L[5].xy) * vec2(a, 1.0));
        col += vec3(1.0, 0.94, 0.82) * L[5].z * (exp(-d * d / (L[5].w * L[5].w)) + 0.15 * exp(-d / (L[5].w * 6.0)));
    }
    // Vignette, then the rounded frame corners darkened by the darkening setting.
    vec2 p = texCoord * 2.0 - 1.0;
    float r2 = (p.x * p.x * a * a + p.y * p.y) / (a * a + 1.0);
    col *= 1.0 - L[0].z * r2 * r2;
    vec2 corner = abs(p * vec2(a, 1.0)) - vec2(a, 1.0) + L[2].w;
    col *= 1.0 - clamp(L[3].z, 0.0, 1.0) * smoothstep(0.0, 0.015, length(max(corner, 0.0)) - L[2].w);
    // Static (types 7-9) and a rolling dark bar (10-12).
    if (event > 0 && group == 2) {
        col = mix(col, vec3(hash(gl_FragCoord.xy + seed + floor(time * 30.0))), e * 0.35);
    } else if (event > 0 && group == 3) {
        col *= 1.0 - e * 0.3 * (0.5 + 0.5 * sin(texCoord.y * 30.0 + seed + time * 20.0));
    }
    col += (hash(gl_FragCoord.xy + mod(floor(time * 24.0), 64.0) * vec2(17.13, 31.71)) - 0.5) * L[0].w * 4.0;
    fragColor = vec4(col, 1.0);
}
