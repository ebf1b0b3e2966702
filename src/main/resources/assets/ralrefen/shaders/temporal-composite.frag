#version 450 core

// Display composition: the temporal result, except where overlays were drawn after the capture
// (the final scene differs from the pre-overlay copy), where the hand depth is not cleared, or
// where the measured hand mask covers, which take the spatial reference. With copySpatial it
// only copies unit 1 into the reference, filtered to display size.
layout(binding = 0) uniform sampler2D temporalOutput;
layout(binding = 1) uniform sampler2D reference;
layout(binding = 2) uniform sampler2D sourceFinal;
layout(binding = 3) uniform sampler2D beforeOverlays;
layout(binding = 4) uniform sampler2D handDepth;
uniform bool linearScene;
uniform vec2 displaySize;
uniform bool copySpatial;
uniform bool hasHandDepth;
uniform bool reverseZ;
uniform bool measuredCoverage;

layout(location = 0) out vec4 color;

// Reads the render-size texel under this display pixel.
vec4 renderTexel(sampler2D s, vec2 uv)
{
	ivec2 size = textureSize(s, 0);
	return texelFetch(s, min(ivec2(uv * vec2(size)), size - 1), 0);
}

void main()
{
	vec2 uv = gl_FragCoord.xy / displaySize;
	if (copySpatial)
	{
		color = texture(reference, uv);
		return;
	}
	float cover;
	if (measuredCoverage)
	{
		cover = renderTexel(sourceFinal, uv).r;
	}
	else
	{
		vec3 change = abs(renderTexel(sourceFinal, uv).rgb - renderTexel(beforeOverlays, uv).rgb);
		float hand = renderTexel(handDepth, uv).r;
		bool overlay = any(greaterThanEqual(change, vec3(0.5 / 255.0)))
			|| hasHandDepth && (reverseZ ? hand > 0.0 : hand < 1.0);
		cover = overlay ? 1.0 : 0.0;
	}
	ivec2 p = ivec2(gl_FragCoord.xy);
	vec4 result = mix(texelFetch(temporalOutput, p, 0), texelFetch(reference, p, 0), cover);
	color = linearScene ? result : clamp(result, 0.0, 1.0);
}
