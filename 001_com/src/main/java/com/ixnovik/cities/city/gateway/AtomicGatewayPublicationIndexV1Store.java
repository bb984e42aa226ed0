/*
 * Stores a citywide gateway publication index as one file under the world storage root, in a
 * directory named by the generation's canonical root. publishComplete first checks the supplied
 * contracts against the index, then republishes and reads back each contract through the contract
 * store, and only then calls publishVerifiedIndex. publishVerifiedIndex writes a temporary file in
 * the target directory and links it to the final name through a publisher that refuses to replace
 * an existing file. It then reads the result back. open and every readback go through readBounded,
 * which re-checks the stamped directory chain and the file's attributes around the read. Failures
 * surface as StoreException, and the public methods synchronize on the store instance.
 */
package com.ixnovik.cities.city.gateway;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Publishes one content-addressed city-road gateway publication index.
 *
 * <p>The index is self-verifying bytes published atomically in a no-follow
 * directory chain under {@code b7_cities}. Filesystem link creation is used as
 * an atomic no-replace publication primitive, and every published, existing,
 * or reopened byte sequence is decoded and checked against the expected
 * generation and root.
 *
 * <p>The store owns only its index subtree.
 * {@link #publishComplete(GatewayPublicationIndexV1,
 * List, AtomicCityRoadGatewayContractV1Store)} additionally republishes and
 * reopens the exact gateway contracts supplied before it publishes the
 * citywide index.
 */
public final class AtomicGatewayPublicationIndexV1Store {
    /**
     * Fixed leaf name, so each generation directory holds at most one index file.
     */
    private static final String FILE_NAME = "publication-index-v1.json";

    private final Path worldStorageRoot;
    private final Path indexesRoot;
    /**
     * Called as publish(destination, source) and must throw FileAlreadyExistsException when the
     * destination exists; the default makes the destination a hard link to the temporary file.
     */
    private final NoReplacePublisher publisher;

    public AtomicGatewayPublicationIndexV1Store(Path worldStorageRoot) {
        this(worldStorageRoot, Files::createLink);
    }

    /**
     * Package-private so the no-replace primitive can be swapped; the public constructor always
     * uses Files::createLink.
     */
    AtomicGatewayPublicationIndexV1Store(Path worldStorageRoot, NoReplacePublisher publisher) {
        this.worldStorageRoot = Objects.requireNonNull(worldStorageRoot, "world storage root")
            .toAbsolutePath()
            .normalize();
        // Rejects a filesystem root itself, so the index subtree is never placed directly under
        // it.
        require(
            this.worldStorageRoot.getRoot() != null && !this.worldStorageRoot.equals(this.worldStorageRoot.getRoot()),
            "Filesystem root is not a valid world storage root"
        );
        // contained requires the subtree to sit strictly below the world root after normalization.
        this.indexesRoot = contained(this.worldStorageRoot
            .resolve("b7_cities")
            .resolve("gateway_publication_indexes")
            .resolve("v1"), this.worldStorageRoot);
        this.publisher = Objects.requireNonNull(publisher, "no-replace publisher");
    }

    public Path worldStorageRoot() {
        return worldStorageRoot;
    }

    /** Single canonical generation address under the index-only subtree. */
    public Path indexPathFor(GatewayPublicationIndexV1.Generation generation) {
        Objects.requireNonNull(generation, "index generation");
        // The generation's root string becomes a directory name; a value that normalizes outside
        // indexesRoot, such as one starting with "..", throws here instead of addressing another
        // directory.
        Path generationDirectory = contained(indexesRoot.resolve(generation.canonicalRootSha256()), indexesRoot);
        return contained(generationDirectory.resolve(FILE_NAME), generationDirectory);
    }

