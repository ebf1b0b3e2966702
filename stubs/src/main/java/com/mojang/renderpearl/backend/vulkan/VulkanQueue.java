// Stand-in for Render Pearl's Vulkan queue: a VkQueue and its family.
package com.mojang.renderpearl.backend.vulkan;

import org.lwjgl.vulkan.VkQueue;

public record VulkanQueue(VkQueue vkQueue, int queueFamilyIndex) {}
