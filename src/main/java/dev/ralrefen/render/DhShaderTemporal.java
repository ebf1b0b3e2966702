/*
 * Keeps Distant Horizons (DH) depth and projections in step with the jittered world camera and
 * fuses DH depth into the shader temporal upscaler's depth. prepare runs first each frame: it
 * clears the per-frame flags, waits for DH, binds the DH event handlers once, and checks that DH
 * depth textures and clip planes are live. It also rebuilds the fusion and water helpers when the
 * Iris pipeline or render size changes. Later hooks record the world scale, the translucent
 * program and the uploaded DH matrices, and bracket translucent DH drawing. fuse then consumes all
 * of this. Whenever inputs change, shader history and fusion are reset.
 */
package dev.ralrefen.render;

import com.mojang.renderpearl.backend.opengl.GlTexture;
import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.config.EDhApiRenderingApi;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig;
import com.seibel.distanthorizons.api.interfaces.render.IDhApiRenderProxy;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeBufferRenderEvent;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeRenderCleanupEvent;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiColorDepthTextureCreatedEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;

import dev.ralrefen.RalreFenClient;
import dev.ralrefen.mixin.IrisPipelineAccessor;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.api.v0.IrisApi;
import net.irisshaders.iris.compat.dh.DHCompat;
import net.irisshaders.iris.compat.dh.DHCompatInternal;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.targets.RenderTarget;
import net.irisshaders.iris.targets.RenderTargets;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL45C;
import org.lwjgl.system.MemoryStack;

/** Keeps Distant Horizons projections in step with the world jitter and fuses
 * the current and opaque DH depths for shader temporal upscaling. */
public final class DhShaderTemporal {
	/**
	 * Fusion helper built for the current owner and size and closed when either changes; reset
	 * whenever history must restart.
	 */
	private static ShaderDhDepth fusion;
	/**
	 * Snapshots color target 0 around translucent DH drawing; its mask is passed into fusion.
	 */
	private static ShaderHandCoverage water;
	/**
	 * True between beforeWater and afterWater; fuse throws if it is still open.
	 */
	private static boolean waterBracket;
	private static boolean beforeHandCaptured;
	/**
	 * Render size and pipeline that fusion and water were built for.
	 */
	private static RenderSize size;
	private static Object owner;
	private static boolean bound;
	private static boolean enabled;
	/**
	 * Set when prepare is waiting on DH; most hooks return early while it is set.
	 */
	private static boolean pending;
	/**
	 * True once capture has recorded this frame's uploaded projection.
	 */
	private static boolean uploaded;
	private static boolean worldReady;
	/**
	 * Incremented by the DH color/depth texture-created handler; readyGeneration holds the value
	 * seen by the last successful prepare, so a mismatch means DH rebuilt its textures since then.
	 */
	private static volatile long generation;
	private static long readyGeneration = -1L;
	private static int currentDepth;
	private static int opaqueDepth;
	private static int waterProgram;
	private static float near;
	private static float far;
	private static float actualNear;
	private static float actualFar;
	/**
	 * m00 and m11 of the last world projection; 0 means none has been seen since release.
	 */
	private static float worldScaleX;
	private static float worldScaleY;
	private static final Matrix4f actualProjection = new Matrix4f();
	private static final Matrix4f actualView = new Matrix4f();
	/**
	 * Last frame's actualProjection, meaningful only when priorUploaded is true.
	 */
	private static final Matrix4f previousProjection = new Matrix4f();
	private static boolean priorUploaded;
	private static final Matrix4f commonProjection = new Matrix4f();

	public static boolean pending() { return pending; }
	public static boolean enabled() { return enabled; }
	/**
	 * Widens the vanilla far plane to cover DH, e.g. vanilla 256, DH far 4096 and uploaded far
	 * 4100 give 4100.
	 */
	public static float far(float vanillaFar) { return enabled && !pending ? Math.max(vanillaFar, Math.max(far, actualFar)) : vanillaFar; }

