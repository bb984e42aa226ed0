/*
 * Turns a list of floor bindings into a pooled, size-bounded Demand, then compiles that demand
 * once into an immutable arena of typed palettes, rotation tables and floor recipes that are
 * looked up by exact part-call descriptor. Data flows from inspect (check each binding against its
 * live part, pool by content digest, charge a retained-weight budget, hash a demand root) to
 * prepare (check the Style owner, resolution and plan digests, then consume the demand on its
 * inspection thread) to the constructor (compile palettes, then rotations, then recipes, then hash
 * an arena root). Lookups go through acquire, which returns a NativeFloorLease bound to the
 * calling thread. The lease and thread counters are shared state guarded by the arena monitor, and
 * close empties every map and revokes all leases.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.surface.AuthoredBuildingAccessValidator;
import com.ixnovik.cities.city.terrace.execution.TerracedNativePartCallPlanV2;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import mcjty.lostcities.worldgen.lost.Transform;
import mcjty.lostcities.worldgen.lost.cityassets.CompiledPalette;
import mcjty.lostcities.worldgen.lost.cityassets.IBuildingPart;
import mcjty.lostcities.worldgen.lost.cityassets.Palette;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Bounded, immutable closure of native floor recipes prepared against one open, source-bound
 * Style owner.
 *
 * <p>Source palettes, source floors, typed palettes and Minecraft state rotations are pooled and
 * compiled once from a consumed {@link Demand}. Each exact part call is served through a
 * {@link NativeFloorLease} bound to the acquiring thread; the number of lookup threads and active
 * leases is capped. Closing the arena revokes every active lease.</p>
 */
public final class DtcNativePreparedFloorArena implements AutoCloseable {
    /**
     * The schema string is the first field hashed into rootSha256, so changing it changes every
     * arena root. ROTATION_CONTRACT is also hashed into each rotation and recipe root.
     */
    public static final String SCHEMA = "dtc-cities:prepared-native-floor-arena:v2";
    public static final String ROTATION_CONTRACT = "dtc-cities:prepared-native-minecraft-state-rotation:v1";
    /**
     * MAX_RECIPES caps each pool separately in Demand.inspect: source palettes, floors, typed
     * palettes, rotation tables and recipes each stay at or below 1024. The binding list may hold
     * four times that, 4096 calls, because several calls can share one recipe.
     */
    public static final int MAX_RECIPES = 1024;
    public static final int MAX_CALL_BINDINGS = MAX_RECIPES * 4;
    /**
     * 32 MiB, or 33,554,432 bytes. This is a sum of the fixed per-object allowances and string
     * sizes charged by chargeWeight during inspection, not a measurement of heap use.
     */
    public static final long MAX_RETAINED_WEIGHT_BYTES = 32L * 1024L * 1024L;
    /**
     * acquire enforces both lookup caps under the arena monitor. A thread counts against
     * MAX_LOOKUP_THREADS only while it holds at least one lease, and MAX_ACTIVE_LEASES counts
     * leases across all threads.
     */
    public static final int MAX_LOOKUP_THREADS = 8;
    public static final int MAX_ACTIVE_LEASES = 32;
    /**
     * Reported through preparationThreadLimit. The demand itself enforces single-thread
     * preparation by tying consume and close to the thread that inspected it.
     */
    public static final int PREPARATION_THREAD_LIMIT = 1;

    /**
     * One native part has 16 x columns by 6 vertical slices by 16 z columns, giving 1536 cells.
     * The value also bounds character counts, distinct-state counts and transform-query counts,
     * since none of them can exceed the number of cells.
     */
    private static final int FLOOR_CELLS = 16 * 6 * 16;
    /**
     * The allowance constants are fixed byte estimates per pooled object. The weight helpers add
     * them to UTF-8 string sizes, and each addition is checked against MAX_RETAINED_WEIGHT_BYTES.
     */
    private static final long FLOOR_PART_OBJECT_ALLOWANCE_BYTES = 16L * 1024L;
    private static final long RECIPE_OBJECT_ALLOWANCE_BYTES = 512L;
    private static final long CALL_BINDING_OBJECT_ALLOWANCE_BYTES = 256L;
    private static final long SOURCE_PALETTE_OBJECT_ALLOWANCE_BYTES = 4096L;
    private static final long SOURCE_PALETTE_ENTRY_ALLOWANCE_BYTES = 256L;
    private static final long TYPED_PALETTE_OBJECT_ALLOWANCE_BYTES = 4096L;
    private static final long ROTATION_TABLE_OBJECT_ALLOWANCE_BYTES = 2048L;
    private static final long TYPED_CHARACTER_ALLOWANCE_BYTES = 256L;
    private static final long DEFAULT_BINDINGS_OBJECT_ALLOWANCE_BYTES = 512L;
    private static final long DEFAULT_BINDING_ALLOWANCE_BYTES = 4608L;
    private static final long ROTATED_STATE_ALLOWANCE_BYTES = 128L;
    /**
     * Exactly 64 lowercase hex characters. Uppercase or shorter digests fail requireDigest.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    /**
     * Not final because close sets it to null. The arena only checks that this owner is open and
     * never closes it.
     */
    private DtcNativeStylePaletteResolver.Prepared styleOwner;
    /**
     * Input and derived digests, together with the count fields below, are fixed at construction
     * and stay readable after close. They all feed the arena root.
     */
    private final String styleResolutionRootSha256;
    private final String stylePreparedRootSha256;
    private final String styleSourceReceiptRootSha256;
    private final String payloadPlanRootSha256;
    private final String demandRootSha256;
    private final int preparedCallCount;
    private final int sourcePaletteCount;
    private final int uniqueFloorCount;
    private final int typedPaletteCount;
    private final int rotationTableCount;
    private final int expectedBlockEntityCellCount;
    private final long retainedWeightBytes;
    private final String rootSha256;
    /**
     * Not final because close replaces each map with an empty Map.of(). Before close they hold
     * unmodifiable views of TreeMaps, except calls, which wraps a HashMap.
     */
    private Map<RecipeKey, PreparedRecipe> recipes;
    private Map<TerracedNativePartCallPlanV2.PartCallDescriptor, PreparedCall> calls;
    private Map<TypedPaletteKey, PreparedTypedPalette> typedPalettes;
    private Map<RotationKey, PreparedRotation> rotationTables;
    /**
     * Identity-based, so lease membership depends on the exact lease object rather than any
     * equals.
     */
    private final Set<NativeFloorLease> activeLeases =
            Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    /**
     * Active lease count per thread. An entry exists only while its count is at least 1, because
     * release removes the entry when the last lease of that thread goes away, and that frees the
     * thread slot.
     */
    private final Map<Thread, Integer> activeLookupThreads = new java.util.IdentityHashMap<>();
    /**
     * Volatile so that the lock-free execution checks in NativeFloorLease can see a close without
     * taking the arena monitor.
     */
    private volatile boolean closed;

