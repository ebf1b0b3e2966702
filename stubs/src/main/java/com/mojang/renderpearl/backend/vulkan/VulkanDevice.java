// Stand-in for Render Pearl's Vulkan backend device: the VkDevice, its graphics queue, enabled features and images.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.device.DeviceInfo;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.api.GpuDeviceBackend;

import static org.lwjgl.vulkan.VK11.*;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.function.Consumer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VkApplicationInfo;
import org.lwjgl.vulkan.VkBufferCreateInfo;
import org.lwjgl.vulkan.VkBufferImageCopy;
import org.lwjgl.vulkan.VkClearDepthStencilValue;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkCommandBufferAllocateInfo;
import org.lwjgl.vulkan.VkCommandBufferBeginInfo;
import org.lwjgl.vulkan.VkCommandPoolCreateInfo;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkDeviceCreateInfo;
import org.lwjgl.vulkan.VkDeviceQueueCreateInfo;
import org.lwjgl.vulkan.VkImageCreateInfo;
import org.lwjgl.vulkan.VkImageMemoryBarrier;
import org.lwjgl.vulkan.VkImageSubresourceRange;
import org.lwjgl.vulkan.VkImageViewCreateInfo;
import org.lwjgl.vulkan.VkInstance;
import org.lwjgl.vulkan.VkInstanceCreateInfo;
import org.lwjgl.vulkan.VkMemoryAllocateInfo;
import org.lwjgl.vulkan.VkMemoryBarrier;
import org.lwjgl.vulkan.VkMemoryRequirements;
import org.lwjgl.vulkan.VkPhysicalDevice;
import org.lwjgl.vulkan.VkPhysicalDeviceFeatures;
import org.lwjgl.vulkan.VkPhysicalDeviceMemoryProperties;
import org.lwjgl.vulkan.VkQueue;
import org.lwjgl.vulkan.VkQueueFamilyProperties;
import org.lwjgl.vulkan.VkSubmitInfo;

public final class VulkanDevice implements GpuDeviceBackend {
	private final VkDevice device;
	private final VulkanQueue graphicsQueue;
	private final boolean storageImageWithoutFormat;
	private final VulkanCommandEncoder encoder = new VulkanCommandEncoder();
	private final long commandPool;

	/**
	 * Wraps a created device; storageImageWithoutFormat tells whether it was created with
	 * storage-image reads and writes without a format enabled.
	 */
	public VulkanDevice(VkDevice device, VulkanQueue graphicsQueue, boolean storageImageWithoutFormat) {
		this.device = device;
		this.graphicsQueue = graphicsQueue;
		this.storageImageWithoutFormat = storageImageWithoutFormat;
		try (MemoryStack stack = MemoryStack.stackPush()) {
			LongBuffer pool = stack.mallocLong(1);
			check(vkCreateCommandPool(device, VkCommandPoolCreateInfo.calloc(stack).sType$Default()
					.flags(VK_COMMAND_POOL_CREATE_TRANSIENT_BIT).queueFamilyIndex(graphicsQueue.queueFamilyIndex()), null, pool),
					"vkCreateCommandPool");
			commandPool = pool.get(0);
		}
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
		vkDestroyCommandPool(device, commandPool, null);
		vkDestroyDevice(device, null);
		vkDestroyInstance(instance, null);
	}

	public VkDevice vkDevice() { return device; }
	public VulkanQueue graphicsQueue() { return graphicsQueue; }
	public boolean storageImageWithoutFormat() { return storageImageWithoutFormat; }

	@Override public DeviceInfo getDeviceInfo() { return new DeviceInfo("Vulkan", true); }

	@Override public CommandEncoder createCommandEncoder() { return encoder; }

