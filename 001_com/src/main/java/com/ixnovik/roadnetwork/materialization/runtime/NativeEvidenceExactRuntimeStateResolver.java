/*
 * Decides, for one chunk's prepared block writes, whether the block currently recorded in verified
 * native evidence may be overwritten, and which exact runtime state a resolved material maps to.
 * The constructor cross-checks the evidence, the reopened purpose demand and the ownership result
 * so that all three cover the same set of cell addresses, then keeps immutable address-keyed maps.
 * knownSource walks a fixed priority chain of specialised write handlers before a generic fact
 * check, and replacement rebuilds the material's state and compares its shape. Parsing, registry
 * lookup or runtime failures give an empty list, an empty Optional or false.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.AuthorizedChunkWork;
import com.ixnovik.roadnetwork.materialization.ConstructionEndAssetPalette;
import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.MaterialVariant;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.materialization.ResolvedMaterial;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.structure.physical.evidence.CompleteNativeEvidenceDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceCellFacts;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePurpose;
import com.ixnovik.roadnetwork.structure.physical.evidence.ReopenedNativeCurrentChunkDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.runtime.ScopedVerifiedNativeChunkEvidence;
import com.ixnovik.roadnetwork.surface.RoadSurfaceBlocks;

import de.calsator.world.port211.Port211;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Each instance is bound to one evidence scope, chunk, work package and authorization. Every
 * public entry point calls requireScope first, so a resolver must not be used once that scope
 * stops being active or revalidated. Each answer holds at most one exact state.
 */
