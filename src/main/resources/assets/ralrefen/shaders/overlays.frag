#version 450 core

// Pins pixels drawn after the world capture (colour changed since then, or covered by the hand
// depth, which is cleared to the far plane elsewhere) to the near plane with no motion, and
// leaves every other pixel as the motion pass wrote it.
layout(binding = 0) uniform sampler2D finalColor;
layout(binding = 1) uniform sampler2D beforeOverlays;
layout(binding = 2) uniform sampler2D handDepth;

layout(location = 0) out float depth;
layout(location = 1) out vec2 motion;
layout(location = 2) out float foreground;

void main()
{
	ivec2 p = ivec2(gl_FragCoord.xy);
	vec3 change = abs(texelFetch(finalColor, p, 0).rgb - texelFetch(beforeOverlays, p, 0).rgb);
	float hand = texelFetch(handDepth, p, 0).r;
	if (all(lessThan(change, vec3(0.5 / 255.0))) && (hand <= 0.0 || hand >= 1.0)) discard;
	depth = 1.0;
	motion = vec2(0.0);
	foreground = 1.0;
}
