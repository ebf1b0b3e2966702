// Stand-in for Iris's WorldRenderingPipeline: what every Iris pipeline is.
package net.irisshaders.iris.pipeline;

public interface WorldRenderingPipeline {
	void destroy();
}
