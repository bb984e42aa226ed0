/*
 * Captures a diagnostic receipt for the JAR that NeoForge reports as owning the mod with ID
 * lostcities. It streams the file through SHA-256 while counting bytes, and checks the file's
 * no-follow attributes both before and after the read. It throws IllegalStateException if the file
 * is not a regular file within the size bound, or if its attributes changed. The constructor then
 * re-checks the count and digest and derives a canonical root from the mod ID, byte count and
 * digest through the nested length-prefixed HashWriter. Both eligibility queries return false, so
 * a receipt carries evidence only.
 */
package com.ixnovik.cities.city.terrace.runtime.publication;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

/** Non-authoritative byte diagnostic for a live Lost Cities JAR. */
public final class LiveLostCitiesArtifactReceipt {
    /**
     * Written first into the root hash as its domain, so roots built under a different schema
     * string cannot coincide with these.
     */
    public static final String SCHEMA = "dtc-cities:live-lost-cities-artifact-receipt:v2";
    public static final String MOD_ID = "lostcities";
    /**
     * 64 MiB, that is 67,108,864 bytes; enforced on the attributes before and after reading, on
     * the running count during reading, and again in the constructor.
     */
    public static final long MAX_ARTIFACT_BYTES = 64L * 1024L * 1024L;

    /**
     * Default hook used by capture; it does nothing between closing the stream and the second
     * attribute read.
     */
    private static final ArtifactReadHook NO_HOOK = path -> {};

    private final String observedVersion;
    private final Path owningFile;
    private final long artifactBytes;
    private final String artifactSha256;
    private final String canonicalRootSha256;

    private LiveLostCitiesArtifactReceipt(String observedVersion, Path owningFile, long artifactBytes,
            String artifactSha256) {
        // A null version becomes the text "null" here rather than failing; the version is stored
        // but is not hashed into the root.
        this.observedVersion = String.valueOf(observedVersion);
        this.owningFile = Objects.requireNonNull(owningFile, "Lost Cities owning file").toAbsolutePath().normalize();
        // Rejects zero as well as anything over the bound, so an empty file never yields a
        // receipt.
        if (artifactBytes < 1L || artifactBytes > MAX_ARTIFACT_BYTES) {
            throw new IllegalArgumentException("Lost Cities receipt exceeds its diagnostic byte bound");
        }
        this.artifactBytes = artifactBytes;
        // Accepts only 64 lowercase hex digits; HexFormat.of() in captureBounded emits lowercase,
        // so digests computed there pass this check.
        this.artifactSha256 = canonicalSha256(artifactSha256);
        // Computed last because it reads artifactBytes and artifactSha256; the path and version
        // are not part of the root, so the same bytes at two paths give the same root.
        this.canonicalRootSha256 = calculateRoot();
    }

    /** Opens and hashes the currently loaded owning JAR; failures throw. */
    public static LiveLostCitiesArtifactReceipt capture() {
        var loadedMods = ModList.get();
        // A null ModList is treated as loaded-mod metadata not being available and is reported as
        // IllegalStateException.
        if (loadedMods == null) {
            throw new IllegalStateException("NeoForge loaded-mod metadata is unavailable");
        }
        ModContainer modContainer = loadedMods.getModContainerById(MOD_ID)
                .orElseThrow(() -> new IllegalStateException("Lost Cities is not loaded under mod ID " + MOD_ID));
        return captureBounded(modContainer.getModInfo().getVersion().toString(),
                modContainer.getModInfo().getOwningFile().getFile().getFilePath(), NO_HOOK);
    }

    /**
     * Package-private entry for tests: same capture logic on any path, with a hook that runs after
     * the stream closes and before the second attribute read, so a test can alter the file in that
     * window.
     */
    static LiveLostCitiesArtifactReceipt captureForTesting(String version, Path file,
            ArtifactReadHook readHook) {
        return captureBounded(version, file, readHook);
    }

    public String schema() {
        return SCHEMA;
    }

    public String observedVersion() {
        return observedVersion;
    }

    public Path owningFile() {
        return owningFile;
    }

    public long artifactBytes() {
        return artifactBytes;
    }

    public String artifactSha256() {
        return artifactSha256;
    }

    public String canonicalRootSha256() {
        return canonicalRootSha256;
    }

    /** A receipt alone never authorizes runtime publication or native materialization. */
    public boolean runtimeEligible() {
        return false;
    }

    public boolean authorizesMaterialization() {
        return false;
    }

