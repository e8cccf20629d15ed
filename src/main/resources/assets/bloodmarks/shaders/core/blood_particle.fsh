#version 150

uniform sampler2D Sampler0;
uniform vec4 ColorModulator;
uniform int UseDensity;

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
    if (UseDensity != 0) color.a *= color.a;
    if (color.a < 0.004) discard;
    fragColor = color;
}
