/*
 * Drives a temporal upscaler (FSR 2.1 or FSR 3.1.5) frame by frame in one of two modes. One mode
 * uses OpenGL interop through SharedFsrImages and TemporalInputs; the other uses a native context
 * borrowed on the host's Vulkan device. The constructor picks the mode, and afterwards a nonzero
 * borrowed handle marks Vulkan. Each frame calls beginFrame, then projection to jitter the camera,
 * then one capture of color, depth and camera, then compose or composeShader to dispatch. Capture
 * keeps the camera and time for the next frame's motion data and frame delta, and a reset or a
 * skipped capture drops that history so the next dispatch starts fresh.
 */
package dev.ralrefen.render;

import dev.ralrefen.nativebridge.NativeFsr2;
import dev.ralrefen.nativebridge.NativeFsr3;

import java.io.IOException;
import java.nio.file.Path;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/** Host graph around the selected FSR 2.1 or FSR 3.1.5 upscaler. */
public final class TemporalUpscaler implements AutoCloseable
{
    private final RenderSize size;
    private final UpscalingMethod method;
    private final FrameHistory history = new FrameHistory();
    /**
     * Set only by the interop constructor; it is null in borrowed mode and after close.
     */
    private SharedFsrImages shared;
    private TemporalInputs inputs;
    /**
     * Native context handle for borrowed Vulkan mode; zero means interop mode or a closed
     * instance.
     */
    private long borrowed;
    /**
     * Null in interop mode; each use is guarded by a nonzero borrowed handle.
     */
    private Runnable flush;
    /**
     * Unjittered projection times view from the last capture; null after reset, which makes the
     * next capture non-continuous.
     */
    private Matrix4f previousViewProjection;
    private TemporalJitter.Offset jitter = new TemporalJitter.Offset(0.0f, 0.0f);
    private TemporalJitter.Offset previousJitter = jitter;
    private double previousX;
    private double previousY;
    private double previousZ;
    /**
     * Counts frames since the last reset and indexes the jitter sequence, so a reset restarts the
     * pattern at index zero.
     */
    private long sequence;
    private long previousTime;
    private long dispatches;
    private long resets;
    /**
     * captured marks that this frame already has inputs; continuous says whether the last capture
     * could build on the previous one.
     */
    private boolean captured, continuous;
    private float deltaMs, near, far, fov;
    /**
     * Extra interop inputs that hold values only while a shader capture runs; they are zero or
     * false otherwise.
     */
    private int shaderHandMask, shaderSceneReactive;
    private boolean shaderLinearScene;

    public TemporalUpscaler(RenderSize size, Path cache) throws IOException
    {
        this(size, cache, UpscalingMethod.FSR2_1);
    }

    public TemporalUpscaler(RenderSize size, Path cache, UpscalingMethod method) throws IOException
    {
        this.size = size;
        this.method = requireTemporal(method);
        // If either resource fails to build, close releases whatever was created. borrowed is
        // still zero there, so close never runs the null flush.
        try
        {
            shared = new SharedFsrImages(size, cache, method);
            inputs = new TemporalInputs(size);
        }
        catch (IOException | RuntimeException | Error exception)
        {
            close();
            throw exception;
        }
    }

    /** Uses the live Vulkan device and runs backend operations on its graphics queue. */
    TemporalUpscaler(RenderSize size, long physical, long device, long queue, int family,
                     Runnable flush)
    {
        this(size, physical, device, queue, family, flush, UpscalingMethod.FSR2_1);
    }

