/*
 * Builds one immutable, whole-set snapshot of structure connection records and binds it to a
 * reachability root, world identity, graph, engineering and access-set roots, limits, and a
 * receipt. Instances can only be created through issue (the unpaired form) or issuePaired (which
 * also binds a resolved catalog root, a reload revision and a snapshot-pair root), and both
 * require a proof that only StructureConnectionRecordCompiler.RecordIssueProof can supply. The
 * constructor validates every root, checks the receipt against the given inputs, requires unique
 * source ids that carry the prefix, and recomputes the record-set root. It then folds everything
 * into rootSha256. The authorization flags always return false.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Capability-bearing whole-set records bound to verified reachability roots. */
public final class VerifiedStructureConnectionRecords {
    /**
     * Every record's sourceId must start with this prefix, or construction fails.
     */
    public static final String SOURCE_PREFIX = "b7_roads:foreign_structure/";

    private final String catalogRootSha256;
    /**
     * This value, resourceReloadRevision and the snapshot-pair root are either all set (paired) or
     * all unset: the pair roots are empty and the revision is 0.
     */
    private final Optional<String> resolvedCatalogRootSha256;
    private final long resourceReloadRevision;
    private final Optional<String> resourceSnapshotPairRootSha256;
    private final String reachabilityRootSha256;
    private final long worldSeed;
    private final String worldIdentityRootSha256;
    private final String graphRootSha256;
    private final String engineeringRootSha256;
    private final String accessSetRootSha256;
    private final StructureConnectionRecordLimits limits;
    private final List<ConnectionRecord> records;
    private final StructureConnectionRecordReceipt receipt;
    /**
     * A digest over all bound inputs, computed once in the constructor; its domain tag differs
     * between the paired and unpaired forms.
     */
    private final String rootSha256;

