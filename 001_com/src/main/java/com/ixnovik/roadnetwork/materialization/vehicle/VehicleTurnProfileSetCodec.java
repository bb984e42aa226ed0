/*
 * Serializes a verified or previously decoded vehicle turn profile set into one big-endian binary
 * artifact, and parses that artifact back under strict checks. Both public encode overloads feed
 * one private writer. It writes the magic, the version, the set root, the policy, the set limits
 * and the set receipt, then each profile's route id, limits, receipt, turns and root. Decode reads
 * fields in that same order and bounds every count against fixed ceilings and the decoded limits.
 * It rejects trailing bytes, optionally checks pinned hashes, and re-encodes the result, accepting
 * only byte-identical input, so each decoded set has exactly one valid byte form.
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

/**
 * Exact versioned sidecar for an all-route vehicle turn verifier set.
 */
public final class VehicleTurnProfileSetCodec {
    /**
     * Eight ASCII bytes that open every artifact; decode compares them byte for byte before
     * reading any other field.
     */
    private static final byte[] MAGIC = "DTCVTP01".getBytes(StandardCharsets.US_ASCII);
    /**
     * Written as a big-endian int right after the magic, and decode accepts only this exact value,
     * so any change to the field layout needs a new number here.
     */
    public static final int FORMAT_VERSION = 1;
    /**
     * Cap of 32 × 1024 × 1024 bytes, enforced on both sides: encode throws
     * IllegalArgumentException above it, and decode rejects larger input with an IOException
     * before hashing it.
     */
    public static final int MAX_BYTES = 33_554_432;

    private VehicleTurnProfileSetCodec() {
    }

    /**
     * Copies each verified profile's route id, source limits, receipt, turns and root into the
     * decoded Profile shape, so verified and decoded sets share one writer and give identical
     * bytes for identical content.
     */
    public static byte[] encode(VerifiedVehicleTurnProfileSet set) {
        Objects.requireNonNull(set, "set");
        ArrayList<DecodedVehicleTurnProfileSet.Profile> profiles = new ArrayList<>(set.profileCount());
        for (VerifiedVehicleTurnProfile profile : set.profiles()) {
            profiles.add(new DecodedVehicleTurnProfileSet.Profile(
                    profile.routeId(),
                    profile.sourceLimits(),
                    profile.receipt(),
                    profile.turns(),
                    profile.rootSha256()));
        }
        return encode(set.rootSha256(), set.sourcePolicy(), set.sourceLimits(), set.receipt(), profiles);
    }

    /**
     * Also called by decodeInternal to re-encode its own result for the canonical-bytes check, so
     * its argument order must match the verified overload exactly.
     */
    public static byte[] encode(DecodedVehicleTurnProfileSet set) {
        Objects.requireNonNull(set, "set");
        return encode(set.setRootSha256(), set.policy(), set.limits(), set.receipt(), set.profiles());
    }

    /**
     * Hash of the whole encoded array; this is the value callers pass as expectedEncodedSha256,
     * and decode stores it in each decoded set.
     */
    public static String artifactSha256(byte[] encoded) {
        return CanonicalSha256.bytes(Objects.requireNonNull(encoded, "encoded"));
    }

    /**
     * Unpinned decode, in which the structural, bound and canonical checks all still run, but no
     * artifact hash or set root is compared.
     */
    public static DecodedVehicleTurnProfileSet decode(byte[] encoded) throws IOException {
        return decodeInternal(encoded, null, null);
    }

    public static DecodedVehicleTurnProfileSet decode(
            byte[] encoded,
            String expectedEncodedSha256,
            String expectedSetRootSha256) throws IOException {
        // Both expected values go through the support helper's root check before any byte of the
        // artifact is examined.
        VehicleEvidenceSidecarCodecSupport.requireExpectedRoot(expectedEncodedSha256, "artifact");
        VehicleEvidenceSidecarCodecSupport.requireExpectedRoot(expectedSetRootSha256, "turn profile set");
        return decodeInternal(encoded, expectedEncodedSha256, expectedSetRootSha256);
    }

