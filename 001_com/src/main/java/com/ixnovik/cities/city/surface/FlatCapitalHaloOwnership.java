/*
 * Validates and fingerprints the flat-terrain footprints of exactly five persisted capitals, each
 * with its own halo radius, and turns them into a chunk-ownership index. fromLayout builds an
 * immutable Selection, rootSha256 hashes it, and requireExactLayout or requireExactLayoutGeometry
 * later re-derive the same values from a layout and compare them. previewIndex builds an Index of
 * inner-city and exterior-halo claims keyed by packed chunk coordinates; verifiedIndex first
 * checks the layout, policy and probe, then scans each capital's bounding rectangle with the
 * structure probe before wrapping that Index. proceduralExteriorColumns is a separate path that
 * derives per-chunk row masks for one target capital's apron from FlatCapitalProceduralHalo
 * fields.
 */
package com.ixnovik.cities.city.surface;

import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityShape;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Exact flat-terrain footprints for the five persisted capitals and their distinct cross halos. */
public final class FlatCapitalHaloOwnership {
    /**
     * Selections whose planner revision is below this value still validate and hash, but
     * previewIndex and verifiedIndex return empty for them.
     */
    public static final int FIRST_HALO_PLANNER_REVISION = 14;
    public static final int CAPITAL_COUNT = 5;
    /**
     * Upper bound for a halo radius; with the divisible-by-16 rule in City, the only accepted
     * radii are 16, 32, …, 128.
     */
    public static final int MAX_RADIUS_BLOCKS = 128;

    private FlatCapitalHaloOwnership() {
    }

    /**
     * Radii pair with capitals by list position, so radius i belongs to
     * persisted.capitals().get(i). Only the radii list is size-checked here; the capitals list
     * must hold at least five entries or get(i) throws, and any entries past the fifth are
     * ignored. Ground Y and the surface root come from the policy, not from the layout.
     */
    public static Selection fromLayout(
            CapitalSettlementLayout layout,
            CitySurfaceDecorationPolicy surfacePolicy,
            List<Integer> haloRadiiBlocks) {
        CapitalSettlementLayout persisted = Objects.requireNonNull(layout, "persisted capital layout");
        CitySurfaceDecorationPolicy policy = Objects.requireNonNull(surfacePolicy, "bound city surface policy");
        // Snapshots the caller's list so later edits to it cannot change the selection;
        // List.copyOf also throws on a null element.
        List<Integer> radii = List.copyOf(Objects.requireNonNull(haloRadiiBlocks, "city halo radii"));
        if (radii.size() != CAPITAL_COUNT) {
            throw new IllegalArgumentException("Halo needs one radius per capital");
        }
        List<City> cities = new ArrayList<>(CAPITAL_COUNT);
        for (int i = 0; i < CAPITAL_COUNT; i++) {
            cities.add(City.from(persisted.capitals().get(i), radii.get(i)));
        }
        return new Selection(
                Identity.from(persisted),
                policy.rootSha256(),
                policy.groundY(),
                cities);
    }

    /** Exact immutable layout/root identity from which city and apron claims are derived. */
    public record Identity(
            int plannerRevision,
            long worldSeed,
            String catalogRootSha256,
            String capitalAnchorRootSha256,
            String cityPolicyRootSha256,
            String nativeAssetRootSha256,
            String structurePolicyRootSha256) {
        public Identity {
            // Revisions from 5 up to FIRST_HALO_PLANNER_REVISION minus one pass here, so legacy
            // layouts can still be identified and compared even though they get no index.
            if (plannerRevision < 5) throw new IllegalArgumentException("Unsupported capital planner revision");
            requireSha(catalogRootSha256);
            requireSha(capitalAnchorRootSha256);
            requireSha(cityPolicyRootSha256);
            requireSha(nativeAssetRootSha256);
            requireSha(structurePolicyRootSha256);
        }

        public static Identity from(CapitalSettlementLayout layout) {
            Objects.requireNonNull(layout, "capital layout");
            return new Identity(
                    layout.plannerRevision(),
                    layout.worldSeed(),
                    layout.catalogRootSha256(),
                    layout.capitalAnchorRootSha256(),
                    layout.cityPolicyRootSha256(),
                    layout.nativeAssetRootSha256(),
                    layout.structurePolicyRootSha256());
        }
    }