	/**
	 * A change in the world projection's x/y scale (field of view or aspect) invalidates history;
	 * the first frame is skipped because the stored scale is 0. It also marks the world ready for
	 * projectionForProgram.
	 */
	public static void worldProjection(Matrix4fc original) {
		if (!enabled || pending) return;
		worldReady = true;
		if (worldScaleX != 0.0F
				&& (Math.abs(worldScaleX - original.m00()) > 1.0e-6
				|| Math.abs(worldScaleY - original.m11()) > 1.0e-6)) {
			RalreFenClient.PIPELINE.resetShaderHistory();
			if (fusion != null) fusion.reset();
		}
		worldScaleX = original.m00();
		worldScaleY = original.m11();
	}

	/**
	 * Jitter is applied only while temporal is active, DH is enabled, an Iris pipeline exists and
	 * the shadow pass is not rendering.
	 */
	public static Matrix4f projection(Matrix4f original) {
		return RalreFenClient.PIPELINE.shaderTemporalActive() && enabled
				&& !Iris.getPipelineManager().getPipeline().isEmpty()
				&& !renderingShadowPass() ? RalreFenClient.PIPELINE.shaderJitter(original) : original;
	}

	private static boolean renderingShadowPass() {
		return IrisApi.getInstance().isRenderingShadowPass();
	}

	/**
	 * Returns null when ready or when DH rendering is off, otherwise a reason to show. The
	 * previous projection must be saved before uploaded is cleared, because capture compares
	 * against it.
	 */
	public static String prepare(RenderSize next) {
		priorUploaded = uploaded;
		if (priorUploaded) previousProjection.set(actualProjection);
		worldReady = false;
		uploaded = false;
		pending = false;
		waterBracket = false;
		beforeHandCaptured = false;
		if (water != null) water.clear();
		// Both stay null until DH has initialized.
		IDhApiConfig configs = DhApi.Delayed.configs;
		IDhApiRenderProxy proxy = DhApi.Delayed.renderProxy;
		if (configs == null || proxy == null) {
			pending = true;
			return "Waiting for Distant Horizons initialization";
		}
		// The handlers are registered once and survive release. They bump the generation on
		// texture creation, open the water bracket only when the bound GL program is the recorded
		// translucent one, and close it at cleanup. Failures go to shaderFailure instead of
		// propagating into DH.
		if (!bound) {
			DhApi.events.bind(DhApiColorDepthTextureCreatedEvent.class, new DhApiColorDepthTextureCreatedEvent() {
				public void onResize(DhApiEventParam<EventParam> event) { generation++; }
			});
			bound = true;
			DhApi.events.bind(DhApiBeforeBufferRenderEvent.class, new DhApiBeforeBufferRenderEvent() {
				public void beforeRender(DhApiEventParam<EventParam> event) {
					if (isWaterProgram(GL45C.glGetInteger(GL45C.GL_CURRENT_PROGRAM))
							) try { beforeWater(); }
						catch (RuntimeException | LinkageError error) { RalreFenClient.PIPELINE.shaderFailure(error); }
				}
			});
			DhApi.events.bind(DhApiBeforeRenderCleanupEvent.class, new DhApiBeforeRenderCleanupEvent() {
				public void beforeCleanup(DhApiEventParam<DhApiRenderParam> event) {
					try { afterWater(); }
					catch (RuntimeException | LinkageError error) { RalreFenClient.PIPELINE.shaderFailure(error); }
				}
			});
		}
		// Turning DH rendering on or off restarts history in both directions.
		boolean nextEnabled = configs.graphics().renderingEnabled().getValue();
		if (nextEnabled != enabled) {
			enabled = nextEnabled;
			RalreFenClient.PIPELINE.resetShaderHistory();
			if (fusion != null) fusion.reset();
		}
		if (!enabled) return null;
		if (proxy.getRenderingApi() != EDhApiRenderingApi.OPEN_GL)
			return "Distant Horizons shader temporal requires verified OpenGL";
		if (!(Iris.getPipelineManager().getPipeline().orElse(null) instanceof IrisRenderingPipeline pipeline)) return "Distant Horizons Iris pipeline is not live";
		DHCompat dh = pipeline.getDHCompat();
		if (dh == null || dh.getInstance() == null) return "Shader pack has no live Distant Horizons programs";
		int depth = dh.getDepthTex(), opaque = dh.getDepthTexNoTranslucent();
		// Both the translucent-inclusive and opaque-only depth textures must exist at exactly the
		// render size.
		if (!live(depth, next) || !live(opaque, next)) {
			pending = true;
			return "Waiting for live render-sized Distant Horizons depth generation";
		}
		float nextNear = DHCompat.getNearPlane(), nextFar = DHCompat.getFarPlane();
		// Requires 0 < near < far with far finite.
		if (nextNear <= 0.0F || nextFar <= nextNear || !Float.isFinite(nextFar)) {
			pending = true;
			return "Waiting for valid Distant Horizons clip planes";
		}
		// Any change in pipeline, size, texture ids, generation or clip planes restarts history
		// below.
		boolean changed = owner != pipeline || !next.equals(size) || currentDepth != depth
				|| opaqueDepth != opaque || readyGeneration != generation || near != nextNear
				|| far != nextFar;
		// Old helpers are closed before new ones are created at the new size.
		if (owner != pipeline || !next.equals(size)) {
			if (fusion != null) { fusion.close(); fusion = null; }
			fusion = new ShaderDhDepth(next);
			owner = pipeline;
			size = next;
			if (water != null) { water.close(); water = null; }
			water = new ShaderHandCoverage(next);
		}
		if (changed) {
			fusion.reset();
			RalreFenClient.PIPELINE.resetShaderHistory();
		}
		currentDepth = depth;
		opaqueDepth = opaque;
		readyGeneration = generation;
		near = nextNear;
		far = nextFar;
		return null;
	}

