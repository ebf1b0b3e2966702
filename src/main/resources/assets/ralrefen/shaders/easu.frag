#version 450 core

// Edge-adaptive upscale: a 12-tap neighbourhood is filtered with a Lanczos-like kernel that is
// rotated along the local gradient and stretched along edges, then clamped to the nearest 2x2
// texels so it cannot ring.
layout(binding = 0) uniform sampler2D source;
uniform vec2 inputSize;
uniform vec2 outputSize;

layout(location = 0) out vec4 color;

vec3 tap(vec2 base, vec2 offset)
{
	return textureLod(source, (base + offset + 0.5) / inputSize, 0.0).rgb;
}

float luma(vec3 c)
{
	return dot(c, vec3(0.5, 1.0, 0.5));
}

// Adds one texel's gradient direction and edge strength, from its cross of neighbours, with the
// bilinear weight w of that texel.
void analyse(inout vec2 dir, inout float len, float w, float up, float left, float centre,
	float right, float down)
{
	float dx = right - left;
	float lx = clamp(abs(dx) / max(max(abs(right - centre), abs(centre - left)), 1.0 / 32768.0), 0.0, 1.0);
	float dy = down - up;
	float ly = clamp(abs(dy) / max(max(abs(down - centre), abs(centre - up)), 1.0 / 32768.0), 0.0, 1.0);
	dir += vec2(dx, dy) * w;
	len += (lx * lx + ly * ly) * w;
}

void main()
{
	vec2 position = gl_FragCoord.xy * inputSize / outputSize - 0.5;
	vec2 base = floor(position);
	vec2 f = position - base;
	//     b c
	//   e F G h
	//   i J K l
	//     n o
	const vec2 offsets[12] = vec2[](vec2(0, -1), vec2(1, -1), vec2(-1, 0), vec2(0, 0), vec2(1, 0),
		vec2(2, 0), vec2(-1, 1), vec2(0, 1), vec2(1, 1), vec2(2, 1), vec2(0, 2), vec2(1, 2));
	vec3 c[12];
	float l[12];
	for (int i = 0; i < 12; i++)
	{
		c[i] = tap(base, offsets[i]);
		l[i] = luma(c[i]);
	}
	vec2 dir = vec2(0.0);
	float len = 0.0;
	analyse(dir, len, (1.0 - f.x) * (1.0 - f.y), l[0], l[2], l[3], l[4], l[7]);
	analyse(dir, len, f.x * (1.0 - f.y), l[1], l[3], l[4], l[5], l[8]);
	analyse(dir, len, (1.0 - f.x) * f.y, l[3], l[6], l[7], l[8], l[10]);
	analyse(dir, len, f.x * f.y, l[4], l[7], l[8], l[9], l[11]);
	float dirLength = dot(dir, dir);
	dir = dirLength < 1.0 / 32768.0 ? vec2(1.0, 0.0) : dir * inversesqrt(dirLength);
	// len is 0 for flat or noisy areas and 1 for a clean edge.
	len = 0.5 * len;
	len *= len;
	// Diagonal kernels reach the corners of the square: 1 along an axis, sqrt(2) on a diagonal.
	float stretch = 1.0 / max(abs(dir.x), abs(dir.y));
	vec2 scale = vec2(1.0 + (stretch - 1.0) * len, 1.0 - 0.5 * len);
	// The negative lobe shrinks from 0.5 to 0.21 as the area becomes an edge.
	float lobe = 0.5 - 0.29 * len;
	float clip = 1.0 / lobe;
	vec3 sum = vec3(0.0);
	float weights = 0.0;
	for (int i = 0; i < 12; i++)
	{
		vec2 v = offsets[i] - f;
		v = vec2(dot(v, dir), dot(v, vec2(-dir.y, dir.x))) * scale;
		float d2 = min(dot(v, v), clip);
		// Polynomial stand-in for Lanczos-2 over squared distance: base window times lobe.
		float window = 0.4 * d2 - 1.0;
		float negative = lobe * d2 - 1.0;
		float w = (25.0 / 16.0 * window * window - 9.0 / 16.0) * negative * negative;
		sum += c[i] * w;
		weights += w;
	}
	vec3 low = min(min(c[3], c[4]), min(c[7], c[8]));
	vec3 high = max(max(c[3], c[4]), max(c[7], c[8]));
	color = vec4(clamp(sum / weights, low, high), 1.0);
}