    /** One persisted capital centre/footprint plus its distinct procedural apron width. */
    public record City(
            String id,
            int centerChunkX,
            int centerChunkZ,
            CityShape shape,
            int radiusBlocks) {
        public City {
            if (id == null || id.isBlank()) throw new IllegalArgumentException("Empty capital ID");
            // Only whole-chunk widths are accepted, e.g. 48 passes while 40 or 144 throw. The id
            // check runs first, so a blank id is reported even when the radius is also bad.
            if (radiusBlocks < 16 || radiusBlocks > MAX_RADIUS_BLOCKS || radiusBlocks % 16 != 0) {
                throw new IllegalArgumentException("Capital halo radius must be a bounded full-chunk width");
            }
            Objects.requireNonNull(shape, "capital shape");
            // The area is multiplied as long so a huge width and depth cannot wrap to a small int
            // and slip under the 16,384 limit.
            if (shape.chunks().size() > 4096
                    || (long) shape.widthChunks() * (long) shape.depthChunks() > 16_384L) {
                throw new IllegalArgumentException("Capital shape exceeds halo bounds");
            }
        }

        public static City from(CapitalCity capital, int radiusBlocks) {
            Objects.requireNonNull(capital, "capital city");
            return new City(
                    capital.id(),
                    capital.centerChunkX(),
                    capital.centerChunkZ(),
                    capital.shape(),
                    radiusBlocks);
        }
    }

    /** Procedural-halo columns of one chunk: one non-empty set of 16-bit row masks. */
    public record ChunkColumns(int chunkX, int chunkZ, List<Integer> rowMasks) {
        public ChunkColumns {
            List<Integer> masks = List.copyOf(Objects.requireNonNull(rowMasks, "halo row masks"));
            // Exactly 16 masks are required, each limited to the low 16 bits. An all-zero set is
            // rejected, so every emitted entry owns at least one column.
            if (masks.size() != 16 || masks.stream().anyMatch(mask -> mask == null || (mask & ~0xFFFF) != 0)
                    || masks.stream().allMatch(mask -> mask == 0)) {
                throw new IllegalArgumentException("Invalid procedural-halo column ownership");
            }
            rowMasks = masks;
        }
    }

    /** Builds only target-apron columns in one deterministic bounded pass over every capital field. */
    public static List<ChunkColumns> proceduralExteriorColumns(
            CapitalSettlementLayout layout,
            String targetCapitalId,
            int haloRadiusBlocks) {
        CapitalSettlementLayout checked = Objects.requireNonNull(layout, "capital layout");
        Objects.requireNonNull(targetCapitalId, "target capital ID");
        List<ProceduralCity> cities = new ArrayList<>(checked.capitals().size());
        ProceduralCity target = null;
        for (CapitalCity capital : checked.capitals()) {
            // City.from runs for every capital, not only the target, so one bad shape or the
            // shared radius failing validation rejects the whole call.
            City owner = City.from(capital, haloRadiusBlocks);
            ProceduralCity city = new ProceduralCity(
                    capital,
                    owner,
                    new FlatCapitalProceduralHalo(
                            capital.shape(),
                            capital.centerChunkX(),
                            capital.centerChunkZ(),
                            haloRadiusBlocks,
                            Math.addExact(capital.cityGroundY(), 1)));
            cities.add(city);
            if (capital.id().equals(targetCapitalId)) {
                // Ids are compared only against the target, so duplicates of other ids are not
                // detected here.
                if (target != null) throw new IllegalArgumentException("Duplicate target capital ID");
                target = city;
            }
        }
        if (target == null) throw new IllegalArgumentException("Unknown target capital ID");
        // Example: radius 32 gives 3 apron chunks, so the scanned rectangle is the shape's chunk
        // bounds widened by 3 on each side and shifted by the capital centre. An empty shape makes
        // orElseThrow throw.
        int apronChunks = haloRadiusBlocks / 16 + 1;
        City targetOwner = target.owner();
        int minimumChunkX = Math.addExact(targetOwner.centerChunkX(), Math.subtractExact(
                targetOwner.shape().chunks().stream().mapToInt(CityChunk::x).min().orElseThrow(), apronChunks));
        int maximumChunkX = Math.addExact(targetOwner.centerChunkX(), Math.addExact(
                targetOwner.shape().chunks().stream().mapToInt(CityChunk::x).max().orElseThrow(), apronChunks));
        int minimumChunkZ = Math.addExact(targetOwner.centerChunkZ(), Math.subtractExact(
                targetOwner.shape().chunks().stream().mapToInt(CityChunk::z).min().orElseThrow(), apronChunks));
        int maximumChunkZ = Math.addExact(targetOwner.centerChunkZ(), Math.addExact(
                targetOwner.shape().chunks().stream().mapToInt(CityChunk::z).max().orElseThrow(), apronChunks));
        List<ChunkColumns> columns = new ArrayList<>();
        // Long counters let the loop end when a maximum equals Integer.MAX_VALUE; an int counter
        // would overflow and never exceed it.
        for (long rawChunkX = minimumChunkX; rawChunkX <= maximumChunkX; rawChunkX++) {
            for (long rawChunkZ = minimumChunkZ; rawChunkZ <= maximumChunkZ; rawChunkZ++) {
                int chunkX = (int) rawChunkX;
                int chunkZ = (int) rawChunkZ;
                // A chunk inside any capital's footprint is never apron, even when it lies in the
                // target's rectangle.
                if (cities.stream().anyMatch(city -> city.containsCityChunk(chunkX, chunkZ))) continue;
                ProceduralCity owner = null;
                // Every capital's field is tested, not only the target's, so two aprons touching
                // the same chunk throw even when neither is the target.
                for (ProceduralCity candidate : cities) {
                    if (!candidate.field().touchesChunk(chunkX, chunkZ)) continue;
                    if (owner != null) {
                        throw new IllegalArgumentException("Overlapping capital terrain aprons at "
                                + chunkX + "," + chunkZ + ": " + owner.capital().id()
                                + "/" + candidate.capital().id());
                    }
                    owner = candidate;
                }
                if (owner == target) {
                    // ChunkColumns rejects an all-zero mask set, so a field that reports touching
                    // a chunk must also yield at least one set bit there or this throws.
                    columns.add(new ChunkColumns(
                            chunkX,
                            chunkZ,
                            target.field().haloRowMasks(chunkX, chunkZ)));
                }
            }
        }
        return List.copyOf(columns);
    }

