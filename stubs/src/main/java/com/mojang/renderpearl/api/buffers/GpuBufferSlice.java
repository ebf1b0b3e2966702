// Stand-in for Render Pearl's GpuBufferSlice: a range of a GPU buffer.
package com.mojang.renderpearl.api.buffers;

public record GpuBufferSlice(int buffer, long offset, long length) {}
