// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.structure.placement.StructurePlacement): where a structure set may start.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/**
 * Holds the locate offset, frequency settings, salt and exclusion zone shared by placements, and
 * leaves the chunk grid to subclasses; getLocatePos moves the chunk's corner at height zero by the
 * offset.
 */
public abstract class StructurePlacement {
    /** {"type": registered placement type id, ...its fields}. */
    public static final Codec<StructurePlacement> CODEC = Codec.lazyInitialized(() -> net.minecraft.core.registries.BuiltInRegistries.STRUCTURE_PLACEMENT
            .byNameCodec().dispatch(StructurePlacement::type, StructurePlacementType::codec));
    private static final Codec<Vec3i> OFFSET_CODEC = Codec.intRange(-16, 16).listOf(3, 3)
            .xmap(list -> new Vec3i(list.get(0), list.get(1), list.get(2)), v -> java.util.List.of(v.getX(), v.getY(), v.getZ()));
    private final Vec3i locateOffset;
    private final FrequencyReductionMethod frequencyReductionMethod;
    private final float frequency;
    private final int salt;
    private final Optional<ExclusionZone> exclusionZone;

    protected StructurePlacement() {
        this(Vec3i.ZERO, FrequencyReductionMethod.DEFAULT, 1.0F, 0, Optional.empty());
    }

    protected StructurePlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod, float frequency, int salt,
            Optional<ExclusionZone> exclusionZone) {
        this.locateOffset = locateOffset;
        this.frequencyReductionMethod = frequencyReductionMethod;
        this.frequency = frequency;
        this.salt = salt;
        this.exclusionZone = exclusionZone;
    }

    /** The five fields every placement codec starts with. */
    protected static <S extends StructurePlacement> RecordCodecBuilder.P5<S, Vec3i, FrequencyReductionMethod, Float, Integer, Optional<ExclusionZone>> placementCodec(
            RecordCodecBuilder.Instance<S> instance) {
        return instance.group(
                OFFSET_CODEC.optionalFieldOf("locate_offset", Vec3i.ZERO).forGetter(StructurePlacement::locateOffset),
                FrequencyReductionMethod.CODEC.optionalFieldOf("frequency_reduction_method", FrequencyReductionMethod.DEFAULT)
                        .forGetter(StructurePlacement::frequencyReductionMethod),
                Codec.floatRange(0.0F, 1.0F).optionalFieldOf("frequency", 1.0F).forGetter(StructurePlacement::frequency),
                Codec.intRange(0, Integer.MAX_VALUE).fieldOf("salt").forGetter(StructurePlacement::salt),
                ExclusionZone.CODEC.optionalFieldOf("exclusion_zone").forGetter(StructurePlacement::exclusionZone));
    }

    protected Vec3i locateOffset() {
        return locateOffset;
    }

    protected FrequencyReductionMethod frequencyReductionMethod() {
        return frequencyReductionMethod;
    }

    protected float frequency() {
        return frequency;
    }

    protected int salt() {
        return salt;
    }

    protected Optional<ExclusionZone> exclusionZone() {
        return exclusionZone;
    }

    /**
     * The placement's own grid, then the frequency roll. Exclusion zones are carried but not tested: the stand-in's
     * structure sets hold no placement, so no other set can be found near a chunk.
     */
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        return isPlacementChunk(state, chunkX, chunkZ) && applyAdditionalChunkRestrictions(chunkX, chunkZ, state.getLevelSeed());
    }

    /** The frequency roll; a frequency of 1 always passes. */
    public boolean applyAdditionalChunkRestrictions(int chunkX, int chunkZ, long levelSeed) {
        return frequency >= 1.0F || frequencyReductionMethod.shouldGenerate(levelSeed, salt, chunkX, chunkZ, frequency);
    }

    protected abstract boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ);

    public BlockPos getLocatePos(ChunkPos chunkPos) {
        return new BlockPos(chunkPos.getMinBlockX(), 0, chunkPos.getMinBlockZ()).offset(locateOffset);
    }

    public abstract StructurePlacementType<?> type();

    public enum FrequencyReductionMethod {
        DEFAULT,
        LEGACY_TYPE_1,
        LEGACY_TYPE_2,
        LEGACY_TYPE_3;

        public static final Codec<FrequencyReductionMethod> CODEC = Codec.STRING.comapFlatMap(name -> {
            for (FrequencyReductionMethod method : values()) {
                if (method.name().toLowerCase(java.util.Locale.ROOT).equals(name)) {
                    return DataResult.success(method);
                }
            }
            return DataResult.error(() -> "Unknown frequency reduction method: " + name);
        }, method -> method.name().toLowerCase(java.util.Locale.ROOT));

        /** A roll seeded by the world seed, salt, chunk and method, kept below the frequency. */
        public boolean shouldGenerate(long seed, int salt, int chunkX, int chunkZ, float frequency) {
            // All four methods share one java.util.Random seeded from an XOR mix that differs only
            // by the method's ordinal; in Minecraft each method rolls in its own way, so results
            // here do not match the game's.
            long mixed = seed ^ ((long) salt << 32) ^ (chunkX * 0x9E3779B97F4A7C15L) ^ (chunkZ * 0xC2B2AE3D27D4EB4FL) ^ ordinal();
            return new java.util.Random(mixed).nextFloat() < frequency;
        }
    }

    public record ExclusionZone(Holder<StructureSet> otherSet, int chunkCount) {
        public static final Codec<ExclusionZone> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                net.minecraft.resources.RegistryFileCodec.create(net.minecraft.core.registries.Registries.STRUCTURE_SET, Codec.STRING.<StructureSet>comapFlatMap(
                        text -> DataResult.error(() -> "An inline structure set is not read here; name it by id"), set -> ""))
                        .fieldOf("other_set").forGetter(ExclusionZone::otherSet),
                Codec.intRange(1, 16).fieldOf("chunk_count").forGetter(ExclusionZone::chunkCount)
        ).apply(instance, ExclusionZone::new));
    }
}
