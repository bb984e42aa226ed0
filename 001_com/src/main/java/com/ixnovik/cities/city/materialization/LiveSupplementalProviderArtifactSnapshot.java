/*
 * Checks that the jar files of external mods used by a plan's supplemental writes match pinned
 * SHA-256 digests, and folds the results into a receipt root. captureReferenced matches each
 * SUPPLEMENTAL write to its palette variant and skips vanilla providers. It sends
 * registry-state-bound providers to ReferencedSupplementalStateCapability and collects
 * artifact-bound ones as mod ID to digest pins. captureExactArtifacts validates and sorts those
 * pins, resolves each mod's owning file through a lookup, and hashStableArtifact streams each file
 * without following links, comparing file attributes before and after. The constructor picks
 * schema v1 or v3 depending on whether a state capability exists, then hashes the receipts and,
 * under v3, the capability root. runtimeEligible and authorizesMaterialization return false
 * regardless of contents.
 */
package com.ixnovik.cities.city.materialization;

import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan;
import com.ixnovik.cities.city.terrace.material.TerraceMaterialPalette;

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
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import net.neoforged.fml.ModList;

/**
 * Streams the selected pinned external supplemental provider artifacts and produces a non-authorizing
 * provider receipt root.
 *
 * <p>Possession of the artifacts or of a registry-state capability never authorizes writes.
 */
public final class LiveSupplementalProviderArtifactSnapshot {
    /**
     * Used when no state capability is present. SEMANTIC_REGISTRY_SCHEMA is used when one is
     * present and also adds the capability root to the hash.
     */
    public static final String SCHEMA =
            "dtc-cities:live-supplemental-provider-artifacts:v1";
    public static final String SEMANTIC_REGISTRY_SCHEMA =
            "dtc-cities:live-supplemental-provider-artifacts:v3";
    /**
     * 512 MiB, that is 536,870,912 bytes. It bounds both the size reported by file attributes and
     * the bytes actually read.
     */
    public static final long MAX_PROVIDER_ARTIFACT_BYTES = 512L * 1024L * 1024L;
    /**
     * Checked before any pin is validated or any file is opened.
     */
    public static final int MAX_REFERENCED_PROVIDERS = 32;
    /**
     * One to 64 lowercase characters; "minecraft" is rejected separately wherever this pattern is
     * applied.
     */
    private static final Pattern MOD_ID = Pattern.compile("[a-z0-9_.-]{1,64}");
    /**
     * Lowercase hex only, so an uppercase pin is rejected even when it names the same digest.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
    /**
     * No-op hook for the production capture paths.
     */
    private static final ArtifactReadHook NO_HOOK = ignored -> {
    };

    private final List<Receipt> receipts;
    private final Optional<ReferencedSupplementalStateCapability> stateCapability;
    private final String schema;
    private final String canonicalRootSha256;

    private LiveSupplementalProviderArtifactSnapshot(List<Receipt> receipts) {
        this(receipts, Optional.empty());
    }

    private LiveSupplementalProviderArtifactSnapshot(
            List<Receipt> receipts,
            Optional<ReferencedSupplementalStateCapability> stateCapability) {
        // The root is computed from this copy, so receipts() and canonicalRootSha256 always agree.
        this.receipts = List.copyOf(receipts);
        this.stateCapability = Objects.requireNonNull(
                stateCapability, "optional semantic registry-state capability");
        // calculateRoot calls orElseThrow only under v3, which is safe because v3 is chosen
        // exactly when the capability is present.
        this.schema = this.stateCapability.isPresent()
                ? SEMANTIC_REGISTRY_SCHEMA : SCHEMA;
        this.canonicalRootSha256 = calculateRoot(
                this.receipts, this.stateCapability, schema);
    }