    private record ProceduralCity(CapitalCity capital, City owner, FlatCapitalProceduralHalo field) {
        /**
         * Converts an absolute chunk to an offset from the capital centre in long arithmetic; an
         * offset outside int range cannot be in the shape, so it returns false instead of wrapping
         * on the cast.
         */
        private boolean containsCityChunk(int chunkX, int chunkZ) {
            long x = (long) chunkX - capital.centerChunkX();
            long z = (long) chunkZ - capital.centerChunkZ();
            return x >= Integer.MIN_VALUE && x <= Integer.MAX_VALUE
                    && z >= Integer.MIN_VALUE && z <= Integer.MAX_VALUE
                    && capital.shape().contains((int) x, (int) z);
        }
    }

    public record Selection(
            Identity identity,
            String surfacePolicyRootSha256,
            int cityGroundY,
            List<City> cities) {
        public Selection {
            Objects.requireNonNull(identity, "capital identity");
            requireSha(surfacePolicyRootSha256);
            // Ground Y outside -48..280 inclusive is rejected before the city list is examined.
            if (cityGroundY < -48 || cityGroundY > 280) {
                throw new IllegalArgumentException("City ground Y is outside the surface policy range");
            }
            // The copy is checked for size, null entries and unique ids, so later code can index
            // cities 0 to 4 and key claims by id.
            cities = List.copyOf(Objects.requireNonNull(cities, "capital cities"));
            if (cities.size() != CAPITAL_COUNT) {
                throw new IllegalArgumentException("Halo needs exactly five capitals");
            }
            Set<String> ids = new HashSet<>();
            for (City city : cities) {
                if (!ids.add(Objects.requireNonNull(city, "capital city").id())) {
                    throw new IllegalArgumentException("Duplicate capital halo ID");
                }
            }
        }

        /**
         * Each field is written in a fixed order: strings are prefixed with their UTF-8 byte
         * length, and ints and longs are written big-endian. The same selection therefore always
         * yields the same digest, and any changed field changes the input.
         */
        public String rootSha256() {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // A fixed tag starts the stream so this digest cannot equal one built by a
                // different encoder from the same fields.
                putString(digest, "dtc-cities-flat-capital-halo-ownership-v1");
                putInt(digest, identity.plannerRevision());
                putLong(digest, identity.worldSeed());
                putString(digest, identity.catalogRootSha256());
                putString(digest, identity.capitalAnchorRootSha256());
                putString(digest, identity.cityPolicyRootSha256());
                putString(digest, identity.nativeAssetRootSha256());
                putString(digest, identity.structurePolicyRootSha256());
                putString(digest, surfacePolicyRootSha256);
                putInt(digest, cityGroundY);
                // Cities are hashed in list order, so reordering the five capitals changes the
                // root.
                for (City city : cities) {
                    putString(digest, city.id());
                    putInt(digest, city.centerChunkX());
                    putInt(digest, city.centerChunkZ());
                    putInt(digest, city.radiusBlocks());
                    putString(digest, city.shape().sizeClass().serializedName());
                    putInt(digest, city.shape().widthChunks());
                    putInt(digest, city.shape().depthChunks());
                    // Chunks are sorted first so the root does not depend on the order in which
                    // the shape returns them; the count written before them marks where one city's
                    // chunk list ends.
                    List<CityChunk> sortedChunks = city.shape().chunks().stream().sorted().toList();
                    putInt(digest, sortedChunks.size());
                    for (CityChunk chunk : sortedChunks) {
                        putInt(digest, chunk.x());
                        putInt(digest, chunk.z());
                    }
                }
                // HexFormat.of() emits lowercase digits, matching the format requireSha accepts,
                // so this value can be passed back as ownershipRootSha256.
                return HexFormat.of().formatHex(digest.digest());
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException("SHA-256 is unavailable", e);
            }
        }

