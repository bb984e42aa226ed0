// Stand-in for Minecraft 1.21.1 (net.minecraft.client.renderer.texture.TextureAtlas): an atlas stitched from its sprite sources (the host's own, then those of every pack's atlases/<name>.json, decoded by their registered types); its sprites lie in rows of one sheet (nothing is uploaded).
package net.minecraft.client.renderer.texture;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.texture.atlas.SpriteResourceLoader;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceType;
import net.minecraft.client.renderer.texture.atlas.sources.DirectoryLister;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import org.slf4j.Logger;

public class TextureAtlas {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    private static final int SHEET_WIDTH = 1024;
    /** Reads a texture as a sprite of the image's size (the stand-in keeps no animation frames). */
    private static final SpriteResourceLoader LOADER = (id, resource) -> {
        try (InputStream in = resource.open(); NativeImage image = NativeImage.read(in)) {
            return new SpriteContents(id, image.getWidth(), image.getHeight());
        } catch (Exception e) {
            LOGGER.error("Using missing texture, unable to load {}: {}", id, e.toString());
            return null;
        }
    };

    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new LinkedHashMap<>();
    private TextureAtlasSprite missing;

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    public ResourceLocation location() {
        return location;
    }

    /**
     * Runs the atlas's sources over the resources and lays their sprites out: the host's own source for the block atlas (every
     * texture under textures/block/), then the sources of each pack's atlases/<name>.json in pack order; a later sprite of an id
     * replaces an earlier one.
     */
    public void stitch(ResourceManager resources, Map<ResourceLocation, SpriteSourceType> types) {
        Map<ResourceLocation, SpriteSource.SpriteSupplier> suppliers = new LinkedHashMap<>();
        SpriteSource.Output output = (id, supplier) -> {
            SpriteSource.SpriteSupplier old = suppliers.put(id, supplier);
            if (old != null) old.discard();
        };
        List<SpriteSource> sources = new ArrayList<>();
        if (location.equals(LOCATION_BLOCKS)) sources.add(new DirectoryLister("block", "block/"));
        String name = location.getPath().substring("textures/atlas/".length(), location.getPath().length() - ".png".length());
        for (Resource file : resources.getResourceStack(location.withPath("atlases/" + name + ".json"))) {
            try (Reader reader = file.openAsReader()) {
                for (var element : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("sources")) {
                    JsonObject source = element.getAsJsonObject().deepCopy();
                    ResourceLocation type = ResourceLocation.parse(source.remove("type").getAsString());
                    SpriteSourceType decoder = type.equals(ResourceLocation.withDefaultNamespace("directory")) ? DirectoryLister.TYPE : types.get(type);
                    if (decoder == null) throw new IllegalArgumentException("Unknown sprite source type " + type);
                    sources.add(decoder.codec().codec().parse(JsonOps.INSTANCE, source).getOrThrow());
                }
            } catch (Exception e) {
                LOGGER.error("Failed to parse atlas definition {} in pack {}: {}", name, file.sourcePackId(), e.toString());
            }
        }
        sources.forEach(source -> source.run(resources, output));
        List<SpriteContents> contents = new ArrayList<>();
        contents.add(new SpriteContents(MissingTextureAtlasSprite.getLocation(), 16, 16));
        suppliers.values().forEach(supplier -> {
            SpriteContents sprite = supplier.apply(LOADER);
            if (sprite != null) contents.add(sprite);
        });
        // Rows of the sheet's width, each as high as its highest sprite.
        int[] x = new int[contents.size()], y = new int[contents.size()];
        int rowX = 0, rowY = 0, rowHeight = 0;
        for (int i = 0; i < contents.size(); i++) {
            SpriteContents sprite = contents.get(i);
            if (rowX + sprite.width() > SHEET_WIDTH) {
                rowY += rowHeight;
                rowX = 0;
                rowHeight = 0;
            }
            x[i] = rowX;
            y[i] = rowY;
            rowX += sprite.width();
            rowHeight = Math.max(rowHeight, sprite.height());
        }
        int height = rowY + rowHeight;
        sprites.clear();
        for (int i = 0; i < contents.size(); i++) {
            sprites.put(contents.get(i).name(), new TextureAtlasSprite(location, contents.get(i), SHEET_WIDTH, height, x[i], y[i]));
        }
        missing = sprites.get(MissingTextureAtlasSprite.getLocation());
        LOGGER.info("Created: {}x{}x0 {}-atlas", SHEET_WIDTH, height, location);
    }

    /** The sprite of the name, or the missing sprite. */
    public TextureAtlasSprite getSprite(ResourceLocation name) {
        return sprites.getOrDefault(name, missing);
    }
}