    TemporalUpscaler(RenderSize size, long physical, long device, long queue, int family,
                     Runnable flush, UpscalingMethod method)
    {
        this.size = size;
        this.method = requireTemporal(method);
        this.flush = flush;
        // Host work is submitted before the native library creates its context on the same device
        // and queue.
        flush.run();
        if (fsr3())
        {
            // FSR 3.1.5 mode also requires the loaded native library to report exactly that
            // version, or construction fails.
            requireFsr315();
            borrowed = NativeFsr3.createBorrowed(physical, device, queue, family,
                                                 size.renderWidth(), size.renderHeight(),
                                                 size.displayWidth(), size.displayHeight());
        }
        else
        {
            borrowed = NativeFsr2.createBorrowed(physical, device, queue, family,
                                                 size.renderWidth(), size.renderHeight(),
                                                 size.displayWidth(), size.displayHeight());
        }
    }

    private static UpscalingMethod requireTemporal(UpscalingMethod method)
    {
        // Only the two temporal methods pass; FSR1 and null both fail here.
        if (method != UpscalingMethod.FSR2_1 && method != UpscalingMethod.FSR3_1_5)
            throw new IllegalArgumentException("Unsupported temporal upscaler: " + method);
        return method;
    }

    static void requireFsr315()
    {
        // 3.1.5 packed as major << 16 | minor << 8 | patch
        if (NativeFsr3.version() != 196869)
            throw new IllegalStateException("The native library does not provide FSR 3.1.5");
    }

    private boolean fsr3()
    {
        return method == UpscalingMethod.FSR3_1_5;
    }

    public UpscalingMethod method()
    {
        return method;
    }

    public void beginFrame()
    {
        // A frame that began without a capture breaks the history, so it is dropped. sequence is
        // zero only right after construction or reset, which skips the check for the first frame.
        if (sequence != 0 && !captured) reset();
        captured = false;
        // The jitter shifts before the new offset is computed, so previousOffset reports what the
        // last frame used.
        previousJitter = jitter;
        jitter = TemporalJitter.offset(sequence++, size);
    }

    public Matrix4f projection(Matrix4fc projection)
    {
        // The result is the matrix capture expects, since capture removes this same jitter to
        // recover the unjittered projection.
        return TemporalJitter.projection(projection, jitter, size);
    }

    public TemporalJitter.Offset offset()
    {
        return jitter;
    }

    public TemporalJitter.Offset previousOffset()
    {
        return previousJitter;
    }

    public long dispatchCount()
    {
        return dispatches;
    }

    public long resetCount()
    {
        return resets;
    }

    /**
     * OpenGL callers pass int texture names, which widen to long and share one implementation with
     * Vulkan image handles.
     */
    public void capture(int color, int depth, Matrix4fc projection, Matrix4fc view, Object world,
                        double x, double y, double z, boolean reverseZ, boolean zeroToOne,
                        float near, float far, float fov)
    {
        capture((long) color, (long) depth, projection, view, world, x, y, z, reverseZ, zeroToOne,
                near, far, fov);
    }

