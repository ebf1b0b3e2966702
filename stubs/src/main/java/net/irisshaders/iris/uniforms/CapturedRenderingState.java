// Stand-in for Iris's CapturedRenderingState: the gbuffer matrices captured for the frame.
package net.irisshaders.iris.uniforms;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public final class CapturedRenderingState {
	public static final CapturedRenderingState INSTANCE = new CapturedRenderingState();

	private final Matrix4f gbufferProjection = new Matrix4f();
	private final Matrix4f gbufferModelView = new Matrix4f();

	private CapturedRenderingState() {}

	public Matrix4fc getGbufferProjection() { return gbufferProjection; }
	public Matrix4fc getGbufferModelView() { return gbufferModelView; }
	public void setGbufferProjection(Matrix4fc projection) { gbufferProjection.set(projection); }
	public void setGbufferModelView(Matrix4fc modelView) { gbufferModelView.set(modelView); }
}
