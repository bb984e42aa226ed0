/*
 * Pairs a published structure profile status with a reusable template status into a
 * VerifiedStructureResourceSnapshotPair, but only when both are READY at the same positive reload
 * revision. The checks run in a fixed order, so the first one that fails names the failure. Every
 * outcome, accepted or rejected, is a hashed result that carries both status roots.
 */
package com.ixnovik.roadnetwork.profile.runtime;

import com.ixnovik.roadnetwork.foreign.VerifiedReusableStructureTemplateSnapshot;
import com.ixnovik.roadnetwork.profile.VerifiedStructureProfileSnapshot;

import java.util.Objects;
import java.util.Optional;

public final class StructureResourceSnapshotPairCompiler {
    /**
     * Only this class can construct it, and IssueProof permits no other type, so pairs can be
     * issued only with this compiler's single private instance.
     */
    static final class PairIssueProof implements VerifiedStructureResourceSnapshotPair.IssueProof {
        private PairIssueProof() {}
    }

    private static final PairIssueProof ISSUE_PROOF = new PairIssueProof();

    public StructureResourceSnapshotPairResult compile(
            StructureProfileReloadListener.Status exactStatus,
            ReusableStructureTemplateReloadListener.Status reusableStatus) {
        Objects.requireNonNull(exactStatus, "exact");
        Objects.requireNonNull(reusableStatus, "reusable");
        if (exactStatus.phase() != StructureProfileReloadListener.Phase.READY) {
            return rejected(StructureResourceSnapshotPairFailure.EXACT_SNAPSHOT_NOT_READY,
                    exactStatus.phase().name(), exactStatus, reusableStatus);
        }
        if (reusableStatus.phase() != ReusableStructureTemplateReloadListener.Phase.READY) {
            return rejected(StructureResourceSnapshotPairFailure.REUSABLE_SNAPSHOT_NOT_READY,
                    reusableStatus.phase().name(), exactStatus, reusableStatus);
        }
        // The detail records both revisions as "exact:reusable", for example "3:4".
        if (exactStatus.revision() < 1L || reusableStatus.revision() < 1L) {
            return rejected(StructureResourceSnapshotPairFailure.NON_POSITIVE_RELOAD_REVISION,
                    exactStatus.revision() + ":" + reusableStatus.revision(), exactStatus, reusableStatus);
        }
        // Only the revision numbers are compared here: 5 and 5 pass, while 5 and 6 give
        // RELOAD_REVISION_MISMATCH.
        if (exactStatus.revision() != reusableStatus.revision()) {
            return rejected(StructureResourceSnapshotPairFailure.RELOAD_REVISION_MISMATCH,
                    exactStatus.revision() + ":" + reusableStatus.revision(), exactStatus, reusableStatus);
        }
        // The exact status's READY phase guarantees its snapshot through that Status's own
        // constructor check.
        VerifiedStructureResourceSnapshotPair pair = VerifiedStructureResourceSnapshotPair.issue(
                ISSUE_PROOF,
                exactStatus.revision(),
                exactStatus.snapshot().orElseThrow(),
                reusableStatus.snapshot().orElseThrow(),
                exactStatus.rootSha256(),
                reusableStatus.rootSha256());
        return StructureResourceSnapshotPairResult.create(
                Optional.of(pair), StructureResourceSnapshotPairFailure.NONE, "",
                exactStatus.rootSha256(), reusableStatus.rootSha256());
    }

    private static StructureResourceSnapshotPairResult rejected(
            StructureResourceSnapshotPairFailure failure, String detail,
            StructureProfileReloadListener.Status exactStatus,
            ReusableStructureTemplateReloadListener.Status reusableStatus) {
        return StructureResourceSnapshotPairResult.create(Optional.empty(), failure, detail,
                exactStatus.rootSha256(), reusableStatus.rootSha256());
    }
}
