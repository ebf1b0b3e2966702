// Stand-in for Minecraft's Screenshot: writes a render target's colour to a PNG.
package net.minecraft.client;

import static org.lwjgl.opengl.GL45C.*;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.backend.opengl.GlTexture;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuTexture;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.lwjgl.system.MemoryUtil;

public final class Screenshot {
	private Screenshot() {}

	/** Writes the target as the next free screenshot-N.png in the folder and returns its path. */
	public static Path write(RenderTarget target, Path folder) throws IOException {
		int width = target.width;
		int height = target.height;
		ByteBuffer pixels = MemoryUtil.memAlloc(width * height * 4);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// OpenGL rows come bottom row first, Vulkan rows top row first.
		boolean vulkan = target.getColorTexture() instanceof VulkanGpuTexture;
		try {
			if (vulkan) {
				((VulkanGpuTexture) target.getColorTexture()).read(pixels);
			} else {
				glFinish();
				glPixelStorei(GL_PACK_ALIGNMENT, 1);
				glGetTextureImage(((GlTexture) target.getColorTexture()).glId(), 0, GL_RGBA, GL_UNSIGNED_BYTE, pixels);
			}
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int i = ((vulkan ? y : height - 1 - y) * width + x) * 4;
					image.setRGB(x, y, (pixels.get(i) & 255) << 16 | (pixels.get(i + 1) & 255) << 8 | pixels.get(i + 2) & 255);
				}
			}
		} finally {
			MemoryUtil.memFree(pixels);
		}
		Files.createDirectories(folder);
		Path file;
		for (int n = 1; Files.exists(file = folder.resolve("screenshot-" + n + ".png")); n++) {}
		ImageIO.write(image, "png", file.toFile());
		return file;
	}
}
