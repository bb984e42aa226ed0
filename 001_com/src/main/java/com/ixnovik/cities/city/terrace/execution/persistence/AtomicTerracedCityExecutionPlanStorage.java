/*
 * Stores compact terraced execution plans as append-only files and returns one only after proving
 * its bytes are the exact canonical encoding for the expected identity. pathFor derives each
 * target from digests of the catalog pin and the city ID. publish encodes the plan, takes a
 * reference-counted in-process lock from the static PROCESS_LOCKS map and then an OS file lock,
 * and hands over to publishLocked. publishLocked checks for an existing target, writes and forces
 * a temporary file, reads it back, links it into place through the NoReplacePublisher, and reads
 * the result again. readVerified and verifyDirectoryChain run between these steps to detect a file
 * or directory that was swapped in the meantime.
 */
package com.ixnovik.cities.city.terrace.execution.persistence;

import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import static java.nio.file.LinkOption.NOFOLLOW_LINKS;

/**
 * Append-only detached storage for compact terraced execution plans.
 *
 * <p>{@code .dtcplan4} files live under
 * {@code base/b7_cities/terraced_execution_plans/v1/{catalog-root-sha-256}/generation-{generation}/
 * {pin-domain-separated-SHA-256}/{city-domain-separated-SHA-256}.dtcplan4}. Links and other special entries are
 * rejected for every directory from the filesystem root down to the target directory, for the publisher lock, and for
 * the artifact. The writer verifies the directory chain after use, then forces every directory entry made durable by
 * this operation and reports the platform fsync capability without hiding a synchronization failure. Catalog and city
 * IDs appear in paths only as digests. Publication writes a same-directory temporary file, performs a bounded
 * canonical read-back, publishes when the filesystem provides atomic no-replace hard-link semantics, and verifies the
 * target's exact contents. It performs no copy/move fallback. Existing targets are never overwritten; only byte-
 * identical canonical files are accepted.</p>
 */
public final class AtomicTerracedCityExecutionPlanStorage {
    /**
     * Returned by schema() as the fixed label of this storage layout.
     */
    public static final String STORAGE_SCHEMA = "dtc-cities:terraced-city-execution-plan-storage:v1";
    /**
     * 64 MiB, i.e. 67,108,864 bytes, bounds every artifact read or written; it also keeps sizes
     * within int range, so Math.toIntExact in readVerified cannot overflow.
     */
    public static final int MAX_ARTIFACT_BYTES = 64 * 1024 * 1024;

    /**
     * Hashed first into the catalog pin digest; the trailing NUL ends the domain text before the
     * length-prefixed fields that follow.
     */
    private static final byte[] CATALOG_PIN_PATH_DOMAIN =
            "dtc-cities:terraced-plan-catalog-pin-path:v1\0".getBytes(StandardCharsets.UTF_8);
    /**
     * A separate domain for city digests, so a city digest and a catalog pin digest never hash the
     * same input, even when their field bytes coincide.
     */
    private static final byte[] CITY_PATH_DOMAIN =
            "dtc-cities:terraced-plan-city-path:v1\0".getBytes(StandardCharsets.UTF_8);
    /**
     * Only lowercase letters, digits and _ . / - may follow the prefix: "b7_cities:old_town/1"
     * matches, "b7_cities:Old" does not. The ID is only hashed, so a slash never becomes a path
     * separator.
     */
    private static final Pattern DTC_CITY_ID = Pattern.compile("b7_cities:[a-z0-9_./-]+");
    /**
     * Cap on the UTF-8 length of a city ID; because the pattern admits only ASCII, this equals
     * 1024 characters.
     */
    private static final int MAX_ID_BYTES = 1024;
    private static final String EXTENSION = ".dtcplan4";
    /**
     * Static, so every instance in the JVM shares it, keyed by lock-file path. A second thread of
     * the same JVM calling FileChannel.lock on a file already locked by the JVM gets
     * OverlappingFileLockException instead of waiting, so threads first queue on the ReentrantLock
     * held here.
     */
    private static final ConcurrentHashMap<Path, LockReference> PROCESS_LOCKS = new ConcurrentHashMap<>();

    private final Path storageRoot;
    /**
     * storageRoot/b7_cities/terraced_execution_plans/v1; pathFor rejects any target that does not
     * lie under it.
     */
    private final Path planRoot;
    /**
     * Performs the final link step. The public constructor uses Files.createLink, which throws
     * FileAlreadyExistsException instead of replacing an existing target.
     */
    private final NoReplacePublisher noReplacePublisher;
    /**
     * Flushes directory entries after publication; its failures are sorted in
     * forcePublicationDirectories.
     */
    private final DirectoryForcer directoryForcer;

