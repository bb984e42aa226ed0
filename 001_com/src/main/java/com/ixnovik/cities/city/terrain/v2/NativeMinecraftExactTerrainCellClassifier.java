/*
 * Freezes, from a completed server-data reload, a lookup from every registered block state to a
 * terrain substrate and from every fluid state to a fluid kind, then answers per-cell queries from
 * those frozen tables alone. Capture runs from the public entry points through
 * captureCompletedEvent into the private capture, which walks the fluid registry before the block
 * states because each block state's outcome depends on the kind and canonical string of the fluid
 * state it reports. Each walk, the logs and leaves tags, the implementation class bytes and the
 * game version are folded into separate SHA-256 roots, which the constructor combines with SCHEMA
 * and the ordered rule list into rootSha256. Context checks run both before and after a capture,
 * so a registry or resource swap in between fails the capture instead of returning a classifier.
 * The finished object holds only unmodifiable identity maps and strings, and classify reads
 * nothing but those maps and the detached view it is given.
 */
package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.materialization.ActiveBlockRegistrySnapshot;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.ServerDataLoad;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import net.minecraft.SharedConstants;
import net.minecraft.WorldVersion;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Exact-terrain cell classifier over the active Minecraft block and fluid state graph.
 *
 * <p>Capture freezes identity tables for every registered block and fluid state and attests the
 * registries, tags, semantics, implementation classes and Minecraft version with SHA-256 roots.
 * Capture is accepted only from a completed server-data reload whose full registry access owns
 * the static registries. A successful capture grants no runtime or materialization authority.</p>
 */
public final class NativeMinecraftExactTerrainCellClassifier implements ExactTerrainCellClassifier {
    /**
     * SCHEMA is the first value hashed into the overall root, so changing this string changes
     * rootSha256 for every capture even when no registry, tag or class differs.
     */
    public static final String SCHEMA = "dtc-cities:native-minecraft-exact-terrain-cell-classifier:v2";
    /**
     * Budgets for the registry walks below; crossing any of them aborts capture with
     * IllegalStateException. The shifted values work out to 1,048,576 total states (1L << 20),
     * 67,108,864 total characters (64L << 20), 1,048,576 bytes per class file (1 << 20) and
     * 268,435,456 bytes over all class files (256L << 20).
     */
    private static final int MAX_FLUIDS = 65_536;
    private static final int MAX_STATES_PER_FLUID = 65_536;
    private static final long MAX_TOTAL_FLUID_STATES = 1L << 20;
    private static final int MAX_IDENTIFIER_CHARACTERS = 256;
    private static final int MAX_CLASS_CHARACTERS = 512;
    private static final int MAX_STATE_CHARACTERS = 2_048;
    private static final long MAX_TOTAL_FLUID_CHARACTERS = 64L << 20;
    private static final int MAX_IMPLEMENTATION_CLASSES = 65_536;
    private static final int MAX_CLASS_BYTES = 1 << 20;
    private static final long MAX_TOTAL_CLASS_BYTES = 256L << 20;
    /**
     * A canonical identifier is a namespace, one colon and a path; only the path may contain '/'.
     * For example "minecraft:oak_log" matches, while an identifier with an uppercase letter, a
     * space or no colon is rejected by requireResourceId.
     */
    private static final Pattern RESOURCE_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    /**
     * The rule strings are not read by classify; they are hashed, count first and then each entry
     * in list order, into rootSha256, so rewording, adding or reordering one changes the root. The
     * substrate entries follow the branch order that freezeBlockState applies.
     */
    private static final List<String> ORDERED_RULES = List.of(
            "context:block-and-fluid-must-match-detached-view",
            "context:classification-uses-frozen-state-identity-tables",
            "fluid:registered-type-and-state-is-empty",
            "fluid:type-is-same-minecraft-water",
            "fluid:type-is-same-minecraft-lava",
            "substrate:non-empty-fluid-is-unsuitable",
            "substrate:block-state-is-air",
            "substrate:official-minecraft-logs-or-leaves-tag-is-unsuitable",
            "substrate:minecraft-leaves-implementation-is-unsuitable",
            "substrate:minecraft-falling-block-implementation-is-unsuitable",
            "substrate:block-entity-is-unsuitable",
            "substrate:dynamic-shape-is-unsuitable",
            "substrate:empty-collision-shape-is-unsuitable",
            "substrate:full-collision-and-up-full-support-is-bearing",
            "substrate:remaining-non-empty-collision-is-solid");
    /**
     * Built once when the class initialises: one CellFacts per (Substrate, FluidKind) pair,
     * indexed by the two ordinals, so classify hands out shared instances instead of allocating
     * per cell.
     */
    private static final ExactTerrainPatch.CellFacts[][] INTERNED_CELL_FACTS = internedCellFacts();
    /**
     * Keyed by object identity, so a lookup succeeds only for the exact BlockState instances seen
     * during capture; an equal but distinct instance misses and classify rejects it. Each value
     * also keeps the fluid state the block state reported at capture, which classify cross-checks.
     */
    private final Map<BlockState, FrozenBlockStateOutcome> blockStateOutcomes;
    /**
     * Identity-keyed like the block table; each value is the kind assigned in
     * captureFluidRegistry, where empty states map to NONE.
     */
    private final Map<FluidState, ExactTerrainPatch.FluidKind> fluidStateOutcomes;
    /**
     * Each component root is a 64-character lowercase hex SHA-256, validated by root() in the
     * constructor before it is hashed into rootSha256.
     */
    private final String blockRegistryRootSha256;
    private final String fluidRegistryRootSha256;
    private final String blockTagRootSha256;
    private final String semanticRootSha256;
    private final String implementationRootSha256;
    private final String minecraftVersionRootSha256;
    /**
     * Combines SCHEMA, all six component roots and the rule list, so a change in any component
     * changes this value too.
     */
    private final String rootSha256;