	/**
	 * Valid only if the id is nonzero, names a GL texture, and level 0 matches the expected render
	 * width and height.
	 */
	private static boolean live(int texture, RenderSize expected) {
		return texture > 0 && GL45C.glIsTexture(texture)
				&& GL45C.glGetTextureLevelParameteri(texture, 0, GL45C.GL_TEXTURE_WIDTH)
				== expected.renderWidth()
				&& GL45C.glGetTextureLevelParameteri(texture, 0, GL45C.GL_TEXTURE_HEIGHT)
				== expected.renderHeight();
	}

	/**
	 * Records the GL id of the program that Iris uses as the DH translucent shader, so the
	 * buffer-render handler can recognize water draws.
	 */
	public static void beforeRaster(Object program, int id) {
		if (!enabled || pending || !RalreFenClient.PIPELINE.shaderTemporalActive() || renderingShadowPass()) return;
		DHCompat dh = ((IrisRenderingPipeline) owner).getDHCompat();
		DHCompatInternal internal = (DHCompatInternal) dh.getInstance();
		if (program == internal.getTranslucentShader()
				) waterProgram = id;
	}

	public static boolean isWaterProgram(int id) {
		// An id of 0 never matches, so an unrecorded program never opens the bracket.
		return id > 0 && id == waterProgram;
	}

	public static void beforeHand() {
		// Captured at most once per frame; prepare clears the flag.
		if (beforeHandCaptured || !enabled || pending || !RalreFenClient.PIPELINE.shaderTemporalActive() || renderingShadowPass()) return;
		fusion.beforeHand(currentDepth);
		beforeHandCaptured = true;
	}

	private static void beforeWater() {
		// The flag keeps only the first translucent buffer of the frame from opening the bracket.
		if (waterBracket || water == null || !enabled || pending || !RalreFenClient.PIPELINE.shaderTemporalActive() || renderingShadowPass()) return;
		RenderTarget target = ((IrisPipelineAccessor) owner).ralrefen$getTargets().get(0);
		water.before(target.getMainTexture(), target.getAltTexture(), currentDepth);
		waterBracket = true;
	}

