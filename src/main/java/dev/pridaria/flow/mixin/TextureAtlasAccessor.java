/*
 * Exposes the atlas's texturesByName map so other code can look up sprites by resource location or
 * list every sprite the atlas holds.
 */
package dev.pridaria.flow.mixin;

import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(TextureAtlas.class)
public interface TextureAtlasAccessor {
    @Accessor("texturesByName") Map<ResourceLocation, TextureAtlasSprite> bloodmarks$sprites();
}