    /**
     * Republishes one matching exact contract per city into the per-city
     * store, proves readback for each supplied contract, and only then
     * publishes the citywide index. Contract failure or mismatch leaves no
     * index file.
     */
    public synchronized Publication publishComplete(
        GatewayPublicationIndexV1 index,
        List<CityRoadGatewayContractV1> contracts,
        AtomicCityRoadGatewayContractV1Store contractStore
    ) {
        Objects.requireNonNull(index, "gateway publication index");
        Objects.requireNonNull(contracts, "gateway contracts");
        Objects.requireNonNull(contractStore, "gateway contract store");
        // Both stores must address the same world tree, or the contract readback would prove
        // nothing about this index.
        require(
            contractStore.worldStorageRoot().equals(worldStorageRoot),
            "Gateway contract store belongs to another storage root"
        );
        // Only the count is checked here; duplicate or mismatched contracts are caught by the root
        // comparison below.
        require(contracts.size() == index.cities().size(), "Publication lacks a complete gateway contract set");

        List<String> cityIds = index.cities().stream()
            .map(GatewayPublicationIndexV1.CityEntry::cityId)
            .toList();
        // Rebuilds the index from the supplied contracts in the index's own city order; equal
        // roots prove the index describes exactly these contracts before anything is written.
        GatewayPublicationIndexV1 expected = GatewayPublicationIndexV1.fromCompleteContracts(
            index.generation(),
            cityIds,
            contracts
        );
        require(
            expected.canonicalRootSha256().equals(index.canonicalRootSha256()),
            "Publication index differs from exact gateway contracts"
        );

        // Contracts are published and reopened one at a time; a failure partway leaves the earlier
        // contracts in place but writes no index, since the index comes only after the loop.
        for (CityRoadGatewayContractV1 contract : contracts) {
            contractStore.publish(contract);
            CityRoadGatewayContractV1 reopened = contractStore.open(
                contract.world(),
                contract.cityPlan().cityId(),
                contract.canonicalRootSha256()
            ).orElseThrow(() -> new StoreException("Published gateway contract is missing on readback"));
            index.requireMatches(reopened);
        }
        return publishVerifiedIndex(index);
    }

    /**
     * Reopens and decodes one exact generation address. An identity, schema,
     * length, canonical-form, or expected-root mismatch is a storage failure.
     */
    public synchronized Optional<GatewayPublicationIndexV1> open(
        GatewayPublicationIndexV1.Generation expectedGeneration,
        String expectedCanonicalRootSha256
    ) {
        Objects.requireNonNull(expectedGeneration, "expected generation");
        // The root is validated before any path is built from the generation.
        require(
            GatewayCanonicalSha256.isCanonicalRoot(expectedCanonicalRootSha256),
            "Expected index root is not canonical SHA-256"
        );
        Path path = indexPathFor(expectedGeneration);
        try {
            // With create false, a missing directory anywhere in the chain means nothing was
            // published, so the result is empty and no directories are created.
            Optional<DirectoryChain> parent = directoryChain(path.getParent(), false);
            if (parent.isEmpty()) {
                return Optional.empty();
            }
            Optional<byte[]> bytes = readBounded(path, parent.orElseThrow());
            if (bytes.isEmpty()) {
                return Optional.empty();
            }
            return Optional.of(verifyDecoded(bytes.orElseThrow(), expectedGeneration, expectedCanonicalRootSha256));
        } catch (StoreException exception) {
            throw exception;
        } catch (IOException | RuntimeException exception) {
            throw new StoreException("Could not reopen exact gateway index " + path, exception);
        }
    }

    private Publication publishVerifiedIndex(GatewayPublicationIndexV1 index) {
        byte[] encoded = GatewayPublicationIndexCodecV1.encode(index);
        Path path = indexPathFor(index.generation());
        try {
            // With create true, missing directories are made, so the Optional is always present
            // here.
            DirectoryChain parent = directoryChain(path.getParent(), true).orElseThrow();
            // An existing file at this address is accepted only if it is byte-identical; anything
            // else throws and is never overwritten.
            Optional<byte[]> existing = readBounded(path, parent);
            if (existing.isPresent()) {
                requireIdentical(existing.orElseThrow(), encoded, index);
                return new Publication(PublicationStatus.EXISTING_IDENTICAL, path, index.canonicalRootSha256());
            }

            Path temporary = null;
            try {
                // The chain is re-verified just before the temporary file is created inside it.
                verifyDirectoryChain(parent);
                // Created beside the target so the hard link stays within one directory and
                // filesystem.
                temporary = Files.createTempFile(path.getParent(), ".gateway-index-pending-", ".tmp");
                require(
                    temporary.getParent().equals(path.getParent()),
                    "Gateway index temporary escaped its directory"
                );
                // No CREATE option, because createTempFile already made the file; NOFOLLOW_LINKS
                // refuses a link put in its place.
                try (FileChannel channel = FileChannel.open(
                    temporary,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    LinkOption.NOFOLLOW_LINKS
                )) {
                    ByteBuffer buffer = ByteBuffer.wrap(encoded);
                    // A single write may be partial, so the loop runs until the buffer is drained.
                    while (buffer.hasRemaining()) {
                        channel.write(buffer);
                    }
                    channel.truncate(encoded.length);
                    // Content and metadata are forced to storage before the file becomes visible
                    // under the final name.
                    channel.force(true);
                }
                // The temporary bytes are decoded and compared before publication, so a bad write
                // is never linked.
                requireIdentical(readBounded(temporary, parent).orElseThrow(), encoded, index);
                verifyDirectoryChain(parent);
                try {
                    publisher.publish(path, temporary);
                } catch (FileAlreadyExistsException exception) {
                    requireIdentical(readBounded(path, parent).orElseThrow(), encoded, index);
                    return new Publication(PublicationStatus.EXISTING_IDENTICAL, path, index.canonicalRootSha256());
                } catch (UnsupportedOperationException exception) {
                    throw new StoreException("Filesystem cannot atomically pin gateway index", exception);
                }
                // Removing the temporary name leaves the published link in place; nulling it stops
                // the finally block from deleting again.
                Files.delete(temporary);
                temporary = null;
                // Final proof reads through the published name, not the temporary one.
                requireIdentical(readBounded(path, parent).orElseThrow(), encoded, index);
                return new Publication(PublicationStatus.PUBLISHED, path, index.canonicalRootSha256());
            } finally {
                // Any failure before the link removes the temporary file; a cleanup error is
                // swallowed so the original exception propagates.
                if (temporary != null) {
                    try {
                        Files.deleteIfExists(temporary);
                    } catch (IOException ignored) {
                        // Best-effort cleanup of the temporary file.
                    }
                }
            }
        } catch (StoreException exception) {
            throw exception;
        } catch (IOException | RuntimeException exception) {
            throw new StoreException("Could not atomically publish gateway index " + path, exception);
        }
    }

