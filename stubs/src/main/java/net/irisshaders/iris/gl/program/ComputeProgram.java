// Stand-in for Iris's ComputeProgram: a pass's compute program; the stand-in packs have none.
package net.irisshaders.iris.gl.program;

public final class ComputeProgram {
	private ComputeProgram() {}
}
