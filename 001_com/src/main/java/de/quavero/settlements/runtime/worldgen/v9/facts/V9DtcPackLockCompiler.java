/*
 * Builds a canonical, newline-joined UTF-8 text describing the installed loader, the relevant mod
 * artifacts, the catalog fingerprints and a fixed revision vector, and uses its SHA-256 as the
 * pack-lock root. The production path is captureForPromotion. It calls discoverInstalledArtifacts,
 * which hashes each relevant loader file through observeArtifactForContract and filters the
 * results with selectRelevantForContract. It then calls canonicalizeForContract, which validates
 * the input, checks modeled memory and work budgets, and hashes the bytes. Catalog roots,
 * artifacts and mods are sorted before encoding, so the same facts in any list order give the same
 * root. The three entry points report validation, budget and I/O failures as result values
 * carrying a Status and a Reason. Internally the private InvalidInput exception carries the Reason
 * up to their catch blocks.
 */
package de.quavero.settlements.runtime.worldgen.v9.facts;

import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;
import de.quavero.settlements.runtime.reload.DtcCatalogFamily;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.VersionInfo;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;

/** Canonical pack-lock identity for the V9 effective registry. */
final class V9DtcPackLockCompiler {
    /**
     * Written as the format= line of the canonical text, so changing it changes every pack-lock
     * root.
     */
    static final int FORMAT_VERSION = 2;
    /**
     * Ceiling of 128 MiB for the modeled peak. Caller Limits can only lower it, because
     * canonicalizeForContract takes the smaller of the two values.
     */
    static final long HARD_MAX_MODELED_OWNED_PEAK_BYTES = 128L * 1024L * 1024L;
    /**
     * 2^20 = 1,048,576 units. It caps canonicalization, each file observation, the loader scan
     * counter and the combined total in captureForPromotion.
     */
    static final long HARD_MAX_LOGICAL_WORK_UNITS = 1L << 20;
    /**
     * Per-artifact cap of 128 MiB. It is checked against the on-disk size before hashing and
     * against declared byte counts in validate.
     */
    static final long HARD_MAX_ARTIFACT_BYTES = 128L * 1024L * 1024L;
    /**
     * Cap of 512 MiB on the running sum of artifact bytes, added with overflow checks in both
     * discovery and validation.
     */
    static final long HARD_MAX_TOTAL_ARTIFACT_BYTES = 512L * 1024L * 1024L;
    /**
     * Maximum size of a discovered list, of the relevant set built by the loader scan, and of a
     * canonical input's artifact list.
     */
    static final int HARD_MAX_ARTIFACTS = 64;
    /**
     * Bounds the mod list of each artifact in validate and the required implementation-mod set in
     * selectRelevantForContract.
     */
    static final int HARD_MAX_MODS_PER_ARTIFACT = 64;
    /**
     * Maximum UTF-8 byte length of any text field checked by requireText.
     */
    static final int HARD_MAX_TEXT_BYTES = 256;
    /**
     * Read buffer size for hashing. It is also the unit of per-file work: one unit per started 64
     * KiB block.
     */
    private static final int IO_BUFFER_BYTES = 64 * 1024;
    /**
     * Lowercase hex only, so an uppercase digest is rejected rather than normalized.
     */
    private static final String SHA256_PATTERN = "[0-9a-f]{64}";
    /**
     * Alphabet for mod, artifact and catalog stable IDs. It contains neither '=' nor line breaks,
     * which the canonical key=value lines use as separators.
     */
    private static final String ID_PATTERN = "[a-z0-9_.-]+";
    /**
     * Namespace:path form, required only for the planner ID. For example,
     * b7_settlements:city_world_v9_hierarchical_v1 matches.
     */
    private static final String RESOURCE_ID_PATTERN =
            "[a-z0-9_.-]+:[a-z0-9_./-]+";
    /**
     * Produces lowercase hex, which is what SHA256_PATTERN accepts.
     */
    private static final HexFormat HEX = HexFormat.of();
    /**
     * validate requires these as artifact IDs, not mod IDs. Discovery prefers them when naming a
     * file that provides one of them.
     */
    private static final Set<String> REQUIRED_ARTIFACT_IDS =
            Set.of("b7_core", "b7_settlements");

    /** Mods whose artifacts are always part of the pack lock. */
    private static final Set<String> RELEVANT_MOD_IDS = Set.of(
            "b7_core", "b7_settlements", "horror_element_mod",
            "survival_instinct");

    /** Root of the empty relevant configuration. */
    static final String EMPTY_RELEVANT_CONFIG_ROOT =
            sha256Text("DTC-V9-RELEVANT-CONFIG\0FORMAT-1\0EMPTY");

    private V9DtcPackLockCompiler() {
    }

    /**
     * Canonicalization outcome. Status and reason are fixed per implementation, and evidence is a
     * CanonicalEvidence when READY and an empty Optional otherwise, hence the Object return type.
     */
    sealed interface CanonicalResult
            permits CanonicalReady, CanonicalResourceUnknown, CanonicalInvalid {
        Status status();

        Reason reason();

        Object evidence();

        String detail();
    }

    /**
     * Caller budgets for canonicalization. Since the hard caps are always applied as well, these
     * can only tighten the check.
     */
    record Limits(
            long maximumModeledOwnedPeakBytes,
            long maximumLogicalWorkUnits) {
        Limits {
            // Zero is accepted, but a zero memory limit always yields MEMORY_LIMIT, because the
            // modeled peak is never below 5120 bytes.
            if (maximumModeledOwnedPeakBytes < 0
                    || maximumLogicalWorkUnits < 0) {
                throw new IllegalArgumentException(
                        "pack-lock limits must be nonnegative");
            }
        }

        /**
         * The budgets captureForPromotion passes, equal to the hard caps.
         */
        static Limits hard() {
            return new Limits(HARD_MAX_MODELED_OWNED_PEAK_BYTES,
                    HARD_MAX_LOGICAL_WORK_UNITS);
        }
    }

    /**
     * READY results here always carry Reason NONE; the other two statuses carry the reason of the
     * failing check.
     */
    enum Status { READY, RESOURCE_UNKNOWN, INVALID }

    /**
     * The same Reason can appear under different statuses. ARTIFACT_INPUT_LIMIT is INVALID when
     * validate rejects a declared byte count, but RESOURCE_UNKNOWN when observeArtifactForContract
     * rejects a file size.
     */
    enum Reason {
        NONE,
        MALFORMED_INPUT,
        MISSING_REQUIRED_ARTIFACT,
        DUPLICATE_ARTIFACT,
        DUPLICATE_MOD_ID,
        MISSING_CATALOG_ROOT,
        DUPLICATE_CATALOG_ROOT,
        ARTIFACT_INPUT_LIMIT,
        ARTIFACT_SOURCE_UNAVAILABLE,
        ARTIFACT_DRIFT,
        MEMORY_LIMIT,
        WORK_LIMIT,
        ARITHMETIC_OVERFLOW,
        SOURCE_UNAVAILABLE
    }

    /**
     * Loader and JVM versions, each written as its own canonical line.
     */
    record PlatformVersions(
            String minecraftVersion,
            String neoForgeVersion,
            String fmlVersion,
            int javaFeatureVersion) {
    }