    private VerifiedStructureConnectionRecords(
            IssueProof proof,
            String catalogRootSha256,
            Optional<String> resolvedCatalogRootSha256,
            long resourceReloadRevision,
            Optional<String> resourceSnapshotPairRootSha256,
            String reachabilityRootSha256,
            long worldSeed,
            String worldIdentityRootSha256,
            String graphRootSha256,
            String engineeringRootSha256,
            String accessSetRootSha256,
            StructureConnectionRecordLimits limits,
            List<ConnectionRecord> records,
            StructureConnectionRecordReceipt receipt
    ) {
        // The proof is checked first, so a call without a capability fails before any other
        // validation.
        Objects.requireNonNull(proof, "proof");
        this.catalogRootSha256 = root(catalogRootSha256);
        this.resolvedCatalogRootSha256 = Objects.requireNonNull(
                resolvedCatalogRootSha256,
                "resolvedCatalogRootSha256"
        );
        // The return value of root is discarded here; the call only throws if a present value is
        // not a valid SHA-256 string.
        this.resolvedCatalogRootSha256.ifPresent(
                VerifiedStructureConnectionRecords::root
        );
        this.resourceReloadRevision = resourceReloadRevision;
        this.resourceSnapshotPairRootSha256 = Objects.requireNonNull(
                resourceSnapshotPairRootSha256,
                "resourceSnapshotPairRootSha256"
        );
        this.resourceSnapshotPairRootSha256.ifPresent(
                VerifiedStructureConnectionRecords::root
        );
        this.reachabilityRootSha256 = root(reachabilityRootSha256);
        this.worldSeed = worldSeed;
        this.worldIdentityRootSha256 = root(worldIdentityRootSha256);
        this.graphRootSha256 = root(graphRootSha256);
        this.engineeringRootSha256 = root(engineeringRootSha256);
        this.accessSetRootSha256 = root(accessSetRootSha256);
        this.limits = Objects.requireNonNull(limits, "limits");
        // Records are stored sorted, so records() has the same order as the one hashed by
        // recordSetRoot. A null list fails with a NullPointerException at stream().
        this.records = records.stream().sorted().toList();
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        final var sources = new HashSet<String>();
        // The receipt must report success, must count exactly the stored records, and must echo
        // every bound input. Pairing must also be consistent: for example, a revision of 0
        // together with a present resolved root fails, because present != (0 > 0).
        if (receipt.outcome() != StructureConnectionRecordFailure.NONE
                || receipt.submittedDispositions() != this.records.size()
                || !receipt.catalogRootSha256().equals(catalogRootSha256)
                || !receipt.resolvedCatalogRootSha256()
                    .equals(this.resolvedCatalogRootSha256)
                || receipt.resourceReloadRevision() != resourceReloadRevision
                || !receipt.resourceSnapshotPairRootSha256()
                    .equals(this.resourceSnapshotPairRootSha256)
                || !receipt.reachabilityRootSha256()
                    .equals(reachabilityRootSha256)
                || !receipt.limitsRootSha256().equals(limits.rootSha256())
                || this.resolvedCatalogRootSha256.isPresent()
                    != this.resourceSnapshotPairRootSha256.isPresent()
                || this.resolvedCatalogRootSha256.isPresent()
                    != resourceReloadRevision > 0L) {
            throw new IllegalArgumentException(
                    "INVALID_VERIFIED_STRUCTURE_CONNECTION_RECORDS"
            );
        }
        // HashSet.add returns false for a repeated id, so two records with the same sourceId are
        // rejected even if both carry the prefix.
        for (final var record : this.records) {
            if (!record.sourceId().startsWith(SOURCE_PREFIX)
                    || !sources.add(record.sourceId())) {
                throw new IllegalArgumentException(
                        "INVALID_STRUCTURE_CONNECTION_SOURCE"
                );
            }
        }
        // The set root is recomputed from the records rather than taken from the receipt, so a
        // receipt for a different record set fails here.
        final var observedRecordSetRoot = recordSetRoot(this.records);
        if (!receipt.recordSetRootSha256().equals(observedRecordSetRoot)) {
            throw new IllegalArgumentException(
                    "STRUCTURE_CONNECTION_SET_ROOT_MISMATCH"
            );
        }
        // The domain tag encodes whether the instance is paired, so a paired and an unpaired
        // instance with otherwise equal inputs produce different roots.
        final var digest = new CanonicalSha256(resolvedCatalogRootSha256.isPresent()
                ? "dtc-road-network:verified-structure-connection-records:v2"
                : "dtc-road-network:verified-structure-connection-records:v1")
                .put(catalogRootSha256);
        // The pairing fields are hashed only in the paired form, and they come between the catalog
        // root and the reachability root.
        if (resolvedCatalogRootSha256.isPresent()) {
            digest.put(resolvedCatalogRootSha256.orElseThrow())
                    .put(resourceReloadRevision)
                    .put(resourceSnapshotPairRootSha256.orElseThrow());
        }
        // The order of these inputs determines the root; reordering them or adding one changes
        // every rootSha256 value.
        this.rootSha256 = digest.put(reachabilityRootSha256)
                .put(worldSeed).put(worldIdentityRootSha256).put(graphRootSha256)
                .put(engineeringRootSha256).put(accessSetRootSha256)
                .put(limits.rootSha256()).put(receipt.receiptRootSha256())
                .put(observedRecordSetRoot).finish();
    }

    /* package */ static VerifiedStructureConnectionRecords issue(
            IssueProof proof,
            String catalogRootSha256,
            String reachabilityRootSha256,
            long worldSeed,
            String worldIdentityRootSha256,
            String graphRootSha256,
            String engineeringRootSha256,
            String accessSetRootSha256,
            StructureConnectionRecordLimits limits,
            List<ConnectionRecord> records,
            StructureConnectionRecordReceipt receipt
    ) {
        // Passing two empty optionals and revision 0 meets the pairing rule, so the receipt must
        // also report empty pair roots and revision 0.
        return new VerifiedStructureConnectionRecords(
                proof,
                catalogRootSha256,
                Optional.empty(),
                0L,
                Optional.empty(),
                reachabilityRootSha256,
                worldSeed,
                worldIdentityRootSha256,
                graphRootSha256,
                engineeringRootSha256,
                accessSetRootSha256,
                limits,
                records,
                receipt
        );
    }