    private DtcNativePreparedFloorArena(
            DtcNativeStylePaletteResolver.Prepared styleOwner,
            DtcNativeStylePaletteResolver.Resolution resolution,
            String styleResolutionRoot,
            String styleSourceReceiptRoot,
            String payloadPlanRoot,
            DemandSnapshot snapshot) {
        this.styleOwner = styleOwner;
        // The digests are checked again here even though prepare already checked them, because the
        // constructor stores these exact strings and compares them against the consumed snapshot.
        this.styleResolutionRootSha256 = requireDigest(
                styleResolutionRoot, "native Style resolution");
        this.styleSourceReceiptRootSha256 = requireDigest(
                styleSourceReceiptRoot, "native Style source receipt");
        this.payloadPlanRootSha256 = requireDigest(payloadPlanRoot, "native payload plan");
        this.stylePreparedRootSha256 = styleOwner.rootSha256();
        this.demandRootSha256 = snapshot.rootSha256();
        this.preparedCallCount = snapshot.callCount();
        this.sourcePaletteCount = snapshot.sourcePalettes().size();
        this.uniqueFloorCount = snapshot.floors().size();
        this.typedPaletteCount = snapshot.typedPalettes().size();
        this.rotationTableCount = snapshot.rotations().size();
        this.expectedBlockEntityCellCount = snapshot.expectedBlockEntityCellCount();
        this.retainedWeightBytes = snapshot.retainedWeightBytes();
        // The Style owner must still be open and source-bound at this point, after the demand has
        // been consumed. If it is not, the constructor throws and the consumed demand cannot be
        // reused.
        require(styleOwner.sourceBound() && !styleOwner.isClosed(),
                "Native floor arena requires an open source-bound Style preparation");
        require(styleOwner.sourceReceiptRootSha256().equals(styleSourceReceiptRootSha256),
                "Native Style source receipt root differs from the expected reload input");
        // All four values must agree: the resolution root, the prepared root, the source plan root
        // and the Style ID must all tie the resolution to this exact owner instance.
        require(resolution.rootSha256().equals(styleResolutionRootSha256)
                        && resolution.preparedRootSha256().equals(stylePreparedRootSha256)
                        && resolution.sourcePlanRootSha256().equals(
                        styleOwner.sourcePlanRootSha256())
                        && resolution.styleId().equals(styleOwner.styleId()),
                "Native Style resolution differs from its exact prepared owner");
        require(snapshot.payloadPlanRootSha256().equals(payloadPlanRootSha256),
                "Native floor demand differs from the expected payload plan");

        // Verification runs before any map is filled, so a failure here leaves nothing compiled.
        resolution.verifyPalette();
        // TreeMaps iterate in key compareTo order. This makes the root-digest loops at the end
        // independent of the order in which bindings arrived.
        Map<TypedPaletteKey, PreparedTypedPalette> preparedTypedPalettes = new TreeMap<>();
        Map<RotationKey, PreparedRotation> preparedRotations = new TreeMap<>();
        Map<RecipeKey, PreparedRecipe> preparedRecipes = new TreeMap<>();
        try {
            // The order of the three loops is required. Rotations rotate the states of an already
            // compiled typed palette, and recipes look up both a compiled typed palette and a
            // compiled rotation by key.
            for (TypedPaletteSource source : snapshot.typedPalettes().values()) {
                SourcePalette sourcePalette = snapshot.sourcePalettes().get(
                        source.key().sourcePalette());
                require(sourcePalette != null, "Prepared native typed palette lost its source palette");
                PreparedTypedPalette preparedPalette = compileTypedPalette(source, sourcePalette);
                require(preparedTypedPalettes.putIfAbsent(source.key(), preparedPalette) == null,
                        "Duplicate prepared native typed palette");
            }

            for (RotationSource source : snapshot.rotations().values()) {
                PreparedTypedPalette typedPalette = preparedTypedPalettes.get(
                        source.key().typedPalette());
                require(typedPalette != null, "Prepared native rotation lost its typed palette");
                PreparedRotation rotation = compileRotation(source, typedPalette);
                require(preparedRotations.putIfAbsent(source.key(), rotation) == null,
                        "Duplicate prepared native rotation table");
            }

            // Floors come straight from the snapshot because they need no compilation. Their live
            // part and rows were already validated in Demand.inspect.
            for (RecipeSource source : snapshot.recipes().values()) {
                FloorSource floor = snapshot.floors().get(source.floor());
                PreparedTypedPalette typedPalette = preparedTypedPalettes.get(
                        source.typedPalette());
                PreparedRotation rotation = preparedRotations.get(source.rotation());
                require(floor != null && typedPalette != null && rotation != null,
                        "Prepared native recipe lost a pooled source");
                PreparedRecipe recipe = compileRecipe(source, floor, typedPalette, rotation);
                require(preparedRecipes.putIfAbsent(source.key(), recipe) == null,
                        "Duplicate native floor recipe during compilation");
            }
        } catch (RuntimeException | Error e) {
            preparedTypedPalettes.clear();
            preparedRotations.clear();
            preparedRecipes.clear();
            throw e;
        }
        // Each pool must come out exactly as large as the snapshot said it would. This catches
        // compilation that merged or dropped pooled entries.
        require(preparedTypedPalettes.size() == typedPaletteCount
                        && preparedRotations.size() == rotationTableCount
                        && preparedRecipes.size() == snapshot.recipes().size(),
                "Native floor compilation changed the exact pooled recipe closure");
        typedPalettes = Collections.unmodifiableMap(preparedTypedPalettes);
        rotationTables = Collections.unmodifiableMap(preparedRotations);
        recipes = Collections.unmodifiableMap(preparedRecipes);
        // The map is keyed by descriptor equality, which lets acquire find a call. acquire then
        // also demands the same descriptor instance.
        HashMap<TerracedNativePartCallPlanV2.PartCallDescriptor, PreparedCall> preparedCalls =
                new HashMap<>();
        snapshot.calls().forEach((descriptor, key) ->
                preparedCalls.put(descriptor, new PreparedCall(descriptor, key)));
        calls = Collections.unmodifiableMap(preparedCalls);

        // The arena root hashes the schema, the rotation contract, every input root, each count,
        // the retained weight and then each compiled root in key order. Two arenas built from the
        // same inputs therefore get the same root.
        MessageDigest digest = digest();
        field(digest, SCHEMA);
        field(digest, ROTATION_CONTRACT);
        field(digest, stylePreparedRootSha256);
        field(digest, styleResolutionRootSha256);
        field(digest, styleSourceReceiptRootSha256);
        field(digest, payloadPlanRootSha256);
        field(digest, demandRootSha256);
        putInt(digest, preparedCallCount);
        putInt(digest, sourcePaletteCount);
        putInt(digest, uniqueFloorCount);
        putInt(digest, typedPaletteCount);
        putInt(digest, rotationTableCount);
        putInt(digest, recipes.size());
        putInt(digest, expectedBlockEntityCellCount);
        putLong(digest, retainedWeightBytes);
        for (PreparedTypedPalette palette : typedPalettes.values()) {
            field(digest, palette.rootSha256());
        }
        for (PreparedRotation rotation : rotationTables.values()) {
            field(digest, rotation.rootSha256());
        }
        for (PreparedRecipe recipe : recipes.values()) {
            field(digest, recipe.rootSha256());
        }
        // HexFormat.of() writes lowercase, so the 32-byte digest becomes a 64-character string
        // that would itself pass requireDigest.
        rootSha256 = HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Consumes the demand and compiles every pooled typed palette, rotation table and recipe.
     */
    public static DtcNativePreparedFloorArena prepare(
            DtcNativeStylePaletteResolver.Prepared prepared,
            DtcNativeStylePaletteResolver.Resolution resolution,
            String styleResolutionRoot,
            String styleSourceReceiptRoot,
            String payloadPlanRoot,
            Demand demand) {
        // Every check runs before demand.consume(), so an input mismatch throws while the demand
        // is still OPEN and can still be closed or passed to prepare again.
        Objects.requireNonNull(prepared, "source-bound native Style owner");
        Objects.requireNonNull(resolution, "exact native Style resolution");
        Objects.requireNonNull(demand, "native floor demand");
        requireDigest(styleResolutionRoot, "native Style resolution");
        requireDigest(styleSourceReceiptRoot, "native Style source receipt");
        requireDigest(payloadPlanRoot, "native payload plan");
        require(prepared.sourceBound() && !prepared.isClosed(),
                "Native floor arena requires an open source-bound Style preparation");
        require(resolution.rootSha256().equals(styleResolutionRoot),
                "Native Style resolution root differs from the expected input");
        require(prepared.sourceReceiptRootSha256().equals(styleSourceReceiptRoot),
                "Native Style source receipt root differs from the expected input");
        require(demand.payloadPlanRootSha256().equals(payloadPlanRoot),
                "Native floor demand payload root differs from the expected input");
        // consume throws unless it runs on the inspecting thread with the demand still OPEN.
        // Afterwards the Demand object keeps only its counts and roots.
        DemandSnapshot snapshot = demand.consume();
        return new DtcNativePreparedFloorArena(
                prepared, resolution, styleResolutionRoot, styleSourceReceiptRoot,
                payloadPlanRoot, snapshot);
    }

    /**
     * Returns an OPEN Demand owned by the calling thread. That same thread must later hand it to
     * prepare or close it.
     */
    public static Demand inspect(String payloadPlanRoot, List<FloorBinding> bindings) {
        return Demand.inspect(payloadPlanRoot, bindings);
    }

    /**
     * Returns a lease bound to the calling thread for one prepared exact part call. The number of
     * lookup threads and active leases is capped.
     */
    public synchronized NativeFloorLease acquire(
            TerracedNativePartCallPlanV2.PartCallDescriptor descriptor) {
        // Checks run in this order: arena open, Style owner open, descriptor from this payload
        // plan, descriptor known, recipe present. Only after all of them pass are the thread and
        // lease budgets checked and changed.
        requireOpen();
        require(styleOwner != null && !styleOwner.isClosed(),
                "Native Style owner closed before native floor lookup");
        Objects.requireNonNull(descriptor, "native part-call descriptor");
        require(descriptor.payloadPlanRootSha256().equals(payloadPlanRootSha256),
                "Native floor lookup mixed a payload plan root");
        PreparedCall call = calls.get(descriptor);
        require(call != null, "Native floor call was not part of the prepared demand");
        // The equals lookup alone is not enough: an equal but distinct descriptor object is
        // rejected, so callers must pass the very instance that was in the FloorBinding.
        require(call.descriptor() == descriptor,
                "Native floor call descriptor identity differs from the prepared demand");
        PreparedRecipe recipe = recipes.get(call.key());
        require(recipe != null, "Native floor recipe is absent from the prepared arena");
        Thread thread = Thread.currentThread();
        // A thread that already holds a lease may take more without a new slot. For example, with
        // eight threads each holding one lease, a ninth thread fails here while any of the eight
        // can still acquire a second lease.
        int threadLeaseCount = activeLookupThreads.getOrDefault(thread, 0);
        require(threadLeaseCount > 0 || activeLookupThreads.size() < MAX_LOOKUP_THREADS,
                "Native floor lookup thread budget exceeded");
        // This check is global. With 32 leases outstanding, no thread can acquire until one is
        // released or the arena is closed.
        require(activeLeases.size() < MAX_ACTIVE_LEASES,
                "Native floor active-lease budget exceeded");
        NativeFloorLease lease = new NativeFloorLease(this, descriptor, recipe, thread);
        require(activeLeases.add(lease), "Native floor lease identity was duplicated");
        // The count cannot overflow because there are at most 32 active leases.
        activeLookupThreads.put(thread, Math.addExact(threadLeaseCount, 1));
        return lease;
    }

    /**
     * Compiles only the characters the floor uses, in their sorted order. Each distinct
     * block-state string is resolved once, and tags are parsed from JSON through the CompoundTag
     * codec, whose getOrThrow throws on malformed input. At the end the number of states must
     * equal the number of used characters, and the number of tags must equal the count inspection
     * predicted.
     */
    private static PreparedTypedPalette compileTypedPalette(
            TypedPaletteSource source, SourcePalette palette) {
        Map<Character, BlockState> states = new TreeMap<>();
        Map<Character, CompoundTag> tags = new TreeMap<>();
        // Cache keyed by block-state string. Two characters with the same string share one
        // BoundSourceState and therefore one BlockState instance, which compileRotation relies on
        // to dedupe by identity.
        Map<String, DtcNativeSourceStateContract.BoundSourceState> boundStates = new HashMap<>();
        Map<String, DtcNativeSourceStateContract.BoundSourceState> defaultSources = new TreeMap<>();
        for (char character : source.key().usedCharacters().toCharArray()) {
            AuthoredBuildingAccessValidator.NativePaletteEntry entry = palette.entries().get(character);
            require(entry != null, "Used native source character lost its palette entry");
            DtcNativeSourceStateContract.BoundSourceState resolvedState =
                    boundStates.computeIfAbsent(
                            entry.blockState(), DtcNativeSourceStateContract::resolve);
            states.put(character, resolvedState.state());
            // Only states resolved through a bound default are recorded. The map is keyed by
            // source string and kept in a TreeMap, so the captured defaults have a stable order.
            if (resolvedState.usesBoundDefault()) {
                defaultSources.put(resolvedState.source(), resolvedState);
            }
            entry.blockEntityTagJson().ifPresent(json -> tags.put(
                    character,
                    CompoundTag.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).getOrThrow()));
        }
        require(states.size() == source.key().usedCharacters().length()
                        && tags.size() == source.expectedBlockEntityCharacterCount(),
                "Compiled native typed palette differs from its inspected source closure");
        // The frozen palette copies every tag, so these local tag objects are not shared with
        // lookup callers.
        FrozenCompiledPalette frozenPalette = new FrozenCompiledPalette(states, tags);
        return new PreparedTypedPalette(
                source.key(), frozenPalette, Collections.unmodifiableMap(states),
                DtcNativePaletteResolver.PreparedSourceDefaults.capture(defaultSources),
                source.expectedBlockEntityCharacterCount(), source.retainedWeightBytes());
    }

