/*
 * Keeps one CURRENT compact V5 plan file per world key and, beside it, an optional palette
 * migration marker, each written once and never overwritten. publish derives the key from the
 * plan, encodes and verifies it, then hands the bytes to publishNoReplace, which writes a forced
 * temporary file, hard-links it into place and compares any existing target; the stored plan is
 * then reopened. openCurrent and the marker check read through readBounded, which refuses links,
 * empty files and oversized files. Key and binding digests are built from length-prefixed or
 * fixed-width put calls in a fixed field order.
 */
package com.ixnovik.cities.city.terrace.execution.persistence;

import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlanV5;
import com.ixnovik.cities.city.terrace.runtime.publication.TerracedWorldPinIdentity;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Optional;

/**
 * Append-only storage of the CURRENT compact V5 execution plan per world key.
 *
 * <p>A plan lives at {@code base/b7_cities/terraced_execution_plans/v5/{world-key-path-digest}/CURRENT.dtcplan5}.
 * The world key (seed, dimension, height range, city and world identity root) appears in the path only as a
 * digest. Publication writes a same-directory temporary file, forces it, and links it to the target with
 * no-replace hard-link semantics; an existing target is accepted only when byte-identical. Opening accepts only
 * bytes that decode to the key's plan and re-encode to exactly the same bytes. Beside the plan a reviewed
 * palette migration may leave one no-replace reservation marker.</p>
 */
public final class AtomicTerracedCityExecutionPlanV5Storage {
    /**
     * Also the first line of each migration marker, so a marker written under another schema
     * string never matches.
     */
    public static final String STORAGE_SCHEMA = "dtc-cities:terraced-city-execution-plan-storage:v5";
    /**
     * 64 MiB cap on a plan file, enforced by readBounded, verify and StoredPlan alike.
     */
    public static final int MAX_ARTIFACT_BYTES = 64 * 1024 * 1024;
    private static final String CURRENT_FILE = "CURRENT.dtcplan5";
    private static final String MIGRATION_FILE = "PALETTE-MIGRATION.reservation";
    /**
     * Cap when reading a marker back; a marker of the schema, a label and six 64-character digests
     * with newlines is about 458 bytes.
     */
    private static final int MAX_MARKER_BYTES = 4096;

    private final Path storageRoot;
    private final Path planRoot;
    /**
     * Called after each publication to fsync the target directory; the package-private constructor
     * lets another implementation be supplied.
     */
    private final DirectoryForcer directoryForcer;

    public AtomicTerracedCityExecutionPlanV5Storage(Path storageRoot) {
        this(storageRoot, AtomicTerracedCityExecutionPlanV5Storage::forceDirectoryDefault);
    }

    AtomicTerracedCityExecutionPlanV5Storage(Path storageRoot, DirectoryForcer directoryForcer) {
        this.storageRoot = Objects.requireNonNull(storageRoot, "storage root").toAbsolutePath().normalize();
        this.planRoot = this.storageRoot.resolve("b7_cities").resolve("terraced_execution_plans").resolve("v5");
        this.directoryForcer = Objects.requireNonNull(directoryForcer, "directory forcer");
    }

    public String schema() {
        return STORAGE_SCHEMA;
    }

    /**
     * Always false, matching the refusal of runtime-authorizing plans in publish and StoredPlan.
     */
    public boolean runtimeEligible() {
        return false;
    }

    public boolean authorizesMaterialization() {
        return false;
    }

    public Path pathFor(WorldKey key) {
        // The digest is hex, so one directory level is added; the startsWith check after normalize
        // still rejects any result outside planRoot.
        Path result = planRoot.resolve(Objects.requireNonNull(key, "world key").pathDigest())
                .resolve(CURRENT_FILE).normalize();
        if (!result.startsWith(planRoot)) {
            throw new PlanStorageException("V5 plan target escapes storage root");
        }
        return result;
    }

    /** Empty when no CURRENT plan exists for the key; a file that is not the key's canonical plan throws. */
    public Optional<StoredPlan> openCurrent(WorldKey key) {
        Path target = pathFor(key);
        try {
            // A missing file maps to empty; an existing file must pass verify against this key or
            // the call throws.
            return readBounded(target, MAX_ARTIFACT_BYTES).map(bytes -> verify(target, key, bytes));
        } catch (IOException | RuntimeException failure) {
            // PlanStorageException passes through; other IO and runtime failures are wrapped with
            // the target path.
            throw failure instanceof PlanStorageException storage ? storage
                    : new PlanStorageException("Could not open V5 CURRENT plan " + target, failure);
        }
    }

