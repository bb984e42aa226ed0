/*
 * Resolves each captured natural block/fluid state pair into a live BlockState and binds the
 * capture to one terrain snapshot and one functional geometry, so that positions can be looked up
 * as concrete states. The steps run in order: prepare resolves the whole palette against
 * BuiltInRegistries and records a registry root; bind checks that the receipts and the capture
 * share the same evidence roots; the constructor checks that the capture is the prepared one or a
 * verified projection of it, narrows the palette, and hashes everything into one root. stateAt
 * then maps the capture's per-position pair through that palette. Both this class and
 * PreparedPalette report runtimeEligible and authorizesMaterialization as false.
 */
package com.ixnovik.cities.city.materialization;

import com.ixnovik.cities.city.terrain.v2.CapturedExactBlockStates;
import com.ixnovik.cities.city.terrain.v2.ExactTerraceTerrainSnapshotDerivation;
import com.ixnovik.cities.city.terrain.v2.ExactTerracedFunctionalGeometryClosure;
import com.ixnovik.cities.city.terrain.v2.ExactTerrainReadClosure;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.calsator.world.port211.Port211;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.material.FluidState;

/**
 * Concrete natural-column block states bound to their S8 terrain snapshot and functional geometry.  The state
 * palette is resolved from the active block registry; each captured position maps to that palette.
 */
public final class TerracedNaturalBlockStates {
    /**
     * The schema is the first digest part, so changing this string changes every root computed
     * here.
     */
    public static final String SCHEMA = "dtc-cities:terraced-natural-block-states:v1";
    private final CapturedExactBlockStates captured;
    private final Map<CapturedExactBlockStates.StatePair, BlockState> palette;
    private final String geometryRoot, snapshotRoot, registryRoot, root;

    private TerracedNaturalBlockStates(CapturedExactBlockStates captured, ExactTerraceTerrainSnapshotDerivation.Receipt snapshot,
            ExactTerracedFunctionalGeometryClosure.Receipt geometry, PreparedPalette prepared) {
        this.captured = captured;
        // The registry root comes from the prepared palette and is not recaptured, so the root
        // reflects the registry seen when prepare ran.
        geometryRoot = geometry.rootSha256(); snapshotRoot = snapshot.rootSha256(); registryRoot = prepared.activeRegistryRootSha256();
        // This must run before the palette lookups below, because it guarantees every pair in
        // captured is a key of the prepared palette.
        prepared.requireProjection(captured);
        Map<CapturedExactBlockStates.StatePair, BlockState> source = new HashMap<>();
        // Only pairs in this capture's palette are kept, so a projection carries a smaller palette
        // than the one it was prepared from; a missing pair throws NullPointerException rather
        // than IllegalArgumentException.
        for (CapturedExactBlockStates.StatePair pair : captured.palette()) source.put(pair, Objects.requireNonNull(prepared.palette.get(pair), "Unprepared captured natural state"));
        palette = Map.copyOf(source);
        // The root changes if the capture, the snapshot, the geometry, the registry root or the
        // schema changes.
        root = digest(SCHEMA, captured.rootSha256(), snapshotRoot, geometryRoot, registryRoot);
    }

    /** Resolves captured states against a snapshot of the currently active block registry. */
    public static PreparedPalette prepare(CapturedExactBlockStates captured) {
        // The registry snapshot is taken at call time, so two calls can yield different registry
        // roots.
        return prepare(captured, ActiveBlockRegistrySnapshot.capture());
    }