    /** Captures the loaded artifacts of every external provider referenced by the plan's supplemental writes. */
    static LiveSupplementalProviderArtifactSnapshot captureReferenced(
            TerracedCityExecutionPlan plan, TerraceMaterialPalette palette) {
        Objects.requireNonNull(plan, "execution plan");
        Objects.requireNonNull(palette, "terrace material palette");
        // The TreeMap keeps pins sorted by mod ID. The LinkedHashSet drops repeated state-bound
        // mod IDs before Set.copyOf.
        TreeMap<String, String> expectedByMod = new TreeMap<>();
        LinkedHashSet<String> registryStateBoundMods = new LinkedHashSet<>();
        for (TerracedCityExecutionPlan.ChunkExecution chunk : plan.chunks()) {
            for (TerracedCityExecutionPlan.BlockWrite write : chunk.writes()) {
                // Only supplemental writes name a palette variant; all other writes are ignored.
                if (write.mode()
                        != TerracedCityExecutionPlan.WriteMode.SUPPLEMENTAL) {
                    continue;
                }
                // A missing variant ID or an unknown variant throws IllegalArgumentException
                // before any file is read.
                String variantId = write.supplementalVariantId().orElseThrow(
                        () -> new IllegalArgumentException(
                                "Supplemental write has no exact palette variant"));
                TerraceMaterialPalette.Variant variant = palette.variant(variantId)
                        .orElseThrow(() -> new IllegalArgumentException(
                                "Unknown supplemental palette variant: " + variantId));
                // Both the resolved state and the placement role must equal the variant's values
                // exactly.
                if (!write.resolvedState().equals(variant.baseBlockState())
                        || write.placementRole() != variant.placementRole()) {
                    throw new IllegalArgumentException(
                            "Supplemental write does not exactly match its palette variant");
                }
                TerraceMaterialPalette.Provider provider = variant.provider();
                if ("minecraft".equals(provider.modId())) {
                    continue; // Vanilla blocks have no provider artifact.
                }
                // A state-bound provider is recorded even if an artifact digest is also present,
                // because the check happens before isArtifactBound.
                if (provider.isRegistryStateBound()) {
                    // Registry-state-bound providers are covered by the state
                    // capability rather than by an artifact digest.
                    registryStateBoundMods.add(provider.modId());
                    continue;
                }
                if (!provider.isArtifactBound()) {
                    throw new IllegalArgumentException(
                            "External palette provider has no supported binding mode");
                }
                // The same mod pinned twice with one digest is accepted once. Two different
                // digests for the same mod throw.
                String digest = provider.artifactSha256().orElseThrow(() -> new IllegalArgumentException(
                        "External palette provider has no pinned artifact digest"));
                String prior = expectedByMod.putIfAbsent(provider.modId(), digest);
                if (prior != null && !prior.equals(digest)) {
                    throw new IllegalArgumentException(
                            "Referenced palette variants disagree on provider artifact digest");
                }
            }
        }
        // Artifacts are hashed before the state capability is captured, so an artifact failure
        // throws first.
        List<Receipt> receipts = captureExactArtifacts(
                expectedByMod, LiveSupplementalProviderArtifactSnapshot::owningFile, NO_HOOK);
        // The capability exists only if at least one state-bound mod was referenced, and that
        // choice sets the v1 or v3 schema.
        Optional<ReferencedSupplementalStateCapability> state = registryStateBoundMods.isEmpty()
                ? Optional.empty()
                : Optional.of(ReferencedSupplementalStateCapability.captureReferenced(
                        plan, palette, Set.copyOf(registryStateBoundMods)));
        return new LiveSupplementalProviderArtifactSnapshot(receipts, state);
    }

    /** Captures the loaded artifacts of the given providers against their pinned digests. */
    static LiveSupplementalProviderArtifactSnapshot captureRequiredProviders(Map<String, String> expectedDigests) {
        // An empty map reads no files and gives a v1 root over zero receipts.
        Objects.requireNonNull(expectedDigests, "pinned provider requirements");
        if (expectedDigests.isEmpty()) {
            return new LiveSupplementalProviderArtifactSnapshot(List.of());
        }
        return new LiveSupplementalProviderArtifactSnapshot(captureExactArtifacts(
                expectedDigests, LiveSupplementalProviderArtifactSnapshot::owningFile, NO_HOOK));
    }

