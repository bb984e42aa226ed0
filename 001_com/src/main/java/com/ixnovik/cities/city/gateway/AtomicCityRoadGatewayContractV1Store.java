/*
 * Stores and reloads city-road gateway contracts as files whose path comes from the contract's
 * world root, a SHA-256 of its city id and its own root. publish encodes the contract, writes it
 * to a forced temporary file in the target directory, reads it back and hard-links it to the final
 * name, so the target appears only with complete bytes and is never replaced. open reads the same
 * address, decodes strictly and rejects a contract whose world, city or root differ from the
 * request. Both share readBounded, and failures surface as the publication index store's
 * StoreException.
 */
package com.ixnovik.cities.city.gateway;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Optional;

/**
 * Per-city store of exact city-road gateway contracts, content-addressed by world identity, city
 * and contract root under {@code b7_cities/gateway_contracts/v1}. A contract is published once by
 * a no-replace hard link of a verified temporary file; every read is decoded by the strict codec
 * and checked against the requested world, city and root.
 */
public final class AtomicCityRoadGatewayContractV1Store {
    /**
     * Absolute and normalized, so paths built from it compare equal however the caller spelled the
     * root.
     */
    private final Path worldStorageRoot;
    /**
     * Fixed subtree under the world root in which every contract path is resolved.
     */
    private final Path contractsRoot;

    public AtomicCityRoadGatewayContractV1Store(Path worldStorageRoot) {
        this.worldStorageRoot = Objects.requireNonNull(worldStorageRoot, "world storage root")
            .toAbsolutePath()
            .normalize();
        // A path such as / normalizes to its own filesystem root and is refused, so contracts
        // never land directly in a filesystem root.
        require(
            this.worldStorageRoot.getRoot() != null && !this.worldStorageRoot.equals(this.worldStorageRoot.getRoot()),
            "Filesystem root is not a valid world storage root"
        );
        this.contractsRoot = this.worldStorageRoot.resolve("b7_cities").resolve("gateway_contracts").resolve("v1");
    }

    public Path worldStorageRoot() {
        return worldStorageRoot;
    }

    /** Single canonical address of one exact contract. */
    public Path contractPathFor(CityRoadGatewayContractV1.WorldIdentity world, String cityId, String rootSha256) {
        Objects.requireNonNull(world, "world identity");
        Objects.requireNonNull(cityId, "city ID");
        // The root is checked before it becomes a file name, so the last path segment is always a
        // canonical digest plus .json.
        require(GatewayCanonicalSha256.isCanonicalRoot(rootSha256), "Contract root is not canonical SHA-256");
        // The city id is hashed into a 64-character hex directory name, so any city id string maps
        // to exactly one directory level.
        return contractsRoot
            .resolve(world.canonicalRootSha256())
            .resolve(sha256(cityId))
            .resolve(rootSha256 + ".json");
    }

