/*
 * Random-spread structure placement that accepts a chunk only when the inherited random-spread
 * test passes, the locate position does not conflict with a city reservation, and an optional
 * foundation terrain filter allows it. CODEC decodes the standard placement fields together with
 * an AdditionalSettings record, hands both to create, and then validate requires spacing to exceed
 * separation. The constructor checks radius and clearance ranges and rejects a null structure id
 * or filter. The structure id, radius and clearance stored at construction are passed to
 * CityReservationIndex on each chunk test.
 */
package de.quavero.settlements.runtime.worldgen.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.runtime.registry.RuntimeWorldgenRegistries;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

public final class CityAwareRandomSpreadStructurePlacement extends RandomSpreadStructurePlacement implements CityReservationAwarePlacement {
/**
 * Inclusive upper bounds checked by the constructor; the codec limits these fields to the same
 * 0..4096.
 */
public static final int MAX_HORIZONTAL_RADIUS_BLOCKS = 4096;
public static final int MAX_CLEARANCE_BLOCKS = 4096;
    /**
     * Decodes the fields beyond the base placement: spacing and separation are limited to 0..4096,
     * spread_type defaults to LINEAR when absent, and a missing foundation_terrain_filter decodes
     * to Optional.empty.
     */
    private static final MapCodec<AdditionalSettings> ADDITIONAL_SETTINGS_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.intRange(0, 4096).fieldOf("spacing").forGetter(AdditionalSettings::spacing),
            Codec.intRange(0, 4096).fieldOf("separation").forGetter(AdditionalSettings::separation),
            RandomSpreadType.CODEC.optionalFieldOf("spread_type", RandomSpreadType.LINEAR).forGetter(AdditionalSettings::spreadType),
            ResourceLocation.CODEC.fieldOf("structure_id").forGetter(AdditionalSettings::structureId),
            Codec.intRange(0, 4096).fieldOf("horizontal_radius_blocks").forGetter(AdditionalSettings::horizontalRadiusBlocks),
            Codec.intRange(0, 4096).fieldOf("clearance_blocks").forGetter(AdditionalSettings::clearanceBlocks),
            FoundationTerrainFilter.CODEC.optionalFieldOf("foundation_terrain_filter").forGetter(AdditionalSettings::foundationTerrainFilter)
    ).apply(instance, AdditionalSettings::new));
    /**
     * Encoding rebuilds AdditionalSettings from the getters; decoding builds through create and
     * then validate, so a pair such as spacing 8 with separation 8 is rejected as an error result.
     */
    public static final MapCodec<CityAwareRandomSpreadStructurePlacement> CODEC = RecordCodecBuilder.<CityAwareRandomSpreadStructurePlacement>mapCodec(instance ->
            placementCodec(instance).and(ADDITIONAL_SETTINGS_CODEC.forGetter(placement -> new AdditionalSettings(
                    placement.spacing(), placement.separation(), placement.spreadType(), placement.structureId(),
                    placement.horizontalRadiusBlocks(), placement.clearanceBlocks(), placement.foundationTerrainFilter()
            )))
                    .apply(instance, CityAwareRandomSpreadStructurePlacement::create))
            .validate(CityAwareRandomSpreadStructurePlacement::validate);

    private final ResourceLocation structureId;
    private final int horizontalRadiusBlocks;
    private final int clearanceBlocks;
    private final Optional<FoundationTerrainFilter> foundationTerrainFilter;

    /**
     * Spreads the decoded settings over the full constructor, so decoded placements pass through
     * the same range and null checks as directly built ones.
     */
    private static CityAwareRandomSpreadStructurePlacement create(
            Vec3i locateOffset,
            StructurePlacement.FrequencyReductionMethod frequencyReductionMethod,
            float frequency,
            int salt,
            Optional<StructurePlacement.ExclusionZone> exclusionZone,
            AdditionalSettings settings
    ) {
        return new CityAwareRandomSpreadStructurePlacement(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone,
                settings.spacing(), settings.separation(), settings.spreadType(), settings.structureId(),
                settings.horizontalRadiusBlocks(), settings.clearanceBlocks(), settings.foundationTerrainFilter());
    }

    private static DataResult<CityAwareRandomSpreadStructurePlacement> validate(CityAwareRandomSpreadStructurePlacement placement) {
        // Spacing equal to separation also fails; for example spacing 12 with separation 4
        // succeeds.
        return placement.spacing() <= placement.separation()
                ? DataResult.error(() -> "Spacing has to be larger than separation")
                : DataResult.success(placement);
    }

    public CityAwareRandomSpreadStructurePlacement(
            Vec3i locateOffset,
            StructurePlacement.FrequencyReductionMethod frequencyReductionMethod,
            float frequency,
            int salt,
            Optional<StructurePlacement.ExclusionZone> exclusionZone,
            int spacing,
            int separation,
            RandomSpreadType spreadType,
            ResourceLocation structureId,
            int horizontalRadiusBlocks,
            int clearanceBlocks,
            Optional<FoundationTerrainFilter> foundationTerrainFilter
    ) {
        // The base class receives the standard random-spread fields, including locateOffset, which
        // getLocatePos uses later.
        super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone, spacing, separation, spreadType);
        this.structureId = Objects.requireNonNull(structureId, "structureId");
        // Both ends are accepted: 0 and 4096 pass, 4097 or -1 throws.
        if (horizontalRadiusBlocks < 0 || horizontalRadiusBlocks > MAX_HORIZONTAL_RADIUS_BLOCKS) {
            throw new IllegalArgumentException("horizontal radius outside supported range");
        }
        if (clearanceBlocks < 0 || clearanceBlocks > MAX_CLEARANCE_BLOCKS) {
            throw new IllegalArgumentException("clearance outside supported range");
        }
        this.horizontalRadiusBlocks = horizontalRadiusBlocks;
        this.clearanceBlocks = clearanceBlocks;
        // A missing filter must be Optional.empty rather than null; the shorter constructor passes
        // Optional.empty.
        this.foundationTerrainFilter = Objects.requireNonNull(foundationTerrainFilter, "foundationTerrainFilter");
    }

    /**
     * For placements without a foundation filter; it applies the same range and null checks
     * through the full constructor.
     */
    public CityAwareRandomSpreadStructurePlacement(
            Vec3i locateOffset,
            StructurePlacement.FrequencyReductionMethod frequencyReductionMethod,
            float frequency,
            int salt,
            Optional<StructurePlacement.ExclusionZone> exclusionZone,
            int spacing,
            int separation,
            RandomSpreadType spreadType,
            ResourceLocation structureId,
            int horizontalRadiusBlocks,
            int clearanceBlocks
    ) {
        this(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone, spacing, separation,
                spreadType, structureId, horizontalRadiusBlocks, clearanceBlocks, Optional.empty());
    }

    public ResourceLocation structureId() {
        return structureId;
    }

    public int horizontalRadiusBlocks() {
        return horizontalRadiusBlocks;
    }

    public int clearanceBlocks() {
        return clearanceBlocks;
    }

    public Optional<FoundationTerrainFilter> foundationTerrainFilter() {
        return foundationTerrainFilter;
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int x, int z) {
        // Keeps the inherited grid test unchanged.
        return super.isPlacementChunk(state, x, z);
    }

    /**
     * The inherited test runs first, so the reservation lookup and the filter run only for chunks
     * it already accepts; the filter runs last and only when one is configured.
     */
    @Override
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int x, int z) {
        if (!super.isStructureChunk(state, x, z)) {
            return false;
        }
        // The conflict is tested at the locate position, the chunk's origin block shifted by
        // locateOffset, not at the chunk corner.
        BlockPos locatePos = this.getLocatePos(new ChunkPos(x, z));
        // A conflict rejects the chunk outright, so the terrain filter is never consulted for it.
        if (CityReservationIndex.conflicts(state, this.structureId, locatePos.getX(), locatePos.getZ(),
                this.horizontalRadiusBlocks, this.clearanceBlocks)) {
            return false;
        }
        if (this.foundationTerrainFilter.isEmpty()) {
            return true;
        }
        // The rotation given to the filter depends only on the level seed and the chunk
        // coordinates.
        Rotation rotation = FoundationTerrainFilter.rotationFor(state.getLevelSeed(), x, z);
        return FoundationTerrainFilterIndex.allows(state, this.structureId, x, z, rotation,
                this.foundationTerrainFilter.orElseThrow());
    }

    @Override
    public StructurePlacementType<?> type() {
        // The registered type tied to this placement, read from RuntimeWorldgenRegistries.
        return RuntimeWorldgenRegistries.CITY_AWARE_RANDOM_SPREAD.get();
    }

    /**
     * Carries the decoded non-base fields from ADDITIONAL_SETTINGS_CODEC into create; for encoding
     * it is rebuilt from the placement's getters.
     */
    private record AdditionalSettings(
            int spacing,
            int separation,
            RandomSpreadType spreadType,
            ResourceLocation structureId,
            int horizontalRadiusBlocks,
            int clearanceBlocks,
            Optional<FoundationTerrainFilter> foundationTerrainFilter
    ) {
    }
}
