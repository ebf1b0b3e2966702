#version 450 core

// Distant Horizons depth fusion at render size. operation 3 copies the DH depth (unit 0);
// 2 takes the pre-hand DH depth (unit 2) where the hand mask (unit 0) covers and the DH depth
// (unit 1) elsewhere; 0 writes a reactive mask for vanilla translucency (depth, unit 0, differs
// from opaque depth, unit 1) and DH water (unit 3), off the hand (unit 2); 1 keeps the nearer of
// vanilla (unit 0, common projection) and DH (unit 1) depth in the common projection, with a
// domain (x: DH chosen, y: DH translucent, from the opaque DH depth in unit 2) and a reactive
// mask adding pixels whose domain changed since the previous frame (unit 3) to the vanilla
// reactive mask (unit 4).
layout(binding = 0) uniform sampler2D input0;
layout(binding = 1) uniform sampler2D input1;
layout(binding = 2) uniform sampler2D input2;
layout(binding = 3) uniform sampler2D input3;
layout(binding = 4) uniform sampler2D input4;
uniform int operation;
uniform bool rawDhReverseZ;
uniform bool hasWaterMask;
uniform mat4 inverseCommon;
uniform mat4 inverseDh;
uniform mat4 commonProjection;

in vec2 texCoord;
layout(location = 0) out vec4 result;
layout(location = 1) out vec2 domain;
layout(location = 2) out float reactive;

float at(sampler2D s)
{
	return texelFetch(s, ivec2(gl_FragCoord.xy), 0).r;
}

void main()
{
	if (operation == 3)
	{
		result = vec4(at(input0));
	}
	else if (operation == 2)
	{
		result = vec4(at(input0) > 0.5 ? at(input2) : at(input1));
	}
	else if (operation == 0)
	{
		float translucent = at(input0) != at(input1) ? 0.5 : 0.0;
		float water = hasWaterMask ? 0.5 * at(input3) : 0.0;
		result = vec4(at(input2) > 0.5 ? 0.0 : max(translucent, water));
	}
	else
	{
		vec2 ndc = texCoord * 2.0 - 1.0;
		vec4 vanilla = inverseCommon * vec4(ndc, at(input0) * 2.0 - 1.0, 1.0);
		float dh = rawDhReverseZ ? 1.0 - at(input1) : at(input1);
		vec4 far = inverseDh * vec4(ndc, dh * 2.0 - 1.0, 1.0);
		// View space looks down -z, so the larger z is nearer; DH sky never wins.
		bool useDh = dh < 1.0 && far.z / far.w > vanilla.z / vanilla.w;
		vec4 clip = commonProjection * (useDh ? far : vanilla);
		result = vec4(clamp(clip.z / clip.w * 0.5 + 0.5, 0.0, 1.0));
		domain = vec2(useDh ? 1.0 : 0.0, useDh && at(input1) != at(input2) ? 1.0 : 0.0);
		float switched = abs(domain.x - at(input3)) > 0.5 ? 1.0 : 0.0;
		reactive = max(at(input4), max(switched, 0.5 * domain.y));
	}
}