    public StoredPlan publish(TerracedCityExecutionPlanV5 plan) {
        Objects.requireNonNull(plan, "V5 execution plan");
        // Checked before encoding, so a plan that authorizes runtime use never reaches disk.
        if (plan.runtimeEligible() || plan.authorizesMaterialization()) {
            throw new PlanStorageException("A runtime-authorizing plan cannot enter V5 storage");
        }
        WorldKey key = WorldKey.from(plan.identity());
        byte[] canonical = TerracedCityExecutionPlanV5CompactCodec.encode(plan);
        Path target = pathFor(key);
        // Verifying the freshly encoded bytes confirms they decode to the same key and re-encode
        // identically, so only canonical bytes are written.
        verify(target, key, canonical);
        publishNoReplace(target, canonical, "V5 CURRENT plan");
        // The result comes from rereading the file, so the caller receives what storage now holds.
        return openCurrent(key).orElseThrow(() -> new PlanStorageException("Published V5 plan disappeared"));
    }

    /**
     * Reserves the migration of a reviewed legacy plan: one marker beside the persisted plan names the current key,
     * the persisted V7 binding, the certification and its semantic capability. A second, different migration of the
     * same persisted plan is refused; the same one is accepted again.
     */
    public ReviewedPaletteMigrationReservation reserveReviewedPaletteMigration(
            ReviewedLegacyPalettePlan plan, String persistedV7BindingRootSha256,
            String certificationRootSha256, String semanticCapabilityRootSha256) {
        Objects.requireNonNull(plan, "reviewed legacy V5 plan");
        // Refused when CURRENT is missing or no longer equals the reviewed StoredPlan, so the
        // marker always describes the plan that was reviewed.
        StoredPlan current = openCurrent(plan.persistedWorldKey()).orElseThrow(
                () -> new PlanStorageException("Reviewed palette migration has no persisted V5 plan"));
        if (!current.equals(plan.storedPlan())) {
            throw new PlanStorageException("Persisted V5 plan changed before the palette migration reservation");
        }
        // One value per line: schema, label, current and persisted key digests, the stored binding
        // root and the three supplied roots; sha256Text throws unless each supplied root is 64
        // lowercase hex characters.
        String text = String.join("\n", STORAGE_SCHEMA, "palette-migration",
                plan.currentWorldKey().pathDigest(), plan.persistedWorldKey().pathDigest(),
                plan.storedPlan().binding().canonicalRootSha256(),
                sha256Text(persistedV7BindingRootSha256), sha256Text(certificationRootSha256),
                sha256Text(semanticCapabilityRootSha256));
        byte[] marker = text.getBytes(StandardCharsets.UTF_8);
        Path path = markerPath(plan);
        // No-replace publication accepts the same marker text again, while a marker differing in
        // any line for this plan throws.
        publishNoReplace(path, marker, "palette migration reservation");
        // The reservation carries the marker path and the hex SHA-256 of its bytes, which the
        // marker check later compares.
        return new ReviewedPaletteMigrationReservation(path, hex(sha256().digest(marker)));
    }

    public void requireReviewedPaletteMigrationMarker(
            ReviewedLegacyPalettePlan plan, ReviewedPaletteMigrationReservation reservation) {
        Objects.requireNonNull(reservation, "palette migration reservation");
        Path path = markerPath(Objects.requireNonNull(plan, "reviewed legacy V5 plan"));
        try {
            byte[] marker = readBounded(path, MAX_MARKER_BYTES).orElseThrow(
                    () -> new PlanStorageException("Palette migration reservation marker is missing"));
            // Both path and digest must match, so a rewritten marker or a reservation issued for
            // another plan fails.
            if (!path.equals(reservation.markerPath())
                    || !hex(sha256().digest(marker)).equals(reservation.markerRootSha256())) {
                throw new PlanStorageException("Palette migration reservation marker differs");
            }
        } catch (IOException failure) {
            throw new PlanStorageException("Could not read palette migration reservation " + path, failure);
        }
    }

