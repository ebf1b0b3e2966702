package dev.ralrefen.render;

/**
 * Remembers which Vulkan device, if any, was created with the features frame generation needs.
 */
public final class VulkanFeatures
{
    /**
     * Holds a single device handle; 0 means no device has the features. Recording a device without
     * them clears the previous record.
     */
    private static volatile long frameGenerationDevice;

    private VulkanFeatures()
    {
    }

    public static void recordDevice(long device, boolean frameGeneration)
    {
        frameGenerationDevice = frameGeneration ? device : 0;
    }

    public static boolean frameGenerationEnabled(long device)
    {
        // A zero handle never matches, even when nothing has been recorded.
        return device != 0 && device == frameGenerationDevice;
    }
}
