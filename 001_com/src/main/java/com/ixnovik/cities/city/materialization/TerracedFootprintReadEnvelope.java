/*
 * Computes a bounded box of relative block offsets that functional material placements can touch
 * around a placement origin, identified by a SHA-256 root. derive walks each functional material's
 * selected variant across its allowed rotations and folds every derived footprint cell into an
 * Extent, charging a shared reference budget. Along the way it gathers the guard cells that must
 * stay empty. The constructor turns the extent into a radius, checks it and hashes the bounds and
 * guard offsets. verify re-checks the stored material, registry and palette roots against live
 * materials and a fresh registry snapshot.
 */
package com.ixnovik.cities.city.materialization;

import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan.MinecraftMirror;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan.MinecraftRotation;
import com.ixnovik.cities.city.terrace.material.TerraceMaterialPalette;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;

public final class TerracedFootprintReadEnvelope {
    public static final String SCHEMA =
            "dtc-cities:terraced-footprint-read-envelope:v2-exact-guard-reservations";
    /**
     * Extent.include rejects any coordinate outside [-8, 8] on any axis, so radius never exceeds
     * this and haloRadius never exceeds 9.
     */
    public static final int MAX_RELATIVE_RADIUS = 8;
    public static final long MAX_FOOTPRINT_REFERENCES = 32_768L;

    private final String materialsRoot;
    private final String registryRoot;
    private final String paletteRoot;
    private final String root;
    private final int minX, minY, minZ, maxX, maxY, maxZ, radius;
    private final long references;
    private final List<BlockPos> guardEmptyOffsets;

    private TerracedFootprintReadEnvelope(
            TerracedFunctionalBlockPlan.PreparedMaterials materials,
            Extent extent
    ) {
        materialsRoot = materials.rootSha256();
        registryRoot = materials.activeRegistryRootSha256();
        paletteRoot = materials.paletteRootSha256();
        minX = extent.minX; minY = extent.minY; minZ = extent.minZ;
        maxX = extent.maxX; maxY = extent.maxY; maxZ = extent.maxZ;
        // Largest distance from the origin along any axis, on either side. Example: x -2..3, y
        // -1..4, z 0..1 gives max(2,1,0) and max(3,4,1), so radius 4 and halo 5. derive always
        // includes the cell below the origin, so minY is at most -1 and the lower check cannot
        // fail from derive.
        radius = Math.max(Math.max(Math.max(-minX, -minY), -minZ), Math.max(Math.max(maxX, maxY), maxZ));
        require(radius >= 1 && radius <= MAX_RELATIVE_RADIUS,
                "Functional footprint radius exceeds bounded palette contract");
        references = extent.references;
        // The copy keeps the Extent's x, then y, then z order, so the digest loop below hashes
        // offsets in a deterministic sequence.
        guardEmptyOffsets = List.copyOf(extent.guardEmptyOffsets);
        // The hashed input is the schema, the materials and registry roots, the bounds, the
        // radius, the halo, the guard count and each offset. The palette root and reference count
        // are stored for binding and reporting but are not part of this digest.
        Digest digest = new Digest().text(SCHEMA).text(materialsRoot).text(registryRoot);
        digest.number(minX).number(minY).number(minZ).number(maxX).number(maxY).number(maxZ);
        digest.number(radius).number(haloRadius()); digest.number(guardEmptyOffsets.size());
        guardEmptyOffsets.forEach(pos -> digest.number(pos.getX()).number(pos.getY()).number(pos.getZ()));
        root = digest.finish();
    }