    private Path markerPath(ReviewedLegacyPalettePlan plan) {
        // The marker shares the digest directory of the persisted plan's CURRENT file, so each
        // persisted plan has at most one marker.
        return pathFor(plan.persistedWorldKey()).resolveSibling(MIGRATION_FILE);
    }

    private static StoredPlan verify(Path target, WorldKey key, byte[] bytes) {
        // Bounds are checked here too because publish passes freshly encoded bytes that never went
        // through readBounded.
        if (bytes.length < 1 || bytes.length > MAX_ARTIFACT_BYTES) {
            throw new PlanStorageException("V5 plan byte count is outside storage bounds");
        }
        TerracedCityExecutionPlanV5CompactCodec.CompactPlan compact = TerracedCityExecutionPlanV5CompactCodec.open(bytes);
        // Full decoding rebuilds the identity for the key check and the plan for re-encoding
        // below.
        TerracedCityExecutionPlanV5 decoded = compact.decodeFully();
        if (!key.equals(WorldKey.from(decoded.identity()))) {
            throw new PlanStorageException("V5 plan belongs to another world key");
        }
        // A file that decodes correctly but with a different byte layout fails here, so only the
        // canonical encoding is accepted.
        if (!Arrays.equals(bytes, TerracedCityExecutionPlanV5CompactCodec.encode(decoded))) {
            throw new PlanStorageException("V5 plan bytes are not a canonical re-encoding");
        }
        return new StoredPlan(target, compact, WorldBinding.from(decoded), bytes.length);
    }

