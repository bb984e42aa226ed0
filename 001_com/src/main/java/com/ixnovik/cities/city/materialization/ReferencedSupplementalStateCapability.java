/*
 * Captures, at planning time, how each referenced registry-state material currently resolves. Each
 * material is a Requirement: an ID, a provider mod, a serialized block state, a live role and a
 * rotation policy. capture resolves each one through SupplementalBlockStateContract and checks the
 * provider namespace, the absence of block entities and the allowed rotations. It records the
 * block ID, properties, transforms and collision boxes, then folds everything into one SHA-256
 * root. The other static entry points build requirements from a palette with prepared materials,
 * from an execution plan's supplemental writes, or from a persisted V5 plan once its projection
 * matches the current plan. requireCurrent re-captures the stored requirements and throws if the
 * root moved.
 */
package com.ixnovik.cities.city.materialization;

import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlanV5;
import com.ixnovik.cities.city.terrace.material.TerraceMaterialPalette;
import com.ixnovik.cities.compat.DecorStandIns;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** Fail-closed planning-time identity and live-state capability for referenced registry-state materials. */
public final class ReferencedSupplementalStateCapability {
    /**
     * Hashed first into every root, so changing this text changes the root of every capture even
     * when the states are identical.
     */
    public static final String SCHEMA = "dtc-cities:referenced-supplemental-state-capability:v2";
    /**
     * Checked against the raw collection size in capture, before duplicates are removed or any
     * state is resolved.
     */
    public static final int MAX_REQUIREMENTS = 16_384;
    /**
     * Applies to requirement IDs and to resolved block IDs, both through boundedResourceId.
     */
    public static final int MAX_REQUIREMENT_ID_CHARACTERS = 256;
    /**
     * Matches the upper bound in MOD_ID, so the length check and the pattern agree on 64
     * characters.
     */
    public static final int MAX_PROVIDER_ID_CHARACTERS = 64;
    /**
     * Shared by serialized requirement states and serialized transform states.
     */
    public static final int MAX_STATE_CHARACTERS = 2_048;
    /**
     * Enforced when collision boxes are read from a live shape and again in the TransformState
     * constructor.
     */
    public static final int MAX_COLLISION_BOXES_PER_STATE = 4_096;

    /**
     * A lowercase namespace and path joined by one colon; for example "minecraft:oak_log" matches,
     * while "Minecraft:oak_log" or a value with no colon does not.
     */
    private static final Pattern RESOURCE_ID =
            Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    /**
     * The length range here repeats MAX_PROVIDER_ID_CHARACTERS; no colon is allowed, so a mod ID
     * is a bare namespace.
     */
    private static final Pattern MOD_ID =
            Pattern.compile("[a-z0-9_.-]{1,64}");
    /**
     * A synthetic road variant ID: a 64-character lowercase hex segment, then a surface kind, then
     * a shape. normalizedRoadRequirementId strips the hex segment so IDs from different material
     * roots compare equal.
     */
    private static final Pattern ROAD_VARIANT = Pattern.compile(
            "b7_cities:road_material/[0-9a-f]{64}/(vehicle|sidewalk|marking)/(full|lower_slab)");

    /**
     * Held in requirement-ID order, because capture walks a TreeMap; calculateRoot hashes in this
     * order, so the order is part of the root.
     */
    private final List<StateCapability> states;
    /**
     * Computed once at construction; requireCurrent compares it with a freshly computed root.
     */
    private final String canonicalRootSha256;

    /**
     * Private so that every instance comes from capture, after all its resolution checks have
     * passed.
     */
    private ReferencedSupplementalStateCapability(List<StateCapability> capabilities) {
        states = List.copyOf(capabilities);
        canonicalRootSha256 = calculateRoot(states);
    }

    /**
     * Validates, deduplicates and sorts the requirements, then resolves each against the live
     * registry and records its transforms; an empty collection yields a capability with zero
     * states.
     */
    public static ReferencedSupplementalStateCapability capture(
            Collection<Requirement> collection) {
        Objects.requireNonNull(collection, "supplemental state requirements");
        // The budget is checked before any element is resolved, so an oversized input fails
        // without touching the registry.
        if (collection.size() > MAX_REQUIREMENTS) {
            throw new IllegalArgumentException(
                    "Referenced supplemental state requirement budget exceeded");
        }
        // The TreeMap makes the result independent of the input order. Two requirements with the
        // same ID are rejected even when they are equal.
        TreeMap<String, Requirement> requirementsById = new TreeMap<>();
        for (Requirement requirement : collection) {
            Requirement checked = Objects.requireNonNull(
                    requirement, "supplemental state requirement");
            if (requirementsById.putIfAbsent(checked.requirementId(), checked) != null) {
                throw new IllegalArgumentException(
                        "Duplicate supplemental state capability requirement");
            }
        }
        ArrayList<StateCapability> captured = new ArrayList<>(requirementsById.size());
        for (Requirement requirement : requirementsById.values()) {
            // resolve is expected to throw on a state or role it does not accept; no fallback is
            // tried here.
            SupplementalBlockStateContract.ResolvedState resolved =
                    SupplementalBlockStateContract.resolve(
                            requirement.serializedState(), requirement.role());
            String blockId = resolved.blockId().toString();
            // The provider must be the namespace of the resolved block ID. For example, a block ID
            // of "examplemod:slab" passes only with provider "examplemod".
            if (!blockId.substring(0, blockId.indexOf(':'))
                    .equals(requirement.providerModId())) {
                throw new IllegalArgumentException(
                        "Supplemental provider ID differs from the live registry namespace: "
                                + blockId);
            }
            // Supplemental states must not carry a block entity; the StateCapability constructor
            // enforces the same rule through its hasBlockEntity flag.
            if (resolved.state().hasBlockEntity()) {
                throw new IllegalArgumentException(
                        "Supplemental state unexpectedly requires a block entity: " + blockId);
            }
            // Throws when the rotation policy is not honoured; see resolveAuthorizedTransforms.
            List<TransformState> transforms =
                    resolveAuthorizedTransforms(requirement, resolved, blockId);
            // The sort is by mirror name, then rotation name. Every transform built here uses
            // mirror NONE, so in practice it orders by rotation name and gives the hash a stable
            // order.
            transforms.sort(Comparator
                    .comparing((TransformState transform) -> transform.mirror().name())
                    .thenComparing(transform -> transform.rotation().name()));
            // The collision height is kept as raw double bits, so the root reflects the exact
            // value. The block-entity flag is passed as false because states with one were
            // rejected above.
            captured.add(new StateCapability(requirement, blockId,
                    Double.doubleToLongBits(resolved.collisionHeight()),
                    resolved.requiresBoundTransform(),
                    false,
                    canonicalProperties(serialized(resolved.state())),
                    List.copyOf(transforms)));
        }
        return new ReferencedSupplementalStateCapability(captured);
    }

