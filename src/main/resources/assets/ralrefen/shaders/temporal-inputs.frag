#version 450 core

// Temporal upscaler inputs at render size, one per shared image: colour; depth as reversed Z in
// [0, 1] (1 near, 0 far); motion in texture space to the pixel's place in the previous frame with
// jitter removed; a reactive mask from the hand and the scene; and a transparency-and-composition
// mask where the reprojected history leaves the colour range of the current 3x3 neighbourhood.
layout(binding = 0) uniform sampler2D sceneColor;
layout(binding = 1) uniform sampler2D sceneDepth;
layout(binding = 2) uniform sampler2D history;
layout(binding = 3) uniform sampler2D handMask;
layout(binding = 4) uniform sampler2D sceneReactive;
uniform bool hasHandMask;
uniform bool hasSceneReactive;
uniform mat4 inverseCurrent;
uniform mat4 previous;
uniform vec2 jitter;
uniform vec2 previousJitter;
uniform bool reverseZ;
uniform bool zeroToOne;
uniform bool reset;
uniform bool linearScene;

in vec2 texCoord;
layout(location = 0) out vec4 color;
layout(location = 1) out float depth;
layout(location = 2) out vec2 motion;
layout(location = 3) out float reactive;
layout(location = 4) out float composition;

// Linear colour is compressed before it is compared, so bright values do not dominate.
vec3 perceptual(vec3 c)
{
	return linearScene ? c / (1.0 + max(max(c.r, c.g), c.b)) : c;
}

void main()
{
	ivec2 p = ivec2(gl_FragCoord.xy);
	ivec2 last = textureSize(sceneColor, 0) - 1;
	color = texelFetch(sceneColor, p, 0);
	float raw = texelFetch(sceneDepth, p, 0).r;
	depth = reverseZ ? raw : 1.0 - raw;
	float hand = hasHandMask ? texelFetch(handMask, p, 0).r : 0.0;
	reactive = max(hand, hasSceneReactive ? texelFetch(sceneReactive, p, 0).r : 0.0);
	// The jittered inverse finds the surface under this pixel; the unjittered previous matrix
	// gives its old place, compared with the pixel's place without this frame's jitter.
	vec4 old = previous * inverseCurrent
		* vec4(texCoord * 2.0 - 1.0, zeroToOne ? raw : raw * 2.0 - 1.0, 1.0);
	vec2 oldUv = old.xy / old.w * 0.5 + 0.5;
	bool still = reset || hand > 0.5;
	motion = still ? vec2(0.0) : oldUv - (texCoord - jitter);
	// The history image was rendered with the previous jitter.
	vec2 historyUv = oldUv + previousJitter;
	composition = 0.0;
	if (!still && all(greaterThanEqual(historyUv, vec2(0.0))) && all(lessThan(historyUv, vec2(1.0))))
	{
		vec3 low = vec3(1.0e30);
		vec3 high = vec3(-1.0e30);
		for (int y = -1; y <= 1; y++)
		{
			for (int x = -1; x <= 1; x++)
			{
				vec3 c = perceptual(texelFetch(sceneColor, clamp(p + ivec2(x, y), ivec2(0), last), 0).rgb);
				low = min(low, c);
				high = max(high, c);
			}
		}
		vec3 past = perceptual(texelFetch(history, ivec2(historyUv * vec2(last + 1)), 0).rgb);
		vec3 outside = max(max(low - past, past - high), 0.0);
		composition = clamp(4.0 * max(max(outside.r, outside.g), outside.b), 0.0, 1.0);
	}
}
