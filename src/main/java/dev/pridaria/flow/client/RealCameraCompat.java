package dev.pridaria.flow.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.neoforged.fml.ModList;

/**
 * Compatibility with Real Camera, reached entirely by reflection so nothing links against it.
 * Applies its disable configs to what this mod draws into its buffers, and opens and closes
 * Iris batched-rendering groups around such draws when Iris is present.
 */
public final class RealCameraCompat {
	/**
	 * Static helpers only.
	 */
	private RealCameraCompat() {}

	/** Whether Real Camera is present. */
	private static final boolean INSTALLED = installed();

	/**
	 * Worked out once, when the class is loaded.
	 */
	private static boolean installed() {
		// Ask the mod list first; if it is not available, probe for Real Camera's classes.
		try {
			ModList mods = ModList.get();
			if (mods != null && mods.isLoaded("realcamera")) return true;
		} catch (Throwable ignored) {
			// The list is not available. The probe below stands alone.
		}
		for (String core : new String[] {
			"com.xtracr.realcamera.RealCameraCore",
			"com.xtracr.realcamera.RealCamera",
		}) {
			try {
				// Loaded without initialising, so the probe runs none of Real Camera's code.
				Class.forName(core, false, RealCameraCompat.class.getClassLoader());
				return true;
			} catch (Throwable ignored) {
				// Not this one; try the next.
			}
		}
		return false;
	}

	/** Whether the buffers belong to Real Camera, told by their class's package. */
	public static boolean catcher(MultiBufferSource buffers) {
		return INSTALLED && buffers != null
				&& buffers.getClass().getName().startsWith("com.xtracr.realcamera.");
	}

	/**
	 * Calls nest; exit never goes below zero, so an unmatched exit does no harm.
	 */
	public static void enter() { catching++; }
	public static void exit() {
		if (catching > 0) catching--;
	}

	// Real Camera's config API, looked up reflectively; TEXTURE_ID is null when it is absent.
	private static final Method TEXTURE_ID;
	private static final Method TARGET;
	private static final Method FILTERED;
	private static final Method CONFIG_TEXTURE;
	private static final Method DISABLE_ALL;
	private static final Method RECTANGLES;
	/** The accessors of a UV rectangle: uMin, vMin, uMax, vMax. */
	private static final Method[] RECTANGLE = new Method[4];
	/** Marker returned by {@link #hidden} when a config hides everything. */
	private static final float[][] ALL = new float[0][];
	static {
		// If any lookup fails, TEXTURE_ID is left null and hidden() returns at once, so the other
		// fields, even if partly set, are never used.
		Method texture = null, target = null, filtered = null;
		Method config = null, all = null, rect = null;
		try {
			ClassLoader loader = RealCameraCompat.class.getClassLoader();
			texture = Class.forName(
					"com.xtracr.realcamera.util.RenderTypeCache", false, loader)
					.getMethod("getTextureId", RenderType.class);
			target = Class.forName("com.xtracr.realcamera.RealCameraCore", false, loader)
					.getMethod("currentTarget");
			filtered = Class.forName("com.xtracr.realcamera.config.BindTarget", false, loader)
					.getMethod("filteredDisableConfigs", Predicate.class);
			Class<?> disable = Class.forName(
					"com.xtracr.realcamera.config.DisableConfig", false, loader);
			config = disable.getMethod("textureId");
			all = disable.getMethod("disableAll");
			rect = disable.getMethod("rectangles");
			Class<?> rectangle = Class.forName("com.xtracr.realcamera.config.UVRectangle", false, loader);
			for (int i = 0; i < RECTANGLE.length; i++) {
				RECTANGLE[i] = rectangle.getMethod(
						new String[] {"uMin", "vMin", "uMax", "vMax"}[i]);
			}
		} catch (Throwable ignored) {
			texture = null;
		}
		TEXTURE_ID = texture;
		TARGET = target;
		FILTERED = filtered;
		CONFIG_TEXTURE = config;
		DISABLE_ALL = all;
		RECTANGLES = rect;
	}