    /**
     * Rotates each distinct BlockState instance once, using the Minecraft rotation of the Lost
     * Cities transform. For example, characters 'a' and 'b' that both resolve to the same state
     * produce one table entry. The table can never exceed the count of distinct block-state
     * strings found at inspection, since identical strings share one instance.
     */
    private static PreparedRotation compileRotation(
            RotationSource source, PreparedTypedPalette palette) {
        Transform transform = nativeTransform(source.key().rotationWireCode());
        Map<BlockState, BlockState> rotatedStates = new IdentityHashMap<>();
        for (BlockState state : palette.states().values()) {
            // The containsKey guard keeps a state shared by several characters from being rotated
            // twice. It also keeps the table no larger than the count of distinct states.
            if (!rotatedStates.containsKey(state)) {
                rotatedStates.put(state, Objects.requireNonNull(
                        state.rotate(transform.getMcRotation()), "prepared native rotation result"));
            }
        }
        require(!rotatedStates.isEmpty() && rotatedStates.size() <= FLOOR_CELLS,
                "Prepared native rotation-state budget exceeded");
        require(rotatedStates.size() <= source.maximumUniqueStateCount(),
                "Prepared native rotation-state closure expanded after source inspection");
        return new PreparedRotation(
                source.key(), transform, Collections.unmodifiableMap(rotatedStates),
                source.retainedWeightBytes());
    }

    private static PreparedRecipe compileRecipe(
            RecipeSource source,
            FloorSource floor,
            PreparedTypedPalette palette,
            PreparedRotation rotation) {
        // The recipe's pooled keys must name exactly the palette, rotation and floor passed in,
        // and the rotation must belong to that same typed palette.
        require(source.typedPalette().equals(palette.key())
                        && source.rotation().equals(rotation.key())
                        && rotation.key().typedPalette().equals(palette.key())
                        && source.floor().equals(floor.key()),
                "Prepared native recipe pooled binding differs");
        // An unrotated recipe expects zero transform queries. Any rotation expects one query per
        // cell in the live part's non-null slices.
        int transformQueries = rotation.transform() == Transform.ROTATE_NONE
                ? 0 : expectedTransformQueries(floor.part());
        return new PreparedRecipe(
                source.key(), floor.part(), palette, rotation,
                floor.partId(), floor.paletteId(), floor.usedCharacters().length(),
                floor.expectedBlockEntityCellCount(), transformQueries,
                source.retainedWeightBytes());
    }

    /**
     * Converts a wire code into the Lost Cities Transform through the plan's rotation enum. The
     * switch covers the four rotation constants.
     */
    private static Transform nativeTransform(int wireCode) {
        return switch (TerracedNativePartCallPlanV2.rotationFromWireCode(wireCode)) {
            case ROTATE_NONE -> Transform.ROTATE_NONE;
            case ROTATE_90 -> Transform.ROTATE_90;
            case ROTATE_180 -> Transform.ROTATE_180;
            case ROTATE_270 -> Transform.ROTATE_270;
        };
    }