	/** An RGBA8 colour or D32 float depth image in the general layout, in device memory. */
	@Override
	public GpuTexture createTexture(String label, GpuFormat format, int width, int height) {
		if (width < 1 || height < 1) throw new IllegalArgumentException("Empty texture " + label);
		boolean color = format == GpuFormat.RGBA8_UNORM;
		try (MemoryStack stack = MemoryStack.stackPush()) {
			LongBuffer handle = stack.mallocLong(1);
			check(vkCreateImage(device, VkImageCreateInfo.calloc(stack).sType$Default().imageType(VK_IMAGE_TYPE_2D)
					.format(color ? VK_FORMAT_R8G8B8A8_UNORM : VK_FORMAT_D32_SFLOAT).extent(e -> e.set(width, height, 1))
					.mipLevels(1).arrayLayers(1).samples(VK_SAMPLE_COUNT_1_BIT).tiling(VK_IMAGE_TILING_OPTIMAL)
					.usage(VK_IMAGE_USAGE_TRANSFER_SRC_BIT | VK_IMAGE_USAGE_TRANSFER_DST_BIT | VK_IMAGE_USAGE_SAMPLED_BIT
							| (color ? VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT : VK_IMAGE_USAGE_DEPTH_STENCIL_ATTACHMENT_BIT))
					.sharingMode(VK_SHARING_MODE_EXCLUSIVE).initialLayout(VK_IMAGE_LAYOUT_UNDEFINED), null, handle), "vkCreateImage");
			long image = handle.get(0);
			VkMemoryRequirements needs = VkMemoryRequirements.malloc(stack);
			vkGetImageMemoryRequirements(device, image, needs);
			long memory = allocate(needs, VK_MEMORY_PROPERTY_DEVICE_LOCAL_BIT);
			check(vkBindImageMemory(device, image, memory, 0), "vkBindImageMemory");
			submit(commands -> vkCmdPipelineBarrier(commands, VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT,
					VK_PIPELINE_STAGE_ALL_COMMANDS_BIT, 0, null, null, VkImageMemoryBarrier.calloc(1, stack).sType$Default()
							.dstAccessMask(VK_ACCESS_MEMORY_READ_BIT | VK_ACCESS_MEMORY_WRITE_BIT)
							.oldLayout(VK_IMAGE_LAYOUT_UNDEFINED).newLayout(VK_IMAGE_LAYOUT_GENERAL)
							.srcQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED).dstQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED)
							.image(image).subresourceRange(range(stack, format))));
			return new VulkanGpuTexture(this, label, format, width, height, image, memory);
		}
	}

	@Override
	public GpuTextureView createTextureView(GpuTexture texture) {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			LongBuffer handle = stack.mallocLong(1);
			check(vkCreateImageView(device, VkImageViewCreateInfo.calloc(stack).sType$Default()
					.image(((VulkanGpuTexture) texture).vkImage()).viewType(VK_IMAGE_VIEW_TYPE_2D)
					.format(texture.getFormat() == GpuFormat.RGBA8_UNORM ? VK_FORMAT_R8G8B8A8_UNORM : VK_FORMAT_D32_SFLOAT)
					.subresourceRange(range(stack, texture.getFormat())), null, handle), "vkCreateImageView");
			return new VulkanTextureView(device, (VulkanGpuTexture) texture, handle.get(0));
		}
	}

	/**
	 * Copies tightly packed RGBA8 rows, top row first, into the colour image (toImage) or out of
	 * it, through a host-visible staging buffer.
	 */
	void copy(VulkanGpuTexture texture, ByteBuffer pixels, boolean toImage) {
		int width = texture.getWidth(0);
		int height = texture.getHeight(0);
		int size = width * height * 4;
		try (MemoryStack stack = MemoryStack.stackPush()) {
			LongBuffer handle = stack.mallocLong(1);
			check(vkCreateBuffer(device, VkBufferCreateInfo.calloc(stack).sType$Default().size(size)
					.usage(VK_BUFFER_USAGE_TRANSFER_SRC_BIT | VK_BUFFER_USAGE_TRANSFER_DST_BIT)
					.sharingMode(VK_SHARING_MODE_EXCLUSIVE), null, handle), "vkCreateBuffer");
			long buffer = handle.get(0);
			VkMemoryRequirements needs = VkMemoryRequirements.malloc(stack);
			vkGetBufferMemoryRequirements(device, buffer, needs);
			long memory = allocate(needs, VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT | VK_MEMORY_PROPERTY_HOST_COHERENT_BIT);
			try {
				check(vkBindBufferMemory(device, buffer, memory, 0), "vkBindBufferMemory");
				PointerBuffer mapped = stack.mallocPointer(1);
				check(vkMapMemory(device, memory, 0, size, 0, mapped), "vkMapMemory");
				ByteBuffer staging = MemoryUtil.memByteBuffer(mapped.get(0), size);
				if (toImage) staging.put(0, pixels, 0, size);
				VkBufferImageCopy.Buffer region = VkBufferImageCopy.calloc(1, stack);
				region.get(0).imageSubresource(layers -> layers.aspectMask(VK_IMAGE_ASPECT_COLOR_BIT).layerCount(1))
						.imageExtent(e -> e.set(width, height, 1));
				submit(commands -> {
					if (toImage) vkCmdCopyBufferToImage(commands, buffer, texture.vkImage(), VK_IMAGE_LAYOUT_GENERAL, region);
					else vkCmdCopyImageToBuffer(commands, texture.vkImage(), VK_IMAGE_LAYOUT_GENERAL, buffer, region);
				});
				if (!toImage) pixels.put(0, staging, 0, size);
			} finally {
				vkDestroyBuffer(device, buffer, null);
				vkFreeMemory(device, memory, null);
			}
		}
	}

	void clearDepth(VulkanGpuTexture texture, float depth) {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			submit(commands -> vkCmdClearDepthStencilImage(commands, texture.vkImage(), VK_IMAGE_LAYOUT_GENERAL,
					VkClearDepthStencilValue.calloc(stack).depth(depth), range(stack, GpuFormat.D32_FLOAT)));
		}
	}

	private static VkImageSubresourceRange range(MemoryStack stack, GpuFormat format) {
		return VkImageSubresourceRange.calloc(stack).aspectMask(format == GpuFormat.RGBA8_UNORM
				? VK_IMAGE_ASPECT_COLOR_BIT : VK_IMAGE_ASPECT_DEPTH_BIT).levelCount(1).layerCount(1);
	}

	private long allocate(VkMemoryRequirements needs, int properties) {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			VkPhysicalDeviceMemoryProperties memory = VkPhysicalDeviceMemoryProperties.malloc(stack);
			vkGetPhysicalDeviceMemoryProperties(device.getPhysicalDevice(), memory);
			int type = 0;
			while (type < memory.memoryTypeCount() && ((needs.memoryTypeBits() >> type & 1) == 0
					|| (memory.memoryTypes(type).propertyFlags() & properties) != properties)) type++;
			if (type == memory.memoryTypeCount()) throw new IllegalStateException("No Vulkan memory with properties " + properties);
			LongBuffer handle = stack.mallocLong(1);
			check(vkAllocateMemory(device, VkMemoryAllocateInfo.calloc(stack).sType$Default()
					.allocationSize(needs.size()).memoryTypeIndex(type), null, handle), "vkAllocateMemory");
			return handle.get(0);
		}
	}

	/**
	 * Records commands into a one-time command buffer between barriers that order them after
	 * earlier work and before host reads, runs it on the graphics queue and waits for it.
	 */
	private void submit(Consumer<VkCommandBuffer> record) {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			PointerBuffer handle = stack.mallocPointer(1);
			check(vkAllocateCommandBuffers(device, VkCommandBufferAllocateInfo.calloc(stack).sType$Default()
					.commandPool(commandPool).level(VK_COMMAND_BUFFER_LEVEL_PRIMARY).commandBufferCount(1), handle),
					"vkAllocateCommandBuffers");
			VkCommandBuffer commands = new VkCommandBuffer(handle.get(0), device);
			try {
				check(vkBeginCommandBuffer(commands, VkCommandBufferBeginInfo.calloc(stack).sType$Default()
						.flags(VK_COMMAND_BUFFER_USAGE_ONE_TIME_SUBMIT_BIT)), "vkBeginCommandBuffer");
				vkCmdPipelineBarrier(commands, VK_PIPELINE_STAGE_ALL_COMMANDS_BIT, VK_PIPELINE_STAGE_ALL_COMMANDS_BIT, 0,
						VkMemoryBarrier.calloc(1, stack).sType$Default().srcAccessMask(VK_ACCESS_MEMORY_WRITE_BIT)
								.dstAccessMask(VK_ACCESS_MEMORY_READ_BIT | VK_ACCESS_MEMORY_WRITE_BIT), null, null);
				record.accept(commands);
				vkCmdPipelineBarrier(commands, VK_PIPELINE_STAGE_ALL_COMMANDS_BIT, VK_PIPELINE_STAGE_HOST_BIT, 0,
						VkMemoryBarrier.calloc(1, stack).sType$Default().srcAccessMask(VK_ACCESS_MEMORY_WRITE_BIT)
								.dstAccessMask(VK_ACCESS_HOST_READ_BIT), null, null);
				check(vkEndCommandBuffer(commands), "vkEndCommandBuffer");
				check(vkQueueSubmit(graphicsQueue.vkQueue(), VkSubmitInfo.calloc(stack).sType$Default()
						.pCommandBuffers(handle), VK_NULL_HANDLE), "vkQueueSubmit");
				check(vkQueueWaitIdle(graphicsQueue.vkQueue()), "vkQueueWaitIdle");
			} finally {
				vkFreeCommandBuffers(device, commandPool, commands);
			}
		}
	}
}
