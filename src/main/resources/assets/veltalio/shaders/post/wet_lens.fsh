#version 150

uniform sampler2D InSampler;
uniform sampler2D EnvironmentSampler;

// WetLensModel.write: header, 96 drops (x, y, radius, opacity), (stretch, contour, tan half FOV, impact),
// (mid x, mid y, tail x, tail y), 2048 bin indices (16 x 8 tiles of 16), 512 film cells (32 x 16).
layout(std140) uniform WetConfig {
    vec4 Header[2];
    vec4 Drops[96];
    vec4 Shapes[96];
    vec4 Trails[96];
    vec4 Bins[512];
    vec4 Film[128];
};

// RainResidue.write: (fog, active cells, 192, 96), then six 4-bit cells per float.
layout(std140) uniform RunoffConfig {
    vec4 Runoff;
    vec4 Cells[768];
};

in vec2 texCoord;
out vec4 fragColor;

float film(ivec2 c) {
    c = clamp(c, ivec2(0), ivec2(31, 15));
    int i = c.y * 32 + c.x;
    return Film[i >> 2][i & 3];
}

float residue(ivec2 c) {
    c = clamp(c, ivec2(0), ivec2(191, 95));
    int i = c.y * 192 + c.x, f = i / 6;
    return float((int(Cells[f >> 2][f & 3] + 0.5) >> (i % 6 * 4)) & 15) / 15.0;
}

float filmAt(vec2 uv) {
    vec2 f = uv * vec2(32.0, 16.0) - 0.5, w = fract(f);
    ivec2 c = ivec2(floor(f));
    return mix(mix(film(c), film(c + ivec2(1, 0)), w.x), mix(film(c + ivec2(0, 1)), film(c + ivec2(1, 1)), w.x), w.y);
}

float residueAt(vec2 uv) {
    vec2 f = uv * vec2(192.0, 96.0) - 0.5, w = fract(f);
    ivec2 c = ivec2(floor(f));
    return mix(mix(residue(c), residue(c + ivec2(1, 0)), w.x), mix(residue(c + ivec2(0, 1)), residue(c + ivec2(1, 1)), w.x), w.y);
}

// One drop: an inverted, refracted view of the scene inside its outline, a darker rim and a highlight from the meter's light.
vec3 drop(int i, vec2 uv, vec3 col, float a) {
    vec4 d = Drops[i], s = Shapes[i];
    vec2 o = (uv - d.xy) * vec2(a, 1.0);
    o.y /= max(s.x, 0.2);
    float r = d.z * (1.0 + 0.25 * s.w) * (1.0 + 0.08 * s.y * sin(3.0 * atan(o.y, o.x + 1e-7) + s.y * 4.0));
    vec2 n = o / max(r, 1e-5);
    float l = length(n);
    if (l >= 1.0 || d.w <= 0.0) {
        return col;
    }
    vec2 bend = n * 0.16 / max(s.z, 0.05);
    vec2 src = d.xy - vec2(bend.x / a, bend.y);
    vec3 c = texture(InSampler, src).rgb * (1.0 - 0.45 * smoothstep(0.6, 1.0, l));
    c += texture(EnvironmentSampler, src).rgb * 0.6 * smoothstep(0.35, 0.0, length(n - vec2(-0.35, 0.4)));
    return mix(col, c, d.w * smoothstep(1.0, 0.9, l));
}

void main() {
    vec2 uv = texCoord;
    float a = Header[0].y;
    vec3 col = texture(InSampler, uv).rgb;
    // Film and runoff residue: a soft blur and darkening where wet.
    float wet = clamp(filmAt(uv), 0.0, 1.0) * 0.7;
    if (Runoff.y > 0.0) {
        wet = max(wet, residueAt(uv));
    }
    if (wet > 0.0) {
        vec2 px = wet * 3.0 / Header[1].xy;
        vec3 blur = (texture(InSampler, uv + px).rgb + texture(InSampler, uv - px).rgb
                + texture(InSampler, uv + vec2(px.x, -px.y)).rgb + texture(InSampler, uv - vec2(px.x, -px.y)).rgb) * 0.25;
        col = mix(col, blur, wet * 0.8) * (1.0 - 0.15 * wet);
    }
    // Drops listed in this pixel's tile; an overflowing tile (-2) checks every drop.
    ivec2 tile = clamp(ivec2(uv * vec2(16.0, 8.0)), ivec2(0), ivec2(15, 7));
    int base = (tile.y * 16 + tile.x) * 16;
    if (Bins[base >> 2].x < -1.5) {
        int count = int(Header[0].x + 0.5);
        for (int i = 0; i < count; i++) {
            col = drop(i, uv, col, a);
        }
    } else {
        for (int k = base; k < base + 16; k++) {
            float index = Bins[k >> 2][k & 3];
            if (index < 0.0) {
                break;
            }
            col = drop(int(index + 0.5), uv, col, a);
        }
    }
    // Condensation fog, lit by the meter, heavier towards the edges.
    col = mix(col, texture(EnvironmentSampler, uv).rgb * 0.85 + 0.1, Runoff.x * (0.6 + 0.4 * smoothstep(0.2, 0.8, length(uv - 0.5))));
    fragColor = vec4(col, 1.0);
}
