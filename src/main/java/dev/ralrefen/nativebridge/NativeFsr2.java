package dev.ralrefen.nativebridge;

/**
 * JNI entry points for the FSR2 path. The constants index the images returned by image and
 * borrowedImage.
 */
public final class NativeFsr2 {
    public static final int COLOR = 0;
    public static final int DEPTH = 1;
    public static final int MOTION = 2;
    public static final int REACTIVE = 3;
    public static final int TRANSPARENCY = 4;
    public static final int OUTPUT = 5;

    private NativeFsr2() {}

    /**
     * Returns an opaque native handle, which must be passed to destroy when no longer needed.
     */
    public static native long create(
            byte[] version,
            int renderWidth,
            int renderHeight,
            int displayWidth,
            int displayHeight
    );

    public static native long[] image(long handle, int index);

    public static native long[] semaphores(long handle);

    public static native void dispatch(
            long handle,
            boolean reset,
            float jitterX,
            float jitterY,
            float motionVectorScaleX,
            float motionVectorScaleY,
            float frameTimeDelta,
            float cameraNear,
            float cameraFar
    );

    public static native void destroy(long handle);

    /**
     * Borrowed variants run on the caller's Vulkan instance and devices, passed as raw handles,
     * instead of creating their own.
     */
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

    public static native long[] borrowedImage(long handle, int index);

    public static native void dispatchBorrowed(
            long handle,
            boolean reset,
            float jitterX,
            float jitterY,
            float motionVectorScaleX,
            float motionVectorScaleY,
            float frameTimeDelta,
            float cameraNear,
            float cameraFar
    );

    /**
     * Records preparation work into the caller's command buffer; view and projection are float
     * arrays.
     */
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

    /**
     * Records HUD compositing into the caller's command buffer, targeting presentImage.
     */
    public static native void composeBorrowed(
            long handle,
            long commandBuffer,
            long hudImage,
            long presentImage
    );
}