	private static void afterWater() {
		if (!waterBracket || !RalreFenClient.PIPELINE.shaderTemporalActive() || renderingShadowPass()) return;
		RenderTarget target = ((IrisPipelineAccessor) owner).ralrefen$getTargets().get(0);
		water.after(target.getMainTexture(), target.getAltTexture(), currentDepth);
		waterBracket = false;
	}

	/** Uploads the current DH projection and its inverse to the given program. */
	public static void synchronizeProgram(int program) {
		if (program == 0) return;
		Matrix4fc projection = projectionForProgram();
		if (projection == null) return;
		try (MemoryStack stack = MemoryStack.stackPush()) {
			int location = GL45C.glGetUniformLocation(program, "dhProjection");
			if (location >= 0) GL45C.glUniformMatrix4fv(location, false, projection.get(stack.mallocFloat(16)));
			location = GL45C.glGetUniformLocation(program, "dhProjectionInverse");
			if (location >= 0) GL45C.glUniformMatrix4fv(location, false,
					new Matrix4f(projection).invert().get(stack.mallocFloat(16)));
		}
		DhRasterMatrices.validateDepthConsumers(name -> readMatrix(program, name), projection);
	}

	public static Matrix4f projectionForProgram() {
		// Returns null until the world projection has been seen this frame, and also in the shadow
		// pass or after a texture rebuild. It prefers a copy of the captured upload over the
		// pack's DH projection.
		if (!enabled || pending || !worldReady || !RalreFenClient.PIPELINE.shaderTemporalActive()) return null;
		if (renderingShadowPass() || readyGeneration != generation) return null;
		return uploaded ? new Matrix4f(actualProjection) : DHCompat.getProjection();
	}

	/** Validates and records the projection and view uploaded for DH rasterization. */
	public static void capture(Matrix4fc projection, Matrix4fc view, int program) {
		// The m20/m21 terms hold the jitter offset, so DH must carry the same single jitter as the
		// world. The view and the pack projection must also agree to 0.0001.
		if (!enabled || pending || !RalreFenClient.PIPELINE.shaderTemporalActive() || renderingShadowPass()) return;
		Matrix4f world = IrisAccess.projection();
		if (Math.abs(projection.m20() - world.m20()) > 1.0e-6
				|| Math.abs(projection.m21() - world.m21()) > 1.0e-6)
			throw new IllegalStateException("DH raster projection lost the single world jitter");
		if (!new Matrix4f(view).equals(IrisAccess.view(), 0.0001F))
			throw new IllegalStateException("DH/world camera view mismatch");
		if (!new Matrix4f(projection).equals(DHCompat.getProjection(), 0.0001F))
			throw new IllegalStateException("DH raster/pack projection mismatch");
		DhRasterMatrices.validate(name -> readMatrix(program, name), projection, view);
		float uploadedNear = ShaderDepthConvention.near(projection);
		// For an OpenGL perspective, m22 = -(f+n)/(f-n) and m32 = -2fn/(f-n), so m32/(m22+1) = f;
		// for example, n=1 and f=3 give m22=-2, m32=-3, and -3/-1 = 3.
		float uploadedFar = projection.m32() / (projection.m22() + 1.0F);
		if (uploadedNear <= 0.0F || uploadedFar <= uploadedNear || !Float.isFinite(uploadedFar))
			throw new IllegalStateException("Invalid actual DH uploaded clip planes");
		// The tolerance is relative with a floor: near 16 allows max(0.01, 0.016) = 0.016, and far
		// 4096 allows 4.096. A larger drift resets history and re-reads the pre-jitter planes.
		if (Math.abs(uploadedNear - near) > Math.max(0.01F, near * 0.001F)
				|| Math.abs(uploadedFar - far) > Math.max(0.1F, far * 0.001F)) {
			RalreFenClient.LOG.debug("DH clip setup transition: pre-jitter {}/{} actual uploaded {}/{}",
					near, far, uploadedNear, uploadedFar);
			RalreFenClient.PIPELINE.resetShaderHistory();
			fusion.reset();
			near = DHCompat.getNearPlane();
			far = DHCompat.getFarPlane();
		}
		actualNear = uploadedNear;
		actualFar = uploadedFar;
		// Only the first capture of a frame is compared with last frame's matrix. The jitter terms
		// are excluded because they change every frame.
		if (!uploaded && priorUploaded && (Math.abs(projection.m00() - previousProjection.m00()) > 1.0e-6
				|| Math.abs(projection.m11() - previousProjection.m11()) > 1.0e-6
				|| Math.abs(projection.m22() - previousProjection.m22()) > 1.0e-6
				|| Math.abs(projection.m32() - previousProjection.m32()) > 1.0e-6)) {
			RalreFenClient.PIPELINE.resetShaderHistory();
			fusion.reset();
		}
		actualProjection.set(projection);
		actualView.set(view);
		uploaded = true;
	}