    public void capture(long color, long depth, Matrix4fc projection, Matrix4fc view, Object world,
                        double x, double y, double z, boolean reverseZ, boolean zeroToOne,
                        float near, float far, float fov)
    {
        // Only the first capture after beginFrame counts; later ones in the same frame are
        // ignored.
        if (captured) return;
        Matrix4f current = new Matrix4f(projection).mul(view);
        // A non-finite or nearly singular view-projection cannot be inverted, so history is
        // dropped before the exception reaches the caller.
        if (!current.isFinite() || Math.abs(current.determinant()) < 1.0e-10f)
        {
            reset();
            throw new IllegalArgumentException("Invalid temporal camera transform");
        }
        long now = System.nanoTime();
        // Continuity needs FrameHistory to accept the new world, position and time, and needs a
        // previous capture since the last reset.
        continuous = history.advance(size, world, x, y, z, now) && previousViewProjection != null;
        Matrix4f unjittered = TemporalJitter.unjitter(projection, jitter, size).mul(view);
        // Right-multiplying by the translation adds the camera's move to each point before the old
        // transform. With the camera 1 unit further along x, a point at the current camera's
        // origin is read as x = 1 from the previous camera. Without continuity, the current
        // unjittered matrix is passed as the previous one.
        Matrix4f old = continuous
            ? new Matrix4f(previousViewProjection)
                  .translate((float) (x - previousX), (float) (y - previousY), (float) (z - previousZ))
            : new Matrix4f(unjittered);
        // The matrix is inverted only after the checks, and both paths receive the inverse of the
        // jittered current matrix.
        current.invert();
        if (borrowed != 0)
        {
            // Borrowed Vulkan contexts accept only reverse-Z depth in the zero-to-one range.
            if (!reverseZ || !zeroToOne)
                throw new IllegalArgumentException("Unsupported Vulkan temporal depth convention");
            flush.run();
            if (fsr3())
            {
                NativeFsr3.prepareBorrowed(borrowed, color, depth,
                                           current.get(new float[16]), old.get(new float[16]),
                                           jitter.x(), jitter.y(), previousJitter.x(),
                                           previousJitter.y(), !continuous);
            }
            else
            {
                NativeFsr2.prepareBorrowed(borrowed, color, depth,
                                           current.get(new float[16]), old.get(new float[16]),
                                           jitter.x(), jitter.y(), previousJitter.x(),
                                           previousJitter.y(), !continuous);
            }
        }
        else
        {
            // The interop path works with int OpenGL texture names, so the handles are narrowed
            // back.
            inputs.prepare((int) color, (int) depth, shared.textures, current, old, jitter,
                           reverseZ, zeroToOne, !continuous, shaderHandMask, shaderSceneReactive,
                           shaderLinearScene);
        }
        // The real frame time is clamped to 0.1–250 ms: a 40 ms gap gives 40 and a 2 s stall gives
        // 250. After a break in history, a 60 Hz frame of 16.667 ms is assumed instead.
        deltaMs = continuous ? Math.max(0.1f, Math.min(250.0f, (now - previousTime) / 1_000_000.0f))
                             : 16.667f;
        this.near = near;
        this.far = far;
        this.fov = fov;
        // The unjittered matrix is kept so the next frame's previous transform carries no jitter
        // from this frame.
        previousViewProjection = unjittered;
        previousX = x;
        previousY = y;
        previousZ = z;
        previousTime = now;
        captured = true;
    }

    public boolean compose(int sourceFinalColor, int afterHandDepth, int displayColor, float sharpness)
    {
        return compose((long) sourceFinalColor, (long) afterHandDepth, (long) displayColor,
                       sharpness);
    }

    public boolean compose(long sourceFinalColor, long afterHandDepth, long displayColor,
                           float sharpness)
    {
        // Without a capture this frame there is nothing to upscale, so the call returns false and
        // counts nothing.
        if (!captured) return false;
        if (borrowed != 0)
        {
            flush.run();
            if (fsr3())
            {
                NativeFsr3.dispatchBorrowed(borrowed, !continuous, jitter.x(), jitter.y(), deltaMs,
                                            near, far, fov, sharpness);
                NativeFsr3.composeBorrowed(borrowed, sourceFinalColor, afterHandDepth, displayColor);
            }
            else
            {
                NativeFsr2.dispatchBorrowed(borrowed, !continuous, jitter.x(), jitter.y(), deltaMs,
                                            near, far, fov, sharpness);
                NativeFsr2.composeBorrowed(borrowed, sourceFinalColor, afterHandDepth, displayColor);
            }
        }
        else
        {
            // The dispatch runs through shared.submit, then inputs.compose reads the upscaler's
            // OUTPUT texture along with the source color and after-hand depth.
            shared.submit(() ->
            {
                if (fsr3())
                    NativeFsr3.dispatch(shared.context(), !continuous, jitter.x(), jitter.y(),
                                        deltaMs, near, far, fov, sharpness);
                else
                    NativeFsr2.dispatch(shared.context(), !continuous, jitter.x(), jitter.y(),
                                        deltaMs, near, far, fov, sharpness);
            });
            inputs.compose(shared.texture(fsr3() ? NativeFsr3.OUTPUT : NativeFsr2.OUTPUT),
                    (int) sourceFinalColor, (int) afterHandDepth, (int) displayColor);
        }
        // Each successful dispatch is counted, and those that started without history also count
        // as resets.
        dispatches++;
        if (!continuous) resets++;
        return true;
    }

