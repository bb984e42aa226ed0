/*
 * Groups the evaluated purposes recorded at one road position into a single immutable cell with
 * two content digests. The constructor checks that each purpose shares the cell's observation,
 * exact-state and facts roots. It sorts the purposes into their natural order and rejects
 * duplicates and an empty set. It then hashes the purpose roots into an index, and hashes that
 * index together with the position and roots into the cell root. Because sorting comes first,
 * neither root depends on the order of the input collection. Cells order by dimension, x, z, then
 * y, which the chunk type uses to sort and deduplicate them.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public final class EvaluatedRoadsideDecorationSiteEvidenceCell
        implements Comparable<EvaluatedRoadsideDecorationSiteEvidenceCell> {
    private final RoadPosition position;
    private final String observationRootSha256;
    private final String exactStateRootSha256;
    private final String factsRootSha256;
    private final List<EvaluatedRoadsideDecorationSiteEvidencePurpose> purposes;
    private final String purposeIndexRootSha256;
    private final String rootSha256;

    /**
     * Package-private. The purposes collection is copied into a new list, so later changes to the
     * caller's collection do not reach the cell.
     */
    EvaluatedRoadsideDecorationSiteEvidenceCell(RoadPosition position,
                                                String observationRootSha256,
                                                String exactStateRootSha256,
                                                String factsRootSha256,
                                                Collection<EvaluatedRoadsideDecorationSiteEvidencePurpose> purposes) {
        this.position = Objects.requireNonNull(position, "position");
        // Each of the three roots must pass CanonicalSha256.isSha256 before any purpose is
        // compared against them.
        for (String root : new String[]{observationRootSha256, exactStateRootSha256, factsRootSha256}) {
            if (!CanonicalSha256.isSha256(root)) {
                throw new IllegalArgumentException("invalid evaluated decoration-site cell root");
            }
        }
        this.observationRootSha256 = observationRootSha256;
        this.exactStateRootSha256 = exactStateRootSha256;
        this.factsRootSha256 = factsRootSha256;
        ArrayList<EvaluatedRoadsideDecorationSiteEvidencePurpose> copy =
                new ArrayList<>(Objects.requireNonNull(purposes, "purposes"));
        copy.sort(EvaluatedRoadsideDecorationSiteEvidencePurpose::compareTo);
        EvaluatedRoadsideDecorationSiteEvidencePurpose previous = null;
        for (EvaluatedRoadsideDecorationSiteEvidencePurpose purpose : copy) {
            Objects.requireNonNull(purpose, "purpose");
            // After sorting, a predecessor that compares equal or greater marks a duplicate order
            // key. The purpose ordering ignores exact-state and facts roots, but those are forced
            // equal to the cell's here. As a result, any two purposes with the same requirement
            // root and purpose name are rejected.
            if ((previous != null && previous.compareTo(purpose) >= 0)
                    || !purpose.observationRootSha256().equals(observationRootSha256)
                    || !purpose.exactStateRootSha256().equals(exactStateRootSha256)
                    || !purpose.factsRootSha256().equals(factsRootSha256)) {
                throw new IllegalArgumentException("invalid evaluated decoration-site cell purpose");
            }
            previous = purpose;
        }
        // Checked after the loop, which an empty list simply skips; a cell needs at least one
        // purpose.
        if (copy.isEmpty()) {
            throw new IllegalArgumentException("empty evaluated decoration-site cell purposes");
        }
        this.purposes = List.copyOf(copy);
        // The count is hashed ahead of the sorted purpose roots, so the index commits to both how
        // many purposes there are and which ones.
        CanonicalSha256 index = new CanonicalSha256(
                "dtc-road-network:evaluated-roadside-decoration-site-evidence-cell-purpose-index:v1")
                .put(copy.size());
        copy.forEach(purpose -> index.put(purpose.rootSha256()));
        this.purposeIndexRootSha256 = index.finish();
        // Binds the position token and the three shared roots to the purpose index, so changing
        // any purpose or the position changes the cell root.
        this.rootSha256 = new CanonicalSha256(
                "dtc-road-network:evaluated-roadside-decoration-site-evidence-cell:v1")
                .put(position.canonicalToken())
                .put(observationRootSha256)
                .put(exactStateRootSha256)
                .put(factsRootSha256)
                .put(copy.size())
                .put(purposeIndexRootSha256)
                .finish();
    }

    public RoadPosition position() { return position; }
    public String observationRootSha256() { return observationRootSha256; }
    public String exactStateRootSha256() { return exactStateRootSha256; }
    public String factsRootSha256() { return factsRootSha256; }
    public List<EvaluatedRoadsideDecorationSiteEvidencePurpose> purposes() { return purposes; }
    public int purposeAssignmentCount() { return purposes.size(); }
    public String purposeIndexRootSha256() { return purposeIndexRootSha256; }
    public String rootSha256() { return rootSha256; }

    @Override
    public int compareTo(EvaluatedRoadsideDecorationSiteEvidenceCell other) {
        int dimension = position.dimension().compareTo(other.position.dimension());
        if (dimension != 0) return dimension;
        int x = Integer.compare(position.x(), other.position.x());
        if (x != 0) return x;
        int z = Integer.compare(position.z(), other.position.z());
        return z != 0 ? z : Integer.compare(position.y(), other.position.y());
    }
}
