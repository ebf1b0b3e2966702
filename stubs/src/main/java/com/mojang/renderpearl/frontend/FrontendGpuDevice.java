// Stand-in for Render Pearl's frontend device: the GpuDevice the game sees, forwarding to a backend.
package com.mojang.renderpearl.frontend;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.device.DeviceInfo;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.api.GpuDeviceBackend;

public final class FrontendGpuDevice implements GpuDevice {
	private final GpuDeviceBackend backend;

	public FrontendGpuDevice(GpuDeviceBackend backend) {
		this.backend = backend;
	}

	@Override public CommandEncoder createCommandEncoder() { return backend.createCommandEncoder(); }
	@Override public DeviceInfo getDeviceInfo() { return backend.getDeviceInfo(); }

	@Override
	public GpuTexture createTexture(String label, GpuFormat format, int width, int height) {
		return backend.createTexture(label, format, width, height);
	}

	@Override
	public GpuTextureView createTextureView(GpuTexture texture) {
		return backend.createTextureView(texture);
	}
}