    /**
     * Reads attributes without following links, hashes the file in 64 KiB chunks, runs the hook,
     * reads attributes again, and accepts the result only if both snapshots describe the same
     * regular file; IOException and counter overflow become IllegalStateException with the cause
     * attached.
     */
    private static LiveLostCitiesArtifactReceipt captureBounded(String version, Path file,
            ArtifactReadHook readHook) {
        Path artifact = Objects.requireNonNull(file, "Lost Cities owning file").toAbsolutePath().normalize();
        Objects.requireNonNull(readHook, "artifact read hook");
        try {
            BasicFileAttributes before = Files.readAttributes(artifact, BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS);
            requireBoundedRegularFile(artifact, before);
            MessageDigest digest = sha256Digest();
            long byteCount = 0L;
            try (InputStream input = Files.newInputStream(artifact, StandardOpenOption.READ,
                    LinkOption.NOFOLLOW_LINKS)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // addExact turns a long overflow into ArithmeticException, handled below,
                    // though the bound check on the next line throws long before the count could
                    // reach that range.
                    byteCount = Math.addExact(byteCount, read);
                    // Checked during the read because the file can grow after the first attribute
                    // read; the chunk that crosses the bound is never fed to the digest.
                    if (byteCount > MAX_ARTIFACT_BYTES) {
                        throw new IllegalStateException("Lost Cities artifact grew beyond its diagnostic byte bound");
                    }
                    digest.update(buffer, 0, read);
                }
            }
            readHook.afterRead(artifact);
            BasicFileAttributes after = Files.readAttributes(artifact, BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS);
            requireBoundedRegularFile(artifact, after);
            // Example: a file whose size or modified time differs between the two reads fails here
            // even though the bytes hashed were read without error; byteCount is re-checked
            // because the stream may return fewer bytes than the size seen earlier.
            if (byteCount < 1L || byteCount > MAX_ARTIFACT_BYTES || !sameFile(before, after)) {
                throw new IllegalStateException("Lost Cities artifact changed during live verification: " + artifact);
            }
            String sha256 = HexFormat.of().formatHex(digest.digest());
            return new LiveLostCitiesArtifactReceipt(version, artifact, byteCount, sha256);
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot verify the live Lost Cities artifact: " + artifact, exception);
        } catch (ArithmeticException exception) {
            throw new IllegalStateException("Lost Cities artifact byte count overflow", exception);
        }
    }

    private static void requireBoundedRegularFile(Path artifact, BasicFileAttributes attributes) {
        if (!attributes.isRegularFile() || attributes.isSymbolicLink() || attributes.isOther() || attributes.size() < 1L
                || attributes.size() > MAX_ARTIFACT_BYTES) {
            throw new IllegalStateException("Lost Cities artifact is not a bounded no-follow regular file: " + artifact);
        }
    }

    private static boolean sameFile(BasicFileAttributes before, BasicFileAttributes after) {
        // Any difference in type flags, size, creation time, last-modified time or file key is
        // treated as the file having changed during the read.
        return before.isRegularFile() && after.isRegularFile() && !before.isSymbolicLink() && !after.isSymbolicLink()
                && !before.isOther() && !after.isOther() && before.size() == after.size()
                && before.creationTime().equals(after.creationTime())
                && before.lastModifiedTime().equals(after.lastModifiedTime())
                && fileKeysAgree(before.fileKey(), after.fileKey());
    }

    private static boolean fileKeysAgree(Object before, Object after) {
        // Filesystems may report no file key; two nulls count as agreement, as Objects.equals also
        // gives.
        return (before == null && after == null) || Objects.equals(before, after);
    }

    private String calculateRoot() {
        // Encoding order is fixed as domain, mod_id, artifact_bytes, artifact_sha256; reordering
        // these calls changes every root.
        HashWriter hash = new HashWriter(SCHEMA);
        hash.text("mod_id", MOD_ID);
        hash.longValue("artifact_bytes", artifactBytes);
        hash.text("artifact_sha256", artifactSha256);
        return hash.finish();
    }

    private static String canonicalSha256(String value) {
        if (value == null || !value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Lost Cities diagnostic digest is not canonical SHA-256");
        }
        return value;
    }

    private static MessageDigest sha256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    @FunctionalInterface
    interface ArtifactReadHook {
        void afterRead(Path artifact) throws IOException;
    }

    private static final class HashWriter {
        private final MessageDigest digest = sha256Digest();

        private HashWriter(String domain) {
            text("domain", domain);
        }

        private void text(String name, String value) {
            // Each field is a type byte, a 4-byte big-endian name length, the name, then the
            // value; strings also carry a 4-byte length, so "ab"+"c" and "a"+"bc" hash
            // differently. Example: text("mod_id", "lostcities") feeds 's', 00000006, the 6 name
            // bytes, 0000000A, then the 10 value bytes.
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            label(name, (byte) 's');
            digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
            digest.update(bytes);
        }

        private void longValue(String name, long value) {
            label(name, (byte) 'l');
            // Longs are written as 8 big-endian bytes with no length prefix, since their size is
            // fixed.
            digest.update(ByteBuffer.allocate(Long.BYTES).putLong(value).array());
        }

        private void label(String name, byte type) {
            byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
            digest.update(type);
            digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
            digest.update(bytes);
        }

        private String finish() {
            return HexFormat.of().formatHex(digest.digest());
        }
    }
}
