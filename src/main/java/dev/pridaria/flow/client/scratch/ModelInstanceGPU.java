/*
 * Keeps encoded model primitives resident in up to two large integer record pages on the GPU, and
 * streams per-frame face, order and pass tables through a ring of three texture slots guarded by
 * fence syncs. acquire uploads each geometry owner's primitives once per alpha value and pins the
 * returned Entry. When the entry cap or page space runs out, it evicts unpinned entries, least
 * recently used first. Each acquire must be paired with release. A frame claims a slot whose last
 * fence has signalled through beginFrame (called directly or from acquire or prepare), fills and
 * binds it with prepare, fences it with drawn, and lets it go with finishFrame. clear frees all
 * GPU and staging memory and re-enables the ring.
 */
package dev.pridaria.flow.client.scratch;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import dev.pridaria.flow.geometry.ModelGpuRanges;
import dev.pridaria.flow.geometry.ModelPigmentDomainInstances;
import dev.pridaria.flow.geometry.ModelWeakRevisionOwners;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL32;
import org.lwjgl.system.MemoryUtil;

/**
 * GPU-owned exact primitive persistence and a three-slot upload ring.
 *
 * <p>Explicitly updated RGBA32UI pages store each retained model revision at
 * most once per alpha value.
 */
final class ModelInstanceGPU {
	/**
	 * Caps the primitive count of one acquire and the length of the order table in prepare.
	 */
	static final int MAX_QUADS = 1_000_000;
	static final int MAX_PASSES = 32;
	/**
	 * 131,072 faces at 8 texels each exactly fill a slot's 4096×256 face texture (1,048,576
	 * texels).
	 */
	static final int MAX_FACES = 131_072;
	private static final int WIDTH = 4096;
	private static final int QUAD_HEIGHT = 1024;
	/**
	 * 4,194,304 texels per record page; an entry's range must fit wholly inside one page.
	 */
	private static final int PAGE_TEXELS = WIDTH * QUAD_HEIGHT;
	private static final ModelWeakRevisionOwners<Revision> revisions = new ModelWeakRevisionOwners<>(4_096);
	/**
	 * Iteration order is recency: hits are re-added at the end, so eviction scans from least
	 * recently used; only live entries are kept here.
	 */
	private static final LinkedHashSet<Entry> oldest = new LinkedHashSet<>();
	private static final UIntTexture[] pages = new UIntTexture[2];
	/**
	 * Range allocators parallel to pages; both are created lazily in acquire and dropped together
	 * in clear.
	 */
	private static final ModelGpuRanges[] free = new ModelGpuRanges[2];
	private static final DynamicSlot[] ring = new DynamicSlot[3];
	/**
	 * -1 means no slot is held this frame; nextSlot is where the next search starts.
	 */
	private static int currentSlot = -1;
	private static int nextSlot;
	/**
	 * Latches after a sync, allocation or fence failure and stays set until clear.
	 */
	private static boolean ringDisabled;
	private static ByteBuffer faceBytes;
	private static ByteBuffer orderBytes;
	private static ByteBuffer passBytes;
	private static long uploadBytes;
	private static long uploads;

	/**
	 * One frame's worth of face, order and pass textures; a nonzero fence means the GPU may still
	 * be reading them.
	 */
	private static final class DynamicSlot {
		final UIntTexture faceTexture;
		final UIntTexture orderTexture;
		final UIntTexture passTexture;
		long fence;

		DynamicSlot(int index) {
			UIntTexture faceTexture = null;
			UIntTexture orderTexture = null;
			UIntTexture passTexture = null;
			try {
				faceTexture = texture("poses_" + index, 4_096, 256, 0x8D70, 0x8D99);
				// (1,000,000 + 4,096) / 4,096 = 245 rows, giving 1,003,520 texels, which covers
				// MAX_QUADS.
				orderTexture = texture("order_" + index, 4_096, (MAX_QUADS + 4_096) / 4_096, 0x8236, 0x8D94);
				// 64 single-component texels hold exactly the 256-byte pass buffer built in
				// prepare.
				passTexture = texture("passes_" + index, 64, 1, 0x8236, 0x8D94);
			} catch (RuntimeException | Error exception) {
				if (faceTexture != null) {
					releaseTexture(faceTexture);
				}
				if (orderTexture != null) {
					releaseTexture(orderTexture);
				}
				if (passTexture != null) {
					releaseTexture(passTexture);
				}
				throw exception;
			}
			this.faceTexture = faceTexture;
			this.orderTexture = orderTexture;
			this.passTexture = passTexture;
		}