	private static float[] readMatrix(int program, String name) {
		int location = GL45C.glGetUniformLocation(program, name);
		// Null signals that the program lacks the uniform.
		if (location < 0) return null;
		float[] values = new float[16];
		GL45C.glGetUniformfv(program, location, values);
		return values;
	}

	/**
	 * Returns the vanilla depth unchanged when DH is off. Otherwise it refuses to fuse if the
	 * textures or generation changed since prepare, capture never ran, or the water bracket is
	 * still open. It returns fusion's depth texture and keeps common for commonProjection.
	 */
	public static int fuse(int normalizedVanilla, int handMask, Matrix4fc common) {
		if (!enabled) return normalizedVanilla;
		if (pending || !uploaded || readyGeneration != generation || !live(currentDepth, size)
				|| !live(opaqueDepth, size))
			throw new IllegalStateException("Active DH depth/projection generation changed before temporal capture");
		if (waterBracket) throw new IllegalStateException("DH transparent color bracket did not close before temporal capture");
		RenderTargets targets = ((IrisPipelineAccessor) owner).ralrefen$getTargets();
		int vanilla = RalreFenClient.PIPELINE.shaderDepth(false);
		int opaque = ((GlTexture) targets.getDepthTextureNoTranslucents()).glId();
		fusion.prepare(normalizedVanilla, vanilla, opaque, handMask, currentDepth,
				opaqueDepth, common, actualProjection, water.mask());
		commonProjection.set(common);
		return fusion.depth();
	}

	/**
	 * Returns 0 when DH is off or fusion has not been built.
	 */
	public static int reactive() { return enabled && fusion != null ? fusion.reactive() : 0; }
	public static int domain() { return enabled && fusion != null ? fusion.domain() : 0; }
	/**
	 * Returns copies so callers cannot alter the stored matrices.
	 */
	public static Matrix4f actualProjection() { return new Matrix4f(actualProjection); }
	public static Matrix4f actualView() { return new Matrix4f(actualView); }
	public static float actualNear() { return actualNear; }
	public static float actualFar() { return actualFar; }
	public static Matrix4f commonProjection() { return new Matrix4f(commonProjection); }
	public static int currentDepth() { return currentDepth; }
	public static int opaqueDepth() { return opaqueDepth; }
	public static int waterMask() { return water == null ? 0 : water.mask(); }

	/**
	 * Closes the helpers and clears the cached state so the next prepare rebuilds everything;
	 * bound and generation are kept, so the event handlers stay registered.
	 */
	public static void release() {
		if (fusion != null) { fusion.close(); fusion = null; }
		if (water != null) { water.close(); water = null; }
		owner = null;
		size = null;
		worldReady = enabled = pending = priorUploaded = uploaded = false;
		readyGeneration = -1L;
		waterProgram = currentDepth = opaqueDepth = 0;
		actualNear = actualFar = worldScaleX = worldScaleY = 0.0F;
		waterBracket = beforeHandCaptured = false;
	}

	private DhShaderTemporal() {}
}
