package dev.pridaria.flow.geometry;

/**
 * Tessellates rectangles, clipped where a domain cuts them.
 */
public final class ModelSurfacePatch {

	@FunctionalInterface
	public interface Vertex {
		void emit(double u, double v);
	}

	private ModelSurfacePatch() {
	}

	/**
	 * Emits the rectangle as one quad, or, where the selected domain cuts it, the
	 * clipped polygon as a fan of triangles, each as a quad with its last vertex
	 * doubled.
	 *
	 * @return the number of vertices emitted
	 */
	public static int write(
		int mode, ModelTriangleDomain domain, int half,
		double x, double y, double width, double height,
		double[] polygon, double[] scratch, Vertex vertex
	) {
		// Modes 0 and 1 both use the given domain. Above 1, the half chosen by mode and half is
		// used, and the clip below follows the same split.
		ModelTriangleDomain selected = mode == 1 ? domain
			: mode == 0 ? domain : ModelSkinPatch.half(mode, half);
		if (selected == null || selected.containsRectangle(x, y, width, height)) {
			vertex.emit(x, y);
			vertex.emit(x + width, y);
			vertex.emit(x + width, y + height);
			vertex.emit(x, y + height);
			return 4;
		}

		int count = mode > 1
			? ModelSkinPatch.clipHalf(mode, half, x, y, width, height, polygon)
			: selected.clip(x, y, width, height, polygon, scratch);
		int emitted = 0;
		// Fan from vertex 0. n vertices give n-2 triangles at 4 emitted vertices each, so a
		// pentagon emits 12, and fewer than three vertices emit nothing.
		for (int index = 1; index + 1 < count; index++) {
			vertex.emit(polygon[0], polygon[1]);
			vertex.emit(polygon[index * 2], polygon[index * 2 + 1]);
			vertex.emit(polygon[(index + 1) * 2], polygon[(index + 1) * 2 + 1]);
			vertex.emit(polygon[(index + 1) * 2], polygon[(index + 1) * 2 + 1]);
			emitted += 4;
		}
		return emitted;
	}

	/**
	 * Normalises {@code vertices} packed normal vectors to unit length.
	 */
	public static void unitNormals(float[] source, int vertices, float[] target) {
		// Each vertex is read before it is written, so source and target may be the same array.
		for (int index = 0; index < vertices * 3; index += 3) {
			double x = source[index], y = source[index + 1], z = source[index + 2];
			double length = Math.sqrt(x * x + y * y + z * z);
			if (!Double.isFinite(length) || length < 1.e-9) {
				throw new IllegalArgumentException("Invalid native normal");
			}
			target[index] = (float) (x / length);
			target[index + 1] = (float) (y / length);
			target[index + 2] = (float) (z / length);
		}
	}
}