    /** Capture the road capability states and every required or selected registry-state-bound palette variant. */
    public static ReferencedSupplementalStateCapability capturePlanningInputs(
            TerraceMaterialPalette palette,
            TerracedFunctionalBlockPlan.PreparedMaterials materials) {
        // Both inputs are required; there is no partial capture from one of them alone.
        Objects.requireNonNull(palette, "terrace material palette");
        Objects.requireNonNull(materials, "prepared terraced materials");
        // The prepared materials must come from this same palette, matched by root hash; otherwise
        // the selected variants below could refer to another palette.
        if (!palette.rootSha256().equals(materials.paletteRootSha256())) {
            throw new IllegalArgumentException(
                    "Prepared materials differ from the planning palette");
        }
        TreeMap<String, Requirement> requirementsById = new TreeMap<>();
        TerracedRoadMaterials.Resolved resolved = materials.roads();
        // These are the variant IDs chosen for each Functional slot. An OPTIONAL palette variant
        // takes part only if it appears here.
        Set<String> selectedIds = Arrays.stream(TerracedRoadMaterials.Functional.values())
                .map(materials::selectedVariant)
                .map(TerraceMaterialPalette.Variant::id)
                .collect(Collectors.toUnmodifiableSet());
        // The road capability is first checked against the live registry, and requireCurrent
        // throws IllegalStateException if it moved. Its requirements then seed the map, and
        // duplicate IDs are rejected.
        resolved.stateCapability().ifPresent(capability -> {
            capability.requireCurrent();
            for (StateCapability state : capability.states()) {
                Requirement requirement = state.requirement();
                if (requirementsById.putIfAbsent(requirement.requirementId(), requirement) != null) {
                    throw new IllegalArgumentException(
                            "Duplicate road planning-state requirement");
                }
            }
        });
        for (TerraceMaterialPalette.Variant variant : palette.variants()) {
            // Because && binds tighter than ||, a variant is skipped when it is not registry-state
            // bound, or when it is OPTIONAL and was not selected.
            if (!variant.provider().isRegistryStateBound()
                    || variant.selection() == TerraceMaterialPalette.Selection.OPTIONAL
                            && !selectedIds.contains(variant.id())) {
                continue;
            }
            // The live role is derived from the variant's placement role; liveRole rejects
            // NATIVE_PAYLOAD.
            Requirement requirement = new Requirement(variant.id(), variant.provider().modId(),
                    variant.baseBlockState(), liveRole(variant.placementRole()),
                    variant.rotationPolicy());
            Requirement existing = requirementsById.putIfAbsent(
                    requirement.requirementId(), requirement);
            // A palette variant may share an ID with a road requirement only if every field is
            // equal; an equal duplicate is kept once.
            if (existing != null && !existing.equals(requirement)) {
                throw new IllegalArgumentException(
                        "Planning palette and road state requirements conflict");
            }
        }
        // capture itself accepts an empty input, so planning must reject the case where nothing is
        // bound to a registry state.
        if (requirementsById.isEmpty()) {
            throw new IllegalArgumentException(
                    "Terraced planning has no registry-state-bound capability inputs");
        }
        ReferencedSupplementalStateCapability capability =
                capture(requirementsById.values());
        // The expected provider set is the road's declared bound providers plus the providers of
        // the same palette variants filtered above.
        TreeSet<String> providerIds = new TreeSet<>(resolved.registryStateBoundProviderIds());
        palette.variants().stream()
                .filter(variant -> variant.provider().isRegistryStateBound())
                .filter(variant -> variant.selection() != TerraceMaterialPalette.Selection.OPTIONAL
                        || selectedIds.contains(variant.id()))
                .map(variant -> variant.provider().modId())
                .forEach(providerIds::add);
        // Every expected provider must own at least one captured state, and no other provider may
        // appear. A road provider that is declared but has no state fails here.
        if (!capability.providerModIds().equals(Set.copyOf(providerIds))) {
            throw new IllegalArgumentException(
                    "Planning capability provider set is incomplete");
        }
        return capability;
    }

