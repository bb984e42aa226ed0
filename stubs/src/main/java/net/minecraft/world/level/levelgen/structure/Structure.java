// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.structure.Structure): a structure type placed by generation.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.neoforge.common.world.ModifiableStructureInfo;

public abstract class Structure {
    /** The stand-in's structures carry only the biomes they may start in; none are set unless a modifier adds them. */
    private final ModifiableStructureInfo modifiableStructureInfo =
            new ModifiableStructureInfo(new ModifiableStructureInfo.StructureInfo(new StructureSettings(HolderSet.direct(java.util.List.of()))));

    /** A structure inline: its type and settings. The stand-in builds no structure from data, so decoding one fails. */
    public static final com.mojang.serialization.Codec<Structure> DIRECT_CODEC = com.mojang.serialization.Codec.STRING.dispatch(
            structure -> structure.type().name(),
            name -> StructureSettings.CODEC.flatXmap(
                    settings -> com.mojang.serialization.DataResult.<Structure>error(() -> "Inline structure of type " + name + " is not supported"),
                    structure -> com.mojang.serialization.DataResult.success(structure.modifiableStructureInfo().get().structureSettings())));

    public abstract StructureType<?> type();

    /** The feature step the structure is placed in; the stand-in's settings carry none, so the data's default. */
    public net.minecraft.world.level.levelgen.GenerationStep.Decoration step() {
        return net.minecraft.world.level.levelgen.GenerationStep.Decoration.SURFACE_STRUCTURES;
    }

    public HolderSet<Biome> biomes() {
        return modifiableStructureInfo().get().structureSettings().biomes();
    }

    /** Where this structure would start in the chunk; the stand-in's structures lay out no pieces, so none. */
    protected java.util.Optional<StructurePiece> findGenerationPoint(GenerationContext context, net.minecraft.world.level.ChunkPos chunkPos) {
        return java.util.Optional.empty();
    }

    /** The start this structure makes in the chunk, or the invalid start when it finds no point or its biome is not allowed. */
    public StructureStart generate(net.minecraft.core.RegistryAccess registryAccess, net.minecraft.world.level.chunk.ChunkGenerator generator,
            net.minecraft.world.level.biome.BiomeSource biomeSource, net.minecraft.world.level.levelgen.RandomState randomState,
            net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager templates, long seed,
            net.minecraft.world.level.ChunkPos chunkPos, int references, net.minecraft.world.level.LevelHeightAccessor heightAccessor,
            java.util.function.Predicate<net.minecraft.core.Holder<Biome>> validBiome) {
        java.util.Optional<StructurePiece> piece = findGenerationPoint(new GenerationContext(generator, randomState, heightAccessor), chunkPos);
        if (piece.isEmpty()) {
            return StructureStart.INVALID_START;
        }
        net.minecraft.world.level.levelgen.structure.BoundingBox box = piece.get().getBoundingBox();
        int quartX = net.minecraft.core.QuartPos.fromBlock((box.minX() + box.maxX()) / 2);
        int quartY = net.minecraft.core.QuartPos.fromBlock(box.minY());
        int quartZ = net.minecraft.core.QuartPos.fromBlock((box.minZ() + box.maxZ()) / 2);
        if (!validBiome.test(biomeSource.getNoiseBiome(quartX, quartY, quartZ, randomState.sampler()))) {
            return StructureStart.INVALID_START;
        }
        return new StructureStart(this, chunkPos, references, java.util.List.of(piece.get()));
    }

    /** NeoForge: the structure as its modifiers left it. */
    public ModifiableStructureInfo modifiableStructureInfo() {
        return modifiableStructureInfo;
    }

    /** What a structure type sees while it looks for a start: the generator, its noise state and the height range. */
    public record GenerationContext(net.minecraft.world.level.chunk.ChunkGenerator chunkGenerator,
                                    net.minecraft.world.level.levelgen.RandomState randomState,
                                    net.minecraft.world.level.LevelHeightAccessor heightAccessor) {
    }

    public record StructureSettings(HolderSet<Biome> biomes) {
        public static final MapCodec<StructureSettings> CODEC =
                RegistryCodecs.homogeneousList(Registries.BIOME).fieldOf("biomes").xmap(StructureSettings::new, StructureSettings::biomes);
    }
}