        public void requireExactLayout(
                CapitalSettlementLayout layout,
                CitySurfaceDecorationPolicy surfacePolicy,
                String ownershipRootSha256) {
            // Geometry and root are checked first, then the policy's root and ground Y must both
            // equal the values captured in fromLayout.
            requireExactLayoutGeometry(layout, ownershipRootSha256);
            CitySurfaceDecorationPolicy policy = Objects.requireNonNull(surfacePolicy, "bound city surface policy");
            if (!surfacePolicyRootSha256.equals(policy.rootSha256()) || cityGroundY != policy.groundY()) {
                throw new IllegalArgumentException("Halo selection differs from bound surface policy");
            }
        }

        /** Verifies identity, root and city geometry without checking the surface policy. */
        public void requireExactLayoutGeometry(CapitalSettlementLayout layout, String ownershipRootSha256) {
            CapitalSettlementLayout persisted = Objects.requireNonNull(layout, "persisted capital layout");
            requireSha(ownershipRootSha256);
            // The root is recomputed from this selection and compared with the supplied one. Radii
            // are not stored in the layout, so this comparison is what ties them to the caller's
            // root.
            if (!identity.equals(Identity.from(persisted)) || !rootSha256().equals(ownershipRootSha256)) {
                throw new IllegalArgumentException("Halo selection differs from persisted layout/root");
            }
            for (int i = 0; i < CAPITAL_COUNT; i++) {
                // The selection's own radius is reused when rebuilding each City, so this
                // comparison covers id, centre and shape only.
                if (!cities.get(i).equals(
                        City.from(persisted.capitals().get(i), cities.get(i).radiusBlocks()))) {
                    throw new IllegalArgumentException("Halo city geometry differs from persisted capital " + i);
                }
            }
        }

        /** Isolated preview index; it is unavailable for legacy revisions and has no safety probe. */
        public Optional<Index> previewIndex() {
            // Each call builds a fresh Index from the current cities.
            if (identity.plannerRevision() < FIRST_HALO_PLANNER_REVISION) return Optional.empty();
            return Optional.of(new Index(this));
        }

