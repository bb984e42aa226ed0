/*
 * Keeps, for each world scope, one append-only chain of native evidence commit addresses in a
 * single binary head file, whose root hash commits to every stage in order. create writes the
 * first head to a fully flushed temporary file and hard-links it into place. append checks the
 * caller's expected root against the stored head and then atomically replaces the file.
 * reopenExact only reads. Writers serialize through a process-wide monitor plus an OS lock on a
 * sibling lock file. Every write is read back and root-compared before success, and outcomes are
 * reported as Status values rather than exceptions.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Crash-safe store for ordered chains of native evidence commit addresses.
 */
public final class RoadStageHeadStore {
    /**
     * Stage limit for heads without construction-section lineage; MAX_STAGES applies to lineage
     * heads, selected through Head.maxStages.
     */
    public static final int LEGACY_MAX_STAGES = 4;
    public static final int MAX_STAGES = 64;
    /**
     * Current heads live here; the mere presence of the v1 directory yields LEGACY_UNSUPPORTED
     * instead of any migration.
     */
    private static final String DIRECTORY = "b7_roads/stage-heads/v2";
    private static final String LEGACY_DIRECTORY = "b7_roads/stage-heads/v1";
    private static final String HEAD_SUFFIX = ".stage-head-v2.bin";
    private static final String LOCK_SUFFIX = ".stage-head-v2.lock";
    /**
     * Shared by all instances. A FileLock is held per JVM, so a second lock attempt from another
     * thread of the same process would fail rather than wait; this monitor queues in-process
     * writers before the file lock handles other processes.
     */
    private static final Object JVM_LOCK = new Object();

    /**
     * Only CREATED, APPENDED and REOPENED carry a head; every other value is a rejection with an
     * empty head.
     */
    public enum Status {
        CREATED,
        APPENDED,
        REOPENED,
        MISSING,
        EXISTING_HEAD,
        STALE_HEAD,
        INVALID_HEAD,
        DUPLICATE_STAGE,
        STAGE_LIMIT,
        ADDRESS_SCOPE_MISMATCH,
        SCOPE_MISMATCH,
        LEGACY_UNSUPPORTED,
        IO_FAILURE
    }

    public record Result(Status status, Optional<Head> head) {
        /**
         * Enforces that a head is present exactly for the three accepted statuses, so accepted()
         * can simply test presence.
         */
        public Result {
            Objects.requireNonNull(status, "status");
            head = Objects.requireNonNull(head, "head");
            boolean accepted = status == Status.CREATED
                    || status == Status.APPENDED
                    || status == Status.REOPENED;
            if (accepted != head.isPresent()) {
                throw new IllegalArgumentException("STAGE_HEAD_RESULT_MISMATCH");
            }
        }

        public boolean accepted() {
            return head.isPresent();
        }
    }

    public record Scope(
            long worldSeed,
            String worldIdentityRootSha256,
            String dimension,
            String policyRootSha256,
            String readyIndexRootSha256
    ) {
        /**
         * worldSeed is unchecked; the three roots must be SHA-256 strings, and the dimension must
         * be lower-case "namespace:path" text of at most 128 characters, e.g. "a_b:c/d".
         */
        public Scope {
            requireRoot(worldIdentityRootSha256, "worldIdentityRootSha256");
            if (dimension == null
                    || dimension.length() > 128
                    || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                throw new IllegalArgumentException("INVALID_STAGE_HEAD_DIMENSION");
            }
            requireRoot(policyRootSha256, "policyRootSha256");
            requireRoot(readyIndexRootSha256, "readyIndexRootSha256");
        }

        /**
         * Hashes only seed, world identity root and dimension, so scopes differing just in policy
         * or ready-index root map to the same file; readExact's full scope comparison then reports
         * SCOPE_MISMATCH.
         */
        String identityDigest() {
            return new CanonicalSha256("dtc-road-network:stage-head-address:v2")
                    .put(worldSeed)
                    .put(worldIdentityRootSha256)
                    .put(dimension)
                    .finish();
        }

        /**
         * Compares only the base address's seed, world identity root and dimension; a null address
         * returns false, so create and append report ADDRESS_SCOPE_MISMATCH for it.
         */
        boolean matches(NativeEvidenceCommitAddress address) {
            if (address == null) {
                return false;
            }
            RoadPlanCommitAddress base = address.baseAddress();
            return base.worldSeed() == worldSeed
                    && base.worldIdentityRootSha256().equals(worldIdentityRootSha256)
                    && base.dimension().equals(dimension);
        }
    }