    public void captureShader(int color, int normalizedDepth, int handMask, Matrix4fc projection,
                              Matrix4fc view, Object world, double x, double y, double z,
                              float near, float far, float fov)
    {
        // Passes 0 for sceneReactive, the same value that field holds outside a shader capture.
        captureShaderScene(color, normalizedDepth, handMask, 0, projection, view, world, x, y, z,
                           near, far, fov);
    }

    public void captureShaderScene(int color, int normalizedDepth, int handMask,
                                   int sceneReactive, Matrix4fc projection, Matrix4fc view,
                                   Object world, double x, double y, double z, float near,
                                   float far, float fov)
    {
        captureShaderScene(color, normalizedDepth, handMask, sceneReactive, projection, view,
                           world, x, y, z, near, far, fov, false);
    }

    public void captureShaderScene(int color, int normalizedDepth, int handMask,
                                   int sceneReactive, Matrix4fc projection, Matrix4fc view,
                                   Object world, double x, double y, double z, float near,
                                   float far, float fov, boolean linearScene)
    {
        // These inputs live in fields only for this call. The finally block clears them even if
        // capture throws, so a later plain capture sees zero masks.
        shaderHandMask = handMask;
        shaderSceneReactive = sceneReactive;
        shaderLinearScene = linearScene;
        // Shader captures pass false for both depth flags, which the borrowed path rejects, so
        // they work only in interop mode.
        try { capture(color, normalizedDepth, projection, view, world, x, y, z, false, false, near, far, fov); }
        finally
        {
            shaderSceneReactive = 0;
            shaderHandMask = 0;
            shaderLinearScene = false;
        }
    }

    /** Dispatches the upscaler through the OpenGL interop path and composes the shader output. */
    public boolean composeShader(int handMask, int displayColor, float sharpness)
    {
        if (!captured) return false;
        // Only interop mode has shared images to dispatch through.
        if (shared == null) throw new IllegalStateException("Shader temporal boundary requires OpenGL interop");
        shared.submit(() ->
        {
            if (fsr3())
                NativeFsr3.dispatch(shared.context(), !continuous, jitter.x(), jitter.y(),
                                    deltaMs, near, far, fov, sharpness);
            else
                NativeFsr2.dispatch(shared.context(), !continuous, jitter.x(), jitter.y(),
                                    deltaMs, near, far, fov, sharpness);
        });
        inputs.composeShader(shared.texture(fsr3() ? NativeFsr3.OUTPUT : NativeFsr2.OUTPUT),
                             handMask, displayColor);
        dispatches++;
        if (!continuous) resets++;
        return true;
    }

    public void reset()
    {
        // Clears camera history and restarts the jitter sequence, so the next capture is treated
        // as a fresh start.
        history.reset();
        previousViewProjection = null;
        captured = false;
        continuous = false;
        sequence = 0;
    }

    @Override
    public void close()
    {
        // The handle is zeroed before destroy so a repeated close makes no native call, and host
        // work is submitted first through flush.
        if (borrowed != 0)
        {
            flush.run();
            long old = borrowed;
            borrowed = 0;
            if (fsr3()) NativeFsr3.destroy(old);
            else NativeFsr2.destroy(old);
        }
        if (inputs != null)
        {
            inputs.close();
            inputs = null;
        }
        if (shared != null)
        {
            shared.close();
            shared = null;
        }
        // Afterwards the instance holds no history, while the dispatch and reset counters keep
        // their values.
        reset();
    }
}
