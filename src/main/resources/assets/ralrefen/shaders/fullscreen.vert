#version 450 core

// One triangle covering the viewport, built from the vertex index with no attributes.
out vec2 texCoord;

void main()
{
	texCoord = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
	gl_Position = vec4(texCoord * 2.0 - 1.0, 0.0, 1.0);
}