    /**
     * Wires hard-link publication and the FileChannel-based directory forcer into the
     * package-private constructor.
     */
    public AtomicTerracedCityExecutionPlanStorage(Path storageRoot) {
        // The lambda maps (target, completeTemporary) onto Files.createLink(link, existing), so
        // the new name is the target and the temporary file is the existing file.
        this(storageRoot, (target, completeTemporary) -> Files.createLink(target, completeTemporary),
                AtomicTerracedCityExecutionPlanStorage::forceDirectoryDefault);
    }

    /**
     * Package-private, so code in the same package can supply another publisher or directory
     * forcer.
     */
    AtomicTerracedCityExecutionPlanStorage(
            Path storageRoot, NoReplacePublisher noReplacePublisher, DirectoryForcer directoryForcer
    ) {
        // Normalizing removes . and .. segments, so the later startsWith checks compare real path
        // segments.
        this.storageRoot = Objects.requireNonNull(storageRoot, "storage root").toAbsolutePath().normalize();
        // The chain walk in requireSafeDirectoryChain starts from the filesystem root, so the root
        // must be present.
        if (this.storageRoot.getRoot() == null) {
            throw new IllegalArgumentException("Terraced plan storage root is not absolute");
        }
        this.planRoot = this.storageRoot
                .resolve("b7_cities")
                .resolve("terraced_execution_plans")
                .resolve("v1")
                .toAbsolutePath()
                .normalize();
        // Resolving fixed literal segments cannot climb out of the root; the check still enforces
        // the containment rule that pathFor relies on.
        if (!planRoot.startsWith(this.storageRoot)) {
            throw new IllegalArgumentException("Terraced plan root escapes storage root");
        }
        this.noReplacePublisher = Objects.requireNonNull(noReplacePublisher, "no-replace publisher");
        this.directoryForcer = Objects.requireNonNull(directoryForcer, "directory forcer");
    }

    public String schema() {
        return STORAGE_SCHEMA;
    }

    /**
     * Fixed false; publish rejects any plan that reports itself runtime-eligible or authorizing.
     */
    public boolean runtimeEligible() {
        return false;
    }

    public boolean authorizesMaterialization() {
        return false;
    }

    /**
     * Computing catalogPinPathDigest first parses rootSha256 as hex, so a value with non-hex
     * characters throws there before it is used as a path segment. An example result is
     * planRoot/<rootSha256>/generation-7/<64 hex>/<64 hex>.dtcplan4.
     */
    public Path pathFor(TerracedCityExecutionPlan.ExecutionIdentity identity) {
        Objects.requireNonNull(identity, "execution identity");
        TerracedCityExecutionPlan.CatalogBinding catalog = identity.catalog();
        String catalogPinDigest = catalogPinPathDigest(catalog);
        String cityDigest = cityPathDigest(identity.cityId());
        Path result = planRoot
                .resolve(catalog.rootSha256())
                .resolve("generation-" + catalog.generation())
                .resolve(catalogPinDigest)
                .resolve(cityDigest + EXTENSION)
                .toAbsolutePath()
                .normalize();
        // Rejects any result that leaves planRoot or whose last segment is not exactly the city
        // digest plus the extension, for example when the generation text adds or climbs segments.
        if (!result.startsWith(planRoot) || !Objects.equals(result.getFileName().toString(), cityDigest + EXTENSION)) {
            throw new IllegalArgumentException("Terraced plan target escapes storage root");
        }
        return result;
    }

    /**
     * Returns empty when the target or any parent directory is missing. A file that is present but
     * invalid throws. Because nothing is written, no directory sync is performed. storageFailure
     * passes an existing PlanStorageException through unchanged and wraps any other failure with
     * the target path.
     */
    public Optional<StoredPlan> open(TerracedCityExecutionPlan.ExecutionIdentity expectedIdentity) {
        Objects.requireNonNull(expectedIdentity, "expected execution identity");
        Path target = pathFor(expectedIdentity);
        try {
            Optional<VerifiedArtifact> verified = readVerified(target, expectedIdentity);
            return verified.map(value -> stored(
                    target,
                    value,
                    PublicationStatus.OPENED_EXISTING,
                    DirectorySyncResult.notRequired("read-only open")
            ));
        } catch (IOException | RuntimeException failure) {
            throw storageFailure("Could not open exact terraced execution plan " + target, failure);
        }
    }