final class NativeEvidenceExactRuntimeStateResolver
        implements AuthorizedCurrentChunkPatchAdapter.ExactRuntimeStateResolver {
    /**
     * Block ids never offered as replaceable sources, even when their facts would otherwise pass;
     * checked by the generic source path, the ordinary-write obstacle path and the dry
     * under-bridge test.
     */
    private static final Set<String> NON_REPLACEABLE_SOURCE_IDS = Set.of(
            "minecraft:bedrock", "minecraft:barrier", "minecraft:reinforced_deepslate",
            "minecraft:end_portal_frame", "minecraft:structure_block", "minecraft:jigsaw",
            "minecraft:command_block", "minecraft:chain_command_block",
            "minecraft:repeating_command_block");
    /**
     * Single-block plants accepted as dry vegetation. Membership alone is not enough:
     * replaceableDryVegetation and harmlessRetainedDryVegetation also require no block-state
     * properties and an empty collision shape.
     */
    private static final Set<String> SINGLE_BLOCK_DRY_VEGETATION = Set.of(
            "minecraft:short_grass", "minecraft:fern", "minecraft:dead_bush",
            "minecraft:bush", "minecraft:dandelion", "minecraft:poppy",
            "minecraft:blue_orchid", "minecraft:allium", "minecraft:azure_bluet",
            "minecraft:red_tulip", "minecraft:orange_tulip", "minecraft:white_tulip",
            "minecraft:pink_tulip", "minecraft:oxeye_daisy", "minecraft:cornflower",
            "minecraft:lily_of_the_valley", "minecraft:brown_mushroom",
            "minecraft:red_mushroom");
    /**
     * Water plants that harmlessAquaticFloraUnderBridge accepts, and only when the rebuilt runtime
     * state also carries a water or flowing-water fluid and has no collision.
     */
    private static final Set<String> NON_COLLIDING_VANILLA_WATER_PLANTS = Set.of(
            "minecraft:seagrass", "minecraft:tall_seagrass", "minecraft:kelp",
            "minecraft:kelp_plant");
    /**
     * Extra exclusions used only by harmlessDryNoncollidingVanillaUnderBridge, on top of
     * NON_REPLACEABLE_SOURCE_IDS.
     */
    private static final Set<String> UNSAFE_UNWRITTEN_UNDERDECK_IDS = Set.of(
            "minecraft:end_portal", "minecraft:nether_portal", "minecraft:structure_void");

    private final ScopedVerifiedNativeChunkEvidence evidence;
    private final String dimension;
    private final ChunkKey chunk;
    /**
     * Observed cells keyed by position. The constructor guarantees exactly evidence.cellCount()
     * distinct entries, all in this chunk and dimension.
     */
    private final Map<Address, PhysicalEvidenceObservation> observations;
    private final CurrentChunkOwnershipEvidenceGate.Result ownership;
    private final PreparedChunkWorkPackage work;
    private final AuthorizedChunkWork authorization;
    /**
     * Ownership cells keyed by the same addresses as observations. sourceCandidate needs an entry
     * to be present and world-write authorized before any source is offered.
     */
    private final Map<Address, CurrentChunkOwnershipEvidenceGate.Cell> protectionCells;
    /**
     * Demanded purposes per observed address; its key set equals that of observations.
     */
    private final Map<Address, List<PhysicalEvidencePurpose>> purposesByAddress;
    /**
     * Positions of foundation writes taken from the work package. Membership alone does not enable
     * the foundation path; sourceCandidate also checks phase, role and purposes.
     */
    private final Set<BlockPos> constructionFoundationWrites;
    private final Set<BlockPos> constructionPropWrites;
    /**
     * Positions where a full-block road subgrade support write may consult the dry falling and
     * water source handlers.
     */
    private final Set<BlockPos> roadSubgradeSupportWrites;
    /**
     * Positions taken from the authorization rather than the work package, where the rooty gravel
     * footpath handler is consulted.
     */
    private final Set<BlockPos> rootyFootpathWrites;
    /**
     * Source states for tall fern cells, computed once in the constructor and returned as they
     * stand when the purpose checks in sourceCandidate allow.
     */
    private final Map<BlockPos, AuthorizedCurrentChunkPatchAdapter.ExactState> boundTallFernSources;

    /**
     * Validation runs in a fixed order and throws on the first failure: null checks, scope, demand
     * binding, ownership binding, then cell-level consistency. The ownership result must be issued
     * for exactly these evidence, work and authorization objects and must also be productively
     * issued.
     */
    NativeEvidenceExactRuntimeStateResolver(ScopedVerifiedNativeChunkEvidence evidence,
            CurrentChunkOwnershipEvidenceGate.Result ownership,
            PreparedChunkWorkPackage work,
            AuthorizedChunkWork authorization,
            ReopenedNativeCurrentChunkDemand reopenedDemand) {
        this.evidence = Objects.requireNonNull(evidence, "evidence");
        this.ownership = Objects.requireNonNull(ownership, "ownership");
        this.work = Objects.requireNonNull(work, "work");
        this.authorization = Objects.requireNonNull(authorization, "authorization");
        // The scope check runs before any evidence contents are read, so inactive or unrevalidated
        // evidence is rejected at once.
        requireScope();
        Objects.requireNonNull(reopenedDemand, "reopenedDemand");
        if (!evidence.issuedFor(reopenedDemand)) {
            throw new IllegalArgumentException("MISBOUND_NATIVE_PURPOSE_DEMAND");
        }
        if (!ownership.issuedFor(evidence, work, authorization)
                || !ownership.productivelyIssued()) {
            throw new IllegalArgumentException("UNAUTHENTICATED_NATIVE_PROTECTION_EVIDENCE");
        }
        // Dimension and chunk come from the evidence; every observation below must match both.
        dimension = evidence.dimension();
        chunk = evidence.chunk();
        List<PhysicalEvidenceObservation> cells = evidence.observations();
        int expectedCells = evidence.cellCount();
        // The declared cell count must lie between 1 and 4,096 and equal the observation list
        // size. An empty list is rejected here rather than producing a resolver with no cells.
        if (expectedCells < 1 || expectedCells > 4_096 || cells.size() != expectedCells) {
            throw new IllegalArgumentException("INVALID_NATIVE_SOURCE_EVIDENCE_COUNT");
        }
        Map<Address, PhysicalEvidenceObservation> map = new HashMap<>(expectedCells);
        // Each cell must be non-null, in the evidence's dimension and chunk, and at a position not
        // seen before. putIfAbsent returns the earlier cell for a repeated address, which counts
        // as ambiguous.
        for (PhysicalEvidenceObservation cell : cells) {
            if (cell == null || !dimension.equals(cell.dimension())
                    || !chunk.equals(cell.chunk())
                    || map.putIfAbsent(new Address(cell.x(), cell.y(), cell.z()), cell) != null) {
                throw new IllegalArgumentException("AMBIGUOUS_NATIVE_SOURCE_EVIDENCE");
            }
        }
        // With duplicates already rejected, this confirms that the number of distinct addresses
        // equals the declared count.
        if (map.size() != expectedCells) {
            throw new IllegalArgumentException("INCOMPLETE_NATIVE_SOURCE_EVIDENCE");
        }
        // Map.copyOf gives an unmodifiable map, so the observation lookups cannot be altered after
        // construction.
        observations = Map.copyOf(map);
        Map<Address, List<PhysicalEvidencePurpose>> purposes =
                new HashMap<>(expectedCells);
        // Each demanded cell may appear once; a second entry for the same address throws rather
        // than merging the purpose lists.
        for (CompleteNativeEvidenceDemand.Cell cell : reopenedDemand.cells()) {
            if (purposes.putIfAbsent(new Address(cell.x(), cell.y(), cell.z()),
                    cell.purposes()) != null) {
                throw new IllegalArgumentException("AMBIGUOUS_NATIVE_PURPOSE_DEMAND");
            }
        }
        // The demand must cover exactly the observed addresses, no more and no fewer, so every
        // observation has a purpose list and every purpose list has an observation.
        if (!purposes.keySet().equals(map.keySet())) {
            throw new IllegalArgumentException("INCOMPLETE_NATIVE_PURPOSE_DEMAND");
        }
        purposesByAddress = Map.copyOf(purposes);
        // These position sets act as filters in sourceCandidate. They only narrow which
        // specialised handlers run; each handler still checks the observation and purposes itself.
        constructionFoundationWrites =
                NativeConstructionVegetationWrite.boundFoundationWrites(work);
        constructionPropWrites =
                NativeConstructionVegetationWrite.boundPropWrites(work);
        roadSubgradeSupportWrites =
                NativeRoadSubgradeFallingWrite.boundSupportWrites(work);
        rootyFootpathWrites =
                NativeRootyGravelFootpathWrite.boundPositions(authorization);
        // A BlockPos-keyed copy of the purposes for the tall fern helper. Plain put is enough
        // because duplicate addresses were already rejected above.
        Map<BlockPos, List<PhysicalEvidencePurpose>> purposesByBlock =
                new HashMap<>(expectedCells);
        for (CompleteNativeEvidenceDemand.Cell cell : reopenedDemand.cells()) {
            purposesByBlock.put(new BlockPos(cell.x(), cell.y(), cell.z()), cell.purposes());
        }
        // Tall fern sources depend on the prop write set, so constructionPropWrites must be
        // assigned before this call.
        boundTallFernSources = NativeBoundTallFernWrite.boundSources(
                work.slice().writes(), cells, purposesByBlock, constructionPropWrites);
        Map<Address, CurrentChunkOwnershipEvidenceGate.Cell> owners =
                new HashMap<>(ownership.cells().size());
        // Ownership cells follow the same uniqueness rule as observations and demand cells.
        for (CurrentChunkOwnershipEvidenceGate.Cell owner : ownership.cells()) {
            if (owners.putIfAbsent(new Address(owner.x(), owner.y(), owner.z()), owner) != null) {
                throw new IllegalArgumentException("AMBIGUOUS_NATIVE_PROTECTION_EVIDENCE");
            }
        }
        // Like the demand, ownership must cover exactly the observed addresses. A gap or an extra
        // cell means the protection evidence describes a different cell set.
        if (!owners.keySet().equals(map.keySet())) {
            throw new IllegalArgumentException("MISBOUND_NATIVE_PROTECTION_EVIDENCE");
        }
        protectionCells = Map.copyOf(owners);
    }

    /**
     * Returns a one-element list when the block currently at the write position may be replaced,
     * and an empty list otherwise. A write whose x and z fall in another chunk gets an empty list
     * without any lookup. For an in-chunk address with no observation or owner entry, null is
     * passed on, which also yields an empty list.
     */
    @Override
    public List<AuthorizedCurrentChunkPatchAdapter.ExactState> knownSource(PreparedBlockWrite write) {
        requireScope();
        Objects.requireNonNull(write, "write");
        if (!chunk.equals(ChunkKey.containing(write.x(), write.z()))) {
            return List.of();
        }
        return sourceCandidate(
                write,
                observations.get(new Address(write.x(), write.y(), write.z())),
                protectionCells.get(new Address(write.x(), write.y(), write.z())))
                .map(List::of)
                .orElseGet(List::of);
    }

    /**
     * Builds a diagnostic string for a write whose source was rejected, listing the observed
     * state, purposes, ownership flags and cell facts. It reads the same maps as knownSource but
     * does not check the chunk; a position with neither entry yields
     * missingOwner=true,missingObservation=true.
     */
    String sourceFailureDetail(PreparedBlockWrite write) {
        requireScope();
        Address address = new Address(write.x(), write.y(), write.z());
        CurrentChunkOwnershipEvidenceGate.Cell owner = protectionCells.get(address);
        PhysicalEvidenceObservation observation = observations.get(address);
        if (owner == null || observation == null) {
            return "missingOwner=" + (owner == null) + ",missingObservation="
                    + (observation == null);
        }
        PhysicalEvidenceCellFacts facts = observation.facts();
        return "state=" + observation.exactState().blockState()
                + ",purposes=" + purposesByAddress.getOrDefault(
                address, List.of())
                + ",city=" + owner.citiesOwnership()
                + ",protection=" + owner.protection()
                + ",foreign=" + owner.foreignOverlap()
                + ",substrate=" + facts.substrate()
                + ",collision=" + facts.collision()
                + ",fluid=" + facts.fluid()
                + ",blockEntity=" + facts.blockEntity()
                + ",factsProtection=" + facts.protection()
                + ",factsForeign=" + facts.foreignStructure();
    }

    /**
     * Maps a resolved material to its exact runtime state. The material must carry all three
     * verification flags. The id and properties are then rebuilt through lookupExact, and the
     * result must pass safeReplacement, which checks id, properties and a shape fitting the
     * material's role and variant.
     */
    @Override
    public List<AuthorizedCurrentChunkPatchAdapter.ExactState> replacement(ResolvedMaterial material) {
        requireScope();
        Objects.requireNonNull(material, "material");
        if (!material.registryVerified()
                || !material.propertiesVerified()
                || !material.shapeVerified()) {
            return List.of();
        }
        return lookupExact(material.blockId(), material.properties())
                .filter(candidate -> safeReplacement(material, candidate))
                .map(List::of)
                .orElseGet(List::of);
    }

    /**
     * Guards every entry point. The evidence scope must be active, authenticated as native source
     * and revalidated at use time; otherwise IllegalStateException is thrown instead of an empty
     * answer.
     */
    private void requireScope() {
        if (!evidence.active() || !evidence.nativeSourceAuthenticated()
                || !evidence.useTimeRevalidated()) {
            throw new IllegalStateException("NATIVE_SOURCE_SCOPE_NOT_ACTIVE");
        }
    }

    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> sourceCandidate(
            PhysicalEvidenceObservation ignored) {
        return Optional.empty();
    }

    /**
     * Tries the specialised handlers in a fixed order and returns the first non-empty result, so
     * an earlier handler wins when several would accept the same cell. Only when none matches does
     * the generic fact check run. Every handler gets the same observation and purposes, and the
     * bound position sets limit which handlers are consulted.
     */
    private Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> sourceCandidate(
            PreparedBlockWrite write,
            PhysicalEvidenceObservation observation,
            CurrentChunkOwnershipEvidenceGate.Cell protection) {
        if (observation == null) {
            return Optional.empty();
        }
        // Ownership is rechecked against the bound objects on every call. A cell without an owner
        // entry is never a source.
        if (!ownership.issuedFor(evidence, work, authorization) || protection == null) {
            return Optional.empty();
        }
        if (!protection.worldWriteAuthorized()) {
            return Optional.empty();
        }
        // An address without demanded purposes defaults to an empty list. The generic check then
        // skips the vegetation branch and treats the cell as neither pier nor underdeck.
        List<PhysicalEvidencePurpose> purposes = purposesByAddress.getOrDefault(
                new Address(write.x(), write.y(), write.z()), List.of());
        // The subgrade handlers run only at bound support positions and only for full-block
        // support writes. The dry falling source is tried before the water source.
        if (roadSubgradeSupportWrites.contains(
                new BlockPos(write.x(), write.y(), write.z()))
                && NativeRoadSubgradeFallingWrite.isFullBlockSupport(write)) {
            Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> roadSubgrade =
                    NativeRoadSubgradeFallingWrite.exactDrySource(observation, purposes);
            if (roadSubgrade.isPresent()) {
                return roadSubgrade;
            }
            Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> roadWater =
                    NativeRoadSubgradeWaterWrite.exactSource(observation, purposes);
            if (roadWater.isPresent()) {
                return roadWater;
            }
        }
        // The excavation water, excavation falling and surface falling handlers are consulted for
        // every write. Each decides on its own from the write, observation and purposes.
        Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> roadTreeWater =
                NativeRoadExcavationWaterWrite.exactSource(
                        write, observation, purposes);
        if (roadTreeWater.isPresent()) {
            return roadTreeWater;
        }
        Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> roadTreeFalling =
                NativeRoadExcavationFallingWrite.exactSource(
                        write, observation, purposes);
        if (roadTreeFalling.isPresent()) {
            return roadTreeFalling;
        }
        Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> roadSurfaceFalling =
                NativeRoadSurfaceFallingWrite.exactSource(
                        write, observation, purposes);
        if (roadSurfaceFalling.isPresent()) {
            return roadSurfaceFalling;
        }
        // The rooty footpath handler is limited to positions bound by the authorization.
        if (rootyFootpathWrites.contains(
                new BlockPos(write.x(), write.y(), write.z()))) {
            Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> rootyPath =
                    NativeRootyGravelFootpathWrite.exactSource(
                            write, observation, purposes);
            if (rootyPath.isPresent()) {
                return rootyPath;
            }
        }
        // A foundation write needs all four conditions: a bound position, the SUPPORT phase, the
        // BRIDGE_ABUTMENT role, and purposes demanded only for the foundation. A prop write needs
        // only a bound position and prop-only purposes. Both flags are reused for the tall fern
        // check and the generic fallback.
        boolean constructionFoundationWrite =
                constructionFoundationWrites.contains(
                        new BlockPos(write.x(), write.y(), write.z()))
                        && write.phase() == WritePhase.SUPPORT
                        && write.materialRole() == MaterialRole.BRIDGE_ABUTMENT
                        && NativeConstructionVegetationWrite
                        .demandedOnlyForFoundationWrite(purposes);
        boolean constructionPropWrite =
                constructionPropWrites.contains(
                        new BlockPos(write.x(), write.y(), write.z()))
                        && NativeConstructionVegetationWrite
                        .demandedOnlyForPropWrite(purposes);
        AuthorizedCurrentChunkPatchAdapter.ExactState boundTallFern =
                boundTallFernSources.get(new BlockPos(
                        write.x(), write.y(), write.z()));
        // A bound tall fern source is returned as precomputed when its own purpose rule allows it.
        // It is also returned when the purposes are demanded only for a bridge deck or bank write
        // at this position.
        if (boundTallFern != null
                && (NativeBoundTallFernWrite.allowedAtWrite(
                        purposes, constructionFoundationWrite, constructionPropWrite)
                || NativeBridgeUnderdeckDynamicTree
                        .demandedOnlyForDeckWrite(write, purposes)
                || NativeBridgeUnderdeckDynamicTree
                        .demandedOnlyForBankWrite(write, purposes))) {
            return Optional.of(boundTallFern);
        }
        // Bridge deck sources are tried before bank sources.
        Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> bridgeDeck =
                NativeBridgeUnderdeckDynamicTree.exactDeckSource(
                        write, observation, purposes);
        if (bridgeDeck.isPresent()) {
            return bridgeDeck;
        }
        Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> bridgeBank =
                NativeBridgeUnderdeckDynamicTree.exactBankSource(
                        write, observation, purposes);
        if (bridgeBank.isPresent()) {
            return bridgeBank;
        }
        // The generic check receives both construction flags, which let it accept purpose lists
        // that are not pure write-state demands.
        return exactStateCandidateAfterAuthority(
                observation,
                purposes,
                constructionFoundationWrite,
                constructionPropWrite);
    }

    /**
     * Overload with both construction allowances off, so only write-state-only purposes reach the
     * vegetation and obstacle checks.
     */
    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> exactStateCandidateAfterAuthority(
            PhysicalEvidenceObservation observation,
            Collection<PhysicalEvidencePurpose> purposes) {
        return exactStateCandidateAfterAuthority(observation, purposes, false);
    }

    /**
     * Overload that keeps the prop allowance off.
     */
    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> exactStateCandidateAfterAuthority(
            PhysicalEvidenceObservation observation,
            Collection<PhysicalEvidencePurpose> purposes,
            boolean allowConstructionEnvironmentFoundation) {
        return exactStateCandidateAfterAuthority(
                observation,
                purposes,
                allowConstructionEnvironmentFoundation,
                false);
    }

    /**
     * Generic source check, used once authority has been established. When the purposes include
     * WRITE_STATE, it first tries vegetation-style replacements. It then falls through to a check
     * that the observed facts, the parsed block id and the rebuilt runtime state all agree. A null
     * observation or null purposes give an empty result.
     */
    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> exactStateCandidateAfterAuthority(
            PhysicalEvidenceObservation observation,
            Collection<PhysicalEvidencePurpose> purposes,
            boolean allowConstructionEnvironmentFoundation,
            boolean allowConstructionEnvironmentProp) {
        if (observation == null || purposes == null) {
            return Optional.empty();
        }
        // True when WRITE_STATE is present and every other purpose is WRITE_PROTECTION. For
        // example, [WRITE_STATE, WRITE_PROTECTION] is write-state-only, while [WRITE_STATE,
        // PIER_COLUMN] is not.
        boolean writeStateOnly = !purposes.isEmpty()
                && purposes.contains(PhysicalEvidencePurpose.WRITE_STATE)
                && purposes.stream().allMatch(purpose ->
                purpose == PhysicalEvidencePurpose.WRITE_STATE
                        || purpose == PhysicalEvidencePurpose.WRITE_PROTECTION);
        // Because && binds tighter than ||, the branch opens when WRITE_STATE is present and one
        // of three holds: the purposes are write-state-only; the foundation allowance is on with
        // foundation-only purposes; or the prop allowance is on with prop-only purposes.
        if (!purposes.isEmpty()
                && purposes.contains(PhysicalEvidencePurpose.WRITE_STATE)
                && (writeStateOnly
                || allowConstructionEnvironmentFoundation
                && NativeConstructionVegetationWrite
                .demandedOnlyForFoundationWrite(purposes)
                || allowConstructionEnvironmentProp
                && NativeConstructionVegetationWrite
                .demandedOnlyForPropWrite(purposes))) {
            // The dry falling foundation is tried first, and only under the foundation allowance.
            if (allowConstructionEnvironmentFoundation) {
                Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> foundation =
                        NativeConstructionVegetationWrite.exactDryFallingFoundation(
                                observation, purposes);
                if (foundation.isPresent()) {
                    return foundation;
                }
            }
            // Dry vegetation and dynamic tree cells are accepted under any of the three admitting
            // conditions.
            Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> dry =
                    replaceableDryVegetation(observation);
            if (dry.isPresent()) {
                return dry;
            }
            Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> tree =
                    replaceableDynamicTreeCell(observation);
            if (tree.isPresent()) {
                return tree;
            }
            // Stumps, ordinary vanilla obstacles and dry pointed dripstone are accepted only for
            // write-state-only purposes, never under the construction allowances alone.
            if (writeStateOnly) {
                Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> stump =
                        replaceableDtcBiomeNaturalStump(observation);
                if (stump.isPresent()) {
                    return stump;
                }
                Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> obstacle =
                        replaceableDryVanillaObstacleAtOrdinaryWrite(observation);
                if (obstacle.isPresent()) {
                    return obstacle;
                }
                Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> dripstone =
                        replaceableDryPointedDripstone(observation);
                if (dripstone.isPresent()) {
                    return dripstone;
                }
            }
        }
        // No earlier replacement matched. From here the purposes decide which special fact
        // combinations are tolerated.
        PhysicalEvidenceCellFacts facts = observation.facts();
        boolean pier = purposes.contains(PhysicalEvidencePurpose.PIER_COLUMN);
        boolean underdeck = purposes.contains(PhysicalEvidencePurpose.BRIDGE_UNDERDECK);
        // Water entry means a pier or underdeck cell that has no collision, whose observed block
        // state is water, and whose fluid state is water or flowing water.
        boolean waterEntry = (pier || underdeck)
                && facts.fluid() == PhysicalEvidenceCellFacts.Fluid.WATER
                && facts.collision() == PhysicalEvidenceCellFacts.Collision.NONE
                && canonicalStateHasId(
                observation.exactState().blockState(), "minecraft:water")
                && (canonicalStateHasId(
                observation.exactState().fluidState(), "minecraft:water")
                || canonicalStateHasId(
                observation.exactState().fluidState(), "minecraft:flowing_water"));
        // Falling full means a pier cell on falling substrate with no fluid and full-cube
        // collision. This is the only case in which a FallingBlock source is accepted below.
        boolean fallingFull = pier
                && facts.substrate() == PhysicalEvidenceCellFacts.Substrate.FALLING
                && facts.fluid() == PhysicalEvidenceCellFacts.Fluid.NONE
                && facts.collision()
                == PhysicalEvidenceCellFacts.Collision.FULL_CUBE;
        // Partial bearing means an underdeck cell on solid or bearing substrate with partial
        // collision and no fluid.
        boolean partialBearing = underdeck
                && facts.fluid() == PhysicalEvidenceCellFacts.Fluid.NONE
                && (facts.substrate()
                == PhysicalEvidenceCellFacts.Substrate.SOLID
                || facts.substrate()
                == PhysicalEvidenceCellFacts.Substrate.BEARING)
                && facts.collision()
                == PhysicalEvidenceCellFacts.Collision.PARTIAL;
        // Rejects the cell when any of these hold: a fluid is present and the cell is neither
        // water entry nor falling full; a block entity, protection or foreign structure is
        // present; the substrate is not air, solid or bearing and the cell is not falling full;
        // the collision is neither none nor full cube and the cell is not partial bearing. A dry
        // solid cell with partial collision therefore passes only under an underdeck purpose.
        if (!waterEntry && !fallingFull
                && (!"minecraft:empty".equals(observation.exactState().fluidState())
                || facts.fluid() != PhysicalEvidenceCellFacts.Fluid.NONE)
                || facts.blockEntity() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || facts.protection() != PhysicalEvidenceCellFacts.Protection.NONE
                || facts.foreignStructure() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || facts.substrate() != PhysicalEvidenceCellFacts.Substrate.AIR
                && facts.substrate() != PhysicalEvidenceCellFacts.Substrate.SOLID
                && facts.substrate() != PhysicalEvidenceCellFacts.Substrate.BEARING
                && !fallingFull
                || facts.collision() != PhysicalEvidenceCellFacts.Collision.NONE
                && facts.collision() != PhysicalEvidenceCellFacts.Collision.FULL_CUBE
                && !partialBearing) {
            return Optional.empty();
        }
        // The observed block state string must parse, must be in the minecraft namespace or be a
        // road surface block id, and must not be on the non-replaceable list.
        Optional<ParsedState> parsed = parseCanonical(observation.exactState().blockState());
        if (parsed.isEmpty() || !replaceableSourceNamespace(parsed.orElseThrow().id())
                || NON_REPLACEABLE_SOURCE_IDS.contains(parsed.orElseThrow().id())) {
            return Optional.empty();
        }
        // The rebuilt runtime state must independently agree with the observed facts; any runtime
        // exception counts as disagreement.
        return lookupExact(parsed.orElseThrow().id(), parsed.orElseThrow().properties())
                .filter(state -> {
                    try {
                        BlockState runtime = state.state();
                        // Block entities are always rejected. Falling blocks are allowed only in
                        // the falling-full case.
                        if (runtime.hasBlockEntity()
                                || runtime.getBlock() instanceof FallingBlock
                                && !fallingFull) {
                            return false;
                        }
                        // For water entry, the runtime state must itself report a water or
                        // flowing-water fluid and an empty collision shape; no further checks
                        // apply.
                        if (waterEntry) {
                            var fluid = BuiltInRegistries.FLUID.getKey(
                                    runtime.getFluidState().getType());
                            return !runtime.getFluidState().isEmpty()
                                    && fluid != null
                                    && (fluid.toString().equals("minecraft:water")
                                    || fluid.toString().equals("minecraft:flowing_water"))
                                    && runtime.getCollisionShape(
                                    EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty();
                        }
                        // For falling full, the runtime block must be a fluid-free FallingBlock
                        // with a full-block collision shape.
                        if (fallingFull) {
                            return runtime.getBlock() instanceof FallingBlock
                                    && runtime.getFluidState().isEmpty()
                                    && runtime.isCollisionShapeFullBlock(
                                    EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
                        }
                        // Every other case must be fluid-free and have a fixed shape.
                        if (!runtime.getFluidState().isEmpty() || runtime.getBlock().hasDynamicShape()) {
                            return false;
                        }
                        // Runtime air must match the AIR substrate fact in both directions. An air
                        // state observed as solid is rejected, and so is a solid state observed as
                        // air.
                        boolean air = runtime.isAir();
                        if (air != (facts.substrate() == PhysicalEvidenceCellFacts.Substrate.AIR)) {
                            return false;
                        }
                        if (air) {
                            return facts.collision() == PhysicalEvidenceCellFacts.Collision.NONE
                                    && runtime.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty();
                        }
                        // Partial bearing needs a non-empty collision shape that is not a full
                        // block.
                        if (partialBearing) {
                            return !runtime.getCollisionShape(
                                    EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty()
                                    && !runtime.isCollisionShapeFullBlock(
                                    EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
                        }
                        // The remaining non-air case requires both the observed fact and the
                        // runtime shape to be a full cube.
                        return facts.collision() == PhysicalEvidenceCellFacts.Collision.FULL_CUBE
                                && runtime.isCollisionShapeFullBlock(
                                EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
                    } catch (RuntimeException exception) {
                        return false;
                    }
                });
    }

    /**
     * Accepts a dry vanilla block that is not a full obstacle at an ordinary write. The substrate
     * must be unsuitable, solid or bearing, the collision none or partial, and there must be no
     * fluid, block entity, protection or foreign structure.
     */
    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState>
    replaceableDryVanillaObstacleAtOrdinaryWrite(
            PhysicalEvidenceObservation observation) {
        if (observation == null) {
            return Optional.empty();
        }
        PhysicalEvidenceCellFacts facts = observation.facts();
        // As in the generic check, && binds tighter than ||. The last two clauses therefore reject
        // any substrate outside the three allowed ones and any collision other than NONE or
        // PARTIAL.
        if (facts.fluid() != PhysicalEvidenceCellFacts.Fluid.NONE
                || facts.blockEntity() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || facts.protection() != PhysicalEvidenceCellFacts.Protection.NONE
                || facts.foreignStructure() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || !"minecraft:empty".equals(observation.exactState().fluidState())
                || facts.substrate() != PhysicalEvidenceCellFacts.Substrate.UNSUITABLE
                && facts.substrate() != PhysicalEvidenceCellFacts.Substrate.SOLID
                && facts.substrate() != PhysicalEvidenceCellFacts.Substrate.BEARING
                || facts.collision() != PhysicalEvidenceCellFacts.Collision.NONE
                && facts.collision() != PhysicalEvidenceCellFacts.Collision.PARTIAL) {
            return Optional.empty();
        }
        ParsedState parsed = parseCanonical(
                observation.exactState().blockState()).orElse(null);
        if (parsed == null || !replaceableSourceNamespace(parsed.id())
                || NON_REPLACEABLE_SOURCE_IDS.contains(parsed.id())) {
            return Optional.empty();
        }
        return lookupExact(parsed.id(), parsed.properties()).filter(candidate -> {
            try {
                BlockState runtime = candidate.state();
                // The runtime block's class must be in the vanilla block package, so an id in the
                // minecraft namespace is not enough on its own. The block must also not be air,
                // falling, dynamically shaped or fluid-bearing, and must not have a block entity.
                if (runtime.isAir() || runtime.hasBlockEntity()
                        || !runtime.getBlock().getClass().getName()
                        .startsWith("net.minecraft.world.level.block.")
                        || runtime.getBlock() instanceof FallingBlock
                        || runtime.getBlock().hasDynamicShape()
                        || !runtime.getFluidState().isEmpty()) {
                    return false;
                }
                // The runtime shape must match the observed collision class: NONE needs an empty
                // shape, and PARTIAL a non-empty shape that is not a full block.
                VoxelShape collision = runtime.getCollisionShape(
                        EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
                return facts.collision() == PhysicalEvidenceCellFacts.Collision.NONE
                        ? collision.isEmpty()
                        : !collision.isEmpty() && !runtime.isCollisionShapeFullBlock(
                        EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            } catch (RuntimeException exception) {
                return false;
            }
        });
    }

    /**
     * Accepts dry pointed dripstone whose facts are completely known, with unsuitable substrate
     * and dynamic collision, and no fluid, block entity, protection or foreign structure.
     */
    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState>
    replaceableDryPointedDripstone(PhysicalEvidenceObservation observation) {
        if (observation == null) {
            return Optional.empty();
        }
        PhysicalEvidenceCellFacts facts = observation.facts();
        if (!facts.completelyKnown()
                || facts.substrate()
                != PhysicalEvidenceCellFacts.Substrate.UNSUITABLE
                || facts.collision()
                != PhysicalEvidenceCellFacts.Collision.DYNAMIC
                || facts.fluid() != PhysicalEvidenceCellFacts.Fluid.NONE
                || facts.blockEntity()
                != PhysicalEvidenceCellFacts.Presence.ABSENT
                || facts.protection()
                != PhysicalEvidenceCellFacts.Protection.NONE
                || facts.foreignStructure()
                != PhysicalEvidenceCellFacts.Presence.ABSENT
                || !"minecraft:empty".equals(
                observation.exactState().fluidState())) {
            return Optional.empty();
        }
        ParsedState parsed = parseCanonical(
                observation.exactState().blockState()).orElse(null);
        // waterlogged must be exactly the text false. A missing property also fails, because get
        // returns null.
        if (parsed == null || !parsed.id().equals("minecraft:pointed_dripstone")
                || !"false".equals(parsed.properties().get("waterlogged"))) {
            return Optional.empty();
        }
        return lookupExact(parsed.id(), parsed.properties()).filter(candidate -> {
            try {
                BlockState runtime = candidate.state();
                // The block is compared with the registered pointed dripstone block itself, not
                // only with its id string.
                return runtime.getBlock() == Blocks.POINTED_DRIPSTONE
                        && !runtime.isAir() && !runtime.hasBlockEntity()
                        && runtime.getFluidState().isEmpty();
            } catch (RuntimeException exception) {
                return false;
            }
        });
    }

    /**
     * Accepts a single-block plant from SINGLE_BLOCK_DRY_VEGETATION that is observed as
     * unsuitable, non-colliding and dry, with no block entity, protection or foreign structure.
     */
    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> replaceableDryVegetation(
            PhysicalEvidenceObservation observation) {
        if (observation == null) {
            return Optional.empty();
        }
        PhysicalEvidenceCellFacts facts = observation.facts();
        if (facts.substrate() != PhysicalEvidenceCellFacts.Substrate.UNSUITABLE
                || facts.collision() != PhysicalEvidenceCellFacts.Collision.NONE
                || facts.fluid() != PhysicalEvidenceCellFacts.Fluid.NONE
                || facts.blockEntity() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || facts.protection() != PhysicalEvidenceCellFacts.Protection.NONE
                || facts.foreignStructure() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || !"minecraft:empty".equals(observation.exactState().fluidState())) {
            return Optional.empty();
        }
        Optional<ParsedState> parsed = parseCanonical(
                observation.exactState().blockState());
        // Any property in the observed state rejects the cell, which is why the lookup below
        // passes an empty property map.
        if (parsed.isEmpty()
                || !SINGLE_BLOCK_DRY_VEGETATION.contains(parsed.orElseThrow().id())
                || !parsed.orElseThrow().properties().isEmpty()) {
            return Optional.empty();
        }
        return lookupExact(parsed.orElseThrow().id(), Map.of())
                .filter(state -> {
                    try {
                        // Evaluated against an empty block getter at the origin, so the collision
                        // test sees the state's own shape with no real neighbours.
                        return harmlessRetainedDryVegetation(
                                state.state(), EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
                    } catch (RuntimeException exception) {
                        return false;
                    }
                });
    }

    /**
     * Runtime-side counterpart of the vegetation check, usable with a real world and position. The
     * state must be a listed plant with no properties, block entity, fluid or dynamic shape, and
     * an empty collision shape at pos. It must also be replaceable or one of the two mushrooms,
     * which are admitted by identity whatever canBeReplaced reports. Null arguments or a runtime
     * exception give false.
     */
    static boolean harmlessRetainedDryVegetation(BlockState state, BlockGetter world, BlockPos pos) {
        if (state == null || world == null || pos == null) {
            return false;
        }
        try {
            return SINGLE_BLOCK_DRY_VEGETATION.contains(
                    BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString())
                    && state.getProperties().isEmpty()
                    && !state.isAir() && !state.hasBlockEntity()
                    && !state.getBlock().hasDynamicShape()
                    && state.getFluidState().isEmpty()
                    && (state.canBeReplaced() || state.is(Blocks.BROWN_MUSHROOM)
                    || state.is(Blocks.RED_MUSHROOM))
                    && state.getCollisionShape(world, pos).isEmpty();
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * Reports whether a water-filled, non-colliding cell holds one of the listed vanilla water
     * plants whose rebuilt runtime state also carries water. Unlike the dry vegetation check, the
     * observed properties are kept and passed to the lookup.
     */
    static boolean harmlessAquaticFloraUnderBridge(PhysicalEvidenceObservation observation) {
        if (observation == null) {
            return false;
        }
        PhysicalEvidenceCellFacts facts = observation.facts();
        // The && after the foreign-structure clause groups the last two terms, so the cell is
        // rejected only when its fluid state is neither water nor flowing water.
        if (facts.substrate() != PhysicalEvidenceCellFacts.Substrate.UNSUITABLE
                || facts.fluid() != PhysicalEvidenceCellFacts.Fluid.WATER
                || facts.collision() != PhysicalEvidenceCellFacts.Collision.NONE
                || facts.blockEntity() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || facts.protection() != PhysicalEvidenceCellFacts.Protection.NONE
                || facts.foreignStructure() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || !canonicalStateHasId(
                observation.exactState().fluidState(), "minecraft:water")
                && !canonicalStateHasId(
                observation.exactState().fluidState(), "minecraft:flowing_water")) {
            return false;
        }
        ParsedState parsed = parseCanonical(
                observation.exactState().blockState()).orElse(null);
        if (parsed == null
                || !NON_COLLIDING_VANILLA_WATER_PLANTS.contains(parsed.id())) {
            return false;
        }
        return lookupExact(parsed.id(), parsed.properties()).filter(candidate -> {
            try {
                BlockState runtime = candidate.state();
                // The runtime state must be a non-air block holding fluid, with no block entity, a
                // fixed shape and an empty collision shape.
                if (runtime.isAir() || runtime.hasBlockEntity()
                        || runtime.getBlock().hasDynamicShape()
                        || runtime.getFluidState().isEmpty()
                        || !runtime.getCollisionShape(
                        EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty()) {
                    return false;
                }
                var fluid = BuiltInRegistries.FLUID.getKey(
                        runtime.getFluidState().getType());
                return fluid != null && (fluid.toString().equals("minecraft:water")
                        || fluid.toString().equals("minecraft:flowing_water"));
            } catch (RuntimeException exception) {
                return false;
            }
        }).isPresent();
    }

    /**
     * Accepts only a revalidated, fluid-free, collisionless vanilla block
     * without properties or block entity that is not on the protected or
     * unsafe underdeck lists.
     */
    static boolean harmlessDryNoncollidingVanillaUnderBridge(
            PhysicalEvidenceObservation observation) {
        if (observation == null) {
            return false;
        }
        PhysicalEvidenceCellFacts facts = observation.facts();
        // The observed facts must show unsuitable substrate, no fluid, no collision, and no block
        // entity, protection or foreign structure.
        if (facts.substrate() != PhysicalEvidenceCellFacts.Substrate.UNSUITABLE
                || facts.fluid() != PhysicalEvidenceCellFacts.Fluid.NONE
                || facts.collision() != PhysicalEvidenceCellFacts.Collision.NONE
                || facts.blockEntity() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || facts.protection() != PhysicalEvidenceCellFacts.Protection.NONE
                || facts.foreignStructure() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || !"minecraft:empty".equals(observation.exactState().fluidState())) {
            return false;
        }
        ParsedState parsed = parseCanonical(
                observation.exactState().blockState()).orElse(null);
        // Besides the two exclusion lists, the namespace rule limits ids to minecraft or road
        // surface ids. Any property rejects the cell, so a stateless plant can pass while a block
        // with state properties cannot.
        if (parsed == null || !replaceableSourceNamespace(parsed.id())
                || !parsed.properties().isEmpty()
                || NON_REPLACEABLE_SOURCE_IDS.contains(parsed.id())
                || UNSAFE_UNWRITTEN_UNDERDECK_IDS.contains(parsed.id())) {
            return false;
        }
        return lookupExact(parsed.id(), parsed.properties()).filter(candidate -> {
            try {
                BlockState runtime = candidate.state();
                // The class-name prefix test makes a road surface id fail unless its block class
                // is in the vanilla block package.
                return !runtime.isAir()
                        && runtime.getBlock().getClass().getName()
                        .startsWith("net.minecraft.world.level.block.")
                        && !runtime.hasBlockEntity()
                        && !runtime.getBlock().hasDynamicShape()
                        && runtime.getFluidState().isEmpty()
                        && runtime.getCollisionShape(
                        EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty();
            } catch (RuntimeException exception) {
                return false;
            }
        }).isPresent();
    }

    /**
     * DTC natural stumps are replaceable only as full-cube solids with an
     * exact stump ID, natural=true, no fluid and no block entity.
     */
    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState>
    replaceableDtcBiomeNaturalStump(PhysicalEvidenceObservation observation) {
        if (observation == null) {
            return Optional.empty();
        }
        PhysicalEvidenceCellFacts facts = observation.facts();
        if (facts.substrate() != PhysicalEvidenceCellFacts.Substrate.SOLID
                || facts.collision()
                != PhysicalEvidenceCellFacts.Collision.FULL_CUBE
                || facts.fluid() != PhysicalEvidenceCellFacts.Fluid.NONE
                || facts.blockEntity() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || facts.protection() != PhysicalEvidenceCellFacts.Protection.NONE
                || facts.foreignStructure() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || !"minecraft:empty".equals(observation.exactState().fluidState())) {
            return Optional.empty();
        }
        ParsedState parsed = parseCanonical(
                observation.exactState().blockState()).orElse(null);
        // The id set is built on each call. The property map must equal exactly {natural=true}, so
        // a stump with natural=false or with any extra property is rejected.
        if (parsed == null || !Set.of(
                "b7_biomes:pine_stump",
                "b7_biomes:burnt_stump",
                "b7_biomes:snow_stump",
                "b7_biomes:wasteland_stump").contains(parsed.id())
                || !parsed.properties().equals(Map.of("natural", "true"))) {
            return Optional.empty();
        }
        return lookupExact(parsed.id(), parsed.properties()).filter(candidate -> {
            try {
                BlockState runtime = candidate.state();
                // The runtime block's class name must match one exact stump class, so a different
                // block registered under the same id fails.
                return runtime.getBlock().getClass().getName().equals(
                        "de.quavero.dtc.biomes.block.DtcStumpBlock")
                        && !runtime.hasBlockEntity()
                        && runtime.getFluidState().isEmpty()
                        && runtime.isCollisionShapeFullBlock(
                        EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            } catch (RuntimeException exception) {
                return false;
            }
        });
    }

    /**
     * DynamicTrees branch, leaf and rooty-soil cells are replaceable only when
     * the runtime block comes from the matching DynamicTrees package, the
     * observed substrate and collision class fit, and there is no block entity
     * or fluid.
     */
    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> replaceableDynamicTreeCell(
            PhysicalEvidenceObservation observation) {
        if (observation == null) {
            return Optional.empty();
        }
        PhysicalEvidenceCellFacts facts = observation.facts();
        // Only the dry and unprotected facts are checked up front; substrate and collision are
        // judged per kind inside the filter.
        if (facts.fluid() != PhysicalEvidenceCellFacts.Fluid.NONE
                || facts.blockEntity() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || facts.protection() != PhysicalEvidenceCellFacts.Protection.NONE
                || facts.foreignStructure() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || !"minecraft:empty".equals(observation.exactState().fluidState())) {
            return Optional.empty();
        }
        ParsedState parsed = parseCanonical(
                observation.exactState().blockState()).orElse(null);
        // dynamicTreeSourceId restricts the id to the branch, leaves or rooty forms before any
        // registry lookup.
        if (parsed == null || !dynamicTreeSourceId(parsed.id())) {
            return Optional.empty();
        }
        return lookupExact(parsed.id(), parsed.properties())
                .filter(candidate -> {
                    try {
                        BlockState runtime = candidate.state();
                        String type = runtime.getBlock().getClass().getName();
                        // Each kind pairs an id shape with a class package and allowed fact
                        // classes. Branches need partial, full or dynamic collision on unsuitable
                        // or solid substrate. Leaves accept any collision class on the same
                        // substrates. Rooty soil needs solid or bearing substrate with full-cube
                        // collision. A leaves id observed on bearing substrate therefore fails.
                        boolean branch = parsed.id().endsWith("_branch")
                                && type.startsWith(
                                "com.dtteam.dynamictrees.block.branch.")
                                && (facts.collision()
                                == PhysicalEvidenceCellFacts.Collision.PARTIAL
                                || facts.collision()
                                == PhysicalEvidenceCellFacts.Collision.FULL_CUBE
                                || facts.collision()
                                == PhysicalEvidenceCellFacts.Collision.DYNAMIC)
                                && (facts.substrate()
                                == PhysicalEvidenceCellFacts.Substrate.UNSUITABLE
                                || facts.substrate()
                                == PhysicalEvidenceCellFacts.Substrate.SOLID);
                        boolean leaves = parsed.id().endsWith("_leaves")
                                && type.startsWith(
                                "com.dtteam.dynamictrees.block.leaves.")
                                && (facts.substrate()
                                == PhysicalEvidenceCellFacts.Substrate.UNSUITABLE
                                || facts.substrate()
                                == PhysicalEvidenceCellFacts.Substrate.SOLID)
                                && (facts.collision()
                                == PhysicalEvidenceCellFacts.Collision.NONE
                                || facts.collision()
                                == PhysicalEvidenceCellFacts.Collision.PARTIAL
                                || facts.collision()
                                == PhysicalEvidenceCellFacts.Collision.FULL_CUBE
                                || facts.collision()
                                == PhysicalEvidenceCellFacts.Collision.DYNAMIC);
                        boolean rootyDirt = parsed.id().startsWith(
                                "dynamictrees:rooty_")
                                && type.startsWith(
                                "com.dtteam.dynamictrees.block.soil.")
                                && (facts.substrate()
                                == PhysicalEvidenceCellFacts.Substrate.SOLID
                                || facts.substrate()
                                == PhysicalEvidenceCellFacts.Substrate.BEARING)
                                && facts.collision()
                                == PhysicalEvidenceCellFacts.Collision.FULL_CUBE;
                        // The three kinds share the final block-entity and fluid checks.
                        return (branch || leaves || rootyDirt)
                                && !runtime.hasBlockEntity()
                                && runtime.getFluidState().isEmpty();
                    } catch (RuntimeException exception) {
                        return false;
                    }
                });
    }

    /**
     * Accepts ids of at most 128 characters in the dynamictrees namespace that end in _branch or
     * _leaves or start with dynamictrees:rooty_. Null gives false.
     */
    static boolean dynamicTreeSourceId(String id) {
        return id != null && id.startsWith("dynamictrees:")
                && id.length() <= 128
                && (id.endsWith("_branch") || id.endsWith("_leaves")
                || id.startsWith("dynamictrees:rooty_"));
    }

    /**
     * Matches an exact id or the id followed by a property list. minecraft:water[level=0] matches
     * minecraft:water, while minecraft:water_cauldron does not.
     */
    private static boolean canonicalStateHasId(String state, String id) {
        return state.equals(id) || state.startsWith(id + "[");
    }

    /**
     * Rebuilds the exact runtime state for an id and property map, and succeeds only if the result
     * reads back with the same properties. Ids over 256 characters or more than 32 properties are
     * rejected up front, and any runtime exception yields empty.
     */
    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> lookupExact(
            String id,
            Map<String, String> properties) {
        if (id == null || id.length() > 256 || properties == null || properties.size() > 32) {
            return Optional.empty();
        }
        try {
            ResourceLocation location = ResourceLocation.tryParse(id);
            // The id must already be in canonical form; an id that parses but prints differently
            // is rejected.
            if (location == null || !id.equals(location.toString())) {
                return Optional.empty();
            }
            Block block = BuiltInRegistries.BLOCK.get(location);
            // The registry's key for the returned block must equal the requested location. This
            // rejects a lookup that comes back with a different entry for an unregistered id.
            if (block == null || !location.equals(BuiltInRegistries.BLOCK.getKey(block))) {
                return Optional.empty();
            }
            StateDefinition<Block, BlockState> definition = block.getStateDefinition();
            BlockState state = block.defaultBlockState();
            // Every property of the block must be given. The count must equal the block's property
            // count, so a partial map is rejected rather than filled with defaults.
            if (definition == null || state == null || state.getBlock() != block
                    || definition.getProperties().size() != properties.size()) {
                return Optional.empty();
            }
            for (Map.Entry<String, String> property : properties.entrySet()) {
                String name = property.getKey();
                String value = property.getValue();
                // Names and values are limited in length and to lowercase letters, digits,
                // underscore and, for values, dot and hyphen, before they reach the state
                // definition.
                if (name == null || value == null || name.length() > 64
                        || value.length() > 128 || !name.matches("[a-z0-9_]+")
                        || !value.matches("[a-z0-9_.-]+")) {
                    return Optional.empty();
                }
                // apply returns null for an unknown property name or an unparsable value, which
                // ends the lookup.
                state = apply(state, definition.getProperty(name), value);
                if (state == null) {
                    return Optional.empty();
                }
            }
            // The final state's values are read back into a sorted map and compared with the
            // requested map, so the input must use the same value names the state reports. A
            // repeated property name or more than 32 values fails.
            TreeMap<String, String> sorted = new TreeMap<>();
            for (Property.Value<?> value : Port211.values(state)) {
                if (sorted.size() >= 32 || sorted.put(
                        value.property().getName(), Port211.valueName(value)) != null) {
                    return Optional.empty();
                }
            }
            // The result carries the requested id, the sorted properties and the rebuilt state.
            return sorted.equals(properties)
                    ? Optional.of(new AuthorizedCurrentChunkPatchAdapter.ExactState(
                    id, sorted, state)) : Optional.empty();
        } catch (RuntimeException exception) {
            return Optional.empty();
        }
    }

    /**
     * Generic helper that binds the property's value type so the parsed value can be passed to
     * setValue. Returns null when the property is absent or rejects the value.
     */
    private static <T extends Comparable<T>> BlockState apply(
            BlockState state,
            Property<T> property,
            String value) {
        if (property == null) {
            return null;
        }
        return property.getValue(value)
                .map(parsed -> state.setValue(property, parsed))
                .orElse(null);
    }

    /**
     * Checks that a rebuilt state fits the material. Id and properties must match exactly,
     * construction roles defer entirely to ConstructionEndRuntimeShape, and other roles must be
     * fluid-free and non-falling, with no block entity and a fixed shape.
     */
    static boolean safeReplacement(
            ResolvedMaterial material,
            AuthorizedCurrentChunkPatchAdapter.ExactState current) {
        if (material == null || current == null || !material.blockId().equals(current.blockId())
                || !material.properties().equals(current.properties())) {
            return false;
        }
        BlockState state = current.state();
        try {
            if (ConstructionEndAssetPalette.isConstructionRole(material.role())) {
                return ConstructionEndRuntimeShape.matches(
                        material.materialSlot(), current.blockId(),
                        current.properties(), state);
            }
            if (state.hasBlockEntity() || !state.getFluidState().isEmpty()
                    || state.getBlock() instanceof FallingBlock
                    || state.getBlock().hasDynamicShape()) {
                return false;
            }
            if (material.role() == MaterialRole.EXCAVATED_AIR) {
                // Excavation accepts only plain air without properties or collision.
                return current.blockId().equals("minecraft:air")
                        && current.properties().isEmpty()
                        && state.isAir()
                        && state.getCollisionShape(
                        EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty();
            }
            // Past the excavation case, an air state never satisfies a material.
            if (state.isAir()) {
                return false;
            }
            // A full-block material needs a full-block collision shape.
            if (material.variant() == MaterialVariant.FULL_BLOCK) {
                return state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            }
            // The only other variant accepted is a bottom slab: a SlabBlock whose material
            // properties say type=bottom and waterlogged=false.
            if (material.variant() != MaterialVariant.BOTTOM_SLAB
                    || !(state.getBlock() instanceof SlabBlock)
                    || !"bottom".equals(material.properties().get("type"))
                    || !"false".equals(material.properties().get("waterlogged"))) {
                return false;
            }
            // The collision shape must be one box from (0,0,0) to (1,0.5,1), the lower half of the
            // cell. A box from y 0.5 to 1, or a shape split into two boxes, fails.
            List<AABB> boxes = state.getCollisionShape(
                    EmptyBlockGetter.INSTANCE, BlockPos.ZERO).toAabbs();
            if (boxes.size() != 1) {
                return false;
            }
            AABB box = boxes.getFirst();
            return box.minX == 0 && box.minY == 0 && box.minZ == 0
                    && box.maxX == 1 && box.maxY == 0.5 && box.maxZ == 1;
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * Source ids must be in the minecraft namespace or be a road surface block id; null gives
     * false.
     */
    static boolean replaceableSourceNamespace(String id) {
        return id != null && (id.startsWith("minecraft:")
                || RoadSurfaceBlocks.isSurfaceBlockId(id));
    }

    /**
     * Splits a canonical state string of the form id[name=value,...] into its id and a sorted
     * property map. Text without a bracket is taken whole as an id with no properties. Null text
     * or text over 2,048 characters gives empty.
     */
    private static Optional<ParsedState> parseCanonical(String text) {
        if (text == null || text.length() > 2_048) {
            return Optional.empty();
        }
        int start = text.indexOf('[');
        if (start < 0) {
            return Optional.of(new ParsedState(text, Map.of()));
        }
        // Rejects a missing closing bracket, an empty id such as [a=b], and an empty list such as
        // id[].
        if (!text.endsWith("]") || start == 0 || start == text.length() - 2) {
            return Optional.empty();
        }
        TreeMap<String, String> properties = new TreeMap<>();
        // The -1 limit keeps empty trailing fields, so id[a=b,] yields an empty field that fails
        // the check below instead of being dropped.
        String[] fields = text.substring(start + 1, text.length() - 1).split(",", -1);
        if (fields.length > 32) {
            return Optional.empty();
        }
        for (String field : fields) {
            int equals = field.indexOf('=');
            // Each field needs exactly one = with a non-empty name and value, and a name may
            // appear only once. For example a=b=c, =b, a= and a repeated name all fail.
            if (equals <= 0 || equals == field.length() - 1
                    || field.indexOf('=', equals + 1) >= 0
                    || properties.putIfAbsent(
                    field.substring(0, equals), field.substring(equals + 1)) != null) {
                return Optional.empty();
            }
        }
        return Optional.of(new ParsedState(text.substring(0, start), properties));
    }

    /**
     * Parsed id and properties; the properties are sorted when the text had a bracket.
     */
    private record ParsedState(String id, Map<String, String> properties) { }

    /**
     * Value-equal cell key shared by the observation, purpose and ownership maps.
     */
    private record Address(int x, int y, int z) { }
}