    /**
     * In production, runtimeVersion and coreVersion are the b7_settlements and b7_core mod
     * versions, and plannerId must be a namespace:path resource ID.
     */
    record ComponentVersions(
            String runtimeVersion,
            String plannerId,
            String coreVersion) {
    }

    /**
     * Each field becomes one revision.* line, so bumping any of them changes the pack-lock root.
     */
    record RevisionVector(
            int generatorVersion,
            int planningSnapshotVersion,
            int ruleRevision,
            int worldFinalSchemaVersion,
            int terrainIndexVersion,
            int siteCertificateVersion,
            int envelopeCertificateVersion,
            int templateVersion,
            int gatewayVersion,
            int roadVersion,
            int validatorVersion,
            String settingsHash) {
        /**
         * Zero or negative numbers count as absent, and the settings hash must be 64 lowercase hex
         * characters. validate rejects the whole input with MALFORMED_INPUT if this returns false.
         */
        boolean allRequiredFieldsPresent() {
            return generatorVersion > 0
                    && planningSnapshotVersion > 0
                    && ruleRevision > 0
                    && worldFinalSchemaVersion > 0
                    && terrainIndexVersion > 0
                    && siteCertificateVersion > 0
                    && envelopeCertificateVersion > 0
                    && templateVersion > 0
                    && gatewayVersion > 0
                    && roadVersion > 0
                    && validatorVersion > 0
                    && settingsHash != null
                    && settingsHash.matches(SHA256_PATTERN);
        }
    }

    /**
     * A catalog family's stable ID paired with its fingerprint. validate requires exactly one per
     * DtcCatalogFamily value.
     */
    record RootBinding(
            String stableId,
            String sha256) {
    }

    /**
     * One mod inside an artifact. validate checks the ID against ID_PATTERN and the version with
     * requireText.
     */
    record ModBinding(
            String modId,
            String version) {
    }

    /**
     * Artifact as written into the canonical text. A null mod list becomes empty, which validate
     * later rejects as MALFORMED_INPUT.
     */
    record ArtifactBinding(
            String artifactId,
            long byteCount,
            String sha256,
            List<ModBinding> mods) {
        ArtifactBinding {
            // List.copyOf throws NullPointerException on a null element and yields an unmodifiable
            // list.
            mods = mods == null ? List.of() : List.copyOf(mods);
        }
    }

    /** One discovered artifact and the mods it provides. */
    record DiscoveredArtifact(
            String artifactId,
            long byteCount,
            String sha256,
            List<ModBinding> mods) {
        /**
         * Same null-to-empty and copy rule as ArtifactBinding; this form is the pre-selection
         * input to selectRelevantForContract.
         */
        DiscoveredArtifact {
            mods = mods == null ? List.of() : List.copyOf(mods);
        }
    }

    /**
     * Raw input to canonicalizeForContract. The three version groups must be non-null; null root
     * or artifact lists become empty. An empty artifact list later fails validate because the
     * required artifacts are absent.
     */
    record CanonicalInput(
            PlatformVersions platform,
            ComponentVersions components,
            RevisionVector revisions,
            String relevantConfigRoot,
            String effectiveDatapackRoot,
            List<RootBinding> catalogRoots,
            List<ArtifactBinding> artifacts) {
        CanonicalInput {
            // A null group throws NullPointerException from this constructor, so the caller sees
            // it before canonicalizeForContract runs.
            platform = Objects.requireNonNull(platform, "platform versions");
            components = Objects.requireNonNull(components,
                    "component versions");
            revisions = Objects.requireNonNull(revisions, "revision vector");
            catalogRoots = catalogRoots == null
                    ? List.of() : List.copyOf(catalogRoots);
            artifacts = artifacts == null
                    ? List.of() : List.copyOf(artifacts);
        }
    }

    /**
     * Result of a READY canonicalization: the exact bytes, their SHA-256 root, and the work and
     * memory figures that passed the budget checks.
     */
    static final class CanonicalEvidence {
        private final byte[] canonicalBytes;
        private final String packLockRoot;
        private final long logicalWorkUnits;
        private final long modeledOwnedPeakBytes;

        private CanonicalEvidence(
                byte[] canonicalBytes,
                String packLockRoot,
                long logicalWorkUnits,
                long modeledOwnedPeakBytes) {
            // The array is copied on the way in, and again in the accessor, so no holder can
            // change the bytes behind the root.
            this.canonicalBytes = canonicalBytes.clone();
            this.packLockRoot = requireSha256(packLockRoot, "pack-lock root");
            this.logicalWorkUnits = logicalWorkUnits;
            this.modeledOwnedPeakBytes = modeledOwnedPeakBytes;
        }

        byte[] canonicalBytes() {
            return canonicalBytes.clone();
        }

        String packLockRoot() {
            return packLockRoot;
        }

        long logicalWorkUnits() {
            return logicalWorkUnits;
        }

        long modeledOwnedPeakBytes() {
            return modeledOwnedPeakBytes;
        }
    }

    /**
     * Validates the input, builds the canonical pack-lock bytes and their
     * root within the given limits, and fails closed on any missing or
     * malformed root or artifact.
     */
    static CanonicalResult canonicalizeForContract(CanonicalInput input,
            Limits limits) {
        // Missing arguments become an INVALID result instead of an exception.
        if (input == null || limits == null) {
            return new CanonicalInvalid(Reason.MALFORMED_INPUT,
                    "input and limits are required");
        }
        try {
            // validate throws InvalidInput on its first problem, and the catch below turns that
            // into CanonicalInvalid with the carried Reason.
            ValidatedInput validated = validate(input);
            ArrayList<String> lines = canonicalLines(validated);
            // The exact encoded length is computed before any joined buffer exists, so both
            // budgets are checked without allocating the text.
            long canonicalBytes = encodedLength(lines);
            // One work unit per canonical byte, per line, per catalog root and per artifact. For
            // example, 2000 bytes, 40 lines, 5 roots and 3 artifacts give 2048 units. Every sum is
            // exact, so overflow lands in the ArithmeticException branch.
            long work = Math.addExact(canonicalBytes,
                    Math.addExact(lines.size(), Math.addExact(
                    validated.catalogRoots().size(),
                    validated.artifacts().size())));
            /*
             * Modeled peak: a fixed overhead, two copies of the canonical
             * text, and the returned byte array plus a small margin.
             */
            long modeledPeak = Math.addExact(4096L,
                    Math.addExact(
                    Math.multiplyExact(canonicalBytes, 2L),
                    Math.addExact(canonicalBytes, 1024L)));
            // Effective limits are the smaller of caller and hard caps. By the formula above, the
            // peak is 5120 + 3 × bytes, so 2000 canonical bytes model 11120 bytes.
            long byteLimit = Math.min(limits.maximumModeledOwnedPeakBytes(),
                    HARD_MAX_MODELED_OWNED_PEAK_BYTES);
            long workLimit = Math.min(limits.maximumLogicalWorkUnits(),
                    HARD_MAX_LOGICAL_WORK_UNITS);
            // Memory is checked before work, so an input over both budgets reports MEMORY_LIMIT.
            if (modeledPeak > byteLimit) {
                return new CanonicalResourceUnknown(Reason.MEMORY_LIMIT,
                        "canonical pack-lock peak exceeds its limit");
            }
            if (work > workLimit) {
                return new CanonicalResourceUnknown(Reason.WORK_LIMIT,
                        "canonical pack-lock work exceeds its limit");
            }
            // toIntExact cannot fail here: a peak of at most 128 MiB bounds canonicalBytes to
            // about 44.7 million. encode throws IllegalStateException if its real length differs,
            // which the generic catch reports.
            byte[] bytes = encode(lines, Math.toIntExact(canonicalBytes));
            CanonicalEvidence evidence = new CanonicalEvidence(bytes,
                    sha256(bytes), work, modeledPeak);
            return new CanonicalReady(evidence);
        } catch (InvalidInput invalid) {
            return new CanonicalInvalid(invalid.reason, invalid.getMessage());
        } catch (ArithmeticException arithmetic) {
            return new CanonicalResourceUnknown(
                    Reason.ARITHMETIC_OVERFLOW,
                    "canonical pack-lock arithmetic overflow");
        } catch (RuntimeException runtime) {
            // Any other runtime failure, such as the IllegalStateException from encode, becomes
            // SOURCE_UNAVAILABLE. The detail is the exception message, or the class name when the
            // message is null.
            return new CanonicalResourceUnknown(
                    Reason.SOURCE_UNAVAILABLE,
                    runtime.getMessage() == null
                            ? runtime.getClass().getSimpleName()
                            : runtime.getMessage());
        }
    }

