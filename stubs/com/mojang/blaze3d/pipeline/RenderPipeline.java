// Stand-in for Blaze3D's RenderPipeline: how a draw is rendered (ignored by the stand-in).
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
