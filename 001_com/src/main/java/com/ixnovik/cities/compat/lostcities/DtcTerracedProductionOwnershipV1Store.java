/*
 * Records and checks which terraced publication owns a world's storage root, through two small
 * JSON markers: a claim and a READY marker. inspect reads both markers, limits each to 16384
 * bytes, decodes them and sorts the result into ABSENT, CLAIMED or READY; the other public
 * operations all begin from that result. READY is bound to its claim by the SHA-256 of the claim's
 * canonical text, so publishClaim must succeed before publishReady. Both markers are written
 * through publishNoReplace, which never replaces an existing file and accepts a repeat write only
 * when the bytes are identical. Corrupt, unreadable or conflicting state raises
 * OwnershipStoreException.
 */
package com.ixnovik.cities.compat.lostcities;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixnovik.cities.city.terrace.execution.persistence.AtomicTerracedCityExecutionPlanV5Storage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Optional;

/**
 * Durable ownership of a world's terraced capital: a CLAIM marker written before the terraced
 * artifacts are published, and a READY marker written once the spawn is committed. Both live under
 * {@code <world>/b7_cities/terraced_production_ownership/v1/}. A world with neither marker is not
 * owned; a claim without READY is an interrupted startup that a reopen refuses.
 */
public final class DtcTerracedProductionOwnershipV1Store {
    /**
     * Written into the "schema" field of every marker and checked by parse. Changing it makes
     * every existing marker read as malformed.
     */
    public static final String SCHEMA = "dtc-cities:terraced-production-ownership:v1";
    private static final String CLAIM_FILE = "CLAIM.json";
    private static final String READY_FILE = "READY.json";
    /**
     * Checked against the file size before the bytes are loaded, so an oversized marker is refused
     * without being read into memory.
     */
    private static final int MAX_MARKER_BYTES = 16384;

    private final Path storageRoot;
    private final Path directory;

    public DtcTerracedProductionOwnershipV1Store(Path storageRoot) {
        // The root is made absolute and normalized here because relativeArtifact and
        // resolveArtifact compare paths against it with startsWith. A root that kept a ".."
        // segment would fail to match normalized artifact paths.
        this.storageRoot = Objects.requireNonNull(storageRoot, "terraced ownership storage root")
                .toAbsolutePath().normalize();
        // Refuses a bare filesystem root such as "/" or "C:\", so the markers and artifacts always
        // sit inside a real directory.
        require(this.storageRoot.getRoot() != null && !this.storageRoot.equals(this.storageRoot.getRoot()),
                "Filesystem root is not a valid terraced ownership storage root");
        this.directory = this.storageRoot.resolve("b7_cities").resolve("terraced_production_ownership").resolve("v1");
    }

    /** Reads both markers. A READY marker without its claim, or one bound to another claim, is corrupt. */
    public Inspection inspect() {
        // A missing file reads as empty, but a file that exists and fails to decode throws. A
        // damaged CLAIM therefore stops inspect instead of counting as absent.
        Optional<ClaimMarker> claim = read(directory.resolve(CLAIM_FILE)).map(ClaimMarker::decode);
        Optional<ReadyMarker> ready = read(directory.resolve(READY_FILE)).map(ReadyMarker::decode);
        // Cases: no claim and no READY gives ABSENT; READY without a claim throws; a claim alone
        // gives CLAIMED; both present give READY only when READY's claim root equals the claim's
        // canonical root.
        if (claim.isEmpty()) {
            if (ready.isPresent()) throw new OwnershipStoreException("Terraced READY marker exists without its claim");
            return new Inspection(State.ABSENT, claim, ready);
        }
        if (ready.isEmpty()) return new Inspection(State.CLAIMED, claim, ready);
        // Any difference in the claim's encoded bytes changes its canonical root, so a READY
        // written for one claim never validates against another.
        if (!ready.orElseThrow().claimRootSha256().equals(claim.orElseThrow().canonicalRootSha256())) {
            throw new OwnershipStoreException("Terraced READY marker belongs to another claim");
        }
        return new Inspection(State.READY, claim, ready);
    }