    /* package */ static VerifiedStructureConnectionRecords issuePaired(
            IssueProof proof,
            String catalogRootSha256,
            String resolvedCatalogRootSha256,
            long resourceReloadRevision,
            String resourceSnapshotPairRootSha256,
            String reachabilityRootSha256,
            long worldSeed,
            String worldIdentityRootSha256,
            String graphRootSha256,
            String engineeringRootSha256,
            String accessSetRootSha256,
            StructureConnectionRecordLimits limits,
            List<ConnectionRecord> records,
            StructureConnectionRecordReceipt receipt
    ) {
        // Optional.of throws on null, so both pair roots must be given, and the revision must be
        // greater than 0 to pass the pairing check.
        return new VerifiedStructureConnectionRecords(
                proof,
                catalogRootSha256,
                Optional.of(resolvedCatalogRootSha256),
                resourceReloadRevision,
                Optional.of(resourceSnapshotPairRootSha256),
                reachabilityRootSha256,
                worldSeed,
                worldIdentityRootSha256,
                graphRootSha256,
                engineeringRootSha256,
                accessSetRootSha256,
                limits,
                records,
                receipt
        );
    }

    public String catalogRootSha256() { return catalogRootSha256; }
    public Optional<String> resolvedCatalogRootSha256() {
        return resolvedCatalogRootSha256;
    }
    public long resourceReloadRevision() { return resourceReloadRevision; }
    public Optional<String> resourceSnapshotPairRootSha256() {
        return resourceSnapshotPairRootSha256;
    }
    public String reachabilityRootSha256() { return reachabilityRootSha256; }
    public long worldSeed() { return worldSeed; }
    public String worldIdentityRootSha256() { return worldIdentityRootSha256; }
    public String graphRootSha256() { return graphRootSha256; }
    public String engineeringRootSha256() { return engineeringRootSha256; }
    public String accessSetRootSha256() { return accessSetRootSha256; }
    public List<ConnectionRecord> records() { return records; }
    public StructureConnectionRecordReceipt receipt() { return receipt; }
    public String rootSha256() { return rootSha256; }
    /**
     * Constant true: an instance only exists after the receipt and set-root bindings above have
     * been checked.
     */
    public boolean manifestBindingVerified() { return true; }
    /**
     * True only for instances created by issuePaired.
     */
    public boolean resourceSnapshotPairBound() {
        return resolvedCatalogRootSha256.isPresent();
    }

    /**
     * These return constant false, so holding an instance grants none of these permissions.
     */
    public boolean persistenceAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }

    /* package */ static String recordSetRoot(
            List<ConnectionRecord> records
    ) {
        // Starts from a fixed domain tag followed by the record count, so lists of different sizes
        // are distinguished up front.
        final var digest = new CanonicalSha256(
                "dtc-road-network:structure-connection-record-set:v1"
        ).put(records.size());
        // Sorting makes the root independent of input order: the same records in any order give
        // the same digest. Each record contributes five values in a fixed order.
        records.stream().sorted().forEach(record -> digest
                .put(record.sourceId())
                .put(record.outcome().name())
                .put(record.roadClass().name())
                .put(record.nodeId().orElse(""))
                .put(record.reasonCode().orElse("")));
        return digest.finish();
    }

    /**
     * Returns the value unchanged when it is a SHA-256 string and throws otherwise; it is also
     * used as a validator inside ifPresent.
     */
    private static String root(String value) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException(
                    "INVALID_STRUCTURE_CONNECTION_ROOT"
            );
        }
        return value;
    }

    /** Capability required to issue instances of this class. */
    /* package */ sealed interface IssueProof permits
            StructureConnectionRecordCompiler.RecordIssueProof {
    }
}