    /** Selects relevant artifacts with no extra required implementation mods. */
    static List<ArtifactBinding> selectRelevantForContract(
            List<DiscoveredArtifact> discovered) {
        // With an empty required set, only RELEVANT_MOD_IDS decide selection and the final
        // presence check cannot fail.
        return selectRelevantForContract(discovered, Set.of());
    }

    /** Same selection with an explicit implementation-mod contract. */
    static List<ArtifactBinding> selectRelevantForContract(
            List<DiscoveredArtifact> discovered,
            Set<String> requiredImplementationModIds) {
        // Unlike the other entry points, bad arguments here throw IllegalArgumentException. When
        // reached from captureForPromotion, that exception ends as SOURCE_UNAVAILABLE.
        if (discovered == null
                || discovered.size() > HARD_MAX_ARTIFACTS) {
            throw new IllegalArgumentException(
                    "discovered artifact set is invalid or unbounded");
        }
        if (requiredImplementationModIds == null
                || requiredImplementationModIds.size()
                > HARD_MAX_MODS_PER_ARTIFACT) {
            throw new IllegalArgumentException(
                    "required implementation mod set is invalid or "
                            + "unbounded");
        }
        // The relevant set is the fixed mod list plus every required implementation mod, and each
        // added ID must match ID_PATTERN.
        HashSet<String> relevantMods = new HashSet<>(RELEVANT_MOD_IDS);
        for (String modId : requiredImplementationModIds) {
            if (modId == null || !modId.matches(ID_PATTERN)) {
                throw new IllegalArgumentException(
                        "required implementation mod ID is malformed");
            }
            relevantMods.add(modId);
        }
        ArrayList<ArtifactBinding> bindings = new ArrayList<>();
        HashSet<String> selectedModIds = new HashSet<>();
        for (DiscoveredArtifact artifact : discovered) {
            Objects.requireNonNull(artifact, "discovered artifact");
            // A binding keeps only its relevant mods, sorted by ID, so unrelated mods in the same
            // file never reach the lock.
            List<ModBinding> selectedMods = artifact.mods().stream()
                    .filter(mod -> relevantMods.contains(mod.modId()))
                    .sorted(Comparator.comparing(ModBinding::modId))
                    .toList();
            // A file providing no relevant mod is left out of the result entirely.
            if (selectedMods.isEmpty()) {
                continue;
            }
            selectedMods.forEach(mod -> selectedModIds.add(mod.modId()));
            bindings.add(new ArtifactBinding(artifact.artifactId(),
                    artifact.byteCount(), artifact.sha256(), selectedMods));
        }
        // Every required implementation mod must be provided by at least one selected artifact,
        // otherwise the selection is rejected.
        if (!selectedModIds.containsAll(requiredImplementationModIds)) {
            throw new IllegalArgumentException(
                    "a required static-worldgen implementation artifact "
                            + "is missing");
        }
        // Sorting by artifact ID makes the result independent of discovery order; the returned
        // list is unmodifiable.
        bindings.sort(Comparator.comparing(ArtifactBinding::artifactId));
        return List.copyOf(bindings);
    }

    /**
     * Result of hashing one file. When READY it carries the size, digest, a two-line identity text
     * and a content root. The unknown factory instead fills zeros and an empty digest, and puts
     * the detail text in semanticIdentity.
     */
    record ArtifactObservation(
            Status status,
            Reason reason,
            long byteCount,
            String sha256,
            String semanticIdentity,
            Optional<String> contentRoot,
            long logicalWorkUnits,
            long modeledOwnedPeakBytes) {
        ArtifactObservation {
            // A null content root is replaced by an empty Optional, so readers never get null.
            contentRoot = contentRoot == null ? Optional.empty() : contentRoot;
        }

        private static ArtifactObservation unknown(Reason reason,
                String detail) {
            return new ArtifactObservation(Status.RESOURCE_UNKNOWN, reason,
                    0L, "", detail, Optional.empty(), 0L, 0L);
        }
    }