		long bytes() {
			return textureBytes(faceTexture)
					+ textureBytes(orderTexture)
					+ textureBytes(passTexture);
		}

		void close() {
			if (fence != 0L) {
				GL32.glDeleteSync(fence);
				fence = 0L;
			}
			releaseTexture(faceTexture);
			releaseTexture(orderTexture);
			releaseTexture(passTexture);
		}
	}

	/**
	 * Returns true with a slot held. A slot whose fence has not yet signalled is skipped, so when
	 * all three are busy this returns false without disabling the ring.
	 */
	static boolean beginFrame() {
		if (ringDisabled) {
			return false;
		}
		if (currentSlot >= 0) {
			return true;
		}
		for (int step = 0; step < ring.length; step++) {
			int index = (nextSlot + step) % ring.length;
			DynamicSlot slot = ring[index];
			if (slot != null && slot.fence != 0L) {
				// Zero timeout and no flush flag, so this polls and never blocks.
				int status = GL32.glClientWaitSync(slot.fence, 0, 0L);
				if (status == GL32.GL_TIMEOUT_EXPIRED) {
					continue;
				}
				if (status != GL32.GL_ALREADY_SIGNALED && status != GL32.GL_CONDITION_SATISFIED) {
					ringDisabled = true;
					LogUtils.getLogger().warn("Original instance texture ring sync failed; retaining native geometry");
					return false;
				}
				GL32.glDeleteSync(slot.fence);
				slot.fence = 0L;
			}
			// Slots are created on first use. An allocation failure disables the ring rather than
			// retrying every frame.
			if (slot == null) {
				try {
					ring[index] = new DynamicSlot(index);
				} catch (RuntimeException | OutOfMemoryError exception) {
					ringDisabled = true;
					LogUtils.getLogger().warn(
							"Original instance texture ring allocation failed; retaining native geometry",
							exception);
					return false;
				}
			}
			// For example, taking slot 2 makes the next search start at slot 0.
			currentSlot = index;
			nextSlot = (index + 1) % ring.length;
			return true;
		}
		return false;
	}

	/**
	 * Must follow the draw that reads the held slot. Calling it with no slot held disables the
	 * ring.
	 */
	static void drawn() {
		if (currentSlot < 0) {
			ringDisabled = true;
			LogUtils.getLogger().warn("Original instance draw had no held texture slot");
			return;
		}
		DynamicSlot slot = ring[currentSlot];
		long fence = GL32.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
		if (fence == 0L) {
			ringDisabled = true;
			LogUtils.getLogger().warn(
					"Original instance texture ring fence failed; future draws retain native geometry");
			return;
		}
		// A slot fenced twice in one frame keeps only the newer fence, which also covers the older
		// commands.
		if (slot.fence != 0L) {
			GL32.glDeleteSync(slot.fence);
		}
		slot.fence = fence;
	}

	/**
	 * Only drops the hold; the slot's fence stays until a later beginFrame sees it signalled.
	 */
	static void finishFrame() {
		currentSlot = -1;
	}

	/**
	 * pins counts outstanding leases from acquire. live turns false once the range is retired,
	 * after which Revision maps drop the entry lazily.
	 */
	static final class Entry {
		final int page;
		final int base;
		final int count;
		final int texels;
		final boolean generic;
		int pins;
		boolean live = true;

		Entry(int page, int base, int count, int texels, boolean generic) {
			this.page = page;
			this.base = base;
			this.count = count;
			this.texels = texels;
			this.generic = generic;
		}

		/**
		 * Base sits in the low 22 bits (PAGE_TEXELS is 2^22), bit 30 flags generic, and bit 31 is
		 * the page. For example, page 1, generic, base 100 packs to 0xC0000064.
		 */
		int packedBase() {
			return base | (generic ? 1 << 30 : 0) | (page << 31);
		}
	}