    /** Publishes the contract, or accepts an identical one already at its address. */
    public synchronized Path publish(CityRoadGatewayContractV1 contract) {
        Objects.requireNonNull(contract, "gateway contract");
        byte[] encoded = CityRoadGatewayCodecV1.encode(contract);
        Path path = contractPathFor(contract.world(), contract.cityPlan().cityId(), contract.canonicalRootSha256());
        Path temporary = null;
        try {
            Files.createDirectories(path.getParent());
            // An existing file with identical bytes makes publishing idempotent; different bytes
            // at the same address throw instead of being overwritten.
            Optional<byte[]> existing = readBounded(path);
            if (existing.isPresent()) {
                require(Arrays.equals(existing.orElseThrow(), encoded),
                    "Gateway contract address already contains different bytes");
                return path;
            }
            // Created in the target directory so the hard link below stays on the same filesystem.
            temporary = Files.createTempFile(path.getParent(), ".gateway-contract-pending-", ".tmp");
            Files.write(temporary, encoded, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
                // Forcing before linking means the bytes are on disk before the final name can
                // point at them.
                channel.force(true);
            }
            // Reading the temporary back confirms the stored bytes equal the encoding before they
            // are published.
            require(Arrays.equals(readBounded(temporary).orElseThrow(), encoded), "Gateway contract temporary failed readback");
            try {
                // createLink fails when the target exists, so it never replaces a contract; if a
                // concurrent publisher linked first, its bytes are compared instead.
                Files.createLink(path, temporary);
            } catch (FileAlreadyExistsException raced) {
                require(Arrays.equals(readBounded(path).orElseThrow(), encoded),
                    "Gateway contract address already contains different bytes");
            } catch (UnsupportedOperationException exception) {
                throw new AtomicGatewayPublicationIndexV1Store.StoreException(
                    "Filesystem cannot atomically pin gateway contract", exception);
            }
            return path;
        } catch (AtomicGatewayPublicationIndexV1Store.StoreException exception) {
            // Already a StoreException, so passed through instead of being wrapped by the next
            // catch.
            throw exception;
        } catch (IOException | RuntimeException exception) {
            throw new AtomicGatewayPublicationIndexV1Store.StoreException(
                "Could not atomically publish gateway contract " + path, exception);
        } finally {
            // Removing the temporary name leaves the linked target in place, since both names
            // refer to the same file.
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                    // Best-effort cleanup of the temporary name; the published link stays.
                }
            }
        }
    }

    /** Reopens one exact contract; a decoded contract of another world, city or root is a failure. */
    public synchronized Optional<CityRoadGatewayContractV1> open(
        CityRoadGatewayContractV1.WorldIdentity world,
        String cityId,
        String expectedRootSha256
    ) {
        Path path = contractPathFor(world, cityId, expectedRootSha256);
        try {
            Optional<byte[]> bytes = readBounded(path);
            if (bytes.isEmpty()) {
                return Optional.empty();
            }
            CityRoadGatewayContractV1 contract;
            try {
                // A decoding failure is reported as a non-canonical stored file rather than as an
                // absent one.
                contract = CityRoadGatewayCodecV1.decode(bytes.orElseThrow());
            } catch (IllegalArgumentException exception) {
                throw new AtomicGatewayPublicationIndexV1Store.StoreException(
                    "Stored gateway contract is not strict canonical v1", exception);
            }
            // Bytes that decode cleanly but sit under the wrong address are refused by these three
            // identity checks.
            require(contract.world().equals(world), "Stored gateway contract belongs to another world");
            require(contract.cityPlan().cityId().equals(cityId), "Stored gateway contract belongs to another city");
            require(contract.canonicalRootSha256().equals(expectedRootSha256),
                "Stored gateway contract differs from expected root");
            return Optional.of(contract);
        } catch (AtomicGatewayPublicationIndexV1Store.StoreException exception) {
            throw exception;
        } catch (IOException | RuntimeException exception) {
            throw new AtomicGatewayPublicationIndexV1Store.StoreException(
                "Could not reopen exact gateway contract " + path, exception);
        }
    }

    private static Optional<byte[]> readBounded(Path path) throws IOException {
        BasicFileAttributes attributes;
        try {
            // NOFOLLOW_LINKS reads attributes of a link itself, so a symbolic link at the address
            // is not a regular file and fails the check below.
            attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException missing) {
            return Optional.empty();
        }
        // An empty file or one larger than the codec's UTF-8 bound is refused before any bytes are
        // read.
        require(
            attributes.isRegularFile()
                && attributes.size() > 0
                && attributes.size() <= CityRoadGatewayCodecV1.MAX_UTF8_BYTES,
            "Gateway contract is not a bounded no-follow regular file"
        );
        byte[] bytes = Files.readAllBytes(path);
        // A length differing from the size read earlier means the file changed between the two
        // calls.
        require(bytes.length == attributes.size(), "Gateway contract changed during read");
        return Optional.of(bytes);
    }

    private static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", impossible);
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AtomicGatewayPublicationIndexV1Store.StoreException(message);
        }
    }
}