	/** The UV rectangles Real Camera hides for the render type's texture, {@link #ALL} when it
	 * hides everything, or null when nothing is hidden or the lookup fails. */
	private static float[][] hidden(RenderType type) {
		if (TEXTURE_ID == null) return null;
		try {
			String texture = (String) TEXTURE_ID.invoke(null, type);
			Object target = TARGET.invoke(null);
			if (texture == null || target == null) return null;
			Object[] configs = (Object[]) FILTERED.invoke(target,
					(Predicate<Object>) config -> {
						try {
							// A config applies when its texture id appears within the render
							// type's texture id.
							return texture.contains((String) CONFIG_TEXTURE.invoke(config));
						} catch (ReflectiveOperationException changed) {
							return false;
						}
					});
			ArrayList<float[]> rectangles = new ArrayList<>();
			for (Object config : configs) {
				// One config that hides everything decides the whole result.
				if ((Boolean) DISABLE_ALL.invoke(config)) return ALL;
				for (Object rectangle : (List<?>) RECTANGLES.invoke(config)) {
					float[] r = new float[4];
					for (int i = 0; i < 4; i++) r[i] = (Float) RECTANGLE[i].invoke(rectangle);
					rectangles.add(r);
				}
			}
			// Nothing to hide gives null, so the caller draws straight into the unwrapped
			// consumer.
			return rectangles.isEmpty() ? null : rectangles.toArray(float[][]::new);
		} catch (Throwable changed) {
			return null;
		}
	}

	/** Wraps the consumer so primitives Real Camera hides are dropped, while catching. */
	public static VertexConsumer hiding(VertexConsumer target, RenderType original, int corners) {
		// The hidden rectangles are looked up again on every call.
		if (catching == 0) return target;
		float[][] hidden = hidden(original);
		return hidden == null ? target : new Hiding(target, hidden, corners);
	}

	private static final class Hiding implements VertexConsumer {
		private final VertexConsumer target;
		private final float[][] hidden;
		private final int corners;
		/**
		 * Room for up to 4 corners: 8 floats (position, UV, normal) and 3 ints (colour, overlay,
		 * light) each.
		 */
		private final float[] f = new float[32];
		private final int[] packed = new int[12];
		private int n;

		Hiding(VertexConsumer target, float[][] hidden, int corners) {
			this.target = target;
			this.hidden = hidden;
			this.corners = corners;
		}

		private boolean hides(float u, float v) {
			if (hidden == ALL) return true;
			// Rectangle edges count as inside.
			for (float[] rect : hidden) if (u >= rect[0] && u <= rect[2] && v >= rect[1] && v <= rect[3]) return true;
			return false;
		}

		/** Buffers a whole primitive and drops it only when every one of its corners lies in a
		 * hidden rectangle; otherwise all its corners are passed on. */
		@Override
		public void addVertex(float x, float y, float z, int colour, float u, float v, int overlay, int light, float nx, float ny, float nz) {
			int i = n * 8;
			int p = n * 3;
			f[i] = x; f[i + 1] = y; f[i + 2] = z;
			f[i + 3] = u; f[i + 4] = v;
			f[i + 5] = nx; f[i + 6] = ny; f[i + 7] = nz;
			packed[p] = colour; packed[p + 1] = overlay; packed[p + 2] = light;
			// The primitive is not complete yet; once it is, the count starts over.
			if (++n < corners) return;
			n = 0;

			boolean all = true;
			// Stops at the first visible corner.
			for (int j = 0; j < corners && all; j++) all = hides(f[j * 8 + 3], f[j * 8 + 4]);
			if (all) return;
			for (int j = 0; j < corners; j++) {
				int k = j * 8;
				int q = j * 3;
				target.addVertex(f[k], f[k + 1], f[k + 2],
						packed[q], f[k + 3], f[k + 4],
						packed[q + 1], packed[q + 2],
						f[k + 5], f[k + 6], f[k + 7]);
			}
		}