    /**
     * Adds up the lengths of all non-null vertical slices. requireLivePart has already limited
     * every slice to length 6, so 256 columns give at most 1536. For example, 200 non-null columns
     * give 1200 queries.
     */
    private static int expectedTransformQueries(IBuildingPart part) {
        int queries = 0;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                char[] vSlice = part.getVSlice(x, z);
                if (vSlice != null) {
                    queries = Math.addExact(queries, vSlice.length);
                }
            }
        }
        require(queries >= 0 && queries <= FLOOR_CELLS,
                "Prepared native transform-query budget exceeded");
        return queries;
    }

    /**
     * Calling this again after the lease is released or revoked, including after the arena closes,
     * returns quietly. A live lease, though, can only be released from its acquiring thread.
     */
    private synchronized void release(NativeFloorLease lease) {
        require(lease.owner == this, "Native floor lease belongs to another arena");
        if (lease.released) {
            return;
        }
        require(Thread.currentThread() == lease.thread,
                "Native floor lease closed on a foreign thread");
        // The lease must be in the active set and its thread must have a positive count, otherwise
        // the arena's bookkeeping would drift from the leases actually outstanding.
        require(activeLeases.remove(lease), "Native floor lease inventory is corrupt");
        Integer threadCount = activeLookupThreads.get(lease.thread);
        require(threadCount != null && threadCount >= 1,
                "Native floor lookup-thread lease inventory is corrupt");
        // When a thread's last lease goes away its entry is removed, which frees a lookup-thread
        // slot for another thread.
        if (threadCount == 1) {
            activeLookupThreads.remove(lease.thread);
        } else {
            activeLookupThreads.put(lease.thread, threadCount - 1);
        }
        lease.revokeByOwner();
    }

    /**
     * Backs every public lease accessor. It takes the arena monitor, so the check and the read of
     * the recipe cannot interleave with close.
     */
    private synchronized PreparedRecipe requireLease(NativeFloorLease lease) {
        requireOpen();
        require(styleOwner != null && !styleOwner.isClosed(),
                "Native Style owner closed during native floor lease");
        require(lease.owner == this && !lease.released && lease.recipe != null
                        && activeLeases.contains(lease)
                        && Thread.currentThread() == lease.thread,
                "Native floor lease is closed or on a foreign thread");
        return lease.recipe;
    }

    public int preparedCallCount() {
        return preparedCallCount;
    }

    /**
     * Unlike the stored counts, this reads the live map and therefore throws once the arena is
     * closed.
     */
    public synchronized int uniqueRecipeCount() {
        requireOpen();
        return recipes.size();
    }

    public int sourcePaletteCount() {
        return sourcePaletteCount;
    }

    public int uniqueFloorCount() {
        return uniqueFloorCount;
    }

    public int typedPaletteCount() {
        return typedPaletteCount;
    }

    public int rotationTableCount() {
        return rotationTableCount;
    }

    public int recipeCapacity() {
        return MAX_RECIPES;
    }

    public int callBindingCapacity() {
        return MAX_CALL_BINDINGS;
    }

    public int preparationThreadLimit() {
        return PREPARATION_THREAD_LIMIT;
    }

    public int lookupThreadCapacity() {
        return MAX_LOOKUP_THREADS;
    }

    /**
     * Both counts read the live bookkeeping and drop to zero after close.
     */
    public synchronized int activeLeaseCount() {
        return activeLeases.size();
    }

    public synchronized int activeLookupThreadCount() {
        return activeLookupThreads.size();
    }

    public int expectedBlockEntityCellCount() {
        return expectedBlockEntityCellCount;
    }

    public long retainedWeightBytes() {
        return retainedWeightBytes;
    }

    public String styleResolutionRootSha256() {
        return styleResolutionRootSha256;
    }

    public String styleSourceReceiptRootSha256() {
        return styleSourceReceiptRootSha256;
    }

    public String payloadPlanRootSha256() {
        return payloadPlanRootSha256;
    }

    public String demandRootSha256() {
        return demandRootSha256;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Lookup authority is never ownership or materialization authority.
     */
    public boolean authorizesMaterialization() {
        return false;
    }

    /**
     * The arena borrows the source Style owner but does not own, access, mutate, or destroy a chunk.
     */
    public boolean ownsWorldOrChunkAccess() {
        return false;
    }

    /**
     * Compares by identity, so an equal but different owner object returns false. It throws on a
     * closed arena.
     */
    synchronized boolean usesStyleOwner(DtcNativeStylePaletteResolver.Prepared prepared) {
        requireOpen();
        return styleOwner == Objects.requireNonNull(prepared, "exact native style owner");
    }

    /**
     * Calling close a second time does nothing. Leases are revoked before the maps are cleared, so
     * any lock-free reader already sees released set. The Style owner reference is dropped but not
     * closed.
     */
    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        for (NativeFloorLease lease : activeLeases) {
            lease.revokeByOwner();
        }
        activeLeases.clear();
        activeLookupThreads.clear();
        calls = Map.of();
        recipes = Map.of();
        typedPalettes = Map.of();
        rotationTables = Map.of();
        styleOwner = null;
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    private void requireOpen() {
        require(!closed, "Closed native floor arena");
    }

    /**
     * One call site paired with the source floor it claims and the live Lost Cities part that must
     * match it cell by cell.
     */
    public record FloorBinding(
            TerracedNativePartCallPlanV2.PartCallDescriptor descriptor,
            AuthoredBuildingAccessValidator.NativeFloorPayload sourceFloor,
            IBuildingPart livePart) {
        /**
         * Null components are rejected at construction, so inspect only needs to null-check the
         * binding itself.
         */
        public FloorBinding(
                TerracedNativePartCallPlanV2.PartCallDescriptor descriptor,
                AuthoredBuildingAccessValidator.NativeFloorPayload sourceFloor,
                IBuildingPart livePart) {
            this.descriptor = Objects.requireNonNull(descriptor, "native part-call descriptor");
            this.sourceFloor = Objects.requireNonNull(sourceFloor, "exact native source floor");
            this.livePart = Objects.requireNonNull(livePart, "live native building part");
        }
    }

    /**
     * One-use, bounded demand that pools source palettes, floors, typed palettes, rotations and
     * recipes so each is compiled once.
     */
    public static final class Demand implements AutoCloseable {
        /**
         * OPEN can move to CONSUMED through consume or to CLOSED through close. Both later states
         * are final.
         */
        private enum State { OPEN, CONSUMED, CLOSED }

        /**
         * Set in the private constructor, which only inspect calls, so this is the inspecting
         * thread.
         */
        private final Thread ownerThread;
        private final String payloadPlanRootSha256;
        private final int callCount;
        private final int uniqueRecipeCount;
        private final int sourcePaletteCount;
        private final int uniqueFloorCount;
        private final int typedPaletteCount;
        private final int rotationTableCount;
        private final int expectedBlockEntityCellCount;
        private final long retainedWeightBytes;
        private final String rootSha256;
        /**
         * These maps are replaced with empty maps when the demand is consumed or closed. The
         * counts and the root stay readable afterwards.
         */
        private Map<SourcePaletteKey, SourcePalette> sourcePalettes;
        private Map<FloorSourceKey, FloorSource> floors;
        private Map<TypedPaletteKey, TypedPaletteSource> typedPalettes;
        private Map<RotationKey, RotationSource> rotations;
        private Map<RecipeKey, RecipeSource> recipes;
        private Map<TerracedNativePartCallPlanV2.PartCallDescriptor, RecipeKey> calls;
        private State state = State.OPEN;

        private Demand(
                String payloadPlanRootSha256,
                Map<SourcePaletteKey, SourcePalette> sourcePalettes,
                Map<FloorSourceKey, FloorSource> floors,
                Map<TypedPaletteKey, TypedPaletteSource> typedPalettes,
                Map<RotationKey, RotationSource> rotations,
                Map<RecipeKey, RecipeSource> recipes,
                Map<TerracedNativePartCallPlanV2.PartCallDescriptor, RecipeKey> calls,
                int expectedBlockEntityCellCount,
                long retainedWeightBytes,
                String rootSha256) {
            this.ownerThread = Thread.currentThread();
            this.payloadPlanRootSha256 = payloadPlanRootSha256;
            this.sourcePalettes = sourcePalettes;
            this.floors = floors;
            this.typedPalettes = typedPalettes;
            this.rotations = rotations;
            this.recipes = recipes;
            this.calls = calls;
            this.callCount = calls.size();
            this.uniqueRecipeCount = recipes.size();
            this.sourcePaletteCount = sourcePalettes.size();
            this.uniqueFloorCount = floors.size();
            this.typedPaletteCount = typedPalettes.size();
            this.rotationTableCount = rotations.size();
            this.expectedBlockEntityCellCount = expectedBlockEntityCellCount;
            this.retainedWeightBytes = retainedWeightBytes;
            this.rootSha256 = rootSha256;
        }

        /**
         * For each binding this checks the descriptor against its payload, then pools the source
         * palette, floor, typed palette, rotation table and recipe by key. Each newly pooled
         * object and each call are charged to the weight budget. Finally it hashes everything into
         * the demand root.
         */
        private static Demand inspect(String payloadPlanRoot, List<FloorBinding> bindings) {
            String payloadPlanRootSha256 = requireDigest(payloadPlanRoot, "native payload plan");
            Objects.requireNonNull(bindings, "native floor bindings");
            // An empty list is rejected, as is any list with more than 4096 bindings.
            require(!bindings.isEmpty() && bindings.size() <= MAX_CALL_BINDINGS,
                    "Native floor call binding budget exceeded");
            Map<SourcePaletteKey, SourcePalette> sourcePalettes = new TreeMap<>();
            Map<FloorSourceKey, FloorSource> floors = new TreeMap<>();
            Map<TypedPaletteKey, TypedPaletteSource> typedPalettes = new TreeMap<>();
            Map<RotationKey, RotationSource> rotations = new TreeMap<>();
            Map<RecipeKey, RecipeSource> recipes = new TreeMap<>();
            // Kept in binding order. The demand root does not depend on that order, because the
            // per-call roots are sorted before hashing.
            Map<TerracedNativePartCallPlanV2.PartCallDescriptor, RecipeKey> calls =
                    new LinkedHashMap<>();
            // Maps each palette ID to the first content root seen for it, so one ID cannot stand
            // for two different palettes within a demand.
            Map<String, String> paletteRoots = new TreeMap<>();
            int blockEntityCells = 0;
            long weightBytes = 0L;
            List<String> callRoots = new ArrayList<>();
            for (FloorBinding binding : bindings) {
                Objects.requireNonNull(binding, "native floor binding");
                TerracedNativePartCallPlanV2.PartCallDescriptor descriptor = binding.descriptor();
                AuthoredBuildingAccessValidator.NativeFloorPayload payload = binding.sourceFloor();
                IBuildingPart livePart = binding.livePart();
                require(descriptor.payloadPlanRootSha256().equals(payloadPlanRootSha256),
                        "Native floor binding mixed a payload plan root");
                // The digest is recomputed from the payload content, not taken from the
                // descriptor. A descriptor can therefore only name a floor whose content really
                // hashes to its claimed root.
                String sourceFloorRootSha256 =
                        TerracedNativePartCallPlanV2.canonicalSourceFloorRootSha256(payload);
                require(descriptor.sourceFloorRootSha256().equals(sourceFloorRootSha256),
                        "Native floor binding source-floor digest differs");
                require(descriptor.floor() == payload.floor()
                                && descriptor.partId().equals(payload.partId().toString())
                                && descriptor.paletteId().equals(payload.paletteId().toString()),
                        "Native floor descriptor differs from its exact source floor");

                SourcePaletteKey sourcePaletteKey = new SourcePaletteKey(
                        payload.paletteId().toString(), payload.canonicalPaletteRootSha256());
                String paletteRoot = paletteRoots.putIfAbsent(
                        sourcePaletteKey.paletteId(), sourcePaletteKey.rootSha256());
                require(paletteRoot == null || paletteRoot.equals(sourcePaletteKey.rootSha256()),
                        "One bound native palette ID resolved to multiple content roots");
                // A palette that is already pooled is not charged again. It must still match entry
                // by entry, because the key only carries the ID and a root.
                SourcePalette sourcePalette = sourcePalettes.get(sourcePaletteKey);
                if (sourcePalette == null) {
                    require(sourcePalettes.size() < MAX_RECIPES,
                            "Native source palette budget exceeded");
                    sourcePalette = new SourcePalette(
                            sourcePaletteKey,
                            payload.palette(),
                            sourcePaletteWeight(payload.palette()));
                    sourcePalettes.put(sourcePaletteKey, sourcePalette);
                    weightBytes = chargeWeight(weightBytes, sourcePalette.retainedWeightBytes());
                } else {
                    require(sourcePaletteIdentityMatches(sourcePalette, payload.palette()),
                            "A native source palette content root was rebound");
                }

                FloorSourceKey floorSourceKey = new FloorSourceKey(sourceFloorRootSha256);
                FloorSource floorSource = floors.get(floorSourceKey);
                // The expensive cell-by-cell check against the live part runs only the first time
                // a floor root is seen. Later bindings of that root must pass the very same part
                // instance.
                if (floorSource == null) {
                    require(floors.size() < MAX_RECIPES,
                            "Native source floor budget exceeded");
                    requireLivePart(livePart, descriptor, payload);
                    String usedCharacters = usedCharacters(payload);
                    int expectedBlockEntities = expectedBlockEntityCells(payload);
                    floorSource = new FloorSource(
                            floorSourceKey, sourcePaletteKey, livePart, payload.floor(),
                            payload.partId().toString(), payload.paletteId().toString(),
                            payload.rows(), usedCharacters, expectedBlockEntities,
                            floorRetainedWeight(payload));
                    floors.put(floorSourceKey, floorSource);
                    weightBytes = chargeWeight(weightBytes, floorSource.retainedWeightBytes());
                } else {
                    require(canonicalFloorIdentityMatches(
                                    floorSource, payload, sourcePaletteKey, sourceFloorRootSha256)
                                    && floorSource.part() == livePart,
                            "A native source floor root was rebound to another source/part identity");
                }

                // Two floors that use the same characters from the same source palette share one
                // typed palette and its weight.
                TypedPaletteKey typedPaletteKey =
                        new TypedPaletteKey(sourcePaletteKey, floorSource.usedCharacters());
                if (!typedPalettes.containsKey(typedPaletteKey)) {
                    require(typedPalettes.size() < MAX_RECIPES,
                            "Native typed palette budget exceeded");
                    int expectedBlockEntityCharacters = expectedBlockEntityCharacters(
                            sourcePalette.entries(), floorSource.usedCharacters());
                    TypedPaletteSource typedSource = new TypedPaletteSource(
                            typedPaletteKey, expectedBlockEntityCharacters,
                            typedPaletteWeight(sourcePalette.entries(), floorSource.usedCharacters()));
                    typedPalettes.put(typedPaletteKey, typedSource);
                    weightBytes = chargeWeight(weightBytes, typedSource.retainedWeightBytes());
                }

                // Rotation tables depend on the typed palette and the rotation, so calls with the
                // same rotation on such a palette share one table.
                int rotationWireCode =
                        TerracedNativePartCallPlanV2.rotationWireCode(descriptor.rotation());
                RotationKey rotationKey = new RotationKey(typedPaletteKey, rotationWireCode);
                if (!rotations.containsKey(rotationKey)) {
                    require(rotations.size() < MAX_RECIPES,
                            "Native rotation table budget exceeded");
                    int uniqueSourceStates = uniqueSourceStateCount(
                            sourcePalette.entries(), floorSource.usedCharacters());
                    RotationSource rotationSource = new RotationSource(
                            rotationKey, uniqueSourceStates,
                            rotationTableWeight(uniqueSourceStates));
                    rotations.put(rotationKey, rotationSource);
                    weightBytes = chargeWeight(weightBytes, rotationSource.retainedWeightBytes());
                }

                // Hard-air mode is part of the recipe key but not of the typed palette or rotation
                // keys. Two recipes that differ only in hard air share both tables.
                RecipeKey recipeKey = new RecipeKey(
                        sourceFloorRootSha256, rotationWireCode,
                        TerracedNativePartCallPlanV2.hardAirWireCode(descriptor.hardAirMode()));
                RecipeSource recipe = recipes.get(recipeKey);
                if (recipe == null) {
                    require(recipes.size() < MAX_RECIPES,
                            "Native floor recipe budget exceeded");
                    recipe = new RecipeSource(
                            recipeKey, floorSourceKey, typedPaletteKey, rotationKey,
                            RECIPE_OBJECT_ALLOWANCE_BYTES);
                    recipes.put(recipeKey, recipe);
                    weightBytes = chargeWeight(weightBytes, recipe.retainedWeightBytes());
                } else {
                    // A recipe key that is already pooled must resolve to the same floor, typed
                    // palette and rotation again.
                    require(recipe.floor().equals(floorSourceKey)
                                    && recipe.typedPalette().equals(typedPaletteKey)
                                    && recipe.rotation().equals(rotationKey),
                            "A native floor recipe key was rebound to another pooled source");
                }
                // Descriptors are compared by equals here, so two equal descriptors in the list
                // are rejected.
                require(calls.putIfAbsent(descriptor, recipeKey) == null,
                        "Duplicate exact native part-call descriptor");
                // Each call is charged 256 bytes even when its recipe is shared.
                weightBytes = chargeWeight(weightBytes, CALL_BINDING_OBJECT_ALLOWANCE_BYTES);
                // Block-entity cells are summed per call, not per distinct floor. For example, a
                // floor with 4 tagged cells bound three times adds 12.
                blockEntityCells = addExact(
                        blockEntityCells, floorSource.expectedBlockEntityCellCount(),
                        "Native floor block-entity expectation overflow");
                callRoots.add(callRoot(descriptor));
            }
            require(calls.size() == bindings.size(),
                    "Native floor binding closure changed during inspection");
            // Sorting makes the digest independent of binding order.
            callRoots.sort(String::compareTo);

            // The demand root covers the plan root, every pool size, the block-entity total, the
            // weight, the sorted call roots and each pooled entry's identifying fields in key
            // order.
            MessageDigest digest = digest();
            field(digest, "dtc-cities:prepared-native-floor-demand:v2");
            field(digest, payloadPlanRootSha256);
            putInt(digest, calls.size());
            putInt(digest, sourcePalettes.size());
            putInt(digest, floors.size());
            putInt(digest, typedPalettes.size());
            putInt(digest, rotations.size());
            putInt(digest, recipes.size());
            putInt(digest, blockEntityCells);
            putLong(digest, weightBytes);
            for (String callRoot : callRoots) {
                field(digest, callRoot);
            }
            for (SourcePalette palette : sourcePalettes.values()) {
                field(digest, palette.key().paletteId());
                field(digest, palette.key().rootSha256());
                putLong(digest, palette.retainedWeightBytes());
            }
            for (FloorSource floor : floors.values()) {
                field(digest, floor.key().rootSha256());
                field(digest, floor.sourcePalette().rootSha256());
                field(digest, floor.partId());
                field(digest, floor.paletteId());
                field(digest, floor.usedCharacters());
                putInt(digest, floor.expectedBlockEntityCellCount());
                putLong(digest, floor.retainedWeightBytes());
            }
            for (TypedPaletteSource palette : typedPalettes.values()) {
                field(digest, palette.key().sourcePalette().rootSha256());
                field(digest, palette.key().usedCharacters());
                putInt(digest, palette.expectedBlockEntityCharacterCount());
                putLong(digest, palette.retainedWeightBytes());
            }
            for (RotationSource rotation : rotations.values()) {
                field(digest, rotation.key().typedPalette().sourcePalette().rootSha256());
                field(digest, rotation.key().typedPalette().usedCharacters());
                putInt(digest, rotation.key().rotationWireCode());
                putInt(digest, rotation.maximumUniqueStateCount());
                putLong(digest, rotation.retainedWeightBytes());
            }
            for (RecipeSource recipe : recipes.values()) {
                field(digest, recipe.key().sourceFloorRootSha256());
                putInt(digest, recipe.key().rotationWireCode());
                putInt(digest, recipe.key().hardAirWireCode());
                field(digest, recipe.typedPalette().sourcePalette().rootSha256());
                field(digest, recipe.typedPalette().usedCharacters());
                putLong(digest, recipe.retainedWeightBytes());
            }
            // Unmodifiable views are handed to the Demand, and consume later passes those same
            // views to the snapshot.
            return new Demand(
                    payloadPlanRootSha256,
                    Collections.unmodifiableMap(sourcePalettes),
                    Collections.unmodifiableMap(floors),
                    Collections.unmodifiableMap(typedPalettes),
                    Collections.unmodifiableMap(rotations),
                    Collections.unmodifiableMap(recipes),
                    Collections.unmodifiableMap(calls),
                    blockEntityCells,
                    weightBytes,
                    HexFormat.of().formatHex(digest.digest()));
        }

        /**
         * Can succeed only once, and only on the inspecting thread. The maps move into the
         * snapshot and this object keeps empty maps, so a later close does nothing.
         */
        private synchronized DemandSnapshot consume() {
            require(Thread.currentThread() == ownerThread,
                    "Native floor demand must be consumed on its inspection thread");
            require(state == State.OPEN, "Native floor demand is not open for one-time consumption");
            state = State.CONSUMED;
            DemandSnapshot snapshot = new DemandSnapshot(
                    payloadPlanRootSha256, sourcePalettes, floors, typedPalettes,
                    rotations, recipes, calls, callCount, expectedBlockEntityCellCount,
                    retainedWeightBytes, rootSha256);
            sourcePalettes = Map.of();
            floors = Map.of();
            typedPalettes = Map.of();
            rotations = Map.of();
            recipes = Map.of();
            calls = Map.of();
            return snapshot;
        }

        public String payloadPlanRootSha256() {
            return payloadPlanRootSha256;
        }

        public int callCount() {
            return callCount;
        }

        public int uniqueRecipeCount() {
            return uniqueRecipeCount;
        }

        public int sourcePaletteCount() {
            return sourcePaletteCount;
        }

        public int uniqueFloorCount() {
            return uniqueFloorCount;
        }

        public int typedPaletteCount() {
            return typedPaletteCount;
        }

        public int rotationTableCount() {
            return rotationTableCount;
        }

        public int expectedBlockEntityCellCount() {
            return expectedBlockEntityCellCount;
        }

        public long retainedWeightBytes() {
            return retainedWeightBytes;
        }

        public String rootSha256() {
            return rootSha256;
        }

        public synchronized boolean isOpen() {
            return state == State.OPEN;
        }

        public synchronized boolean isConsumed() {
            return state == State.CONSUMED;
        }

        public boolean authorizesMaterialization() {
            return false;
        }

        /**
         * Closing a demand that is no longer OPEN does nothing from any thread. Only an OPEN
         * demand enforces the owner-thread rule.
         */
        @Override
        public synchronized void close() {
            if (state != State.OPEN) {
                return;
            }
            require(Thread.currentThread() == ownerThread,
                    "Native floor demand must close on its inspection thread");
            state = State.CLOSED;
            sourcePalettes = Map.of();
            floors = Map.of();
            typedPalettes = Map.of();
            rotations = Map.of();
            recipes = Map.of();
            calls = Map.of();
        }
    }

    /**
     * Thread-bound lease on one prepared native floor recipe.
     *
     * <p>Every accessor checks that the lease is still active and used on its acquiring thread.
     * Closing the lease releases it back to the arena; closing the arena revokes it.</p>
     */
    public static final class NativeFloorLease implements AutoCloseable {
        /**
         * Holds a strong reference to its arena, so release and requireLease can check that the
         * lease belongs to this arena.
         */
        private final DtcNativePreparedFloorArena owner;
        private final TerracedNativePartCallPlanV2.PartCallDescriptor descriptor;
        /**
         * Volatile and set to null on revoke. The lock-free execution checks read it once and
         * compare it again afterwards to detect revocation during use.
         */
        private volatile PreparedRecipe recipe;
        private final Thread thread;
        private volatile boolean released;

        private NativeFloorLease(
                DtcNativePreparedFloorArena owner,
                TerracedNativePartCallPlanV2.PartCallDescriptor descriptor,
                PreparedRecipe recipe,
                Thread thread) {
            this.owner = owner;
            this.descriptor = descriptor;
            this.recipe = recipe;
            this.thread = thread;
        }

        /**
         * Every public accessor goes through requireLease under the arena monitor, so it throws
         * once the lease is released, the arena is closed, the Style owner is closed or the caller
         * is another thread.
         */
        public TerracedNativePartCallPlanV2.PartCallDescriptor descriptor() {
            owner.requireLease(this);
            return descriptor;
        }

        public IBuildingPart part() {
            return owner.requireLease(this).part();
        }

        public CompiledPalette compiledPalette() {
            return owner.requireLease(this).typedPalette().compiledPalette();
        }

        public Transform transform() {
            return owner.requireLease(this).rotation().transform();
        }

        public String sourceFloorRootSha256() {
            return owner.requireLease(this).key().sourceFloorRootSha256();
        }

        public String rootSha256() {
            return owner.requireLease(this).rootSha256();
        }

        public int usedCharacterCount() {
            return owner.requireLease(this).usedCharacterCount();
        }

        public int expectedBlockEntityCellCount() {
            return owner.requireLease(this).expectedBlockEntityCellCount();
        }

        DtcNativePaletteResolver.PreparedSourceDefaults preparedSourceDefaults() {
            return owner.requireLease(this).typedPalette().sourceDefaults();
        }

        int expectedTransformQueryCount() {
            return owner.requireLease(this).expectedTransformQueryCount();
        }

        public boolean authorizesMaterialization() {
            return false;
        }

        /**
         * Lock-free path: it checks thread, descriptor identity and liveness, looks up the state
         * in the identity-keyed table, then checks again that the same recipe is still bound. A
         * revocation between the two checks throws instead of returning a stale result. The source
         * must be the exact BlockState instance found in the typed palette.
         */
        BlockState rotatePreparedState(
                TerracedNativePartCallPlanV2.PartCallDescriptor callDescriptor,
                BlockState source) {
            Objects.requireNonNull(source, "native source state");
            PreparedRecipe recipe = requireLiveExecution(callDescriptor);
            BlockState rotated = recipe.rotation().rotatedStates().get(source);
            require(rotated != null,
                    "Native execution requested a state outside the prepared floor palette");
            requireLiveExecution(callDescriptor, recipe);
            return rotated;
        }

        /**
         * The live part, compiled palette and transform must be the exact instances this recipe
         * was prepared with, and the lease must still be live both before and after the
         * comparison.
         */
        void requirePreparedExecutionBinding(
                TerracedNativePartCallPlanV2.PartCallDescriptor callDescriptor,
                IBuildingPart livePart,
                CompiledPalette compiledPalette,
                Transform transform) {
            PreparedRecipe recipe = requireLiveExecution(callDescriptor);
            require(recipe.part() == livePart
                            && recipe.typedPalette().compiledPalette() == compiledPalette
                            && recipe.rotation().transform() == transform,
                    "Native execution lease identity differs from its prepared recipe");
            requireLiveExecution(callDescriptor, recipe);
        }

        /**
         * Reads the volatile recipe once, so the checks and the returned value refer to the same
         * snapshot.
         */
        private PreparedRecipe requireLiveExecution(
                TerracedNativePartCallPlanV2.PartCallDescriptor callDescriptor) {
            PreparedRecipe recipe = this.recipe;
            require(Thread.currentThread() == thread && this.descriptor == callDescriptor
                            && !released && !owner.closed && recipe != null,
                    "Native floor execution lease is closed, revoked, foreign-thread, or rebound");
            return recipe;
        }

        private void requireLiveExecution(
                TerracedNativePartCallPlanV2.PartCallDescriptor callDescriptor,
                PreparedRecipe recipe) {
            require(Thread.currentThread() == thread && this.descriptor == callDescriptor
                            && !released && !owner.closed && this.recipe == recipe,
                    "Native floor execution lease was revoked during use");
        }

        /**
         * Delegates to the arena. A second close, or a close after the arena revoked the lease,
         * returns without effect.
         */
        @Override
        public void close() {
            owner.release(this);
        }

        /**
         * released is set before recipe is cleared, so a concurrent lock-free check sees a
         * revocation by one field or the other.
         */
        private void revokeByOwner() {
            released = true;
            recipe = null;
        }
    }

    /**
     * The part must be 16 by 16 with 6 slices and both metadata flags off. Then every cell must
     * equal the source floor, with a null column counting as six spaces. Rows are indexed as
     * y*16+z and columns by x, so cell x=3, y=2, z=5 reads row 37, character 3.
     */
    private static void requireLivePart(
            IBuildingPart part,
            TerracedNativePartCallPlanV2.PartCallDescriptor descriptor,
            AuthoredBuildingAccessValidator.NativeFloorPayload sourceFloor) {
        require(descriptor.partId().equals(part.getName())
                        && part.getXSize() == 16 && part.getZSize() == 16
                        && part.getSliceCount() == 6
                        && !part.getMetaBoolean("forcedair")
                        && !part.getMetaBoolean("nowater"),
                "Live native part identity/shape/metadata differs from the source floor");
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                char[] liveSlice = part.getVSlice(x, z);
                require(liveSlice == null || liveSlice.length == 6,
                        "Live native part vertical slice height differs");
                for (int y = 0; y < 6; y++) {
                    char source = sourceFloor.rows().get(y * 16 + z).charAt(x);
                    char live = liveSlice == null ? ' ' : liveSlice[y];
                    require(live == source,
                            "Live native part cell differs from its exact source floor");
                }
            }
        }
    }

    /**
     * Counts every character across all rows, and the total must be 1536. The TreeSet yields the
     * distinct characters in ascending order, which is the strictly ordered form
     * requireOrderedCharacters accepts, and every one of them must be a key of the floor's
     * palette.
     */
    private static String usedCharacters(
            AuthoredBuildingAccessValidator.NativeFloorPayload floor) {
        Set<Character> characters = new TreeSet<>();
        int cells = 0;
        for (String row : floor.rows()) {
            for (int x = 0; x < row.length(); x++) {
                cells++;
                characters.add(row.charAt(x));
            }
        }
        require(cells == FLOOR_CELLS && !characters.isEmpty(),
                "Native floor cell closure differs from one 16x6x16 part");
        require(floor.palette().keySet().containsAll(characters),
                "Native floor uses a character outside its exact palette");
        StringBuilder builder = new StringBuilder(characters.size());
        characters.forEach(builder::append);
        return builder.toString();
    }

    /**
     * A pooled floor matches only if the candidate rehashes to the same root and agrees on floor
     * index, part ID, palette ID, rows and palette key.
     */
    private static boolean canonicalFloorIdentityMatches(
            FloorSource existing,
            AuthoredBuildingAccessValidator.NativeFloorPayload candidate,
            SourcePaletteKey candidatePaletteKey,
            String expectedRootSha256) {
        return existing.key().rootSha256().equals(expectedRootSha256)
                && TerracedNativePartCallPlanV2.canonicalSourceFloorRootSha256(candidate)
                .equals(expectedRootSha256)
                && existing.floor() == candidate.floor()
                && existing.partId().equals(candidate.partId().toString())
                && existing.paletteId().equals(candidate.paletteId().toString())
                && existing.rows().equals(candidate.rows())
                && existing.sourcePalette().equals(candidatePaletteKey);
    }

    /**
     * Same map instance is a fast match. Otherwise the key sets must be equal and each entry must
     * have the same block-state string and the same optional tag JSON.
     */
    private static boolean sourcePaletteIdentityMatches(
            SourcePalette existing,
            Map<Character, AuthoredBuildingAccessValidator.NativePaletteEntry> candidate) {
        if (existing.entries() == candidate) {
            return true;
        }
        if (!existing.entries().keySet().equals(candidate.keySet())) {
            return false;
        }
        for (Character character : existing.entries().keySet()) {
            AuthoredBuildingAccessValidator.NativePaletteEntry left = existing.entries().get(character);
            AuthoredBuildingAccessValidator.NativePaletteEntry right = candidate.get(character);
            if (right == null || !left.blockState().equals(right.blockState())
                    || !left.blockEntityTagJson().equals(right.blockEntityTagJson())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts cells, not characters. It runs after usedCharacters has checked that every character
     * is a palette key, so the get never returns null.
     */
    private static int expectedBlockEntityCells(
            AuthoredBuildingAccessValidator.NativeFloorPayload floor) {
        return (int) floor.rows().stream()
                .flatMapToInt(String::chars)
                .filter(character -> floor.palette().get((char) character)
                        .blockEntityTagJson().isPresent())
                .count();
    }

    /**
     * Counts distinct used characters that carry a tag, which is what compileTypedPalette's tag
     * map size must equal.
     */
    private static int expectedBlockEntityCharacters(
            Map<Character, AuthoredBuildingAccessValidator.NativePaletteEntry> palette,
            String usedCharacters) {
        int count = 0;
        for (char character : usedCharacters.toCharArray()) {
            if (palette.get(character).blockEntityTagJson().isPresent()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts distinct block-state strings among used characters. This is the upper bound
     * compileRotation checks its identity-keyed table against.
     */
    private static int uniqueSourceStateCount(
            Map<Character, AuthoredBuildingAccessValidator.NativePaletteEntry> palette,
            String usedCharacters) {
        Set<String> states = new TreeSet<>();
        for (char character : usedCharacters.toCharArray()) {
            states.add(palette.get(character).blockState());
        }
        return states.size();
    }

    /**
     * Charges the whole palette, not only the characters a floor uses. For example, one entry
     * whose state string is 3 bytes and has no tag costs 4096 + 256 + 2 + 3 = 4357.
     */
    private static long sourcePaletteWeight(
            Map<Character, AuthoredBuildingAccessValidator.NativePaletteEntry> palette) {
        long total = SOURCE_PALETTE_OBJECT_ALLOWANCE_BYTES;
        for (Map.Entry<Character, AuthoredBuildingAccessValidator.NativePaletteEntry> entry
                : palette.entrySet()) {
            total = addExact(total,
                    SOURCE_PALETTE_ENTRY_ALLOWANCE_BYTES
                            + Character.BYTES + utf8(entry.getValue().blockState()),
                    "Native source palette weight overflow");
            if (entry.getValue().blockEntityTagJson().isPresent()) {
                total = addExact(total, utf8(entry.getValue().blockEntityTagJson().orElseThrow()),
                        "Native source palette NBT weight overflow");
            }
        }
        return total;
    }

    /**
     * 16384 bytes plus both ID strings plus 2 bytes per row character. A full 1536-cell floor adds
     * 3072, so with 10- and 8-byte IDs the total is 19474.
     */
    private static long floorRetainedWeight(
            AuthoredBuildingAccessValidator.NativeFloorPayload floor) {
        long total = addExact(
                FLOOR_PART_OBJECT_ALLOWANCE_BYTES,
                addExact(utf8(floor.partId().toString()), utf8(floor.paletteId().toString()),
                        "Native source floor identity weight overflow"),
                "Native source floor identity weight overflow");
        for (String row : floor.rows()) {
            total = addExact(total, Math.multiplyExact(2L, row.length()),
                    "Native floor row weight overflow");
        }
        return total;
    }

    /**
     * Adds 4096, then 256 per used character, then 512, then 4608 per distinct state string
     * without '[', then twice each tag's UTF-8 size. For example, 3 characters, two distinct
     * bracket-free states and one 20-byte tag give 4096 + 768 + 512 + 9216 + 40 = 14632.
     */
    private static long typedPaletteWeight(
            Map<Character, AuthoredBuildingAccessValidator.NativePaletteEntry> palette,
            String usedCharacters) {
        long total = addExact(
                TYPED_PALETTE_OBJECT_ALLOWANCE_BYTES,
                Math.multiplyExact(TYPED_CHARACTER_ALLOWANCE_BYTES, (long) usedCharacters.length()),
                "Native typed palette weight overflow");
        total = addExact(total, DEFAULT_BINDINGS_OBJECT_ALLOWANCE_BYTES,
                "Native source-default container weight overflow");
        Set<String> uniqueBlockStates = new HashSet<>();
        for (char character : usedCharacters.toCharArray()) {
            String blockState = palette.get(character).blockState();
            // States without explicit properties are charged once each for their bound default.
            if (blockState.indexOf('[') < 0 && uniqueBlockStates.add(blockState)) {
                total = addExact(total, DEFAULT_BINDING_ALLOWANCE_BYTES,
                        "Native source-default retained weight overflow");
            }
            Optional<String> tag = palette.get(character).blockEntityTagJson();
            if (tag.isPresent()) {
                total = addExact(total, Math.multiplyExact(2L, utf8(tag.orElseThrow())),
                        "Native typed palette NBT weight overflow");
            }
        }
        return total;
    }

    /**
     * 2048 bytes plus 128 per distinct source state. For example, 5 states cost 2688. A count of
     * zero or above 1536 throws.
     */
    private static long rotationTableWeight(int uniqueSourceStateCount) {
        require(uniqueSourceStateCount > 0 && uniqueSourceStateCount <= FLOOR_CELLS,
                "Native rotation source-state count is outside bounds");
        return addExact(
                ROTATION_TABLE_OBJECT_ALLOWANCE_BYTES,
                Math.multiplyExact(ROTATED_STATE_ALLOWANCE_BYTES, (long) uniqueSourceStateCount),
                "Native rotation table weight overflow");
    }

    /**
     * Each charge is checked against the 32 MiB budget right away, so inspection stops at the
     * first binding that would cross it.
     */
    private static long chargeWeight(long current, long addition) {
        require(addition >= 0L, "Negative native retained weight contribution");
        long next = addExact(current, addition, "Native floor retained weight overflow");
        require(next <= MAX_RETAINED_WEIGHT_BYTES,
                "Native floor retained weight budget exceeded");
        return next;
    }

    /**
     * Hashes every descriptor field, strings first and then integers, with the rotation and
     * hard-air modes as wire codes. Each call thus gets its own root for the sorted list in the
     * demand digest.
     */
    private static String callRoot(
            TerracedNativePartCallPlanV2.PartCallDescriptor descriptor) {
        MessageDigest digest = digest();
        field(digest, "dtc-cities:prepared-native-floor-call:v1");
        for (String value : List.of(
                descriptor.payloadPlanRootSha256(), descriptor.padId(),
                descriptor.buildingId(), descriptor.nativeBuildingId(),
                descriptor.multibuildingId(), descriptor.partId(),
                descriptor.paletteId(), descriptor.sourceFloorRootSha256())) {
            field(digest, value);
        }
        for (int number : new int[] {
                descriptor.floor(), descriptor.sourceTileX(), descriptor.sourceTileZ(),
                TerracedNativePartCallPlanV2.rotationWireCode(descriptor.rotation()),
                TerracedNativePartCallPlanV2.hardAirWireCode(descriptor.hardAirMode()),
                descriptor.nativeUnalignedOffsetY(), descriptor.worldOffsetY(),
                descriptor.worldMaximumY()
        }) {
            putInt(digest, number);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Wire codes are validated by decoding them in the constructor. The ordering is floor root,
     * then rotation, then hard air, which fixes the recipe iteration order.
     */
    private record RecipeKey(
            String sourceFloorRootSha256, int rotationWireCode, int hardAirWireCode)
            implements Comparable<RecipeKey> {
        private RecipeKey {
            sourceFloorRootSha256 = requireDigest(sourceFloorRootSha256, "native source floor");
            TerracedNativePartCallPlanV2.rotationFromWireCode(rotationWireCode);
            TerracedNativePartCallPlanV2.hardAirFromWireCode(hardAirWireCode);
        }

        @Override
        public int compareTo(RecipeKey other) {
            int root = sourceFloorRootSha256.compareTo(other.sourceFloorRootSha256);
            if (root != 0) {
                return root;
            }
            int rotation = Integer.compare(rotationWireCode, other.rotationWireCode);
            return rotation != 0 ? rotation : Integer.compare(hardAirWireCode, other.hardAirWireCode);
        }
    }

    /**
     * Ordered by palette ID, then content root.
     */
    private record SourcePaletteKey(String paletteId, String rootSha256)
            implements Comparable<SourcePaletteKey> {
        private SourcePaletteKey {
            paletteId = Objects.requireNonNull(paletteId, "native source palette ID");
            rootSha256 = requireDigest(rootSha256, "native source palette");
        }

        @Override
        public int compareTo(SourcePaletteKey other) {
            int identity = paletteId.compareTo(other.paletteId);
            return identity != 0 ? identity : rootSha256.compareTo(other.rootSha256);
        }
    }

    /**
     * A pooled palette must be non-empty, hold at most 1536 entries and carry at least its base
     * allowance.
     */
    private record SourcePalette(
            SourcePaletteKey key,
            Map<Character, AuthoredBuildingAccessValidator.NativePaletteEntry> entries,
            long retainedWeightBytes) {
        private SourcePalette {
            Objects.requireNonNull(key, "native source palette key");
            Objects.requireNonNull(entries, "native source palette entries");
            require(!entries.isEmpty() && entries.size() <= FLOOR_CELLS
                            && retainedWeightBytes >= SOURCE_PALETTE_OBJECT_ALLOWANCE_BYTES,
                    "Native source palette retained closure is outside bounds");
        }
    }

    private record FloorSourceKey(String rootSha256) implements Comparable<FloorSourceKey> {
        private FloorSourceKey {
            rootSha256 = requireDigest(rootSha256, "native source floor");
        }

        @Override
        public int compareTo(FloorSourceKey other) {
            return rootSha256.compareTo(other.rootSha256);
        }
    }

    /**
     * One pooled source floor plus the live part that requireLivePart matched against it. The rows
     * are copied with List.copyOf and must number 96, six slices of 16 z rows each.
     */
    private record FloorSource(
            FloorSourceKey key,
            SourcePaletteKey sourcePalette,
            IBuildingPart part,
            int floor,
            String partId,
            String paletteId,
            List<String> rows,
            String usedCharacters,
            int expectedBlockEntityCellCount,
            long retainedWeightBytes) {
        private FloorSource {
            Objects.requireNonNull(key, "native source floor key");
            Objects.requireNonNull(sourcePalette, "native source floor palette key");
            Objects.requireNonNull(part, "live native source part");
            partId = Objects.requireNonNull(partId, "native source part ID");
            paletteId = Objects.requireNonNull(paletteId, "native source palette ID");
            rows = List.copyOf(rows);
            usedCharacters = requireOrderedCharacters(usedCharacters);
            require(floor >= 0 && rows.size() == 6 * 16
                            && expectedBlockEntityCellCount >= 0
                            && expectedBlockEntityCellCount <= FLOOR_CELLS
                            && retainedWeightBytes >= FLOOR_PART_OBJECT_ALLOWANCE_BYTES,
                    "Native source floor retained closure is outside bounds");
        }
    }

    /**
     * Used characters must already be sorted and distinct, so equal character sets always produce
     * equal keys.
     */
    private record TypedPaletteKey(SourcePaletteKey sourcePalette, String usedCharacters)
            implements Comparable<TypedPaletteKey> {
        private TypedPaletteKey {
            Objects.requireNonNull(sourcePalette, "native typed source palette");
            usedCharacters = requireOrderedCharacters(usedCharacters);
        }

        @Override
        public int compareTo(TypedPaletteKey other) {
            int source = sourcePalette.compareTo(other.sourcePalette);
            return source != 0 ? source : usedCharacters.compareTo(other.usedCharacters);
        }
    }

    /**
     * Cannot expect more tagged characters than used characters.
     */
    private record TypedPaletteSource(
            TypedPaletteKey key, int expectedBlockEntityCharacterCount, long retainedWeightBytes) {
        private TypedPaletteSource {
            Objects.requireNonNull(key, "native typed palette key");
            require(expectedBlockEntityCharacterCount >= 0
                            && expectedBlockEntityCharacterCount <= key.usedCharacters().length()
                            && retainedWeightBytes >= TYPED_PALETTE_OBJECT_ALLOWANCE_BYTES,
                    "Native typed palette retained closure is outside bounds");
        }
    }

    /**
     * Ordered by typed palette, then rotation wire code.
     */
    private record RotationKey(TypedPaletteKey typedPalette, int rotationWireCode)
            implements Comparable<RotationKey> {
        private RotationKey {
            Objects.requireNonNull(typedPalette, "native rotation typed palette");
            TerracedNativePartCallPlanV2.rotationFromWireCode(rotationWireCode);
        }

        @Override
        public int compareTo(RotationKey other) {
            int typed = typedPalette.compareTo(other.typedPalette);
            return typed != 0 ? typed : Integer.compare(rotationWireCode, other.rotationWireCode);
        }
    }

    private record RotationSource(
            RotationKey key, int maximumUniqueStateCount, long retainedWeightBytes) {
        private RotationSource {
            Objects.requireNonNull(key, "native rotation key");
            require(maximumUniqueStateCount > 0 && maximumUniqueStateCount <= FLOOR_CELLS
                            && retainedWeightBytes >= ROTATION_TABLE_OBJECT_ALLOWANCE_BYTES,
                    "Native rotation retained closure is outside bounds");
        }
    }

    /**
     * Besides the non-null checks, the floor root and rotation must agree with the recipe key, and
     * the rotation must belong to this typed palette. The weight must be exactly the fixed recipe
     * allowance.
     */
    private record RecipeSource(
            RecipeKey key,
            FloorSourceKey floor,
            TypedPaletteKey typedPalette,
            RotationKey rotation,
            long retainedWeightBytes) {
        private RecipeSource {
            Objects.requireNonNull(key, "native recipe key");
            Objects.requireNonNull(floor, "native recipe floor");
            Objects.requireNonNull(typedPalette, "native recipe typed palette");
            Objects.requireNonNull(rotation, "native recipe rotation");
            require(key.sourceFloorRootSha256().equals(floor.rootSha256())
                            && key.rotationWireCode() == rotation.rotationWireCode()
                            && rotation.typedPalette().equals(typedPalette)
                            && retainedWeightBytes == RECIPE_OBJECT_ALLOWANCE_BYTES,
                    "Native recipe pooled keys differ");
        }
    }

    /**
     * Carries the pooled maps out of consume into the arena constructor.
     */
    private record DemandSnapshot(
            String payloadPlanRootSha256,
            Map<SourcePaletteKey, SourcePalette> sourcePalettes,
            Map<FloorSourceKey, FloorSource> floors,
            Map<TypedPaletteKey, TypedPaletteSource> typedPalettes,
            Map<RotationKey, RotationSource> rotations,
            Map<RecipeKey, RecipeSource> recipes,
            Map<TerracedNativePartCallPlanV2.PartCallDescriptor, RecipeKey> calls,
            int callCount,
            int expectedBlockEntityCellCount,
            long retainedWeightBytes,
            String rootSha256) {}

    /**
     * Keeps the descriptor instance so acquire can compare identity with the caller's descriptor.
     */
    private record PreparedCall(
            TerracedNativePartCallPlanV2.PartCallDescriptor descriptor, RecipeKey key) {}

    /**
     * Compiled palette over a private frozen palette. The character set is fixed and block-entity
     * tags are copied on construction and again on every read, so callers cannot alias the
     * arena's tags.
     */
    private static final class FrozenCompiledPalette extends CompiledPalette {
        /**
         * Tag-free characters have no entry here, so getInfo returns null for them.
         */
        private final Set<Character> frozenCharacters;
        private final Map<Character, Palette.Info> frozenInformation;

        /**
         * The superclass must be built first from a private palette holding tag copies. The frozen
         * views are built next, and the external typed-palette check runs last against the
         * finished object.
         */
        private FrozenCompiledPalette(Map<Character, BlockState> states, Map<Character, CompoundTag> tags) {
            super(privateTypedSource(states, tags));
            frozenCharacters = Collections.unmodifiableSet(new TreeSet<>(states.keySet()));
            Map<Character, Palette.Info> information = new TreeMap<>();
            for (Map.Entry<Character, CompoundTag> entry : tags.entrySet()) {
                CompoundTag tag = Objects.requireNonNull(entry.getValue(), "typed native NBT");
                information.put(
                        entry.getKey(),
                        new Palette.Info(null, null, false, tag.copy()));
            }
            frozenInformation = Collections.unmodifiableMap(information);
            DtcNativePaletteResolver.requireTypedPalette(this, states, tags);
        }

        @Override
        public Set<Character> getCharacters() {
            return frozenCharacters;
        }

        /**
         * Returns a fresh Info with a copied tag on every call, so changes made by a caller never
         * reach the stored tag.
         */
        @Override
        public Palette.Info getInfo(Character character) {
            Palette.Info source = frozenInformation.get(character);
            if (source == null) {
                return null;
            }
            CompoundTag tag = source.tag();
            return new Palette.Info(source.mobId(), source.loot(), source.isTorch(),
                    tag == null ? null : tag.copy());
        }

        /**
         * Fills a fixed-name Palette with one entry per character, copying tags. Afterwards every
         * tag key must also be a state key.
         */
        private static Palette privateTypedSource(
                Map<Character, BlockState> states, Map<Character, CompoundTag> tags) {
            require(!states.isEmpty() && states.size() <= FLOOR_CELLS
                            && tags.size() <= states.size(),
                    "Typed native palette input budget exceeded");
            Palette palette = new Palette("dtc_terraced_prepared_frozen");
            for (Map.Entry<Character, BlockState> entry : states.entrySet()) {
                Character character = Objects.requireNonNull(
                        entry.getKey(), "typed native palette character");
                BlockState state = Objects.requireNonNull(
                        entry.getValue(), "typed native palette state");
                CompoundTag tag = tags.get(character);
                palette.getPalette().put(
                        character,
                        new Palette.PE(state, new Palette.Info(null, null, false,
                                tag == null ? null : tag.copy())));
            }
            for (Character character : tags.keySet()) {
                require(states.containsKey(character), "Foreign typed native palette tag");
            }
            return palette;
        }
    }

    /**
     * The custom constructor computes the root from the key, tag count and weight, then checks
     * that the state keys are exactly the key's used characters.
     */
    private record PreparedTypedPalette(
            TypedPaletteKey key,
            CompiledPalette compiledPalette,
            Map<Character, BlockState> states,
            DtcNativePaletteResolver.PreparedSourceDefaults sourceDefaults,
            int expectedBlockEntityCharacterCount,
            long retainedWeightBytes,
            String rootSha256) {
        private PreparedTypedPalette(
                TypedPaletteKey key,
                CompiledPalette compiledPalette,
                Map<Character, BlockState> states,
                DtcNativePaletteResolver.PreparedSourceDefaults sourceDefaults,
                int expectedBlockEntityCharacterCount,
                long retainedWeightBytes) {
            this(key, compiledPalette, states, sourceDefaults, expectedBlockEntityCharacterCount,
                    retainedWeightBytes,
                    typedPaletteRoot(key, expectedBlockEntityCharacterCount, retainedWeightBytes));
            Objects.requireNonNull(compiledPalette, "prepared native typed palette");
            Objects.requireNonNull(states, "prepared native typed states");
            Objects.requireNonNull(sourceDefaults, "prepared native source defaults");
            require(states.size() == key.usedCharacters().length()
                            && states.keySet().equals(characterSet(key.usedCharacters()))
                            && expectedBlockEntityCharacterCount >= 0
                            && expectedBlockEntityCharacterCount <= states.size(),
                    "Prepared native typed palette closure differs");
        }
    }

    /**
     * The root covers the key, the number of rotated states and the weight. A table must hold
     * between 1 and 1536 states.
     */
    private record PreparedRotation(
            RotationKey key,
            Transform transform,
            Map<BlockState, BlockState> rotatedStates,
            long retainedWeightBytes,
            String rootSha256) {
        private PreparedRotation(
                RotationKey key,
                Transform transform,
                Map<BlockState, BlockState> rotatedStates,
                long retainedWeightBytes) {
            this(key, transform, rotatedStates, retainedWeightBytes,
                    rotationRoot(key, rotatedStates.size(), retainedWeightBytes));
            Objects.requireNonNull(transform, "prepared native transform");
            Objects.requireNonNull(rotatedStates, "prepared native state rotations");
            require(!rotatedStates.isEmpty() && rotatedStates.size() <= FLOOR_CELLS,
                    "Prepared native rotation closure differs");
        }
    }

    /**
     * The recipe root chains the typed-palette and rotation roots, so a change in either pool
     * changes every recipe built from it.
     */
    private record PreparedRecipe(
            RecipeKey key,
            IBuildingPart part,
            PreparedTypedPalette typedPalette,
            PreparedRotation rotation,
            String partId,
            String paletteId,
            int usedCharacterCount,
            int expectedBlockEntityCellCount,
            int expectedTransformQueryCount,
            long retainedWeightBytes,
            String rootSha256) {
        /**
         * Checks that the rotation belongs to this typed palette, that the wire codes agree and
         * that the character count matches the key, and that transform queries are between 0 and
         * 1536.
         */
        private PreparedRecipe(
                RecipeKey key,
                IBuildingPart part,
                PreparedTypedPalette typedPalette,
                PreparedRotation rotation,
                String partId,
                String paletteId,
                int usedCharacterCount,
                int expectedBlockEntityCellCount,
                int expectedTransformQueryCount,
                long retainedWeightBytes) {
            this(key, part, typedPalette, rotation, partId, paletteId, usedCharacterCount,
                    expectedBlockEntityCellCount, expectedTransformQueryCount, retainedWeightBytes,
                    recipeRoot(key, typedPalette.rootSha256(), rotation.rootSha256(), partId,
                            paletteId, usedCharacterCount, expectedBlockEntityCellCount,
                            expectedTransformQueryCount, retainedWeightBytes));
            Objects.requireNonNull(typedPalette, "prepared native typed palette");
            Objects.requireNonNull(rotation, "prepared native rotation");
            require(rotation.key().typedPalette().equals(typedPalette.key())
                            && key.rotationWireCode() == rotation.key().rotationWireCode()
                            && usedCharacterCount == typedPalette.key().usedCharacters().length(),
                    "Prepared native recipe pooled identity differs");
            require(expectedTransformQueryCount >= 0
                            && expectedTransformQueryCount <= FLOOR_CELLS,
                    "Prepared native transform-query count is outside bounds");
        }
    }

    /**
     * Each root function starts with its own label string, so digests of different object kinds
     * cannot coincide on equal field bytes.
     */
    private static String typedPaletteRoot(
            TypedPaletteKey key, int expectedBlockEntityCharacterCount, long retainedWeightBytes) {
        MessageDigest digest = digest();
        field(digest, "dtc-cities:prepared-native-typed-palette:v1");
        field(digest, key.sourcePalette().paletteId());
        field(digest, key.sourcePalette().rootSha256());
        field(digest, key.usedCharacters());
        putInt(digest, expectedBlockEntityCharacterCount);
        putLong(digest, retainedWeightBytes);
        return HexFormat.of().formatHex(digest.digest());
    }

    private static String rotationRoot(
            RotationKey key, int uniqueRotatedStateCount, long retainedWeightBytes) {
        MessageDigest digest = digest();
        field(digest, "dtc-cities:prepared-native-rotation-table:v1");
        field(digest, ROTATION_CONTRACT);
        field(digest, key.typedPalette().sourcePalette().rootSha256());
        field(digest, key.typedPalette().usedCharacters());
        putInt(digest, key.rotationWireCode());
        putInt(digest, uniqueRotatedStateCount);
        putLong(digest, retainedWeightBytes);
        return HexFormat.of().formatHex(digest.digest());
    }

    private static String recipeRoot(
            RecipeKey key,
            String typedPaletteRoot,
            String rotationRoot,
            String partId,
            String paletteId,
            int usedCharacterCount,
            int expectedBlockEntityCellCount,
            int expectedTransformQueryCount,
            long retainedWeightBytes) {
        MessageDigest digest = digest();
        field(digest, "dtc-cities:prepared-native-floor-recipe:v2");
        field(digest, ROTATION_CONTRACT);
        field(digest, key.sourceFloorRootSha256());
        putInt(digest, key.rotationWireCode());
        putInt(digest, key.hardAirWireCode());
        field(digest, typedPaletteRoot);
        field(digest, rotationRoot);
        field(digest, partId);
        field(digest, paletteId);
        putInt(digest, usedCharacterCount);
        putInt(digest, expectedBlockEntityCellCount);
        putInt(digest, expectedTransformQueryCount);
        putLong(digest, retainedWeightBytes);
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Non-empty, at most 1536 characters, no surrogates, and each character strictly greater than
     * the one before. For example, "#ab" passes, while "ba" and "aa" throw.
     */
    private static String requireOrderedCharacters(String characters) {
        Objects.requireNonNull(characters, "ordered native palette characters");
        require(!characters.isEmpty() && characters.length() <= FLOOR_CELLS,
                "Native used-character closure is outside bounds");
        char previous = 0;
        for (int index = 0; index < characters.length(); index++) {
            char current = characters.charAt(index);
            require(!Character.isSurrogate(current)
                            && (index == 0 || current > previous),
                    "Native used characters are not strictly ordered and unique");
            previous = current;
        }
        return characters;
    }

    private static Set<Character> characterSet(String characters) {
        Set<Character> result = new TreeSet<>();
        for (char character : characters.toCharArray()) {
            result.add(character);
        }
        return result;
    }

    /**
     * Returns the value unchanged so callers can check and assign in one step. A null value also
     * fails with this message.
     */
    private static String requireDigest(String value, String label) {
        require(value != null && SHA256.matcher(value).matches(),
                label + " is not a full lowercase SHA-256 digest");
        return value;
    }

    /**
     * The size in UTF-8 bytes, which is what the weight helpers charge for strings.
     */
    private static long utf8(String value) {
        return value.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * SHA-256 is a required JDK algorithm, so the catch only wraps the checked exception.
     */
    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("JVM has no SHA-256", e);
        }
    }

    /**
     * The length prefix keeps adjacent fields from running together. For example, "ab" followed by
     * "c" hashes differently from "a" followed by "bc".
     */
    private static void field(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        putInt(digest, bytes.length);
        digest.update(bytes);
    }

    /**
     * ByteBuffer's default order is big-endian, so the bytes are the same on every platform.
     */
    private static void putInt(MessageDigest digest, int value) {
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
    }

    private static void putLong(MessageDigest digest, long value) {
        digest.update(ByteBuffer.allocate(Long.BYTES).putLong(value).array());
    }

    /**
     * Overflow becomes an IllegalArgumentException with a specific message, the same type require
     * throws.
     */
    private static int addExact(int left, int right, String message) {
        try {
            return Math.addExact(left, right);
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException(message, e);
        }
    }

    private static long addExact(long left, long right, String message) {
        try {
            return Math.addExact(left, right);
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException(message, e);
        }
    }

    /**
     * Every rule in this file fails with IllegalArgumentException through here.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
