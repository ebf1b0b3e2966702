#version 450 core

// Contrast-adaptive sharpening: a negative-lobed cross filter whose lobe is the strongest one
// that keeps every channel inside [0, 1] for this neighbourhood, scaled by exp2(-sharpness).
layout(binding = 0) uniform sampler2D source;
uniform float sharpness;

layout(location = 0) out vec4 color;

void main()
{
	ivec2 p = ivec2(gl_FragCoord.xy);
	ivec2 last = textureSize(source, 0) - 1;
	vec3 b = texelFetch(source, clamp(p + ivec2(0, -1), ivec2(0), last), 0).rgb;
	vec3 d = texelFetch(source, clamp(p + ivec2(-1, 0), ivec2(0), last), 0).rgb;
	vec4 e = texelFetch(source, p, 0);
	vec3 f = texelFetch(source, clamp(p + ivec2(1, 0), ivec2(0), last), 0).rgb;
	vec3 h = texelFetch(source, clamp(p + ivec2(0, 1), ivec2(0), last), 0).rgb;
	vec3 low = min(min(b, d), min(f, h));
	vec3 high = max(max(b, d), max(f, h));
	// Largest negative lobe before the result leaves [0, 1] on the dark and the bright side.
	vec3 hitLow = low / max(4.0 * high, 1.0 / 65536.0);
	vec3 hitHigh = (1.0 - high) / min(4.0 * low - 4.0, -1.0 / 65536.0);
	vec3 lobes = max(-hitLow, hitHigh);
	float lobe = max(-0.1875, min(max(max(lobes.r, lobes.g), lobes.b), 0.0)) * exp2(-sharpness);
	color = vec4((lobe * (b + d + f + h) + e.rgb) / (4.0 * lobe + 1.0), e.a);
}
