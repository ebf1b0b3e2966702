/*
 * Declares the same native entry points as NativeFsr2, owned and borrowed, with identical index
 * constants 0 to 5, plus version, which returns an int from the native side. The methods have no
 * Java bodies and need a native library supplying them to be loaded first.
 */
package dev.ralrefen.nativebridge;

public final class NativeFsr3 {
    public static final int COLOR = 0;
    public static final int DEPTH = 1;
    public static final int MOTION = 2;
    public static final int REACTIVE = 3;
    public static final int TRANSPARENCY = 4;
    public static final int OUTPUT = 5;

    private NativeFsr3() {}

    /**
     * Takes no handle, so it can be queried before any create call.
     */
    public static native int version();

    public static native long create(
            byte[] version,
            int renderWidth,
            int renderHeight,
            int displayWidth,
            int displayHeight
    );

    public static native long[] image(long handle, int image);

    public static native long[] semaphores(long handle);

    /**
     * Jitter and sharpness are passed on each dispatch; the frame-time parameter is named in
     * milliseconds.
     */
    public static native void dispatch(
            long handle,
            boolean reset,
            float jitterX,
            float jitterY,
            float frameTimeDeltaInMilliseconds,
            float cameraNear,
            float cameraFar,
            float cameraFov,
            float sharpness
    );

    public static native void destroy(long handle);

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

    public static native long[] borrowedImage(long handle, int image);

    public static native void dispatchBorrowed(
            long handle,
            boolean reset,
            float jitterX,
            float jitterY,
            float frameTimeDeltaInMilliseconds,
            float cameraNear,
            float cameraFar,
            float cameraFov,
            float sharpness
    );

    /**
     * Takes both current and previous jitter pairs along with two matrix arrays whose lengths are
     * not checked on the Java side.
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

    public static native void composeBorrowed(
            long handle,
            long sourceFinalColor,
            long afterHandDepth,
            long displayColor
    );
}