    /**
     * Captures the supplemental writes of a plan whose providers are among the
     * semantic provider IDs supplied by the caller.
     */
    public static ReferencedSupplementalStateCapability captureReferenced(
            TerracedCityExecutionPlan plan,
            TerraceMaterialPalette palette,
            Set<String> semanticProviderIds) {
        // The plan and palette must be non-null; a null provider set fails on the next line.
        Objects.requireNonNull(plan, "execution plan");
        Objects.requireNonNull(palette, "terrace material palette");
        // Set.copyOf also rejects null elements, and each provider ID must pass the mod-ID checks
        // before any write is read.
        Set<String> providerIds = Set.copyOf(Objects.requireNonNull(semanticProviderIds,
                "semantic provider IDs"));
        for (String providerId : providerIds) {
            boundedModId(providerId);
        }
        // Insertion order is irrelevant because capture re-sorts by requirement ID.
        LinkedHashMap<String, Requirement> requirements = new LinkedHashMap<>();
        for (TerracedCityExecutionPlan.ChunkExecution chunk : plan.chunks()) {
            for (TerracedCityExecutionPlan.BlockWrite write : chunk.writes()) {
                // Only supplemental writes reference palette variants; other write modes are
                // ignored here.
                if (write.mode() != TerracedCityExecutionPlan.WriteMode.SUPPLEMENTAL) {
                    continue;
                }
                String variantId = write.supplementalVariantId().orElseThrow(
                        () -> new IllegalArgumentException(
                                "Supplemental write has no exact palette variant"));
                // The variant must exist in the given palette. An unknown ID throws rather than
                // being skipped.
                TerraceMaterialPalette.Variant variant = palette.variant(variantId).orElseThrow(
                        () -> new IllegalArgumentException(
                                "Unknown supplemental palette variant: " + variantId));
                // The exact-match check runs before the provider filter, so a mismatched write
                // fails even when its provider was not requested.
                if (!write.resolvedState().equals(variant.baseBlockState())
                        || write.placementRole() != variant.placementRole()) {
                    throw new IllegalArgumentException(
                            "Supplemental write does not exactly match its palette variant");
                }
                // Writes from providers outside the caller's set are valid but contribute no
                // requirement.
                if (!providerIds.contains(variant.provider().modId())) {
                    continue;
                }
                // The requirement uses the written state, which was just shown to equal the
                // variant's base state.
                Requirement requirement = new Requirement(variant.id(), variant.provider().modId(),
                        write.resolvedState(), liveRole(write.placementRole()),
                        variant.rotationPolicy());
                Requirement existing = requirements.putIfAbsent(
                        requirement.requirementId(), requirement);
                // Repeated writes of one variant collapse into one requirement; a differing
                // requirement under the same ID throws.
                if (existing != null && !existing.equals(requirement)) {
                    throw new IllegalArgumentException(
                            "One palette variant has inconsistent live state requirements");
                }
            }
        }
        // An empty result is allowed here, unlike in capturePlanningInputs and
        // captureV5Projection.
        return capture(requirements.values());
    }

    /** Captures the registry-state-bound states of a persisted V5 plan whose semantic projection matches the current plan. */
    public static ReferencedSupplementalStateCapability captureV5Projection(
            TerracedCityExecutionPlanV5 persisted,
            TerracedCityExecutionPlanV5 current,
            TerraceMaterialPalette palette,
            TerracedRoadMaterials.Resolved resolved) {
        Objects.requireNonNull(persisted, "persisted V5 plan");
        Objects.requireNonNull(current, "current V5 plan");
        Objects.requireNonNull(palette, "current terrace material palette");
        Objects.requireNonNull(resolved, "current terraced road materials");
        // The persisted and current plans must agree semantically before any state from the
        // persisted plan is trusted as a requirement.
        requireV5SemanticProjection(persisted, current, palette, resolved);
        // Fails with IllegalStateException if the road capability no longer matches the live
        // registry.
        resolved.stateCapability().ifPresent(ReferencedSupplementalStateCapability::requireCurrent);
        // Road requirements are keyed by ID so that normalized road variant IDs from the persisted
        // palette can be looked up below.
        TreeMap<String, Requirement> roadRequirements = new TreeMap<>();
        resolved.stateCapability().ifPresent(capability -> {
            for (StateCapability state : capability.states()) {
                Requirement requirement = state.requirement();
                if (roadRequirements.putIfAbsent(requirement.requirementId(), requirement) != null) {
                    throw new IllegalArgumentException(
                            "Road capability has a duplicate requirement ID");
                }
            }
        });
        LinkedHashMap<String, Requirement> requirements = new LinkedHashMap<>();
        for (TerracedCityExecutionPlanV5.PaletteEntry entry : persisted.palette()) {
            // Only SET entries carry a state to place; the other operations are checked only
            // through the semantic projection.
            if (entry.operation() != TerracedCityExecutionPlanV5.RecipeOperation.SET) {
                continue;
            }
            String variantId = entry.supplementalVariantId().orElseThrow(
                    () -> new IllegalArgumentException(
                            "V5 SET palette entry has no supplemental variant ID"));
            // A variant missing from the current palette is allowed only as a synthetic road
            // material, whose material root may differ from the current one.
            TerraceMaterialPalette.Variant variant = palette.variant(variantId).orElse(null);
            if (variant == null) {
                String normalizedRequirementId = normalizedRoadRequirementId(variantId);
                if (normalizedRequirementId == null) {
                    throw new IllegalArgumentException(
                            "Referenced V5 supplemental variant is absent from the current palette: "
                                    + variantId);
                }
                // Vanilla road states are validated for role and shape but add no requirement,
                // because they are not registry-state bound.
                String providerId = stateNamespace(entry.declaredState());
                if ("minecraft".equals(providerId)) {
                    resolveRoadState(entry);
                    continue;
                }
                // A road state from another namespace must be a provider that the road materials
                // declare as registry-state bound.
                if (!resolved.registryStateBoundProviderIds().contains(providerId)) {
                    throw new IllegalArgumentException(
                            "Referenced V5 road state has no registry-state binding: "
                                    + entry.declaredState());
                }
                Requirement requirement = roadRequirements.get(normalizedRequirementId);
                // The persisted state must equal the current road requirement byte for byte, and
                // its inferred full-or-slab role must match. For example, a persisted lower slab
                // cannot stand in for a full road requirement.
                if (requirement == null
                        || !requirement.serializedState().equals(entry.declaredState())
                        || requirement.role() != resolveRoadState(entry)) {
                    throw new IllegalArgumentException(
                            "Referenced V5 road state differs from its current capability: "
                                    + variantId);
                }
                // Several persisted road variants that differ only in their hex root normalize to
                // one requirement, so later ones are ignored.
                requirements.putIfAbsent(requirement.requirementId(), requirement);
                continue;
            }
            // The role stored in the persisted entry must still be the variant's role in the
            // current palette.
            if (entry.placementRole() != variant.placementRole()) {
                throw new IllegalArgumentException(
                        "V5 SET palette entry differs from its current semantic variant");
            }
            // Variants from providers that are not registry-state bound need no live capability.
            if (!variant.provider().isRegistryStateBound()) {
                continue;
            }
            // Resolved from the variant's base state, not the persisted state, so the authorized
            // transforms below are computed from the palette's definition.
            SupplementalBlockStateContract.ResolvedState baseState =
                    SupplementalBlockStateContract.resolve(
                            variant.baseBlockState(), liveRole(variant.placementRole()));
            // The requirement always holds the base state. The persisted state may be a rotated
            // form of it, which is checked next.
            Requirement requirement = new Requirement(variant.id(), variant.provider().modId(),
                    variant.baseBlockState(), liveRole(entry.placementRole()),
                    variant.rotationPolicy());
            // The persisted state must equal one of the authorized transform states. For example,
            // a HORIZONTAL variant saved after a rotation is accepted; a state that no rotation
            // produces is rejected.
            if (resolveAuthorizedTransforms(requirement, baseState,
                    baseState.blockId().toString()).stream().noneMatch(
                    transform -> entry.declaredState().equals(transform.serializedState()))) {
                throw new IllegalArgumentException(
                        "V5 SET state is not an allowed live transform of its semantic variant");
            }
            Requirement existing = requirements.putIfAbsent(requirement.requirementId(), requirement);
            // Many palette entries may share one variant; they must all yield the same
            // requirement.
            if (existing != null && !existing.equals(requirement)) {
                throw new IllegalArgumentException(
                        "V5 semantic variant has inconsistent state requirements");
            }
        }
        // A persisted plan with no registry-state-bound SET entries cannot produce a capability.
        if (requirements.isEmpty()) {
            throw new IllegalArgumentException(
                    "Reviewed V5 projection contains no registry-state-bound provider state");
        }
        return capture(requirements.values());
    }