		/**
		 * These per-element calls go straight to the target without buffering or filtering.
		 */
		@Override
		public VertexConsumer addVertex(float x, float y, float z) { target.addVertex(x, y, z); return this; }
		@Override
		public VertexConsumer setColor(int r, int g, int b, int a) { target.setColor(r, g, b, a); return this; }
		@Override
		public VertexConsumer setUv(float u, float v) { target.setUv(u, v); return this; }
		@Override
		public VertexConsumer setUv1(int u, int v) { target.setUv1(u, v); return this; }
		@Override
		public VertexConsumer setUv2(int u, int v) { target.setUv2(u, v); return this; }
		@Override
		public VertexConsumer setNormal(float x, float y, float z) { target.setNormal(x, y, z); return this; }
	}

	private static int catching;
	// Real Camera's vertex catcher, looked up once.
	private static boolean finderKnown;
	private static Object finder;
	private static int finding;
	private static int drawing;

	// Iris's batched-rendering group calls, when present.
	private static final Class<?> GROUPABLE;
	private static final MethodHandle MAYBE_START;
	private static final MethodHandle END;
	static {
		Class<?> candidate = null;
		MethodHandle start = null, end = null;
		// The first package that yields both handles wins; a failure clears all three, so
		// GROUPABLE is never set without its handles.
		for (String name : new String[] {
			"net.irisshaders.batchedentityrendering.impl.Groupable",
			"net.coderbot.batchedentityrendering.impl.Groupable",
		}) {
			try {
				candidate = Class.forName(name, false, RealCameraCompat.class.getClassLoader());
				// A public lookup finds only public methods.
				MethodHandles.Lookup lookup = MethodHandles.publicLookup();
				start = lookup.findVirtual(candidate, "maybeStartGroup",
						MethodType.methodType(boolean.class));
				end = lookup.findVirtual(candidate, "endGroup",
						MethodType.methodType(void.class));
				break;
			} catch (Throwable moved) {
				candidate = null;
				start = end = null;
			}
		}
		GROUPABLE = candidate;
		MAYBE_START = start;
		END = end;
	}

	/** Whether {@link #startGroup} opened a group, so {@link #endGroup} closes only that one. */
	private static boolean grouped;

	public static void startGroup(MultiBufferSource buffers) {
		// Cleared on every start, so an earlier open group is never closed by mistake.
		grouped = false;
		if (GROUPABLE != null && GROUPABLE.isInstance(buffers)) {
			try {
				grouped = (boolean) MAYBE_START.invoke(buffers);
			} catch (Throwable failed) {
				grouped = false;
			}
		}
	}

	public static void endGroup(MultiBufferSource buffers) {
		if (!grouped) return;
		// Cleared before the call, so a failing close is not tried again.
		grouped = false;
		try {
			END.invoke(buffers);
		} catch (Throwable ignored) {
			// The group could not be closed; nothing more to do.
		}
	}

	public static boolean catching() {
		return catching > 0;
	}

	/** Whether the buffers are Real Camera's vertex catcher, outside of our own drawing. */
	public static boolean finder(MultiBufferSource buffers) {
		if (!catcher(buffers)) return false;
		// The lookup is tried once; if it fails, finder stays null and this always answers false.
		if (!finderKnown) {
			finderKnown = true;
			try {
				Field field = Class.forName("com.xtracr.realcamera.RealCameraCore", false,
						RealCameraCompat.class.getClassLoader()).getDeclaredField("vertexCatcher");
				field.setAccessible(true);
				finder = field.get(null);
			} catch (Throwable moved) {
				finder = null;
			}
		}
		// Buffers are matched by identity; while our own drawing is under way the catcher is not
		// treated as the finder.
		return drawing == 0 && finder != null && buffers == finder;
	}

	public static void enterDrawing() { drawing++; }
	public static void exitDrawing() {
		if (drawing > 0) drawing--;
	}

	public static void enterFinding() { finding++; }
	public static void exitFinding() {
		if (finding > 0) finding--;
	}

	public static boolean finding() {
		return finding > 0;
	}
}
