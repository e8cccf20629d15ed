/*
 * Captures the faces an item or block draws by standing in as its buffer source. Each getBuffer
 * call hands out a Recording that gathers vertices until a triangle or quad is complete, then
 * passes it to face(), which stores the corner positions, sprite-local UVs and texture key in
 * parallel arrays and widens the bounds. A key comes from the atlas sprite under the face's UV
 * centre, or from the whole texture when the render type's texture is not an atlas. A vertex is
 * committed only when the next one starts, so finish() must run after drawing to flush the last
 * vertex of every open Recording. When the only predicate is set, faces are held back from the
 * target and replayed on both sides only if their key passes it.
 */
package dev.pridaria.flow.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.pridaria.flow.client.scratch.ModelBloodPass;
import dev.pridaria.flow.geometry.DrawnTextures;
import dev.pridaria.flow.geometry.TextureRuleSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * With a null target every Recording gets a null real consumer, so nothing is forwarded and faces
 * are only recorded.
 */
final class ItemFaceRecorder implements MultiBufferSource {

	/**
	 * Faces past this count are not stored and get a null key, but their corners still widen the
	 * min/max bounds.
	 */
	static final int MAX_FACES = 16384;

	/**
	 * Distinct non-null face keys, in the order they were first recorded.
	 */
	final List<String> keys = new ArrayList<>();
	int count;
	/**
	 * Face f uses corners[f] (3 or 4) and faceKeys[f], plus slots 4f to 4f+3 of x, y, z, u and v;
	 * a triangle leaves slot 4f+3 unused. Every array doubles together when count reaches
	 * corners.length.
	 */
	int[] corners = new int[64];
	String[] faceKeys = new String[64];
	float[] x = new float[256], y = new float[256], z = new float[256];
	float[] u = new float[256], v = new float[256];
	/**
	 * Grown by every face corner, so a recorder with no faces keeps infinite bounds and bounded()
	 * is false.
	 */
	float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY, minZ = Float.POSITIVE_INFINITY;
	float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY, maxZ = Float.NEGATIVE_INFINITY;
	/**
	 * Grown only while measuring, and only by the part of a face whose texels are opaque.
	 */
	float seenMinX = Float.POSITIVE_INFINITY, seenMinY = Float.POSITIVE_INFINITY, seenMinZ = Float.POSITIVE_INFINITY;
	float seenMaxX = Float.NEGATIVE_INFINITY, seenMaxY = Float.NEGATIVE_INFINITY, seenMaxZ = Float.NEGATIVE_INFINITY;
	/**
	 * Set only by discover(BiConsumer, Set).
	 */
	private boolean measuring;

	MultiBufferSource target;
	private final Set<String> known;
	/**
	 * Cache per sprite instance; an empty string marks a sprite with no known key.
	 */
	private final Map<TextureAtlasSprite, String> spriteKeys = new IdentityHashMap<>();
	/**
	 * Cache per texture; an empty string stands for a null key, because null already means "not
	 * cached yet".
	 */
	private final Map<ResourceLocation, String> wholeKeys = new HashMap<>();
	/**
	 * Whole-texture keys that are not in the known set, mapped to the texture they came from.
	 */
	final Map<String, ResourceLocation> files = new LinkedHashMap<>();
	/**
	 * Every Recording handed out since the last reset or finish, so finish can flush them all.
	 */
	private final List<Recording> open = new ArrayList<>();
	/**
	 * Scratch UVs reused for each face; zeroed first so faces with no key store zero UVs.
	 */
	private final float[] localU = new float[4], localV = new float[4];

	ItemFaceRecorder(MultiBufferSource target, Set<String> knownKeys) {
		this.target = target;
		this.known = knownKeys;
	}

	/**
	 * Display contexts drawn by discover so that keys used in any common view are collected.
	 */
	static final ItemDisplayContext[] SHOWN = {
			ItemDisplayContext.NONE, ItemDisplayContext.GUI, ItemDisplayContext.GROUND,
			ItemDisplayContext.FIXED, ItemDisplayContext.HEAD, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
			ItemDisplayContext.FIRST_PERSON_RIGHT_HAND };

