package dev.pridaria.flow.client.scratch;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.pridaria.flow.PridaRiaFlow;
import dev.pridaria.flow.client.CanonicalHumanoid;
import dev.pridaria.flow.client.CanonicalSkin;
import dev.pridaria.flow.client.ItemTexels;
import dev.pridaria.flow.client.RealCameraCompat;
import dev.pridaria.flow.geometry.BloodPigment;
import dev.pridaria.flow.geometry.BloodStains;
import dev.pridaria.flow.geometry.Grime;
import dev.pridaria.flow.geometry.GrimeCache;
import dev.pridaria.flow.geometry.ItemPictureScale;
import dev.pridaria.flow.geometry.ModelBloodDrying;
import dev.pridaria.flow.geometry.ModelBloodLayout;
import dev.pridaria.flow.geometry.ModelBloodMesh;
import dev.pridaria.flow.geometry.ModelBloodPattern;
import dev.pridaria.flow.geometry.ModelTextureBake;
import dev.pridaria.flow.geometry.ModelTriangleDomain;
import dev.pridaria.flow.geometry.SkinBlood;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public final class ModelBloodPass implements MultiBufferSource {

    /**
     * A body type together with the keys of its faces, compared by value.
     */
    private static final class LayoutKey {
        final Object bodyType;
        final java.util.List<FaceKey> faces;
        private final int hash;
        final boolean covered;

        LayoutKey(Object bodyType, java.util.List<FaceKey> faces) {
            this(bodyType, faces, false);
        }

        LayoutKey(Object bodyType, java.util.List<FaceKey> faces, boolean covered) {
            this.bodyType = bodyType;
            // An immutable copy, so later changes to the caller's list cannot alter the hash or
            // equality.
            this.faces = java.util.List.copyOf(faces);
            this.covered = covered;
            // The hash is computed once here. Fields must not change after construction.
            this.hash = 31 * Objects.hashCode(bodyType) + this.faces.hashCode() + (covered ? 1 : 0);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            // Comparing the stored hash first rejects most mismatches before the list comparison.
            return this == other || other instanceof LayoutKey k
                    && hash == k.hash && covered == k.covered && Objects.equals(bodyType, k.bodyType)
                    && faces.equals(k.faces);
        }
    }

    private static final SkinBlood SKIN_BLOOD = new SkinBlood();

    private static final GrimeCache GRIMES = new GrimeCache();

    private ItemComposites.Key itemKey;

    private ItemComposites.Entry itemComposite;

    /** Bits of the composite's sheets drawn this pass, for the first sixty-four sheets. */
    private long itemSheetsDrawn;

    /** Whether a recordable texture outside the composite was drawn. */
    private boolean itemOtherDrawn;


    private final ItemComposites.Overlay itemOverlay = new ItemComposites.Overlay();

    private boolean itemQuadsMoved;

    /**
     * The render types the overlay quads were recorded under, flushed before the overlay is drawn.
     */
    private final java.util.ArrayList<RenderType> itemOverlayTypes = new java.util.ArrayList<>(2);

    private boolean textureOnly;

    private final java.util.List<Face> faces = new java.util.ArrayList<>();

    private int count;

    private BloodStains stains;

    private Grime grime = Grime.CLEAN;

    private boolean grimeOnItem;

    private Object grimeFamily, bloodFamily;

    private net.minecraft.world.item.ItemStack sourceStack;

    private MultiBufferSource buffers;

    private Entity entity;

    /**
     * How long the last item picture's blood and grime composition took.
     */
    private long grimeNanos;

    private boolean worn;

    private boolean captureOnly;

    /**
     * Opacity of the visible blood; defaults to opaque.
     */
    private float opacity = 1f;

    /**
     * The alpha of the last picture draw, which a new item copy is published with.
     */
    private float drawAlpha;

    private boolean bloodOnBody;

    private static final class ShaderModBuffers {

        /**
         * Whether a shader mod's fully buffered multi-buffer source is on the class path.
         */
        static final boolean PRESENT = present("net.irisshaders.batchedentityrendering.impl.FullyBufferedMultiBufferSource")
                || present("net.coderbot.batchedentityrendering.impl.FullyBufferedMultiBufferSource");

        private static boolean present(String type) {
            try {
                // Passing false for initialize checks presence without running the class's static
                // initializers. A LinkageError counts as absent.
                Class.forName(type, false, ModelBloodPass.class.getClassLoader());
                return true;
            } catch (ClassNotFoundException | LinkageError absent) {
                return false;
            }
        }

        /**
         * Whether the buffers are the shader mod's fully buffered source or a subclass of it.
         */
        static boolean own(Object buffers) {
            if (!PRESENT || buffers == null) {
                return false;
            }
            for (var type = buffers.getClass(); type != null; type = type.getSuperclass()) {
                // Matching on the name suffix accepts either package root, and walking
                // superclasses accepts subclasses.
                if (type.getName().endsWith(".batchedentityrendering.impl.FullyBufferedMultiBufferSource")) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Held weakly, so this cached key does not outlive its last user.
     */
    private java.lang.ref.WeakReference<LayoutKey> previousLayout;

    /**
     * Reuses the previous key while the body type and every face key are the same objects.
     */
    private LayoutKey layoutKey(Object bodyType) {
        var previous = previousLayout == null ? null : previousLayout.get();

        // Faces are compared by identity, so equal but distinct face keys still build a new key.
        if (previous != null && previous.bodyType == bodyType && previous.faces.size() == count) {
            boolean same = true;

            for (int i = 0; i < count && same; i++) {
                same = previous.faces.get(i) == faces.get(i).key;
            }

            if (same) {
                return previous;
            }
        }

        final var keys = new java.util.ArrayList<FaceKey>(count);

        for (int i = 0; i < count; i++) {
            keys.add(faces.get(i).key);
        }

        final var made = new LayoutKey(bodyType, keys);
        previousLayout = new java.lang.ref.WeakReference<>(made);
        return made;
    }

    private ModelBloodMesh.Pattern skinBlood(List<ModelBloodPattern.Cell> cells, CanonicalHumanoid map) {
        ScratchAlphaCache.Mask mask = null;
        // The mask of the first skin face is used. With no skin face there is no pattern.
        for (int i = 0; i < count && mask == null; i++) {
            if (faces.get(i).skin) {
                mask = faces.get(i).key.mask();
            }
        }

        if (mask == null) {
            return null;
        }

        final SkinBlood.Skin skin = CanonicalSkin.of(map, mask);
        // Requires an entity; this path is for entity passes.
        return SKIN_BLOOD.pattern(skin, stains, entity.getUUID(), cells,
                skinTexels(cells, i -> faces.get(i).key, i -> faces.get(i).skin,
                        skin.textureWidth(), skin.textureHeight()));
    }

    private boolean itemPicture() {
        return sourceStack != null && !bloodOnBody && grimeOnItem && !captureOnly;
    }

    private boolean drawPicture(List<ModelBloodPattern.Cell> cells) {
        var masks = new ArrayList<ScratchAlphaCache.Mask>();
        int copies = 1;

        for (int i = 0; i < count; i++) {
            final FaceKey key = faces.get(i).key;
            addMask(masks, key.mask());
            if (key.copy() >= 0) {
                // Any face with a copy index switches the picture to three textures per mask.
                // itemTexels picks among them by the key's copy.
                copies = 3;
            }
        }

        if (masks.isEmpty()) {
            return false;
        }

        // Measurement must happen before ItemTexels.of builds the picture from the masks.
        sizeItemPicture();

        final ItemTexels.Picture picture = ItemTexels.of(masks, copies);
        final SkinBlood.Skin skin = picture.skin();

        long started = System.nanoTime();
        ModelBloodMesh.Pattern blood = ModelBloodDrying.dried(SKIN_BLOOD.onSkin(skin, stains, bloodFamily), dryAt());
        ModelBloodMesh.Pattern composed = grime.clean() ? blood
                : GRIMES.getItem(skin.cells(), grime, blood, grimeFamily, picture::surface);
        ModelBloodMesh.Pattern shown = SKIN_BLOOD.show(skin, composed, cells, () -> itemTexels(cells, i -> faces.get(i).key, masks, picture));
        // The timing covers blood, grime and the shown pattern, not the draw.
        grimeNanos = System.nanoTime() - started;

        // Matches itemAlpha(); learnItemCopy publishes with this value.
        drawAlpha = grime.clean() ? BloodPigment.renderAlpha(opacity) : opacity;

        if (shown != null) {
            draw(shown.merged(), 1.0);
        }
        if (itemKey != null) {
            learnItemCopy(masks, picture, composed);
        }
        return true;
    }

    /**
     * Measures, once per mask, how many pixels the model shows of each mask not yet measured.
     */
    private void sizeItemPicture() {
        ScratchAlphaCache.Mask last = null;
        boolean unsized = false;

        // Only the first face of each run of equal masks is checked, and the loop stops at the
        // first unmeasured mask.
        for (int i = 0; i < count && !unsized; i++) {
            final ScratchAlphaCache.Mask mask = faces.get(i).key.mask();
            if (mask != last) {
                last = mask;
                unsized = !ItemTexels.measured(mask);
            }
        }

        if (!unsized) {
            return;
        }

        // Corners of the non-skin faces that have an area, for the model's diameter.
        final float[] corners = new float[count * 12];
        int own = 0;

        for (int i = 0; i < count; i++) {
            final Face face = faces.get(i);
            if (!face.skin && ModelTextureBake.hasArea(face.xyz)) {
                System.arraycopy(face.xyz, 0, corners, own++ * 12, 12);
            }
        }

        final double length = ItemPictureScale.diameter(corners, own * 4);
        // Three doubles per measured face, written at measured * 3.
        final double[] facing = new double[count * 3];
        // Masks are compared by identity.
        final Set<ScratchAlphaCache.Mask> seen = Collections.newSetFromMap(new IdentityHashMap<>());

        for (int i = 0; i < count; i++) {
            final ScratchAlphaCache.Mask mask = faces.get(i).key.mask();
            if (!seen.add(mask) || ItemTexels.measured(mask)) {
                continue;
            }

            int measured = 0;
            boolean[] drawn = null;

            // Masks that keep their own scale measure no facings: measured stays 0 and drawn stays
            // null, which also skips the debug log.
            if (!ItemPictureScale.keepsOwn(mask.name())) {
                final int gridWidth = mask.gridWidth();
                final int gridHeight = mask.gridHeight();
                drawn = new boolean[gridWidth * gridHeight];

                // The scan starts at i because this is the mask's first occurrence, so no earlier
                // face carries it.
                for (int j = i; j < count; j++) {
                    final Face face = faces.get(j);
                    final FaceKey key = face.key;
                    if (key.mask() != mask || !key.finiteUv()) {
                        continue;
                    }
                    ItemPictureScale.facing(face.xyz, stainableShare(key), facing, measured++ * 3);
                    ItemPictureScale.drawn(key.u0(), key.v0(), key.u1(), key.v1(), key.u2(), key.v2(),
                            key.u3(), key.v3(), gridWidth, gridHeight, drawn);
                }
            }

            final double pixels = ItemPictureScale.pixels(ItemPictureScale.shown(facing, measured),
                    length);
            final int by = ItemTexels.measure(mask, pixels, drawn);
            if (drawn != null) {
                PridaRiaFlow.LOGGER.debug("Blood Bits item picture {}: its model shows {} pixels of the game's, {} samples to a pixel's side",
                        mask.name(), Math.round(pixels * 10.0) / 10.0, by);
            }
        }
    }

    /**
     * The share of the face's samples, on a grid of at most 32 by 32, that lie in its domain and are
     * covered by its mask.
     */
    private static double stainableShare(FaceKey key) {
        // Capped at 32 per side, e.g. a 64 by 16 face samples a 32 by 16 grid of 512 points.
        final int w = Math.min(key.width(), 32);
        final int h = Math.min(key.height(), 32);
        if (w <= 0 || h <= 0) {
            return 0d;
        }

        final var mask = key.mask();
        final var domain = key.domain();

        int takes = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Sample centres: x = 0 on a width of 32 gives s = 0.015625.
                final double s = (x + 0.5) / w;
                final double t = (y + 0.5) / h;

                if (domain != null && !domain.contains(s, t)) {
                    continue;
                }

                if (mask.sampleCovered(
                        ModelBloodPattern.interpolate(key.u0(), key.u1(), key.u2(), key.u3(), s, t),
                        ModelBloodPattern.interpolate(key.v0(), key.v1(), key.v2(), key.v3(), s, t))) {
                    takes++;
                }
            }
        }
        // Samples outside the domain still count in the denominator, so they lower the share.
        return (double) takes / (w * h);
    }

    public void itemView(Object model, Object view) {
        if (!itemPicture() || entity != null || worn || sourceStack == null) {
            return;
        }
        itemKey = new ItemComposites.Key(grimeFamily, model, view);
        final ItemComposites.Entry entry = ItemComposites.get(itemKey);

        if (entry == null) {
            return;
        }
        final long dry = dryAt();
        if (!entry.shows(stains, grime, dry)) {
            // A copy published less than half a second ago keeps showing while the stains only wash off.
            final boolean gradual = entry.handle() != null && entry.blood != null
                    && (entry.blood.equals(stains) || PreparationRevision.partlyWashed(stains, entry.blood));
            // A nanoTime difference stays correct across wraparound. 500_000_000 ns is half a
            // second.
            final boolean recent = System.nanoTime() - entry.publishedAt < 500_000_000L;
            final ItemTexels.Picture picture = entry.picture;
            // Without a picture the copy has no stable-until time, so this is 0.
            final long until = picture == null ? 0L
                    : ModelBloodDrying.stableUntil(SKIN_BLOOD.onSkin(picture.skin(), stains, bloodFamily), dry);
            // A gradual change within 0.5 s of publishing keeps the old copy without publishing.
            // Otherwise a new copy is published. If publishing fails, the pass ends, unless the
            // change is gradual, in which case the old copy stays in use.
            if ((!gradual || !recent)
                    && !ItemComposites.publish(entry, itemComposed(picture), itemAlpha(),
                            stains, grime, dry, until) && !gradual) {
                return;
            }
        }

        if (entry.handle() == null) {
            return;
        }
        itemComposite = entry;
        textureOnly = true;
        if (entry.copies == 1) {
            idle();
        }
    }

    public BakedModel itemModel(BakedModel model, net.minecraft.world.item.ItemStack stack) {
        final ItemComposites.Entry entry = itemComposite;

        // In any of these cases the model is returned unchanged and quads are stamped per vertex
        // instead.
        if (entry == null || entry.overlay || entry.own || entry.unmovable
                || model == null || model.isCustomRenderer() || stack.hasFoil()
                || RealCameraCompat.catcher(buffers)) {
            return model;
        }

        final var handle = entry.handle();
        if (handle == null) {
            return model;
        }

        itemQuadsMoved = true;
        ItemComposites.served = false;
        return entry.movedModel(model, handle.region);
    }

    private float itemAlpha() {
        return grime.clean() ? BloodPigment.renderAlpha(opacity) : opacity;
    }

    private ModelBloodMesh.Pattern itemComposed(ItemTexels.Picture picture) {
        final SkinBlood.Skin skin = picture.skin();
        final ModelBloodMesh.Pattern blood = ModelBloodDrying.dried(
                SKIN_BLOOD.onSkin(skin, stains, bloodFamily), dryAt());
        return grime.clean() ? blood
                : GRIMES.getItem(skin.cells(), grime, blood, grimeFamily, picture::surface);
    }

    /**
     * The buffer for one of the item's render types while an item copy is in use: overlay copies
     * record the quads, other copies draw into the composite's variant, anything else draws as is.
     */
    private VertexConsumer itemBuffer(RenderType type) {
        final var handle = itemComposite.handle();
        final var texture = texture(type);
        // A value of -2 or less bypasses the composite. -1 uses it but sets no sheet bit.
        final int sprite = itemComposite.sheet(texture);

        if (handle != null && sprite > -2 && itemComposite.overlay) {
            // Only the first sixty-four sheets get a bit. Java masks a long shift count to six
            // bits, so without this guard sheet 64 would set bit 0 and pretend the first sheet was
            // drawn.
            itemSheetsDrawn |= sprite >= 0 && sprite < 64 ? 1L << sprite : 0L;
            final VertexConsumer own = buffers.getBuffer(type);
            if (!itemOverlayTypes.contains(type)) {
                itemOverlayTypes.add(type);
            }
            // Only quads are recorded. Other modes draw straight into the item's own buffer.
            return type.mode() == VertexFormat.Mode.QUADS
                    ? itemOverlay.recording(own, again(type, null), itemComposite, sprite) : own;
        }

        final var variant = handle == null || sprite <= -2 ? null : ModelCompositeTextures.variant(handle, type);

        if (variant != null) {
            hold(buffers, variant, handle, true);
            itemSheetsDrawn |= sprite >= 0 && sprite < 64 ? 1L << sprite : 0L;
            // Moved quads already point into the composite.
            if (itemQuadsMoved) {
                return buffers.getBuffer(variant);
            }
            final var stamp = new ItemComposites.Consumer(buffers.getBuffer(variant), again(variant, handle),
                    itemComposite, handle.region, sprite);
            return RealCameraCompat.catcher(buffers)
                    ? RealCameraCompat.hiding(stamp, type, ModelCompositeTextures.corners(variant)) : stamp;
        }

        // Noted so itemCopyDrawn can forget a copy with textures of its own.
        if (texture != null && recordable(type)) {
            itemOtherDrawn = true;
        }

        return buffers.getBuffer(type);
    }

    private ItemComposites.Again again(RenderType type, ModelCompositeTextures.Handle handle) {
        // No redraw helper for non-quad types or while the camera compat is catching.
        return type.mode() == VertexFormat.Mode.QUADS && !RealCameraCompat.catcher(buffers)
                && !RealCameraCompat.catching()
                ? new ItemComposites.Again(buffers, type, handle) : null;
    }

    /**
     * Creates and publishes an item copy for the current key from the faces' sheets, or refuses the
     * key when the faces cannot be copied.
     */
    private void learnItemCopy(List<ScratchAlphaCache.Mask> masks, ItemTexels.Picture picture,
            ModelBloodMesh.Pattern composed) {
        if (ItemComposites.refused(itemKey) || ItemComposites.get(itemKey) != null) {
            return;
        }

        var sprites = new ItemComposites.Source[masks.size()];
        var sheets = new ResourceLocation[masks.size()];
        ResourceLocation atlas = null;
        boolean able = true, own = false, tinted = false, replaceable = true, quads = true;

        for (int i = 0; i < count && able; i++) {
            final Face face = faces.get(i);
            final TextureAtlasSprite sprite = face.atlasSprite;
            final ResourceLocation texture = face.sourceType == null ? null : texture(face.sourceType);
            // Sprites must all come from one atlas; a texture of its own must not be an atlas.
            able = texture != null && face.animationMask == null
                    && (sprite != null
                    ? !own && texture.equals(sprite.atlasLocation()) && (atlas == null || atlas.equals(texture))
                    : atlas == null && !(Minecraft.getInstance().getTextureManager()
                            .getTexture(texture, null) instanceof TextureAtlas));

            if (!able) {
                break;
            }

            // Each of R, G and B must be at least 240: 0xF0F0F0 counts as white, 0xEFFFFF does
            // not. Alpha is ignored.
            tinted |= !nearlyWhite(face.tint);
            replaceable &= CompositeBodyMaterials.supportsItem(face.sourceType);
            // sourceType is non-null here because the texture was found through it.
            quads &= face.sourceType.mode() == VertexFormat.Mode.QUADS;

            if (sprite != null) {
                atlas = texture;
            } else {
                own = true;
            }

            final int t = masks.indexOf(face.key.mask());
            final ItemComposites.Source source = t < 0 ? null : sprite != null ? ItemComposites.Source.of(sprite)
                    : ItemComposites.Source.whole(face.key.mask());

            // Every face mapping to the same mask slot must agree on the owner and the sheet. The
            // t < 0 test comes first, so source is never null here.
            if (t < 0 || sprites[t] != null && (sprites[t].owner() != source.owner() || !sheets[t].equals(texture))) {
                able = false;
                break;
            }

            sprites[t] = source;
            sheets[t] = texture;
        }

        // Textures of their own may not share a sheet.
        for (int i = 0; i < sheets.length && able && own; i++) {
            for (int o = 0; o < i; o++) {
                if (sheets[i] != null && sheets[i].equals(sheets[o])) {
                    able = false;
                }
            }
        }

        final int[][] base = new int[sprites.length][];

        for (int i = 0; i < sprites.length && able; i++) {
            // An empty slot means no face supplied a source for that mask.
            if (sprites[i] == null) {
                able = false;
                break;
            }
            base[i] = sprites[i].owner() instanceof TextureAtlasSprite sprite
                    ? spritePixels(sprite) : ScratchAlphaCache.fullPixels((ScratchAlphaCache.Mask) sprites[i].owner());

            // Missing whole-mask pixels return without refusing, so a later draw can try again.
            // Missing sprite pixels fail the length check below and refuse the key.
            if (base[i] == null && !(sprites[i].owner() instanceof TextureAtlasSprite)) {
                return; // Not refused, so a later draw tries again.
            }

            // The base pixels must cover the source's full width times height.
            able = base[i] != null && base[i].length >= sprites[i].width() * sprites[i].height();
        }

        if (!able) {
            ItemComposites.refuse(itemKey);
            return;
        }

        // Tinted or unsupported materials are drawn as an overlay, which needs quads and a variant.
        final boolean overlay = tinted || !replaceable;
        if (overlay
                && (!quads || !ModelCompositeTextures
                        .variantSupported(RenderType.entityNoOutline(sheets[0])))) {
            ItemComposites.refuse(itemKey);
            return;
        }

        final ItemComposites.Entry entry = ItemComposites.create(itemKey, picture, sheets, own, overlay, sprites, base);
        if (entry == null) {
            ItemComposites.refuse(itemKey);
            return;
        }

        ItemComposites.publish(entry, composed, drawAlpha, stains, grime, dryAt());
    }

    /**
     * Draws the recorded overlay quads with the composite's variant, then clears the recording.
     */
    private void drawItemOverlay() {
        final ItemComposites.Entry entry = itemComposite;

        // The recording is cleared even when nothing is drawn, so it never carries over to the
        // next item.
        if (!entry.overlay || itemOverlay.empty()) {
            itemOverlay.clear();
            itemOverlayTypes.clear();
            return;
        }

        final var handle = entry.handle();
        final var variant = handle == null ? null
                : ModelCompositeTextures.variant(handle, RenderType.entityNoOutline(entry.sheets[0]));

        if (variant != null) {
            // Ends the batches drawn under the item first, unless the shader mod owns the buffers.
            if (buffers instanceof MultiBufferSource.BufferSource source
                    && !ShaderModBuffers.own(source)) {
                for (var drawn : itemOverlayTypes) {
                    source.endBatch(drawn);
                }
            }

            hold(buffers, variant, handle, true);
            itemOverlay.draw(buffers.getBuffer(variant), entry, handle.region);
        }

        itemOverlay.clear();
        itemOverlayTypes.clear();
    }

    /**
     * Forgets a copy with textures of its own when other textures were drawn and not all of its
     * sheets were.
     */
    private void itemCopyDrawn() {
        final ItemComposites.Entry entry = itemComposite;

        if (entry.own && itemOtherDrawn) {
            final int known = Math.min(64, entry.sprites.length);
            // A mask with one bit per known sheet, e.g. three sheets give 0b111. At 64 the value
            // is -1L, because 1L << 64 is 1L in Java and subtracting one would give zero.
            long all = known == 64 ? -1L : (1L << known) - 1L;
            
            // Entries with more than 64 sheets are judged on their first 64 only.
            if ((itemSheetsDrawn & all) != all)
                ItemComposites.forget(itemKey);
        }
    }

    private static boolean recordable(RenderType type) {
        return (type.mode() == VertexFormat.Mode.QUADS || type.mode() == VertexFormat.Mode.TRIANGLES)
                && (type.format() == DefaultVertexFormat.NEW_ENTITY || type.format() == DefaultVertexFormat.BLOCK)
                && !ScratchRenderType.isOverlay(type);
    }

    private static boolean nearlyWhite(int tint) {
        return (tint >> 16 & 0xFF) >= 240 && (tint >> 8 & 0xFF) >= 240 && (tint & 0xFF) >= 240;
    }

    private static void addMask(List<ScratchAlphaCache.Mask> masks, ScratchAlphaCache.Mask mask) {
        for (var known : masks) {
            if (known == mask) {
                return;
            }
        }
        masks.add(mask);
    }

    /**
     * The picture's texel under each cell's centre, or -1 for cells whose mask is not in the picture.
     */
    static int[] itemTexels(List<ModelBloodPattern.Cell> cells, IntFunction<FaceKey> keys,
            List<ScratchAlphaCache.Mask> masks, ItemTexels.Picture picture) {
        final SkinBlood.Skin skin = picture.skin();
        final int copies = picture.copies();
        final int[] result = new int[cells.size()];
        final double[] center = new double[2];
        // Scratch arrays shared across all cells to avoid per-cell allocation.
        final double[] polygon = new double[16];
        final double[] scratch = new double[16];

        final ModelBloodLayout.CellConsumer each = (index, face, u, v, w, h) -> {
            final FaceKey key = keys.apply(face);
            int texture = -1;

            for (int t = 0; t < masks.size(); t++) {
                if (masks.get(t) == key.mask()) {
                    texture = t;
                    break;
                }
            }

            if (texture < 0) {
                result[index] = -1;
                return;
            }

            // Each mask has `copies` textures in the picture.
            texture = texture * copies + (copies == 1 ? 0 : key.copy() < 0 ? 1 : key.copy());
            // The default sample is the cell's centre. A domain with a centre overrides it.
            double s = (u + 0.5) / w;
            double t = (v + 0.5) / h;

            final ModelTriangleDomain domain = key.domain();
            if (domain != null && domain.center(u, v, w, h, center, polygon, scratch)) {
                s = center[0];
                t = center[1];
            }

            final int width = skin.textureWidth(texture);
            final int height = skin.textureHeight(texture);
            // E.g. an interpolated u of 0.5 on a width of 16 gives x = 8.
            final int x = (int) Math.floor(ModelBloodPattern.interpolate(key.u0(), key.u1(), key.u2(), key.u3(), s, t) * width);
            final int y = (int) Math.floor(ModelBloodPattern.interpolate(key.v0(), key.v1(), key.v2(), key.v3(), s, t) * height);
            result[index] = skin.texel(texture, x, y);
        };

        // Layouts iterate their own cells directly. Other lists are read cell by cell.
        if (cells instanceof ModelBloodLayout layout) {
            layout.forEachCell(each);

        } else {
            for (int i = 0; i < cells.size(); i++) {
                final ModelBloodPattern.Cell cell = cells.get(i);
                each.accept(i, cell.face(), cell.u(), cell.v(), cell.width(), cell.height());
            }
        }

        return result;
    }

}