    /** Resolves captured states against a pre-captured registry snapshot. */
    public static PreparedPalette prepare(CapturedExactBlockStates captured, ActiveBlockRegistrySnapshot registry) {
        Objects.requireNonNull(captured, "concrete natural capture"); Objects.requireNonNull(registry, "pre-captured active block registry");
        // The palette must hold 1 to 65,536 pairs, which rejects an empty palette, and the cell
        // count must stay within the partitioned-cell limit.
        require(captured.cellCount() <= ExactTerrainReadClosure.MAX_PARTITIONED_CELLS && captured.paletteSize() > 0
                && captured.paletteSize() <= 65_536, "Natural palette exceeds its existing captured bounds");
        // The snapshot supplies only this root string; the resolution below reads
        // BuiltInRegistries directly.
        String registryRoot = registry.rootSha256();
        Map<CapturedExactBlockStates.StatePair, BlockState> resolved = new HashMap<>();
        for (CapturedExactBlockStates.StatePair pair : captured.palette()) resolved.put(pair, resolve(pair));
        // Every resolved block must still map back to itself through the block registry.
        for (BlockState state : resolved.values()) {
            ResourceLocation key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            require(key != null && BuiltInRegistries.BLOCK.get(key) == state.getBlock(), "Observed natural registry identity changed during resolution");
        }
        return new PreparedPalette(captured, resolved, registryRoot);
    }
    /** Binds using a palette freshly resolved against the active block registry. */
    public static TerracedNaturalBlockStates bind(CapturedExactBlockStates captured, ExactTerraceTerrainSnapshotDerivation.Receipt snapshot,
            ExactTerracedFunctionalGeometryClosure.Receipt geometry) { return bind(captured, snapshot, geometry, prepare(captured)); }
    /**
     * All null checks run before any root comparison, and any mismatch throws
     * IllegalArgumentException without building an instance.
     */
    public static TerracedNaturalBlockStates bind(CapturedExactBlockStates captured, ExactTerraceTerrainSnapshotDerivation.Receipt snapshot,
            ExactTerracedFunctionalGeometryClosure.Receipt geometry, PreparedPalette prepared) {
        Objects.requireNonNull(captured, "concrete natural capture"); Objects.requireNonNull(snapshot, "exact terrain derivation");
        Objects.requireNonNull(geometry, "S8 geometry"); Objects.requireNonNull(prepared, "original captured natural palette");
        // Each receipt's stored root must first equal its recomputed canonical root; only then do
        // the cross-receipt comparisons mean anything.
        require(geometry.rootSha256().equals(geometry.canonicalRootSha256()) && snapshot.rootSha256().equals(snapshot.canonicalRootSha256())
                && geometry.exactTerraceSnapshotDerivationRootSha256().equals(snapshot.rootSha256())
                && geometry.terraceTerrainSnapshotRootSha256().equals(snapshot.terraceTerrainSnapshotRootSha256())
                && geometry.exactTerrainDerivationIntentRootSha256().equals(snapshot.exactTerrainDerivationIntentRootSha256())
                && geometry.planningBasisRootSha256().equals(snapshot.planningBasisRootSha256()),
                "Natural states belong to different S8 terrain/planning evidence");
        // The capture must describe exactly the source descriptor, read closure and patch facts
        // that the snapshot was derived from.
        require(captured.sourceDescriptorRootSha256().equals(snapshot.exactSourceDescriptorRootSha256())
                && captured.readClosureRootSha256().equals(snapshot.exactReadClosureRootSha256())
                && captured.factsRootSha256().equals(snapshot.exactPatchRootSha256()),
                "Concrete natural capture differs from the terrain actually planned");
        return new TerracedNaturalBlockStates(captured, snapshot, geometry, prepared);
    }
    /** Immutable palette resolved without binding or mutating world state. */
    public static final class PreparedPalette {
        private final CapturedExactBlockStates original;
        private final Map<CapturedExactBlockStates.StatePair, BlockState> palette;
        private final String registryRoot;
        private PreparedPalette(CapturedExactBlockStates original, Map<CapturedExactBlockStates.StatePair, BlockState> source, String registryRoot) {
            this.original = original; palette = Map.copyOf(source); this.registryRoot = registryRoot;
        }
        public String activeRegistryRootSha256() { return registryRoot; }
        public String capturedRootSha256() { return original.rootSha256(); }
        public int resolvedPaletteSize() { return palette.size(); }
        public boolean runtimeEligible() { return false; }
        public boolean authorizesMaterialization() { return false; }
        /**
         * Passes at once when the roots are identical; otherwise the selection must have the same
         * descriptor, no more cells than the original, a verified projection, and only palette
         * pairs that were already resolved.
         */
        private void requireProjection(CapturedExactBlockStates selected) {
            require(original.descriptor().equals(selected.descriptor()), "Prepared natural palette belongs to a different exact source");
            if (original.rootSha256().equals(selected.rootSha256())) return;
            require(selected.cellCount() <= original.cellCount() && selected.cellCount() <= ExactTerrainReadClosure.MAX_PARTITIONED_CELLS,
                    "Selected natural states exceed original captured coverage");
            selected.requireVerifiedProjectionOf(original);
            for (CapturedExactBlockStates.StatePair pair : selected.palette()) require(palette.containsKey(pair),
                    "Selected natural state is absent from the original captured palette");
        }
    }
    /**
     * Returns empty wherever the capture has no entry at the position; the constructor ensures
     * every captured pair has a palette entry.
     */
    public Optional<BlockState> stateAt(int x, int y, int z) {
        return captured.query(x, y, z).map(state -> Objects.requireNonNull(palette.get(state), "captured palette entry"));
    }
    /**
     * Parses the block string with NBT disallowed, then accepts the result only if it
     * re-serializes to the identical string, has no block entity, and its fluid string matches the
     * captured one.
     */
    static BlockState resolve(CapturedExactBlockStates.StatePair pair) {
        Objects.requireNonNull(pair); BlockState state;
        try {
            state = BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK.asLookup(), pair.blockState(), false).blockState();
        } catch (CommandSyntaxException exception) {
            // A block id or property the active registry does not know surfaces as
            // IllegalArgumentException, with the parse error as its cause.
            throw new IllegalArgumentException("Captured natural block is absent from the active registry", exception);
        }
        // The re-serialized state must match the captured owner and its exact property assignment.
        require(BlockStateParser.serialize(state).equals(pair.blockState()), "Captured natural block properties changed");
        // Block entities are rejected because the capture carries no NBT to restore them with.
        require(!state.hasBlockEntity(), "Captured natural block entity has no bound NBT");
        FluidState fluid = state.getFluidState(); ResourceLocation fluidId = BuiltInRegistries.FLUID.getKey(fluid.getType());
        require(fluidId != null && BuiltInRegistries.FLUID.get(fluidId) == fluid.getType(), "Captured natural fluid owner is absent from the active registry");
        // Property values are converted to strings and sorted, so the comparison below does not
        // depend on the order in which they are returned.
        List<String> properties = Port211.values((StateHolder<?, ?>) fluid).stream().map(Object::toString).sorted().toList();
        // The expected fluid string is the fluid id alone when there are no properties, otherwise
        // the id followed by the comma-joined sorted values in square brackets.
        require((fluidId + (properties.isEmpty() ? "" : "[" + String.join(",", properties) + "]")).equals(pair.fluidState()),
                "Captured natural block/fluid identities disagree");
        return state;
    }
    public CapturedExactBlockStates captured() { return captured; }
    public String functionalGeometryRootSha256() { return geometryRoot; }
    public String terrainSnapshotReceiptRootSha256() { return snapshotRoot; }
    public String activeRegistryRootSha256() { return registryRoot; }
    public String rootSha256() { return root; }
    public int resolvedPaletteSize() { return palette.size(); }
    public boolean runtimeEligible() { return false; }
    public boolean authorizesMaterialization() { return false; }
    /**
     * Each part is written as a 4-byte big-endian length followed by its UTF-8 bytes, so
     * boundaries are unambiguous: "ab" gives 00 00 00 02 61 62, and ("ab","c") hashes differently
     * from ("a","bc").
     */
    private static String digest(String... parts) {
        try { MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String part : parts) { byte[] bytes = part.getBytes(java.nio.charset.StandardCharsets.UTF_8); digest.update((byte) (bytes.length >>> 24));
                digest.update((byte) (bytes.length >>> 16)); digest.update((byte) (bytes.length >>> 8)); digest.update((byte) bytes.length); digest.update(bytes);
            } return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) { throw new AssertionError(exception); }
    }
    private static void require(boolean condition, String message) { if (!condition) throw new IllegalArgumentException(message); }
}