    /**
     * Throws if the two plans differ in anything besides road material roots: palette semantics,
     * building placements or chunk recipes.
     */
    private static void requireV5SemanticProjection(
            TerracedCityExecutionPlanV5 persisted,
            TerracedCityExecutionPlanV5 current,
            TerraceMaterialPalette palette,
            TerracedRoadMaterials.Resolved resolved) {
        // Road variant IDs are normalized without their material root, so the plans may differ
        // only in those roots.
        Map<String, String> persistedPalette = semanticPalette(persisted, palette, resolved);
        // Both plans are projected through the same current palette and road materials, so the
        // comparison ignores palette numbering.
        Map<String, String> currentPalette = semanticPalette(current, palette, resolved);
        // Palette values are compared as sorted lists, so palette IDs may be assigned differently
        // while the multiset of semantic entries must match. Building placements must be equal.
        if (!persistedPalette.values().stream().sorted().toList().equals(
                currentPalette.values().stream().sorted().toList())
                || !persisted.buildingPlacements().equals(current.buildingPlacements())) {
            throw new IllegalArgumentException(
                    "Persisted/current V5 material or building projection differs");
        }
        // Each plan's chunks are projected through its own palette map, so a recipe is compared by
        // its semantic entry and not by its raw palette ID.
        if (!semanticChunks(persisted, persistedPalette).equals(
                semanticChunks(current, currentPalette))) {
            throw new IllegalArgumentException(
                    "Persisted/current V5 chunk projection differs outside material roots");
        }
    }

    /**
     * Maps each palette ID to one string built from its operation, declared state, owner, semantic
     * kind, role and variant key. Road variants are reduced to their normalized ID after they are
     * checked against the current road capability.
     */
    private static Map<String, String> semanticPalette(
            TerracedCityExecutionPlanV5 plan,
            TerraceMaterialPalette palette,
            TerracedRoadMaterials.Resolved resolved) {
        TreeMap<String, String> entries = new TreeMap<>();
        for (TerracedCityExecutionPlanV5.PaletteEntry entry : plan.palette()) {
            // An ID present in the current palette is kept verbatim; otherwise it must be a road
            // variant ID, and it is replaced by its normalized form.
            final String variantKey = entry.supplementalVariantId().map(variantId -> {
                if (palette.variant(variantId).isPresent()) {
                    return variantId;
                }
                String requirementId = normalizedRoadRequirementId(variantId);
                if (requirementId == null) {
                    throw new IllegalArgumentException(
                            "V5 palette contains an unknown supplemental variant: " + variantId);
                }
                String providerId = stateNamespace(entry.declaredState());
                // Called for vanilla road states too, so every synthetic road entry must use the
                // road-surface role and resolve to exactly one of the two shapes.
                SupplementalBlockStateContract.Role role = resolveRoadState(entry);
                if (!"minecraft".equals(providerId)) {
                    if (!resolved.registryStateBoundProviderIds().contains(providerId)) {
                        throw new IllegalArgumentException(
                                "V5 road provider has no semantic registry binding: " + providerId);
                    }
                    // When the road capability is absent the stream is empty and noneMatch is
                    // true, so every non-vanilla road entry then fails.
                    if (resolved.stateCapability().stream()
                                    .flatMap(capability -> capability.states().stream())
                                    .map(StateCapability::requirement)
                                    .noneMatch(requirement -> requirement.requirementId()
                                            .equals(requirementId)
                                            && requirement.serializedState()
                                                    .equals(entry.declaredState())
                                            && requirement.role() == role)) {
                        throw new IllegalArgumentException(
                                "V5 road material differs from its current semantic capability");
                    }
                }
                return requirementId;
            }).orElse("none");
            // NUL separators keep adjacent fields from running together, so that "ab"+"c" and
            // "a"+"bc" give different strings.
            String semanticEntry = entry.operation().name() + '\0'
                    + entry.declaredState() + '\0'
                    + entry.owner() + '\0'
                    + entry.semanticKind() + '\0'
                    + entry.placementRole().name() + '\0'
                    + variantKey;
            // Palette IDs must be unique within one plan.
            if (entries.putIfAbsent(entry.paletteId(), semanticEntry) != null) {
                throw new IllegalArgumentException("Duplicate V5 palette ID");
            }
        }
        return Map.copyOf(entries);
    }

