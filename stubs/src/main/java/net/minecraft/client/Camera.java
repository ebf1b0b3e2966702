// Stand-in for Minecraft's Camera: named in hand-renderer signatures only.
package net.minecraft.client;

public final class Camera {}