	/**
	 * frontOnly is decided once, on an owner's first snapshot; later snapshots of the same owner
	 * are not rescanned.
	 */
	private static final class Revision {
		final Map<Integer, Entry> values = new HashMap<>();
		final boolean frontOnly;

		Revision(boolean frontOnly) {
			this.frontOnly = frontOnly;
		}
	}

	private static final int MAX_ENTRIES = 4_096;
	private static final int MAX_ALPHA_VARIANTS = 32;

	/**
	 * Returns null rather than throwing in each of these cases: unsupported or oversized input, a
	 * layout mismatch, an owner that is not front-only, no ring slot, all alpha variants pinned,
	 * or no evictable space. Texture creation or upload errors still propagate.
	 */
	static Entry acquire(ModelPigmentDomainInstances.Snapshot encoded) {
		if (encoded == null || !encoded.supported()
				|| encoded.primitiveCount() <= 0 || encoded.primitiveCount() > MAX_QUADS) {
			return null;
		}
		boolean generic = encoded.generic();
		// Generic primitives take 5 RGBA texels and the others 3, so wordsPerPrimitive must be 20
		// or 12.
		int stride = generic ? 5 : 3;
		if (encoded.wordsPerPrimitive() != stride * 4) {
			return null;
		}
		int texels = Math.multiplyExact(encoded.primitiveCount(), stride);
		// For example, 1,000,000 generic primitives need 5,000,000 texels and are rejected. 1,000
		// generic primitives need 5,000 texels and a byteCount of exactly 80,000.
		if (texels > PAGE_TEXELS || encoded.byteCount() != texels * 16) {
			return null;
		}
		Object owner = encoded.geometry();
		Revision revision = revisions.get(owner);
		if (revision == null) {
			boolean eligible = true;
			for (int i = 0; i < encoded.primitiveCount(); i++) {
				// Eligible only if no primitive has any flag bit other than bit 0 set.
				if ((encoded.flagsAt(i) & ~1) != 0) {
					eligible = false;
					break;
				}
			}
			revision = new Revision(eligible);
			revisions.put(owner, revision);
		}
		if (!revision.frontOnly) {
			return null;
		}
		// Checked before any cache state changes, so a busy or disabled ring leaves the caches
		// untouched.
		if (!beginFrame()) {
			return null;
		}
		Map<Integer, Entry> alphas = revision.values;
		int alpha = encoded.alphaBits();
		Entry entry = alphas.get(alpha);
		// A cache hit adds a lease and moves the entry to the most recently used end.
		if (entry != null && entry.live) {
			entry.pins++;
			oldest.remove(entry);
			oldest.add(entry);
			return entry;
		}
		// Drops variants that evict retired from the global list.
		alphas.entrySet().removeIf(item -> !item.getValue().live);
		if (alphas.size() >= MAX_ALPHA_VARIANTS) {
			// Retires unpinned variants in map iteration order until fewer than 32 remain; if too
			// many are pinned, this gives up.
			for (var iterator = alphas.entrySet().iterator(); iterator.hasNext()
					&& alphas.size() >= MAX_ALPHA_VARIANTS; ) {
				Entry candidate = iterator.next().getValue();
				if (candidate.pins == 0) {
					retire(candidate);
					iterator.remove();
				}
			}
			if (alphas.size() >= MAX_ALPHA_VARIANTS) {
				return null;
			}
		}
		while (oldest.size() >= MAX_ENTRIES) {
			if (!evict()) {
				return null;
			}
		}
		int page = -1;
		int base = -1;
		// Tries page 0 and then page 1, creating each on demand. If neither has a free range, it
		// evicts one unpinned entry and retries, and gives up once nothing is evictable.
		while (page < 0) {
			for (int candidate = 0; candidate < pages.length; candidate++) {
				if (pages[candidate] == null) {
					pages[candidate] = texture("records_" + candidate, WIDTH, QUAD_HEIGHT, 0x8D70, 0x8D99);
					free[candidate] = new ModelGpuRanges(PAGE_TEXELS);
				}
				base = free[candidate].allocate(texels);
				if (base >= 0) {
					page = candidate;
					break;
				}
			}
			if (page >= 0) {
				break;
			}
			if (!evict()) {
				return null;
			}
		}
		entry = new Entry(page, base, encoded.primitiveCount(), texels, generic);
		ByteBuffer data = null;
		boolean live = false;
		// The staging memory is always freed. If writing or uploading throws, the range goes back
		// to the allocator and nothing is cached.
		try {
			data = MemoryUtil.memAlloc(encoded.byteCount()).order(ByteOrder.nativeOrder());
			encoded.write(data);
			data.flip();
			upload(pages[page], entry.base, entry.texels, data);
			// The initial pin is the caller's lease.
			entry.pins = 1;
			oldest.add(entry);
			alphas.put(alpha, entry);
			live = true;
			return entry;
		} finally {
			if (data != null) {
				MemoryUtil.memFree(data);
			}
			if (!live) {
				free[page].release(base, texels);
			}
		}
	}

