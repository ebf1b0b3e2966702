// Stand-in only: the one program the stand-in passes draw with, copying a buffer into the pass's outputs.
package net.irisshaders.iris.pipeline;

import net.irisshaders.iris.gl.program.Program;

final class CopyProgram {
	private static final String VERTEX = """
			#version 450 core
			void main() {
				vec2 corner = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
				gl_Position = vec4(corner * 2.0 - 1.0, 0.0, 1.0);
			}
			""";
	private static final String FRAGMENT = """
			#version 450 core
			uniform sampler2D source;
			uniform float viewWidth;
			uniform float viewHeight;
			layout(location = 0) out vec4 outputs[8];
			void main() {
				vec4 color = texture(source, gl_FragCoord.xy / vec2(viewWidth, viewHeight));
				for (int i = 0; i < 8; i++) outputs[i] = color;
			}
			""";

	private CopyProgram() {}

	static Program link(String name) {
		return Program.link(name, VERTEX, FRAGMENT);
	}
}
