// Stand-in for Render Pearl's OpenGL backend device (OpenGL 4.5 core, zero-to-one depth).
package com.mojang.renderpearl.backend.opengl;

import static org.lwjgl.opengl.GL45C.*;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.device.DeviceInfo;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.api.GpuDeviceBackend;

public final class GlDevice implements GpuDeviceBackend {
	private final DeviceInfo info;
	private final GlCommandEncoder encoder = new GlCommandEncoder();

	/** Needs the window's context to be current. */
	public GlDevice() {
		glClipControl(GL_LOWER_LEFT, GL_ZERO_TO_ONE);
		info = new DeviceInfo(glGetString(GL_RENDERER), true);
	}

	@Override public CommandEncoder createCommandEncoder() { return encoder; }
	@Override public DeviceInfo getDeviceInfo() { return info; }

	@Override
	public GpuTexture createTexture(String label, GpuFormat format, int width, int height) {
		return new GlTexture(label, format, width, height);
	}

	@Override
	public GpuTextureView createTextureView(GpuTexture texture) {
		return new GlTextureView((GlTexture) texture);
	}
}
