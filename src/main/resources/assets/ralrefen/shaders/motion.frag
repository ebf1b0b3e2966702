#version 450 core

// Frame-generation inputs at render size: depth as reversed Z in [0, 1] (1 near, 0 far), camera
// motion in texture space pointing to the pixel's place in the previous frame with jitter
// removed, and a foreground mask where the hand changed the depth.
layout(binding = 0) uniform sampler2D sceneDepth;
layout(binding = 1) uniform sampler2D beforeHandDepth;
uniform bool compareForeground;
uniform mat4 inverseCurrent;
uniform mat4 previous;
uniform bool reverseZ;
uniform bool zeroToOne;
uniform vec2 jitterCancellation;

in vec2 texCoord;
layout(location = 0) out float depth;
layout(location = 1) out vec2 motion;
layout(location = 2) out float foreground;

void main()
{
	ivec2 p = ivec2(gl_FragCoord.xy);
	float raw = texelFetch(sceneDepth, p, 0).r;
	bool hand = compareForeground && texelFetch(beforeHandDepth, p, 0).r != raw;
	// Homogeneous reprojection needs no divide by the world position's w, so far-plane pixels of
	// an infinite projection still get rotation motion.
	vec4 old = previous * inverseCurrent
		* vec4(texCoord * 2.0 - 1.0, zeroToOne ? raw : raw * 2.0 - 1.0, 1.0);
	depth = reverseZ ? raw : 1.0 - raw;
	// Both matrices carry their frame's jitter; adding the jitter change cancels it.
	motion = hand ? vec2(0.0) : old.xy / old.w * 0.5 + 0.5 - texCoord + jitterCancellation;
	foreground = hand ? 1.0 : 0.0;
}