    private static byte[] encode(
            String setRootSha256,
            VehicleGeometryPolicy policy,
            VehicleTurnProfileSetLimits limits,
            VehicleTurnProfileSetReceipt receipt,
            List<DecodedVehicleTurnProfileSet.Profile> profiles) {
        // Writes go to an in-memory buffer, and any IOException raised on the way is rethrown as
        // an AssertionError, so callers see no checked exception.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(MAGIC);
            out.writeInt(FORMAT_VERSION);
            VehicleEvidenceSidecarCodecSupport.writeRoot(out, setRootSha256);
            VehicleEvidenceSidecarCodecSupport.writePolicy(out, policy);
            VehicleEvidenceSidecarCodecSupport.writeTurnSetLimits(out, limits);
            writeSetReceipt(out, receipt);
            // The profile count precedes the profiles, and each turn count precedes its turns;
            // decode relies on these counts to know how many records to read.
            out.writeInt(profiles.size());
            for (DecodedVehicleTurnProfileSet.Profile profile : profiles) {
                VehicleEvidenceSidecarCodecSupport.writeRouteId(out, profile.routeId());
                VehicleEvidenceSidecarCodecSupport.writeTurnLimits(out, profile.limits());
                writeProfileReceipt(out, profile.receipt());
                out.writeInt(profile.turns().size());
                for (VehicleTurnDescriptor turn : profile.turns()) {
                    // Each turn is written as ordinal, incoming direction, outgoing direction,
                    // radius, top half Y, sweep cell count and sweep root; the route id is not
                    // repeated per turn, because decode copies it from the enclosing profile.
                    out.writeInt(turn.centerOrdinal());
                    VehicleEvidenceSidecarCodecSupport.writeEnum(out, turn.incomingDirection());
                    VehicleEvidenceSidecarCodecSupport.writeEnum(out, turn.outgoingDirection());
                    out.writeInt(turn.radiusBlocks());
                    out.writeInt(turn.topHalfY());
                    out.writeInt(turn.sweepCellCount());
                    VehicleEvidenceSidecarCodecSupport.writeRoot(out, turn.sweepRootSha256());
                }
                // The profile root follows its turns, matching decode, which reads it as the last
                // argument of the Profile.
                VehicleEvidenceSidecarCodecSupport.writeRoot(out, profile.rootSha256());
            }
            out.flush();
            byte[] encoded = bytes.toByteArray();
            // The size is checked only after the full buffer is built, so an oversized set costs
            // its whole encoding before it is refused.
            if (encoded.length > MAX_BYTES) {
                throw new IllegalArgumentException("VEHICLE_TURN_SIDECAR_ARTIFACT_SIZE_LIMIT");
            }
            return encoded;
        } catch (IOException exception) {
            throw new AssertionError(exception);
        }
    }

    private static DecodedVehicleTurnProfileSet decodeInternal(
            byte[] encoded,
            String expectedEncodedSha256,
            String expectedSetRootSha256) throws IOException {
        // The shortest accepted input is the 8 magic bytes plus the 4-byte version, 12 bytes in
        // all; null, shorter or larger-than-MAX_BYTES input fails with the size code before any
        // hashing.
        if (encoded == null || encoded.length < MAGIC.length + Integer.BYTES || encoded.length > MAX_BYTES) {
            throw new IOException("VEHICLE_TURN_SIDECAR_ARTIFACT_SIZE_LIMIT");
        }
        // Computed once, then both compared with the optional pin and stored in the decoded set.
        String encodedSha256 = artifactSha256(encoded);
        if (expectedEncodedSha256 != null && !expectedEncodedSha256.equals(encodedSha256)) {
            throw new IOException("VEHICLE_TURN_SIDECAR_ARTIFACT_ROOT_MISMATCH");
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(encoded))) {
            byte[] magic = in.readNBytes(MAGIC.length);
            if (!Arrays.equals(magic, MAGIC) || in.readInt() != FORMAT_VERSION) {
                throw new IOException("VEHICLE_TURN_SIDECAR_SCHEMA_MISMATCH");
            }
            String setRoot = VehicleEvidenceSidecarCodecSupport.readRoot(in);
            VehicleGeometryPolicy policy = VehicleEvidenceSidecarCodecSupport.readPolicy(in);
            VehicleTurnProfileSetLimits limits = VehicleEvidenceSidecarCodecSupport.readTurnSetLimits(in);
            VehicleTurnProfileSetReceipt receipt = readSetReceipt(in);
            // The count is read with a fixed ceiling of 262,144 before it sizes the list
            // allocation, and is then checked against the maxRoutes bound from the set limits
            // decoded just above.
            int profileCount = VehicleEvidenceSidecarCodecSupport.boundedCount(
                    in, 262144, "VEHICLE_TURN_SIDECAR_PROFILE_COUNT_LIMIT");
            if (profileCount > limits.maxRoutes()) {
                throw new IOException("VEHICLE_TURN_SIDECAR_PROFILE_COUNT_LIMIT");
            }
            ArrayList<DecodedVehicleTurnProfileSet.Profile> profiles = new ArrayList<>(profileCount);
            // A long accumulator combined with addExact; an overflow raises ArithmeticException,
            // which the catch below turns into an IOException.
            long totalTurns = 0L;
            for (int index = 0; index < profileCount; index++) {
                String routeId = VehicleEvidenceSidecarCodecSupport.readRouteId(in);
                VehicleTurnProfileLimits turnLimits = VehicleEvidenceSidecarCodecSupport.readTurnLimits(in);
                VehicleTurnProfileReceipt profileReceipt = readProfileReceipt(in);
                // The fixed per-route ceiling of 4096 equals the per-route cap that the compiler
                // places on maxTurns.
                int turnCount = VehicleEvidenceSidecarCodecSupport.boundedCount(
                        in,
                        4096,
                        "VEHICLE_TURN_SIDECAR_TURN_COUNT_LIMIT");
                totalTurns = Math.addExact(totalTurns, turnCount);
                // Both the route bound and the running set bound apply. Example: with set maxTurns
                // 10 and routes of 6 and 5 turns, the second route lifts totalTurns to 11 and
                // fails, even though 5 is within its own limit.
                if (turnCount > turnLimits.maxTurns() || totalTurns > limits.maxTurns()) {
                    throw new IOException("VEHICLE_TURN_SIDECAR_TURN_COUNT_LIMIT");
                }
                ArrayList<VehicleTurnDescriptor> turns = new ArrayList<>(turnCount);
                for (int turnIndex = 0; turnIndex < turnCount; turnIndex++) {
                    // Java evaluates constructor arguments left to right, so these reads consume
                    // the turn fields in exactly the order the encoder wrote them.
                    turns.add(new VehicleTurnDescriptor(
                            routeId,
                            in.readInt(),
                            VehicleEvidenceSidecarCodecSupport.readEnum(
                                    in,
                                    VehicleTravelDirection.class,
                                    "UNKNOWN_VEHICLE_TURN_INCOMING_DIRECTION"),
                            VehicleEvidenceSidecarCodecSupport.readEnum(
                                    in,
                                    VehicleTravelDirection.class,
                                    "UNKNOWN_VEHICLE_TURN_OUTGOING_DIRECTION"),
                            in.readInt(),
                            in.readInt(),
                            in.readInt(),
                            VehicleEvidenceSidecarCodecSupport.readRoot(in)));
                }
                // The profile root is read as the last argument, after the turn loop has consumed
                // every turn of this route.
                profiles.add(new DecodedVehicleTurnProfileSet.Profile(
                        routeId,
                        turnLimits,
                        profileReceipt,
                        turns,
                        VehicleEvidenceSidecarCodecSupport.readRoot(in)));
            }
            // After the last profile the stream must be exhausted; even a single extra byte
            // triggers the trailing-bytes code.
            if (in.read() != -1) {
                throw new IOException("TRAILING_VEHICLE_TURN_SIDECAR_BYTES");
            }
            DecodedVehicleTurnProfileSet decoded = new DecodedVehicleTurnProfileSet(
                    setRoot, policy, limits, receipt, profiles, encodedSha256);
            // Compared with the root the decoded set reports, after all structural reads have
            // succeeded.
            if (expectedSetRootSha256 != null && !expectedSetRootSha256.equals(decoded.setRootSha256())) {
                throw new IOException("VEHICLE_TURN_SIDECAR_SET_ROOT_MISMATCH");
            }
            // Re-encoding and requiring identical bytes rejects any other byte form that still
            // parses to the same values, and it also applies the encoder's size check to the
            // decoded content.
            if (!Arrays.equals(encoded, encode(decoded))) {
                throw new IOException("NON_CANONICAL_VEHICLE_TURN_SIDECAR_BYTES");
            }
            return decoded;
        } catch (EOFException exception) {
            throw new IOException("TRUNCATED_VEHICLE_TURN_SIDECAR", exception);
        } catch (ArithmeticException | IllegalArgumentException exception) {
            throw new IOException(
                    VehicleEvidenceSidecarCodecSupport.messageOr(exception, "INVALID_VEHICLE_TURN_SIDECAR"),
                    exception);
        }
    }

    /**
     * Field order is five ints, four longs, two enums and six roots; readSetReceipt must consume
     * them in the same order.
     */
    private static void writeSetReceipt(
            DataOutputStream out,
            VehicleTurnProfileSetReceipt receipt) throws IOException {
        out.writeInt(receipt.routesSubmitted());
        out.writeInt(receipt.routesExamined());
        out.writeInt(receipt.profilesCompiled());
        out.writeInt(receipt.turnsVerified());
        out.writeInt(receipt.sweepCellsVerified());
        out.writeLong(receipt.sourceLookups());
        out.writeLong(receipt.preflightWorkUnits());
        out.writeLong(receipt.childWorkUnits());
        out.writeLong(receipt.workUnits());
        VehicleEvidenceSidecarCodecSupport.writeEnum(out, receipt.outcome());
        VehicleEvidenceSidecarCodecSupport.writeEnum(out, receipt.routeFailure());
        // List.of throws NullPointerException on a null element, so all six roots must be present
        // before a set receipt can be written.
        for (String root : List.of(
                receipt.corridorSetRootSha256(),
                receipt.surfacePlanRootSha256(),
                receipt.physicalPlanRootSha256(),
                receipt.policyRootSha256(),
                receipt.limitsRootSha256(),
                receipt.profileIndexRootSha256())) {
            VehicleEvidenceSidecarCodecSupport.writeRoot(out, root);
        }
    }

    /**
     * Arguments are evaluated left to right, mirroring writeSetReceipt; the first enum is the set
     * outcome and the second is the route failure.
     */
    private static VehicleTurnProfileSetReceipt readSetReceipt(DataInputStream in) throws IOException {
        return new VehicleTurnProfileSetReceipt(
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readLong(),
                in.readLong(),
                in.readLong(),
                in.readLong(),
                VehicleEvidenceSidecarCodecSupport.readEnum(
                        in,
                        VehicleTurnProfileSetFailure.class,
                        "UNKNOWN_VEHICLE_TURN_SET_OUTCOME"),
                VehicleEvidenceSidecarCodecSupport.readEnum(
                        in,
                        VehicleTurnProfileFailure.class,
                        "UNKNOWN_VEHICLE_TURN_ROUTE_OUTCOME"),
                VehicleEvidenceSidecarCodecSupport.readRoot(in),
                VehicleEvidenceSidecarCodecSupport.readRoot(in),
                VehicleEvidenceSidecarCodecSupport.readRoot(in),
                VehicleEvidenceSidecarCodecSupport.readRoot(in),
                VehicleEvidenceSidecarCodecSupport.readRoot(in),
                VehicleEvidenceSidecarCodecSupport.readRoot(in));
    }

    /**
     * Six ints, two longs, one outcome enum and five roots; unlike the set receipt, there are no
     * separate preflight or child work fields, only total work.
     */
    private static void writeProfileReceipt(
            DataOutputStream out,
            VehicleTurnProfileReceipt receipt) throws IOException {
        out.writeInt(receipt.stationsSubmitted());
        out.writeInt(receipt.stationsExamined());
        out.writeInt(receipt.transitionsExamined());
        out.writeInt(receipt.turnsPlanned());
        out.writeInt(receipt.turnsVerified());
        out.writeInt(receipt.sweepCellsVerified());
        out.writeLong(receipt.sourceLookups());
        out.writeLong(receipt.workUnits());
        VehicleEvidenceSidecarCodecSupport.writeEnum(out, receipt.outcome());
        // As in writeSetReceipt, List.of requires all five roots to be non-null.
        for (String root : List.of(
                receipt.surfacePlanRootSha256(),
                receipt.physicalPlanRootSha256(),
                receipt.policyRootSha256(),
                receipt.limitsRootSha256(),
                receipt.turnIndexRootSha256())) {
            VehicleEvidenceSidecarCodecSupport.writeRoot(out, root);
        }
    }

    /**
     * Reads field for field in writeProfileReceipt's order.
     */
    private static VehicleTurnProfileReceipt readProfileReceipt(DataInputStream in) throws IOException {
        return new VehicleTurnProfileReceipt(
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readLong(),
                in.readLong(),
                VehicleEvidenceSidecarCodecSupport.readEnum(
                        in,
                        VehicleTurnProfileFailure.class,
                        "UNKNOWN_VEHICLE_TURN_PROFILE_OUTCOME"),
                VehicleEvidenceSidecarCodecSupport.readRoot(in),
                VehicleEvidenceSidecarCodecSupport.readRoot(in),
                VehicleEvidenceSidecarCodecSupport.readRoot(in),
                VehicleEvidenceSidecarCodecSupport.readRoot(in),
                VehicleEvidenceSidecarCodecSupport.readRoot(in));
    }
}