    public static TerracedFootprintReadEnvelope derive(TerracedFunctionalBlockPlan.PreparedMaterials materials) {
        Objects.requireNonNull(materials, "prepared functional materials");
        // The registry is compared before any footprint work, so a stale epoch fails before the
        // budget is spent.
        requireRegistry(materials.activeRegistryRootSha256());
        Extent extent = new Extent();
        // Two references pay for the origin and the cell below it. Including both makes the bounds
        // cover at least y -1..0 even if every footprint is empty.
        extent.charge(2L);
        extent.include(BlockPos.ZERO); extent.include(BlockPos.ZERO.below());
        for (TerracedRoadMaterials.Functional functional : TerracedRoadMaterials.Functional.values()) {
            TerraceMaterialPalette.Variant variant = materials.selectedVariant(functional);
            // Unrotated and neighbor-connected variants are measured once, in NONE. Only
            // horizontal variants are measured in every rotation, because each rotation can move
            // cells to other sides of the origin.
            MinecraftRotation[] rotations = switch (variant.rotationPolicy()) {
                case NONE, NEIGHBOR_CONNECTED -> new MinecraftRotation[]{MinecraftRotation.NONE};
                case HORIZONTAL -> MinecraftRotation.values();
            };
            for (MinecraftRotation rotation : rotations) {
                // The charge is the sum of the variant's four cell counts. addExact throws
                // ArithmeticException on overflow before charge sees the value. Example: 3 write,
                // 1 reserved, 4 clearance and 2 support cells charge 10 for this rotation.
                extent.charge(Math.addExact(Math.addExact(Math.addExact(
                        (long) variant.blockStateWriteCells().size(), (long) variant.reservedOccupiedCells().size()),
                        variant.clearanceVolume().cellCount()), variant.supportFootprint().cellCount()));
                SupplementalBlockStateContract.PlacementFootprint footprint = RegistryResolvedSupplementalClosure.deriveFootprint(
                        BlockPos.ZERO, variant, MinecraftMirror.NONE, rotation);
                footprint.setCells().forEach(extent::include);
                footprint.reservationCells().forEach(extent::include);
                footprint.airCells().forEach(extent::include);
                footprint.supportCells().forEach(requirement -> extent.include(requirement.position()));
                // Guard empty offsets are taken from the unrotated footprint only. A guard variant
                // with HORIZONTAL policy fails here as soon as a rotation other than NONE is
                // reached.
                if (functional == TerracedRoadMaterials.Functional.GUARD) {
                    require(rotation == MinecraftRotation.NONE,
                            "Connected guard reservation must have one world-relative orientation");
                    extent.guardEmptyOffsets.addAll(requiredEmptyOffsets(footprint));
                }
            }
        }
        // Verifying before returning means derive never hands out an envelope whose own binding or
        // registry check would fail. The registry snapshot is captured a second time here.
        TerracedFootprintReadEnvelope envelope = new TerracedFootprintReadEnvelope(materials, extent);
        envelope.verify(materials);
        return envelope;
    }

    public void verify(TerracedFunctionalBlockPlan.PreparedMaterials materials) {
        // The cheap root comparison runs before the registry snapshot capture.
        verifyMaterialBinding(materials);
        requireRegistry(registryRoot);
    }

    public void verifyMaterialBinding(TerracedFunctionalBlockPlan.PreparedMaterials materials) {
        Objects.requireNonNull(materials, "prepared functional materials");
        require(materialsRoot.equals(materials.rootSha256())
                && registryRoot.equals(materials.activeRegistryRootSha256())
                && paletteRoot.equals(materials.paletteRootSha256()),
                "Footprint read envelope belongs to another material or registry epoch");
    }

    public void verify(TerracedFunctionalBlockPlan plan) { verify(Objects.requireNonNull(plan, "functional block plan").materials()); }
    public String materialsRootSha256() { return materialsRoot; }
    public String registryRootSha256() { return registryRoot; }
    public String materialPaletteRootSha256() { return paletteRoot; }
    public String rootSha256() { return root; }
    public int minimumX() { return minX; }
    public int minimumY() { return minY; }
    public int minimumZ() { return minZ; }
    public int maximumX() { return maxX; }
    public int maximumY() { return maxY; }
    public int maximumZ() { return maxZ; }
    public int radius() { return radius; }
    /**
     * addExact guards the increment. With radius held to 1..8, the halo is 2..9.
     */
    public int haloRadius() { return Math.addExact(radius, 1); }
    public long footprintReferenceCount() { return references; }
    public List<BlockPos> guardEmptyOffsets() { return guardEmptyOffsets; }