    /**
     * Projects every chunk into its native tile actions and recipes. Each recipe's palette ID is
     * replaced by its semantic string, so two plans can be compared with Map.equals.
     */
    private static Map<TerracedCityExecutionPlanV5.ChunkPosition, ChunkProjection> semanticChunks(
            TerracedCityExecutionPlanV5 plan,
            Map<String, String> semanticEntries) {
        TreeMap<TerracedCityExecutionPlanV5.ChunkPosition, ChunkProjection> projections =
                new TreeMap<>();
        for (TerracedCityExecutionPlanV5.ChunkExecution chunk : plan.chunks()) {
            ArrayList<RecipeProjection> recipes = new ArrayList<>(chunk.recipes().size());
            for (TerracedCityExecutionPlanV5.Recipe recipe : chunk.recipes()) {
                TerracedCityExecutionPlanV5.LocalBox bounds = recipe.bounds();
                // Non-run recipes are marked "FILL" with length 0, which keeps them distinct from
                // any run recipe that has an axis.
                String axis = recipe instanceof TerracedCityExecutionPlanV5.RunRecipe run
                        ? run.axis().name() : "FILL";
                int runLength = recipe instanceof TerracedCityExecutionPlanV5.RunRecipe run
                        ? run.length() : 0;
                recipes.add(new RecipeProjection(recipe.recipeId(), recipe.priority(),
                        recipe.kind().name(), bounds.minimumLocalX(), bounds.minimumY(),
                        bounds.minimumLocalZ(), bounds.maximumLocalX(), bounds.maximumY(),
                        bounds.maximumLocalZ(), axis, runLength,
                        Objects.requireNonNull(semanticEntries.get(recipe.paletteId()),
                                "semantic V5 recipe palette entry")));
            }
            // Native tile actions are compared as given, with no normalization.
            ChunkProjection projection = new ChunkProjection(
                    List.copyOf(chunk.nativeTileActions()), List.copyOf(recipes));
            // Each chunk position may appear once per plan.
            if (projections.putIfAbsent(chunk.position(), projection) != null) {
                throw new IllegalArgumentException("Duplicate semantic V5 chunk");
            }
        }
        return Map.copyOf(projections);
    }

    /**
     * Returns null for any ID outside the road pattern. For example, "b7_cities:road_material/" +
     * 64 hex + "/vehicle/full" becomes "b7_cities:road_material/vehicle/full".
     */
    private static String normalizedRoadRequirementId(String variantId) {
        if (!ROAD_VARIANT.matcher(variantId).matches()) {
            return null;
        }
        String suffix = variantId.substring("b7_cities:road_material/".length());
        // Drops everything up to and including the first slash after the prefix, that is, the hex
        // root segment.
        return "b7_cities:road_material/" + suffix.substring(suffix.indexOf('/') + 1);
    }

    /**
     * Returns the text before the first colon; for example, "minecraft:stone[x=y]" gives
     * "minecraft".
     */
    private static String stateNamespace(String state) {
        int separator = state.indexOf(':');
        // Covers both a missing colon (-1) and an empty namespace (0).
        if (separator <= 0) {
            throw new IllegalArgumentException(
                    "Supplemental state has no canonical registry namespace");
        }
        return state.substring(0, separator);
    }

    /**
     * Infers whether a synthetic road state is a full road surface or a lower slab by trying both
     * live roles; exactly one must accept it.
     */
    private static SupplementalBlockStateContract.Role resolveRoadState(
            TerracedCityExecutionPlanV5.PaletteEntry entry) {
        if (entry.placementRole() != TerracedCityExecutionPlan.PlacementRole.ROAD_SURFACE) {
            throw new IllegalArgumentException(
                    "Synthetic road material uses another V5 placement role");
        }
        SupplementalBlockStateContract.Role selected = null;
        for (SupplementalBlockStateContract.Role role : List.of(
                SupplementalBlockStateContract.Role.ROAD_SURFACE,
                SupplementalBlockStateContract.Role.LOWER_SLAB_SURFACE)) {
            boolean matches;
            // Only IllegalArgumentException counts as "does not match"; any other exception from
            // resolve propagates.
            try {
                SupplementalBlockStateContract.resolve(entry.declaredState(), role);
                matches = true;
            } catch (IllegalArgumentException rejected) {
                matches = false;
            }
            if (matches) {
                // If both roles accept the state, the shape is ambiguous and it is rejected rather
                // than one role being picked.
                if (selected != null) {
                    throw new IllegalArgumentException(
                            "Synthetic road state has ambiguous full/slab semantics");
                }
                selected = role;
            }
        }
        if (selected == null) {
            throw new IllegalArgumentException(
                    "Synthetic road state is not a live full or lower-slab surface");
        }
        return selected;
    }

    /**
     * Already immutable, from List.copyOf in the constructor.
     */
    public List<StateCapability> states() { return states; }

    /**
     * Collected through a TreeSet and then copied with Set.copyOf, which does not promise to keep
     * the sorted iteration order.
     */
    public Set<String> providerModIds() {
        return Set.copyOf(states.stream()
                .map(state -> state.requirement().providerModId())
                .collect(Collectors.toCollection(TreeSet::new)));
    }

    public int stateCount() { return states.size(); }
    public String canonicalRootSha256() { return canonicalRootSha256; }
    /**
     * Returns false for every instance.
     */
    public boolean runtimeEligible() { return false; }
    public boolean authorizesMaterialization() { return false; }

    /**
     * Rebuilds a capability from the stored requirements against the live registry. Any change in
     * block ID, properties, collision height, transforms or collision boxes changes the root and
     * throws IllegalStateException.
     */
    public void requireCurrent() {
        ReferencedSupplementalStateCapability current = capture(
                states.stream().map(StateCapability::requirement).toList());
        if (!canonicalRootSha256.equals(current.canonicalRootSha256)) {
            throw new IllegalStateException(
                    "Referenced supplemental registry-state capability changed");
        }
    }

