/*
 * Turns one validated Lost Cities building-part floor into a per-character table of resolved block
 * placements and binds that table to SHA-256 roots. resolve checks the live part, its vertical
 * slices and its compiled palette cell by cell against the hashed source recipe. It then compiles
 * a typed local palette from the exact source states, and rotates and classifies each state inside
 * a DtcTerracedNativeTransformScope, re-checking before the scope closes that nothing it read has
 * changed. classify maps each transformed state to an initial write, a final state and a Helper
 * tag, and ResolvedFloor hashes the outcome. resolvePrepared instead wraps entries and roots
 * already held by a DtcPreparedNativeEnvironment for one lease. Any mismatch raises
 * IllegalArgumentException through require, so a floor is either fully resolved or rejected.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.surface.AuthoredBuildingAccessValidator;
import com.ixnovik.cities.city.terrace.execution.TerracedNativePartCallPlanV2;
import com.ixnovik.cities.city.terrace.execution.TerracedNativePayloadPlan;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import mcjty.lostcities.setup.Config;
import mcjty.lostcities.varia.Tools;
import mcjty.lostcities.worldgen.LostCityTerrainFeature;
import mcjty.lostcities.worldgen.lost.BuildingInfo;
import mcjty.lostcities.worldgen.lost.Transform;
import mcjty.lostcities.worldgen.lost.cityassets.CompiledPalette;
import mcjty.lostcities.worldgen.lost.cityassets.IBuildingPart;
import mcjty.lostcities.worldgen.lost.cityassets.Palette;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class DtcNativePaletteResolver {
    /**
     * Leading digest text of every root built by the live-resolution constructor of ResolvedFloor;
     * changing this string changes all such roots.
     */
    public static final String SCHEMA = "dtc-cities:resolved-native-floor:v4";
    /**
     * Leading digest text of every root built for a prepared lease, which keeps prepared roots
     * apart from live roots even when they hash equal data.
     */
    public static final String PREPARED_SCHEMA = "dtc-cities:resolved-prepared-native-floor:v1";

    /**
     * One shared Random handed to palette lookups; any draw through it throws, which lets
     * requireDeterministicPaletteState detect a palette entry that picks among several states.
     */
    private static final Random FORBIDDEN_PALETTE_RANDOM = new ForbiddenPaletteRandom();

    private DtcNativePaletteResolver() {
    }

    /**
     * Builds a floor from a prepared lease without reading the live world. The lease descriptor
     * must equal a fresh capture of the source call, its source floor hash must equal the
     * descriptor's, and its transform must carry the call's rotation name. Entries, floor root and
     * epoch root are taken from the environment, and the result's own root hashes them together
     * with the call fields.
     */
    static ResolvedFloor resolvePrepared(
            final DtcNativePreparedFloorArena.NativeFloorLease lease,
            final TerracedNativePayloadPlan.PartCall call,
            final DtcPreparedNativeEnvironment environment) {
        final DtcNativePreparedFloorArena.NativeFloorLease exactLease = Objects.requireNonNull(lease, "exact prepared native lease");
        final TerracedNativePayloadPlan.PartCall sourceCall = Objects.requireNonNull(call, "original source-derived native call");
        final DtcPreparedNativeEnvironment preparedEnvironment = Objects.requireNonNull(environment, "actual prepared native environment");
        final TerracedNativePartCallPlanV2.PartCallDescriptor descriptor = exactLease.descriptor();
        // The three conditions are joined with &&, so a single require covers them and the first
        // failing one stops evaluation of the rest.
        require(descriptor.equals(TerracedNativePartCallPlanV2.PartCallDescriptor.capture(sourceCall))
                        && exactLease.sourceFloorRootSha256().equals(descriptor.sourceFloorRootSha256())
                        && exactLease.transform().name().equals(sourceCall.rotation().name()),
                "Prepared native resolution differs from the original descriptor/source/transform");
        // The environment's entry map is used as it is, without copying; only its identity is
        // checked again after construction.
        final Map<Character, ResolvedEntry> preparedEntries = preparedEnvironment.preparedEntries(exactLease);
        final String preparedFloorRoot = preparedEnvironment.preparedFloorRootSha256(exactLease);
        final ResolvedFloor resolved = new ResolvedFloor(
                sourceCall,
                preparedEntries,
                preparedFloorRoot,
                preparedEnvironment.preparedResolutionEpochRootSha256(),
                exactLease.preparedSourceDefaults());
        // Read again after the floor is built: the descriptor and the entry map must be the very
        // same instances, and the floor root must be unchanged. A lease whose prepared data is
        // replaced during this call is therefore rejected rather than producing a floor that mixes
        // old and new data.
        require(exactLease.descriptor() == descriptor
                        && preparedEnvironment.preparedEntries(exactLease) == preparedEntries
                        && preparedEnvironment.preparedFloorRootSha256(exactLease).equals(preparedFloorRoot),
                "Prepared native resolution lifetime or exact classification changed");
        return resolved;
    }

    /**
     * Resolves a floor against the live feature. The order matters. Identities and geometry are
     * checked before any palette read, and the typed palette is compiled from the source states
     * before the scope is entered. Every input snapshotted here is compared again before the scope
     * closes.
     */
    public static ResolvedFloor resolve(final LostCityTerrainFeature feature,
                                        final BuildingInfo info,
                                        final IBuildingPart part,
                                        final TerracedNativePayloadPlan.PartCall call) {
        Objects.requireNonNull(feature, "native feature");
        Objects.requireNonNull(info, "native building info");
        Objects.requireNonNull(part, "native part");
        Objects.requireNonNull(call, "projected native call");
        // The feature and the building info must share the same provider and profile instances;
        // identity is compared, not equality.
        require(feature.provider == info.provider && feature.profile == info.profile,
                "Native palette feature/provider/profile identities differ");
        require(info.buildingType != null, "Native palette has no selected building");
        // The projected call must name the same chunk coordinates and building id that the live
        // info reports.
        requireTileIdentity(
                call.chunk().x(),
                call.chunk().z(),
                call.nativeBuildingId(),
                info.coord.chunkX(),
                info.coord.chunkZ(),
                info.buildingType.getId().toString());
        // Rotation, block-entity type lookup and the helper state sets are read only through this
        // interface, so a feature without it cannot be resolved.
        require(feature instanceof DtcNativeStateTransformAccess,
                "Exact native state access mixin is not applied");
        final DtcNativeStateTransformAccess access = (DtcNativeStateTransformAccess) feature;

        // Only a 16 by 16 part with six slices and neither forcedair nor nowater metadata is
        // accepted, which matches the fixed layout indexed by the loop below.
        require(call.partId().equals(part.getName())
                        && part.getXSize() == 16
                        && part.getZSize() == 16
                        && part.getSliceCount() == 6
                        && !part.getMetaBoolean("forcedair")
                        && !part.getMetaBoolean("nowater"),
                "Live native part geometry/metadata differs from the exact source recipe");
        // The payload rows are stored layer by layer: six layers of 16 rows each, every row a
        // string indexed by x.
        final AuthoredBuildingAccessValidator.NativeFloorPayload payload = call.sourceFloor();
        final Set<Character> liveCharacters = new TreeSet<>();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                final char[] vSlice = part.getVSlice(x, z);
                // A missing slice is allowed and reads as a column of spaces; a present slice must
                // hold exactly six characters.
                require(vSlice == null || vSlice.length == 6,
                        "Live native vertical slice height differs");
                for (int y = 0; y < 6; y++) {
                    // Row y * 16 + z holds layer y at depth z. For x = 3, y = 2 and z = 5, the
                    // expected character is index 3 of row 37.
                    final char expected = payload.rows().get(y * 16 + z).charAt(x);
                    final char liveCharacter = vSlice == null ? ' ' : vSlice[y];
                    require(liveCharacter == expected,
                            "Live native part cell differs from its hashed source recipe");
                    // Collects every character that actually occurs, so the palette checks below
                    // cover only used characters; the TreeSet also fixes their order.
                    liveCharacters.add(expected);
                }
            }
        }
        // The palette the feature computes for this part; each used character is compared against
        // it below.
        final CompiledPalette palette = feature.computePalette(info, part);
        final Transform transform = Transform.valueOf(call.rotation().name());
        // Snapshot of the profile JSON and flags. All of them are compared with live values again
        // before the scope closes, so a change during resolution is rejected.
        final String profileJson = info.profile.toJson(false).toString();
        final boolean avoidWater = info.profile.AVOID_WATER;
        final boolean avoidFoliage = info.getEffectiveCitySettings().avoidFoliage();
        final boolean forceSaplingGrowth = Config.FORCE_SAPLING_GROWTH.get();
        // Copies of the helper state sets taken up front. Classification reads these copies, and
        // the live sets must still equal them at the end.
        final Set<BlockState> poiStates = Set.copyOf(access.dtcCities$nativeStatesNeedingPoiUpdate());
        final Set<BlockState> lightingStates = Set.copyOf(access.dtcCities$nativeStatesNeedingLightingUpdate());
        final Set<BlockState> todoStates = Set.copyOf(access.dtcCities$nativeStatesNeedingTodo());
        final Map<Character, ResolvedEntry> entries = new TreeMap<>();
        final Map<Character, BlockState> sourceStates = new TreeMap<>();
        final Map<Character, CompoundTag> tags = new TreeMap<>();
        final Map<Character, BlockState> parsedSourceStates = new TreeMap<>();
        // Keyed by the source string. A source string that uses a bound default must resolve to
        // the same state instance every time it appears.
        final Map<String, DtcNativeSourceStateContract.BoundSourceState> sourceDefaultBindings = new TreeMap<>();
        final Set<Character> paletteInfoCharacters = new TreeSet<>();

        // Check each used source palette entry against the live palette and collect the typed inputs.
        for (final Character character : liveCharacters) {
            final AuthoredBuildingAccessValidator.NativePaletteEntry source = payload.palette().get(character);
            // Typed state from the source contract; it is kept apart from the Tools parse below,
            // which is used only to match the live palette.
            final DtcNativeSourceStateContract.BoundSourceState boundSource =
                    DtcNativeSourceStateContract.resolve(source.blockState());
            final BlockState sourceState = boundSource.state();
            if (boundSource.usesBoundDefault()) {
                final DtcNativeSourceStateContract.BoundSourceState previous =
                        sourceDefaultBindings.putIfAbsent(boundSource.source(), boundSource);
                require(previous == null || previous.state() == boundSource.state(),
                        "Native source default changed during source validation");
            }
            final BlockState parsedSourceState = Objects.requireNonNull(
                    Tools.stringToState(source.blockState()),
                    "native source decoding");
            // The live palette must yield exactly the parsed state for this character without
            // drawing randomness; the location text only labels a failure.
            requireDeterministicPaletteState(
                    palette,
                    character,
                    parsedSourceState,
                    call.partId() + " chunk=" + call.chunk() + " floor=" + call.floor());
            final Palette.Info paletteInfo = palette.getInfo(character);
            // Palette info may carry a block-entity tag but no torch, mob or loot effect.
            require(paletteInfo == null
                            || (!paletteInfo.isTorch()
                            && paletteInfo.mobId() == null
                            && paletteInfo.loot() == null),
                    "Live native palette introduced a torch/mob/loot effect");
            // Decodes the optional block-entity JSON into NBT through the codec; getOrThrow fails
            // the whole resolution on input the codec rejects.
            final CompoundTag tag = source.blockEntityTagJson()
                    .map(json -> CompoundTag.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).getOrThrow())
                    .orElse(null);
            // The decoded tag must equal the live info tag, where a character without info counts
            // as having no tag.
            require(Objects.equals(tag, paletteInfo == null ? null : paletteInfo.tag()),
                    "Live native block-entity tag differs from its exact source recipe");
            sourceStates.put(character, sourceState);
            parsedSourceStates.put(character, parsedSourceState);
            if (tag != null) {
                // Stored as a copy, so the maps passed into the scope do not share tag objects
                // with the decoded value.
                tags.put(character, tag.copy());
            }
            if (paletteInfo != null) {
                paletteInfoCharacters.add(character);
            }
        }

        // Built from the typed source states, not from the live palette; inside the scope the
        // feature must return exactly this instance.
        final CompiledPalette typedSourcePalette = compileTypedPalette(sourceStates, tags);
        // The scope receives a frozen copy of every validated input and is closed by
        // try-with-resources, also when a check inside throws.
        try (DtcTerracedNativeTransformScope.Scope ignored = DtcTerracedNativeTransformScope.enter(
                new ValidatedTransformInputs(
                        feature,
                        info,
                        part,
                        call,
                        transform,
                        sourceStates,
                        parsedSourceStates,
                        tags,
                        typedSourcePalette,
                        sourceDefaultBindings))) {
            // Identity check that, within the scope, palette computation for this info and part
            // yields the typed palette.
            require(feature.computePalette(info, part) == typedSourcePalette,
                    "Scoped native typed palette identity differs");
            // Iterates in character order over the typed states, which are the states actually
            // rotated and placed.
            for (final Map.Entry<Character, BlockState> sourceEntry : sourceStates.entrySet()) {
                final char character = sourceEntry.getKey();
                final BlockState sourceState = sourceEntry.getValue();
                requireDeterministicPaletteState(typedSourcePalette, character, sourceState, call.partId());
                // Rotates through the feature access; the result must be the very instance that
                // Minecraft's own rotate returns for the same rotation.
                final BlockState transformed = Objects.requireNonNull(
                        access.dtcCities$transformNativeState(transform, sourceState),
                        "native transformed state");
                require(transformed == sourceState.rotate(transform.getMcRotation()),
                        "Native rotation disagrees with Minecraft block geometry: "
                                + BlockStateParser.serialize(sourceState));
                // The helper-set tests use the transformed state, because the helper sets are
                // checked against the state that will actually be placed.
                final ResolvedEntry entry = classify(
                        transformed,
                        tags.get(character),
                        paletteInfoCharacters.contains(character),
                        feature.air,
                        feature.liquid,
                        avoidWater,
                        avoidFoliage,
                        forceSaplingGrowth,
                        poiStates.contains(transformed),
                        lightingStates.contains(transformed),
                        todoStates.contains(transformed),
                        call.hardAirMode());
                // For NBT entries, the feature's block-entity type for the state must have the
                // same registry id as the type classify chose, and must accept the state.
                if (entry.helper() == Helper.BLOCK_ENTITY_NBT) {
                    final BlockEntityType<?> type = access.dtcCities$nativeBlockEntityType(transformed);
                    require(type != null
                                    && entry.blockEntityTypeId().orElseThrow()
                                    .equals(Objects.requireNonNull(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type))
                                            .toString())
                                    && type.isValid(transformed),
                            "Native cached block-entity type differs from the validated registry type");
                }
                entries.put(character, entry);
            }
            // Every snapshot taken before the scope must still hold; otherwise the entries could
            // mix old and new settings.
            require(profileJson.equals(info.profile.toJson(false).toString())
                            && avoidWater == info.profile.AVOID_WATER
                            && avoidFoliage == info.getEffectiveCitySettings().avoidFoliage()
                            && forceSaplingGrowth == Config.FORCE_SAPLING_GROWTH.get()
                            && poiStates.equals(access.dtcCities$nativeStatesNeedingPoiUpdate())
                            && lightingStates.equals(access.dtcCities$nativeStatesNeedingLightingUpdate())
                            && todoStates.equals(access.dtcCities$nativeStatesNeedingTodo()),
                    "Native profile/helper cache changed during resolution");
            // Checked a second time after classification, so a palette replaced during the loop is
            // caught.
            require(feature.computePalette(info, part) == typedSourcePalette,
                    "Scoped native typed palette identity changed");
            // Final pass over all used characters: the live palette must still yield the parsed
            // states and tags, and rotating each source again must still give the classified
            // instance.
            for (final Map.Entry<Character, BlockState> sourceEntry : sourceStates.entrySet()) {
                requireDeterministicPaletteState(
                        palette,
                        sourceEntry.getKey(),
                        parsedSourceStates.get(sourceEntry.getKey()),
                        call.partId());
                requireExactPaletteInfo(palette, sourceEntry.getKey(), tags.get(sourceEntry.getKey()));
                require(entries.get(sourceEntry.getKey()).transformedState()
                                == access.dtcCities$transformNativeState(transform, sourceEntry.getValue()),
                        "Native transform/tag state changed during resolution");
            }
        }

        // The helper state sets are reduced to order-independent digests before they enter the
        // floor roots.
        return new ResolvedFloor(
                call,
                entries,
                profileJson,
                avoidWater,
                avoidFoliage,
                forceSaplingGrowth,
                setRoot(poiStates),
                setRoot(lightingStates),
                setRoot(todoStates),
                sourceDefaultBindings);
    }

    /**
     * Immutable record of what resolve validated, handed to the transform scope. The identity
     * fields capture the live provider, profile, driver and building type, so verifyMetadata can
     * later detect any of them being swapped.
     */
    static final class ValidatedTransformInputs {
        private final LostCityTerrainFeature feature;
        private final BuildingInfo info;
        private final IBuildingPart part;
        private final TerracedNativePayloadPlan.PartCall call;
        private final Object provider;
        private final Object profile;
        private final Object driver;
        private final Object buildingType;
        private final Transform transform;
        private final Set<BlockState> states;
        private final Map<Character, BlockState> inputs;
        private final Map<Character, BlockState> originalStates;
        private final Map<Character, CompoundTag> tags;
        private final CompiledPalette typedPalette;
        private final Map<String, DtcNativeSourceStateContract.BoundSourceState> sourceDefaultBindings;

        private ValidatedTransformInputs(
                final LostCityTerrainFeature feature,
                final BuildingInfo info,
                final IBuildingPart part,
                final TerracedNativePayloadPlan.PartCall call,
                final Transform transform,
                final Map<Character, BlockState> sourceStates,
                final Map<Character, BlockState> parsedSourceStates,
                final Map<Character, CompoundTag> tags,
                final CompiledPalette typedPalette,
                final Map<String, DtcNativeSourceStateContract.BoundSourceState> sourceDefaultBindings) {
            this.feature = feature;
            this.info = info;
            this.part = part;
            this.call = call;
            // requireNonNull makes a missing provider, profile, driver or building type fail at
            // capture time rather than later.
            this.provider = Objects.requireNonNull(feature.provider);
            this.profile = Objects.requireNonNull(feature.profile);
            this.driver = Objects.requireNonNull(feature.getDriver());
            this.buildingType = Objects.requireNonNull(info.buildingType);
            this.transform = transform;
            // Identity-based set: membership means the same BlockState instance, which matches the
            // == comparisons used throughout this class.
            final Set<BlockState> states = Collections.newSetFromMap(new IdentityHashMap<BlockState, Boolean>());
            states.addAll(sourceStates.values());
            this.states = Collections.unmodifiableSet(states);
            // Both maps are sorted copies, so changes to the caller's maps do not reach this
            // record.
            this.inputs = Collections.unmodifiableMap(new TreeMap<>(sourceStates));
            this.originalStates = Collections.unmodifiableMap(new TreeMap<>(parsedSourceStates));
            final TreeMap<Character, CompoundTag> copiedTags = new TreeMap<>();
            // Tags are deep-copied per character, so the record cannot be changed through the
            // caller's tag objects.
            tags.forEach((character, tag) -> copiedTags.put(character, tag.copy()));
            this.tags = Collections.unmodifiableMap(copiedTags);
            this.typedPalette = Objects.requireNonNull(typedPalette);
            this.sourceDefaultBindings = Collections.unmodifiableMap(new TreeMap<>(sourceDefaultBindings));
            // Checks the captured identities at once, so a record that exists was consistent when
            // it was built.
            verifyMetadata();
        }

        Object feature() {
            return feature;
        }

        Object info() {
            return info;
        }

        Object part() {
            return part;
        }

        Transform transform() {
            return transform;
        }

        Set<BlockState> states() {
            return states;
        }

        CompiledPalette typedPalette() {
            return typedPalette;
        }

        /**
         * Confirms every bound source default still resolves as captured, then that the typed
         * palette still yields each typed state and tag.
         */
        void verifyTypedPalette() {
            sourceDefaultBindings.values().forEach(DtcNativeSourceStateContract.BoundSourceState::verifyCurrent);
            DtcNativePaletteResolver.requireTypedPalette(typedPalette, inputs, tags);
        }

        /**
         * Checks a given palette against the parsed source states, not the typed ones, together
         * with the copied tags.
         */
        void verifyOriginalPalette(final CompiledPalette palette) {
            for (final Map.Entry<Character, BlockState> source : originalStates.entrySet()) {
                requireDeterministicPaletteState(
                        palette,
                        source.getKey(),
                        source.getValue(),
                        call.partId());
                requireExactPaletteInfo(
                        palette,
                        source.getKey(),
                        tags.get(source.getKey()));
            }
        }

        /**
         * Repeats resolve's entry checks (identities, tile, part geometry, metadata and rotation
         * name) against the captured values and throws on the first difference.
         */
        void verifyMetadata() {
            DtcNativePaletteResolver.require(feature.provider == provider
                            && info.provider == provider
                            && feature.profile == profile
                            && info.profile == profile
                            && feature.getDriver() == driver
                            && info.buildingType == buildingType,
                    "Scoped native transform live metadata identity changed");
            DtcNativePaletteResolver.requireTileIdentity(
                    call.chunk().x(),
                    call.chunk().z(),
                    call.nativeBuildingId(),
                    info.coord.chunkX(),
                    info.coord.chunkZ(),
                    info.buildingType.getId().toString());
            DtcNativePaletteResolver.require(call.partId().equals(part.getName())
                            && part.getXSize() == 16
                            && part.getZSize() == 16
                            && part.getSliceCount() == 6
                            && !part.getMetaBoolean("forcedair")
                            && !part.getMetaBoolean("nowater")
                            && call.rotation().name().equals(transform.name()),
                    "Scoped native transform part/call identity changed");
        }
    }

    /**
     * Builds a fresh Lost Cities palette with one fixed entry per used character and compiles it.
     * The limit 1536 is 16 * 16 * 6, the cell count of one floor, which bounds the number of
     * distinct characters. Tags may only attach to characters that have a state.
     */
    static CompiledPalette compileTypedPalette(
            final Map<Character, BlockState> sourceStates,
            final Map<Character, CompoundTag> tags) {
        // An empty state map is rejected as well, so a compiled typed palette always has at least
        // one character.
        require(!sourceStates.isEmpty()
                        && sourceStates.size() <= 1536
                        && tags.size() <= sourceStates.size(),
                "Typed native palette input budget");
        final Palette palette = new Palette("dtc_terraced_typed_local");
        int stateCount = 0;
        for (final Map.Entry<Character, BlockState> state : sourceStates.entrySet()) {
            // Counting during iteration catches a map whose traversal does not agree with its
            // size.
            require(++stateCount <= 1536, "Typed native palette traversal budget");
            final CompoundTag tag = tags.get(state.getKey());
            // Each entry fixes one state and an Info holding a copy of its tag;
            // requireTypedPalette afterwards confirms the compiled info has no torch, mob or loot.
            palette.getPalette().put(
                    Objects.requireNonNull(state.getKey()),
                    new Palette.PE(
                            Objects.requireNonNull(state.getValue()),
                            new Palette.Info(null, null, false, tag == null ? null : tag.copy())));
        }
        require(stateCount == sourceStates.size(), "Typed native palette state count changed");
        int tagCount = 0;
        for (final Character character : tags.keySet()) {
            require(++tagCount <= 1536, "Typed native palette tag traversal budget");
            // A tag for a character without a state would not be placed by the loop above, so it
            // is rejected.
            require(sourceStates.containsKey(character), "Foreign typed native palette tag");
        }
        require(tagCount == tags.size(), "Typed native palette tag count changed");
        // The compiled result is verified before it is returned, so a compiled palette that adds,
        // drops or alters characters never leaves this method.
        final CompiledPalette compiled = new CompiledPalette(palette);
        requireTypedPalette(compiled, sourceStates, tags);
        return compiled;
    }

    /**
     * Proves a compiled palette holds exactly the given characters, each yielding its own state
     * instance without randomness and carrying exactly its tag.
     */
    static void requireTypedPalette(
            final CompiledPalette palette,
            final Map<Character, BlockState> sourceStates,
            final Map<Character, CompoundTag> tags) {
        require(!sourceStates.isEmpty()
                        && sourceStates.size() <= 1536
                        && tags.size() <= sourceStates.size(),
                "Typed native palette validation budget");
        // Compares the full character sets, so extra characters in the palette fail just like
        // missing ones.
        require(palette.getCharacters().equals(sourceStates.keySet()),
                "Typed native palette character inventory differs");
        int stateCount = 0;
        for (final Map.Entry<Character, BlockState> state : sourceStates.entrySet()) {
            require(++stateCount <= 1536, "Typed native palette validation traversal budget");
            requireDeterministicPaletteState(palette, state.getKey(), state.getValue(), "typed source");
            requireExactPaletteInfo(palette, state.getKey(), tags.get(state.getKey()));
        }
        require(stateCount == sourceStates.size(), "Typed native palette validation count changed");
    }

    /**
     * Rejects torch, mob or loot effects and requires the info tag to equal the expected one; a
     * null info matches only a null expected tag.
     */
    private static void requireExactPaletteInfo(
            final CompiledPalette palette,
            final char character,
            final CompoundTag expectedTag) {
        final Palette.Info info = palette.getInfo(character);
        require(info == null || (!info.isTorch() && info.mobId() == null && info.loot() == null),
                "Native palette introduced a torch/mob/loot effect");
        require(Objects.equals(expectedTag, info == null ? null : info.tag()),
                "Native palette tag differs from exact source");
    }

    /**
     * Looks a character up with the forbidden Random. A palette entry that needs a random draw
     * throws instead of picking silently, and the returned state must be the same instance as the
     * expected one.
     */
    static BlockState requireDeterministicPaletteState(
            final CompiledPalette palette,
            final char character,
            final BlockState expectedState,
            final String location) {
        final CompiledPalette source = Objects.requireNonNull(palette);
        final BlockState expected = Objects.requireNonNull(expectedState);
        final String where = Objects.requireNonNull(location);
        // Label text such as U+0023 for the character #, because toHexDigits on a char gives four
        // hex digits.
        final String label = "U+" + HexFormat.of().toHexDigits(character) + " in " + where;
        final BlockState actual;
        final boolean exact;
        try {
            actual = source.get(character, FORBIDDEN_PALETTE_RANDOM);
            exact = actual == expected;
        } catch (final PaletteRandomRequested ignored) {
            throw new IllegalArgumentException(
                    "Live native palette requests forbidden random selection: " + label);
        }
        require(exact,
                "Live native palette state differs: " + label
                        + " expected=" + BlockStateParser.serialize(expected)
                        + " actual=" + (actual == null ? "<missing>" : BlockStateParser.serialize(actual)));
        return actual;
    }

    /**
     * A single preallocated throwable; the super call disables suppression and stack traces, so
     * throwing it does no per-lookup work. Being an Error, it is not caught by catch (Exception)
     * handlers between the palette and the catch above.
     */
    private static final class PaletteRandomRequested extends Error {
        private static final long serialVersionUID = 1L;
        private static final PaletteRandomRequested INSTANCE = new PaletteRandomRequested();

        private PaletteRandomRequested() {
            super(null, null, false, false);
        }
    }

    /**
     * Overrides next and nextInt(bound), so any draw that goes through either of them throws the
     * shared error.
     */
    private static final class ForbiddenPaletteRandom extends Random {
        private static final long serialVersionUID = 1L;

        private ForbiddenPaletteRandom() {
            super(0L);
        }

        @Override
        protected int next(final int bits) {
            throw PaletteRandomRequested.INSTANCE;
        }

        @Override
        public int nextInt(final int bound) {
            throw PaletteRandomRequested.INSTANCE;
        }
    }

    /**
     * Decides what one transformed state becomes: initial is written first, final is the deferred
     * state, and helper names the follow-up work. Cases are tried in a fixed order: air, liquid,
     * structure void, palette info, POI, lighting, then saplings and flowers. The first match
     * wins, so a state with palette info never gets a POI or lighting helper.
     */
    static ResolvedEntry classify(final BlockState state,
                                  final CompoundTag tag,
                                  final boolean hasPaletteInfo,
                                  final BlockState air,
                                  final BlockState liquid,
                                  final boolean avoidWater,
                                  final boolean avoidFoliage,
                                  final boolean forceSaplingGrowth,
                                  final boolean poi,
                                  final boolean lighting,
                                  final boolean todo,
                                  final AuthoredBuildingAccessValidator.NativeHardAirMode hardAirMode) {
        Objects.requireNonNull(state);
        Objects.requireNonNull(air);
        Objects.requireNonNull(liquid);
        Objects.requireNonNull(hardAirMode);
        // A tag can only come from palette info, so a tag without info is rejected.
        require(tag == null || hasPaletteInfo,
                "Native tag has no palette information owner");
        // Air writes nothing: the initial and final states are both null.
        if (state == air) {
            require(tag == null, "Skipped native air cannot apply block-entity NBT");
            return entry(state, null, null, Helper.NONE);
        }
        if (state == liquid) {
            require(tag == null, "Native liquid substitution cannot apply block-entity NBT");
            // With avoidWater the liquid becomes air; otherwise the liquid is kept. The written
            // and final states are both the replacement.
            final BlockState replacement = avoidWater ? air : liquid;
            return entry(state, replacement, replacement, Helper.NONE);
        }
        if (state == Blocks.STRUCTURE_VOID.defaultBlockState()) {
            require(tag == null, "Native hard-air cannot apply block-entity NBT");
            // Structure void becomes air only in AIR mode; in any other mode both states are null,
            // so the cell is not written.
            final BlockState replacement = hardAirMode
                    == AuthoredBuildingAccessValidator.NativeHardAirMode.AIR ? air : null;
            return entry(state, replacement, replacement, Helper.NONE);
        }
        if (hasPaletteInfo) {
            // Palette info without a tag places the state unchanged with no helper, before the POI
            // and lighting checks are reached.
            if (tag == null) {
                return entry(state, state, state, Helper.NONE);
            }
            require(!state.is(Blocks.COMMAND_BLOCK),
                    "Native command-block scheduled helper is not supported by this execution contract");
            BlockEntityType<?> blockEntityType = null;
            // Takes the first registered block-entity type that accepts the state, in registry
            // iteration order.
            for (final BlockEntityType<?> candidate : BuiltInRegistries.BLOCK_ENTITY_TYPE) {
                if (candidate.isValid(state)) {
                    blockEntityType = candidate;
                    break;
                }
            }
            // A tag with no type to carry it would be lost on placement, so classification fails
            // instead.
            require(blockEntityType != null,
                    "Native tag would be silently lost: no valid block-entity type");
            final ResourceLocation id = Objects.requireNonNull(
                    BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntityType));
            return new ResolvedEntry(
                    state,
                    state,
                    state,
                    Helper.BLOCK_ENTITY_NBT,
                    id.toString(),
                    tag);
        }
        // A POI state is written as dirt first and restored to the real state by the POI helper.
        if (poi) {
            return entry(state, Blocks.DIRT.defaultBlockState(), state, Helper.POI_RESTORE);
        }
        if (lighting) {
            return entry(state, state, state, Helper.LIGHT_UPDATE);
        }
        if (todo && (state.getBlock() instanceof SaplingBlock || state.getBlock() instanceof FlowerBlock)) {
            if (avoidFoliage) {
                // With avoidFoliage both placements become air, so the plant is not placed.
                return entry(state, air, air, Helper.NONE);
            }
            if (state.getBlock() instanceof SaplingBlock) {
                require(!forceSaplingGrowth,
                        "Random native sapling growth escapes the bounded exact part contract");
                // The sapling is placed in its transformed state and then set to stage 1 by the
                // helper, so a stage 0 sapling ends at stage 1. Forced sapling growth must be off.
                return entry(state, state, state.setValue(SaplingBlock.STAGE, 1), Helper.SAPLING_STAGE);
            }
        }
        return entry(state, state, state, Helper.NONE);
    }

    /**
     * Compares the chunk coordinates and building id of the projected call with those of the live
     * info; a null ordinary id fails with NullPointerException.
     */
    static void requireTileIdentity(final int ordinaryChunkX,
                                    final int ordinaryChunkZ,
                                    final String ordinaryBuildingId,
                                    final int nativeChunkX,
                                    final int nativeChunkZ,
                                    final String nativeBuildingId) {
        require(ordinaryChunkX == nativeChunkX
                        && ordinaryChunkZ == nativeChunkZ
                        && Objects.requireNonNull(ordinaryBuildingId).equals(nativeBuildingId),
                "Native palette building/chunk identity differs from the projected floor");
    }

    /**
     * Shorthand for entries that have no block-entity type and no tag.
     */
    private static ResolvedEntry entry(final BlockState transformed,
                                       final BlockState initial,
                                       final BlockState deferred,
                                       final Helper helper) {
        return new ResolvedEntry(transformed, initial, deferred, helper, null, null);
    }

    private static BlockState parseExactState(final String serialized) {
        return DtcNativeSourceStateContract.resolve(serialized).state();
    }

    /**
     * Order-independent digest of a state set: serialized states are sorted before hashing, so two
     * sets with equal serializations give equal roots.
     */
    private static String setRoot(final Set<BlockState> states) {
        final Digest digest = new Digest();
        states.stream().map(BlockStateParser::serialize).sorted().forEach(digest::text);
        return digest.finish();
    }

    /**
     * The single failure path for every check in this class.
     */
    private static void require(final boolean condition, final String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * The follow-up work an entry needs after its initial write.
     */
    public enum Helper {
        NONE,
        POI_RESTORE,
        LIGHT_UPDATE,
        SAPLING_STAGE,
        BLOCK_ENTITY_NBT
    }

    /**
     * The resolution of one character. Initial and final states may be null; the accessors expose
     * that as an empty Optional, and the floor digest records it as NO_WRITE.
     */
    public static final class ResolvedEntry {
        private final BlockState transformed;
        private final BlockState initial;
        private final BlockState deferred;
        private final Helper helper;
        private final String blockEntityTypeId;
        private final CompoundTag templateTag;

        private ResolvedEntry(
                final BlockState transformed,
                final BlockState initial,
                final BlockState deferred,
                final Helper helper,
                final String blockEntityTypeId,
                final CompoundTag templateTag) {
            this.transformed = transformed;
            this.initial = initial;
            this.deferred = deferred;
            this.helper = helper;
            this.blockEntityTypeId = blockEntityTypeId;
            // Copied, so the entry's template cannot be changed through the caller's tag.
            this.templateTag = templateTag == null ? null : templateTag.copy();
        }

        public BlockState transformedState() {
            return transformed;
        }

        public Optional<BlockState> initialState() {
            return Optional.ofNullable(initial);
        }

        public Optional<BlockState> finalState() {
            return Optional.ofNullable(deferred);
        }

        public Helper helper() {
            return helper;
        }

        public Optional<String> blockEntityTypeId() {
            return Optional.ofNullable(blockEntityTypeId);
        }

        /**
         * Returns a fresh copy of the template with the block position and type id added; for pos
         * (10, 64, -3) it sets x = 10, y = 64 and z = -3. An entry without a template gives empty.
         */
        public Optional<CompoundTag> expectedBlockEntityTag(final BlockPos pos) {
            Objects.requireNonNull(pos);
            if (templateTag == null) {
                return Optional.empty();
            }
            final CompoundTag copy = templateTag.copy();
            copy.putInt("x", pos.getX());
            copy.putInt("y", pos.getY());
            copy.putInt("z", pos.getZ());
            copy.putString("id", blockEntityTypeId);
            return Optional.of(copy);
        }
    }

    /**
     * Frozen source-default bindings for a prepared lease, plus their digest. The digest uses the
     * same two leading texts and sorted source/state pairs as ResolvedFloor's binding root, so
     * equal bindings give equal roots in both places.
     */
    static final class PreparedSourceDefaults {
        private final Map<String, DtcNativeSourceStateContract.BoundSourceState> bindings;
        private final Map<String, String> states;
        private final String root;

        private PreparedSourceDefaults(
                final Map<String, DtcNativeSourceStateContract.BoundSourceState> bindings) {
            // At most one binding per palette character, so the floor limit of 1536 applies here
            // too.
            require(bindings.size() <= 1536,
                    "Prepared native source-default inventory exceeds one palette");
            final TreeMap<String, DtcNativeSourceStateContract.BoundSourceState> boundCopy =
                    new TreeMap<>();
            final TreeMap<String, String> stateCopy = new TreeMap<>();
            for (final Map.Entry<String, DtcNativeSourceStateContract.BoundSourceState> binding :
                    bindings.entrySet()) {
                final DtcNativeSourceStateContract.BoundSourceState bound = Objects.requireNonNull(
                        binding.getValue(), "bound native source default");
                // Each binding must still be current, must use a bound default, and must be owned
                // by its own key.
                bound.verifyCurrent();
                require(bound.usesBoundDefault() && binding.getKey().equals(bound.source()),
                        "Invalid prepared native source-default owner");
                boundCopy.put(binding.getKey(), bound);
                stateCopy.put(binding.getKey(), bound.canonicalState());
            }
            this.bindings = Collections.unmodifiableMap(boundCopy);
            this.states = Collections.unmodifiableMap(stateCopy);
            final Digest digest = new Digest();
            digest.text("dtc-cities:native-source-default-bindings:v1");
            digest.text("dtc-cities:native-source-explicit-or-bound-default:v1");
            // The states map is a TreeMap copy, so pairs are hashed in sorted source order.
            this.states.forEach((source, state) -> {
                digest.text(source);
                digest.text(state);
            });
            this.root = digest.finish();
        }

        static PreparedSourceDefaults capture(
                final Map<String, DtcNativeSourceStateContract.BoundSourceState> bindings) {
            return new PreparedSourceDefaults(Objects.requireNonNull(bindings, "native source-default bindings"));
        }

        Map<String, DtcNativeSourceStateContract.BoundSourceState> bindings() {
            return bindings;
        }

        Map<String, String> states() {
            return states;
        }

        String rootSha256() {
            return root;
        }
    }

    /**
     * A resolved floor with its entries and digests. One constructor hashes the live-resolution
     * inputs and every entry; the other wraps prepared data and hashes the prepared root together
     * with the call fields.
     */
    public static final class ResolvedFloor {
        private final TerracedNativePayloadPlan.PartCall call;
        private final Map<Character, ResolvedEntry> entries;
        private final String root;
        private final String nativeEpochRoot;
        private final Map<String, DtcNativeSourceStateContract.BoundSourceState> sourceDefaultBindings;
        private final Map<String, String> sourceDefaults;
        private final String sourceDefaultBindingsRoot;

        /**
         * The epoch root hashes only inputs that do not belong to the call: profile, avoidWater,
         * sapling growth and the helper set roots. The floor root adds the call fields,
         * avoidFoliage, the default-bindings root and every entry.
         */
        private ResolvedFloor(final TerracedNativePayloadPlan.PartCall call,
                              final Map<Character, ResolvedEntry> entries,
                              final String profileJson,
                              final boolean avoidWater,
                              final boolean avoidFoliage,
                              final boolean forceSaplingGrowth,
                              final String poiRoot,
                              final String lightingRoot,
                              final String todoRoot,
                              final Map<String, DtcNativeSourceStateContract.BoundSourceState> sourceDefaultBindings) {
            this.call = call;
            // TreeMap copies fix the iteration order by character and by source string, which the
            // digests below depend on.
            this.entries = Collections.unmodifiableMap(new TreeMap<>(entries));
            this.sourceDefaultBindings = Collections.unmodifiableMap(new TreeMap<>(sourceDefaultBindings));
            final TreeMap<String, String> copiedDefaults = new TreeMap<>();
            // Each binding is verified again at construction time, and its canonical state is what
            // enters the digest.
            this.sourceDefaultBindings.forEach((source, bound) -> {
                bound.verifyCurrent();
                require(source.equals(bound.source()) && bound.usesBoundDefault(),
                        "Invalid bound source default owner");
                copiedDefaults.put(source, bound.canonicalState());
            });
            this.sourceDefaults = Collections.unmodifiableMap(copiedDefaults);
            final Digest defaultBindingsDigest = new Digest();
            defaultBindingsDigest.text("dtc-cities:native-source-default-bindings:v1");
            defaultBindingsDigest.text("dtc-cities:native-source-explicit-or-bound-default:v1");
            this.sourceDefaults.forEach((source, state) -> {
                defaultBindingsDigest.text(source);
                defaultBindingsDigest.text(state);
            });
            this.sourceDefaultBindingsRoot = defaultBindingsDigest.finish();
            final Digest epochDigest = new Digest();
            for (final String part : List.of(
                    "dtc-cities:native-resolution-epoch:v4",
                    "dtc-cities:native-source-explicit-or-bound-default:v1",
                    "dtc-cities:terraced-scoped-minecraft-rotation:v1",
                    "dtc-cities:terraced-scoped-canonical-palette:v1",
                    profileJson,
                    Boolean.toString(avoidWater),
                    Boolean.toString(forceSaplingGrowth),
                    poiRoot,
                    lightingRoot,
                    todoRoot)) {
                epochDigest.text(part);
            }
            this.nativeEpochRoot = epochDigest.finish();
            final Digest digest = new Digest();
            for (final String part : List.of(
                    SCHEMA,
                    "dtc-cities:terraced-scoped-minecraft-rotation:v1",
                    "dtc-cities:terraced-scoped-canonical-palette:v1",
                    "dtc-cities:native-source-explicit-or-bound-default:v1",
                    sourceDefaultBindingsRoot,
                    call.payloadPlanRootSha256(),
                    call.partId(),
                    call.padId(),
                    call.rotation().name(),
                    call.hardAirMode().name(),
                    Integer.toString(call.chunk().x()),
                    Integer.toString(call.chunk().z()),
                    Integer.toString(call.worldOffsetY()),
                    profileJson,
                    Boolean.toString(avoidWater),
                    Boolean.toString(avoidFoliage),
                    Boolean.toString(forceSaplingGrowth),
                    poiRoot,
                    lightingRoot,
                    todoRoot)) {
                digest.text(part);
            }
            // Each entry contributes its character, all of its states, its helper, type id and
            // tag; NO_WRITE, NO_BLOCK_ENTITY and NO_TAG stand in for absent values, so an absent
            // value still contributes a fixed text.
            for (final Map.Entry<Character, ResolvedEntry> entry : this.entries.entrySet()) {
                final ResolvedEntry value = entry.getValue();
                digest.text(entry.getKey().toString());
                digest.text(BlockStateParser.serialize(value.transformedState()));
                digest.text(value.initialState().map(BlockStateParser::serialize).orElse("NO_WRITE"));
                digest.text(value.finalState().map(BlockStateParser::serialize).orElse("NO_WRITE"));
                digest.text(value.helper().name());
                digest.text(value.blockEntityTypeId().orElse("NO_BLOCK_ENTITY"));
                // The tag JSON is key-sorted first, so the root does not depend on the key order
                // of the NBT.
                digest.text(value.templateTag == null
                        ? "NO_TAG"
                        : canonicalJson(CompoundTag.CODEC.encodeStart(
                        JsonOps.INSTANCE,
                        value.templateTag).getOrThrow()).toString());
            }
            this.root = digest.finish();
        }

        /**
         * Keeps the given entry map instance without copying, and reuses the immutable maps and
         * root computed by PreparedSourceDefaults.
         */
        private ResolvedFloor(final TerracedNativePayloadPlan.PartCall call,
                              final Map<Character, ResolvedEntry> entries,
                              final String root,
                              final String nativeEpochRoot,
                              final PreparedSourceDefaults preparedSourceDefaults) {
            this.call = Objects.requireNonNull(call, "original native source call");
            this.entries = Objects.requireNonNull(entries, "cached native entries");
            this.nativeEpochRoot = Objects.requireNonNull(nativeEpochRoot, "prepared native epoch root");
            this.sourceDefaultBindings = preparedSourceDefaults.bindings();
            this.sourceDefaults = preparedSourceDefaults.states();
            this.sourceDefaultBindingsRoot = preparedSourceDefaults.rootSha256();
            final Digest digest = new Digest();
            // The prepared root hashes the environment's floor and epoch roots together with every
            // call field, so the same prepared data used for another call enters the hash with
            // different fields.
            for (final String part : List.of(
                    PREPARED_SCHEMA,
                    root,
                    nativeEpochRoot,
                    sourceDefaultBindingsRoot,
                    call.payloadPlanRootSha256(),
                    call.padId(),
                    call.buildingId(),
                    call.nativeBuildingId(),
                    call.multibuildingId(),
                    call.partId(),
                    call.paletteId(),
                    Integer.toString(call.chunk().x()),
                    Integer.toString(call.chunk().z()),
                    Integer.toString(call.floor()),
                    Integer.toString(call.sourceTileX()),
                    Integer.toString(call.sourceTileZ()),
                    call.rotation().name(),
                    call.hardAirMode().name(),
                    Integer.toString(call.nativeUnalignedOffsetY()),
                    Integer.toString(call.worldOffsetY()),
                    Integer.toString(call.worldMaximumY()))) {
                digest.text(part);
            }
            this.root = digest.finish();
        }

        public TerracedNativePayloadPlan.PartCall call() {
            return call;
        }

        public Map<Character, ResolvedEntry> entries() {
            return entries;
        }

        public String nativeEpochRootSha256() {
            return nativeEpochRoot;
        }

        public String rootSha256() {
            return root;
        }

        public Map<String, String> sourceDefaultStates() {
            return sourceDefaults;
        }

        public String sourceDefaultBindingsRootSha256() {
            return sourceDefaultBindingsRoot;
        }

        Map<String, DtcNativeSourceStateContract.BoundSourceState> boundSourceDefaults() {
            return sourceDefaultBindings;
        }

        public boolean runtimeEligible() {
            return false;
        }

        public boolean requiresScopedTransformExecution() {
            return true;
        }

        public boolean requiresTypedPaletteExecution() {
            return true;
        }
    }

    /**
     * Rebuilds JSON with object keys sorted at every depth; arrays keep their order and primitives
     * are deep-copied.
     */
    private static JsonElement canonicalJson(final JsonElement element) {
        if (element.isJsonObject()) {
            final JsonObject sorted = new JsonObject();
            element.getAsJsonObject().entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> sorted.add(entry.getKey(), canonicalJson(entry.getValue())));
            return sorted;
        }
        if (element.isJsonArray()) {
            final JsonArray sorted = new JsonArray();
            element.getAsJsonArray().forEach(item -> sorted.add(canonicalJson(item)));
            return sorted;
        }
        return element.deepCopy();
    }

    /**
     * SHA-256 over a sequence of texts, finished as lowercase hex.
     */
    private static final class Digest {
        private final MessageDigest digest;

        private Digest() {
            try {
                this.digest = MessageDigest.getInstance("SHA-256");
            } catch (final NoSuchAlgorithmException exception) {
                // Every Java platform must provide SHA-256, so reaching this branch means the
                // runtime is broken.
                throw new AssertionError(exception);
            }
        }

        private void text(final String value) {
            final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            // Each text is prefixed by its UTF-8 length as four big-endian bytes, so the texts
            // "ab" then "c" hash differently from "a" then "bc".
            this.digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
            this.digest.update(bytes);
        }

        private String finish() {
            return HexFormat.of().formatHex(this.digest.digest());
        }
    }
}
