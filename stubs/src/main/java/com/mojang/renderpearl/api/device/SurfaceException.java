// Stand-in for Render Pearl's SurfaceException: the window surface cannot be used.
package com.mojang.renderpearl.api.device;

public class SurfaceException extends Exception {
	public SurfaceException(String message) {
		super(message);
	}
}