	/**
	 * Frees the range for reuse without clearing its texels. The alpha map entry is removed by the
	 * caller or by the lazy prune in acquire.
	 */
	private static void retire(Entry entry) {
		oldest.remove(entry);
		entry.live = false;
		free[entry.page].release(entry.base, entry.texels);
	}

	/**
	 * Picks the least recently used entry that has no lease.
	 */
	private static boolean evict() {
		Entry eviction = null;
		for (Entry candidate : oldest) {
			if (candidate.pins == 0) {
				eviction = candidate;
				break;
			}
		}
		if (eviction == null) {
			return false;
		}
		retire(eviction);
		return true;
	}

	/**
	 * Ends one lease. The entry stays cached until eviction, and releasing more times than
	 * acquiring throws.
	 */
	static void release(Entry entry) {
		if (entry == null) {
			return;
		}
		if (entry.pins <= 0) {
			throw new IllegalStateException("instance lease underflow");
		}
		entry.pins--;
	}

	/**
	 * snapshots[i] must be the entry for passes[i], and passAt/localAt are indexed by the ordinals
	 * in originalOrder. Bound violations throw after beginFrame, so the slot stays held.
	 */
	static boolean prepare(List<ModelBloodPass> passes, int[] originalOrder, int[] passAt, int[] localAt,
			Entry[] snapshots) {
		if (!beginFrame()) {
			return false;
		}
		DynamicSlot slot = ring[currentSlot];
		if (passes.isEmpty() || passes.size() > MAX_PASSES || originalOrder.length > MAX_QUADS
				|| passAt.length < originalOrder.length || localAt.length < originalOrder.length
				|| snapshots.length < passes.size()) {
			throw new IllegalArgumentException("Instance frame bounds");
		}
		int faces = 0;
		for (ModelBloodPass pass : passes) {
			int count = pass.pigmentFaceCount();
			if (count < 0 || count > 4_096) {
				throw new IllegalArgumentException("Instance local face bounds");
			}
			faces += count;
		}
		if (faces < 0 || faces > MAX_FACES) {
			throw new IllegalArgumentException("Instance face bounds");
		}
		// 128 bytes per face is 8 texels of 16 bytes.
		faceBytes = capacity(faceBytes, faces * 128);
		orderBytes = capacity(orderBytes, originalOrder.length * 4);
		// 256 bytes holds two ints (packedBase and poseBase) for each of 32 passes.
		passBytes = capacity(passBytes, 16 * 16);
		faceBytes.clear();
		orderBytes.clear();
		passBytes.clear();
		for (int passIndex = 0, poseBase = 0; passIndex < passes.size(); passIndex++) {
			// poseBase is the running face offset; passes with 3 and 5 faces get bases 0 and 3.
			passBytes.putInt(snapshots[passIndex].packedBase()).putInt(poseBase);
			passes.get(passIndex).pigmentWriteFaces(faceBytes);
			poseBase += passes.get(passIndex).pigmentFaceCount();
		}
		// Zero-fills the unused pass records so the full 64-texel upload has defined data.
		while (passBytes.position() < 256) {
			passBytes.putInt(0);
		}
		for (int ordinal : originalOrder) {
			// The pass index goes in bits 20 and up and the local index in the low bits; for
			// example, pass 2, local 7 packs to 0x200007.
			orderBytes.putInt(((passAt[ordinal]) << 20) | localAt[ordinal]);
		}
		faceBytes.flip();
		orderBytes.flip();
		passBytes.flip();
		upload(slot.faceTexture, 0, faces * 8, faceBytes);
		upload(slot.orderTexture, 0, originalOrder.length, orderBytes);
		upload(slot.passTexture, 0, 64, passBytes);
		ShaderInstance shader = ModelInstanceShader.get();
		// Page 0 must already exist from an earlier acquire. When page 1 was never created, its
		// sampler is given page 0 so that both are bound.
		shader.m_173350_("QuadRecords0", pages[0].m_117963_());
		shader.m_173350_("QuadRecords1", pages[1] == null ? pages[0].m_117963_() : pages[1].m_117963_());
		shader.m_173350_("FaceRecords", slot.faceTexture.m_117963_());
		shader.m_173350_("OriginalOrder", slot.orderTexture.m_117963_());
		shader.m_173350_("PassRecords", slot.passTexture.m_117963_());
		return true;
	}

