// Stand-in for Render Pearl's device information.
package com.mojang.renderpearl.api.device;

public record DeviceInfo(String renderer, boolean isZZeroToOne) {}