        /**
         * Builds a verified index only after every chunk claimed by each capital is proven clear of the
         * potential structures reported by the probe.
         */
        public Optional<VerifiedIndex> verifiedIndex(
                CapitalSettlementLayout layout,
                CitySurfaceDecorationPolicy surfacePolicy,
                String ownershipRootSha256,
                PotentialStructureConflictProbe structureProbe) {
            // Layout, root and policy mismatches throw even for legacy revisions, which then
            // return empty rather than an index.
            requireExactLayout(layout, surfacePolicy, ownershipRootSha256);
            if (identity.plannerRevision() < FIRST_HALO_PLANNER_REVISION) return Optional.empty();
            PotentialStructureConflictProbe probe = Objects.requireNonNull(
                    structureProbe, "live potential-structure probe");
            // A probe marked capital-planning-only, or one built on another structure root, is
            // rejected before any scan.
            if (probe.isCapitalPlanningOnly()
                    || !identity.structurePolicyRootSha256().equals(probe.structurePolicyRootSha256())) {
                throw new IllegalArgumentException("Halo structure probe is provisional or uses another root");
            }
            // orElseThrow cannot fire here because the revision gate above already returned for
            // legacy selections.
            Index index = previewIndex().orElseThrow();
            for (City city : cities) {
                // Same rectangle formula as proceduralExteriorColumns: shape bounds widened by
                // radius/16 + 1 chunks and offset by the centre.
                int apronChunks = city.radiusBlocks() / 16 + 1;
                int minimumChunkX = Math.addExact(city.centerChunkX(), Math.subtractExact(
                        city.shape().chunks().stream().mapToInt(CityChunk::x).min().orElseThrow(), apronChunks));
                int maximumChunkX = Math.addExact(city.centerChunkX(), Math.addExact(
                        city.shape().chunks().stream().mapToInt(CityChunk::x).max().orElseThrow(), apronChunks));
                int minimumChunkZ = Math.addExact(city.centerChunkZ(), Math.subtractExact(
                        city.shape().chunks().stream().mapToInt(CityChunk::z).min().orElseThrow(), apronChunks));
                int maximumChunkZ = Math.addExact(city.centerChunkZ(), Math.addExact(
                        city.shape().chunks().stream().mapToInt(CityChunk::z).max().orElseThrow(), apronChunks));
                var region = new PotentialStructureConflictProbe.Rectangle(
                        minimumChunkX, minimumChunkZ, maximumChunkX, maximumChunkZ);
                PotentialStructureConflictProbe.Scan scan = Objects.requireNonNull(
                        probe.scan(region), "halo structure scan");
                // The scan must echo the exact rectangle and root it was asked for, so a result
                // covering a different area or policy cannot be accepted.
                if (!region.equals(scan.requestedChunks())
                        || !identity.structurePolicyRootSha256().equals(scan.structurePolicyRootSha256())) {
                    throw new IllegalArgumentException("Halo scan differs from exact request/root");
                }
                for (long rawChunkX = minimumChunkX; rawChunkX <= maximumChunkX; rawChunkX++) {
                    for (long rawChunkZ = minimumChunkZ; rawChunkZ <= maximumChunkZ; rawChunkZ++) {
                        Claim claim = index.claims.get(pack((int) rawChunkX, (int) rawChunkZ));
                        // Only chunks claimed by this city are tested inside its rectangle; a
                        // neighbour's claims that fall in the same rectangle are tested during
                        // that neighbour's own scan.
                        if (claim != null && claim.capitalId().equals(city.id())
                                && scan.blocks((int) rawChunkX, (int) rawChunkZ)) {
                            throw new IllegalArgumentException("Halo overlaps potential structure at "
                                    + rawChunkX + "," + rawChunkZ);
                        }
                    }
                }
            }
            return Optional.of(new VerifiedIndex(index));
        }
    }

    public enum Kind { INNER_CITY, EXTERIOR_HALO }

    /**
     * Every index entry names the owning capital id and whether the chunk is inside its footprint
     * or in its halo.
     */
    public record Claim(String capitalId, Kind kind) {
        public Claim {
            Objects.requireNonNull(capitalId, "capital ID");
            Objects.requireNonNull(kind, "claim kind");
        }
    }

    /** Claim index that has passed the structure-safety scan. */
    public static final class VerifiedIndex {
        private final Index geometry;

        private VerifiedIndex(Index geometry) {
            this.geometry = geometry;
        }

        public Selection selection() {
            return geometry.selection();
        }

        public Optional<Claim> ownerAtChunk(int chunkX, int chunkZ) {
            return geometry.ownerAtChunk(chunkX, chunkZ);
        }

        public int claimedChunkCount() {
            return geometry.claimedChunkCount();
        }
    }

    /** Claim index without a structure-safety proof. */
    public static final class Index {
        private final Selection selection;
        private final Map<Long, Claim> claims;

        /**
         * All INNER_CITY claims are placed before any halo claims. As a result, a halo reaching
         * another capital's footprint throws, and a city's own footprint chunks keep INNER_CITY
         * instead of being relabelled as halo.
         */
        private Index(Selection selection) {
            this.selection = selection;
            Map<Long, Claim> built = new HashMap<>();
            for (City city : selection.cities()) {
                for (CityChunk chunk : city.shape().chunks()) {
                    putClaim(built, city, chunk.x(), chunk.z(), Kind.INNER_CITY);
                }
            }
            for (City city : selection.cities()) {
                // Offsets up to radius/16 + 1 chunks are tried, and the distance test below
                // decides which of them are kept.
                int chunkApron = city.radiusBlocks() / 16 + 1;
                for (CityChunk chunk : city.shape().chunks()) {
                    for (int dz = -chunkApron; dz <= chunkApron; dz++) {
                        for (int dx = -chunkApron; dx <= chunkApron; dx++) {
                            // Keeps a neighbour when the block gaps along the two axes add up to
                            // no more than the radius. Example with radius 32: offset (2,0) gives
                            // 17 + 0 = 17 and is kept; (2,1) gives 17 + 1 = 18 and is kept; (2,2)
                            // gives 34 and (3,0) gives 33, so both are dropped.
                            if (minimumDistance(dx) + minimumDistance(dz) <= city.radiusBlocks()) {
                                putClaim(built, city, (long) chunk.x() + dx,
                                        (long) chunk.z() + dz, Kind.EXTERIOR_HALO);
                            }
                        }
                    }
                }
            }
            // The finished map is stored as an immutable copy, so ownerAtChunk and
            // claimedChunkCount read fixed data.
            claims = Map.copyOf(built);
        }

        public Selection selection() {
            return selection;
        }

        public Optional<Claim> ownerAtChunk(int chunkX, int chunkZ) {
            return Optional.ofNullable(claims.get(pack(chunkX, chunkZ)));
        }

        public int claimedChunkCount() {
            return claims.size();
        }

        /**
         * Offsets are relative to the city centre and are added in long arithmetic, so the sum
         * cannot wrap before the range check.
         */
        private static void putClaim(
                Map<Long, Claim> built,
                City city,
                long offsetX,
                long offsetZ,
                Kind kind) {
            long chunkX = city.centerChunkX() + offsetX;
            long chunkZ = city.centerChunkZ() + offsetZ;
            // A claim that would land outside int chunk coordinates is dropped without error
            // instead of wrapping to the far side of the world.
            if (chunkX < Integer.MIN_VALUE || chunkX > Integer.MAX_VALUE
                    || chunkZ < Integer.MIN_VALUE || chunkZ > Integer.MAX_VALUE) return;
            long key = pack((int) chunkX, (int) chunkZ);
            Claim existing = built.get(key);
            if (existing != null) {
                // Any chunk reached by two different capitals, as footprint or halo, rejects the
                // whole index.
                if (!existing.capitalId().equals(city.id())) {
                    throw new IllegalArgumentException("Overlapping capital city/halo claims at "
                            + chunkX + "," + chunkZ + ": " + existing.capitalId() + "/" + city.id());
                }
                // A second halo pass over the capital's own footprint must not downgrade
                // INNER_CITY to EXTERIOR_HALO.
                if (existing.kind() == Kind.INNER_CITY) return;
            }
            // Repeated halo claims from the same city, from neighbouring footprint chunks, write
            // an equal Claim again.
            built.put(key, new Claim(city.id(), kind));
        }
    }

    /**
     * Smallest block gap between a column in one chunk and a column in a chunk this many chunks
     * away: 0 for the same chunk, 1 for an adjacent chunk, 17 for offset 2, 33 for offset 3.
     */
    private static int minimumDistance(int offsetChunks) {
        int distance = Math.abs(offsetChunks);
        return distance == 0 ? 0 : (distance - 1) * 16 + 1;
    }

    private static long pack(int chunkX, int chunkZ) {
        // X fills the high 32 bits and Z the low 32. The mask stops a negative Z from
        // sign-extending over X; for example x=1, z=-1 packs to 0x00000001_FFFFFFFF.
        return ((long) chunkX << 32) | (chunkZ & 0xffff_ffffL);
    }

    private static void requireSha(String value) {
        // Only 64 lowercase hex digits pass; uppercase or shorter values are rejected.
        if (value == null || !value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Halo identity root is not SHA-256");
        }
    }

    /**
     * The length prefix keeps adjacent strings apart, so "ab" followed by "c" hashes differently
     * from "a" followed by "bc".
     */
    private static void putString(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        putInt(digest, bytes.length);
        digest.update(bytes);
    }

    private static void putInt(MessageDigest digest, int value) {
        // ByteBuffer writes big-endian by default, so the digest bytes are the same on every
        // platform.
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
    }

    private static void putLong(MessageDigest digest, long value) {
        digest.update(ByteBuffer.allocate(Long.BYTES).putLong(value).array());
    }
}