	/**
	 * Grows to the smallest power of two of at least 4,096 bytes that fits (for example, 10,000
	 * gives 16,384). Contents are not copied, so callers clear and refill.
	 */
	private static ByteBuffer capacity(ByteBuffer buffer, int required) {
		if (buffer != null && buffer.capacity() >= required) {
			return buffer;
		}
		int size = 4_096;
		while (size < required) {
			size = Math.multiplyExact(size, 2);
		}
		ByteBuffer replacement = MemoryUtil.memAlloc(size).order(ByteOrder.nativeOrder());
		if (buffer != null) {
			MemoryUtil.memFree(buffer);
		}
		return replacement;
	}

	/**
	 * Registers the texture with the texture manager. If it comes back unallocated, that counts as
	 * failure. On any failure m_117964_ runs before rethrowing, which also resets allocated.
	 */
	private static UIntTexture texture(String name, int width, int height, int internalFormat, int sourceFormat) {
		UIntTexture texture = new UIntTexture(name, width, height, internalFormat, sourceFormat);
		try {
			Minecraft.m_91087_().m_91097_().m_118495_(texture.location, texture);
			if (!texture.allocated) {
				throw new IllegalStateException("Integer pigment texture was not allocated");
			}
			return texture;
		} catch (RuntimeException | Error exception) {
			texture.m_117964_();
			throw exception;
		}
	}

	private static void releaseTexture(UIntTexture texture) {
		Minecraft.m_91087_().m_91097_().m_118513_(texture.location);
	}

	/**
	 * Computed from dimensions: format 0x8D99 counts 16 bytes per texel and any other format 4. A
	 * record page is 4096×1024×16 = 67,108,864 bytes.
	 */
	private static long textureBytes(UIntTexture texture) {
		return texture == null ? 0L
				: (long) texture.width * texture.height * (texture.format == 0x8D99 ? 16 : 4);
	}

	private static final class UIntTexture extends AbstractTexture {
		final ResourceLocation location;
		final int width;
		final int height;
		final int internal;
		final int format;
		boolean allocated;

		UIntTexture(String name, int width, int height, int internal, int format) {
			this.location = new ResourceLocation("bloodmarks", "dynamic/model_instances_" + name);
			this.width = width;
			this.height = height;
			this.internal = internal;
			this.format = format;
		}

		@Override
		public void m_117964_() {
			allocated = false;
			super.m_117964_();
		}

