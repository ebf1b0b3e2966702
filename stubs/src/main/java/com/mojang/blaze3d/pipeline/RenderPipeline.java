// Stand-in for Minecraft's RenderPipeline: a full-screen-triangle program described by its fragment shader.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name, String fragmentSource, boolean blend, boolean depthTest) {}
