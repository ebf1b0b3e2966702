// Stand-in for Distant Horizons' DhApiRenderParam: the matrices and tick of a DH render.
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

import org.joml.Matrix4fc;

public class DhApiRenderParam {
	public final Matrix4fc dhProjectionMatrix;
	public final Matrix4fc dhModelViewMatrix;
	public final float partialTicks;

	public DhApiRenderParam(Matrix4fc dhProjectionMatrix, Matrix4fc dhModelViewMatrix, float partialTicks) {
		this.dhProjectionMatrix = dhProjectionMatrix;
		this.dhModelViewMatrix = dhModelViewMatrix;
		this.partialTicks = partialTicks;
	}
}
