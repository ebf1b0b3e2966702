package dev.ralrefen.nativebridge;

/**
 * JNI entry points for the FSR3 path. They mirror NativeFsr2, but frame time is given in
 * milliseconds.
 */
public final class NativeFsr3 {
    public static final int COLOR = 0;
    public static final int DEPTH = 1;
    public static final int MOTION = 2;
    public static final int REACTIVE = 3;
    public static final int TRANSPARENCY = 4;
    public static final int OUTPUT = 5;

    private NativeFsr3() {}

    /**
     * Reports the native library's version number.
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

    public static native void dispatch(
            long handle,
            boolean reset,
            float jitterX,
            float jitterY,
            float motionVectorScaleX,
            float motionVectorScaleY,
            float frameTimeDeltaInMilliseconds,
            float cameraNear,
            float cameraFar
    );

    /**
     * Releases a handle returned by create or createBorrowed.
     */
    public static native void destroy(long handle);

    public static native long createBorrowed(
            long instance,
            long physicalDevice,
            long device,
            int maximumWidth,
            int maximumHeight,
            int displayWidth,
            int displayHeight,
            int flags
    );

    public static native long[] borrowedImage(long handle, int image);

    public static native void dispatchBorrowed(
            long handle,
            boolean reset,
            float jitterX,
            float jitterY,
            float motionVectorScaleX,
            float motionVectorScaleY,
            float frameTimeDeltaInMilliseconds,
            float cameraNear,
            float cameraFar
    );

    public static native void prepareBorrowed(
            long handle,
            long commandBuffer,
            long frameFence,
            float[] view,
            float[] projection,
            float motionVectorScaleX,
            float motionVectorScaleY,
            float cameraNear,
            float cameraFar,
            boolean reset
    );

    public static native void composeBorrowed(
            long handle,
            long commandBuffer,
            long hudImage,
            long presentImage
    );
}
