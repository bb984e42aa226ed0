/*
 * Writes verified or decoded vehicle driveability sets as one binary artifact and reads them back.
 * The artifact holds a fixed header, the set root, policy, set limits, set receipt and a counted
 * list of per-route proofs. Both public encode methods reduce their input to the same proof list
 * and one private writer. Decoding caps the size, optionally matches the artifact hash, parses
 * with bounded counts, and rejects trailing bytes. It then re-encodes the result and requires
 * byte-for-byte equality, so only the writer's exact output is accepted.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** Bounded artifact codec for verified vehicle driveability sets. */
public final class VehicleDriveabilitySetCodec {

    /**
     * Eight ASCII bytes lead every artifact, and decoding compares them byte for byte.
     */
    private static final byte[] MAGIC =
            "DTCDRV01".getBytes(StandardCharsets.US_ASCII);
    /** Current artifact schema version. */
    public static final int FORMAT_VERSION = 1;
    /** Maximum complete artifact size accepted by the codec. */
    public static final int MAX_BYTES = 64 * 1024 * 1024;

    /**
     * Static utility; not instantiable.
     */
    private VehicleDriveabilitySetCodec() {
    }

    /** Encodes one verified set using every retained child proof. */
    public static byte[] encode(VerifiedVehicleDriveabilitySet verifiedSet) {
        // A null set fails with NullPointerException rather than an encoding error.
        Objects.requireNonNull(verifiedSet, "set");
        List<DecodedVehicleDriveabilitySet.Proof> proofs =
                new ArrayList<>(verifiedSet.proofCount());
        for (VerifiedVehicleDriveabilityProof proof : verifiedSet.proofs()) {
            // Each verified proof is copied into the decoded proof shape so both encode entry
            // points share one writer. The proof's sourceLimits fill the limits slot written by
            // writeDriveLimits.
            proofs.add(new DecodedVehicleDriveabilitySet.Proof(
                    proof.corridorId(),
                    proof.direction(),
                    proof.turnCount(),
                    proof.turnProfileRootSha256(),
                    proof.stationCount(),
                    proof.claimCount(),
                    proof.minimumTopHalfY(),
                    proof.maximumTopHalfY(),
                    proof.corridorRootSha256(),
                    proof.referenceRootSha256(),
                    proof.policyRootSha256(),
                    proof.sourceLimits(),
                    proof.sourceCompilationRootSha256(),
                    proof.receipt(),
                    proof.rootSha256()));
        }
        // The set-level root, policy, limits and receipt come straight from the verified set, not
        // recomputed here.
        return encode(
                verifiedSet.rootSha256(),
                verifiedSet.sourcePolicy(),
                verifiedSet.sourceLimits(),
                verifiedSet.receipt(),
                proofs);
    }

    /** Encodes one codec-decoded set. */
    public static byte[] encode(DecodedVehicleDriveabilitySet set) {
        Objects.requireNonNull(set, "set");
        // Also used by decodeInternal to rebuild canonical bytes for the round-trip check.
        return encode(
                set.setRootSha256(),
                set.policy(),
                set.limits(),
                set.receipt(),
                set.proofs());
    }

    /** Returns the SHA-256 of the exact emitted artifact bytes. */
    public static String artifactSha256(byte[] encoded) {
        // Hashes the raw artifact bytes, unlike the set root, which is stored inside the artifact.
        return CanonicalSha256.bytes(Objects.requireNonNull(encoded, "encoded"));
    }

    /** Decodes only canonical artifact bytes. */
    public static DecodedVehicleDriveabilitySet decode(byte[] encoded)
            throws IOException {
        // Null expectations skip both root comparisons; size, schema, bounds, trailing-byte and
        // canonical checks still apply.
        return decodeInternal(encoded, null, null);
    }

    /** Decodes artifact bytes that must match the expected artifact and set roots. */
    public static DecodedVehicleDriveabilitySet decode(
            byte[] encoded,
            String expectedArtifactSha256,
            String expectedSetRootSha256) throws IOException {
        // Both expected roots go through requireExpectedRoot before any artifact byte is parsed.
        VehicleEvidenceSidecarCodecSupport.requireExpectedRoot(
                expectedArtifactSha256, "artifact");
        VehicleEvidenceSidecarCodecSupport.requireExpectedRoot(
                expectedSetRootSha256, "driveability set");
        return decodeInternal(
                encoded, expectedArtifactSha256, expectedSetRootSha256);
    }