    /**
     * Hashes one regular, non-symbolic file within byte and work bounds and
     * fails closed if the file changes during the observation.
     */
    static ArtifactObservation observeArtifactForContract(Path artifact,
            long maximumArtifactBytes, long maximumWorkUnits) {
        // A byte cap of zero admits only empty files. Work caps of 1 to 3 pass this check but
        // still fail with WORK_LIMIT, because every observation needs at least 4 units.
        if (artifact == null || maximumArtifactBytes < 0
                || maximumWorkUnits < 1) {
            return ArtifactObservation.unknown(Reason.MALFORMED_INPUT,
                    "invalid artifact observation request");
        }
        // As in canonicalization, the caller can lower but never raise the hard caps.
        long byteLimit = Math.min(maximumArtifactBytes,
                HARD_MAX_ARTIFACT_BYTES);
        long workLimit = Math.min(maximumWorkUnits,
                HARD_MAX_LOGICAL_WORK_UNITS);
        // The modeled peak is the read buffer plus 1024 bytes, 66560 in all, whatever the file
        // size.
        long truthfulPeak = Math.addExact(65536L, 1024L);
        try {
            // With NOFOLLOW_LINKS, a symbolic link reports itself as a link rather than a regular
            // file, so links are refused instead of followed.
            BasicFileAttributes before = Files.readAttributes(artifact,
                    BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            if (!before.isRegularFile()) {
                return ArtifactObservation.unknown(
                        Reason.ARTIFACT_SOURCE_UNAVAILABLE,
                        "artifact is not one regular non-symbolic file");
            }
            // This size is the exact number of bytes that will be hashed; the second attribute
            // read must report the same size.
            long expectedBytes = before.size();
            if (expectedBytes < 0 || expectedBytes > byteLimit) {
                return ArtifactObservation.unknown(
                        Reason.ARTIFACT_INPUT_LIMIT,
                        "artifact byte count exceeds its limit");
            }
            // One unit per started 64 KiB block, plus 4. For example, 200,000 bytes need
            // ceil(200000 / 65536) = 4 blocks, so 8 units; an empty file needs 4.
            long requiredWork = Math.addExact(Math.addExact(expectedBytes,
                    IO_BUFFER_BYTES - 1L) / IO_BUFFER_BYTES, 4L);
            if (requiredWork > workLimit) {
                return ArtifactObservation.unknown(Reason.WORK_LIMIT,
                        "artifact observation work exceeds its limit");
            }
            MessageDigest digest = sha256Digest();
            ByteBuffer buffer = ByteBuffer.allocate(IO_BUFFER_BYTES);
            long actualBytes = 0L;
            try (SeekableByteChannel channel = Files.newByteChannel(
                    artifact, StandardOpenOption.READ)) {
                /*
                 * Hash exactly the regular-file length captured above, then
                 * prove EOF. Excess and shortfall are both drift relative to
                 * the already-admitted file identity.
                 */
                while (actualBytes < expectedBytes) {
                    buffer.clear();
                    // Each read is limited to the bytes still expected, so the loop never consumes
                    // data past the captured size; the probe after the loop looks for extra bytes.
                    buffer.limit((int) Math.min(buffer.capacity(),
                            expectedBytes - actualBytes));
                    int read = channel.read(buffer);
                    // End of file before the expected count means the file became shorter after
                    // its size was read.
                    if (read < 0) {
                        return ArtifactObservation.unknown(
                                Reason.ARTIFACT_DRIFT,
                                "artifact ended before its bound length");
                    }
                    // A read that returns zero bytes repeats the loop without advancing the count.
                    if (read == 0) {
                        continue;
                    }
                    actualBytes = Math.addExact(actualBytes, read);
                    // Only the bytes actually read in this pass are fed to the digest, from the
                    // start of the backing array.
                    digest.update(buffer.array(), 0, read);
                }
                buffer.clear();
                buffer.limit(1);
                // Anything but -1 from a one-byte probe is reported as drift, so a file that grew
                // during hashing is rejected.
                if (channel.read(buffer) != -1) {
                    return ArtifactObservation.unknown(
                            Reason.ARTIFACT_DRIFT,
                            "artifact grew beyond its bound length");
                }
            }
            // Attributes are read again after the channel is closed. A different size, file key,
            // modification time or creation time means the hashed bytes may not belong to the
            // admitted file.
            BasicFileAttributes after = Files.readAttributes(artifact,
                    BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            if (!sameFileObservation(before, after)) {
                return ArtifactObservation.unknown(Reason.ARTIFACT_DRIFT,
                        "artifact identity changed during observation");
            }
            // The identity text is bytes=N and sha256=H on two lines. The content root hashes that
            // text behind a fixed prefix with NUL separators, so it is a hash of the text, not the
            // file digest itself.
            String sha256 = HEX.formatHex(digest.digest());
            String semanticIdentity = "bytes=" + actualBytes
                    + "\nsha256=" + sha256;
            return new ArtifactObservation(Status.READY, Reason.NONE,
                    actualBytes, sha256, semanticIdentity,
                    Optional.of(sha256Text("DTC-V9-ARTIFACT\0FORMAT-1\0"
                            + semanticIdentity)),
                    requiredWork, truthfulPeak);
        } catch (ArithmeticException arithmetic) {
            // Only the exact additions can raise ArithmeticException; it is reported as
            // RESOURCE_UNKNOWN, not as an exception.
            return ArtifactObservation.unknown(Reason.ARITHMETIC_OVERFLOW,
                    "artifact observation arithmetic overflow");
        } catch (IOException | SecurityException io) {
            // I/O and permission failures share ARTIFACT_SOURCE_UNAVAILABLE. The detail is the
            // message, or the class name when the message is null.
            return ArtifactObservation.unknown(
                    Reason.ARTIFACT_SOURCE_UNAVAILABLE,
                    io.getMessage() == null
                            ? io.getClass().getSimpleName() : io.getMessage());
        }
    }

    /**
     * Builds the pack lock for a promoted registry source and staged epoch
     * from the installed loader, mod artifacts and catalog roots.
     */
    static ProductionResult captureForPromotion(
            V9EffectiveWorldgenRegistrySnapshotCompiler.PromotedSource source,
            DtcAnalysisEpochStore.StagedEpoch epoch) {
        // Missing arguments become an INVALID result instead of an exception.
        if (source == null || epoch == null) {
            return new ProductionInvalid(Reason.MALFORMED_INPUT,
                    "promoted registry source and staged epoch are required");
        }
        try {
            // The scan hashes every relevant loader file. Any failure there throws
            // IllegalStateException or IllegalArgumentException, which the final catch reports as
            // SOURCE_UNAVAILABLE.
            ObservedArtifacts observedArtifacts =
                    discoverInstalledArtifacts(
                            source.requiredImplementationModIds());
            List<ArtifactBinding> artifacts =
                    observedArtifacts.artifacts();
            Map<DtcCatalogFamily, String> roots =
                    epoch.familyFingerprints();
            ArrayList<RootBinding> catalogRoots =
                    new ArrayList<>(DtcCatalogFamily.values().length);
            // Walking DtcCatalogFamily.values() lets the error name the first missing family.
            // Extra entries in the epoch's map are never read, so they cannot reach the lock.
            for (DtcCatalogFamily family : DtcCatalogFamily.values()) {
                String root = roots.get(family);
                if (root == null) {
                    return new ProductionInvalid(
                            Reason.MISSING_CATALOG_ROOT,
                            "staged epoch is missing catalog family "
                                    + family.stableId());
                }
                catalogRoots.add(new RootBinding(family.stableId(), root));
            }
            // Version of each selected mod, keyed by mod ID.
            Map<String, String> modVersions = new HashMap<>();
            // If two artifacts carried the same mod ID, the later version would win here;
            // canonicalizeForContract then rejects that input with DUPLICATE_MOD_ID.
            for (ArtifactBinding artifact : artifacts) {
                for (ModBinding mod : artifact.mods()) {
                    modVersions.put(mod.modId(), mod.version());
                }
            }
            // runtimeVersion is the b7_settlements version and coreVersion the b7_core version. If
            // either mod is absent, requirePresentVersion throws InvalidInput before
            // canonicalization, giving MISSING_REQUIRED_ARTIFACT. The config root is always the
            // empty-config constant, and the datapack root is the source's semantic root.
            CanonicalResult result = canonicalizeForContract(
                new CanonicalInput(
                    installedPlatformVersions(),
                    new ComponentVersions(
                        requirePresentVersion(modVersions,
                            "b7_settlements"),
                        "b7_settlements:"
                            + "city_world_v9_hierarchical_v1",
                        requirePresentVersion(modVersions,
                            "b7_core")),
                    installedRevisionVectorForContract(),
                    EMPTY_RELEVANT_CONFIG_ROOT,
                    source.semanticRoot(),
                    catalogRoots,
                    artifacts),
                Limits.hard());
            // Non-ready canonical results keep their reason and detail and only change result
            // type.
            if (result instanceof CanonicalInvalid invalid) {
                return new ProductionInvalid(invalid.reason(),
                        invalid.detail());
            }
            if (result instanceof CanonicalResourceUnknown unknown) {
                return new ProductionResourceUnknown(unknown.reason(),
                        unknown.detail());
            }
            // After the two checks above, CanonicalReady is the only permitted type left, so this
            // cast cannot fail.
            CanonicalEvidence evidence =
                    ((CanonicalReady) result).evidence();
            // Work is summed across the scan and canonicalization, while memory takes the larger
            // of the two peaks. For example, a 66560-byte scan peak and an 11120-byte canonical
            // peak give 66560.
            long combinedWork = Math.addExact(
                    evidence.logicalWorkUnits(),
                    observedArtifacts.logicalWorkUnits());
            long combinedMemory = Math.max(
                    evidence.modeledOwnedPeakBytes(),
                    observedArtifacts.modeledOwnedPeakBytes());
            // When both budgets are exceeded, WORK_LIMIT is reported.
            if (combinedWork > HARD_MAX_LOGICAL_WORK_UNITS
                    || combinedMemory > HARD_MAX_MODELED_OWNED_PEAK_BYTES) {
                return new ProductionResourceUnknown(
                        combinedWork > HARD_MAX_LOGICAL_WORK_UNITS
                                ? Reason.WORK_LIMIT
                                : Reason.MEMORY_LIMIT,
                        "combined artifact and canonical pack-lock budget "
                                + "is exhausted");
            }
            // The DtcPackLock constructor checks every hash as lowercase SHA-256. A malformed
            // epoch hash throws InvalidInput, which the catch below reports as INVALID with
            // MALFORMED_INPUT.
            return new ProductionReady(new DtcPackLock(
                    evidence.packLockRoot(),
                    source.semanticRoot(),
                    epoch.epochHash(),
                    epoch.catalogHash(),
                    epoch.sourceCatalogHash(),
                    artifacts,
                    evidence.canonicalBytes(),
                    combinedWork,
                    combinedMemory));
        } catch (InvalidInput invalid) {
            return new ProductionInvalid(invalid.reason, invalid.getMessage());
        } catch (RuntimeException runtime) {
            return new ProductionResourceUnknown(Reason.SOURCE_UNAVAILABLE,
                    runtime.getMessage() == null
                            ? runtime.getClass().getSimpleName()
                            : runtime.getMessage());
        }
    }

    private static ObservedArtifacts discoverInstalledArtifacts(
            Set<String> requiredImplementationModIds) {
        // A missing ModList throws, and captureForPromotion reports that as SOURCE_UNAVAILABLE.
        ModList modList = ModList.get();
        if (modList == null) {
            throw new IllegalStateException("loader ModList is unavailable");
        }
        HashSet<String> relevantModIds = new HashSet<>(RELEVANT_MOD_IDS);
        relevantModIds.addAll(requiredImplementationModIds);
        ArrayList<DiscoveredArtifact> relevant = new ArrayList<>();
        long loaderWorkUnits = 0L;
        long peakMemory = 0L;
        long totalArtifactBytes = 0L;
        // Every loader file costs one work unit, relevant or not, and the units of each hashed
        // file are added to the same counter.
        for (IModFileInfo info : modList.getModFiles()) {
            loaderWorkUnits = Math.addExact(loaderWorkUnits, 1L);
            if (loaderWorkUnits > HARD_MAX_LOGICAL_WORK_UNITS) {
                throw new IllegalStateException(
                        "loader mod-file scan exceeds its work cap");
            }
            IModFile modFile = Objects.requireNonNull(info, "loader mod-file info")
                    .getFile();
            ArrayList<ModBinding> mods = new ArrayList<>();
            // Only relevant mods are collected, with each version recorded as its string form.
            for (IModInfo mod : info.getMods()) {
                if (relevantModIds.contains(mod.getModId())) {
                    mods.add(new ModBinding(mod.getModId(),
                            mod.getVersion().toString()));
                }
            }
            if (mods.isEmpty()) {
                continue;
            }
            // The cap is checked before hashing, so a 65th relevant file throws without being
            // read.
            if (relevant.size() >= HARD_MAX_ARTIFACTS) {
                throw new IllegalStateException(
                        "relevant artifact set exceeds its cap");
            }
            mods.sort(Comparator.comparing(ModBinding::modId));
            // The artifact ID is the first required ID among the sorted mods, otherwise the
            // alphabetically first mod. A file with b7_core and b7_settlements is named b7_core;
            // one with horror_element_mod and survival_instinct is named horror_element_mod.
            String artifactId = mods.stream()
                    .map(ModBinding::modId)
                    .filter(REQUIRED_ARTIFACT_IDS::contains)
                    .findFirst()
                    .orElse(mods.get(0).modId());
            // Each file gets the full hard caps on its own. Any non-ready observation aborts the
            // whole scan, naming the artifact and the reason.
            ArtifactObservation observation = observeArtifactForContract(
                    modFile.getFilePath(), HARD_MAX_ARTIFACT_BYTES,
                    HARD_MAX_LOGICAL_WORK_UNITS);
            if (observation.status() != Status.READY) {
                throw new IllegalStateException(
                        "unable to content-address relevant artifact "
                                + artifactId + ": " + observation.reason());
            }
            // The combined byte total is checked after each file, so the scan stops at the first
            // file that pushes it past 512 MiB.
            totalArtifactBytes = Math.addExact(totalArtifactBytes,
                    observation.byteCount());
            if (totalArtifactBytes > HARD_MAX_TOTAL_ARTIFACT_BYTES) {
                throw new IllegalStateException(
                        "combined relevant artifact bytes exceed their "
                                + "fixed cap");
            }
            loaderWorkUnits = Math.addExact(loaderWorkUnits,
                    observation.logicalWorkUnits());
            // Memory is the largest single observation, not a sum, since files are hashed one
            // after another.
            peakMemory = Math.max(peakMemory,
                    observation.modeledOwnedPeakBytes());
            relevant.add(new DiscoveredArtifact(artifactId,
                    observation.byteCount(), observation.sha256(), mods));
        }
        // Final filtering and sorting reuse selectRelevantForContract, which also throws if a
        // required implementation mod was not found.
        return new ObservedArtifacts(selectRelevantForContract(relevant,
                requiredImplementationModIds), loaderWorkUnits, peakMemory);
    }

    private static PlatformVersions installedPlatformVersions() {
        // Minecraft and NeoForge versions come from the loader's VersionInfo, and the FML version
        // from the FML package's implementation version. The Java value is the JVM feature
        // release, for example 21.
        VersionInfo versionInfo = FMLLoader.versionInfo();
        String fmlVersion = FMLLoader.class.getPackage()
                .getImplementationVersion();
        if (versionInfo == null || fmlVersion == null
                || fmlVersion.isBlank()) {
            throw new IllegalStateException(
                    "loader platform versions are unavailable");
        }
        return new PlatformVersions(versionInfo.mcVersion(),
                versionInfo.neoForgeVersion(),
                fmlVersion, Runtime.version().feature());
    }

    private static String requirePresentVersion(Map<String, String> versions,
            String modId) {
        // Absence throws InvalidInput, so captureForPromotion reports INVALID with
        // MISSING_REQUIRED_ARTIFACT rather than SOURCE_UNAVAILABLE.
        String version = versions.get(modId);
        if (version == null) {
            throw new InvalidInput(Reason.MISSING_REQUIRED_ARTIFACT,
                    "missing required mod " + modId);
        }
        return version;
    }

    static RevisionVector installedRevisionVectorForContract() {
        // These constants are fixed in this class. Each number must be positive and the hash
        // lowercase hex to pass validate, and changing any of them changes every pack-lock root.
        return new RevisionVector(9, 2, 3, 2, 1, 1, 1, 1, 1, 1, 1,
                "a8f0e971c02a7ee34093196e47e28e1bc5565e625080df03ecc2b77607b60a51");
    }

    /**
     * Production lock: the root and canonical bytes from canonicalization, the datapack root,
     * three hashes from the staged epoch, the selected artifacts, and the combined budget figures.
     */
    static final class DtcPackLock {
        private final String packLockRoot;
        private final String effectiveDatapackRoot;
        private final String epochHash;
        private final String catalogHash;
        private final String sourceCatalogHash;
        private final List<ArtifactBinding> artifacts;
        private final byte[] canonicalBytes;
        private final long logicalWorkUnits;
        private final long modeledOwnedPeakBytes;

        private DtcPackLock(
                String packLockRoot,
                String effectiveDatapackRoot,
                String epochHash,
                String catalogHash,
                String sourceCatalogHash,
                List<ArtifactBinding> artifacts,
                byte[] canonicalBytes,
                long logicalWorkUnits,
                long modeledOwnedPeakBytes) {
            // Every hash field is checked here as well, so a lock with a malformed root or epoch
            // hash cannot be constructed.
            this.packLockRoot = requireSha256(packLockRoot, "pack-lock root");
            this.effectiveDatapackRoot = requireSha256(effectiveDatapackRoot,
                    "effective datapack root");
            this.epochHash = requireSha256(epochHash, "epoch hash");
            this.catalogHash = requireSha256(catalogHash, "catalog hash");
            this.sourceCatalogHash = requireSha256(sourceCatalogHash,
                    "source catalog hash");
            // List.copyOf gives an unmodifiable list, so the accessor below can return it
            // directly.
            this.artifacts = List.copyOf(artifacts);
            // The bytes are copied in here and again in the accessor, as in CanonicalEvidence.
            this.canonicalBytes = canonicalBytes.clone();
            this.logicalWorkUnits = logicalWorkUnits;
            this.modeledOwnedPeakBytes = modeledOwnedPeakBytes;
        }

        String packLockRoot() {
            return packLockRoot;
        }

        String effectiveDatapackRoot() {
            return effectiveDatapackRoot;
        }

        String epochHash() {
            return epochHash;
        }

        String catalogHash() {
            return catalogHash;
        }

        String sourceCatalogHash() {
            return sourceCatalogHash;
        }

        List<ArtifactBinding> artifacts() {
            return artifacts;
        }

        byte[] canonicalBytes() {
            return canonicalBytes.clone();
        }

        long logicalWorkUnits() {
            return logicalWorkUnits;
        }

        long modeledOwnedPeakBytes() {
            return modeledOwnedPeakBytes;
        }
    }

    /**
     * Production outcome. packLock is present only for READY, and detail is "ready" there.
     */
    sealed interface ProductionResult
            permits ProductionReady, ProductionResourceUnknown,
            ProductionInvalid {
        Status status();

        Reason reason();

        Optional<DtcPackLock> packLock();

        String detail();
    }

    /**
     * Output of validate: catalog roots sorted by stable ID, and artifacts sorted by ID with mods
     * sorted inside each artifact, in the order canonicalLines writes them.
     */
    private record ValidatedInput(
            PlatformVersions platform,
            ComponentVersions components,
            RevisionVector revisions,
            String relevantConfigRoot,
            String effectiveDatapackRoot,
            List<RootBinding> catalogRoots,
            List<ArtifactBinding> artifacts) {
    }

    /**
     * Scan result with the selected artifacts and the scan's own work and peak figures.
     */
    private record ObservedArtifacts(
            List<ArtifactBinding> artifacts,
            long logicalWorkUnits,
            long modeledOwnedPeakBytes) {
        private ObservedArtifacts {
            artifacts = List.copyOf(artifacts);
            // Negative metrics are rejected; the scan only ever adds nonnegative amounts, starting
            // from zero.
            if (logicalWorkUnits < 0 || modeledOwnedPeakBytes < 0) {
                throw new IllegalArgumentException(
                        "artifact observation metrics are invalid");
            }
        }
    }

    /**
     * The only CanonicalResult carrying evidence; it is built only in canonicalizeForContract
     * after both budget checks pass.
     */
    static final class CanonicalReady
            implements CanonicalResult {
        private final CanonicalEvidence evidence;

        private CanonicalReady(CanonicalEvidence evidence) {
            this.evidence = evidence;
        }

        @Override
        public Status status() {
            return Status.READY;
        }

        @Override
        public Reason reason() {
            return Reason.NONE;
        }

        @Override
        public CanonicalEvidence evidence() {
            return evidence;
        }

        @Override
        public String detail() {
            return "ready";
        }
    }

    /**
     * Budget, overflow or source failure; evidence() is always an empty Optional.
     */
    private static final class CanonicalResourceUnknown
            implements CanonicalResult {
        private final Reason reason;
        private final String detail;

        private CanonicalResourceUnknown(Reason reason, String detail) {
            this.reason = reason;
            this.detail = detail;
        }

        @Override
        public Status status() {
            return Status.RESOURCE_UNKNOWN;
        }

        @Override
        public Reason reason() {
            return reason;
        }

        @Override
        public Optional<CanonicalEvidence> evidence() {
            return Optional.empty();
        }

        @Override
        public String detail() {
            return detail;
        }
    }

    /**
     * Validation failure carrying the Reason from InvalidInput; evidence() is always an empty
     * Optional.
     */
    private static final class CanonicalInvalid
            implements CanonicalResult {
        private final Reason reason;
        private final String detail;

        private CanonicalInvalid(Reason reason, String detail) {
            this.reason = reason;
            this.detail = detail;
        }

        @Override
        public Status status() {
            return Status.INVALID;
        }

        @Override
        public Reason reason() {
            return reason;
        }

        @Override
        public Optional<CanonicalEvidence> evidence() {
            return Optional.empty();
        }

        @Override
        public String detail() {
            return detail;
        }
    }

    /**
     * Wraps a finished lock; reason is always NONE.
     */
    private static final class ProductionReady
            implements ProductionResult {
        private final DtcPackLock packLock;

        private ProductionReady(DtcPackLock packLock) {
            this.packLock = packLock;
        }

        @Override
        public Status status() {
            return Status.READY;
        }

        @Override
        public Reason reason() {
            return Reason.NONE;
        }

        @Override
        public Optional<DtcPackLock> packLock() {
            return Optional.of(packLock);
        }

        @Override
        public String detail() {
            return "ready";
        }
    }

    /**
     * Budget or source failure in the production path; no lock is returned.
     */
    private static final class ProductionResourceUnknown
            implements ProductionResult {
        private final Reason reason;
        private final String detail;

        private ProductionResourceUnknown(Reason reason, String detail) {
            this.reason = reason;
            this.detail = detail;
        }

        @Override
        public Status status() {
            return Status.RESOURCE_UNKNOWN;
        }

        @Override
        public Reason reason() {
            return reason;
        }

        @Override
        public Optional<DtcPackLock> packLock() {
            return Optional.empty();
        }

        @Override
        public String detail() {
            return detail;
        }
    }

    /**
     * Validation failure in the production path; no lock is returned.
     */
    private static final class ProductionInvalid
            implements ProductionResult {
        private final Reason reason;
        private final String detail;

        private ProductionInvalid(Reason reason, String detail) {
            this.reason = reason;
            this.detail = detail;
        }

        @Override
        public Status status() {
            return Status.INVALID;
        }

        @Override
        public Reason reason() {
            return reason;
        }

        @Override
        public Optional<DtcPackLock> packLock() {
            return Optional.empty();
        }

        @Override
        public String detail() {
            return detail;
        }
    }

    /**
     * Checks run in a fixed order and the first failure throws, so an input with several problems
     * reports only the earliest one. The order is platform, components, revisions, roots, catalog
     * families, then artifacts.
     */
    private static ValidatedInput validate(CanonicalInput input) {
        requireText(input.platform().minecraftVersion(),
                "minecraft version", false);
        requireText(input.platform().neoForgeVersion(),
                "NeoForge version", false);
        requireText(input.platform().fmlVersion(),
                "FML version", false);
        // Zero or negative feature versions are rejected; any positive one is accepted.
        if (input.platform().javaFeatureVersion() < 1) {
            throw new InvalidInput(Reason.MALFORMED_INPUT,
                    "Java feature version is invalid");
        }
        requireText(input.components().runtimeVersion(),
                "runtime version", false);
        // Only the planner ID must also match the namespace:path pattern.
        requireText(input.components().plannerId(),
                "planner id", true);
        requireText(input.components().coreVersion(),
                "DTC core version", false);
        if (!input.revisions().allRequiredFieldsPresent()) {
            throw new InvalidInput(Reason.MALFORMED_INPUT,
                    "revision vector is incomplete");
        }
        requireSha256(input.relevantConfigRoot(), "relevant config root");
        requireSha256(input.effectiveDatapackRoot(),
                "effective datapack root");

        // The copy is sorted before checking, so the list stored in the result is already in
        // canonical order.
        ArrayList<RootBinding> roots = new ArrayList<>(input.catalogRoots());
        roots.sort(Comparator.comparing(RootBinding::stableId));
        Set<String> expected = Arrays.stream(DtcCatalogFamily.values())
                .map(DtcCatalogFamily::stableId)
                .collect(Collectors.toSet());
        HashSet<String> seen = new HashSet<>();
        for (RootBinding root : roots) {
            // A null entry and a repeated stable ID both report DUPLICATE_CATALOG_ROOT.
            if (root == null || !seen.add(root.stableId())) {
                throw new InvalidInput(Reason.DUPLICATE_CATALOG_ROOT,
                        "catalog roots contain null or duplicate entries");
            }
            requireId(root.stableId(), "catalog family stable id");
            requireSha256(root.sha256(), "catalog family root");
        }
        // Exact set equality is required, so a missing family and an unknown extra family both
        // yield MISSING_CATALOG_ROOT.
        if (!seen.equals(expected)) {
            throw new InvalidInput(Reason.MISSING_CATALOG_ROOT,
                    "catalog root set is incomplete or contains an "
                            + "unknown family");
        }
        // Bound the artifact list before copying and sorting it.
        if (input.artifacts().size() > HARD_MAX_ARTIFACTS) {
            throw new InvalidInput(Reason.MALFORMED_INPUT,
                    "artifact set exceeds its cap");
        }
        ArrayList<ArtifactBinding> artifacts =
                new ArrayList<>(input.artifacts());
        // Sorting here fixes the artifact order of the canonical text.
        artifacts.sort(Comparator.comparing(ArtifactBinding::artifactId));
        HashSet<String> artifactIds = new HashSet<>();
        HashSet<String> modIds = new HashSet<>();
        long totalArtifactBytes = 0L;
        for (ArtifactBinding artifact : artifacts) {
            // A null entry and a repeated artifact ID both report DUPLICATE_ARTIFACT.
            if (artifact == null
                    || !artifactIds.add(artifact.artifactId())) {
                throw new InvalidInput(Reason.DUPLICATE_ARTIFACT,
                        "artifact IDs must be unique");
            }
            requireId(artifact.artifactId(), "artifact id");
            if (artifact.byteCount() < 0
                    || artifact.byteCount() > HARD_MAX_ARTIFACT_BYTES) {
                throw new InvalidInput(Reason.ARTIFACT_INPUT_LIMIT,
                        "artifact byte count exceeds its cap");
            }
            // The running total is checked after each artifact. Five artifacts of 120 MiB each
            // pass one by one, but the fifth raises the sum to 600 MiB and fails.
            totalArtifactBytes = Math.addExact(totalArtifactBytes,
                    artifact.byteCount());
            if (totalArtifactBytes > HARD_MAX_TOTAL_ARTIFACT_BYTES) {
                throw new InvalidInput(Reason.ARTIFACT_INPUT_LIMIT,
                        "combined artifact byte count exceeds its cap");
            }
            requireSha256(artifact.sha256(), "artifact root");
            // Every artifact must name between 1 and 64 mods.
            if (artifact.mods().isEmpty()
                    || artifact.mods().size()
                    > HARD_MAX_MODS_PER_ARTIFACT) {
                throw new InvalidInput(Reason.MALFORMED_INPUT,
                        "artifact mod list is empty or unbounded");
            }
            for (ModBinding mod : artifact.mods()) {
                // Mod IDs must be unique across all artifacts, not only within one, so each mod is
                // bound to exactly one artifact.
                if (!modIds.add(mod.modId())) {
                    throw new InvalidInput(Reason.DUPLICATE_MOD_ID,
                            "one mod ID is owned by multiple artifacts");
                }
                requireId(mod.modId(), "mod id");
                requireText(mod.version(), "mod version", false);
            }
        }
        // The check is against artifact IDs, so both required IDs must appear as artifact names.
        if (!artifactIds.containsAll(REQUIRED_ARTIFACT_IDS)) {
            throw new InvalidInput(Reason.MISSING_REQUIRED_ARTIFACT,
                    "required DTC runtime or core artifact is missing");
        }
        // Roots are stored as an unmodifiable sorted copy, and artifacts get their mod lists
        // sorted by canonicalArtifacts.
        return new ValidatedInput(input.platform(), input.components(),
                input.revisions(), input.relevantConfigRoot(),
                input.effectiveDatapackRoot(), List.copyOf(roots),
                canonicalArtifacts(artifacts));
    }

    /**
     * Keeps the given artifact order and returns new bindings whose mod lists are sorted by ID.
     */
    private static List<ArtifactBinding> canonicalArtifacts(
            List<ArtifactBinding> artifacts) {
        ArrayList<ArtifactBinding> result =
                new ArrayList<>(artifacts.size());
        for (ArtifactBinding artifact : artifacts) {
            ArrayList<ModBinding> mods =
                    new ArrayList<>(artifact.mods());
            mods.sort(Comparator.comparing(ModBinding::modId));
            result.add(new ArtifactBinding(artifact.artifactId(),
                    artifact.byteCount(), artifact.sha256(), mods));
        }
        return List.copyOf(result);
    }

    /**
     * The line order is fixed: header, format, platform, components, revisions, the two roots,
     * catalogs by stable ID, then for each artifact its bytes, its sha256 and one line per mod.
     */
    private static ArrayList<String> canonicalLines(ValidatedInput input) {
        ArrayList<String> lines = new ArrayList<>();
        // The header and format lines come first, so texts of different layout versions never
        // share a prefix.
        lines.add("DTC_PACK_LOCK");
        lines.add("format=" + FORMAT_VERSION);
        lines.add("minecraft=" + input.platform().minecraftVersion());
        lines.add("neoforge=" + input.platform().neoForgeVersion());
        lines.add("fml=" + input.platform().fmlVersion());
        lines.add("java_feature="
                + input.platform().javaFeatureVersion());
        lines.add("component.runtime="
                + input.components().runtimeVersion());
        lines.add("component.planner="
                + input.components().plannerId());
        lines.add("component.core="
                + input.components().coreVersion());
        RevisionVector revisions = input.revisions();
        lines.add("revision.generator="
                + revisions.generatorVersion());
        lines.add("revision.planning_snapshot="
                + revisions.planningSnapshotVersion());
        lines.add("revision.rules="
                + revisions.ruleRevision());
        lines.add("revision.world_final_schema="
                + revisions.worldFinalSchemaVersion());
        lines.add("revision.terrain_index="
                + revisions.terrainIndexVersion());
        lines.add("revision.site_certificate="
                + revisions.siteCertificateVersion());
        lines.add("revision.envelope_certificate="
                + revisions.envelopeCertificateVersion());
        lines.add("revision.template="
                + revisions.templateVersion());
        lines.add("revision.gateway="
                + revisions.gatewayVersion());
        lines.add("revision.road="
                + revisions.roadVersion());
        lines.add("revision.validator="
                + revisions.validatorVersion());
        lines.add("revision.settings_hash="
                + revisions.settingsHash());
        lines.add("relevant_config_root="
                + input.relevantConfigRoot());
        lines.add("effective_datapack_root="
                + input.effectiveDatapackRoot());
        // Catalog lines follow the sorted order that validate stored.
        for (RootBinding root : input.catalogRoots()) {
            lines.add("catalog." + root.stableId() + "="
                    + root.sha256());
        }
        // Artifact keys embed the artifact ID, for example artifact.b7_core.bytes=N, and mod lines
        // add .mod. and the mod ID.
        for (ArtifactBinding artifact : input.artifacts()) {
            lines.add("artifact." + artifact.artifactId()
                    + ".bytes=" + artifact.byteCount());
            lines.add("artifact." + artifact.artifactId()
                    + ".sha256=" + artifact.sha256());
            for (ModBinding mod : artifact.mods()) {
                lines.add("artifact." + artifact.artifactId()
                        + ".mod." + mod.modId()
                        + "=" + mod.version());
            }
        }
        return lines;
    }

    /**
     * Preflight the exact UTF-8 length of the newline-joined lines before any
     * join buffer is allocated.
     */
    private static long encodedLength(List<String> lines) {
        // Separators are counted between lines only, so there is no trailing newline. For example,
        // lines "a" and "bc" give 1 + 1 + 2 = 4 bytes.
        long bytes = 0L;
        for (int index = 0; index < lines.size(); index++) {
            // Measuring the UTF-8 bytes rather than string length counts multi-byte characters
            // correctly; for example, "é" counts as 2.
            bytes = Math.addExact(bytes,
                    lines.get(index).getBytes(StandardCharsets.UTF_8).length);
            if (index + 1 < lines.size()) {
                bytes = Math.addExact(bytes, 1L);
            }
        }
        return bytes;
    }

    private static byte[] encode(List<String> lines, int expectedBytes) {
        // The join must reproduce the preflight length exactly, otherwise IllegalStateException is
        // thrown instead of returning differently sized bytes.
        byte[] bytes = String.join("\n", lines)
                .getBytes(StandardCharsets.UTF_8);
        if (bytes.length != expectedBytes) {
            throw new IllegalStateException(
                    "pack-lock canonical size preflight drifted");
        }
        return bytes;
    }

    private static void requireId(String value, String field) {
        // The pattern already excludes empty values, whitespace and control characters, so the
        // text check that follows mainly adds the 256-byte limit.
        if (value == null || !value.matches(ID_PATTERN)) {
            throw new InvalidInput(Reason.MALFORMED_INPUT,
                    field + " is invalid");
        }
        requireText(value, field, false);
    }

    private static void requireText(String value, String field,
            boolean requireResourceId) {
        // Rejects null, blank values, surrounding whitespace, more than 256 UTF-8 bytes, and any
        // ISO control character, which also keeps a newline from splitting a canonical line. With
        // the flag set, anything not in namespace:path form is rejected too.
        if (value == null || value.isBlank()
                || !value.equals(value.trim())
                || value.getBytes(StandardCharsets.UTF_8).length
                > HARD_MAX_TEXT_BYTES
                || value.codePoints().anyMatch(Character::isISOControl)
                || (requireResourceId
                && !value.matches(RESOURCE_ID_PATTERN))) {
            throw new InvalidInput(Reason.MALFORMED_INPUT,
                    field + " is invalid");
        }
    }

    /**
     * Returns the value, so it can be used directly in field initializers such as those of
     * DtcPackLock.
     */
    private static String requireSha256(String value, String field) {
        if (value == null || !value.matches(SHA256_PATTERN)) {
            throw new InvalidInput(Reason.MALFORMED_INPUT,
                    field + " must be a lowercase SHA-256 value");
        }
        return value;
    }

    private static boolean sameFileObservation(
            BasicFileAttributes before, BasicFileAttributes after) {
        // fileKey may be null on file systems without one. Objects.equals then treats two nulls as
        // equal, leaving size and the two timestamps to detect a change.
        return after.isRegularFile()
                && before.size() == after.size()
                && Objects.equals(before.fileKey(), after.fileKey())
                && before.lastModifiedTime().equals(
                after.lastModifiedTime())
                && before.creationTime().equals(after.creationTime());
    }

    private static MessageDigest sha256Digest() {
        try {
            // SHA-256 must be supported by every Java platform, so the wrapped exception is not
            // expected. A new instance is returned each call because a MessageDigest keeps state.
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException required) {
            throw new IllegalStateException("SHA-256 is unavailable",
                    required);
        }
    }

    private static String sha256(byte[] bytes) {
        // Hashes the whole array in one call and formats the result as lowercase hex.
        return HEX.formatHex(sha256Digest().digest(bytes));
    }

    private static String sha256Text(String text) {
        // Hashes the UTF-8 bytes of the text; used for the empty config root and for artifact
        // content roots.
        return sha256(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Unchecked carrier that takes a Reason from the validation helpers to the catch blocks of
     * canonicalizeForContract and captureForPromotion, where it becomes an INVALID result.
     */
    private static final class InvalidInput
            extends RuntimeException {
        private final Reason reason;

        private InvalidInput(Reason reason, String message) {
            super(message);
            this.reason = reason;
        }
    }
}
