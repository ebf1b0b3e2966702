// Stand-in for Render Pearl's GpuDevice: creates textures and command encoders.
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public interface GpuDevice {
	CommandEncoder createCommandEncoder();
	DeviceInfo getDeviceInfo();
	GpuTexture createTexture(String label, GpuFormat format, int width, int height);
	GpuTextureView createTextureView(GpuTexture texture);
}
