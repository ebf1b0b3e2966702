// Stand-in for Render Pearl's Vulkan backend device: the VkDevice, its graphics queue and enabled features.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.device.DeviceInfo;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.api.GpuDeviceBackend;

import static org.lwjgl.vulkan.VK11.*;

import java.nio.IntBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkApplicationInfo;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkDeviceCreateInfo;
import org.lwjgl.vulkan.VkDeviceQueueCreateInfo;
import org.lwjgl.vulkan.VkInstance;
import org.lwjgl.vulkan.VkInstanceCreateInfo;
import org.lwjgl.vulkan.VkPhysicalDevice;
import org.lwjgl.vulkan.VkPhysicalDeviceFeatures;
import org.lwjgl.vulkan.VkQueue;
import org.lwjgl.vulkan.VkQueueFamilyProperties;

public final class VulkanDevice implements GpuDeviceBackend {
	private final VkDevice device;
	private final VulkanQueue graphicsQueue;
	private final boolean storageImageWithoutFormat;

	/**
	 * Wraps a created device; storageImageWithoutFormat tells whether it was created with
	 * storage-image reads and writes without a format enabled.
	 */
	public VulkanDevice(VkDevice device, VulkanQueue graphicsQueue, boolean storageImageWithoutFormat) {
		this.device = device;
		this.graphicsQueue = graphicsQueue;
		this.storageImageWithoutFormat = storageImageWithoutFormat;
	}

	/**
	 * Creates a device with one graphics queue on the first Vulkan GPU, enabling storage-image
	 * reads and writes without a format when the GPU supports them.
	 */
	public static VulkanDevice create() {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			VkInstanceCreateInfo instanceInfo = VkInstanceCreateInfo.calloc(stack).sType$Default()
					.pApplicationInfo(VkApplicationInfo.calloc(stack).sType$Default().apiVersion(VK_API_VERSION_1_1));
			PointerBuffer handle = stack.mallocPointer(1);
			check(vkCreateInstance(instanceInfo, null, handle), "vkCreateInstance");
			VkInstance instance = new VkInstance(handle.get(0), instanceInfo);
			IntBuffer count = stack.ints(1);
			int found = vkEnumeratePhysicalDevices(instance, count, handle);
			if (found != VK_SUCCESS && found != VK_INCOMPLETE || count.get(0) == 0) {
				vkDestroyInstance(instance, null);
				throw new IllegalStateException("No Vulkan device");
			}
			VkPhysicalDevice physical = new VkPhysicalDevice(handle.get(0), instance);
			VkPhysicalDeviceFeatures supported = VkPhysicalDeviceFeatures.calloc(stack);
			vkGetPhysicalDeviceFeatures(physical, supported);
			boolean storage = supported.shaderStorageImageReadWithoutFormat() && supported.shaderStorageImageWriteWithoutFormat();
			vkGetPhysicalDeviceQueueFamilyProperties(physical, count, null);
			VkQueueFamilyProperties.Buffer families = VkQueueFamilyProperties.calloc(count.get(0), stack);
			vkGetPhysicalDeviceQueueFamilyProperties(physical, count, families);
			int family = 0;
			while (family < families.capacity() - 1 && (families.get(family).queueFlags() & VK_QUEUE_GRAPHICS_BIT) == 0) family++;
			VkDeviceCreateInfo deviceInfo = VkDeviceCreateInfo.calloc(stack).sType$Default()
					.pQueueCreateInfos(VkDeviceQueueCreateInfo.calloc(1, stack).sType$Default()
							.queueFamilyIndex(family).pQueuePriorities(stack.floats(1f)))
					.pEnabledFeatures(VkPhysicalDeviceFeatures.calloc(stack)
							.shaderStorageImageReadWithoutFormat(storage).shaderStorageImageWriteWithoutFormat(storage));
			check(vkCreateDevice(physical, deviceInfo, null, handle), "vkCreateDevice");
			VkDevice device = new VkDevice(handle.get(0), physical, deviceInfo);
			vkGetDeviceQueue(device, family, 0, handle);
			return new VulkanDevice(device, new VulkanQueue(new VkQueue(handle.get(0), device), family), storage);
		}
	}

	private static void check(int result, String call) {
		if (result != VK_SUCCESS) throw new IllegalStateException(call + " failed: " + result);
	}

	/** Destroys the device and its instance. */
	public void close() {
		VkInstance instance = device.getPhysicalDevice().getInstance();
		vkDestroyDevice(device, null);
		vkDestroyInstance(instance, null);
	}

	public VkDevice vkDevice() { return device; }
	public VulkanQueue graphicsQueue() { return graphicsQueue; }
	public boolean storageImageWithoutFormat() { return storageImageWithoutFormat; }

	@Override public DeviceInfo getDeviceInfo() { return new DeviceInfo("Vulkan", true); }

	@Override
	public CommandEncoder createCommandEncoder() {
		throw new UnsupportedOperationException("The stand-in renders through OpenGL");
	}

	@Override
	public GpuTexture createTexture(String label, GpuFormat format, int width, int height) {
		throw new UnsupportedOperationException("The stand-in renders through OpenGL");
	}

	@Override
	public GpuTextureView createTextureView(GpuTexture texture) {
		throw new UnsupportedOperationException("The stand-in renders through OpenGL");
	}
}