		/**
		 * Allocates storage with no initial data, then restores the active unit, the 2D binding
		 * and the unpack buffer. The allocated flag makes repeat calls no-ops.
		 */
		@Override
		public void m_6704_(ResourceManager manager) {
			if (allocated) {
				return;
			}
			int unit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
			RenderSystem.activeTexture(GL13.GL_TEXTURE0);
			int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
			int previousUnpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
			try {
				// With an unpack buffer bound, the null pointer would be read as an offset into
				// that buffer instead of meaning no data.
				GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
				m_117966_();
				GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internal, width, height, 0, format,
						GL11.GL_UNSIGNED_INT, (ByteBuffer) null);
				m_117960_(false, false);
				GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
				GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
				checkError("integer pigment allocation");
				allocated = true;
			} finally {
				GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, previousUnpack);
				RenderSystem.bindTexture(previous);
				RenderSystem.activeTexture(unit);
			}
		}
	}

	/**
	 * Writes a linear run of texels in row-major order, using up to three rectangles: a partial
	 * first row, a block of full rows, and a partial tail. For example, at width 4096, first texel
	 * 4000 and 10,000 texels, it writes 96 texels on row 0, then rows 1–2 (8,192 texels), then
	 * 1,712 texels on row 3.
	 */
	private static void upload(UIntTexture texture, int firstTexel, int texels, ByteBuffer data) {
		int unit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
		RenderSystem.activeTexture(GL13.GL_TEXTURE0);
		int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		int alignment = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
		int rowLength = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH);
		int skipRows = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS);
		int skipPixels = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS);
		int previousUnpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
		int components = texture.format == 0x8D99 ? 4 : 1;
		try {
			texture.m_117966_();
			GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
			// Forces tightly packed source rows; the previous unpack state is restored in finally
			// so surrounding GL code is unaffected.
			GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
			GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
			GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
			GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
			int at = firstTexel;
			int left = texels;
			int byteAt = data.position();
			while (left > 0) {
				int x = at % texture.width;
				int y = at / texture.width;
				int width = Math.min(left, texture.width - x);
				int height = x == 0 && left >= texture.width ? left / texture.width : 1;
				if (height > 1) {
					width = texture.width;
				}
				int chunk = width * height;
				int bytes = chunk * components * Integer.BYTES;
				// Works on a duplicate so the caller's buffer position and limit stay unchanged.
				ByteBuffer view = data.duplicate().order(ByteOrder.nativeOrder());
				view.position(byteAt);
				view.limit(byteAt + bytes);
				GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, x, y, width, height, texture.format,
						GL11.GL_UNSIGNED_INT, view);
				at += chunk;
				left -= chunk;
				byteAt += bytes;
				// Cumulative counters that clear does not reset.
				uploadBytes += bytes;
				uploads++;
			}
			checkError("integer pigment upload");
		} finally {
			GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, alignment);
			GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, rowLength);
			GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, skipRows);
			GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, skipPixels);
			GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, previousUnpack);
			RenderSystem.bindTexture(previous);
			RenderSystem.activeTexture(unit);
		}
	}

	private static void checkError(String operation) {
		int error = GL11.glGetError();
		if (error != GL11.GL_NO_ERROR) {
			throw new IllegalStateException(operation + " GL error " + error);
		}
	}

	static long uploadBytes() {
		return uploadBytes;
	}

	static long uploads() {
		return uploads;
	}

	/**
	 * An estimate from texture dimensions for pages and created slots only, not a driver query.
	 */
	static long gpuBytes() {
		long total = 0L;
		for (UIntTexture texture : pages) {
			total += textureBytes(texture);
		}
		for (DynamicSlot slot : ring) {
			if (slot != null) {
				total += slot.bytes();
			}
		}
		return total;
	}

	/**
	 * Reports allocated capacity, not the bytes used by the last frame.
	 */
	static long nativeStagingBytes() {
		return (faceBytes == null ? 0 : faceBytes.capacity())
				+ (orderBytes == null ? 0 : orderBytes.capacity())
				+ (passBytes == null ? 0 : passBytes.capacity());
	}

	/**
	 * Returns every static to its initial state and frees page textures, ring slots with their
	 * fences, and staging buffers.
	 */
	static void clear() {
		revisions.clear();
		oldest.clear();
		currentSlot = -1;
		nextSlot = 0;
		ringDisabled = false;
		for (int i = 0; i < pages.length; i++) {
			if (pages[i] != null) {
				Minecraft.m_91087_().m_91097_().m_118513_(pages[i].location);
			}
			pages[i] = null;
			free[i] = null;
		}
		for (int i = 0; i < ring.length; i++) {
			DynamicSlot slot = ring[i];
			ring[i] = null;
			if (slot != null) {
				slot.close();
			}
		}
		if (faceBytes != null) {
			MemoryUtil.memFree(faceBytes);
		}
		if (orderBytes != null) {
			MemoryUtil.memFree(orderBytes);
		}
		if (passBytes != null) {
			MemoryUtil.memFree(passBytes);
		}
		faceBytes = null;
		orderBytes = null;
		passBytes = null;
	}
}