    /**
     * Returns, in a mutable list, one NONE-mirror transform per allowed rotation, after checking
     * that the live block honours the rotation policy.
     */
    private static List<TransformState> resolveAuthorizedTransforms(
            Requirement requirement,
            SupplementalBlockStateContract.ResolvedState base,
            String blockId) {
        TerraceMaterialPalette.RotationPolicy policy = requirement.rotationPolicy();
        // NEIGHBOR_CONNECTED is accepted only for bases whose resolved state reports a
        // neighbour-derived shape.
        if (policy == TerraceMaterialPalette.RotationPolicy.NEIGHBOR_CONNECTED
                && !base.neighbourShapeDerived()) {
            throw new IllegalArgumentException(
                    "Neighbour-connected capability is not a live Minecraft connector: " + blockId);
        }
        ArrayList<TransformState> transforms = new ArrayList<>();
        // NONE yields only the NONE rotation. Every other policy, including HORIZONTAL and
        // NEIGHBOR_CONNECTED, yields all rotations.
        TerracedCityExecutionPlan.MinecraftRotation[] rotations = policy
                == TerraceMaterialPalette.RotationPolicy.NONE
                ? new TerracedCityExecutionPlan.MinecraftRotation[] {
                        TerracedCityExecutionPlan.MinecraftRotation.NONE
                }
                : TerracedCityExecutionPlan.MinecraftRotation.values();
        for (TerracedCityExecutionPlan.MinecraftRotation rotation : rotations) {
            // Stored transforms always use mirror NONE; mirrors are examined only in the NONE
            // invariance check below.
            SupplementalBlockStateContract.ResolvedState transformed =
                    SupplementalBlockStateContract.applyStructureTransform(base,
                            TerracedCityExecutionPlan.MinecraftMirror.NONE, rotation);
            // A rotation must not swap the block or add a block entity.
            if (!transformed.blockId().equals(base.blockId())
                    || transformed.state().hasBlockEntity()) {
                throw new IllegalArgumentException(
                        "Supplemental transform changed block identity or BE contract: " + blockId);
            }
            // The collision boxes are stored per rotation, so a rotated shape change also shows up
            // in the root.
            transforms.add(new TransformState(
                    TerracedCityExecutionPlan.MinecraftMirror.NONE, rotation,
                    serialized(transformed.state()), collisionBoxes(transformed.state())));
        }
        // Under NONE, the single stored transform must serialize the same as the base.
        if (policy == TerraceMaterialPalette.RotationPolicy.NONE
                && !transforms.getFirst().serializedState().equals(serialized(base.state()))) {
            throw new IllegalArgumentException(
                    "Rotation-invariant supplemental state changed under NONE transform");
        }
        // HORIZONTAL requires a base that the resolver marks as needing a bound transform.
        if (policy == TerraceMaterialPalette.RotationPolicy.HORIZONTAL
                && !base.requiresBoundTransform()) {
            throw new IllegalArgumentException(
                    "Horizontal supplemental capability has no live transform behavior: " + blockId);
        } else if (policy == TerraceMaterialPalette.RotationPolicy.NONE) {
            String original = serialized(base.state());
            for (TerracedCityExecutionPlan.MinecraftMirror mirror
                    : TerracedCityExecutionPlan.MinecraftMirror.values()) {
                for (TerracedCityExecutionPlan.MinecraftRotation rotation
                        : TerracedCityExecutionPlan.MinecraftRotation.values()) {
                    String transformed = serialized(SupplementalBlockStateContract
                            .applyStructureTransform(base, mirror, rotation).state());
                    if (!original.equals(transformed)) {
                        throw new IllegalArgumentException(
                                "Rotation-invariant supplemental capability changes under a Minecraft transform: "
                                        + blockId);
                    }
                }
            }
        }
        // HORIZONTAL needs as many distinct serialized states as there are rotations. A block
        // whose four rotations give only two distinct strings, for example, is rejected.
        if (policy == TerraceMaterialPalette.RotationPolicy.HORIZONTAL
                && transforms.stream().map(TransformState::serializedState).distinct().count()
                        != TerracedCityExecutionPlan.MinecraftRotation.values().length) {
            throw new IllegalArgumentException(
                    "Horizontal supplemental capability does not provide four exact rotations: "
                            + blockId);
        }
        // Left mutable on purpose, because capture sorts it before copying.
        return transforms;
    }

    /**
     * Splits the bracketed property list and sorts it. For example, "mod:block[b=1,a=2]" gives
     * ["a=2", "b=1"], and a state with no bracket gives an empty list.
     */
    private static List<String> canonicalProperties(String serialized) {
        int open = serialized.indexOf('[');
        if (open < 0) {
            return List.of();
        }
        int close = serialized.lastIndexOf(']');
        // The list must close at the very end of the string and must not be empty; "mod:block[]"
        // is rejected.
        if (close != serialized.length() - 1 || close <= open + 1) {
            throw new IllegalArgumentException(
                    "Resolved supplemental state has invalid canonical properties");
        }
        return Arrays.stream(serialized.substring(open + 1, close).split(","))
                .sorted()
                .toList();
    }

    /**
     * Every state string compared or hashed in this class goes through this method, so all
     * comparisons use the same spelling.
     */
    private static String serialized(BlockState state) {
        return DecorStandIns.legacySpelling(BlockStateParser.serialize(state));
    }

