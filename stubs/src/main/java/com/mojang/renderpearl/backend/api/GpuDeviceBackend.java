// Stand-in for Render Pearl's device backend interface: one graphics API behind the frontend device.
package com.mojang.renderpearl.backend.api;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.device.DeviceInfo;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public interface GpuDeviceBackend {
	CommandEncoder createCommandEncoder();
	DeviceInfo getDeviceInfo();
	GpuTexture createTexture(String label, GpuFormat format, int width, int height);
	GpuTextureView createTextureView(GpuTexture texture);
}