    /**
     * Empty for a world that was never claimed. A claimed world must be READY with every recorded
     * artifact still present; an interrupted claim is refused.
     */
    public Optional<ReadyReceipt> requireCompleteReceiptIfClaimed() {
        Inspection inspection = inspect();
        // A world that was never claimed returns empty, and the caller treats it as fresh. A
        // CLAIMED state falls through to the exception below.
        if (inspection.state() == State.ABSENT) return Optional.empty();
        if (inspection.state() != State.READY) {
            throw new OwnershipStoreException("Terraced production was claimed but never reached READY");
        }
        ReadyMarker ready = inspection.ready().orElseThrow();
        // The four relative names stored in READY are resolved under the storage root;
        // resolveArtifact throws if a name escapes it. Only the presence of a regular file is
        // checked here, not its contents.
        for (String artifact : new String[]{ready.v5Artifact(), ready.v6Artifact(), ready.v7Binding(), ready.gatewayArtifact()}) {
            if (!Files.isRegularFile(resolveArtifact(artifact))) {
                throw new OwnershipStoreException("Terraced READY artifact is missing: " + artifact);
            }
        }
        return Optional.of(new ReadyReceipt(inspection.claim().orElseThrow(), ready));
    }

    /** Writes the claim once; an identical claim already present is accepted, any other marker is not. */
    public void publishClaim(ClaimMarker claim) {
        Objects.requireNonNull(claim, "terraced ownership claim");
        Inspection inspection = inspect();
        // && binds tighter than ||, so this passes for ABSENT, or for CLAIMED with an equal claim.
        // A READY world is refused even when its claim is the same. In the equal case
        // publishNoReplace then accepts the file on disk only if its bytes match this claim's
        // encoding.
        require(inspection.state() == State.ABSENT
                        || inspection.state() == State.CLAIMED && inspection.claim().orElseThrow().equals(claim),
                "Terraced ownership is already claimed by another closure");
        publishNoReplace(directory.resolve(CLAIM_FILE), claim.encode());
    }

    /** Writes READY for the exact persisted claim. */
    public void publishReady(ClaimMarker claim, ReadyMarker ready) {
        Objects.requireNonNull(claim, "terraced ownership claim");
        Objects.requireNonNull(ready, "terraced READY marker");
        // Checked before the disk is read, so a mismatched pair fails without any I/O.
        require(ready.claimRootSha256().equals(claim.canonicalRootSha256()), "Terraced READY marker names another claim");
        Inspection inspection = inspect();
        // Short-circuit evaluation means claim().orElseThrow() is reached only when a claim
        // exists.
        require(inspection.state() != State.ABSENT && inspection.claim().orElseThrow().equals(claim),
                "Terraced READY requires its persisted claim");
        // When the state is already READY, a repeat publish is accepted only with an equal marker.
        // publishNoReplace then compares the bytes as well.
        require(inspection.state() == State.CLAIMED || inspection.ready().orElseThrow().equals(ready),
                "Terraced ownership is already READY with another marker");
        publishNoReplace(directory.resolve(READY_FILE), ready.encode());
    }

    /** The artifact's path relative to the storage root, with '/' separators; it must lie inside the root. */
    public String relativeArtifact(Path artifact) {
        // Example: with root /w and artifact /w/b7_cities/x/p.bin, the result is
        // "b7_cities/x/p.bin". On Windows the backslashes become '/', so the stored name reads the
        // same on either platform.
        Path normalized = Objects.requireNonNull(artifact, "terraced artifact").toAbsolutePath().normalize();
        require(normalized.startsWith(storageRoot) && !normalized.equals(storageRoot),
                "Terraced artifact lies outside its storage root");
        return storageRoot.relativize(normalized).toString().replace('\\', '/');
    }

    /** The inverse of relativeArtifact; a path that escapes the storage root is refused. */
    Path resolveArtifact(String relative) {
        // If the name is absolute, Path.resolve returns it as is, and the startsWith check then
        // refuses it unless it lies inside the root. Example: "../other/p.bin" under /w normalizes
        // to /other/p.bin and is refused.
        Path resolved = storageRoot.resolve(Objects.requireNonNull(relative, "relative terraced artifact")).normalize();
        if (!resolved.startsWith(storageRoot) || resolved.equals(storageRoot)) {
            throw new OwnershipStoreException("Terraced artifact path escapes its storage root: " + relative);
        }
        return resolved;
    }

    Path storageRoot() {
        return storageRoot;
    }

