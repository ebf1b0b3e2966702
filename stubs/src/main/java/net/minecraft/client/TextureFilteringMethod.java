// Stand-in for Minecraft's texture filtering option values.
package net.minecraft.client;

public enum TextureFilteringMethod { NONE, RGSS }
