#version 450 core

// Hand coverage at render size. operation 0 snapshots units 0-2 (two colours and the depth);
// 1 marks pixels whose colour (units 0, 1) differs from the snapshots (units 3, 4); 2 adds to
// that mask (unit 0) the pixels whose depth (unit 1) differs from the snapshot (unit 2) and the
// mask from earlier hand draws (unit 3); 3 writes forward depth in [0, 1], taken from the depth
// before the hand (unit 2) where the mask (unit 0) covers and from the depth (unit 1) elsewhere,
// re-encoded for the finite native projection when asked; 4 merges two masks.
layout(binding = 0) uniform sampler2D input0;
layout(binding = 1) uniform sampler2D input1;
layout(binding = 2) uniform sampler2D input2;
layout(binding = 3) uniform sampler2D input3;
layout(binding = 4) uniform sampler2D input4;
uniform int operation;
uniform bool packedRgba16;
uniform bool compareAlpha;
uniform bool encodeFiniteDepth;
uniform bool rawReverseZ;
uniform mat4 inverseActual;
uniform mat4 nativeProjection;

in vec2 texCoord;
layout(location = 0) out vec4 result;
layout(location = 1) out vec4 second;
layout(location = 2) out vec4 third;

vec4 at(sampler2D s)
{
	return texelFetch(s, ivec2(gl_FragCoord.xy), 0);
}

// Packed data must match exactly; plain colour may differ by the rounding of a half-float copy.
bool changed(vec4 now, vec4 before)
{
	vec4 limit = packedRgba16 ? vec4(0.0) : max(abs(now), 1.0) / 1024.0;
	bvec4 differs = greaterThan(abs(now - before), limit);
	return any(differs.rgb) || (compareAlpha || packedRgba16) && differs.a;
}

void main()
{
	if (operation == 0)
	{
		result = at(input0);
		second = at(input1);
		third = at(input2);
	}
	else if (operation == 1)
	{
		result = vec4(changed(at(input0), at(input3)) || changed(at(input1), at(input4)) ? 1.0 : 0.0);
	}
	else if (operation == 2)
	{
		float moved = at(input1).r != at(input2).r ? 1.0 : 0.0;
		result = vec4(max(max(at(input0).r, at(input3).r), moved));
	}
	else if (operation == 3)
	{
		float raw = at(input0).r > 0.5 ? at(input2).r : at(input1).r;
		float forward = rawReverseZ ? 1.0 - raw : raw;
		if (encodeFiniteDepth)
		{
			// Homogeneous, so the far plane of an infinite projection maps past 1 and is clamped.
			vec4 clip = nativeProjection
				* (inverseActual * vec4(texCoord * 2.0 - 1.0, forward * 2.0 - 1.0, 1.0));
			forward = clip.z / clip.w * 0.5 + 0.5;
		}
		result = vec4(clamp(forward, 0.0, 1.0));
	}
	else
	{
		result = vec4(max(at(input0).r, at(input1).r));
	}
}