    /**
     * The maps arrive from capture already built; the constructor takes its own unmodifiable
     * identity copies, rejects null keys and values, validates the six roots, and only then
     * derives rootSha256 from the validated values.
     */
    private NativeMinecraftExactTerrainCellClassifier(
            Map<BlockState, FrozenBlockStateOutcome> blockStateOutcomes,
            Map<FluidState, ExactTerrainPatch.FluidKind> fluidStateOutcomes,
            String blockRegistryRootSha256,
            String fluidRegistryRootSha256,
            String blockTagRootSha256,
            String semanticRootSha256,
            String implementationRootSha256,
            String minecraftVersionRootSha256
    ) {
        // Copying here means later changes to the caller's map cannot reach the frozen table, and
        // a null key or value fails construction with NullPointerException.
        this.blockStateOutcomes = immutableIdentityMap(blockStateOutcomes);
        this.fluidStateOutcomes = immutableIdentityMap(fluidStateOutcomes);
        this.blockRegistryRootSha256 = root(blockRegistryRootSha256, "block registry");
        this.fluidRegistryRootSha256 = root(fluidRegistryRootSha256, "fluid registry");
        this.blockTagRootSha256 = root(blockTagRootSha256, "block tag");
        this.semanticRootSha256 = root(semanticRootSha256, "frozen semantics");
        this.implementationRootSha256 = root(implementationRootSha256, "Minecraft implementation");
        this.minecraftVersionRootSha256 = root(minecraftVersionRootSha256, "Minecraft version");
        // Hash order is schema, version root, block registry, fluid registry, tags, semantics,
        // implementation, then the rules; it differs from field order, and swapping any two puts
        // yields a different root from identical inputs.
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        ExactTerrainSourceDescriptor.put(digest, SCHEMA);
        ExactTerrainSourceDescriptor.put(digest, this.minecraftVersionRootSha256);
        ExactTerrainSourceDescriptor.put(digest, this.blockRegistryRootSha256);
        ExactTerrainSourceDescriptor.put(digest, this.fluidRegistryRootSha256);
        ExactTerrainSourceDescriptor.put(digest, this.blockTagRootSha256);
        ExactTerrainSourceDescriptor.put(digest, this.semanticRootSha256);
        ExactTerrainSourceDescriptor.put(digest, this.implementationRootSha256);
        // The rule count is hashed ahead of the rule strings, so the digest records how many
        // entries follow.
        ExactTerrainSourceDescriptor.put(digest, ORDERED_RULES.size());
        ORDERED_RULES.forEach(rule -> ExactTerrainSourceDescriptor.put(digest, rule));
        this.rootSha256 = HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Captures a classifier from the initial completed server-data event, using only its full
     * registry view.
     */
    public static NativeMinecraftExactTerrainCellClassifier captureInitial(
            ServerDataLoad initialServerDataLoad
    ) {
        // This entry point runs only the source checks inside captureCompletedEvent; unlike
        // capture(server, ...), it does not check the server thread or compare against a server's
        // current resources.
        return captureCompletedEvent(Objects.requireNonNull(
                initialServerDataLoad,
                "initial completed server-data event"
        ));
    }

    /**
     * Accepts only the active server thread and a completed tag reload whose full resources and
     * full-registry access are identical to the server's.
     *
     * @param server the active server
     * @param completedTagReload a completed resources/full-registry event
     * @return an inert, immutable classifier
     * @throws NullPointerException when an input is absent
     * @throws IllegalStateException when the capture context is not actual and completed
     */
    public static NativeMinecraftExactTerrainCellClassifier capture(
            MinecraftServer server,
            ServerDataLoad completedTagReload
    ) {
        MinecraftServer requiredServer = Objects.requireNonNull(server, "server");
        ServerDataLoad event = Objects.requireNonNull(completedTagReload, "completed tag reload");
        // The event's registry access must expose the very same registry objects as
        // BuiltInRegistries; the comparison is by reference, so a distinct but equal-looking
        // registry is refused.
        RegistryAccess completedAccess = event.getRegistries();
        Registry<Block> completedBlockRegistry = completedAccess.registryOrThrow(Registries.BLOCK);
        Registry<Fluid> completedFluidRegistry = completedAccess.registryOrThrow(Registries.FLUID);
        if (completedBlockRegistry != BuiltInRegistries.BLOCK
                || completedFluidRegistry != BuiltInRegistries.FLUID) {
            throw new IllegalStateException(
                    "Completed tag reload does not expose the active static registries");
        }
        // First context check, before any capture work: server thread, the event's resources must
        // be the exact object the server currently reports, and the event's registries must be the
        // server's current lookups.
        requireCompletedTagReloadContext(
                requiredServer.isSameThread(),
                event.getServerResources(),
                requiredServer.getServerResources().managers(),
                completedBlockRegistry,
                requiredServer.registryAccess().lookupOrThrow(Registries.BLOCK),
                completedFluidRegistry,
                requiredServer.registryAccess().lookupOrThrow(Registries.FLUID));
        // captureCompletedEvent performs its own before-and-after source check around the walk.
        NativeMinecraftExactTerrainCellClassifier classifier = captureCompletedEvent(event);
        // The same check is repeated after capture; if the server's resources or registries were
        // replaced while the walk ran, the classifier just built is discarded by throwing instead
        // of being returned.
        requireCompletedTagReloadContext(
                requiredServer.isSameThread(),
                event.getServerResources(),
                requiredServer.getServerResources().managers(),
                completedBlockRegistry,
                requiredServer.registryAccess().lookupOrThrow(Registries.BLOCK),
                completedFluidRegistry,
                requiredServer.registryAccess().lookupOrThrow(Registries.FLUID));
        return classifier;
    }

    /**
     * Reads resources and registry access from the event, confirms they form one consistent native
     * source, captures, and confirms again so a change during the walk fails.
     */
    private static NativeMinecraftExactTerrainCellClassifier captureCompletedEvent(
            ServerDataLoad event
    ) {
        ReloadableServerResources resources = Objects.requireNonNull(
                event.getServerResources(), "completed server-data resources");
        RegistryAccess access = Objects.requireNonNull(
                event.getRegistries(), "completed server-data registries");
        Registry<Block> registry = access.registryOrThrow(Registries.BLOCK);
        Registry<Fluid> fluidRegistry = access.registryOrThrow(Registries.FLUID);
        requireCompletedEventSource(resources, access, registry, fluidRegistry);
        // Both tags are read from the event's own block registry, logs before leaves; that order
        // is carried into combinedTagRoot and so into the tag root.
        NativeMinecraftExactTerrainCellClassifier first = capture(
                registry,
                fluidRegistry,
                captureBlockTag(registry, BlockTags.LOGS),
                captureBlockTag(registry, BlockTags.LEAVES));
        // Re-run after the walk, so a result is returned only when the event still matches its
        // source.
        requireCompletedEventSource(resources, access, registry, fluidRegistry);
        return first;
    }

    /**
     * Passes only when resources is exactly ReloadableServerResources (a subclass fails), its
     * full-registry lookup is the same object as access, both registries are the static built-in
     * ones, and access still returns those same objects; any mismatch throws
     * IllegalStateException.
     */
    private static void requireCompletedEventSource(
            ReloadableServerResources resources,
            RegistryAccess access,
            Registry<Block> registry,
            Registry<Fluid> fluidRegistry
    ) {
        if (resources.getClass() != ReloadableServerResources.class
                || resources.fullRegistries().lookup() != access
                || registry != BuiltInRegistries.BLOCK
                || fluidRegistry != BuiltInRegistries.FLUID
                || access.registryOrThrow(Registries.BLOCK) != registry
                || access.registryOrThrow(Registries.FLUID) != fluidRegistry) {
            throw new IllegalStateException(
                    "Completed server-data event differs from its actual native resources "
                            + "or static registries");
        }
    }

    /**
     * Takes a boolean and plain Objects and compares only references, so it works without touching
     * registry types. A null on either side of any pair fails, as does any pair of distinct
     * objects.
     */
    static void requireCompletedTagReloadContext(
            boolean serverThread,
            Object eventResources,
            Object completedServerResources,
            Object completedBlockRegistry,
            Object activeBlockRegistry,
            Object completedFluidRegistry,
            Object activeFluidRegistry
    ) {
        // The thread check comes first, so an off-thread call reports the thread message even when
        // the other inputs also mismatch.
        if (!serverThread) {
            throw new IllegalStateException(
                    "Exact classifier capture must run on the Minecraft server thread");
        }
        if (eventResources == null || completedServerResources == null
                || eventResources != completedServerResources
                || completedBlockRegistry == null || completedBlockRegistry != activeBlockRegistry
                || completedFluidRegistry == null || completedFluidRegistry != activeFluidRegistry) {
            throw new IllegalStateException(
                    "Exact classifier capture requires the active completed tag reload");
        }
    }

    /**
     * Builds tag receipts from the given sets instead of bound tags and captures against the
     * built-in registries, with no server, thread or event checks. Each set must hold between 1
     * and 65,536 blocks, each keyed in BuiltInRegistries.BLOCK.
     */
    static NativeMinecraftExactTerrainCellClassifier captureForTesting(
            Set<Block> logs,
            Set<Block> leaves
    ) {
        return capture(
                BuiltInRegistries.BLOCK,
                BuiltInRegistries.FLUID,
                BlockTagReceipt.bound(BlockTags.LOGS.location().toString(), logs),
                BlockTagReceipt.bound(BlockTags.LEAVES.location().toString(), leaves));
    }

    /**
     * Order matters: the registry size is read before ActiveBlockRegistrySnapshot.capture so
     * captureRegisteredBlocks can detect a size change across it, and the fluid receipt must exist
     * before block semantics because each block state's outcome needs its fluid kind and canonical
     * fluid string.
     */
    private static NativeMinecraftExactTerrainCellClassifier capture(
            Registry<Block> registry,
            Registry<Fluid> fluidRegistry,
            BlockTagReceipt logs,
            BlockTagReceipt leaves
    ) {
        int expectedSize = registry.size();
        ActiveBlockRegistrySnapshot blockRegistry = ActiveBlockRegistrySnapshot.capture();
        Set<Block> registeredBlocks = captureRegisteredBlocks(registry, expectedSize);
        FluidRegistryReceipt fluidRegistrySnapshot = captureFluidRegistry(fluidRegistry);
        // Union of both tags by identity; a block in both tags appears once, and every member of
        // the union is treated as unsuitable.
        Set<Block> unsuitableBlocks = newIdentitySet();
        unsuitableBlocks.addAll(logs.blocks());
        unsuitableBlocks.addAll(leaves.blocks());
        // Every tagged block must be one of the registered block objects; a tag member outside the
        // registry aborts capture before any semantics are computed.
        if (!registeredBlocks.containsAll(unsuitableBlocks)) {
            throw new IllegalStateException(
                    "Exact classifier tag contains a block outside its bound registry");
        }
        String captureTagRoot = combinedTagRoot(logs, leaves);
        BlockSemanticReceipt blockSemantics = captureBlockSemantics(
                registeredBlocks,
                unsuitableBlocks,
                fluidRegistrySnapshot.stateKinds(),
                fluidRegistrySnapshot.canonicalStates());
        // The fluid receipt's semantic root is the same string as its registry root, so the fluid
        // digest reaches rootSha256 both directly and through this combined semantic root.
        String captureSemanticRoot = combinedSemanticRoot(
                blockSemantics.rootSha256(), fluidRegistrySnapshot.semanticRootSha256());
        String captureImplementationRoot = implementationRoot(
                registeredBlocks,
                fluidRegistrySnapshot.fluids());
        // The version root is computed last, from SharedConstants at this moment, and joins the
        // roots gathered above.
        return new NativeMinecraftExactTerrainCellClassifier(
                blockSemantics.outcomes(),
                fluidRegistrySnapshot.stateKinds(),
                blockRegistry.rootSha256(),
                fluidRegistrySnapshot.rootSha256(),
                captureTagRoot,
                captureSemanticRoot,
                captureImplementationRoot,
                minecraftVersionRoot());
    }

    /** Returns the immutable static-registry, semantic, native-implementation root. */
    @Override
    public String rootSha256() {
        return rootSha256;
    }

    public String blockRegistryRootSha256() {
        return blockRegistryRootSha256;
    }

    public String fluidRegistryRootSha256() {
        return fluidRegistryRootSha256;
    }

    public String blockTagRootSha256() {
        return blockTagRootSha256;
    }

    public String semanticRootSha256() {
        return semanticRootSha256;
    }

    public String implementationRootSha256() {
        return implementationRootSha256;
    }

    public String minecraftVersionRootSha256() {
        return minecraftVersionRootSha256;
    }

    /**
     * Classifies one detached cell.
     *
     * <p>The supplied states and the view's live states must be identical. Lookup uses only the
     * block-state and fluid-state identity tables frozen during capture.</p>
     */
    @Override
    public ExactTerrainPatch.CellFacts classify(BlockGetter terrain, BlockPos position, BlockState blockState, FluidState fluidState) {
        // Inputs are checked in a fixed order: nulls first, then the view's live states, then the
        // frozen tables. Example: a block state whose frozen outcome is UNSUITABLE, paired with a
        // fluid state frozen as WATER, returns
        // INTERNED_CELL_FACTS[UNSUITABLE.ordinal()][WATER.ordinal()].
        Objects.requireNonNull(terrain, "detached terrain");
        Objects.requireNonNull(position, "position");
        Objects.requireNonNull(blockState, "block state");
        Objects.requireNonNull(fluidState, "fluid state");
        // The view is read again at the position, and the supplied states must be those very
        // objects, not merely equal ones.
        BlockState observedBlockState = Objects.requireNonNull(
                terrain.getBlockState(position), "observed detached block state");
        FluidState observedFluidState = Objects.requireNonNull(
                terrain.getFluidState(position), "observed detached fluid state");
        FrozenBlockStateOutcome outcome = blockStateOutcomes.get(blockState);
        ExactTerrainPatch.FluidKind fluidKind = fluidStateOutcomes.get(fluidState);
        // Five conditions share one exception: a supplied state differs from the view, either
        // state is missing from the frozen tables, or the fluid state is not the one this block
        // state reported at capture. Callers cannot tell from the message which one failed.
        if (observedBlockState != blockState || observedFluidState != fluidState
                || outcome == null || fluidKind == null || outcome.fluidState() != fluidState) {
            throw new IllegalArgumentException(
                    "Exact classifier inputs differ from the detached terrain cell");
        }
        // Ordinal indexing is valid because internedCellFacts sized both dimensions from values()
        // of the same enums.
        return INTERNED_CELL_FACTS[outcome.substrate().ordinal()][fluidKind.ordinal()];
    }

    /**
     * Fills every cell of a Substrate-by-FluidKind grid, so no lookup in classify can land on a
     * null entry.
     */
    private static ExactTerrainPatch.CellFacts[][] internedCellFacts() {
        ExactTerrainPatch.CellFacts[][] facts = new ExactTerrainPatch.CellFacts[ExactTerrainPatch.Substrate.values().length][
                ExactTerrainPatch.FluidKind.values().length];
        for (ExactTerrainPatch.Substrate substrate : ExactTerrainPatch.Substrate.values()) {
            for (ExactTerrainPatch.FluidKind fluidKind : ExactTerrainPatch.FluidKind.values()) {
                facts[substrate.ordinal()][fluidKind.ordinal()] = new ExactTerrainPatch.CellFacts(substrate, fluidKind);
            }
        }
        return facts;
    }

    /**
     * A constant: no capture outcome makes this classifier runtime eligible.
     */
    public boolean runtimeEligible() {
        return false;
    }

    /**
     * A constant: a successful capture never authorises materialization.
     */
    public boolean authorizesMaterialization() {
        return false;
    }

    /**
     * Re-reads the size and compares it to the caller's earlier read, walks the registry into an
     * identity set, and then requires both the walk count and a fresh size to equal the first
     * read. Any difference means the registry changed and capture fails.
     */
    private static Set<Block> captureRegisteredBlocks(Registry<Block> registry, int expectedSize) {
        int size = registry.size();
        if (size != expectedSize) {
            throw new IllegalStateException(
                    "Active block registry changed before exact classifier capture");
        }
        Set<Block> blocks = newIdentitySet();
        int observed = 0;
        for (Block candidate : registry) {
            // Checked before taking the next block, so at most 65,536 blocks are accepted; the
            // 65,537th aborts capture.
            if (observed >= 65_536) {
                throw new IllegalStateException("Active block registry exceeds the classifier budget");
            }
            Block block = Objects.requireNonNull(candidate, "registered classifier block");
            // Every block must have a registry key, because later stages identify and sort blocks
            // by that key.
            if (registry.getKey(block) == null) {
                throw new IllegalStateException(
                        "Exact classifier encountered an unkeyed registered block");
            }
            blocks.add(block);
            observed++;
        }
        // Catches a registry that grew or shrank while it was being iterated.
        if (observed != size || registry.size() != size) {
            throw new IllegalStateException(
                    "Active block registry changed during exact classifier capture");
        }
        return immutableIdentitySet(blocks);
    }

    /**
     * Confirms the three vanilla fluids are keyed as expected, then walks every fluid and each of
     * its possible states, assigns a kind per state, and hashes the result in identifier order.
     * Both returned roots are the same digest.
     */
    private static FluidRegistryReceipt captureFluidRegistry(Registry<Fluid> registry) {
        // If any of the three reference fluids has no key or an unexpected key, capture stops
        // before the walk with a bootstrap error.
        ResourceLocation emptyId = registry.getKey(Fluids.EMPTY);
        ResourceLocation waterId = registry.getKey(Fluids.WATER);
        ResourceLocation lavaId = registry.getKey(Fluids.LAVA);
        if (emptyId == null || waterId == null || lavaId == null
                || !"minecraft:empty".equals(emptyId.toString())
                || !"minecraft:water".equals(waterId.toString())
                || !"minecraft:lava".equals(lavaId.toString())) {
            throw new IllegalStateException("Minecraft fluid registry is not bootstrapped");
        }
        int expectedSize = registry.size();
        if (expectedSize < 1 || expectedSize > MAX_FLUIDS) {
            throw new IllegalStateException("Active fluid registry exceeds the fluid budget");
        }
        // A TreeMap orders fluids by identifier, so the hash does not depend on registry iteration
        // order.
        TreeMap<String, CapturedFluid> fluidsById = new TreeMap<>();
        Set<Fluid> fluids = newIdentitySet();
        Map<FluidState, ExactTerrainPatch.FluidKind> stateKinds = new IdentityHashMap<>();
        Map<FluidState, String> canonicalFluidStates = new IdentityHashMap<>();
        long totalStates = 0L;
        long totalCharacters = 0L;
        int observed = 0;
        for (Fluid candidate : registry) {
            if (observed >= MAX_FLUIDS) {
                throw new IllegalStateException("Actual fluid registry exceeds the fluid budget");
            }
            Fluid fluid = Objects.requireNonNull(candidate, "registered fluid");
            String fluidId = Objects.requireNonNull(registry.getKey(fluid), "registered fluid identifier")
                    .toString();
            requireResourceId(fluidId);
            String implementationClass = fluid.getClass().getName();
            requireText(implementationClass, MAX_CLASS_CHARACTERS, "fluid implementation class");
            List<FluidState> possibleStates = fluid.getStateDefinition().getPossibleStates();
            int stateCount = possibleStates.size();
            if (stateCount < 1 || stateCount > MAX_STATES_PER_FLUID) {
                throw new IllegalStateException(
                        "Fluid state definition exceeds its state budget: " + fluidId);
            }
            totalStates = boundedAdd(
                    totalStates,
                    stateCount,
                    MAX_TOTAL_FLUID_STATES,
                    "Active fluid registry exceeds the total state budget");
            // Per fluid, the identifier and implementation class name are charged to the character
            // budget; each canonical state string is charged below.
            totalCharacters = boundedAdd(
                    totalCharacters,
                    (long) fluidId.length() + implementationClass.length(),
                    MAX_TOTAL_FLUID_CHARACTERS,
                    "Active fluid registry exceeds the character budget");
            List<CapturedFluidState> states = new ArrayList<>(stateCount);
            for (FluidState candidateState : possibleStates) {
                FluidState state = Objects.requireNonNull(candidateState, "possible fluid state");
                // Every possible state must belong to the fluid it was listed under; a state owned
                // by another fluid aborts capture.
                if (state.getType() != fluid) {
                    throw new IllegalStateException(
                            "Fluid state definition contains a foreign owner: " + fluidId);
                }
                // The canonical string is built from identifier and sorted property values, and it
                // must be non-empty, free of control characters and at most 2,048 characters.
                String canonicalState = serializeFluidState(fluidId, state);
                requireText(canonicalState, MAX_STATE_CHARACTERS, "canonical fluid state");
                totalCharacters = boundedAdd(
                        totalCharacters,
                        canonicalState.length(),
                        MAX_TOTAL_FLUID_CHARACTERS,
                        "Active fluid registry exceeds the character budget");
                boolean empty = state.isEmpty();
                // isSame is asked of the fluid, not the state, so all states of one fluid get the
                // same water and lava answers; only emptiness can vary between states.
                boolean water = fluid.isSame(Fluids.WATER);
                boolean lava = fluid.isSame(Fluids.LAVA);
                // A fluid that is both water and lava, or an empty state whose fluid is water or
                // lava, has no single kind and aborts capture.
                if ((water && lava) || (empty && (water || lava))) {
                    throw new IllegalStateException(
                            "A registered fluid has ambiguous empty/water/lava semantics: " + fluidId);
                }
                // Emptiness takes precedence, then water, then lava, and anything else is OTHER.
                // Example: a non-empty state of a fluid for which isSame(Fluids.WATER) holds maps
                // to WATER; an empty state maps to NONE.
                ExactTerrainPatch.FluidKind kind = empty
                        ? ExactTerrainPatch.FluidKind.NONE
                        : water
                                ? ExactTerrainPatch.FluidKind.WATER
                                : lava
                                        ? ExactTerrainPatch.FluidKind.LAVA
                                        : ExactTerrainPatch.FluidKind.OTHER;
                // A state object reached twice, whether under the same fluid or a different one,
                // aborts capture instead of silently taking the later kind.
                if (stateKinds.put(state, kind) != null) {
                    throw new IllegalStateException(
                            "Fluid state identity occurs more than once: " + canonicalState);
                }
                canonicalFluidStates.put(state, canonicalState);
                states.add(new CapturedFluidState(canonicalState, empty, water, lava, kind));
            }
            // States are sorted by canonical string so the hash is independent of state definition
            // order; after sorting, equal strings sit next to each other, which the adjacent
            // comparison detects.
            states.sort(Comparator.comparing(CapturedFluidState::canonicalState));
            for (int i = 1; i < states.size(); i++) {
                if (states.get(i - 1).canonicalState().equals(states.get(i).canonicalState())) {
                    throw new IllegalStateException(
                            "Fluid has duplicate canonical states: " + fluidId);
                }
            }
            // Two fluids serialising to the same identifier abort capture.
            if (fluidsById.putIfAbsent(
                    fluidId, new CapturedFluid(implementationClass, List.copyOf(states))) != null) {
                throw new IllegalStateException("Active fluid registry has a duplicate ID: " + fluidId);
            }
            fluids.add(fluid);
            observed++;
        }
        // Walk count, distinct identifiers and a fresh size read must all equal the size read
        // before the walk.
        if (observed != expectedSize || fluidsById.size() != expectedSize
                || registry.size() != expectedSize) {
            throw new IllegalStateException("Active fluid registry changed during capture");
        }
        // Digest layout: a version label, fluid count, total states, total characters, then per
        // fluid its identifier, class name, state count and each state's canonical string, three
        // flags and kind name.
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        ExactTerrainSourceDescriptor.put(digest, "dtc-cities:exact-terrain-fluid-registry:v1");
        ExactTerrainSourceDescriptor.put(digest, fluidsById.size());
        ExactTerrainSourceDescriptor.put(digest, totalStates);
        ExactTerrainSourceDescriptor.put(digest, totalCharacters);
        fluidsById.forEach((fluidId, fluid) -> {
            ExactTerrainSourceDescriptor.put(digest, fluidId);
            ExactTerrainSourceDescriptor.put(digest, fluid.implementationClass());
            ExactTerrainSourceDescriptor.put(digest, fluid.states().size());
            fluid.states().forEach(state -> {
                ExactTerrainSourceDescriptor.put(digest, state.canonicalState());
                ExactTerrainSourceDescriptor.put(digest, state.empty() ? "EMPTY" : "NON_EMPTY");
                ExactTerrainSourceDescriptor.put(digest, state.water() ? "WATER" : "NOT_WATER");
                ExactTerrainSourceDescriptor.put(digest, state.lava() ? "LAVA" : "NOT_LAVA");
                ExactTerrainSourceDescriptor.put(digest, state.kind().name());
            });
        });
        String rootSha256 = HexFormat.of().formatHex(digest.digest());
        // The same digest fills both the registry root and the semantic root fields.
        return new FluidRegistryReceipt(
                immutableIdentitySet(fluids),
                immutableIdentityMap(stateKinds),
                immutableIdentityMap(canonicalFluidStates),
                rootSha256,
                rootSha256);
    }

    /**
     * Sorts blocks by identifier, then freezes every possible state of each block into a substrate
     * outcome and hashes the outcomes in identifier and canonical-state order. On every path
     * shown, the registry given to capture is BuiltInRegistries.BLOCK, so keys are looked up
     * there.
     */
    private static BlockSemanticReceipt captureBlockSemantics(
            Set<Block> registeredBlocks,
            Set<Block> unsuitableBlocks,
            Map<FluidState, ExactTerrainPatch.FluidKind> fluidKinds,
            Map<FluidState, String> canonicalFluidStates
    ) {
        TreeMap<String, Block> blocks = new TreeMap<>();
        for (Block block : registeredBlocks) {
            String blockId = Objects.requireNonNull(
                    BuiltInRegistries.BLOCK.getKey(block), "semantic block identifier").toString();
            requireResourceId(blockId);
            // Two block objects with the same identifier abort capture.
            if (blocks.putIfAbsent(blockId, block) != null) {
                throw new IllegalStateException("Semantic block registry has a duplicate ID: " + blockId);
            }
        }
        // Every registered block must have produced a distinct identifier.
        if (blocks.size() != registeredBlocks.size()) {
            throw new IllegalStateException("Semantic block registry identity changed");
        }
        Map<BlockState, FrozenBlockStateOutcome> outcomes = new IdentityHashMap<>();
        TreeMap<String, List<CapturedBlockStateOutcome>> capturedByBlock = new TreeMap<>();
        long totalStates = 0L;
        long totalCharacters = 0L;
        for (Map.Entry<String, Block> entry : blocks.entrySet()) {
            String blockId = entry.getKey();
            Block block = entry.getValue();
            // Block identifiers and state strings draw on the same 67,108,864-character and
            // 1,048,576-state totals used for fluids, counted separately from the fluid walk.
            totalCharacters = boundedAdd(
                    totalCharacters,
                    blockId.length(),
                    MAX_TOTAL_FLUID_CHARACTERS,
                    "Semantic block states exceed the character budget");
            List<BlockState> possibleStates = block.getStateDefinition().getPossibleStates();
            int stateCount = possibleStates.size();
            // The per-definition limit of 65,536 states applies to blocks as well.
            if (stateCount < 1 || stateCount > MAX_STATES_PER_FLUID) {
                throw new IllegalStateException(
                        "Semantic block state definition exceeds its budget: " + blockId);
            }
            totalStates = boundedAdd(
                    totalStates,
                    stateCount,
                    MAX_TOTAL_FLUID_STATES,
                    "Semantic block states exceed the total budget");
            List<CapturedBlockStateOutcome> outcomeList = new ArrayList<>(stateCount);
            for (BlockState candidate : possibleStates) {
                BlockState blockState = Objects.requireNonNull(
                        candidate, "possible semantic block state");
                // Each listed state must belong to the block it was listed under.
                if (blockState.getBlock() != block) {
                    throw new IllegalStateException(
                            "Block state definition contains a foreign owner: " + blockId);
                }
                String canonicalState;
                try {
                    // Serialisation failures are rethrown as IllegalStateException with the
                    // original as cause.
                    canonicalState = BlockStateParser.serialize(blockState);
                } catch (RuntimeException exception) {
                    throw new IllegalStateException(
                            "Could not serialize semantic block state", exception);
                }
                requireText(canonicalState, MAX_STATE_CHARACTERS, "canonical block state");
                // Each block state's fluid state must be one of the fluid states frozen earlier;
                // otherwise capture fails here, which ties the block table to the fluid table used
                // by classify.
                FluidState fluidState = Objects.requireNonNull(
                        blockState.getFluidState(), "block-state fluid state");
                ExactTerrainPatch.FluidKind fluidKind = fluidKinds.get(fluidState);
                String canonicalFluidState = canonicalFluidStates.get(fluidState);
                if (fluidKind == null || canonicalFluidState == null) {
                    throw new IllegalStateException(
                            "Block state refers to fluid outside the frozen fluid registry: "
                                    + canonicalState);
                }
                // Both the block state string and its fluid state string are charged for each
                // state.
                totalCharacters = boundedAdd(
                        totalCharacters,
                        (long) canonicalState.length() + canonicalFluidState.length(),
                        MAX_TOTAL_FLUID_CHARACTERS,
                        "Semantic block states exceed the character budget");
                CapturedBlockStateOutcome captured = freezeBlockState(
                        canonicalState,
                        canonicalFluidState,
                        blockState,
                        fluidKind,
                        unsuitableBlocks.contains(block));
                // The identity table keeps only the fluid state and substrate; the full captured
                // record goes to the hash list.
                if (outcomes.put(blockState, new FrozenBlockStateOutcome(fluidState, captured.substrate())) != null) {
                    throw new IllegalStateException(
                            "Block state identity occurs more than once: " + canonicalState);
                }
                outcomeList.add(captured);
            }
            // Sorting by canonical string fixes hash order and lets the adjacent comparison catch
            // two states that serialise identically.
            outcomeList.sort(Comparator.comparing(CapturedBlockStateOutcome::canonicalState));
            for (int index = 1; index < outcomeList.size(); index++) {
                if (outcomeList.get(index - 1).canonicalState()
                        .equals(outcomeList.get(index).canonicalState())) {
                    throw new IllegalStateException(
                            "Block has duplicate canonical semantic states: " + blockId);
                }
            }
            capturedByBlock.put(blockId, List.copyOf(outcomeList));
        }
        // Each state added one table entry, so the table size must equal the summed
        // state-definition sizes.
        if (outcomes.size() != totalStates) {
            throw new IllegalStateException("Semantic block state capture is incomplete");
        }
        // Digest layout: label, block count, totals, then per block its identifier, state count
        // and every field of each captured outcome, including the collision and top-support
        // strings.
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        ExactTerrainSourceDescriptor.put(digest, "dtc-cities:exact-terrain-block-state-semantics:v2");
        ExactTerrainSourceDescriptor.put(digest, capturedByBlock.size());
        ExactTerrainSourceDescriptor.put(digest, totalStates);
        ExactTerrainSourceDescriptor.put(digest, totalCharacters);
        capturedByBlock.forEach((blockId, blockOutcomes) -> {
            ExactTerrainSourceDescriptor.put(digest, blockId);
            ExactTerrainSourceDescriptor.put(digest, blockOutcomes.size());
            blockOutcomes.forEach(outcome -> {
                ExactTerrainSourceDescriptor.put(digest, outcome.canonicalState());
                ExactTerrainSourceDescriptor.put(digest, outcome.canonicalFluidState());
                ExactTerrainSourceDescriptor.put(digest, outcome.fluidKind().name());
                ExactTerrainSourceDescriptor.put(digest, outcome.air() ? "AIR" : "NOT_AIR");
                ExactTerrainSourceDescriptor.put(digest, outcome.taggedUnsuitable()
                        ? "TAGGED_UNSUITABLE" : "NOT_TAGGED_UNSUITABLE");
                ExactTerrainSourceDescriptor.put(digest, outcome.leavesImplementation()
                        ? "LEAVES_IMPLEMENTATION" : "NOT_LEAVES_IMPLEMENTATION");
                ExactTerrainSourceDescriptor.put(digest, outcome.fallingImplementation()
                        ? "FALLING_IMPLEMENTATION" : "NOT_FALLING_IMPLEMENTATION");
                ExactTerrainSourceDescriptor.put(digest, outcome.blockEntity() ? "BLOCK_ENTITY" : "NOT_BLOCK_ENTITY");
                ExactTerrainSourceDescriptor.put(digest, outcome.dynamicShape() ? "DYNAMIC_SHAPE" : "STATIC_SHAPE");
                ExactTerrainSourceDescriptor.put(digest, outcome.collision());
                ExactTerrainSourceDescriptor.put(digest, outcome.fullTopSupport());
                ExactTerrainSourceDescriptor.put(digest, outcome.substrate().name());
            });
        });
        return new BlockSemanticReceipt(immutableIdentityMap(outcomes), HexFormat.of().formatHex(digest.digest()));
    }

    /**
     * Decides a substrate through a fixed ladder: any fluid, then air, then tag, leaves, falling,
     * block entity or dynamic shape, then collision. Example: a state with no fluid, not air, with
     * none of those flags and a full collision shape whose top face is sturdy becomes BEARING,
     * recorded with collision FULL and fullTopSupport FULL_SUPPORT.
     */
    private static CapturedBlockStateOutcome freezeBlockState(
            String canonicalState,
            String canonicalFluidState,
            BlockState blockState,
            ExactTerrainPatch.FluidKind fluidKind,
            boolean taggedUnsuitable
    ) {
        // A non-NONE fluid kind makes the state UNSUITABLE before air or shape are looked at, so
        // both shape strings stay NOT_EVALUATED.
        boolean hasFluid = fluidKind != ExactTerrainPatch.FluidKind.NONE;
        boolean air = blockState.isAir();
        Block block = blockState.getBlock();
        boolean leavesImplementation = block instanceof LeavesBlock;
        boolean fallingImplementation = block instanceof FallingBlock;
        // Block-entity presence is read from the state, while the leaves, falling and
        // dynamic-shape flags come from the block.
        boolean blockEntity = blockState.hasBlockEntity();
        boolean dynamicShape = block.hasDynamicShape();
        // These stay NOT_EVALUATED unless the collision branch runs; they are hashed, so the
        // branch taken is visible in the semantic root.
        String collision = "NOT_EVALUATED";
        String fullTopSupport = "NOT_EVALUATED";
        ExactTerrainPatch.Substrate substrate;
        if (hasFluid) {
            substrate = ExactTerrainPatch.Substrate.UNSUITABLE;
        } else if (air) {
            // Air is checked after fluid, so an air state that reported a non-empty fluid would be
            // UNSUITABLE, not AIR.
            substrate = ExactTerrainPatch.Substrate.AIR;
        } else if (taggedUnsuitable || leavesImplementation || fallingImplementation
                || blockEntity || dynamicShape) {
            // Any one flag is enough; a state that is both tagged and a block entity still ends
            // here once.
            substrate = ExactTerrainPatch.Substrate.UNSUITABLE;
        } else {
            // The shape is taken against an empty world at the origin, so it cannot reflect
            // neighbours or position; blocks with dynamic shapes were excluded by the previous
            // branch.
            VoxelShape shape = blockState.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            // A state with no collision at all is UNSUITABLE, recorded as collision EMPTY with top
            // support left NOT_EVALUATED.
            if (shape.isEmpty()) {
                collision = "EMPTY";
                substrate = ExactTerrainPatch.Substrate.UNSUITABLE;
            } else {
                // Full collision is required before the top face is tested for full sturdiness.
                boolean fullCollision = blockState.isCollisionShapeFullBlock(
                        EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
                // Top support is only evaluated for full collision shapes.
                boolean ordinaryTopSupport = fullCollision && blockState.isFaceSturdy(
                        EmptyBlockGetter.INSTANCE, BlockPos.ZERO, Direction.UP, SupportType.FULL);
                collision = fullCollision ? "FULL" : "PARTIAL";
                fullTopSupport = fullCollision
                        ? (ordinaryTopSupport ? "FULL_SUPPORT" : "NO_FULL_SUPPORT")
                        : "NOT_EVALUATED";
                // Any non-empty collision that falls short of BEARING is SOLID. Example: a partial
                // shape gives SOLID with fullTopSupport NOT_EVALUATED; a full shape whose top is
                // not fully sturdy gives SOLID with NO_FULL_SUPPORT.
                substrate = fullCollision && ordinaryTopSupport
                        ? ExactTerrainPatch.Substrate.BEARING
                        : ExactTerrainPatch.Substrate.SOLID;
            }
        }
        return new CapturedBlockStateOutcome(
                canonicalState,
                canonicalFluidState,
                fluidKind,
                air,
                taggedUnsuitable,
                leavesImplementation,
                fallingImplementation,
                blockEntity,
                dynamicShape,
                collision,
                fullTopSupport,
                substrate);
    }

    /**
     * Both inputs must be canonical SHA-256 hex; the block root is hashed before the fluid root,
     * after a version label.
     */
    private static String combinedSemanticRoot(String blockSemanticRootSha256, String fluidSemanticRootSha256) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        ExactTerrainSourceDescriptor.put(digest, "dtc-cities:exact-terrain-frozen-semantics:v2");
        ExactTerrainSourceDescriptor.put(digest, root(
                blockSemanticRootSha256, "block semantics"));
        ExactTerrainSourceDescriptor.put(digest, root(
                fluidSemanticRootSha256, "fluid semantics"));
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * The tag must be bound in the given registry and hold between 1 and 65,536 blocks; members
     * are keyed by identifier in sorted order, a duplicate identifier aborts capture, and the size
     * is re-read at the end to detect a change during iteration.
     */
    private static BlockTagReceipt captureBlockTag(Registry<Block> registry, TagKey<Block> tagKey) {
        String tagId = tagKey.location().toString();
        requireResourceId(tagId);
        // An unbound tag fails here, rather than being treated as empty.
        Optional<HolderSet.Named<Block>> maybeTag = registry.getTag(tagKey);
        if (maybeTag.isEmpty()) {
            throw new IllegalStateException(
                    "Required exact classifier block tag is not bound: " + tagId);
        }
        HolderSet.Named<Block> tag = maybeTag.orElseThrow();
        int expectedSize = tag.size();
        if (expectedSize < 1 || expectedSize > 65_536) {
            throw new IllegalStateException("Block tag exceeds the classifier block budget");
        }
        TreeMap<String, Block> captured = new TreeMap<>();
        Iterator<Holder<Block>> iterator = tag.iterator();
        while (iterator.hasNext()) {
            // Checked before each member, so at most 65,536 members are accepted even if the size
            // read earlier was smaller.
            if (captured.size() >= 65_536) {
                throw new IllegalStateException("Actual block tag exceeds the classifier budget");
            }
            Block block = Objects.requireNonNull(
                    Objects.requireNonNull(iterator.next(), "block tag holder").value(),
                    "tagged block");
            String id = Objects.requireNonNull(registry.getKey(block), "tagged block identifier").toString();
            requireResourceId(id);
            if (captured.putIfAbsent(id, block) != null) {
                throw new IllegalStateException("Block tag contains a duplicate ID: " + id);
            }
        }
        if (captured.size() != expectedSize || tag.size() != expectedSize) {
            throw new IllegalStateException("Block tag changed during classifier capture");
        }
        // Receipts built here are marked present and carry the sorted identifiers and an identity
        // set of the blocks.
        return BlockTagReceipt.present(tagId, captured);
    }

    /**
     * Hashes the receipts in argument order, logs then leaves as called, each as its identifier,
     * presence flag, member count and sorted member identifiers.
     */
    private static String combinedTagRoot(BlockTagReceipt... fixedTags) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        ExactTerrainSourceDescriptor.put(digest, "dtc-cities:exact-terrain-block-tag-set:v1");
        ExactTerrainSourceDescriptor.put(digest, fixedTags.length);
        for (BlockTagReceipt tag : fixedTags) {
            ExactTerrainSourceDescriptor.put(digest, tag.tagId());
            ExactTerrainSourceDescriptor.put(digest, tag.present() ? "PRESENT" : "ABSENT");
            ExactTerrainSourceDescriptor.put(digest, tag.ids().size());
            tag.ids().forEach(id -> ExactTerrainSourceDescriptor.put(digest, id));
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Hashes the game version's identifier, name, data version and series, protocol version and
     * stability flag, so any of them differing at capture time changes the version root.
     */
    private static String minecraftVersionRoot() {
        WorldVersion version = SharedConstants.getCurrentVersion();
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        ExactTerrainSourceDescriptor.put(digest, "dtc-cities:exact-terrain-minecraft-version:v1");
        ExactTerrainSourceDescriptor.put(digest, version.getId());
        ExactTerrainSourceDescriptor.put(digest, version.getName());
        ExactTerrainSourceDescriptor.put(digest, version.getDataVersion().getVersion());
        ExactTerrainSourceDescriptor.put(digest, version.getDataVersion().getSeries());
        ExactTerrainSourceDescriptor.put(digest, version.getProtocolVersion());
        ExactTerrainSourceDescriptor.put(digest, version.isStable() ? "STABLE" : "UNSTABLE");
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Walks a class graph from fixed roots (this class and its nested types, the classifier and
     * patch types, the core block, state, support and fluid types) plus the class of every
     * registered block and fluid, following superclasses and interfaces. The graph is sorted by
     * class name, and each class's bytes are digested into the implementation root.
     */
    private static String implementationRoot(Set<Block> registeredBlocks, Set<Fluid> registeredFluids) {
        TreeMap<String, Class<?>> classes = new TreeMap<>();
        ArrayDeque<Class<?>> pending = new ArrayDeque<>();
        pending.add(NativeMinecraftExactTerrainCellClassifier.class);
        for (Class<?> nested : NativeMinecraftExactTerrainCellClassifier.class.getDeclaredClasses()) {
            pending.add(nested);
        }
        pending.add(ExactTerrainCellClassifier.class);
        pending.add(ExactTerrainPatch.CellFacts.class);
        pending.add(ExactTerrainPatch.Substrate.class);
        pending.add(ExactTerrainPatch.FluidKind.class);
        pending.add(Block.class);
        pending.add(BlockState.class);
        pending.add(BlockBehaviour.class);
        pending.add(BlockBehaviour.BlockStateBase.class);
        pending.add(SupportType.class);
        // For an enum constant with a body, getClass returns its own class, which is added;
        // otherwise it returns SupportType, which the walk skips as already seen.
        for (SupportType value : SupportType.values()) {
            pending.add(value.getClass());
        }
        pending.add(Fluid.class);
        pending.add(FluidState.class);
        for (Block block : registeredBlocks) {
            pending.add(block.getClass());
        }
        for (Fluid fluid : registeredFluids) {
            pending.add(fluid.getClass());
        }
        // Breadth-first: superclasses and interfaces are appended, and Object is not followed, so
        // the walk ends after the deepest ancestors below Object.
        while (!pending.isEmpty()) {
            Class<?> type = pending.removeFirst();
            // Names already present are skipped, so classes shared by many blocks are read once.
            if (classes.containsKey(type.getName())) {
                continue;
            }
            addClass(classes, type);
            Class<?> superclass = type.getSuperclass();
            if (superclass != null && superclass != Object.class) {
                pending.addLast(superclass);
            }
            for (Class<?> contract : type.getInterfaces()) {
                pending.addLast(contract);
            }
        }
        // addClass already stops the walk at the budget; this is a final check on the collected
        // set.
        if (classes.size() > MAX_IMPLEMENTATION_CLASSES) {
            throw new IllegalStateException("Exact classifier implementation class budget exceeded");
        }
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        ExactTerrainSourceDescriptor.put(digest, "dtc-cities:exact-terrain-implementation-classes:v1");
        ExactTerrainSourceDescriptor.put(digest, classes.size());
        long totalBytes = 0L;
        // Iteration is in class-name order from the TreeMap, independent of discovery order.
        for (Map.Entry<String, Class<?>> entry : classes.entrySet()) {
            byte[] bytes = readClassBytes(entry.getValue());
            totalBytes = boundedAdd(
                    totalBytes,
                    bytes.length,
                    MAX_TOTAL_CLASS_BYTES,
                    "Exact classifier implementation byte budget exceeded");
            ExactTerrainSourceDescriptor.put(digest, entry.getKey());
            ExactTerrainSourceDescriptor.put(digest, bytes.length);
            // Each class contributes its name, byte length and the SHA-256 of its bytes rather
            // than the raw bytes, so the outer digest input per class is small.
            digest.update(ExactTerrainSourceDescriptor.sha256().digest(bytes));
        }
        // The summed byte count is hashed last, after all per-class entries.
        ExactTerrainSourceDescriptor.put(digest, totalBytes);
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Rejects a new name once 65,536 classes are held, and fails when a name is already mapped to
     * a different Class object, which happens when two class loaders define the same name.
     */
    private static void addClass(TreeMap<String, Class<?>> classes, Class<?> type) {
        if (classes.size() >= MAX_IMPLEMENTATION_CLASSES && !classes.containsKey(type.getName())) {
            throw new IllegalStateException("Exact classifier implementation class budget exceeded");
        }
        Class<?> previous = classes.putIfAbsent(type.getName(), type);
        if (previous != null && previous != type) {
            throw new IllegalStateException(
                    "Two class loaders supplied the same classifier implementation name");
        }
    }

    /**
     * The resource path comes from the binary name; for example
     * net.minecraft.world.level.block.Block becomes
     * "/net/minecraft/world/level/block/Block.class", and nested classes keep their '$'. A class
     * whose bytes cannot be found aborts capture.
     */
    private static byte[] readClassBytes(Class<?> type) {
        String resource = "/" + type.getName().replace('.', '/') + ".class";
        try (InputStream input = type.getResourceAsStream(resource)) {
            if (input == null) {
                throw new IllegalStateException(
                        "Missing exact classifier implementation bytes " + resource);
            }
            // Reading one byte past the limit detects an oversize class without reading all of it:
            // 1,048,577 bytes returned means the file is larger than 1,048,576.
            byte[] bytes = input.readNBytes(MAX_CLASS_BYTES + 1);
            if (bytes.length > MAX_CLASS_BYTES) {
                throw new IllegalStateException(
                        "Exact classifier implementation class exceeds its byte budget " + resource);
            }
            return bytes;
        } catch (IOException exception) {
            throw new IllegalStateException(
                    "Could not read exact classifier implementation " + resource, exception);
        }
    }

    /**
     * Only property values are used, converted to strings and sorted, not property names. If the
     * strings were "false" and "8", sorting puts "8" first because digits precede lowercase
     * letters, giving fluidId + "[8,false]"; with no properties the result is the identifier
     * alone.
     */
    private static String serializeFluidState(String fluidId, FluidState state) {
        List<String> properties = Port211.values(state).stream()
                .map(Object::toString)
                .sorted()
                .toList();
        return properties.isEmpty() ? fluidId : fluidId + "[" + String.join(",", properties) + "]";
    }

    /**
     * Length and control characters are checked before the pattern, so an overlong or empty
     * identifier reports the budget message.
     */
    private static void requireResourceId(String value) {
        requireText(value, MAX_IDENTIFIER_CHARACTERS, "registry identifier");
        if (!RESOURCE_ID.matcher(value).matches()) {
            throw new IllegalStateException("Registry identifier is not canonical");
        }
    }

    /**
     * Fails on null, empty or over-limit text, and on any ISO control character anywhere in the
     * value.
     */
    private static void requireText(String value, int limit, String description) {
        if (value == null || value.isEmpty() || value.length() > limit) {
            throw new IllegalStateException(description + " is empty or exceeds its budget");
        }
        for (int index = 0; index < value.length(); index++) {
            if (Character.isISOControl(value.charAt(index))) {
                throw new IllegalStateException(description + " contains a control character");
            }
        }
    }

    /**
     * Both long overflow and exceeding the limit raise IllegalStateException with the same
     * message; reaching the limit exactly is allowed. Example: 1,048,000 plus 600 is 1,048,600,
     * which exceeds the 1,048,576 state limit and throws.
     */
    private static long boundedAdd(long current, long addition, long limit, String message) {
        long updated;
        try {
            updated = Math.addExact(current, addition);
        } catch (ArithmeticException exception) {
            throw new IllegalStateException(message, exception);
        }
        if (updated > limit) {
            throw new IllegalStateException(message);
        }
        return updated;
    }

    /**
     * Accepts exactly 64 lowercase hex characters; uppercase hex or any other length throws
     * IllegalArgumentException.
     */
    private static String root(String value, String description) {
        if (value == null || !value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(description + " root is not canonical SHA-256");
        }
        return value;
    }

    /**
     * Membership uses reference equality, matching how registry objects are compared throughout
     * capture.
     */
    private static <T> Set<T> newIdentitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    /**
     * Copies into a fresh identity set, rejecting null elements, and wraps it unmodifiable so the
     * receipt cannot be altered through the source.
     */
    private static <T> Set<T> immutableIdentitySet(Set<T> source) {
        Objects.requireNonNull(source, "identity set");
        Set<T> copy = newIdentitySet();
        for (T value : source) {
            copy.add(Objects.requireNonNull(value, "identity-set value"));
        }
        return Collections.unmodifiableSet(copy);
    }

    /**
     * The copy is keyed by identity whatever rule the source map uses; null keys or values fail,
     * and the result is unmodifiable.
     */
    private static <K, V> Map<K, V> immutableIdentityMap(Map<K, V> source) {
        Objects.requireNonNull(source, "identity map");
        Map<K, V> copy = new IdentityHashMap<>();
        for (Map.Entry<K, V> entry : source.entrySet()) {
            if (copy.put(
                    Objects.requireNonNull(entry.getKey(), "identity-map key"),
                    Objects.requireNonNull(entry.getValue(), "identity-map value")) != null) {
                throw new IllegalArgumentException("Duplicate identity-map key");
            }
        }
        return Collections.unmodifiableMap(copy);
    }

    /**
     * The only per-state data classify needs: the fluid state object the block state reported at
     * capture, for the cross-check, and the substrate used as the first table index.
     */
    private record FrozenBlockStateOutcome(
            FluidState fluidState,
            ExactTerrainPatch.Substrate substrate
    ) {
        /**
         * Both components must be present, so classify never reads a null from a frozen outcome.
         */
        private FrozenBlockStateOutcome {
            Objects.requireNonNull(fluidState, "frozen fluid state");
            Objects.requireNonNull(substrate, "frozen substrate");
        }
    }

    /**
     * Full capture record for one block state; every component is hashed into the block semantic
     * root, including collision and fullTopSupport as FULL, PARTIAL, EMPTY, FULL_SUPPORT,
     * NO_FULL_SUPPORT or NOT_EVALUATED.
     */
    private record CapturedBlockStateOutcome(
            String canonicalState,
            String canonicalFluidState,
            ExactTerrainPatch.FluidKind fluidKind,
            boolean air,
            boolean taggedUnsuitable,
            boolean leavesImplementation,
            boolean fallingImplementation,
            boolean blockEntity,
            boolean dynamicShape,
            String collision,
            String fullTopSupport,
            ExactTerrainPatch.Substrate substrate
    ) {
    }

    /**
     * Carries the identity table handed to the constructor and the block semantic digest combined
     * with the fluid root.
     */
    private record BlockSemanticReceipt(Map<BlockState, FrozenBlockStateOutcome> outcomes, String rootSha256) {
    }

    /**
     * Per-state record hashed in the fluid digest; the three flags and the derived kind are all
     * recorded.
     */
    private record CapturedFluidState(
            String canonicalState,
            boolean empty,
            boolean water,
            boolean lava,
            ExactTerrainPatch.FluidKind kind
    ) {
    }

    /**
     * Per-fluid hash entry: implementation class name and its states sorted by canonical string.
     */
    private record CapturedFluid(String implementationClass, List<CapturedFluidState> states) {
    }

    /**
     * fluids feeds the implementation walk, stateKinds becomes the classifier's fluid table, and
     * canonicalStates is used only while freezing block states.
     */
    private record FluidRegistryReceipt(
            Set<Fluid> fluids,
            Map<FluidState, ExactTerrainPatch.FluidKind> stateKinds,
            Map<FluidState, String> canonicalStates,
            String rootSha256,
            String semanticRootSha256
    ) {
    }

    /**
     * ids are the sorted member identifiers hashed into the tag root, and blocks is the identity
     * set used to mark block states unsuitable; each receipt also carries its own digest computed
     * in create.
     */
    private record BlockTagReceipt(String tagId, boolean present, List<String> ids, Set<Block> blocks, String rootSha256) {
        /**
         * Used for tags read from a registry; the map is already sorted and free of duplicate
         * identifiers.
         */
        private static BlockTagReceipt present(String tagId, TreeMap<String, Block> blocksById) {
            return create(tagId, true, blocksById);
        }

        /**
         * Builds a receipt from a caller-supplied set, keyed through BuiltInRegistries.BLOCK;
         * errors throw IllegalArgumentException because the input comes from the caller, not from
         * a registry.
         */
        private static BlockTagReceipt bound(String tagId, Set<Block> blocks) {
            Objects.requireNonNull(blocks, "bound block tag");
            int expectedSize = blocks.size();
            // The set must hold between 1 and 65,536 blocks, so an empty set is refused.
            if (expectedSize < 1 || expectedSize > 65_536) {
                throw new IllegalArgumentException("Bound block tag exceeds its budget");
            }
            TreeMap<String, Block> blocksById = new TreeMap<>();
            Iterator<Block> iterator = blocks.iterator();
            while (iterator.hasNext()) {
                // Checked before each element, so iteration stops at 65,536 even if the set yields
                // more than it reported.
                if (blocksById.size() >= 65_536) {
                    throw new IllegalArgumentException("Actual bound block tag exceeds its budget");
                }
                Block block = Objects.requireNonNull(
                        iterator.next(), "bound tagged block");
                String blockId = Objects.requireNonNull(
                        BuiltInRegistries.BLOCK.getKey(block),
                        "bound tagged block identifier")
                        .toString();
                requireResourceId(blockId);
                // Two distinct block objects with one identifier abort the snapshot.
                if (blocksById.putIfAbsent(blockId, block) != null) {
                    throw new IllegalArgumentException(
                            "Bound block tag contains a duplicate ID: " + blockId);
                }
            }
            // The collected count must still match the size read before iteration.
            if (blocksById.size() != expectedSize) {
                throw new IllegalArgumentException("Bound block tag changed during snapshot");
            }
            return create(tagId, true, blocksById);
        }

        /**
         * Builds the sorted identifier list and an unmodifiable identity set of blocks, and hashes
         * a label, the tag identifier, the presence flag, the count and each identifier in sorted
         * order.
         */
        private static BlockTagReceipt create(String tagId, boolean present, TreeMap<String, Block> blocksById) {
            List<String> ids = List.copyOf(blocksById.keySet());
            Set<Block> blocks = newIdentitySet();
            blocks.addAll(blocksById.values());
            MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
            ExactTerrainSourceDescriptor.put(digest, "dtc-cities:exact-terrain-block-tag:v1");
            ExactTerrainSourceDescriptor.put(digest, tagId);
            ExactTerrainSourceDescriptor.put(digest, present ? "PRESENT" : "ABSENT");
            ExactTerrainSourceDescriptor.put(digest, ids.size());
            ids.forEach(id -> ExactTerrainSourceDescriptor.put(digest, id));
            return new BlockTagReceipt(
                    tagId, present, ids, immutableIdentitySet(blocks), HexFormat.of().formatHex(digest.digest()));
        }
    }
}