    private static void requireIdentical(
        byte[] bytes,
        byte[] expected,
        GatewayPublicationIndexV1 expectedIndex
    ) {
        // Decoding first means a foreign generation, foreign root or malformed file reports that
        // cause before the plain byte mismatch.
        GatewayPublicationIndexV1 decoded = verifyDecoded(
            bytes,
            expectedIndex.generation(),
            expectedIndex.canonicalRootSha256()
        );
        require(
            Arrays.equals(bytes, expected) && decoded.canonicalRootSha256().equals(expectedIndex.canonicalRootSha256()),
            "Gateway index generation address already contains different bytes"
        );
    }

    private static GatewayPublicationIndexV1 verifyDecoded(
        byte[] bytes,
        GatewayPublicationIndexV1.Generation expectedGeneration,
        String expectedCanonicalRootSha256
    ) {
        GatewayPublicationIndexV1 decoded;
        try {
            // Only IllegalArgumentException from the codec is mapped to a storage failure here;
            // callers wrap other runtime errors.
            decoded = GatewayPublicationIndexCodecV1.decode(bytes);
        } catch (IllegalArgumentException exception) {
            throw new StoreException("Stored gateway index is not strict canonical v1", exception);
        }
        require(decoded.generation().equals(expectedGeneration), "Stored gateway index belongs to another generation");
        require(
            decoded.canonicalRootSha256().equals(expectedCanonicalRootSha256),
            "Stored gateway index differs from expected root"
        );
        return decoded;
    }