    public StoredPlan publish(TerracedCityExecutionPlan plan) {
        Objects.requireNonNull(plan, "terraced execution plan");
        // Checked before any encoding or filesystem work, so a plan that authorizes runtime use
        // never reaches the disk.
        if (plan.runtimeEligible() || plan.authorizesMaterialization()) {
            throw new PlanStorageException("A runtime-authorizing plan cannot enter detached DTCPLAN4 storage");
        }
        // Verifies the encoder's own output the same way a reader would (decode, compare identity,
        // re-encode, compare bytes). A plan whose encoding does not round-trip therefore fails
        // before any directory is created.
        byte[] canonical = TerracedCityExecutionPlanCompactCodec.encode(plan);
        verifyCanonicalBytes(canonical, plan.identity());
        Path target = pathFor(plan.identity());
        // One lock file per pin directory, so it serializes publishers of every city that shares
        // that directory.
        Path lockPath = target.getParent().resolve(".publish.lock").toAbsolutePath().normalize();
        // The reference is taken before waiting on the lock, so releaseProcessLock cannot drop the
        // map entry while a thread waits on it.
        LockReference processLock = retainProcessLock(lockPath);
        processLock.lock.lock();
        try {
            return publishLocked(target, lockPath, plan.identity(), canonical);
        } finally {
            processLock.lock.unlock();
            releaseProcessLock(lockPath, processLock);
        }
    }