    /**
     * Returns empty when the marker is absent. Files.size and Files.readAllBytes both throw
     * NoSuchFileException for a missing file; both calls share one try, so either one yields
     * empty. Any other I/O error is rethrown as OwnershipStoreException.
     */
    private Optional<byte[]> read(Path path) {
        try {
            if (Files.size(path) > MAX_MARKER_BYTES) throw new OwnershipStoreException("Terraced marker is oversized: " + path);
            return Optional.of(Files.readAllBytes(path));
        } catch (NoSuchFileException absent) {
            return Optional.empty();
        } catch (IOException exception) {
            throw new OwnershipStoreException("Terraced marker could not be read: " + path, exception);
        }
    }

    /** Writes a temporary file, then moves it into place only if the target is absent; an identical target is accepted. */
    static void publishNoReplace(Path target, byte[] bytes) {
        try {
            Files.createDirectories(target.getParent());
            // An existing target is compared and never overwritten, so a repeat publish of the
            // same bytes succeeds as a no-op.
            if (Files.exists(target)) {
                require(Arrays.equals(Files.readAllBytes(target), bytes), "A different terraced file already exists: " + target);
                return;
            }
            // The temporary file is created in the target's own directory, with the target's name
            // as its prefix, so the move below stays on one filesystem.
            Path temporary = Files.createTempFile(target.getParent(), target.getFileName().toString(), ".tmp");
            try {
                Files.write(temporary, bytes);
                try {
                    // Where the filesystem refuses an atomic move, the plain move is used. Without
                    // REPLACE_EXISTING it throws FileAlreadyExistsException if the target appeared
                    // in the meantime.
                    Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException unsupported) {
                    Files.move(temporary, target);
                }
            } catch (FileAlreadyExistsException raced) {
                // Another writer created the target between the exists check and the move. Its
                // file is kept only if its bytes equal these.
                require(Arrays.equals(Files.readAllBytes(target), bytes), "A different terraced file won the publication race");
            } finally {
                // After a successful move the temporary path no longer exists and this does
                // nothing. On any failure it removes the leftover file.
                Files.deleteIfExists(temporary);
            }
        } catch (IOException exception) {
            throw new OwnershipStoreException("Terraced file could not be written: " + target, exception);
        }
    }

    /**
     * Gson syntax errors, a non-object document and a missing "schema" or "kind" (a null from
     * json.get) all surface as RuntimeException. The exception thrown by require is also a
     * RuntimeException, so a schema or kind mismatch is rewrapped here as "malformed".
     */
    private static JsonObject parse(byte[] bytes, String kind) {
        try {
            JsonObject json = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            require(SCHEMA.equals(json.get("schema").getAsString()) && kind.equals(json.get("kind").getAsString()),
                    "Terraced marker has another schema or kind");
            return json;
        } catch (RuntimeException malformed) {
            throw new OwnershipStoreException("Terraced " + kind + " marker is malformed", malformed);
        }
    }

    private static JsonObject header(String kind) {
        JsonObject json = new JsonObject();
        json.addProperty("schema", SCHEMA);
        json.addProperty("kind", kind);
        return json;
    }