    private static byte[] encode(
            String setRoot,
            VehicleGeometryPolicy policy,
            VehicleDriveabilitySetLimits limits,
            VehicleDriveabilitySetReceipt receipt,
            List<DecodedVehicleDriveabilitySet.Proof> proofs) {
        // Write order fixes the format: magic, version, set root, policy, set limits, set receipt,
        // proof count, then each proof's fields in the order below. readers must follow the same
        // order.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(MAGIC);
            out.writeInt(FORMAT_VERSION);
            VehicleEvidenceSidecarCodecSupport.writeRoot(out, setRoot);
            VehicleEvidenceSidecarCodecSupport.writePolicy(out, policy);
            VehicleEvidenceSidecarCodecSupport.writeDriveSetLimits(out, limits);
            writeSetReceipt(out, receipt);
            // Written as a plain int. On decode it passes through boundedCount and the maxRoutes
            // check.
            out.writeInt(proofs.size());
            for (DecodedVehicleDriveabilitySet.Proof proof : proofs) {
                VehicleEvidenceSidecarCodecSupport.writeRouteId(
                        out, proof.corridorId());
                VehicleEvidenceSidecarCodecSupport.writeEnum(
                        out, proof.direction());
                out.writeInt(proof.turnCount());
                VehicleEvidenceSidecarCodecSupport.writeRoot(
                        out, proof.turnProfileRootSha256());
                out.writeInt(proof.stationCount());
                out.writeInt(proof.claimCount());
                out.writeInt(proof.minimumTopHalfY());
                out.writeInt(proof.maximumTopHalfY());
                VehicleEvidenceSidecarCodecSupport.writeRoot(
                        out, proof.corridorRootSha256());
                VehicleEvidenceSidecarCodecSupport.writeRoot(
                        out, proof.referenceRootSha256());
                VehicleEvidenceSidecarCodecSupport.writeRoot(
                        out, proof.policyRootSha256());
                VehicleEvidenceSidecarCodecSupport.writeDriveLimits(
                        out, proof.limits());
                VehicleEvidenceSidecarCodecSupport.writeRoot(
                        out, proof.sourceCompilationRootSha256());
                writeProofReceipt(out, proof.receipt());
                VehicleEvidenceSidecarCodecSupport.writeRoot(
                        out, proof.rootSha256());
            }
            // Flushes the DataOutputStream buffer so toByteArray sees every byte.
            out.flush();
            byte[] encoded = bytes.toByteArray();
            // The size limit also applies on write, so encode never emits an artifact that decode
            // would refuse for size.
            if (encoded.length > MAX_BYTES) {
                throw new IllegalArgumentException(
                        "VEHICLE_DRIVE_SIDECAR_ARTIFACT_SIZE_LIMIT");
            }
            return encoded;
        } catch (IOException e) {
            // An IOException from the in-memory writer is rethrown as AssertionError, so callers
            // see no checked exception.
            throw new AssertionError(e);
        }
    }

    /**
     * Null expected roots mean "do not compare"; the public decode(byte[]) relies on this.
     */
    private static DecodedVehicleDriveabilitySet decodeInternal(
            byte[] encoded,
            String expectedArtifactSha256,
            String expectedSetRootSha256) throws IOException {
        // A null array becomes an IOException, not a NullPointerException. The lower bound is 12
        // bytes, magic plus version, so the header reads below cannot hit end of stream.
        if (encoded == null
                || encoded.length < MAGIC.length + Integer.BYTES
                || encoded.length > MAX_BYTES) {
            throw new IOException("VEHICLE_DRIVE_SIDECAR_ARTIFACT_SIZE_LIMIT");
        }
        // The hash covers the whole input before parsing. It is reused as the decoded set's
        // artifact root, and a mismatch is rejected before any structure is read.
        String actualArtifactRoot = artifactSha256(encoded);
        if (expectedArtifactSha256 != null
                && !expectedArtifactSha256.equals(actualArtifactRoot)) {
            throw new IOException(
                    "VEHICLE_DRIVE_SIDECAR_ARTIFACT_ROOT_MISMATCH");
        }
        try (DataInputStream in =
                new DataInputStream(new ByteArrayInputStream(encoded))) {
            byte[] magic = in.readNBytes(MAGIC.length);
            // Magic and version are checked before anything else so other formats fail with a
            // schema error, not a field error.
            if (!Arrays.equals(magic, MAGIC) || in.readInt() != FORMAT_VERSION) {
                throw new IOException(
                        "VEHICLE_DRIVE_SIDECAR_SCHEMA_MISMATCH");
            }
            String setRoot = VehicleEvidenceSidecarCodecSupport.readRoot(in);
            VehicleGeometryPolicy policy =
                    VehicleEvidenceSidecarCodecSupport.readPolicy(in);
            VehicleDriveabilitySetLimits limits =
                    VehicleEvidenceSidecarCodecSupport.readDriveSetLimits(in);
            VehicleDriveabilitySetReceipt receipt = readSetReceipt(in);
            // The count must fit under 262144 and under maxRoutes from the limits read just above.
            // Both checks run before the ArrayList is sized, so a forged count cannot force a
            // large allocation.
            int proofCount = VehicleEvidenceSidecarCodecSupport.boundedCount(
                    in,
                    262144,
                    "VEHICLE_DRIVE_SIDECAR_PROOF_COUNT_LIMIT");
            if (proofCount > limits.maxRoutes()) {
                throw new IOException(
                        "VEHICLE_DRIVE_SIDECAR_PROOF_COUNT_LIMIT");
            }
            List<DecodedVehicleDriveabilitySet.Proof> proofs =
                    new ArrayList<>(proofCount);
            for (int i = 0; i < proofCount; i++) {
                String corridorId =
                        VehicleEvidenceSidecarCodecSupport.readRouteId(in);
                VehicleTravelDirection direction =
                        VehicleEvidenceSidecarCodecSupport.readEnum(
                                in,
                                VehicleTravelDirection.class,
                                "UNKNOWN_VEHICLE_DRIVE_DIRECTION");
                // Turn count is capped at 4096 per proof.
                int turnCount = VehicleEvidenceSidecarCodecSupport.boundedCount(
                        in,
                        4096,
                        "VEHICLE_DRIVE_SIDECAR_TURN_COUNT_LIMIT");
                String turnProfileRoot =
                        VehicleEvidenceSidecarCodecSupport.readRoot(in);
                // These four ints are read raw, with no range check in this method.
                int stationCount = in.readInt();
                int claimCount = in.readInt();
                int minimumTopHalfY = in.readInt();
                int maximumTopHalfY = in.readInt();
                String corridorRoot =
                        VehicleEvidenceSidecarCodecSupport.readRoot(in);
                String referenceRoot =
                        VehicleEvidenceSidecarCodecSupport.readRoot(in);
                String policyRoot =
                        VehicleEvidenceSidecarCodecSupport.readRoot(in);
                VehicleDriveabilityLimits proofLimits =
                        VehicleEvidenceSidecarCodecSupport.readDriveLimits(in);
                String compilationRoot =
                        VehicleEvidenceSidecarCodecSupport.readRoot(in);
                VehicleDriveabilityReceipt receiptProof = readProofReceipt(in);
                String proofRoot =
                        VehicleEvidenceSidecarCodecSupport.readRoot(in);
                proofs.add(new DecodedVehicleDriveabilitySet.Proof(
                        corridorId,
                        direction,
                        turnCount,
                        turnProfileRoot,
                        stationCount,
                        claimCount,
                        minimumTopHalfY,
                        maximumTopHalfY,
                        corridorRoot,
                        referenceRoot,
                        policyRoot,
                        proofLimits,
                        compilationRoot,
                        receiptProof,
                        proofRoot));
            }
            // A single extra byte after the last proof rejects the artifact.
            if (in.read() != -1) {
                throw new IOException("TRAILING_VEHICLE_DRIVE_SIDECAR_BYTES");
            }
            // The artifact root passed in is the hash computed from the input, not a value read
            // from it.
            DecodedVehicleDriveabilitySet decoded =
                    new DecodedVehicleDriveabilitySet(
                            setRoot,
                            policy,
                            limits,
                            receipt,
                            proofs,
                            actualArtifactRoot);
            // Compared against the root stored in the artifact, after the decoded set has been
            // constructed.
            if (expectedSetRootSha256 != null
                    && !expectedSetRootSha256.equals(decoded.setRootSha256())) {
                throw new IOException(
                        "VEHICLE_DRIVE_SIDECAR_SET_ROOT_MISMATCH");
            }
            // Re-encoding and comparing bytes rejects any other byte sequence that parses to the
            // same values. Any size or IllegalArgumentException failure during this re-encode is
            // caught below and becomes an IOException.
            if (!Arrays.equals(encoded, encode(decoded))) {
                throw new IOException(
                        "NON_CANONICAL_VEHICLE_DRIVE_SIDECAR_BYTES");
            }
            return decoded;
        } catch (EOFException e) {
            // An end of stream anywhere in the body, for example a proof list shorter than its
            // count, is reported as truncation.
            throw new IOException(
                    "TRUNCATED_VEHICLE_DRIVE_SIDECAR", e);
        } catch (ArithmeticException | IllegalArgumentException e) {
            // Constructor and helper rejections become IOException. messageOr supplies the
            // exception's message, with INVALID_VEHICLE_DRIVE_SIDECAR passed as the fallback.
            throw new IOException(
                    VehicleEvidenceSidecarCodecSupport.messageOr(
                            e, "INVALID_VEHICLE_DRIVE_SIDECAR"),
                    e);
        }
    }

    /**
     * Set receipt layout: ten ints, three longs, two enums, then five roots. readSetReceipt must
     * read them in this exact order.
     */
    private static void writeSetReceipt(
            DataOutputStream out, VehicleDriveabilitySetReceipt receipt)
            throws IOException {
        out.writeInt(receipt.routesSubmitted());
        out.writeInt(receipt.routesExamined());
        out.writeInt(receipt.proofsVerified());
        out.writeInt(receipt.stationsPlanned());
        out.writeInt(receipt.stationsExamined());
        out.writeInt(receipt.claimsPlanned());
        out.writeInt(receipt.claimsExamined());
        out.writeInt(receipt.transitionsExamined());
        out.writeInt(receipt.expectedSlotsExamined());
        out.writeInt(receipt.halfStepsExamined());
        out.writeLong(receipt.preflightWorkUnits());
        out.writeLong(receipt.childWorkUnits());
        out.writeLong(receipt.workUnits());
        VehicleEvidenceSidecarCodecSupport.writeEnum(out, receipt.outcome());
        VehicleEvidenceSidecarCodecSupport.writeEnum(
                out, receipt.routeFailure());
        // List.of throws NullPointerException if any of these roots is null, so a receipt with a
        // null root cannot be encoded.
        for (String root : List.of(
                receipt.corridorSetRootSha256(),
                receipt.turnProfileSetRootSha256(),
                receipt.policyRootSha256(),
                receipt.limitsRootSha256(),
                receipt.proofIndexRootSha256())) {
            VehicleEvidenceSidecarCodecSupport.writeRoot(out, root);
        }
    }

    private static VehicleDriveabilitySetReceipt readSetReceipt(
            DataInputStream in) throws IOException {
        // Java evaluates arguments left to right, so the reads happen in the written order,
        // matching writeSetReceipt field for field.
        return new VehicleDriveabilitySetReceipt(
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readLong(),
                in.readLong(),
                in.readLong(),
                VehicleEvidenceSidecarCodecSupport.readEnum(
                        in,
                        VehicleDriveabilitySetFailure.class,
                        "UNKNOWN_VEHICLE_DRIVE_SET_OUTCOME"),
                VehicleEvidenceSidecarCodecSupport.readEnum(
                        in,
                        VehicleDriveabilityFailure.class,
                        "UNKNOWN_VEHICLE_DRIVE_ROUTE_OUTCOME"),
                VehicleEvidenceSidecarCodecSupport.readRoot(in),
                VehicleEvidenceSidecarCodecSupport.readRoot(in),
                VehicleEvidenceSidecarCodecSupport.readRoot(in),
                VehicleEvidenceSidecarCodecSupport.readRoot(in),
                VehicleEvidenceSidecarCodecSupport.readRoot(in));
    }

    /**
     * Proof receipt layout: seven ints then one long, 36 bytes in all.
     */
    private static void writeProofReceipt(
            DataOutputStream out, VehicleDriveabilityReceipt receipt)
            throws IOException {
        out.writeInt(receipt.stationsSubmitted());
        out.writeInt(receipt.stationsExamined());
        out.writeInt(receipt.claimsSubmitted());
        out.writeInt(receipt.claimsExamined());
        out.writeInt(receipt.transitionsExamined());
        out.writeInt(receipt.expectedSlotsExamined());
        out.writeInt(receipt.halfStepsExamined());
        out.writeLong(receipt.workUnits());
    }

    private static VehicleDriveabilityReceipt readProofReceipt(
            DataInputStream in) throws IOException {
        // Arguments are evaluated left to right, so the seven ints and the long are read in the
        // order writeProofReceipt wrote them.
        return new VehicleDriveabilityReceipt(
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readLong());
    }
}
