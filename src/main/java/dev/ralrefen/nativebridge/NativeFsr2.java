/*
 * Declares JNI entry points in two families. One is built from a version byte array and sizes; the
 * borrowed one is built from the caller's Vulkan physical device, device, queue and queue family.
 * Neither has Java bodies, so a native library supplying them must be loaded before the first
 * call. Calls after creation take a long handle as their first argument.
 */
package dev.ralrefen.nativebridge;

public final class NativeFsr2 {
    /**
     * Six fixed ints, 0 through 5, in the order color, depth, motion, reactive, transparency,
     * output; nothing here limits the index passed to image or borrowedImage to this range.
     */
    public static final int COLOR = 0;
    public static final int DEPTH = 1;
    public static final int MOTION = 2;
    public static final int REACTIVE = 3;
    public static final int TRANSPARENCY = 4;
    public static final int OUTPUT = 5;

    private NativeFsr2() {}

    public static native long create(
            byte[] version,
            int renderWidth,
            int renderHeight,
            int displayWidth,
            int displayHeight
    );

    public static native long[] image(long handle, int index);

    public static native long[] semaphores(long handle);

    /**
     * Unlike NativeFsr.dispatch, jitter travels with each dispatch instead of through a separate
     * setJitter call, and a sharpness value is added.
     */
    public static native void dispatch(
            long handle,
            boolean reset,
            float jitterX,
            float jitterY,
            float frameTimeDelta,
            float cameraNear,
            float cameraFar,
            float cameraFov,
            float sharpness
    );

    public static native void destroy(long handle);

    /**
     * Borrowed variants run on the caller's Vulkan device and queue, passed as raw handles,
     * instead of creating their own.
     */
    public static native long createBorrowed(
            long physicalDevice,
            long device,
            long queue,
            int queueFamilyIndex,
            int renderWidth,
            int renderHeight,
            int displayWidth,
            int displayHeight
    );

    /**
     * Borrowed handles have their own image and dispatch entry points instead of sharing image and
     * dispatch.
     */
    public static native long[] borrowedImage(long handle, int index);

    public static native void dispatchBorrowed(
            long handle,
            boolean reset,
            float jitterX,
            float jitterY,
            float frameTimeDelta,
            float cameraNear,
            float cameraFar,
            float cameraFov,
            float sharpness
    );

    /**
     * Prepares the upscaler inputs from the caller's color and depth images; the matrices are
     * float arrays.
     */
    public static native void prepareBorrowed(
            long handle,
            long color,
            long depth,
            float[] inverseCurrent,
            float[] previous,
            float jitterX,
            float jitterY,
            float previousJitterX,
            float previousJitterY,
            boolean reset
    );

    /**
     * Composes the upscaled image with the source's final color into displayColor.
     */
    public static native void composeBorrowed(
            long handle,
            long sourceFinalColor,
            long afterHandDepth,
            long displayColor
    );
}
