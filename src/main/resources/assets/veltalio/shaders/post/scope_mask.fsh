#version 150

out vec4 fragColor;

// Drawn under the scope's stencil test: 1 wherever the stencil lets it through.
void main() {
    fragColor = vec4(1.0);
}
