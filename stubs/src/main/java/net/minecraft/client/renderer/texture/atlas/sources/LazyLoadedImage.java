// Stand-in for Minecraft 1.21.1 (net.minecraft.client.renderer.texture.atlas.sources.LazyLoadedImage): an image read on first use and closed after its last user releases it.
package net.minecraft.client.renderer.texture.atlas.sources;

import com.mojang.blaze3d.platform.NativeImage;
import java.io.IOException;
import java.io.InputStream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

public class LazyLoadedImage {
    private final ResourceLocation id;
    private final Resource resource;
    private int referenceCount;
    private NativeImage image;

    public LazyLoadedImage(ResourceLocation id, Resource resource, int referenceCount) {
        this.id = id;
        this.resource = resource;
        this.referenceCount = referenceCount;
    }

    public synchronized NativeImage get() throws IOException {
        if (image == null) {
            try (InputStream in = resource.open()) {
                image = NativeImage.read(in);
            }
        }
        return image;
    }

    public synchronized void release() {
        if (--referenceCount <= 0 && image != null) {
            image.close();
            image = null;
        }
    }
}
