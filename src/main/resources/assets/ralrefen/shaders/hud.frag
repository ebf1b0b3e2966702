#version 450 core

// Builds the presented in-between frame: the interpolated scene, except where the interface
// differs from the scene without it or where either frame had foreground, which keep the real
// frame's pixel.
layout(binding = 0) uniform sampler2D withUi;
layout(binding = 1) uniform sampler2D withoutUi;
layout(binding = 2) uniform sampler2D interpolated;
layout(binding = 3) uniform sampler2D foreground;
layout(binding = 4) uniform sampler2D previousForeground;

in vec2 texCoord;
layout(location = 0) out vec4 color;

float mask(sampler2D s)
{
	return texelFetch(s, min(ivec2(texCoord * vec2(textureSize(s, 0))), textureSize(s, 0) - 1), 0).r;
}

void main()
{
	ivec2 p = ivec2(gl_FragCoord.xy);
	vec4 real = texelFetch(withUi, p, 0);
	bool ui = any(greaterThanEqual(abs(real.rgb - texelFetch(withoutUi, p, 0).rgb), vec3(0.5 / 255.0)));
	bool held = mask(foreground) > 0.5 || mask(previousForeground) > 0.5;
	color = ui || held ? real : texelFetch(interpolated, p, 0);
}
