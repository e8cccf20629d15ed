// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.minecraft.client.renderer.texture;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.server.packs.resources.ResourceManager;

/** A skin texture read from its cached file (the game downloads the file first when it is missing). */
public class HttpTexture extends AbstractTexture {
    private final File file;

    public HttpTexture(File file) {
        this.file = file;
    }

    @Override
    public void load(ResourceManager manager) throws IOException {
        if (file == null || !file.isFile()) return;
        try (InputStream in = Files.newInputStream(file.toPath())) {
            upload(NativeImage.read(in));
        }
    }

    private void upload(NativeImage image) {
        image.upload(0, 0, 0, 0, 0, image.getWidth(), image.getHeight(), false, false, false, true);
    }
}