    /**
     * Returns empty only when the file itself is missing. A present file must be a regular file of
     * 1 to 131072 bytes whose size, times and file key are unchanged across the read, inside a
     * chain that still verifies.
     */
    private static Optional<byte[]> readBounded(Path path, DirectoryChain parent) throws IOException {
        verifyDirectoryChain(parent);
        BasicFileAttributes before;
        try {
            before = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException missing) {
            // The chain is checked again, so an empty result refers to the directories that were
            // stamped.
            verifyDirectoryChain(parent);
            return Optional.empty();
        }
        require(
            before.isRegularFile()
                && !before.isSymbolicLink()
                && !before.isOther()
                && before.size() > 0
                && before.size() <= 131072L,
            "Gateway index is not a bounded no-follow regular file"
        );

        // toIntExact cannot overflow because the size is capped at 131072 above.
        byte[] bytes = new byte[Math.toIntExact(before.size())];
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            require(channel.size() == before.size(), "Gateway index changed before read");
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            while (buffer.hasRemaining()) {
                int read = channel.read(buffer);
                // A read of 0 or -1 means the file ended before the stat-reported size, which is
                // treated as a change.
                require(read > 0, "Gateway index ended during read");
            }
            require(channel.size() == before.size(), "Gateway index changed during read");
        }
        // A second no-follow stat detects a file replaced by rename or rewritten while it was
        // read.
        BasicFileAttributes after = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        require(
            after.isRegularFile()
                && before.size() == after.size()
                && before.creationTime().equals(after.creationTime())
                && before.lastModifiedTime().equals(after.lastModifiedTime())
                && fileKeysAgree(before.fileKey(), after.fileKey()),
            "Gateway index identity changed during read"
        );
        verifyDirectoryChain(parent);
        return Optional.of(bytes);
    }

    /**
     * Walks from the filesystem root one component at a time and stamps each directory with
     * no-follow attributes; for example /w/b7_cities yields stamps for /, /w and /w/b7_cities.
     * With create, each missing level is made separately.
     */
    private static Optional<DirectoryChain> directoryChain(Path directory, boolean create) throws IOException {
        Path path = directory.toAbsolutePath().normalize();
        Path root = path.getRoot();
        require(root != null, "Gateway index directory is not absolute");
        List<DirectoryStamp> stamps = new ArrayList<>();
        Path cursor = root;
        stamps.add(stamp(cursor, Files.readAttributes(cursor, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS)));
        for (Path name : root.relativize(path)) {
            cursor = cursor.resolve(name);
            BasicFileAttributes attributes;
            try {
                attributes = Files.readAttributes(cursor, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            } catch (NoSuchFileException missing) {
                if (!create) {
                    return Optional.empty();
                }
                try {
                    Files.createDirectory(cursor);
                } catch (FileAlreadyExistsException ignored) {
                    // A concurrent creation still must satisfy the same chain checks.
                }
                attributes = Files.readAttributes(cursor, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            }
            stamps.add(stamp(cursor, attributes));
        }
        return Optional.of(new DirectoryChain(List.copyOf(stamps)));
    }

    /**
     * Rejects links, special files and non-directories, and records the file key and creation time
     * that verifyDirectoryChain later compares.
     */
    private static DirectoryStamp stamp(Path path, BasicFileAttributes attributes) {
        require(
            attributes.isDirectory() && !attributes.isSymbolicLink() && !attributes.isOther(),
            "Gateway index storage chain contains a link or non-directory"
        );
        return new DirectoryStamp(path, attributes.fileKey(), attributes.creationTime());
    }

    /**
     * Each stamped directory must still be a non-link directory with the same file key or, where
     * the platform has no file key, the same creation time, so a directory swapped for another or
     * for a link is detected.
     */
    private static void verifyDirectoryChain(DirectoryChain chain) throws IOException {
        for (DirectoryStamp expected : chain.stamps()) {
            BasicFileAttributes actual = Files.readAttributes(
                expected.path(),
                BasicFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS
            );
            stamp(expected.path(), actual);
            require(
                fileKeysAgree(expected.fileKey(), actual.fileKey())
                    && (expected.fileKey() != null || expected.creationTime().equals(actual.creationTime())),
                "Gateway index storage directory changed during access"
            );
        }
    }

    /**
     * Two null keys agree, a null and a non-null key disagree, and otherwise equals decides.
     */
    private static boolean fileKeysAgree(Object left, Object right) {
        return left == null && right == null || left != null && left.equals(right);
    }

    /**
     * Path.startsWith compares whole name elements, so /a/bc is not inside /a/b; the parent itself
     * is also rejected, so the result is strictly below it.
     */
    private static Path contained(Path path, Path parent) {
        Path normalized = path.toAbsolutePath().normalize();
        Path normalizedParent = parent.toAbsolutePath().normalize();
        require(
            normalized.startsWith(normalizedParent) && !normalized.equals(normalizedParent),
            "Gateway index path escapes its parent"
        );
        return normalized;
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new StoreException(message);
        }
    }

    @FunctionalInterface
    interface NoReplacePublisher {
        void publish(Path destination, Path source) throws IOException;
    }

    public enum PublicationStatus {
        PUBLISHED,
        EXISTING_IDENTICAL
    }

    /**
     * The path is normalized and the root must be canonical SHA-256, so every Publication names a
     * valid address.
     */
    public record Publication(PublicationStatus status, Path path, String canonicalRootSha256) {
        public Publication {
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(path, "path");
            path = path.toAbsolutePath().normalize();
            require(GatewayCanonicalSha256.isCanonicalRoot(canonicalRootSha256), "Published index root is invalid");
        }
    }

    /**
     * Unchecked, so every verification and I/O failure of the store reaches callers as this one
     * type.
     */
    public static final class StoreException extends IllegalStateException {
        public StoreException(String message) {
            super(message);
        }

        public StoreException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * fileKey is null on platforms without file keys; creationTime then carries the identity
     * check.
     */
    private record DirectoryStamp(Path path, Object fileKey, FileTime creationTime) {
    }

    private record DirectoryChain(List<DirectoryStamp> stamps) {
    }
}