    /**
     * Immutable, validated chain; instances arise only through the constructor, so every Head
     * satisfies the checks below.
     */
    public static final class Head {
        private final Scope scope;
        private final boolean constructionSectionLineage;
        private final List<NativeEvidenceCommitAddress> stages;
        private final Optional<String> parentHeadRootSha256;
        private final String rootSha256;

        /**
         * Requires 1 to maxStages entries, no duplicates (HashSet size against list size, using
         * the address type's equality) and every address matching the scope; any violation throws
         * IllegalArgumentException.
         */
        private Head(Scope scope, List<NativeEvidenceCommitAddress> stages, boolean constructionSectionLineage) {
            this.scope = Objects.requireNonNull(scope, "scope");
            this.constructionSectionLineage = constructionSectionLineage;
            this.stages = List.copyOf(Objects.requireNonNull(stages, "stages"));
            if (this.stages.isEmpty()
                    || this.stages.size() > maxStages()
                    || new HashSet<>(this.stages).size() != this.stages.size()
                    || this.stages.stream().anyMatch(address -> !scope.matches(address))) {
                throw new IllegalArgumentException("INVALID_STAGE_HEAD_ADDRESSES");
            }
            // Parent root is the root of the chain minus its last stage, e.g. for three stages the
            // root of the first two; a single-stage head has no parent.
            this.parentHeadRootSha256 = this.stages.size() == 1
                    ? Optional.empty()
                    : Optional.of(calculateRoot(
                            scope,
                            constructionSectionLineage,
                            this.stages.subList(0, this.stages.size() - 1)));
            this.rootSha256 = calculateRoot(scope, constructionSectionLineage, this.stages);
        }

        public Scope scope() {
            return scope;
        }

        public boolean constructionSectionLineage() {
            return constructionSectionLineage;
        }

        /**
         * Legacy heads allow 4 stages, construction-section heads 64; append uses this to return
         * STAGE_LIMIT.
         */
        public int maxStages() {
            return constructionSectionLineage
                    ? MAX_STAGES
                    : LEGACY_MAX_STAGES;
        }

        public List<NativeEvidenceCommitAddress> stages() {
            return stages;
        }

        public Optional<String> parentHeadRootSha256() {
            return parentHeadRootSha256;
        }

        public String rootSha256() {
            return rootSha256;
        }

        /**
         * Never empty, because the constructor rejects empty chains.
         */
        public NativeEvidenceCommitAddress latestAddress() {
            return stages.getLast();
        }

        /** Stage-head reopening never authorizes construction or runtime mutation by itself. */
        public boolean authorizesProduction() {
            return false;
        }

        /**
         * Recursive: the root of n stages hashes the root of the first n−1, so hashing n stages
         * also hashes every prefix, and the recursion depth is bounded by the 64-stage maximum.
         */
        private static String calculateRoot(
                Scope scope,
                boolean constructionSectionLineage,
                List<NativeEvidenceCommitAddress> stages
        ) {
            // The single-stage case uses an empty parent string, ending the recursion.
            String parent = stages.size() == 1
                    ? ""
                    : calculateRoot(scope, constructionSectionLineage, stages.subList(0, stages.size() - 1));
            // Domain tag and version number both depend on lineage, so the same stages and scope
            // give different roots under the two lineages.
            CanonicalSha256 hash = new CanonicalSha256(constructionSectionLineage
                    ? "dtc-road-network:construction-section-head:v3"
                    : "dtc-road-network:stage-head:v2")
                    .put(constructionSectionLineage ? 3L : 2L)
                    .put(scope.worldSeed())
                    .put(scope.worldIdentityRootSha256())
                    .put(scope.dimension())
                    .put(scope.policyRootSha256())
                    .put(scope.readyIndexRootSha256())
                    .put(parent)
                    .put(stages.size());
            // Every stage contributes seven fields in chain order, so reordering stages changes
            // the root.
            for (NativeEvidenceCommitAddress address : stages) {
                RoadPlanCommitAddress base = address.baseAddress();
                hash.put(base.worldSeed())
                        .put(base.worldIdentityRootSha256())
                        .put(base.dimension())
                        .put(base.configurationRootSha256())
                        .put(base.manifestRootSha256())
                        .put(address.manifestRootSha256())
                        .put(address.certificateRootSha256());
            }
            return hash.finish();
        }
    }

