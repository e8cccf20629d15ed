package dev.pridaria.flow.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Vertex writing with a packed color.
 */
public final class NeoVertexWrites {
	private NeoVertexWrites() {
	}

	/**
	 * Writes one vertex, packing the float color channels into ARGB.
	 */
	public static void vertex(VertexConsumer builder, float x, float y, float z,
			float red, float green, float blue, float alpha, float u, float v, int overlay, int light,
			float normalX, float normalY, float normalZ) {
		// Channels truncate to one byte each, so 1.0 gives 255 and 0.5 gives 127. Alpha goes in
		// the top byte, then red, green and blue.
		var packed = ((int) (alpha * 255.0f) & 0xFF) << 24 | ((int) (red * 255.0f) & 0xFF) << 16
				| ((int) (green * 255.0f) & 0xFF) << 8 | ((int) (blue * 255.0f) & 0xFF);
		builder.addVertex(x, y, z, packed, u, v, overlay, light, normalX, normalY, normalZ);
	}
}