    private StoredPlan publishLocked(
            Path target,
            Path lockPath,
            TerracedCityExecutionPlan.ExecutionIdentity identity,
            byte[] canonical
    ) {
        // Non-null means a pending temporary file exists that the outer catch must delete; it is
        // set back to null right after each successful deletion.
        Path temporary = null;
        try {
            // With createMissing set, the walk creates missing levels one at a time and stamps
            // each one so later verifications can detect replacement.
            DirectoryChain parentChain = requireSafeDirectoryChain(target.getParent(), true);
            if (!parentChain.complete()) {
                throw new PlanStorageException("Terraced plan directory chain could not be created");
            }
            // CREATE without TRUNCATE_EXISTING leaves an existing lock file's content intact, so
            // requireEmptyRegularLockFile can reject a non-empty one. The exclusive FileLock is
            // held until the whole publication has finished.
            try (
                    FileChannel lockChannel = FileChannel.open(
                            lockPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE, NOFOLLOW_LINKS);
                    FileLock ignored = lockChannel.lock()
            ) {
                // Runs after the lock is acquired, because waiting for the lock leaves time for
                // the lock file or the directories to be replaced.
                requireEmptyRegularLockFile(lockPath);
                verifyDirectoryChain(parentChain);
                // An existing target is never overwritten. Identical canonical bytes return
                // EXISTING_IDENTICAL, and the directories are still forced because this call may
                // have created some. Different bytes throw.
                Optional<VerifiedArtifact> existing = readVerified(target, identity);
                if (existing.isPresent()) {
                    VerifiedArtifact exactExisting = existing.orElseThrow();
                    requireIdenticalBytes(target, canonical, exactExisting);
                    return stored(
                            target,
                            exactExisting,
                            PublicationStatus.EXISTING_IDENTICAL,
                            forcePublicationDirectories(parentChain, target.getParent())
                    );
                }
                // The temporary file sits in the target's own directory, so the later hard link
                // stays on one filesystem. Its name has the form
                // ".<digest>.dtcplan4.pending-<random>.tmp".
                temporary = Files.createTempFile(target.getParent(), "." + target.getFileName() + ".pending-", ".tmp");
                // A new temporary file is empty, so allowEmpty is true here, unlike the strict
                // check used for artifacts.
                requireRegularFile(temporary, MAX_ARTIFACT_BYTES, true);
                verifyDirectoryChain(parentChain);
                try (FileChannel channel = FileChannel.open(
                        temporary, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING, NOFOLLOW_LINKS)) {
                    ByteBuffer source = ByteBuffer.wrap(canonical);
                    // A single write may store fewer bytes than remain, so the loop repeats until
                    // the buffer is drained.
                    while (source.hasRemaining()) {
                        channel.write(source);
                    }
                    channel.truncate(canonical.length);
                    // Flushes content and metadata before the link, so the published name never
                    // points at unflushed bytes.
                    channel.force(true);
                }
                // Reads back through the same verifier readers use, proving that what reached the
                // disk decodes to the expected identity.
                VerifiedArtifact temporaryVerified = readVerified(temporary, identity).orElseThrow(() ->
                        new PlanStorageException("DTCPLAN4 temporary file disappeared before publication"));
                if (!Arrays.equals(canonical, temporaryVerified.bytes())) {
                    throw new PlanStorageException("DTCPLAN4 temporary bounded read-back differs from canonical bytes");
                }
                verifyDirectoryChain(parentChain);
                // Checks again for a target that appeared since the first check, for instance from
                // a writer that did not take this lock. An identical winner is accepted and the
                // temporary file discarded.
                Optional<VerifiedArtifact> raced = readVerified(target, identity);
                if (raced.isPresent()) {
                    VerifiedArtifact winner = raced.orElseThrow();
                    requireIdenticalBytes(target, canonical, winner);
                    deletePendingOrThrow(temporary, target);
                    temporary = null;
                    return stored(
                            target,
                            winner,
                            PublicationStatus.EXISTING_IDENTICAL,
                            forcePublicationDirectories(parentChain, target.getParent())
                    );
                }
                try {
                    noReplacePublisher.publish(target, temporary);
                } catch (FileAlreadyExistsException lostRace) {
                    VerifiedArtifact winner = readVerified(target, identity).orElseThrow(() ->
                            new PlanStorageException("DTCPLAN4 target appeared but is not a valid exact artifact", lostRace));
                    requireIdenticalBytes(target, canonical, winner);
                    deletePendingOrThrow(temporary, target);
                    temporary = null;
                    return stored(
                            target,
                            winner,
                            PublicationStatus.EXISTING_IDENTICAL,
                            forcePublicationDirectories(parentChain, target.getParent())
                    );
                } catch (UnsupportedOperationException unsupported) {
                    Optional<VerifiedArtifact> winner = readVerified(target, identity);
                    if (winner.isPresent() && Arrays.equals(canonical, winner.orElseThrow().bytes())) {
                        VerifiedArtifact exactWinner = winner.orElseThrow();
                        deletePendingOrThrow(temporary, target);
                        temporary = null;
                        return stored(
                                target,
                                exactWinner,
                                PublicationStatus.EXISTING_IDENTICAL,
                                forcePublicationDirectories(parentChain, target.getParent())
                        );
                    }
                    throw new PlanStorageException("Filesystem does not support required atomic no-replace hard-link "
                            + "DTCPLAN4 publication; no copy or move fallback was attempted", unsupported);
                } catch (IOException publicationFailure) {
                    Optional<VerifiedArtifact> winner = readVerified(target, identity);
                    if (winner.isPresent() && Arrays.equals(canonical, winner.orElseThrow().bytes())) {
                        VerifiedArtifact exactWinner = winner.orElseThrow();
                        deletePendingOrThrow(temporary, target);
                        temporary = null;
                        return stored(
                                target,
                                exactWinner,
                                PublicationStatus.EXISTING_IDENTICAL,
                                forcePublicationDirectories(parentChain, target.getParent())
                        );
                    }
                    throw new PlanStorageException("Atomic no-replace hard-link DTCPLAN4 publication failed; no copy "
                            + "or move fallback was attempted", publicationFailure);
                }
                // After linking, isSameFile confirms that the target name resolves to the verified
                // temporary inode rather than to a file placed there in between.
                VerifiedArtifact linkedReadBack = readVerified(target, identity).orElseThrow(() ->
                        new PlanStorageException("Hard-linked DTCPLAN4 disappeared before linked read-back"));
                if (!Arrays.equals(canonical, linkedReadBack.bytes()) || !Files.isSameFile(target, temporary)) {
                    throw new PlanStorageException("DTCPLAN4 target is not the exact verified temporary inode");
                }
                // Removing the temporary name leaves the target as the only name of the inode.
                deletePendingOrThrow(temporary, target);
                temporary = null;
                verifyDirectoryChain(parentChain);
                // Forced before the final read-back, so the reported sync result covers the state
                // that was verified last.
                DirectorySyncResult directorySync = forcePublicationDirectories(parentChain, target.getParent());
                VerifiedArtifact finalReadBack = readVerified(target, identity).orElseThrow(() ->
                        new PlanStorageException("Published DTCPLAN4 disappeared during final bounded read-back"));
                if (!Arrays.equals(canonical, finalReadBack.bytes())) {
                    throw new PlanStorageException("Published DTCPLAN4 differs during final bounded read-back");
                }
                return stored(target, finalReadBack, PublicationStatus.PUBLISHED, directorySync);
            }
        } catch (IOException | RuntimeException failure) {
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException cleanupFailure) {
                    failure.addSuppressed(cleanupFailure);
                }
            }
            throw storageFailure("Could not append-only publish terraced execution plan " + target, failure);
        }
    }

    /**
     * The append-only rule: any byte difference from the existing target is an error, never a
     * replacement.
     */
    private static void requireIdenticalBytes(Path target, byte[] canonical, VerifiedArtifact existing) {
        if (!Arrays.equals(canonical, existing.bytes())) {
            throw new PlanStorageException("Append-only DTCPLAN4 target already contains different canonical bytes: "
                    + target);
        }
    }

    /**
     * Returns empty only when a parent directory or the file itself is missing. Anything present
     * must be a regular, non-link file of 1 to MAX_ARTIFACT_BYTES bytes whose content passes
     * verifyCanonicalBytes.
     */
    private Optional<VerifiedArtifact> readVerified(
            Path path, TerracedCityExecutionPlan.ExecutionIdentity expectedIdentity
    ) throws IOException {
        DirectoryChain parent = requireSafeDirectoryChain(path.getParent(), false);
        if (!parent.complete()) {
            return Optional.empty();
        }
        BasicFileAttributes before;
        try {
            before = Files.readAttributes(path, BasicFileAttributes.class, NOFOLLOW_LINKS);
        } catch (NoSuchFileException missing) {
            return Optional.empty();
        }
        requireRegularAttributes(path, before, MAX_ARTIFACT_BYTES, false);
        // Safe because requireRegularAttributes has already capped the size at MAX_ARTIFACT_BYTES.
        int length = Math.toIntExact(before.size());
        byte[] bytes = new byte[length];
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ, NOFOLLOW_LINKS)) {
            // The open channel's size must still match the attributes read before opening; it is
            // checked again after reading, so a file that grows or shrinks during the read is
            // rejected.
            if (channel.size() != before.size()) {
                throw new PlanStorageException("DTCPLAN4 size changed before bounded read");
            }
            ByteBuffer destination = ByteBuffer.wrap(bytes);
            while (destination.hasRemaining()) {
                int read = channel.read(destination);
                // A -1 return before the buffer fills means the file is shorter than its recorded
                // size.
                if (read < 0) {
                    throw new PlanStorageException("DTCPLAN4 ended before declared byte count");
                }
            }
            if (channel.size() != before.size()) {
                throw new PlanStorageException("DTCPLAN4 size changed during bounded read");
            }
        }
        // Compares size, creation time, modification time and file key before and after the read,
        // which catches a file replaced or rewritten in between.
        BasicFileAttributes after = Files.readAttributes(path, BasicFileAttributes.class, NOFOLLOW_LINKS);
        if (!sameRegularFile(before, after)) {
            throw new PlanStorageException("DTCPLAN4 identity changed during bounded read");
        }
        // The parent directories are re-checked after the read, so content read through a swapped
        // directory is rejected.
        verifyDirectoryChain(parent);
        return Optional.of(verifyCanonicalBytes(bytes, expectedIdentity));
    }

    /**
     * An empty array is rejected before reaching the codec. Bytes that decode to the right plan
     * but re-encode differently are rejected, so exactly one byte form is accepted per plan.
     */
    private static VerifiedArtifact verifyCanonicalBytes(
            byte[] bytes, TerracedCityExecutionPlan.ExecutionIdentity expectedIdentity
    ) {
        if (bytes.length < 1 || bytes.length > MAX_ARTIFACT_BYTES) {
            throw new PlanStorageException("DTCPLAN4 byte count is outside storage bounds");
        }
        TerracedCityExecutionPlanCompactCodec.CompactPlan compact = TerracedCityExecutionPlanCompactCodec.open(bytes);
        TerracedCityExecutionPlan decoded = compact.decodeFully();
        if (!expectedIdentity.equals(decoded.identity())) {
            throw new PlanStorageException("DTCPLAN4 execution identity differs from deterministic target binding");
        }
        byte[] canonical = TerracedCityExecutionPlanCompactCodec.encode(decoded);
        if (!Arrays.equals(bytes, canonical)) {
            throw new PlanStorageException("DTCPLAN4 bytes are not a canonical re-encoding");
        }
        return new VerifiedArtifact(bytes, compact);
    }

    /**
     * artifactBytes comes from the verified array, so StoredPlan's bounds check holds.
     */
    private static StoredPlan stored(
            Path target,
            VerifiedArtifact verified,
            PublicationStatus status,
            DirectorySyncResult directorySync
    ) {
        return new StoredPlan(target, verified.compactPlan(), status, directorySync, verified.bytes().length);
    }

    /**
     * Collects the target's directory plus the parent of each directory this call created, walking
     * from the deepest created level upward. For example, if generation-7 and the pin directory
     * were created, the set is {pin directory, generation-7, root-digest directory}. The
     * LinkedHashSet drops duplicates and keeps that order.
     */
    private DirectorySyncResult forcePublicationDirectories(DirectoryChain chain, Path targetParent)
            throws IOException {
        LinkedHashSet<Path> directories = new LinkedHashSet<>();
        directories.add(targetParent.toAbsolutePath().normalize());
        List<Path> created = chain.createdDirectories();
        for (int index = created.size() - 1; index >= 0; index--) {
            Path containingParent = created.get(index).getParent();
            if (containingParent != null) {
                directories.add(containingParent.toAbsolutePath().normalize());
            }
        }
        int forced = 0;
        List<String> unsupportedDetails = new ArrayList<>();
        for (Path directory : directories) {
            try {
                directoryForcer.force(directory);
                forced++;
            } catch (AccessDeniedException | UnsupportedOperationException unsupported) {
                // At most three details are kept, so the message stays bounded however many
                // directories fail.
                if (unsupportedDetails.size() < 3) {
                    String message = unsupported.getMessage();
                    unsupportedDetails.add(unsupported.getClass().getSimpleName()
                            + (message == null || message.isBlank() ? "" : ": " + message));
                }
            }
        }
        // Any unsupported entry makes the whole result UNSUPPORTED, e.g. "directory fsync
        // unsupported for 1/3 required entries; ...".
        if (!unsupportedDetails.isEmpty()) {
            return new DirectorySyncResult(
                    DirectorySyncStatus.UNSUPPORTED,
                    "directory fsync unsupported for " + (directories.size() - forced) + '/' + directories.size()
                            + " required entries; " + String.join(" | ", unsupportedDetails)
            );
        }
        return new DirectorySyncResult(
                DirectorySyncStatus.FORCED,
                "FileChannel.force(true) completed for all " + forced + " required directory entries"
        );
    }

    /**
     * Opens the directory itself no-follow for reading and forces it, which flushes its entries.
     */
    private static void forceDirectoryDefault(Path directory) throws IOException {
        try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ, NOFOLLOW_LINKS)) {
            channel.force(true);
        }
    }

    /**
     * A failed deletion throws, turning an otherwise accepted result into an error rather than
     * leaving a pending file silently behind.
     */
    private static void deletePendingOrThrow(Path temporary, Path target) {
        try {
            Files.deleteIfExists(temporary);
        } catch (IOException failure) {
            throw new PlanStorageException("Could not remove unpublished DTCPLAN4 temporary file for " + target, failure);
        }
    }

    private static void requireRegularFile(Path path, long maximumBytes, boolean allowEmpty) throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class, NOFOLLOW_LINKS);
        requireRegularAttributes(path, attributes, maximumBytes, allowEmpty);
    }

    /**
     * The lock file must be an empty regular file, not a link; maximumBytes of 0 already enforces
     * emptiness through requireRegularAttributes.
     */
    private static void requireEmptyRegularLockFile(Path path) throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class, NOFOLLOW_LINKS);
        requireRegularAttributes(path, attributes, 0L, true);
        if (attributes.size() != 0L) {
            throw new PlanStorageException("DTCPLAN4 publisher lock file is not empty: " + path);
        }
    }

    private static void requireRegularAttributes(
            Path path,
            BasicFileAttributes attributes,
            long maximumBytes,
            boolean allowEmpty
    ) {
        // A link or other special entry fails even when the size is in range. Non-empty is
        // required only when allowEmpty is false.
        if (!attributes.isRegularFile()
                || attributes.isSymbolicLink()
                || attributes.isOther()
                || attributes.size() > maximumBytes
                || (!allowEmpty && attributes.size() < 1L)) {
            throw new PlanStorageException("DTCPLAN4 path is not a bounded no-follow regular file: " + path);
        }
    }

    /**
     * Two null file keys count as agreeing, so on platforms without file keys only size and
     * timestamps distinguish a replaced file.
     */
    private static boolean sameRegularFile(BasicFileAttributes before, BasicFileAttributes after) {
        return before.isRegularFile()
                && after.isRegularFile()
                && !before.isSymbolicLink()
                && !after.isSymbolicLink()
                && !before.isOther()
                && !after.isOther()
                && before.size() == after.size()
                && before.creationTime().equals(after.creationTime())
                && before.lastModifiedTime().equals(after.lastModifiedTime())
                && fileKeysAgree(before.fileKey(), after.fileKey());
    }

    /**
     * Reads every level without following links, from the filesystem root down. For example, /a/b
     * yields stamps for /, /a and /a/b. Without createMissing, the first missing level ends the
     * walk with complete=false and stamps for the existing prefix only.
     */
    private static DirectoryChain requireSafeDirectoryChain(Path directory, boolean createMissing) throws IOException {
        Path absolute = Objects.requireNonNull(directory, "directory").toAbsolutePath().normalize();
        Path root = absolute.getRoot();
        if (root == null) {
            throw new PlanStorageException("Directory chain has no filesystem root");
        }
        List<DirectoryStamp> stamps = new ArrayList<>();
        List<Path> createdDirectories = new ArrayList<>();
        Path current = root;
        BasicFileAttributes rootAttributes = Files.readAttributes(current, BasicFileAttributes.class, NOFOLLOW_LINKS);
        stamps.add(requireRealDirectory(current, rootAttributes));
        for (Path segment : root.relativize(absolute)) {
            current = current.resolve(segment);
            BasicFileAttributes attributes;
            try {
                attributes = Files.readAttributes(current, BasicFileAttributes.class, NOFOLLOW_LINKS);
            } catch (NoSuchFileException missing) {
                if (!createMissing) {
                    return new DirectoryChain(false, List.copyOf(stamps), List.copyOf(createdDirectories));
                }
                try {
                    // createDirectory makes one level at a time, so each new level is checked as a
                    // real directory before the next is resolved.
                    Files.createDirectory(current);
                } catch (FileAlreadyExistsException raced) {
                    // Another writer may create the same safe directory; the no-follow attributes below prove its type.
                }
                // Recorded even when another writer won the creation race, so its parent is still
                // forced afterwards.
                createdDirectories.add(current.toAbsolutePath().normalize());
                attributes = Files.readAttributes(current, BasicFileAttributes.class, NOFOLLOW_LINKS);
            }
            stamps.add(requireRealDirectory(current, attributes));
        }
        return new DirectoryChain(true, List.copyOf(stamps), List.copyOf(createdDirectories));
    }

    /**
     * The returned stamp keeps the file key and creation time that verifyDirectoryChain later
     * compares.
     */
    private static DirectoryStamp requireRealDirectory(Path path, BasicFileAttributes attributes) {
        if (!attributes.isDirectory() || attributes.isSymbolicLink() || attributes.isOther()) {
            throw new PlanStorageException(
                    "Terraced plan directory chain contains a link, reparse/other entry, or non-directory: " + path
            );
        }
        return new DirectoryStamp(path.toAbsolutePath().normalize(), attributes.fileKey(), attributes.creationTime());
    }

    /**
     * A directory that was replaced, even by another real directory, shows a different file key or,
     * where the platform has no file key, a different creation time. The check is repeated after
     * each step that relies on the chain.
     */
    private static void verifyDirectoryChain(DirectoryChain expected) throws IOException {
        if (!expected.complete()) {
            throw new PlanStorageException("Cannot verify an incomplete directory chain");
        }
        for (DirectoryStamp stamp : expected.stamps()) {
            BasicFileAttributes current = Files.readAttributes(stamp.path(), BasicFileAttributes.class, NOFOLLOW_LINKS);
            requireRealDirectory(stamp.path(), current);
            // With a file key, only the key is compared; without one, the creation time must match
            // instead.
            if (!fileKeysAgree(stamp.fileKey(), current.fileKey())
                    || (stamp.fileKey() == null && !stamp.creationTime().equals(current.creationTime()))) {
                throw new PlanStorageException("Terraced plan directory identity changed during operation: "
                        + stamp.path());
            }
        }
    }

    private static boolean fileKeysAgree(Object first, Object second) {
        return (first == null && second == null) || Objects.equals(first, second);
    }

    /**
     * The hash input is domain, the 4-byte length and UTF-8 bytes of the catalog ID, the
     * generation as 8 big-endian bytes, and the hex-decoded root digest. The length prefix keeps
     * field boundaries unambiguous, and the result is 64 lowercase hex characters.
     */
    private static String catalogPinPathDigest(TerracedCityExecutionPlan.CatalogBinding catalog) {
        MessageDigest digest = sha256Digest();
        digest.update(CATALOG_PIN_PATH_DOMAIN);
        updateText(digest, catalog.catalogId());
        digest.update(ByteBuffer.allocate(Long.BYTES).putLong(catalog.generation()).array());
        digest.update(HexFormat.of().parseHex(catalog.rootSha256()));
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * The ID is validated before hashing, so the shape and length rules hold for every ID that
     * receives a path.
     */
    private static String cityPathDigest(String cityId) {
        Objects.requireNonNull(cityId, "city ID");
        byte[] encoded = cityId.getBytes(StandardCharsets.UTF_8);
        if (!DTC_CITY_ID.matcher(cityId).matches() || encoded.length > MAX_ID_BYTES) {
            throw new IllegalArgumentException("City ID is not a canonical DTC resource ID");
        }
        MessageDigest digest = sha256Digest();
        digest.update(CITY_PATH_DOMAIN);
        updateBytes(digest, encoded);
        return HexFormat.of().formatHex(digest.digest());
    }

    private static void updateText(MessageDigest digest, String value) {
        updateBytes(digest, value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes a 4-byte big-endian length before the value: "ab" contributes 00 00 00 02 61 62, so
     * "a"+"bc" and "ab"+"c" hash differently.
     */
    private static void updateBytes(MessageDigest digest, byte[] value) {
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(value.length).array());
        digest.update(value);
    }

    private static MessageDigest sha256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", impossible);
        }
    }

    /**
     * compute runs atomically for the key, so creating the entry and incrementing the count cannot
     * interleave with a concurrent release.
     */
    private static LockReference retainProcessLock(Path target) {
        return PROCESS_LOCKS.compute(target, (ignored, current) -> {
            LockReference result = current == null ? new LockReference() : current;
            result.references++;
            return result;
        });
    }

    /**
     * Throws if the entry is not the one retained or its count is already zero. Returning null at
     * zero removes the entry, so the map holds only paths that are in use.
     */
    private static void releaseProcessLock(Path target, LockReference expected) {
        PROCESS_LOCKS.compute(target, (ignored, current) -> {
            if (current != expected || current.references < 1) {
                throw new IllegalStateException("Terraced plan process lock bookkeeping drifted");
            }
            current.references--;
            return current.references == 0 ? null : current;
        });
    }

    /**
     * Keeps an existing PlanStorageException as is, so the innermost specific message reaches the
     * caller.
     */
    private static PlanStorageException storageFailure(String message, Throwable cause) {
        if (cause instanceof PlanStorageException storageException) {
            return storageException;
        }
        return new PlanStorageException(message, cause);
    }

    /**
     * Must throw FileAlreadyExistsException when the target exists; publishLocked handles that
     * case, UnsupportedOperationException and other IOExceptions each in a separate branch.
     */
    @FunctionalInterface
    interface NoReplacePublisher {
        void publish(Path target, Path completeTemporary) throws IOException;
    }

    @FunctionalInterface
    interface DirectoryForcer {
        void force(Path directory) throws IOException;
    }

    /**
     * PUBLISHED means this call created the target, EXISTING_IDENTICAL means publish found exact
     * bytes already there, and OPENED_EXISTING comes from open.
     */
    public enum PublicationStatus {
        PUBLISHED,
        EXISTING_IDENTICAL,
        OPENED_EXISTING
    }

    public enum DirectorySyncStatus {
        FORCED,
        UNSUPPORTED,
        NOT_REQUIRED
    }

    /**
     * A non-null status and a non-blank detail are required, so every result carries an
     * explanation.
     */
    public record DirectorySyncResult(DirectorySyncStatus status, String detail) {
        public DirectorySyncResult {
            status = Objects.requireNonNull(status, "directory sync status");
            detail = Objects.requireNonNull(detail, "directory sync detail");
            if (detail.isBlank()) {
                throw new IllegalArgumentException("Directory sync detail is blank");
            }
        }

        static DirectorySyncResult notRequired(String detail) {
            return new DirectorySyncResult(DirectorySyncStatus.NOT_REQUIRED, detail);
        }

        public boolean runtimeEligible() {
            return false;
        }

        public boolean authorizesMaterialization() {
            return false;
        }
    }

    /**
     * The byte bounds mirror those in verifyCanonicalBytes, and a compact plan that authorizes
     * runtime use is refused here as well.
     */
    public record StoredPlan(
            Path path,
            TerracedCityExecutionPlanCompactCodec.CompactPlan compactPlan,
            PublicationStatus publicationStatus,
            DirectorySyncResult directorySync,
            int artifactBytes
    ) {
        public StoredPlan {
            path = Objects.requireNonNull(path, "stored path").toAbsolutePath().normalize();
            compactPlan = Objects.requireNonNull(compactPlan, "compact plan");
            publicationStatus = Objects.requireNonNull(publicationStatus, "publication status");
            directorySync = Objects.requireNonNull(directorySync, "directory sync result");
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
     * A record stores the array reference it is given, so bytes is the same array that was read or
     * encoded.
     */
    private record VerifiedArtifact(
            byte[] bytes, TerracedCityExecutionPlanCompactCodec.CompactPlan compactPlan
    ) {
        private VerifiedArtifact {
            bytes = Objects.requireNonNull(bytes, "verified bytes");
            compactPlan = Objects.requireNonNull(compactPlan, "compact plan");
        }
    }

    private record DirectoryStamp(Path path, Object fileKey, FileTime creationTime) {
    }

    /**
     * createdDirectories lists only the levels this walk created, in creation order from
     * shallowest to deepest.
     */
    private record DirectoryChain(boolean complete, List<DirectoryStamp> stamps, List<Path> createdDirectories) {
    }

    /**
     * references is read and changed only inside the PROCESS_LOCKS compute callbacks, which
     * serializes its updates.
     */
    private static final class LockReference {
        private final ReentrantLock lock = new ReentrantLock();
        private int references;
    }

    /**
     * Extends IllegalStateException, so it is unchecked and can pass through the lambdas and
     * streams used here.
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