    /** Empty for a missing file; a link, a non-regular file, an empty file or one over the bound throws. */
    private static Optional<byte[]> readBounded(Path path, int maximumBytes) throws IOException {
        // With NOFOLLOW_LINKS a dangling symbolic link counts as existing, so it reaches the
        // regular-file check and throws rather than reading as absent.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return Optional.empty();
        }
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.size(path) < 1
                || Files.size(path) > maximumBytes) {
            throw new PlanStorageException("Not a bounded no-follow regular file: " + path);
        }
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            // Sized from the open channel and filled in a loop, since one read may return fewer
            // bytes than requested.
            ByteBuffer buffer = ByteBuffer.allocate(Math.toIntExact(channel.size()));
            while (buffer.hasRemaining()) {
                if (channel.read(buffer) < 0) {
                    throw new PlanStorageException("File ended before its declared size: " + path);
                }
            }
            // A size differing after the read means the file grew or shrank while it was being
            // read.
            if (channel.size() != buffer.capacity()) {
                throw new PlanStorageException("File size changed during bounded read: " + path);
            }
            return Optional.of(buffer.array());
        }
    }

    /** Writes, forces and hard-links a temporary file; an existing target must hold the same bytes. */
    private void publishNoReplace(Path target, byte[] bytes, String what) {
        Path temporary = null;
        try {
            Files.createDirectories(target.getParent());
            // An existing target skips writing and goes straight to the byte comparison.
            Optional<byte[]> existing = readBounded(target, MAX_ARTIFACT_BYTES);
            if (existing.isEmpty()) {
                // Created beside the target so the hard link below stays within one directory and
                // filesystem.
                temporary = Files.createTempFile(target.getParent(), "." + target.getFileName() + ".pending-", ".tmp");
                try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE,
                        StandardOpenOption.TRUNCATE_EXISTING, LinkOption.NOFOLLOW_LINKS)) {
                    ByteBuffer source = ByteBuffer.wrap(bytes);
                    while (source.hasRemaining()) {
                        channel.write(source);
                    }
                    // Forced before linking, so the target name only ever points at bytes already
                    // on disk.
                    channel.force(true);
                }
                try {
                    // createLink never replaces an existing name; when another writer linked
                    // first, the reread below returns its bytes.
                    Files.createLink(target, temporary);
                } catch (FileAlreadyExistsException raced) {
                    // Another writer won; its bytes are compared below.
                }
                existing = readBounded(target, MAX_ARTIFACT_BYTES);
            }
            // Equal bytes make a repeated publish a no-op; any other content at the target throws.
            if (!Arrays.equals(bytes, existing.orElseThrow())) {
                throw new PlanStorageException("Append-only " + what + " already holds different bytes: " + target);
            }
            if (temporary != null) {
                Files.deleteIfExists(temporary);
                // Cleared so the failure handler does not try to delete it again if the directory
                // force below throws.
                temporary = null;
            }
            try {
                // Forcing the directory makes the new link entry durable, not just the file
                // contents.
                directoryForcer.force(target.getParent());
            } catch (AccessDeniedException | UnsupportedOperationException unsupported) {
                // Directory fsync is not offered by every platform.
            }
        } catch (IOException | RuntimeException failure) {
            // The temporary name is removed on failure; a delete error is attached as suppressed
            // so the original cause stays primary.
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException cleanup) {
                    failure.addSuppressed(cleanup);
                }
            }
            throw failure instanceof PlanStorageException storage ? storage
                    : new PlanStorageException("Could not publish " + what + " " + target, failure);
        }
    }

    static void forceDirectoryDefault(Path directory) throws IOException {
        // Opens the directory itself for reading so force can flush its entries; publishNoReplace
        // ignores AccessDeniedException and UnsupportedOperationException from here.
        try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            channel.force(true);
        }
    }

    private static String sha256Text(String value) {
        // A 64-character lowercase hex string passes; uppercase hex, a 40-character value or null
        // throws IllegalArgumentException.
        if (value == null || !value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Expected a lowercase SHA-256 root");
        }
        return value;
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", impossible);
        }
    }

    private static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    /** Each value is length-prefixed (strings) or fixed width (numbers), so field sequences never collide. */
    private static void put(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The 4-byte length comes first, so the fields a then bc and ab then c feed different
        // bytes into the digest.
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
        digest.update(bytes);
    }

    /**
     * int arguments such as minimumY widen to this overload and are hashed as 8 bytes.
     */
    private static void put(MessageDigest digest, long value) {
        digest.update(ByteBuffer.allocate(Long.BYTES).putLong(value).array());
    }

    @FunctionalInterface
    interface DirectoryForcer {
        void force(Path directory) throws IOException;
    }

    /** The world a V5 plan is filed under: seed, dimension, height range, city and world identity root. */
    public record WorldKey(long worldSeed, String dimensionId, int minimumY, int maximumYExclusive,
            String cityId, String worldIdentityRootSha256) {
        public WorldKey {
            Objects.requireNonNull(dimensionId, "dimension");
            Objects.requireNonNull(cityId, "city");
            // Called only for its check, so a malformed world identity root throws here.
            sha256Text(worldIdentityRootSha256);
            // An empty range such as minimumY 64 with maximumYExclusive 64 is rejected, as is an
            // inverted one.
            if (minimumY >= maximumYExclusive) {
                throw new IllegalArgumentException("World key vertical bounds are inverted or empty");
            }
        }

        public static WorldKey from(TerracedCityExecutionPlanV5.ExecutionIdentity identity) {
            return new WorldKey(identity.worldSeed(), identity.dimensionId(), identity.minimumY(),
                    identity.maximumYExclusive(), identity.cityId(), identity.worldIdentityRootSha256());
        }

        /**
         * The city id is taken separately, since the pin identity supplies world fields only.
         */
        public static WorldKey from(TerracedWorldPinIdentity pin, String cityId) {
            return new WorldKey(pin.worldSeed(), pin.dimensionId(), pin.minimumY(), pin.maximumYExclusive(),
                    cityId, pin.canonicalRootSha256());
        }

        /**
         * Hashes a fixed label then every key field in declaration order; changing the label, the
         * order or any field moves the plan to another directory.
         */
        public String pathDigest() {
            MessageDigest digest = sha256();
            put(digest, "dtc-cities:terraced-plan-world-key-path:v5");
            put(digest, worldSeed);
            put(digest, dimensionId);
            put(digest, minimumY);
            put(digest, maximumYExclusive);
            put(digest, cityId);
            put(digest, worldIdentityRootSha256);
            return hex(digest.digest());
        }
    }

    /** What a stored V5 plan binds: its world key, plan root, catalog, native assets and palette. */
    public record WorldBinding(WorldKey worldKey, String executionPlanRootSha256, String catalogId,
            long catalogGeneration, String catalogRootSha256, String nativeAssetContractId,
            String nativeAssetRootSha256, String terraceMaterialPaletteRootSha256) {
        public static WorldBinding from(TerracedCityExecutionPlanV5 plan) {
            TerracedCityExecutionPlanV5.ExecutionIdentity identity = plan.identity();
            return new WorldBinding(WorldKey.from(identity), plan.canonicalRootSha256(),
                    identity.catalog().catalogId(), identity.catalog().generation(),
                    identity.catalog().rootSha256(), identity.nativeAssets().contractId(),
                    identity.nativeAssets().rootSha256(), identity.terraceMaterialPaletteRootSha256());
        }

        /**
         * The key enters through its path digest, the catalog generation as 8 bytes and the
         * remaining values as length-prefixed strings.
         */
        public String canonicalRootSha256() {
            MessageDigest digest = sha256();
            put(digest, "dtc-cities:terraced-plan-world-binding:v5");
            put(digest, worldKey.pathDigest());
            put(digest, executionPlanRootSha256);
            put(digest, catalogId);
            put(digest, catalogGeneration);
            put(digest, catalogRootSha256);
            put(digest, nativeAssetContractId);
            put(digest, nativeAssetRootSha256);
            put(digest, terraceMaterialPaletteRootSha256);
            return hex(digest.digest());
        }
    }

    public record StoredPlan(Path path, TerracedCityExecutionPlanV5CompactCodec.CompactPlan compactPlan,
            WorldBinding binding, int artifactBytes) {
        /**
         * artifactBytes must lie in the same 1-byte to 64 MiB bound as the file, and a compact
         * plan claiming runtime eligibility is refused.
         */
        public StoredPlan {
            Objects.requireNonNull(path, "stored path");
            Objects.requireNonNull(compactPlan, "compact plan");
            Objects.requireNonNull(binding, "world binding");
            if (artifactBytes < 1 || artifactBytes > MAX_ARTIFACT_BYTES) {
                throw new IllegalArgumentException("Stored artifact byte count is outside bounds");
            }
            if (compactPlan.runtimeEligible() || compactPlan.authorizesMaterialization()) {
                throw new IllegalArgumentException("Stored compact plan unexpectedly authorizes runtime materialization");
            }
        }

        public boolean runtimeEligible() {
            return false;
        }

        public boolean authorizesMaterialization() {
            return false;
        }
    }

    /**
     * A persisted plan made under a legacy palette, reviewed for reuse under the current world identity. Both keys
     * name the same world, height range and city; only the world identity root may differ.
     */
    public record ReviewedLegacyPalettePlan(WorldKey currentWorldKey, TerracedWorldPinIdentity currentWorldIdentity,
            TerracedWorldPinIdentity persistedWorldIdentity, StoredPlan storedPlan) {
        public ReviewedLegacyPalettePlan {
            // The current key must come from the current identity, the persisted key from the
            // persisted identity, and the persisted key must equal the current key with only its
            // world identity root swapped.
            WorldKey persisted = Objects.requireNonNull(storedPlan, "stored V5 plan").binding().worldKey();
            if (!currentWorldKey.equals(WorldKey.from(currentWorldIdentity, currentWorldKey.cityId()))
                    || !persisted.equals(WorldKey.from(persistedWorldIdentity, persisted.cityId()))
                    || !persisted.equals(new WorldKey(currentWorldKey.worldSeed(), currentWorldKey.dimensionId(),
                            currentWorldKey.minimumY(), currentWorldKey.maximumYExclusive(),
                            currentWorldKey.cityId(), persisted.worldIdentityRootSha256()))) {
                throw new IllegalArgumentException("Reviewed legacy V5 plan keys name different worlds or cities");
            }
        }

        /**
         * Taken from the stored plan's binding, which is the key that plan was verified against
         * when opened.
         */
        public WorldKey persistedWorldKey() {
            return storedPlan.binding().worldKey();
        }
    }

    /**
     * Returned by reserveReviewedPaletteMigration and required unchanged by
     * requireReviewedPaletteMigrationMarker.
     */
    public record ReviewedPaletteMigrationReservation(Path markerPath, String markerRootSha256) {
    }

    /**
     * Storage failures reach callers as this type; the catch blocks above pass it through instead
     * of wrapping it again.
     */
    public static final class PlanStorageException extends IllegalStateException {
        public PlanStorageException(String message) {
            super(message);
        }

        public PlanStorageException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