    /**
     * Package-level entry for decoding; this overload always yields a legacy-lineage head, so its
     * stage limit is 4.
     */
    static Head decodedHead(Scope scope, List<NativeEvidenceCommitAddress> stages) {
        return new Head(scope, stages, false);
    }

    static Head decodedHead(
            Scope scope,
            List<NativeEvidenceCommitAddress> stages,
            boolean constructionSectionLineage
    ) {
        return new Head(scope, stages, constructionSectionLineage);
    }

    /**
     * Starts a legacy-lineage chain, limited to 4 stages.
     */
    public Result create(
            Path worldStorageRoot,
            Scope scope,
            NativeEvidenceCommitAddress firstAddress
    ) {
        return create(worldStorageRoot, scope, firstAddress, false);
    }

    /**
     * Starts a construction-section chain, limited to 64 stages.
     */
    public Result createConstructionSections(
            Path worldStorageRoot,
            Scope scope,
            NativeEvidenceCommitAddress firstAddress
    ) {
        return create(worldStorageRoot, scope, firstAddress, true);
    }

    private Result create(
            Path worldStorageRoot,
            Scope scope,
            NativeEvidenceCommitAddress firstAddress,
            boolean constructionSectionLineage
    ) {
        Objects.requireNonNull(scope, "scope");
        // Checked before any filesystem work, so a foreign address never creates directories or
        // lock files.
        if (!scope.matches(firstAddress)) {
            return rejected(Status.ADDRESS_SCOPE_MISMATCH);
        }
        Head first = new Head(scope, List.of(firstAddress), constructionSectionLineage);
        synchronized (JVM_LOCK) {
            try {
                // create=true builds missing path components, each still checked to be a real
                // directory.
                Path directory = safeDirectory(worldStorageRoot, true);
                Path target = headPath(directory, scope);
                // The per-scope lock file stays locked across the existence check, the write and
                // the read-back.
                try (FileChannel channel = lockChannel(lockPath(directory, scope));
                     FileLock ignored = channel.lock()) {
                    // An existing head is never overwritten; reading it separates a same-scope
                    // head (EXISTING_HEAD), a different scope sharing the file name
                    // (SCOPE_MISMATCH) and an unreadable file (INVALID_HEAD).
                    if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                        try {
                            readExact(target, scope);
                            return rejected(Status.EXISTING_HEAD);
                        } catch (ScopeMismatchException exception) {
                            return rejected(Status.SCOPE_MISMATCH);
                        } catch (IOException exception) {
                            return rejected(Status.INVALID_HEAD);
                        }
                    }
                    // A v1 directory blocks new heads even when no v2 head exists.
                    if (legacyHeadNamespacePresent(worldStorageRoot)) {
                        return rejected(Status.LEGACY_UNSUPPORTED);
                    }
                    byte[] bytes = RoadStageHeadCodec.encode(first);
                    Path temporary = writeForcedTemporary(directory, bytes);
                    try {
                        // createLink fails if the target exists, so the head name only ever points
                        // at completely written, flushed bytes; that failure maps to
                        // EXISTING_HEAD.
                        Files.createLink(target, temporary);
                        forceDirectoryIfSupported(directory);
                        // Reading back through the full validation path confirms the stored bytes
                        // decode to the same root before CREATED is reported.
                        Head opened = readExact(target, scope);
                        return opened.rootSha256().equals(first.rootSha256())
                                ? accepted(Status.CREATED, opened)
                                : rejected(Status.INVALID_HEAD);
                    } catch (FileAlreadyExistsException exception) {
                        return rejected(Status.EXISTING_HEAD);
                    } finally {
                        // Removes only the temporary name; after a successful link the head keeps
                        // the data.
                        Files.deleteIfExists(temporary);
                    }
                }
            } catch (IOException | RuntimeException exception) {
                // Unsafe directories, lock failures and unexpected runtime errors all collapse
                // into IO_FAILURE.
                return rejected(Status.IO_FAILURE);
            }
        }
    }

    /**
     * Compare-and-swap: succeeds only when the stored head's root equals expectedHeadRootSha256. A
     * malformed expected root throws IllegalArgumentException instead of returning a status.
     */
    public Result append(
            Path worldStorageRoot,
            Scope scope,
            String expectedHeadRootSha256,
            NativeEvidenceCommitAddress nextAddress
    ) {
        Objects.requireNonNull(scope, "scope");
        requireRoot(expectedHeadRootSha256, "expectedHeadRootSha256");
        if (!scope.matches(nextAddress)) {
            return rejected(Status.ADDRESS_SCOPE_MISMATCH);
        }
        synchronized (JVM_LOCK) {
            try {
                // Nothing is created here; an absent directory surfaces as NoSuchFileException and
                // becomes MISSING or LEGACY_UNSUPPORTED.
                Path directory = safeDirectory(worldStorageRoot, false);
                Path target = headPath(directory, scope);
                try (FileChannel channel = lockChannel(lockPath(directory, scope));
                     FileLock ignored = channel.lock()) {
                    if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                        return missingOrLegacy(worldStorageRoot);
                    }
                    Head prior;
                    try {
                        prior = readExact(target, scope);
                    } catch (ScopeMismatchException exception) {
                        return rejected(Status.SCOPE_MISMATCH);
                    } catch (IOException exception) {
                        return rejected(Status.INVALID_HEAD);
                    }
                    // Another writer has advanced the head since the caller read it.
                    if (!prior.rootSha256().equals(expectedHeadRootSha256)) {
                        return rejected(Status.STALE_HEAD);
                    }
                    // Duplicate stages are reported before the stage limit, so a full head
                    // receiving a repeat address gets DUPLICATE_STAGE.
                    if (prior.stages().contains(nextAddress)) {
                        return rejected(Status.DUPLICATE_STAGE);
                    }
                    // E.g. a legacy head already holding 4 stages rejects a fifth.
                    if (prior.stages().size() >= prior.maxStages()) {
                        return rejected(Status.STAGE_LIMIT);
                    }
                    ArrayList<NativeEvidenceCommitAddress> addresses =
                            new ArrayList<>(prior.stages());
                    addresses.add(nextAddress);
                    // Keeps the prior head's lineage; the caller cannot switch lineage mid-chain.
                    Head next = new Head(scope, addresses, prior.constructionSectionLineage());
                    // Recomputes the new head's parent and confirms it equals the expected root,
                    // tying the new root to the state the caller saw.
                    if (!next.parentHeadRootSha256().orElseThrow().equals(expectedHeadRootSha256)) {
                        return rejected(Status.INVALID_HEAD);
                    }
                    Path temporary = writeForcedTemporary(directory, RoadStageHeadCodec.encode(next));
                    try {
                        // An atomic replace means readers see either the old head or the new one,
                        // never a partial file.
                        Files.move(
                                temporary,
                                target,
                                StandardCopyOption.ATOMIC_MOVE,
                                StandardCopyOption.REPLACE_EXISTING);
                        forceDirectoryIfSupported(directory);
                        Head opened = readExact(target, scope);
                        return opened.rootSha256().equals(next.rootSha256())
                                ? accepted(Status.APPENDED, opened)
                                : rejected(Status.INVALID_HEAD);
                    } catch (AtomicMoveNotSupportedException unsupported) {
                        return rejected(Status.IO_FAILURE);
                    } finally {
                        Files.deleteIfExists(temporary);
                    }
                }
            } catch (NoSuchFileException exception) {
                return missingOrLegacy(worldStorageRoot);
            } catch (IOException | RuntimeException exception) {
                return rejected(Status.IO_FAILURE);
            }
        }
    }

    /**
     * Takes neither the monitor nor the file lock; readExact's before/after comparison rejects a
     * file replaced during the read. Every read or decode failure here maps to INVALID_HEAD, not
     * IO_FAILURE.
     */
    public Result reopenExact(Path worldStorageRoot, Scope scope) {
        Objects.requireNonNull(scope, "scope");
        try {
            Path directory = safeDirectory(worldStorageRoot, false);
            Path target = headPath(directory, scope);
            if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                return missingOrLegacy(worldStorageRoot);
            }
            return accepted(Status.REOPENED, readExact(target, scope));
        } catch (NoSuchFileException exception) {
            return missingOrLegacy(worldStorageRoot);
        } catch (ScopeMismatchException exception) {
            return rejected(Status.SCOPE_MISMATCH);
        } catch (IOException | RuntimeException exception) {
            return rejected(Status.INVALID_HEAD);
        }
    }

    /**
     * Resolves without creating directories, throwing NoSuchFileException when any component is
     * absent.
     */
    static Path exactHeadPath(Path worldStorageRoot, Scope scope) throws IOException {
        return headPath(safeDirectory(worldStorageRoot, false), scope);
    }

    private static Head readExact(Path path, Scope scope) throws IOException {
        BasicFileAttributes before = regularFile(path);
        // Accepts 1 to 17408 bytes; the upper bound also keeps the int conversion below exact.
        if (before.size() < 1L || before.size() > 17408L) {
            throw new IOException("STAGE_HEAD_SIZE_LIMIT");
        }
        byte[] bytes = new byte[Math.toIntExact(before.size())];
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            // Size is checked before and after reading, in case the file grew or shrank while
            // open.
            if (channel.size() != before.size()) {
                throw new IOException("STAGE_HEAD_CHANGED");
            }
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            while (buffer.hasRemaining()) {
                // A read returning 0 or −1 before the buffer fills means fewer bytes than
                // reported; failing here also prevents an endless loop.
                if (channel.read(buffer) <= 0) {
                    throw new IOException("STAGE_HEAD_TRUNCATED");
                }
            }
            if (channel.size() != before.size()) {
                throw new IOException("STAGE_HEAD_CHANGED");
            }
        }
        BasicFileAttributes after = regularFile(path);
        // Identical size, creation time, modification time and file key before and after the read
        // show the same file was read unchanged; a rename-replace changes the key where the
        // platform reports one.
        if (before.size() != after.size()
                || !before.creationTime().equals(after.creationTime())
                || !before.lastModifiedTime().equals(after.lastModifiedTime())
                || (before.fileKey() != null && !before.fileKey().equals(after.fileKey()))
                || (before.fileKey() == null && after.fileKey() != null)) {
            throw new IOException("STAGE_HEAD_CHANGED");
        }
        Head head = RoadStageHeadCodec.decode(bytes);
        // Full record equality, including policy and ready-index roots that the file name does not
        // encode.
        if (!head.scope().equals(scope)) {
            // Subclasses IOException, so callers must catch it before their generic IOException
            // handler.
            throw new ScopeMismatchException();
        }
        return head;
    }

    private static Path writeForcedTemporary(Path directory, byte[] bytes) throws IOException {
        // A random dot-prefixed name plus CREATE_NEW means an existing file is never reused or
        // followed.
        Path temporary = directory.resolve("." + UUID.randomUUID() + ".stage-head.tmp");
        try (FileChannel channel = FileChannel.open(
                temporary,
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE,
                LinkOption.NOFOLLOW_LINKS)) {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
            // Flushes content and metadata before the file is linked or moved into place, so a
            // crash cannot expose an unflushed head.
            channel.force(true);
        }
        regularFile(temporary);
        return temporary;
    }

    /**
     * Checks the lock path is a regular, non-link file before and after opening, and closes the
     * channel if the second check fails. Lock files are never deleted.
     */
    private static FileChannel lockChannel(Path path) throws IOException {
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            regularFile(path);
        }
        FileChannel channel = FileChannel.open(
                path,
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
                LinkOption.NOFOLLOW_LINKS);
        try {
            regularFile(path);
            return channel;
        } catch (IOException | RuntimeException exception) {
            channel.close();
            throw exception;
        }
    }

    private static Path safeDirectory(Path worldStorageRoot, boolean create) throws IOException {
        return safeDirectory(worldStorageRoot, create, DIRECTORY);
    }

    /**
     * Walks from the filesystem root one component at a time, e.g. "/data/world" checks "/",
     * "/data", "/data/world", then "b7_roads", "stage-heads" and the version directory, rejecting
     * any symbolic link or non-directory. Using the filesystem root itself as the world root is
     * refused.
     */
    private static Path safeDirectory(Path worldStorageRoot, boolean create, String relative) throws IOException {
        Path base = Objects.requireNonNull(worldStorageRoot, "worldStorageRoot").toAbsolutePath().normalize();
        Path filesystemRoot = base.getRoot();
        if (filesystemRoot == null || base.equals(filesystemRoot)) {
            throw new IOException("UNSAFE_STAGE_HEAD_WORLD_ROOT");
        }
        Path cursor = filesystemRoot;
        directory(cursor);
        for (Path component : filesystemRoot.relativize(base)) {
            cursor = checkedChild(cursor, component.toString(), create);
        }
        for (String component : relative.split("/")) {
            cursor = checkedChild(cursor, component, create);
        }
        return cursor;
    }

    /**
     * True only if every v1 component exists as a real directory; absence gives false, while an
     * unsafe component propagates its IOException.
     */
    private static boolean legacyHeadNamespacePresent(Path worldStorageRoot) throws IOException {
        try {
            safeDirectory(worldStorageRoot, false, LEGACY_DIRECTORY);
            return true;
        } catch (NoSuchFileException exception) {
            return false;
        }
    }

    /**
     * A failing legacy probe is reported as INVALID_HEAD rather than guessing MISSING.
     */
    private static Result missingOrLegacy(Path worldStorageRoot) {
        try {
            return rejected(legacyHeadNamespacePresent(worldStorageRoot)
                    ? Status.LEGACY_UNSUPPORTED
                    : Status.MISSING);
        } catch (IOException | RuntimeException exception) {
            return rejected(Status.INVALID_HEAD);
        }
    }

    private static final class ScopeMismatchException extends IOException {
        ScopeMismatchException() {
            super("STAGE_HEAD_SCOPE_MISMATCH");
        }
    }

    /**
     * Missing components are created only when create is true, otherwise NoSuchFileException. A
     * concurrent creator is tolerated because directory() validates whatever now exists.
     */
    private static Path checkedChild(Path parent, String component, boolean create) throws IOException {
        Path child = parent.resolve(component);
        if (!Files.exists(child, LinkOption.NOFOLLOW_LINKS)) {
            if (!create) {
                throw new NoSuchFileException(child.toString());
            }
            try {
                Files.createDirectory(child);
            } catch (FileAlreadyExistsException ignored) {
                // Another caller may create the safe component; validation below rejects links.
            }
        }
        directory(child);
        return child;
    }

    /**
     * Rejects symbolic links even when they point at directories.
     */
    private static void directory(Path path) throws IOException {
        if (Files.isSymbolicLink(path)
                || !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("UNSAFE_STAGE_HEAD_DIRECTORY");
        }
    }

    /**
     * Returns attributes read without following links, and rejects links, devices and other
     * special files.
     */
    private static BasicFileAttributes regularFile(Path path) throws IOException {
        BasicFileAttributes attributes =
                Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (!attributes.isRegularFile() || attributes.isSymbolicLink() || attributes.isOther()) {
            throw new IOException("UNSAFE_STAGE_HEAD_FILE");
        }
        return attributes;
    }

    /**
     * Head and lock file share the scope's identity digest, differing only in suffix.
     */
    private static Path headPath(Path directory, Scope scope) {
        return directory.resolve(scope.identityDigest() + HEAD_SUFFIX);
    }

    private static Path lockPath(Path directory, Scope scope) {
        return directory.resolve(scope.identityDigest() + LOCK_SUFFIX);
    }

    /**
     * Best-effort flush of the directory entry created by a link or rename; platforms that cannot
     * open or force a directory are silently skipped.
     */
    private static void forceDirectoryIfSupported(Path directory) {
        try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
            channel.force(true);
        } catch (IOException | UnsupportedOperationException ignored) {
            // Platform/filesystem may not expose directory fsync through Java NIO.
        }
    }

    private static Result accepted(Status status, Head head) {
        return new Result(status, Optional.of(head));
    }

    private static Result rejected(Status status) {
        return new Result(status, Optional.empty());
    }

    /**
     * Throws IllegalArgumentException naming the field, e.g.
     * "INVALID_STAGE_HEAD_ROOT:policyRootSha256".
     */
    private static void requireRoot(String value, String label) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("INVALID_STAGE_HEAD_ROOT:" + label);
        }
    }
}
