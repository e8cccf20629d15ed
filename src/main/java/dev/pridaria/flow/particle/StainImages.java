/*
 * Caches each sprite's original pixels as a SurfaceRaster image. Smooth and sharp sampling have
 * separate caches keyed by object identity, so one sprite can be held once per mode. The first
 * call to of for a sprite and mode decodes its pixels, and later calls return the stored image.
 * clear empties both caches, after which the next request decodes again.
 */
package dev.pridaria.flow.particle;

import com.mojang.blaze3d.platform.NativeImage;

import dev.pridaria.flow.geometry.SurfaceRaster;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** A sprite's pixels, decoded once per sprite and sampling mode. */
final class StainImages {
	private static final Map<TextureAtlasSprite, SurfaceRaster.Image> SMOOTH =
			new IdentityHashMap<>();
	private static final Map<TextureAtlasSprite, SurfaceRaster.Image> SHARP =
			new IdentityHashMap<>();

	private StainImages() {}

	static SurfaceRaster.Image of(TextureAtlasSprite sprite, boolean smooth) {
		SurfaceRaster.Image known = (smooth ? SMOOTH : SHARP).get(sprite);
		if (known != null) return known;
		SpriteContents contents = sprite.contents();
		int width = contents.width();
		int height = contents.height();
		NativeImage picture = contents.getOriginalImage();
		int[] pixels = new int[width * height];
		for (int v = 0; v < height; v++) {
			for (int u = 0; u < width; u++) {
				// Pixels are stored row by row: (u, v) sits at v * width + u, so on a 16-wide
				// sprite (3, 2) lands at index 35.
				pixels[v * width + u] = picture.getPixelRGBA(u, v);
			}
		}
		SurfaceRaster.Image image = new SurfaceRaster.Image(pixels, width, height, smooth);
		(smooth ? SMOOTH : SHARP).put(sprite, image);
		return image;
	}

	static void clear() {
		SMOOTH.clear();
		SHARP.clear();
	}
}
