package dev.pridaria.flow.client;

import dev.pridaria.flow.PridaRiaFlow;
import dev.pridaria.flow.compat.epic.EpicTrianglePairs;
import dev.pridaria.flow.geometry.FaceAnchor;
import dev.pridaria.flow.geometry.FaceMotion;
import dev.pridaria.flow.geometry.FaceRay;
import dev.pridaria.flow.geometry.GeometryWarmup;
import dev.pridaria.flow.geometry.KernelWarmup;
import dev.pridaria.flow.geometry.ModelDecals;
import dev.pridaria.flow.geometry.ModelSolid;
import dev.pridaria.flow.geometry.RecordWarmup;
import dev.pridaria.flow.particle.BloodSurfaceBatch;

import java.lang.management.CompilationMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.ModFileScanData;

/**
 * Runs the mod's hot paths once on a background thread after the first level is loaded, so the
 * first hit runs already loaded and compiled code. A failed step is skipped.
 */
@EventBusSubscriber(modid = "pridaria_flow", value = Dist.CLIENT)
public final class FirstHitWarmup {
	private FirstHitWarmup() {}

	/** How many times each step repeats its work. */
	static final int ROUNDS = 40;

	/**
	 * Set on the first tick with a level, before the switch is checked, so the warm-up is tried at
	 * most once per game run, even when it is switched off.
	 */
	private static boolean started;

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		// Waits until a level is loaded.
		if (started || Minecraft.getInstance().level == null) {
			return;
		}
		started = true;
		// The warm-up can be switched off with -Dbloodmarks.warmup=false.
		if ("false".equalsIgnoreCase(System.getProperty("bloodmarks.warmup"))) {
			return;
		}
		// Runs on the client tick thread, before the background thread starts.
		BloodSurfaceBatch.prepareStage();
		Thread thread = new Thread(FirstHitWarmup::run, "Blood Bits warm-up");
		// A daemon thread never keeps the game process alive on exit.
		thread.setDaemon(true);
		// Low priority so the warm-up yields to the game's own threads.
		thread.setPriority(Thread.NORM_PRIORITY - 3);
		thread.start();
	}

	private static void run() {
		long began = System.nanoTime();
		// One-element arrays, because the step lambdas can only capture effectively final locals.
		int[] linked = {0};
		int[] bound = {0};
		ArrayList<Class<?>> classes = new ArrayList<>();
		StringBuilder took = new StringBuilder();
		// Steps run in this order. "records" binds the list filled by "classes", so swapping them
		// would give it an empty list. Each skipped step adds one to failed.
		int failed = attempt("classes", took, () -> linked[0] = preload(classes))
				+ attempt("records", took, () -> bound[0] = RecordWarmup.bind(classes))
				+ attempt("ground", took, () -> GeometryWarmup.run(ROUNDS, BloodSurfaceBatch::warmUpSpace))
				+ attempt("bodies", took, () -> KernelWarmup.run(ROUNDS))
				+ attempt("surfaces", took, () -> ModelSurfaces.warmUp(ROUNDS))
				+ attempt("tiles", took, () -> BloodSurfaceBatch.warmUp(ROUNDS))
				+ attempt("meshes", took, () -> topologies(ROUNDS))
				+ attempt("parts", took, () -> movingParts(ROUNDS))
				+ attempt("again", took, FirstHitWarmup::again);
		PridaRiaFlow.LOGGER.info(
				"Blood Bits warm-up finished on a background thread in {} ms ({} classes linked, {} records bound){}; ms by step:{}",
				Math.round((System.nanoTime() - began) / 1e6), linked[0], bound[0],
				failed == 0 ? "" : " (" + failed + " step(s) skipped)", took);
	}

	/** Upper bound on the time the final repeat step may take. */
	private static final long AGAIN_NANOS = 3_000_000_000L;
	/** Compile time below this, in one turn, counts as a quiet turn. */
	private static final long QUIET_MILLIS = 40;

	/**
	 * Loads and links every class of the mod except mixins and the mixin plugin. A class that
	 * fails to load is left out of the list, so the later steps never try it again.
	 */
	private static int preload(List<Class<?>> into) {
		// Without the mod file, nothing is loaded and 0 is returned; "records" then binds an empty
		// list.
		IModFileInfo info = ModList.get().getModFileById("pridaria_flow");
		if (info == null) {
			return 0;
		}
		ClassLoader loader = FirstHitWarmup.class.getClassLoader();
		int loaded = 0;
		for (ModFileScanData.ClassData data : info.getFile().getScanResult().getClasses()) {
			String name = data.clazz().getClassName();
			// Mixin classes and the mixin plugin are skipped because Mixin does not allow them to
			// be loaded as ordinary classes.
			if (!name.startsWith("dev.pridaria.flow.") || name.startsWith("dev.pridaria.flow.mixin.")
					|| name.contains("MixinPlugin")) {
				continue;
			}
			try {
				// initialize is false, so no static initializer runs here.
				Class<?> type = Class.forName(name, false, loader);
				// Forces the class to be linked, not only loaded.
				type.getDeclaredFields();
				into.add(type);
				loaded++;
			} catch (Throwable ignored) {
				// One class failing to load must not take the rest of the warm-up down with it.
			}
		}
		return loaded;
	}

	/**
	 * Exercises the code for moving model parts: ray tests against the wheel faces, decal texels
	 * and face motion and anchoring on turned faces.
	 */
	private static void movingParts(int rounds) {
		List<ModelSolid.Face> parts = ModelSurfaces.wheel();
		ArrayList<ModelDecals.Face> dressed = new ArrayList<>(parts.size());
		for (ModelSolid.Face face : parts) {
			ModelDecals.Face made = ModelDecals.Face.of(face.corners(), face.hintX(), face.hintY(),
					face.hintZ(), face.opacity());
			// Faces for which Face.of returns null are left out of the decal pass.
			if (made != null) {
				dressed.add(made);
			}
		}
		double sum = 0;
		for (int r = 0; r < rounds; r++) {
			// Downward ray tests from a grid of start points.
			for (int i = 0; i < 64; i++) {
				// Worked example: i runs over an 8 by 8 grid. sx goes from 0.05 to 0.925 and sz
				// from -1.0 to 1.625. sy cycles through 2.4, 2.3, 2.2, 2.1 as r advances.
				double sx = ((i % 8) / 8.0) + 0.05;
				double sz = ((i / 8) / 8.0) * 3.0 - 1.0;
				double sy = 2.4 - (r % 4) * 0.1;
				// The bounding box of the ray segment, from sy down to sy - 0.6, used for the
				// cheap near test.
				double x0 = sx, x1 = sx, y0 = sy - 0.6, y1 = sy, z0 = sz, z1 = sz;
				for (ModelSolid.Face face : parts) {
					double[] c = face.corners();
					if (!FaceRay.near(c, x0, y0, z0, x1, y1, z1)) {
						continue;
					}
					double t = FaceRay.meet(c, sx, sy, sz, 0, -0.6, 0);
					// NaN means the ray missed the face.
					if (!Double.isNaN(t)) {
						sum += t;
					}
				}
			}
			// Decal texels over three slices.
			ModelDecals.Facing facing = new ModelDecals.Facing(dressed, 1, 2, 0, 1, -1, 2, -1, 2);
			for (int slice = -1; slice <= 1; slice++) {
				facing.texels(1.95, slice, slice + 1, 0, 1, t -> 200,
						(face, texel, corners, cover, shading) -> {});
			}
			// Every seventh face turned about the X axis, then carried and anchored.
			for (int i = 0; i < parts.size(); i += 7) {
				double[] c = parts.get(i).corners();
				double[] now = new double[12];
				// The angle is in radians and grows each round: 0.08 on the first round, 3.2 on
				// the fortieth.
				double turn = 0.08 * (r + 1);
				double cos = Math.cos(turn), sin = Math.sin(turn);
				for (int k = 0; k < 4; k++) {
					// Rotates about a line parallel to X through y = 0.5, z = 0.5; x is kept.
					double y = c[k * 3 + 1] - 0.5, z = c[k * 3 + 2] - 0.5;
					now[k * 3] = c[k * 3];
					now[k * 3 + 1] = 0.5 + y * cos - z * sin;
					now[k * 3 + 2] = 0.5 + y * sin + z * cos;
				}
				FaceMotion motion = FaceMotion.between(c, now);
				if (motion != null) {
					sum += motion.carry(now, 1.5)[0];
				}
				double[] frame = FaceAnchor.frameOf(now);
				double[] pit = FaceAnchor.measure(c, c);
				if (frame != null && pit != null) {
					sum += FaceAnchor.placeOn(frame, pit, 0, 0, 0)[0];
				}
			}
		}
		// Uses the results so the work is not optimized away.
		if (sum == 42.4242) {
			PridaRiaFlow.LOGGER.debug("warm-up sum {}", sum);
		}
	}

	/**
	 * Runs the triangle-pair analysis over generated grid meshes of a few sizes.
	 */
	private static void topologies(int rounds) {
		for (int round = 0; round < rounds; round++) {
			for (int size : new int[] {4, 9, 16}) {
				int cols = size;
				// rows exceeds cols by 0 to 2, so non-square grids are covered too.
				int rows = size + (round % 3);
				int verts = (cols + 1) * (rows + 1);
				int tris = cols * rows * 2;
				// Nine ints per triangle, three for each corner. Example: size 4 on round 0 gives
				// 25 vertices, 32 triangles and 288 ints.
				int[] index = new int[tris * 9];
				float[] uv = new float[verts * 2];
				for (int v = 0; v < verts; v++) {
					// uv runs from 0 to 1 across the grid.
					uv[v * 2] = (float) (v % (cols + 1)) / cols;
					uv[v * 2 + 1] = (float) (v / (cols + 1)) / rows;
				}
				int at = 0;
				for (int y = 0; y < rows; y++) {
					for (int x = 0; x < cols; x++) {
						// a and b are neighbours in one row; c and d are the same columns one row
						// further.
						int a = y * (cols + 1) + x, b = a + 1, c = a + cols + 1, d = c + 1;
						// Two triangles per grid cell.
						for (int[] tri : new int[][] {{a, b, d}, {a, d, c}}) {
							for (int v : tri) {
								index[at++] = v;
								index[at++] = v;
								index[at++] = 0;
							}
						}
					}
				}
				// Discarded: only the work of the passes matters here, not their answers.
				EpicTrianglePairs.analyze(index, uv);
			}
		}
	}

	/**
	 * Repeats some geometry work until the JIT has been quiet for two turns (after at least
	 * four turns) or the time limit is reached.
	 */
	private static void again() {
		// The bean is null when the JVM has no compiler; the step then does nothing.
		CompilationMXBean jit = ManagementFactory.getCompilationMXBean();
		if (jit == null || !jit.isCompilationTimeMonitoringSupported()) {
			return;
		}
		long until = System.nanoTime() + AGAIN_NANOS;
		long before = jit.getTotalCompilationTime();
		int quiet = 0;
		// Runs at least four turns and stops after two quiet turns in a row, but never runs past
		// AGAIN_NANOS (3 s).
		for (int turn = 0; System.nanoTime() < until && (turn < 4 || quiet < 2); turn++) {
			GeometryWarmup.wraps(6, BloodSurfaceBatch::warmUpSpace);
			GeometryWarmup.run(1, BloodSurfaceBatch::warmUpSpace);
			long now = jit.getTotalCompilationTime();
			// Compilation time is cumulative and in milliseconds, so the difference is this turn's
			// compile time. A busy turn resets the count.
			quiet = now - before < QUIET_MILLIS ? quiet + 1 : 0;
			before = now;
		}
	}

	/** Runs one step, timing it; a failure is logged and counted instead of stopping the rest. */
	private static int attempt(String name, StringBuilder took, Runnable step) {
		long began = System.nanoTime();
		try {
			step.run();
			return 0;
		} catch (Throwable fell) {
			PridaRiaFlow.LOGGER.debug("Blood Bits warm-up step skipped", fell);
			return 1;
		} finally {
			// Appended in finally, so failed steps are timed too; took reads like " classes 12
			// records 3 ...".
			took.append(' ').append(name).append(' ')
					.append(Math.round((System.nanoTime() - began) / 1e6));
		}
	}
}