    /**
     * Reads the shape with an empty block getter at the origin, so neighbours cannot affect it.
     * The boxes are then sorted by raw bits, giving a fixed hash order whatever order toAabbs
     * returns.
     */
    private static List<CollisionBox> collisionBoxes(BlockState state) {
        var boxes = state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)
                .toAabbs();
        // The box budget is checked before any box is converted.
        if (boxes.size() > MAX_COLLISION_BOXES_PER_STATE) {
            throw new IllegalArgumentException(
                    "Live supplemental collision shape exceeds its box budget");
        }
        return boxes.stream()
                .map(box -> new CollisionBox(Double.doubleToLongBits(box.minX),
                        Double.doubleToLongBits(box.minY), Double.doubleToLongBits(box.minZ),
                        Double.doubleToLongBits(box.maxX), Double.doubleToLongBits(box.maxY),
                        Double.doubleToLongBits(box.maxZ)))
                .sorted(Comparator.comparingLong(CollisionBox::minXBits)
                        .thenComparingLong(CollisionBox::minYBits)
                        .thenComparingLong(CollisionBox::minZBits)
                        .thenComparingLong(CollisionBox::maxXBits)
                        .thenComparingLong(CollisionBox::maxYBits)
                        .thenComparingLong(CollisionBox::maxZBits))
                .toList();
    }

    /**
     * Maps each execution role to the live role of the same name; this switch expression has no
     * default, so it must list every enum constant.
     */
    private static SupplementalBlockStateContract.Role liveRole(
            TerracedCityExecutionPlan.PlacementRole role) {
        return switch (Objects.requireNonNull(role, "execution placement role")) {
            case AIR_CLEARANCE -> SupplementalBlockStateContract.Role.AIR_CLEARANCE;
            case FOUNDATION -> SupplementalBlockStateContract.Role.FOUNDATION;
            case ROAD_SURFACE -> SupplementalBlockStateContract.Role.ROAD_SURFACE;
            case WALK_SURFACE -> SupplementalBlockStateContract.Role.WALK_SURFACE;
            case BOTTOM_STAIR -> SupplementalBlockStateContract.Role.BOTTOM_STAIR;
            case GUARD -> SupplementalBlockStateContract.Role.GUARD;
            case DECORATION -> SupplementalBlockStateContract.Role.DECORATION;
            // Native payload writes are outside this capability and are rejected at every entry
            // point that derives a role.
            case NATIVE_PAYLOAD -> throw new IllegalArgumentException(
                    "Native payload cannot enter supplemental state capabilities");
        };
    }

    /**
     * Every string is prefixed with its byte length and every list with its size, so two different
     * capabilities cannot be spliced into the same byte stream.
     */
    private static String calculateRoot(List<StateCapability> states) {
        Hasher hasher = new Hasher();
        hasher.text(SCHEMA);
        // The state count is hashed first, so an empty capability still gets a root derived from
        // the schema and a zero count.
        hasher.integer(states.size());
        for (StateCapability state : states) {
            Requirement requirement = state.requirement();
            hasher.text(requirement.requirementId());
            hasher.text(requirement.providerModId());
            hasher.text(requirement.serializedState());
            hasher.text(requirement.role().name());
            hasher.text(requirement.rotationPolicy().name());
            hasher.text(state.blockId());
            // Raw bits are hashed, so 0.0 and -0.0 give different roots.
            hasher.longValue(state.collisionHeightBits());
            hasher.bool(state.transformSensitive());
            // Always false once the constructor has passed, but hashed so the layout records it.
            hasher.bool(state.hasBlockEntity());
            hasher.integer(state.properties().size());
            for (String property : state.properties()) {
                hasher.text(property);
            }
            hasher.integer(state.transforms().size());
            for (TransformState transform : state.transforms()) {
                hasher.text(transform.mirror().name());
                hasher.text(transform.rotation().name());
                hasher.text(transform.serializedState());
                hasher.integer(transform.collisionBoxes().size());
                for (CollisionBox box : transform.collisionBoxes()) {
                    hasher.longValue(box.minXBits());
                    hasher.longValue(box.minYBits());
                    hasher.longValue(box.minZBits());
                    hasher.longValue(box.maxXBits());
                    hasher.longValue(box.maxYBits());
                    hasher.longValue(box.maxZBits());
                }
            }
        }
        return hasher.finish();
    }

    /**
     * Applies the length and character checks first, then requires namespace:path form.
     */
    private static String boundedResourceId(String value, String label) {
        String checked = boundedText(value, MAX_REQUIREMENT_ID_CHARACTERS, label);
        if (!RESOURCE_ID.matcher(checked).matches()) {
            throw new IllegalArgumentException("Invalid " + label + ": " + checked);
        }
        return checked;
    }

    /**
     * Enforces the same bound twice, through the length check and the pattern.
     */
    private static String boundedModId(String value) {
        String checked = boundedText(value, MAX_PROVIDER_ID_CHARACTERS, "provider mod ID");
        if (!MOD_ID.matcher(checked).matches()) {
            throw new IllegalArgumentException("Invalid provider mod ID: " + checked);
        }
        return checked;
    }

    /**
     * Rejects null, empty or over-long text, text with leading or trailing characters that trim
     * removes, and any ISO control character.
     */
    private static String boundedText(String value, int maxCharacters, String label) {
        String checked = Objects.requireNonNull(value, label);
        // Comparing with trim() rejects surrounding spaces or controls instead of silently
        // stripping them.
        if (checked.isEmpty() || checked.length() > maxCharacters || !checked.equals(checked.trim())) {
            throw new IllegalArgumentException(label + " is empty, noncanonical or too long");
        }
        for (int index = 0; index < checked.length(); index++) {
            if (Character.isISOControl(checked.charAt(index))) {
                throw new IllegalArgumentException(label + " contains a control character");
            }
        }
        return checked;
    }

    /**
     * Record equality covers all five fields; the conflict checks in the capture methods rely on
     * it.
     */
    public record Requirement(
            String requirementId,
            String providerModId,
            String serializedState,
            SupplementalBlockStateContract.Role role,
            TerraceMaterialPalette.RotationPolicy rotationPolicy) {
        /**
         * Validates each field when constructed, so an invalid palette or plan value fails as soon
         * as a Requirement is built.
         */
        public Requirement {
            requirementId = boundedResourceId(requirementId, "requirement ID");
            providerModId = boundedModId(providerModId);
            serializedState = boundedText(serializedState, MAX_STATE_CHARACTERS,
                    "serialized state");
            role = Objects.requireNonNull(role, "supplemental placement role");
            rotationPolicy = Objects.requireNonNull(rotationPolicy, "supplemental rotation policy");
        }
    }

    /**
     * One resolved requirement, with the live facts that calculateRoot hashes.
     */
    public record StateCapability(
            Requirement requirement,
            String blockId,
            long collisionHeightBits,
            boolean transformSensitive,
            boolean hasBlockEntity,
            List<String> properties,
            List<TransformState> transforms) {
        public StateCapability {
            requirement = Objects.requireNonNull(requirement, "state requirement");
            blockId = boundedResourceId(blockId, "resolved block ID");
            // The stored bits must decode to a finite height from 0 to 2 inclusive; for example, a
            // full block at 1.0 passes and NaN fails.
            double height = Double.longBitsToDouble(collisionHeightBits);
            if (!Double.isFinite(height) || height < 0.0D || height > 2.0D) {
                throw new IllegalArgumentException("Invalid resolved collision height");
            }
            // This flag exists only to be hashed; a true value can never be constructed.
            if (hasBlockEntity) {
                throw new IllegalArgumentException(
                        "Supplemental registry capability forbids block entities");
            }
            properties = List.copyOf(Objects.requireNonNull(properties, "canonical resolved properties"));
            // Properties must already be sorted and non-blank, matching what canonicalProperties
            // produces.
            if (!properties.equals(properties.stream().sorted().toList())
                    || properties.stream().anyMatch(String::isBlank)) {
                throw new IllegalArgumentException("Resolved supplemental properties are not canonical");
            }
            transforms = List.copyOf(Objects.requireNonNull(transforms, "resolved transform states"));
            // One transform for NONE, otherwise one per rotation constant, matching what
            // resolveAuthorizedTransforms builds.
            int expectedTransforms = requirement.rotationPolicy()
                    == TerraceMaterialPalette.RotationPolicy.NONE
                    ? 1 : TerracedCityExecutionPlan.MinecraftRotation.values().length;
            if (transforms.size() != expectedTransforms) {
                throw new IllegalArgumentException("Incomplete supplemental mirror/rotation capability");
            }
        }
    }

    /**
     * One mirror and rotation applied to a base state, with the resulting serialized state and
     * collision boxes.
     */
    public record TransformState(
            TerracedCityExecutionPlan.MinecraftMirror mirror,
            TerracedCityExecutionPlan.MinecraftRotation rotation,
            String serializedState,
            List<CollisionBox> collisionBoxes) {
        public TransformState {
            mirror = Objects.requireNonNull(mirror, "Minecraft mirror");
            rotation = Objects.requireNonNull(rotation, "Minecraft rotation");
            serializedState = boundedText(serializedState, MAX_STATE_CHARACTERS, "transformed state");
            // Defensively copied, and the box budget is enforced again here.
            collisionBoxes = List.copyOf(Objects.requireNonNull(collisionBoxes, "transformed collision boxes"));
            if (collisionBoxes.size() > MAX_COLLISION_BOXES_PER_STATE) {
                throw new IllegalArgumentException("Transformed collision shape exceeds its box budget");
            }
        }
    }

    /**
     * One axis-aligned box kept as raw double bits, so equality and hashing are exact.
     */
    public record CollisionBox(
            long minXBits, long minYBits, long minZBits,
            long maxXBits, long maxYBits, long maxZBits) {
        public CollisionBox {
            double minX = finite(minXBits, "minimum X");
            double minY = finite(minYBits, "minimum Y");
            double minZ = finite(minZBits, "minimum Z");
            double maxX = finite(maxXBits, "maximum X");
            double maxY = finite(maxYBits, "maximum Y");
            double maxZ = finite(maxZBits, "maximum Z");
            // Each minimum must not exceed its maximum; equal values are allowed.
            if (minX > maxX || minY > maxY || minZ > maxZ) {
                throw new IllegalArgumentException("Collision box coordinates are unordered");
            }
        }

        /**
         * Rejects NaN and infinite coordinates.
         */
        private static double finite(long bits, String name) {
            double value = Double.longBitsToDouble(bits);
            if (!Double.isFinite(value)) {
                throw new IllegalArgumentException("Collision box " + name + " is not finite");
            }
            return value;
        }
    }

    /**
     * Compared by record equality in requireV5SemanticProjection; list order matters.
     */
    private record ChunkProjection(
            List<TerracedCityExecutionPlan.NativeTileAction> nativeActions,
            List<RecipeProjection> recipes) {}

    /**
     * Carries everything about a recipe except its palette ID, which is replaced by the semantic
     * material string.
     */
    private record RecipeProjection(
            String recipeId,
            int priority,
            String kind,
            int minimumLocalX,
            int minimumY,
            int minimumLocalZ,
            int maximumLocalX,
            int maximumY,
            int maximumLocalZ,
            String axis,
            int length,
            String semanticMaterial) {}

    /**
     * Feeds fixed-width, length-prefixed fields into one SHA-256 digest. finish must be called
     * once, at the end.
     */
    private static final class Hasher {
        private final MessageDigest digest;

        private Hasher() {
            try {
                // Every Java platform must provide SHA-256, so this failure path should not occur
                // in practice.
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException exception) {
                throw new IllegalStateException("SHA-256 is unavailable", exception);
            }
        }

        private void text(String value) {
            // UTF-8 bytes are prefixed with their byte count, not their character count.
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            integer(bytes.length);
            digest.update(bytes);
        }

        private void integer(int value) {
            // ByteBuffer writes big-endian by default, so the hash does not depend on platform
            // byte order.
            digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
        }

        private void longValue(long value) {
            digest.update(ByteBuffer.allocate(Long.BYTES).putLong(value).array());
        }

        /**
         * One byte per flag: 1 for true and 0 for false.
         */
        private void bool(boolean value) {
            digest.update((byte) (value ? 1 : 0));
        }

        /**
         * Lowercase hex of the 32-byte digest, 64 characters in all.
         */
        private String finish() {
            return HexFormat.of().formatHex(digest.digest());
        }
    }
}
