package dev.pridaria.flow.client;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Hands block entities to and from Flywheel. Every Flywheel class is resolved by name and driven
 * through cached method handles, so without Flywheel this class does nothing.
 */
final class FlywheelHandover {
	/** VisualizationManager#get(LevelAccessor), which may return null. */
	private static final MethodHandle GET;
	/** VisualizationManager#blockEntities(). */
	private static final MethodHandle BLOCK_ENTITIES;
	/** VisualManager#queueAdd(T). */
	private static final MethodHandle QUEUE_ADD;
	/** VisualManager#queueRemove(T). */
	private static final MethodHandle QUEUE_REMOVE;
	/** VisualizationHelper#canVisualize(BlockEntity). */
	private static final MethodHandle CAN_VISUALIZE;

	/**
	 * True only when all three classes and all five handles resolved.
	 */
	static final boolean PRESENT;
	/** Whether Flywheel is present and the wet Flywheel models are ready. */
	static final boolean COPIES;

	static {
		MethodHandle get = null;
		MethodHandle blockEntities = null;
		MethodHandle add = null;
		MethodHandle remove = null;
		MethodHandle canVisualize = null;
		boolean present;
		try {
			ClassLoader loader = FlywheelHandover.class.getClassLoader();
			Class<?> manager = Class.forName("dev.engine_room.flywheel.api.visualization.VisualizationManager", false, loader);
			Class<?> visualManager = Class.forName("dev.engine_room.flywheel.api.visualization.VisualManager", false, loader);
			Class<?> helper = Class.forName("dev.engine_room.flywheel.lib.visualization.VisualizationHelper", false, loader);
			// publicLookup only finds public members.
			MethodHandles.Lookup lookup = MethodHandles.publicLookup();
			get = lookup.findStatic(manager, "get", MethodType.methodType(manager, LevelAccessor.class));
			blockEntities = lookup.findVirtual(manager, "blockEntities", MethodType.methodType(visualManager));
			// The generic parameter T erases to Object, so the handles are looked up with Object.
			add = lookup.findVirtual(visualManager, "queueAdd", MethodType.methodType(void.class, Object.class));
			remove = lookup.findVirtual(visualManager, "queueRemove", MethodType.methodType(void.class, Object.class));
			canVisualize = lookup.findStatic(helper, "canVisualize", MethodType.methodType(boolean.class, BlockEntity.class));
			present = true;
		} catch (ReflectiveOperationException | LinkageError absent) {
			present = false;
		}
		GET = get;
		BLOCK_ENTITIES = blockEntities;
		QUEUE_ADD = add;
		QUEUE_REMOVE = remove;
		CAN_VISUALIZE = canVisualize;
		PRESENT = present;
		// copiesTrusted runs only when Flywheel is present.
		COPIES = PRESENT && copiesTrusted();
	}

	private FlywheelHandover() {
	}

	/** Whether the wet Flywheel models are ready; false if they cannot be linked. */
	private static boolean copiesTrusted() {
		try {
			return WetFlywheelModels.ready();
		} catch (LinkageError incompatible) {
			return false;
		}
	}

	/** Whether Flywheel visualizes this block entity itself; false when Flywheel is absent. */
	static boolean drawsIt(BlockEntity entity) {
		if (!PRESENT) {
			return false;
		}
		try {
			// invokeExact needs the exact type (BlockEntity)boolean. Changing the cast or the
			// argument's static type throws WrongMethodTypeException, which is swallowed here as
			// false.
			return (boolean) CAN_VISUALIZE.invokeExact(entity);
		} catch (Throwable failure) {
			return false;
		}
	}

	/** Queues the block entity for removal from Flywheel's pipeline. */
	static boolean takeAway(BlockEntity entity) {
		return queue(entity, QUEUE_REMOVE);
	}

	/** Queues the block entity to be added back to Flywheel's pipeline. */
	static void bringBack(BlockEntity entity) {
		queue(entity, QUEUE_ADD);
	}

	/** Removes and then re-adds the block entity, so Flywheel rebuilds its visual. */
	static void remake(BlockEntity entity) {
		// The add is queued only when the removal was.
		if (queue(entity, QUEUE_REMOVE)) {
			queue(entity, QUEUE_ADD);
		}
	}

	private static boolean queue(BlockEntity entity, MethodHandle verb) {
		if (!PRESENT || entity.getLevel() == null) {
			return false;
		}
		try {
			// A null manager means Flywheel has none for this level.
			Object manager = GET.invoke((LevelAccessor) entity.getLevel());
			if (manager == null) {
				return false;
			}
			Object visualManager = BLOCK_ENTITIES.invoke(manager);
			verb.invoke(visualManager, entity);
			return true;
		} catch (Throwable failure) {
			return false;
		}
	}
}