	/**
	 * Read when a Recording is built, so it must be set before getBuffer is called for it to take
	 * effect.
	 */
	Predicate<String> only;

	/**
	 * An empty stack still yields a finished recorder, just with no faces.
	 */
	static ItemFaceRecorder discover(ItemStack stack, Set<String> knownKeys) {
		if (stack.isEmpty())
			return discover((pose, buffers) -> {
			}, knownKeys);
		Minecraft minecraft = Minecraft.getInstance();
		ItemStack sheath = sheath(stack);
		return discover((pose, buffers) -> {
			for (ItemDisplayContext context : SHOWN) {
				try {
					// 0xF000F0 is full-bright packed light. Each context has its own catch, so one
					// failing context does not stop the rest.
					minecraft.getItemRenderer().renderStatic(stack, context, 0xF000F0,
							OverlayTexture.NO_OVERLAY, pose, buffers, minecraft.level, 0);
				} catch (RuntimeException ignored) {
				}
			}
			// The sheath is drawn once more, in context NONE, into the same recorder.
			if (!sheath.isEmpty())
				try {
					minecraft.getItemRenderer().renderStatic(sheath, ItemDisplayContext.NONE, 0xF000F0,
							OverlayTexture.NO_OVERLAY, pose, buffers, minecraft.level, 0);
				} catch (RuntimeException ignored) {
				}
		}, knownKeys);
	}

