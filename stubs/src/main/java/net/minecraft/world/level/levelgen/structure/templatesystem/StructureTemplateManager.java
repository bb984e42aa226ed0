// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager): structure templates by id, made in memory or read from data/<ns>/structure/<path>.nbt.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Block;

public class StructureTemplateManager {
    private final Map<ResourceLocation, Optional<StructureTemplate>> structureRepository = new ConcurrentHashMap<>();
    private final ResourceManager resourceManager;
    private final HolderGetter<Block> blockLookup;

    /** The world's generated/ folder, where saved structure files would override the data's; none without a world. */
    private final java.nio.file.Path generatedDir;

    public StructureTemplateManager(ResourceManager resourceManager, HolderGetter<Block> blockLookup) {
        this(resourceManager, blockLookup, null);
    }

    public StructureTemplateManager(ResourceManager resourceManager, HolderGetter<Block> blockLookup, java.nio.file.Path generatedDir) {
        this.resourceManager = resourceManager;
        this.blockLookup = blockLookup;
        this.generatedDir = generatedDir;
    }

    /** {@code generated/<namespace>/structures/<path><extension>}; the path must stay inside that folder. */
    public java.nio.file.Path createAndValidatePathToGeneratedStructure(ResourceLocation location, String extension) {
        if (generatedDir == null) throw new IllegalStateException("No generated structure folder without a world");
        java.nio.file.Path folder = generatedDir.resolve(location.getNamespace()).resolve("structures");
        java.nio.file.Path file = folder.resolve(location.getPath() + extension).normalize();
        if (!file.startsWith(folder)) throw new net.minecraft.ResourceLocationException("Invalid resource path: " + file);
        return file;
    }

    public Optional<StructureTemplate> get(ResourceLocation id) {
        return structureRepository.computeIfAbsent(id, this::load);
    }

    public StructureTemplate getOrCreate(ResourceLocation id) {
        Optional<StructureTemplate> existing = get(id);
        if (existing.isPresent()) return existing.get();
        StructureTemplate created = new StructureTemplate();
        structureRepository.put(id, Optional.of(created));
        return created;
    }

    /**
     * Unlike vanilla, this stub reads only the pack's structure/<path>.nbt resources and never
     * looks in the generated folder first. A read error yields an empty result without logging,
     * and that empty result stays cached for the id.
     */
    private Optional<StructureTemplate> load(ResourceLocation id) {
        if (resourceManager == null) return Optional.empty();
        Optional<Resource> file = resourceManager.getResource(id.withPrefix("structure/").withSuffix(".nbt"));
        if (file.isEmpty()) return Optional.empty();
        try (InputStream in = file.get().open()) {
            StructureTemplate template = new StructureTemplate();
            template.load(blockLookup, NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap()));
            return Optional.of(template);
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