    /**
     * Gson writes the object compactly, in the order the properties were added, followed by one
     * newline. canonicalRootSha256 hashes this exact text, so any change to formatting or field
     * order changes every claim root and breaks existing READY markers.
     */
    private static byte[] bytes(JsonObject json) {
        return (json + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * HexFormat.of() emits lowercase digits, so the 64-character result passes ClaimMarker's
     * [0-9a-f]{64} check.
     */
    private static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException("SHA-256 is unavailable", missing);
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new OwnershipStoreException(message);
    }

    public enum State {ABSENT, CLAIMED, READY}

    /**
     * A claim is present whenever the state is not ABSENT, and a READY marker is present only when
     * the state is READY; callers rely on this when they call orElseThrow.
     */
    public record Inspection(State state, Optional<ClaimMarker> claim, Optional<ReadyMarker> ready) {
    }

    /**
     * Built only by requireCompleteReceiptIfClaimed, after the four artifacts were found on disk.
     */
    public record ReadyReceipt(ClaimMarker claim, ReadyMarker ready) {
        public ReadyReceipt {
            Objects.requireNonNull(claim, "persisted terraced claim");
            Objects.requireNonNull(ready, "persisted terraced READY marker");
        }
    }

    /** What a terraced start claims: the world key and every root of the V5/V6 closure it publishes. */
    public record ClaimMarker(
            AtomicTerracedCityExecutionPlanV5Storage.WorldKey world,
            String capitalBasisBindingRootSha256,
            String v5PlanRootSha256,
            String v6PartCallPlanRootSha256,
            String catalogRootSha256,
            String nativeAssetRootSha256,
            String nativePayloadPlanRootSha256,
            int v6ChunkCount,
            long v6CallCount,
            String stylePlanRootSha256,
            String activeSourceClosureRootSha256,
            String terrainClassifierRootSha256) {
        /**
         * Also runs inside decode, so a stored root in uppercase hex or of the wrong length is
         * rejected as a malformed marker. The world key's own fields are checked only for non-null
         * here. The chunk count must be at least 1, while a call count of 0 is allowed.
         */
        public ClaimMarker {
            Objects.requireNonNull(world, "terraced world key");
            for (String root : new String[]{capitalBasisBindingRootSha256, v5PlanRootSha256, v6PartCallPlanRootSha256,
                    catalogRootSha256, nativeAssetRootSha256, nativePayloadPlanRootSha256, stylePlanRootSha256,
                    activeSourceClosureRootSha256, terrainClassifierRootSha256}) {
                require(root != null && root.matches("[0-9a-f]{64}"), "Terraced claim root is not canonical SHA-256");
            }
            require(v6ChunkCount > 0 && v6CallCount >= 0, "Terraced claim counts are out of range");
        }

        /** SHA-256 over the canonical marker text, so equal claims share one root. */
        public String canonicalRootSha256() {
            // Decoding encode() as UTF-8 and re-encoding it for the hash gives the same bytes, so
            // this is the SHA-256 of the marker exactly as it is written to disk.
            return sha256(new String(encode(), StandardCharsets.UTF_8));
        }

        /**
         * The order of these properties is part of the canonical text and therefore of the claim
         * root.
         */
        byte[] encode() {
            JsonObject json = header("claim");
            json.addProperty("world_seed", world.worldSeed());
            json.addProperty("dimension", world.dimensionId());
            json.addProperty("minimum_y", world.minimumY());
            json.addProperty("maximum_y_exclusive", world.maximumYExclusive());
            json.addProperty("city", world.cityId());
            json.addProperty("world_identity_root", world.worldIdentityRootSha256());
            json.addProperty("capital_basis_root", capitalBasisBindingRootSha256);
            json.addProperty("v5_plan_root", v5PlanRootSha256);
            json.addProperty("v6_part_call_plan_root", v6PartCallPlanRootSha256);
            json.addProperty("catalog_root", catalogRootSha256);
            json.addProperty("native_asset_root", nativeAssetRootSha256);
            json.addProperty("native_payload_plan_root", nativePayloadPlanRootSha256);
            json.addProperty("v6_chunk_count", v6ChunkCount);
            json.addProperty("v6_call_count", v6CallCount);
            json.addProperty("style_plan_root", stylePlanRootSha256);
            json.addProperty("active_source_closure_root", activeSourceClosureRootSha256);
            json.addProperty("terrain_classifier_root", terrainClassifierRootSha256);
            return bytes(json);
        }

        /**
         * A missing key makes json.get return null, and the resulting NullPointerException is
         * caught below. Validation failures from the constructor are wrapped the same way.
         */
        static ClaimMarker decode(byte[] bytes) {
            JsonObject json = parse(bytes, "claim");
            try {
                return new ClaimMarker(
                        new AtomicTerracedCityExecutionPlanV5Storage.WorldKey(json.get("world_seed").getAsLong(),
                                json.get("dimension").getAsString(), json.get("minimum_y").getAsInt(),
                                json.get("maximum_y_exclusive").getAsInt(), json.get("city").getAsString(),
                                json.get("world_identity_root").getAsString()),
                        json.get("capital_basis_root").getAsString(),
                        json.get("v5_plan_root").getAsString(),
                        json.get("v6_part_call_plan_root").getAsString(),
                        json.get("catalog_root").getAsString(),
                        json.get("native_asset_root").getAsString(),
                        json.get("native_payload_plan_root").getAsString(),
                        json.get("v6_chunk_count").getAsInt(),
                        json.get("v6_call_count").getAsLong(),
                        json.get("style_plan_root").getAsString(),
                        json.get("active_source_closure_root").getAsString(),
                        json.get("terrain_classifier_root").getAsString());
            } catch (RuntimeException malformed) {
                throw new OwnershipStoreException("Terraced claim marker is malformed", malformed);
            }
        }
    }

    /** What READY records: the claim it completes, the published roots and artifacts, and the committed spawn. */
    public record ReadyMarker(
            String claimRootSha256,
            String v7BindingRootSha256,
            String targetDecisionRootSha256,
            String gatewayRootSha256,
            String spawnCommitRootSha256,
            String v5Artifact,
            String v6Artifact,
            String v7Binding,
            String gatewayArtifact,
            int spawnX,
            int spawnY,
            int spawnZ,
            float spawnYaw,
            String spawnLandingPlane,
            String publicExitGeometryRootSha256,
            String landingGeometryRootSha256,
            int respawnRadiusBlocks) {
        /**
         * READY fields are checked only for being non-empty; claimRootSha256 is checked against
         * the claim later, in inspect.
         */
        public ReadyMarker {
            for (String value : new String[]{claimRootSha256, v7BindingRootSha256, targetDecisionRootSha256,
                    gatewayRootSha256, spawnCommitRootSha256, v5Artifact, v6Artifact, v7Binding, gatewayArtifact,
                    spawnLandingPlane, publicExitGeometryRootSha256, landingGeometryRootSha256}) {
                require(value != null && !value.isEmpty(), "Terraced READY marker has an empty field");
            }
            // NaN and infinite yaw values are refused, as is a negative respawn radius.
            require(Float.isFinite(spawnYaw) && respawnRadiusBlocks >= 0, "Terraced READY spawn is out of range");
        }

        byte[] encode() {
            JsonObject json = header("ready");
            json.addProperty("claim_root", claimRootSha256);
            json.addProperty("v7_binding_root", v7BindingRootSha256);
            json.addProperty("target_decision_root", targetDecisionRootSha256);
            json.addProperty("gateway_root", gatewayRootSha256);
            json.addProperty("spawn_commit_root", spawnCommitRootSha256);
            json.addProperty("v5_artifact", v5Artifact);
            json.addProperty("v6_artifact", v6Artifact);
            json.addProperty("v7_binding", v7Binding);
            json.addProperty("gateway_artifact", gatewayArtifact);
            json.addProperty("spawn_x", spawnX);
            json.addProperty("spawn_y", spawnY);
            json.addProperty("spawn_z", spawnZ);
            // The raw bits keep the yaw exact across a reopen.
            json.addProperty("spawn_yaw_bits", Float.floatToRawIntBits(spawnYaw));
            json.addProperty("spawn_landing_plane", spawnLandingPlane);
            json.addProperty("public_exit_geometry_root", publicExitGeometryRootSha256);
            json.addProperty("landing_geometry_root", landingGeometryRootSha256);
            json.addProperty("respawn_radius_blocks", respawnRadiusBlocks);
            return bytes(json);
        }

        /**
         * Float.intBitsToFloat reverses floatToRawIntBits, so the decoded yaw is bit-for-bit the
         * value that was encoded.
         */
        static ReadyMarker decode(byte[] bytes) {
            JsonObject json = parse(bytes, "ready");
            try {
                return new ReadyMarker(
                        json.get("claim_root").getAsString(),
                        json.get("v7_binding_root").getAsString(),
                        json.get("target_decision_root").getAsString(),
                        json.get("gateway_root").getAsString(),
                        json.get("spawn_commit_root").getAsString(),
                        json.get("v5_artifact").getAsString(),
                        json.get("v6_artifact").getAsString(),
                        json.get("v7_binding").getAsString(),
                        json.get("gateway_artifact").getAsString(),
                        json.get("spawn_x").getAsInt(),
                        json.get("spawn_y").getAsInt(),
                        json.get("spawn_z").getAsInt(),
                        Float.intBitsToFloat(json.get("spawn_yaw_bits").getAsInt()),
                        json.get("spawn_landing_plane").getAsString(),
                        json.get("public_exit_geometry_root").getAsString(),
                        json.get("landing_geometry_root").getAsString(),
                        json.get("respawn_radius_blocks").getAsInt());
            } catch (RuntimeException malformed) {
                throw new OwnershipStoreException("Terraced READY marker is malformed", malformed);
            }
        }
    }

    /** Any unreadable, corrupt or conflicting ownership state; it is never treated as an isolated planning failure. */
    public static final class OwnershipStoreException extends RuntimeException {
        OwnershipStoreException(String message) {
            super(message);
        }

        OwnershipStoreException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