	/**
	 * Reads the item's item_skins JSON and returns its "sheath" item. It returns EMPTY when the
	 * resource is absent, the JSON has no sheath field, the id resolves to air, or anything
	 * throws.
	 */
	static ItemStack sheath(ItemStack stack) {
		try {
			ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
			var resource = Minecraft.getInstance().getResourceManager().getResource(
					ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "item_skins/" + id.getPath() + ".json"));
			if (resource.isEmpty())
				return ItemStack.EMPTY;
			try (var reader = resource.get().openAsReader()) {
				com.google.gson.JsonElement json = com.google.gson.JsonParser.parseReader(reader);
				if (!json.isJsonObject() || !json.getAsJsonObject().has("sheath"))
					return ItemStack.EMPTY;
				var item = BuiltInRegistries.ITEM
						.get(ResourceLocation.parse(json.getAsJsonObject().get("sheath").getAsString()));
				return item == net.minecraft.world.item.Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
			}
		} catch (Exception unreadable) {
			return ItemStack.EMPTY;
		}
	}

	/**
	 * Merges the keys and files of everything the stack draws into drawn, keeping drawn's order
	 * and skipping keys it already has.
	 */
	static void addShownKeys(ItemStack stack, Set<String> knownKeys, ItemFaceRecorder drawn) {
		ItemFaceRecorder all = discover(stack, knownKeys);
		for (String key : all.keys)
			if (!drawn.keys.contains(key))
				drawn.keys.add(key);
		// putIfAbsent keeps any texture drawn already maps to a key.
		all.files.forEach(drawn.files::putIfAbsent);
	}

	/**
	 * Runs draw against a fresh target-less recorder with measuring on, so both bounds and seen
	 * bounds are filled. A RuntimeException from draw ends the drawing but keeps whatever was
	 * recorded before it.
	 */
	static ItemFaceRecorder discover(BiConsumer<PoseStack, MultiBufferSource> draw, Set<String> knownKeys) {
		ItemFaceRecorder recorder = new ItemFaceRecorder(null, knownKeys);
		recorder.measuring = true;
		try {
			draw.accept(new PoseStack(), recorder);
		} catch (RuntimeException ignored) {
		}
		// Without this, the last vertex of each face would still be pending and its face would
		// never be stored.
		recorder.finish();
		return recorder;
	}

	/**
	 * Copies only the faces whose key equals wanted; a null wanted yields an empty recorder. The
	 * copy has no target, bounds or files.
	 */
	ItemFaceRecorder only(String wanted) {
		ItemFaceRecorder kept = new ItemFaceRecorder(null, known);
		for (int f = 0; f < count; f++) {
			if (wanted == null || !wanted.equals(faceKeys[f]))
				continue;
			if (kept.count == kept.corners.length) {
				int more = kept.count * 2;
				kept.corners = Arrays.copyOf(kept.corners, more);
				kept.faceKeys = Arrays.copyOf(kept.faceKeys, more);
				kept.x = Arrays.copyOf(kept.x, more * 4);
				kept.y = Arrays.copyOf(kept.y, more * 4);
				kept.z = Arrays.copyOf(kept.z, more * 4);
				kept.u = Arrays.copyOf(kept.u, more * 4);
				kept.v = Arrays.copyOf(kept.v, more * 4);
			}
			System.arraycopy(x, f * 4, kept.x, kept.count * 4, 4);
			System.arraycopy(y, f * 4, kept.y, kept.count * 4, 4);
			System.arraycopy(z, f * 4, kept.z, kept.count * 4, 4);
			System.arraycopy(u, f * 4, kept.u, kept.count * 4, 4);
			System.arraycopy(v, f * 4, kept.v, kept.count * 4, 4);
			kept.corners[kept.count] = corners[f];
			kept.faceKeys[kept.count] = faceKeys[f];
			kept.count++;
		}
		return kept;
	}

	/**
	 * Returns false without drawing for non-block items; otherwise draws the block's default state
	 * in place of the item.
	 */
	static boolean drawWorld(ItemStack stack, PoseStack pose, MultiBufferSource buffers, int light) {
		if (!(stack.getItem() instanceof BlockItem placed)) {
			return false;
		}
		BlockState state = placed.getBlock().defaultBlockState();
		drawState(state, pose, buffers, light);
		var half = net.minecraft.world.level.block.state.properties.BlockStateProperties.DOUBLE_BLOCK_HALF;
		if (state.hasProperty(half)) {
			pose.pushPose();
			// Blocks with a double-block half also get their upper half drawn one block higher, so
			// tall blocks appear whole.
			pose.translate(0, 1, 0);
			drawState(state.setValue(half, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER),
					pose, buffers, light);
			pose.popPose();
		}
		return true;
	}

	/**
	 * Draws a state through the block renderer, then through a fresh block entity renderer,
	 * swallowing RuntimeExceptions from each step separately.
	 */
	private static void drawState(BlockState state, PoseStack pose, MultiBufferSource buffers, int light) {
		var minecraft = Minecraft.getInstance();
		try {
			minecraft.getBlockRenderer().renderSingleBlock(
					state, pose, buffers, light, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
		} catch (RuntimeException ignored) {
		}
		// States whose render shape is ENTITYBLOCK_ANIMATED skip the block-entity step and rely on
		// the renderSingleBlock call above.
		if (state.getRenderShape() != net.minecraft.world.level.block.RenderShape.ENTITYBLOCK_ANIMATED
				&& state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock holder) {
			try {
				var entity = holder.newBlockEntity(net.minecraft.core.BlockPos.ZERO, state);
				if (entity != null) {
					if (minecraft.level != null)
						entity.setLevel(minecraft.level);
					minecraft.getBlockEntityRenderDispatcher().renderItem(
							entity, pose, buffers, light,
							net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
				}
			} catch (RuntimeException ignored) {
			}
		}
	}

	/**
	 * Like addShownKeys, but collects keys from the block's possible states instead of item views.
	 */
	static void addWorldKeys(ItemStack stack, Set<String> knownKeys, ItemFaceRecorder drawn) {
		if (!(stack.getItem() instanceof BlockItem placed)) {
			return;
		}
		var states = placed.getBlock().getStateDefinition().getPossibleStates();
		ItemFaceRecorder all = discover((pose, buffers) -> {
			int n = 0;
			for (BlockState state : states) {
				// The pre-increment makes the 65th state break the loop, so at most 64 states are
				// drawn.
				if (++n > 64) {
					break;
				}
				drawState(state, pose, buffers, 0xF000F0);
			}
		}, knownKeys);
		for (String key : all.keys)
			if (!drawn.keys.contains(key))
				drawn.keys.add(key);
		all.files.forEach(drawn.files::putIfAbsent);
	}

	/**
	 * True once at least one face corner has been seen, since infinite start values fail the
	 * comparisons.
	 */
	boolean bounded() {
		return minX <= maxX && minY <= maxY && minZ <= maxZ;
	}

	boolean seen() {
		return seenMinX <= seenMaxX && seenMinY <= seenMaxY && seenMinZ <= seenMaxZ;
	}

	/**
	 * Only drops stored faces and open recordings; keys, files, caches and both bounds stay as
	 * they were.
	 */
	void reset() {
		count = 0;
		open.clear();
	}

	void finish() {
		for (Recording face : open) {
			face.commit();
		}
		open.clear();
	}

	/**
	 * Quads give 4 sides and triangles 3. Any other mode gives 0, which makes the Recording ignore
	 * its vertices.
	 */
	@Override
	public VertexConsumer getBuffer(RenderType type) {
		VertexConsumer real = target == null ? null : target.getBuffer(type);
		int sides = type.mode() == VertexFormat.Mode.QUADS ? 4
				: type.mode() == VertexFormat.Mode.TRIANGLES ? 3 : 0;
		var texture = sides == 0 ? null : ModelBloodPass.textureOf(type);
		// Textures whose path contains "glint" are ignored, and no texture key is looked up for
		// them.
		boolean shimmer = texture != null && texture.getPath().contains("glint");
		Recording face = new Recording(real, sides, shimmer ? null : texture, shimmer);
		open.add(face);
		return face;
	}

	/**
	 * Returns the normalized key only if it is in the known set; a normalizing failure counts as
	 * unknown.
	 */
	private String known(String raw) {
		try {
			String key = TextureRuleSet.normalizeKey(raw);
			return known.contains(key) ? key : null;
		} catch (RuntimeException invalid) {
			return null;
		}
	}

	/**
	 * Resolves and caches the key for a non-atlas texture, and records unknown keys in files.
	 */
	private String whole(ResourceLocation texture) {
		String cached = wholeKeys.get(texture);
		if (cached != null) {
			return cached.isEmpty() ? null : cached;
		}
		String key = DrawnTextures.key(texture.toString(), known::contains,
				file -> Minecraft.getInstance().getResourceManager().getResource(texture).isPresent());
		if (key != null && !known.contains(key)) {
			files.put(key, texture);
		}
		wholeKeys.put(texture, key == null ? "" : key);
		return key;
	}

	/**
	 * Stores one finished face and returns its key, or null when the face has no usable key or the
	 * cap is reached.
	 */
	private String face(TextureAtlas atlas, String whole,
			float[] fx, float[] fy, float[] fz, float[] fu, float[] fv, int sides) {
		for (int i = 0; i < sides; i++) {
			minX = Math.min(minX, fx[i]);
			minY = Math.min(minY, fy[i]);
			minZ = Math.min(minZ, fz[i]);
			maxX = Math.max(maxX, fx[i]);
			maxY = Math.max(maxY, fy[i]);
			maxZ = Math.max(maxZ, fz[i]);
		}
		if (count >= MAX_FACES) {
			return null;
		}
		String key = whole;
		java.util.Arrays.fill(localU, 0);
		java.util.Arrays.fill(localV, 0);
		if (atlas != null) {
			float cu = 0, cv = 0;
			for (int i = 0; i < sides; i++) {
				cu += fu[i];
				cv += fv[i];
			}
			// The sprite is picked at the average UV of the face's corners, so the whole face
			// takes the key of the sprite under its centre.
			TextureAtlasSprite sprite = CapturedOpacity.spriteAt(atlas, cu / sides, cv / sides);
			key = sprite == null ? "" : spriteKeys.get(sprite);
			if (key == null) {
				String name = known(sprite.contents().name().toString());
				key = name == null ? "" : name;
				spriteKeys.put(sprite, key);
			}
			float left = sprite == null ? 0 : sprite.getU0(), top = sprite == null ? 0 : sprite.getV0();
			float wide = sprite == null ? 0 : sprite.getU1() - left, high = sprite == null ? 0 : sprite.getV1() - top;
			if (measuring) {
				see(sprite, fx, fy, fz, fu, fv, sides);
			}
			// Faces with no key or a sprite of zero or NaN size are still stored, but with a null
			// key and zero UVs.
			if (key.isEmpty() || !(wide > 0) || !(high > 0)) {
				key = null;
			} else
				for (int i = 0; i < sides; i++) {
					// Example: a sprite spanning U 0.25 to 0.5 maps an atlas U of 0.3125 to
					// (0.3125 - 0.25) / 0.25 = 0.25.
					localU[i] = (fu[i] - left) / wide;
					localV[i] = (fv[i] - top) / high;
				}
		} else {
			if (measuring) {
				seeWhole(fx, fy, fz, sides);
			}
			if (key != null) {
				for (int i = 0; i < sides; i++) {
					localU[i] = fu[i];
					localV[i] = fv[i];
				}
			}
		}
		if (key != null && !keys.contains(key)) {
			keys.add(key);
		}
		// Doubling from the initial 64 keeps capacity a power of two; the coordinate arrays grow
		// to four slots per face.
		if (count == corners.length) {
			int more = count * 2;
			corners = Arrays.copyOf(corners, more);
			faceKeys = Arrays.copyOf(faceKeys, more);
			x = Arrays.copyOf(x, more * 4);
			y = Arrays.copyOf(y, more * 4);
			z = Arrays.copyOf(z, more * 4);
			u = Arrays.copyOf(u, more * 4);
			v = Arrays.copyOf(v, more * 4);
		}
		int base = count * 4;
		for (int i = 0; i < sides; i++) {
			x[base + i] = fx[i];
			y[base + i] = fy[i];
			z[base + i] = fz[i];
			u[base + i] = localU[i];
			v[base + i] = localV[i];
		}
		corners[count] = sides;
		faceKeys[count] = key;
		count++;
		return key;
	}

	private void seeAt(float px, float py, float pz) {
		seenMinX = Math.min(seenMinX, px);
		seenMinY = Math.min(seenMinY, py);
		seenMinZ = Math.min(seenMinZ, pz);
		seenMaxX = Math.max(seenMaxX, px);
		seenMaxY = Math.max(seenMaxY, py);
		seenMaxZ = Math.max(seenMaxZ, pz);
	}

	private void seeWhole(float[] fx, float[] fy, float[] fz, int sides) {
		for (int i = 0; i < sides; i++) {
			seeAt(fx[i], fy[i], fz[i]);
		}
	}

	/**
	 * Widens the seen bounds by the opaque part of a face. It scans the texels its UVs cover,
	 * boxes the opaque ones, and maps that box back to positions. It falls back to the whole face
	 * for a null sprite, fewer than 3 sides, or a degenerate mapping.
	 */
	private void see(TextureAtlasSprite sprite, float[] fx, float[] fy, float[] fz,
			float[] fu, float[] fv, int sides) {
		if (sprite == null || sides < 3) {
			seeWhole(fx, fy, fz, sides);
			return;
		}
		// The UV edges from corner 0 to corners 1 and 2 define the affine UV-to-position map; a
		// near-zero determinant means those corners are collinear in UV.
		float du1 = fu[1] - fu[0], dv1 = fv[1] - fv[0];
		float du2 = fu[2] - fu[0], dv2 = fv[2] - fv[0];
		float det = du1 * dv2 - du2 * dv1;
		var contents = sprite.contents();
		int texWide = contents.width(), texHigh = contents.height();
		float spriteWide = sprite.getU1() - sprite.getU0(), spriteHigh = sprite.getV1() - sprite.getV0();
		if (Math.abs(det) < 1e-12f || !(spriteWide > 0) || !(spriteHigh > 0) || texWide <= 0 || texHigh <= 0) {
			seeWhole(fx, fy, fz, sides);
			return;
		}
		float lowU = Float.POSITIVE_INFINITY, lowV = Float.POSITIVE_INFINITY;
		float highU = Float.NEGATIVE_INFINITY, highV = Float.NEGATIVE_INFINITY;
		for (int i = 0; i < sides; i++) {
			lowU = Math.min(lowU, fu[i]);
			highU = Math.max(highU, fu[i]);
			lowV = Math.min(lowV, fv[i]);
			highV = Math.max(highV, fv[i]);
		}
		// The 1.0E-4 nudge stops a UV lying exactly on a texel border from pulling in the
		// neighbour. Example: a 16-texel sprite 0.0625 wide with highU at its midpoint gives
		// ceil(8 - 0.0001) = 8, so texels 0 to 7.
		int x0 = Math.max(0, (int) Math.floor((lowU - sprite.getU0()) / spriteWide * texWide + 1.0E-4f));
		int x1 = Math.min(texWide, (int) Math.ceil((highU - sprite.getU0()) / spriteWide * texWide - 1.0E-4f));
		int y0 = Math.max(0, (int) Math.floor((lowV - sprite.getV0()) / spriteHigh * texHigh + 1.0E-4f));
		int y1 = Math.min(texHigh, (int) Math.ceil((highV - sprite.getV0()) / spriteHigh * texHigh - 1.0E-4f));
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = -1, bottom = -1;
		for (int ty = y0; ty < y1; ty++) {
			for (int tx = x0; tx < x1; tx++) {
				// Only frame 0 of an animated sprite is checked.
				if (!contents.isTransparent(0, tx, ty)) {
					left = Math.min(left, tx);
					right = Math.max(right, tx);
					top = Math.min(top, ty);
					bottom = Math.max(bottom, ty);
				}
			}
		}
		if (right < 0)
			return; // the covered part of the sprite is fully transparent, so nothing is seen

		// map the corners of the opaque texel box back through the face's UV-to-position mapping
		float[] us = { sprite.getU0() + left * spriteWide / texWide,
				sprite.getU0() + (right + 1) * spriteWide / texWide };
		float[] vs = { sprite.getV0() + top * spriteHigh / texHigh,
				sprite.getV0() + (bottom + 1) * spriteHigh / texHigh };
		for (float cu : us)
			for (float cv : vs) {
				// Cramer's rule solves cu - fu0 = a*du1 + b*du2 and cv - fv0 = a*dv1 + b*dv2,
				// giving the position of this texel-box corner.
				float a = ((cu - fu[0]) * dv2 - du2 * (cv - fv[0])) / det;
				float b = (du1 * (cv - fv[0]) - (cu - fu[0]) * dv1) / det;
				seeAt(fx[0] + a * (fx[1] - fx[0]) + b * (fx[2] - fx[0]),
						fy[0] + a * (fy[1] - fy[0]) + b * (fy[2] - fy[0]),
						fz[0] + a * (fz[1] - fz[0]) + b * (fz[2] - fz[0]));
			}
	}

	/**
	 * Buffers per-vertex attributes for one render type. In held mode it withholds them from the
	 * real consumer until a whole face is known.
	 */
	private final class Recording implements VertexConsumer {
		private final VertexConsumer real;
		private final int sides;
		private final boolean ignored, held;
		private final TextureAtlas atlas;
		private final String key;
		private final float[] px = new float[4], py = new float[4], pz = new float[4];
		private final float[] pu = new float[4], pv = new float[4];
		private final int[] colour = new int[4], overlay = new int[4], light = new int[4], written = new int[4];
		private final float[] nx = new float[4], ny = new float[4], nz = new float[4];
		private int done;
		private boolean pending;

		Recording(VertexConsumer target, int sides,
				ResourceLocation whole, boolean ignoredType) {
			this.held = only != null;
			// In held mode, ignored render types get no real consumer at all, so they draw
			// nothing.
			this.real = held && (ignoredType || sides == 0) ? null : target;
			this.sides = sides;
			this.ignored = ignoredType || sides == 0;
			TextureAtlas foundAtlas = null;
			String foundKey = null;
			if (whole != null) {
				var texture = net.minecraft.client.Minecraft.getInstance()
						.getTextureManager().getTexture(whole);
				if (texture instanceof TextureAtlas resolved) {
					foundAtlas = resolved;
				} else {
					foundKey = ItemFaceRecorder.this.whole(whole);
				}
			}
			this.atlas = foundAtlas;
			this.key = foundKey;
		}

		/**
		 * Finishes the pending vertex. Once sides vertices are done it stores the face, and in
		 * held mode it replays the face if the predicate accepts its key.
		 */
		void commit() {
			if (!pending) {
				return;
			}
			pending = false;
			if (ignored) {
				return;
			}
			// Vertices of ignored types are dropped here, so done never advances for them.
			if (++done != sides) {
				return;
			}
			done = 0;
			String drawn = face(atlas, key, px, py, pz, pu, pv, sides);
			if (!held || real == null || drawn == null || !only.test(drawn)) {
				return;
			}
			for (int i = 0; i < sides; i++) {
				pass(i, false);
			}
			// The reversed order flips the winding and the normals are negated, so the face also
			// shows from behind.
			for (int i = sides - 1; i >= 0; i--) {
				pass(i, true);
			}
		}

		private void pass(int i, boolean back) {
			float turn = back ? -1f : 1f;
			real.addVertex(px[i], py[i], pz[i]);
			// The written bits 1, 2, 4, 8 and 16 mark colour, UV, overlay, light and normal; only
			// attributes the caller set are replayed.
			int has = written[i], c = colour[i];
			if ((has & 1) != 0)
				real.setColor(c >>> 16 & 255, c >>> 8 & 255, c & 255, c >>> 24);
			if ((has & 2) != 0)
				real.setUv(pu[i], pv[i]);
			if ((has & 4) != 0)
				real.setUv1(overlay[i] & 0xFFFF, overlay[i] >>> 16);
			if ((has & 8) != 0)
				real.setUv2(light[i] & 0xFFFF, light[i] >>> 16);
			if ((has & 16) != 0)
				real.setNormal(nx[i] * turn, ny[i] * turn, nz[i] * turn);
		}

		@Override
		public VertexConsumer addVertex(float vx, float vy, float vz) {
			// Committing first lets the previous vertex count before this one takes its slot.
			commit();
			px[done] = vx;
			py[done] = vy;
			pz[done] = vz;
			pu[done] = 0;
			pv[done] = 0;
			// Clearing the bits keeps attributes from an earlier face in this slot from being
			// replayed.
			written[done] = 0;
			pending = true;
			// Outside held mode every call passes straight through, so drawing looks unchanged.
			if (real != null && !held) {
				real.addVertex(vx, vy, vz);
			}
			return this;
		}

		@Override
		public VertexConsumer setColor(int r, int g, int b, int a) {
			if (pending) {
				colour[done] = (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF;
				written[done] |= 1;
			}
			if (real != null && !held) {
				real.setColor(r, g, b, a);
			}
			return this;
		}

		@Override
		public VertexConsumer setUv(float tu, float tv) {
			if (pending) {
				pu[done] = tu;
				pv[done] = tv;
				written[done] |= 2;
			}
			if (real != null && !held) {
				real.setUv(tu, tv);
			}
			return this;
		}

		@Override
		public VertexConsumer setUv1(int a, int b) {
			if (pending) {
				overlay[done] = a & 0xFFFF | b << 16;
				written[done] |= 4;
			}
			if (real != null && !held) {
				real.setUv1(a, b);
			}
			return this;
		}

		@Override
		public VertexConsumer setUv2(int a, int b) {
			if (pending) {
				// Example: full-bright setUv2(0xF0, 0xF0) packs to 0x00F000F0, which pass unpacks
				// back to 0xF0 and 0xF0.
				light[done] = a & 0xFFFF | b << 16;
				written[done] |= 8;
			}
			if (real != null && !held) {
				real.setUv2(a, b);
			}
			return this;
		}

		@Override
		public VertexConsumer setNormal(float x, float y, float z) {
			if (pending) {
				nx[done] = x;
				ny[done] = y;
				nz[done] = z;
				written[done] |= 16;
			}
			if (real != null && !held) {
				real.setNormal(x, y, z);
			}
			return this;
		}
	}
}