    /**
     * Returns reservation and air cells that are neither set cells nor support positions,
     * deduplicated and sorted by x, then y, then z. Example: reservation {(0,1,0),(0,0,0)}, air
     * {(0,1,0)} and set {(0,0,0)} yield [(0,1,0)].
     */
    static List<BlockPos> requiredEmptyOffsets(SupplementalBlockStateContract.PlacementFootprint footprint) {
        Objects.requireNonNull(footprint, "exact guard footprint");
        // The long cast on the first term keeps the sum of the four set sizes from overflowing
        // int.
        require((long) footprint.reservationCells().size() + footprint.airCells().size()
                + footprint.supportCells().size() + footprint.setCells().size()
                <= MAX_FOOTPRINT_REFERENCES,
                "Guard footprint projection exceeds the existing material preparation budget");
        // Support requirements are matched against other cells by position alone.
        Set<BlockPos> supportPositions = footprint.supportCells().stream()
                .map(requirement -> requirement.position())
                .collect(Collectors.toSet());
        Set<BlockPos> offsets = new TreeSet<>(Comparator
                .comparingInt(Vec3i::getX)
                .thenComparingInt(Vec3i::getY)
                .thenComparingInt(Vec3i::getZ));
        for (Set<BlockPos> cells : List.of(footprint.reservationCells(), footprint.airCells())) {
            for (BlockPos pos : cells) {
                if (!footprint.setCells().contains(pos) && !supportPositions.contains(pos)) {
                    // immutable() stores a fixed copy rather than a position object that might
                    // later be changed.
                    offsets.add(pos.immutable());
                }
            }
        }
        return List.copyOf(offsets);
    }
    /** True when the relative offset lies within the envelope's bounds. */
    public boolean containsRelative(int x, int y, int z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }
    /**
     * Both methods return false regardless of the envelope's state.
     */
    public boolean runtimeEligible() { return false; }
    public boolean authorizesMaterialization() { return false; }

    private static void requireRegistry(String expectedRoot) {
        // Captures a fresh registry snapshot on every call, so each verify reflects the registry
        // as it is at that moment.
        require(expectedRoot.equals(ActiveBlockRegistrySnapshot.capture().rootSha256()),
                "Footprint read envelope active registry differs from its prepared epoch");
    }

    /**
     * Mutable accumulator used only inside derive. The bounds start at 0, so the box always
     * contains the origin.
     */
    private static final class Extent {
        int minX, minY, minZ, maxX, maxY, maxZ; long references;
        final Set<BlockPos> guardEmptyOffsets = new TreeSet<>(Comparator
                .comparingInt(Vec3i::getX)
                .thenComparingInt(Vec3i::getY)
                .thenComparingInt(Vec3i::getZ));
        void charge(long cost) {
            // Comparing against the remaining budget avoids overflow in references + cost.
            // Example: with 32,760 already charged, only 8 remain, so a cost of 10 throws.
            require(cost >= 0L && cost <= MAX_FOOTPRINT_REFERENCES - references,
                    "Functional footprint read-envelope reference budget exceeded");
            references += cost;
        }
        void include(BlockPos pos) {
            int x = pos.getX(), y = pos.getY(), z = pos.getZ();
            // The range check runs before the bounds update, so a single out-of-range cell aborts
            // derive without widening the box.
            require(x >= -MAX_RELATIVE_RADIUS && x <= MAX_RELATIVE_RADIUS
                    && y >= -MAX_RELATIVE_RADIUS && y <= MAX_RELATIVE_RADIUS
                    && z >= -MAX_RELATIVE_RADIUS && z <= MAX_RELATIVE_RADIUS,
                    "Functional footprint escapes bounded relative coordinates");
            minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
        }
    }

    private static final class Digest {
        private final MessageDigest digest;
        /**
         * Every Java platform must provide SHA-256, so a missing algorithm is treated as an
         * impossible state.
         */
        Digest() { try { digest = MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException exception) { throw new AssertionError(exception); } }
        /**
         * Writes the int as four big-endian bytes.
         */
        Digest number(int value) { digest.update((byte)(value >>> 24)); digest.update((byte)(value >>> 16)); digest.update((byte)(value >>> 8)); digest.update((byte)value); return this; }
        /**
         * The length prefix keeps adjacent strings unambiguous, so "ab" followed by "c" hashes
         * differently from "a" followed by "bc".
         */
        Digest text(String value) { byte[] bytes=value.getBytes(StandardCharsets.UTF_8); number(bytes.length); digest.update(bytes); return this; }
        String finish() { return HexFormat.of().formatHex(digest.digest()); }
    }
    /**
     * Every contract failure in this class surfaces as IllegalArgumentException carrying the given
     * message.
     */
    private static void require(boolean condition,String message){if(!condition)throw new IllegalArgumentException(message);}
}