    /** Runtime-free seam for testing changes immediately after each reference closes. */
    static LiveSupplementalProviderArtifactSnapshot captureForTesting(
            Map<String, String> expectedByMod,
            ProviderPathLookup owningFiles,
            ArtifactReadHook afterReadReferenceClosed) {
        // The caller supplies the file lookup and the hook, so no loaded mod list is needed; the
        // result never carries a state capability.
        return new LiveSupplementalProviderArtifactSnapshot(
                captureExactArtifacts(expectedByMod, owningFiles, afterReadReferenceClosed));
    }

    public List<Receipt> receipts() {
        return receipts;
    }

    public int providerCount() {
        return receipts.size();
    }

    public Optional<ReferencedSupplementalStateCapability> stateCapability() {
        return stateCapability;
    }

    public String schema() {
        return schema;
    }

    public String canonicalRootSha256() {
        return canonicalRootSha256;
    }

    /** Always false: possession of external provider bytes does not prove placement authority. */
    public boolean runtimeEligible() {
        return false;
    }

    /**
     * Fixed at false, like runtimeEligible.
     */
    public boolean authorizesMaterialization() {
        return false;
    }

    /**
     * Validates every pin before opening any file, so a bad entry late in the map fails without
     * any reads.
     */
    private static List<Receipt> captureExactArtifacts(
            Map<String, String> expectedByMod,
            ProviderPathLookup owningFiles,
            ArtifactReadHook afterReadReferenceClosed) {
        Objects.requireNonNull(expectedByMod, "expected provider artifact digests");
        Objects.requireNonNull(owningFiles, "provider owning-file lookup");
        Objects.requireNonNull(afterReadReferenceClosed, "artifact read hook");
        if (expectedByMod.size() > MAX_REFERENCED_PROVIDERS) {
            throw new IllegalArgumentException("Referenced provider count exceeds budget");
        }
        TreeMap<String, String> sorted = new TreeMap<>();
        for (Map.Entry<String, String> entry : expectedByMod.entrySet()) {
            String modId = Objects.requireNonNull(entry.getKey(), "provider mod ID");
            String expected = Objects.requireNonNull(entry.getValue(), "provider digest");
            // "minecraft" is rejected because vanilla blocks have no artifact to pin.
            if ("minecraft".equals(modId) || !MOD_ID.matcher(modId).matches()) {
                throw new IllegalArgumentException("Invalid external provider mod ID: " + modId);
            }
            if (!SHA256.matcher(expected).matches()) {
                throw new IllegalArgumentException("Invalid expected provider SHA-256 digest");
            }
            if (sorted.putIfAbsent(modId, expected) != null) {
                throw new IllegalArgumentException("Duplicate external provider requirement");
            }
        }
        // Receipts follow sorted mod ID order, so the root does not depend on the caller's map
        // order.
        List<Receipt> receipts = new ArrayList<>(sorted.size());
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            // An unloaded provider is a runtime state problem, so it throws IllegalStateException
            // rather than IllegalArgumentException.
            Path owningFile = owningFiles.owningFile(entry.getKey()).orElseThrow(
                    () -> new IllegalStateException("Referenced supplemental provider is not loaded: "
                            + entry.getKey()));
            receipts.add(hashStableArtifact(
                    entry.getKey(), owningFile, entry.getValue(), afterReadReferenceClosed));
        }
        return List.copyOf(receipts);
    }

    /**
     * A null ModList throws. A mod that is not loaded gives an empty Optional, which the caller
     * turns into an error.
     */
    private static Optional<Path> owningFile(String modId) {
        ModList loadedMods = ModList.get();
        if (loadedMods == null) {
            throw new IllegalStateException(
                    "NeoForge loaded-mod metadata is unavailable for provider: " + modId);
        }
        return loadedMods.getModContainerById(modId)
                .map(container -> container.getModInfo().getOwningFile().getFile().getFilePath());
    }

    /**
     * Accepts the file only if it is a bounded regular file before and after reading, its
     * attributes are unchanged, the streamed byte count equals the size reported earlier, and the
     * digest matches the pin.
     */
    private static Receipt hashStableArtifact(
            String modId,
            Path owningFile,
            String expectedSha256,
            ArtifactReadHook afterReadReferenceClosed) {
        // This absolute, normalized path is used for both reads and the receipt.
        Path normalized = Objects.requireNonNull(owningFile, "provider owning file")
                .toAbsolutePath().normalize();
        try {
            // NOFOLLOW_LINKS makes a symbolic link report itself rather than its target, so
            // requireRegularBounded rejects it.
            BasicFileAttributes before = Files.readAttributes(
                    normalized, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            requireRegularBounded(normalized, before);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long size = 0L;
            try (InputStream input = Files.newInputStream(
                    normalized, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The size is counted from bytes actually read and checked per 64 KiB chunk,
                    // so a file that grows mid-read stops at the cap.
                    size = java.lang.Math.addExact(size, read);
                    if (size > MAX_PROVIDER_ARTIFACT_BYTES) {
                        throw new IllegalStateException(
                                "Provider artifact grew beyond the bounded read contract");
                    }
                    digest.update(buffer, 0, read);
                }
            }
            // Runs after the stream is closed but before the second attribute read, so a change
            // made in the hook shows up in the comparison below.
            afterReadReferenceClosed.afterRead(normalized);
            BasicFileAttributes after = Files.readAttributes(
                    normalized, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            requireRegularBounded(normalized, after);
            // Reject the artifact if its size or file metadata changed while it was being read.
            if (size != before.size() || !sameFile(before, after)) {
                throw new IllegalStateException(
                        "Supplemental provider artifact changed during verification: " + normalized);
            }
            String actual = HexFormat.of().formatHex(digest.digest());
            // The digest is compared only after the stability checks, so a mismatch reported here
            // refers to an unchanged file.
            if (!expectedSha256.equals(actual)) {
                throw new IllegalStateException(
                        "Supplemental provider artifact SHA-256 differs from palette pin: " + modId);
            }
            // Expected and actual are equal here, and the review root is empty, which is the only
            // form the Receipt constructor accepts.
            return new Receipt(modId, normalized, size, expectedSha256, actual, Optional.empty());
        } catch (IOException failure) {
            throw new IllegalStateException(
                    "Cannot verify supplemental provider artifact: " + modId, failure);
        } catch (NoSuchAlgorithmException failure) {
            throw new IllegalStateException("SHA-256 is unavailable", failure);
        } catch (ArithmeticException failure) {
            throw new IllegalStateException(
                    "Supplemental provider artifact byte count overflow", failure);
        }
    }

    /**
     * A size of zero is rejected along with anything over 512 MiB.
     */
    private static void requireRegularBounded(Path path, BasicFileAttributes attributes) {
        if (!attributes.isRegularFile() || attributes.isSymbolicLink()
                || attributes.size() < 1L || attributes.size() > MAX_PROVIDER_ARTIFACT_BYTES) {
            throw new IllegalStateException(
                    "Supplemental provider is not a bounded no-follow regular file: " + path);
        }
    }

    /**
     * The file key may be null on some file systems, so Objects.equals treats two nulls as the
     * same.
     */
    private static boolean sameFile(BasicFileAttributes before, BasicFileAttributes after) {
        return before.isRegularFile() && after.isRegularFile()
                && !before.isSymbolicLink() && !after.isSymbolicLink()
                && before.size() == after.size()
                && before.lastModifiedTime().equals(after.lastModifiedTime())
                && before.creationTime().equals(after.creationTime())
                && Objects.equals(before.fileKey(), after.fileKey());
    }

    private static String calculateRoot(
            List<Receipt> receipts,
            Optional<ReferencedSupplementalStateCapability> stateCapability,
            String schema) {
        // The stream is: schema, receipt count, then for each receipt the mod ID, byte size and
        // digest, and under v3 the capability root last. The owning path is not hashed.
        Hasher hasher = new Hasher();
        hasher.text(schema);
        hasher.integer(receipts.size());
        for (Receipt receipt : receipts) {
            hasher.text(receipt.modId());
            hasher.longValue(receipt.sizeBytes());
            hasher.text(receipt.artifactSha256());
        }
        if (SEMANTIC_REGISTRY_SCHEMA.equals(schema)) {
            hasher.text(stateCapability.orElseThrow().canonicalRootSha256());
        }
        return hasher.finish();
    }

    /** Resolves the owning file of a loaded provider. */
    @FunctionalInterface
    interface ProviderPathLookup {
        /**
         * Returns an empty Optional when the mod is not loaded.
         */
        Optional<Path> owningFile(String modId);
    }

    @FunctionalInterface
    interface ArtifactReadHook {
        /**
         * May throw IOException, which hashStableArtifact reports as a verification failure.
         */
        void afterRead(Path owningFile) throws IOException;
    }

    /**
     * A record built only after a verified read; the constructor re-checks every field.
     */
    public record Receipt(
            String modId,
            Path owningFile,
            long sizeBytes,
            String expectedArtifactSha256,
            String measuredArtifactSha256,
            Optional<String> compatibilityReviewRootSha256) {

        /** The verified digest: expected and measured digests are equal. */
        public String artifactSha256() {
            // Returns the expected digest, which the constructor requires to equal the measured
            // one.
            return expectedArtifactSha256;
        }

        /**
         * Normalizes the path, then rejects: a bad or vanilla mod ID, a size outside 1 byte to 512
         * MiB, malformed digests, unequal digests, and any present review root.
         */
        public Receipt {
            modId = Objects.requireNonNull(modId, "provider mod ID");
            owningFile = Objects.requireNonNull(owningFile, "provider owning file")
                    .toAbsolutePath().normalize();
            expectedArtifactSha256 = Objects.requireNonNull(
                    expectedArtifactSha256, "expected provider artifact SHA-256");
            measuredArtifactSha256 = Objects.requireNonNull(
                    measuredArtifactSha256, "measured provider artifact SHA-256");
            compatibilityReviewRootSha256 = Objects.requireNonNull(
                    compatibilityReviewRootSha256, "optional compatibility review root");
            if (!MOD_ID.matcher(modId).matches() || "minecraft".equals(modId)
                    || sizeBytes < 1L || sizeBytes > MAX_PROVIDER_ARTIFACT_BYTES
                    || !SHA256.matcher(expectedArtifactSha256).matches()
                    || !SHA256.matcher(measuredArtifactSha256).matches()
                    || compatibilityReviewRootSha256
                    .filter(digest -> !SHA256.matcher(digest).matches()).isPresent()
                    || !expectedArtifactSha256.equals(measuredArtifactSha256)
                    || compatibilityReviewRootSha256.isPresent()) {
                throw new IllegalArgumentException("Invalid provider artifact receipt");
            }
        }
    }

    /**
     * Uses the same length-prefixed, big-endian encoding as the Hasher in
     * ActiveBlockRegistrySnapshot.
     */
    private static final class Hasher {
        private final MessageDigest digest;

        private Hasher() {
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException failure) {
                throw new IllegalStateException("SHA-256 is unavailable", failure);
            }
        }

        private void text(String value) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            integer(bytes.length);
            digest.update(bytes);
        }

        private void integer(int value) {
            digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
        }

        private void longValue(long value) {
            digest.update(ByteBuffer.allocate(Long.BYTES).putLong(value).array());
        }

        private String finish() {
            return HexFormat.of().formatHex(digest.digest());
        }
    }
}
