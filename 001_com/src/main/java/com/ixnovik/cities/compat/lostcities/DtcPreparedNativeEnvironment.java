/*
 * Captures a Lost Cities terrain feature's profile, air and liquid states, foliage, water and
 * sapling-growth flags, and three helper block-state sets into an immutable snapshot, and hashes
 * them into a SHA-256 environment root. On the preparation thread, entries classifies each
 * compiled palette once per rotation and hard-air mode and caches the result. floorRootSha256 runs
 * entries and then binds each floor descriptor to a hash built from that root and the lease's
 * roots. preparedEntries and preparedFloorRootSha256 only read what those calls cached and fail
 * otherwise, while requireLive checks a live feature against the snapshot. A failure inside
 * entries, floorRootSha256 or requireLive poisons the instance, so every later call that checks
 * the lifetime fails; close clears all caches.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.surface.AuthoredBuildingAccessValidator;
import com.ixnovik.cities.city.terrace.execution.TerracedNativePartCallPlanV2;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.UnaryOperator;

import mcjty.lostcities.config.LostCityProfile;
import mcjty.lostcities.setup.Config;
import mcjty.lostcities.worldgen.LostCityTerrainFeature;
import mcjty.lostcities.worldgen.lost.BuildingInfo;
import mcjty.lostcities.worldgen.lost.cityassets.CompiledPalette;
import mcjty.lostcities.worldgen.lost.cityassets.EffectiveCitySettings;
import mcjty.lostcities.worldgen.lost.cityassets.Palette;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.world.level.block.state.BlockState;

final class DtcPreparedNativeEnvironment implements AutoCloseable {
    /**
     * Upper bound on the size of each helper set, enforced in boundedSnapshot before copying.
     */
    private static final int MAX_HELPER_STATES = 65_536;
    /**
     * Caps both the number of characters a palette may hold and the number of loop iterations
     * classify will run.
     */
    private static final int FLOOR_CELLS = 1_536;
    // Prepared palettes must resolve deterministically; any random pick fails hard.
    private static final Random NO_PALETTE_RANDOM = new Random(0L) {
        // Overriding next(int) makes every derived draw throw; nextInt(bound) is overridden as
        // well so that a direct bounded pick also throws. An Error is used so a palette's ordinary
        // exception handling does not absorb it.
        @Override protected int next(int bits) { throw new ForbiddenPaletteRandom(); }
        @Override public int nextInt(int bound) { throw new ForbiddenPaletteRandom(); }
    };
    /**
     * Only this thread may classify or bind floors; see requirePreparation.
     */
    private final Thread preparationThread;
    private final LostCityProfile profileIdentity;
    private final int groundLevel;
    private final ClassificationInputs inputs;
    private final String root;
    private final String profileJson;
    private final String preparedResolutionEpochRoot;
    private final Lifetime lifetime = new Lifetime();
    /**
     * Keyed by palette object identity first, then by the value-equal Variant, so two equal but
     * distinct palettes are classified separately.
     */
    private final Map<CompiledPalette, Map<Variant, Map<Character, DtcNativePaletteResolver.ResolvedEntry>>> recipes = new IdentityHashMap<>();
    /**
     * Identity-keyed, so the same descriptor object must be presented again to find its cached
     * floor root.
     */
    private final Map<TerracedNativePartCallPlanV2.PartCallDescriptor, FloorRoot> floors = new IdentityHashMap<>();
    /**
     * Counts classified variants across all palettes, not palettes; entries caps it at 1,024.
     */
    private int recipeCount;
    /**
     * Null until the first successful requireLive; that call pins this feature and its three
     * helper sets, and later calls must present the very same objects.
     */
    private LostCityTerrainFeature liveFeature;
    private Set<BlockState> livePoi;
    private Set<BlockState> liveLight;
    private Set<BlockState> liveTodo;

    /**
     * Each field is fed to the digest in a fixed order, and each helper set contributes its size
     * followed by its members' serialized forms in sorted order. The root therefore does not
     * depend on set iteration order, but it changes if any field or that order changes.
     */
    private DtcPreparedNativeEnvironment(
            final LostCityProfile profile, final int groundLevel, final ClassificationInputs inputs,
            final String profileJson
    ) {
        this.preparationThread = Thread.currentThread();
        this.profileIdentity = profile; this.groundLevel = groundLevel; this.inputs = inputs;
        this.profileJson = Objects.requireNonNull(profileJson, "captured native profile JSON");
        final Digest digest = new Digest();
        digest.text("dtc-cities:prepared-native-environment:v1"); digest.text(profileJson);
        digest.text(Integer.toString(groundLevel));
        digest.text(BlockStateParser.serialize(inputs.air())); digest.text(BlockStateParser.serialize(inputs.liquid()));
        digest.text(Boolean.toString(inputs.avoidWater())); digest.text(Boolean.toString(inputs.avoidFoliage()));
        digest.text(Boolean.toString(inputs.forceGrowth()));
        for (final Set<BlockState> states : List.of(inputs.poi(), inputs.light(), inputs.todo())) {
            digest.text(Integer.toString(states.size()));
            states.stream().map(BlockStateParser::serialize).sorted().forEach(digest::text);
        }
        this.root = digest.finish();
        // The epoch root chains fixed labels onto the environment root, so it changes whenever the
        // root does.
        final Digest resolutionEpoch = new Digest();
        resolutionEpoch.text("dtc-cities:prepared-native-resolution-epoch:v1");
        resolutionEpoch.text("dtc-cities:native-source-explicit-or-bound-default:v1");
        resolutionEpoch.text("dtc-cities:prepared-native-minecraft-state-rotation:v1");
        resolutionEpoch.text(this.root);
        this.preparedResolutionEpochRoot = resolutionEpoch.finish();
    }

    /**
     * Reads every input once, builds the snapshot, then rereads everything and compares by
     * identity, failing if anything moved in between. The identity checks on the helper sets hold
     * because immutableNativeSet guarantees that ClassificationInputs keeps the very same set
     * objects.
     */
    static DtcPreparedNativeEnvironment capture(
            final LostCityTerrainFeature feature, final EffectiveCitySettings exactSettings
    ) {
        final LostCityTerrainFeature captured = Objects.requireNonNull(feature, "native metadata feature");
        final EffectiveCitySettings settings = Objects.requireNonNull(exactSettings, "exact native city settings");
        // The feature must implement the mixin interface that exposes the three helper sets; the
        // cast below depends on this check.
        require(captured instanceof DtcNativeStateTransformAccess, "Native metadata helper access mixin is not applied");
        final LostCityProfile profile = Objects.requireNonNull(captured.profile, "native profile identity");
        final DtcNativeStateTransformAccess access = (DtcNativeStateTransformAccess)captured;
        final int groundLevel = profile.GROUNDLEVEL;
        final ClassificationInputs inputs = new ClassificationInputs(
                captured.air, captured.liquid, profile.AVOID_WATER, settings.avoidFoliage(),
                ((Boolean)Config.FORCE_SAPLING_GROWTH.get()).booleanValue(),
                immutableNativeSet(access.dtcCities$nativeStatesNeedingPoiUpdate()),
                immutableNativeSet(access.dtcCities$nativeStatesNeedingLightingUpdate()),
                immutableNativeSet(access.dtcCities$nativeStatesNeedingTodo()));
        // The profile is serialized once and hashed verbatim; more than 1,048,576 characters is
        // rejected.
        final String profileJson = profile.toJson(false).toString();
        require(profileJson.length() <= 1_048_576, "Native profile metadata budget exceeded");
        require(
                captured.profile == profile && profile.GROUNDLEVEL == groundLevel
                        && profile.AVOID_WATER == inputs.avoidWater()
                        && captured.air == inputs.air() && captured.liquid == inputs.liquid()
                        && ((Boolean)Config.FORCE_SAPLING_GROWTH.get()).booleanValue() == inputs.forceGrowth()
                        && access.dtcCities$nativeStatesNeedingPoiUpdate() == inputs.poi()
                        && access.dtcCities$nativeStatesNeedingLightingUpdate() == inputs.light()
                        && access.dtcCities$nativeStatesNeedingTodo() == inputs.todo(),
                "Native environment changed during capture");
        return new DtcPreparedNativeEnvironment(profile, groundLevel, inputs, profileJson);
    }

    /**
     * Returns the cached classification for the lease's palette and variant, or classifies on a
     * miss. The lease's rotatePreparedState is applied to each palette state before classifying.
     * Any failure, including ForbiddenPaletteRandom, poisons the lifetime before it propagates.
     */
    synchronized Map<Character, DtcNativePaletteResolver.ResolvedEntry> entries(final DtcNativePreparedFloorArena.NativeFloorLease lease) {
        try {
            requirePreparation();
            final DtcNativePreparedFloorArena.NativeFloorLease floorLease = Objects.requireNonNull(lease, "native floor lease");
            final TerracedNativePartCallPlanV2.PartCallDescriptor descriptor = floorLease.descriptor();
            final CompiledPalette palette = floorLease.compiledPalette();
            // Rotation is stored by enum name, so variants differ only by rotation name and
            // hard-air mode.
            final Variant variant = new Variant(descriptor.rotation().name(), descriptor.hardAirMode());
            final Map<Variant, Map<Character, DtcNativePaletteResolver.ResolvedEntry>> byVariant = recipes.get(palette);
            final Map<Character, DtcNativePaletteResolver.ResolvedEntry> cached = byVariant == null ? null : byVariant.get(variant);
            if (cached != null) return cached;
            // The budget is checked only on a miss, so cached variants stay reachable after the
            // cap is hit.
            require(recipeCount < 1_024, "Native environment classification recipe budget exceeded");
            final Map<Character, DtcNativePaletteResolver.ResolvedEntry> classified = inputs.classify(
                    palette, descriptor.hardAirMode(), state -> floorLease.rotatePreparedState(descriptor, state));
            // Rejects the classification when the palette's character count disagrees with what
            // the lease says the floor uses.
            require(classified.size() == floorLease.usedCharacterCount(),
                    "Prepared native character count differs");
            final Map<Variant, Map<Character, DtcNativePaletteResolver.ResolvedEntry>> out =
                    byVariant != null ? byVariant : new HashMap<>();
            if (byVariant == null) recipes.put(palette, out);
            out.put(variant, classified);
            recipeCount++;
            return classified;
        } catch (final RuntimeException | Error e) { lifetime.poison(); throw e; }
    }

    /**
     * Calls entries first so the floor cannot be bound without a classification. A descriptor seen
     * before must come with the same palette root and source root, and then its stored root is
     * returned. Otherwise a new root is hashed and stored, up to 4,096 descriptors.
     */
    synchronized String floorRootSha256(final DtcNativePreparedFloorArena.NativeFloorLease lease) {
        try {
            requirePreparation();
            entries(lease);
            final TerracedNativePartCallPlanV2.PartCallDescriptor descriptor = lease.descriptor();
            final String palette = lease.rootSha256();
            final String source = lease.sourceFloorRootSha256();
            // The lease's source root must match the one recorded in its descriptor before
            // anything is cached.
            require(source.equals(descriptor.sourceFloorRootSha256()),
                    "Native floor source root differs");
            final FloorRoot existing = floors.get(descriptor);
            if (existing != null) {
                require(existing.recipeRoot().equals(palette)
                        && existing.sourceRoot().equals(source),
                        "Prepared native floor binding changed");
                return existing.root();
            }
            require(floors.size() < 4_096, "Native environment floor-root budget exceeded");
            final Digest digest = new Digest();
            // The environment root leads the list, so identical floors under different
            // environments get different roots. Reordering these parts changes every floor root.
            for (final String part : List.of("dtc-cities:prepared-native-environment-floor:v1", root, palette,
                    source, descriptor.payloadPlanRootSha256(),
                    descriptor.padId(), descriptor.buildingId(), descriptor.nativeBuildingId(),
                    descriptor.multibuildingId(), descriptor.partId(), descriptor.paletteId(),
                    Integer.toString(descriptor.floor()), Integer.toString(descriptor.sourceTileX()),
                    Integer.toString(descriptor.sourceTileZ()), descriptor.rotation().name(),
                    descriptor.hardAirMode().name(), Integer.toString(descriptor.nativeUnalignedOffsetY()),
                    Integer.toString(descriptor.worldOffsetY()), Integer.toString(descriptor.worldMaximumY()))) digest.text(part);
            final String root = digest.finish();
            floors.put(descriptor, new FloorRoot(palette, source, root));
            return root;
        } catch (final RuntimeException | Error e) { lifetime.poison(); throw e; }
    }

    /**
     * Read-only counterpart of entries. After requirePreparedFloor both lookups are known to be
     * present, so neither get returns null.
     */
    synchronized Map<Character, DtcNativePaletteResolver.ResolvedEntry> preparedEntries(
            final DtcNativePreparedFloorArena.NativeFloorLease lease) {
        requirePreparedFloor(lease);
        final TerracedNativePartCallPlanV2.PartCallDescriptor descriptor = lease.descriptor();
        return recipes.get(lease.compiledPalette())
                .get(new Variant(descriptor.rotation().name(), descriptor.hardAirMode()));
    }

    /**
     * Returns the stored root without rehashing; fails if the floor was never bound or its lease
     * roots changed.
     */
    synchronized String preparedFloorRootSha256(
            final DtcNativePreparedFloorArena.NativeFloorLease lease
    ) { return requirePreparedFloor(lease).root(); }

    synchronized String preparedResolutionEpochRootSha256() {
        requirePreparation();
        return preparedResolutionEpochRoot;
    }

    /**
     * Checks that a floor root and a matching classification variant already exist for the lease.
     * It also checks that the lease's recipe and source roots and the descriptor's source root
     * still agree with what was stored.
     */
    private FloorRoot requirePreparedFloor(
            final DtcNativePreparedFloorArena.NativeFloorLease lease
    ) {
        requirePreparation();
        final DtcNativePreparedFloorArena.NativeFloorLease floorLease =
                Objects.requireNonNull(lease, "already prepared native floor lease");
        final TerracedNativePartCallPlanV2.PartCallDescriptor descriptor = floorLease.descriptor();
        final FloorRoot expectation = floors.get(descriptor);
        final Map<Variant, Map<Character, DtcNativePaletteResolver.ResolvedEntry>> variants =
                recipes.get(floorLease.compiledPalette());
        require(expectation != null && variants != null && variants.containsKey(
                new Variant(descriptor.rotation().name(), descriptor.hardAirMode())),
                "Native floor has no existing prepared expectation/environment classification");
        require(expectation.recipeRoot().equals(floorLease.rootSha256())
                && expectation.sourceRoot().equals(floorLease.sourceFloorRootSha256())
                && expectation.sourceRoot().equals(descriptor.sourceFloorRootSha256()),
                "Prepared native resolution lease source/recipe changed");
        return expectation;
    }

    /**
     * Verifies that a live feature and building use the captured profile object and a shared
     * non-null provider. It also checks the same air, liquid and flag values as the snapshot. It
     * does not require the preparation thread.
     */
    synchronized void requireLive(final LostCityTerrainFeature feature, final BuildingInfo building) {
        try {
            lifetime.requireOpen();
            final LostCityTerrainFeature live = Objects.requireNonNull(feature, "live native feature");
            final BuildingInfo info = Objects.requireNonNull(building, "live native building info");
            require(live instanceof DtcNativeStateTransformAccess, "Live native helper access mixin is not applied");
            require(live.profile == profileIdentity && info.profile == profileIdentity
                            && live.provider != null && live.provider == info.provider
                            && profileIdentity.GROUNDLEVEL == groundLevel
                            && profileIdentity.AVOID_WATER == inputs.avoidWater()
                            && live.air == inputs.air() && live.liquid == inputs.liquid()
                            && info.getEffectiveCitySettings().avoidFoliage() == inputs.avoidFoliage()
                            && ((Boolean)Config.FORCE_SAPLING_GROWTH.get()).booleanValue() == inputs.forceGrowth(),
                    "Live native profile/settings/environment differs from preparation");
            final DtcNativeStateTransformAccess access = (DtcNativeStateTransformAccess)live;
            final Set<BlockState> poi = access.dtcCities$nativeStatesNeedingPoiUpdate();
            final Set<BlockState> light = access.dtcCities$nativeStatesNeedingLightingUpdate();
            final Set<BlockState> todo = access.dtcCities$nativeStatesNeedingTodo();
            // The first call compares helper-set contents with the snapshot and then pins the
            // handles. Later calls compare only identities, which is cheaper and also catches a
            // swapped set with equal contents.
            if (liveFeature == null) {
                require(immutableNativeSet(poi).equals(inputs.poi()) && immutableNativeSet(light).equals(inputs.light())
                        && immutableNativeSet(todo).equals(inputs.todo()),
                        "Live native helper sets differ from preparation");
                liveFeature = live; livePoi = poi; liveLight = light; liveTodo = todo;
            } else require(live == liveFeature && poi == livePoi && light == liveLight
                    && todo == liveTodo, "Live native feature/helper handles changed");
        } catch (final RuntimeException | Error e) { lifetime.poison(); throw e; }
    }

    /**
     * Checks the lifetime but not the thread, so any thread may read the root.
     */
    synchronized String rootSha256() { lifetime.requireOpen(); return root; }

    private void requirePreparation() {
        lifetime.requireOpen();
        require(Thread.currentThread() == preparationThread,
                "Native environment classification must remain on its preparation thread");
    }

    /**
     * Marks the instance closed rather than poisoned; requireOpen fails either way afterward, and
     * nothing reopens it.
     */
    @Override public synchronized void close() {
        lifetime.close(); recipes.clear(); floors.clear(); recipeCount = 0;
        liveFeature = null; livePoi = null; liveLight = null; liveTodo = null;
    }

    /**
     * Holds every input that classification depends on. The compact constructor rejects null air
     * or liquid and replaces each helper set with a bounded immutable copy.
     */
    record ClassificationInputs(BlockState air, BlockState liquid, boolean avoidWater, boolean avoidFoliage,
                                boolean forceGrowth, Set<BlockState> poi, Set<BlockState> light,
                                Set<BlockState> todo) {
        ClassificationInputs {
            Objects.requireNonNull(air); Objects.requireNonNull(liquid);
            poi = boundedSnapshot(poi); light = boundedSnapshot(light); todo = boundedSnapshot(todo);
        }
        /**
         * Resolves each palette character with the non-random generator, rejects torch, mob or
         * loot info, and applies the rotation. It then classifies the rotated state, with
         * membership in each helper set tested on the rotated state, not the raw one. The result
         * is sorted by character.
         */
        Map<Character, DtcNativePaletteResolver.ResolvedEntry> classify(
                final CompiledPalette palette, final AuthoredBuildingAccessValidator.NativeHardAirMode mode,
                final UnaryOperator<BlockState> transform) {
            Objects.requireNonNull(palette); Objects.requireNonNull(mode); Objects.requireNonNull(transform);
            final Set<Character> characters = palette.getCharacters();
            require(!characters.isEmpty() && characters.size() <= FLOOR_CELLS,
                    "Prepared native palette character budget exceeded");
            final Map<Character, DtcNativePaletteResolver.ResolvedEntry> out = new TreeMap<>();
            int seen = 0;
            for (final Character character : characters) {
                // Guards against a character set that reports a small size but yields more
                // elements while being traversed.
                require(++seen <= FLOOR_CELLS, "Prepared native palette traversal budget exceeded");
                Objects.requireNonNull(character, "prepared palette character");
                final BlockState raw = Objects.requireNonNull(palette.get(character, NO_PALETTE_RANDOM), "prepared native palette state");
                final Palette.Info info = palette.getInfo(character);
                require(info == null || (!info.isTorch() && info.mobId() == null && info.loot() == null),
                        "Prepared native palette introduced a torch/mob/loot effect");
                final BlockState rotated = Objects.requireNonNull(transform.apply(raw), "prepared native rotation");
                out.put(character, DtcNativePaletteResolver.classify(rotated,
                        info == null ? null : info.tag(), info != null, air, liquid, avoidWater,
                        avoidFoliage, forceGrowth, poi.contains(rotated), light.contains(rotated),
                        todo.contains(rotated), mode));
            }
            // Also fails if the set shrank during iteration or two characters collapsed into one
            // map key.
            require(seen == characters.size() && out.size() == seen,
                    "Prepared native palette inventory changed");
            return Collections.unmodifiableMap(out);
        }
    }

    /**
     * Flags are only ever set, never cleared, so poisoning or closing is permanent for the
     * instance.
     */
    static final class Lifetime {
        private boolean poisoned; private boolean closed;
        void requireOpen() { require(!closed && !poisoned, "Native environment is closed or poisoned"); }
        void poison() { poisoned = true; }
        void close() { closed = true; }
    }
    /**
     * Rejects null or oversize sets and returns an immutable copy, or the argument itself when the
     * JDK judges it already immutable.
     */
    private static Set<BlockState> boundedSnapshot(final Set<BlockState> states) {
        final Set<BlockState> value = Objects.requireNonNull(states, "native helper set");
        require(value.size() <= MAX_HELPER_STATES, "Native helper-state budget exceeded");
        return Set.copyOf(value);
    }
    /**
     * Passes only when Set.copyOf hands back the argument itself, which happens for sets the JDK
     * already built as immutable. A mutable helper set fails here.
     */
    private static Set<BlockState> immutableNativeSet(final Set<BlockState> states) {
        require(boundedSnapshot(states) == states, "Native helper handle is not its immutable published set");
        return states;
    }
    /**
     * Value key for recipes: rotation name plus hard-air mode.
     */
    private record Variant(String rotation, AuthoredBuildingAccessValidator.NativeHardAirMode mode) {}
    /**
     * Stored per descriptor so a later lease can be checked against the roots that produced the
     * floor root.
     */
    private record FloorRoot(String recipeRoot, String sourceRoot, String root) {}
    private static final class ForbiddenPaletteRandom extends Error { private ForbiddenPaletteRandom() {
        super("Prepared native palette attempted random selection"); } }
    /**
     * Throws IllegalArgumentException, a RuntimeException, so the catch blocks above poison the
     * lifetime on any failed check.
     */
    private static void require(final boolean condition, final String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }
    private static final class Digest {
        private final MessageDigest value;
        /**
         * SHA-256 is required on every Java platform, so the missing-algorithm case is treated as
         * impossible.
         */
        private Digest() { try { value = MessageDigest.getInstance("SHA-256"); } catch (final NoSuchAlgorithmException e) {
            throw new AssertionError(e); } }
        /**
         * Each string is prefixed with its UTF-8 byte length as a 4-byte big-endian int. Feeding
         * "ab" then "c" therefore hashes differently from "a" then "bc".
         */
        private void text(final String input) {
            final byte[] bytes = input.getBytes(StandardCharsets.UTF_8);
            value.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array()); value.update(bytes);
        }
        /**
         * Produces 64 lowercase hex characters; digest() also resets the MessageDigest, so each
         * Digest is meant for one finish.
         */
        private String finish() { return HexFormat.of().formatHex(value.digest()); }
    }
}
