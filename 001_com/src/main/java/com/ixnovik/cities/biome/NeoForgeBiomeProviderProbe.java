/*
 * Reads mod presence, version and file location from NeoForge's ModList. artifactSha256 hashes the
 * provider mod's file only when called. It rejects symlinks, empty files and files over a size cap
 * before streaming the bytes through SHA-256.
 */
package com.ixnovik.cities.biome;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import net.neoforged.fml.ModList;

/**
 * Reader of NeoForge's loaded-mod metadata. The artifact hash is computed only on request.
 */
public final class NeoForgeBiomeProviderProbe implements BiomeProviderProbe {
    public static final NeoForgeBiomeProviderProbe INSTANCE = new NeoForgeBiomeProviderProbe();
    /**
     * 16 × 1024 × 1024 = 16,777,216 bytes, which is 16 MiB.
     */
    private static final long MAX_PROVIDER_ARTIFACT_BYTES = 16L * 1024L * 1024L;

    private NeoForgeBiomeProviderProbe() {}

    @Override
    public boolean isLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    @Override
    public String version(String modId) {
        // Returns null rather than throwing when no container exists for modId.
        return ModList.get()
                .getModContainerById(modId)
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse(null);
    }

    @Override
    public String artifactSha256(String modId) {
        final Path normalizedPath = ModList.get()
                .getModContainerById(modId)
                .map(container -> container.getModInfo().getOwningFile().getFile().getFilePath())
                .orElseThrow(() -> new IllegalStateException(
                        "Loaded biome provider has no owning mod artifact"));
        try {
            // NOFOLLOW_LINKS makes a symbolic link fail this check even when it points to a
            // regular file.
            if (!Files.isRegularFile(normalizedPath, LinkOption.NOFOLLOW_LINKS)) {
                throw new IllegalStateException(
                        "Biome provider artifact is not a no-follow regular file: " + normalizedPath);
            }
            final long size = Files.size(normalizedPath);
            // The bound is inclusive at the top. A file of exactly 16,777,216 bytes is hashed,
            // while one byte more, or an empty file, is rejected.
            if (size <= 0L || size > MAX_PROVIDER_ARTIFACT_BYTES) {
                throw new IllegalStateException(
                        "Biome provider artifact size is outside the bounded contract: " + size);
            }
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The file is streamed in 8192-byte chunks, so memory use stays fixed regardless of
            // file size. Try-with-resources closes the file even when a read fails.
            try (InputStream input = new DigestInputStream(Files.newInputStream(normalizedPath), digest)) {
                final byte[] buffer = new byte[8192];
                while (input.read(buffer) != -1) {
                    // The digest stream consumes every byte exactly once.
                }
            }
            // SHA-256 gives 32 bytes, which format as 64 lowercase hex characters.
            return HexFormat.of().formatHex(digest.digest());
        } catch (IOException exception) {
            // Checked failures are rethrown as IllegalStateException, a RuntimeException.
            throw new IllegalStateException("Cannot hash the biome provider artifact", exception);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", exception);
        }
    }
}
