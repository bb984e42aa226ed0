/*
 * Works out which street foliage contract a world-bound catalog declares, by reading one metadata
 * field from the JSON of its road scenes, and says whether a chunk decision has its street foliage
 * suppressed. fromBoundCatalog first requires that the pin, the descriptor and the snapshot agree
 * on catalog id, revision and root hash. It then hands the snapshot to fromCatalog to scan the
 * roads. Last, it ties the result to the revision: revisions from FIRST_EXPLICIT_CONTRACT_REVISION
 * upward must declare an explicit contract, and earlier ones must stay legacy. suppresses is true
 * only for CLEAR_TRAVERSAL_V1 applied to a materialized street or footpath chunk.
 */
package com.ixnovik.cities.natural.runtime;

import com.ixnovik.cities.catalog.CatalogSnapshot;
import com.ixnovik.cities.catalog.RoadScene;
import com.ixnovik.cities.catalog.WorldCatalogPinResolver;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Objects;

/**
 * Native street foliage contract declared in the road metadata of a world-bound catalog.
 *
 * <p>Only the owned native test road may carry the contract field; any other
 * road carrying it, or a duplicate owned road, is rejected.
 */
public enum NativeStreetFoliageContract {
    /**
     * Result when the owned road is absent, or is present without the contract field.
     */
    LEGACY_NATIVE,
    CLEAR_TRAVERSAL_V1;

    public static final String METADATA_FIELD = "native_street_foliage_contract";
    public static final String CLEAR_TRAVERSAL_ID = "b7_cities:clear_traversal_v1";
    public static final String ROAD_ID = "b7_cities:owned_test_road";
    /**
     * Example: a revision 5 catalog must resolve to LEGACY_NATIVE. A revision 6 catalog must
     * resolve to CLEAR_TRAVERSAL_V1, because that is the only explicit contract.
     */
    public static final int FIRST_EXPLICIT_CONTRACT_REVISION = 6;

    public static NativeStreetFoliageContract fromBoundCatalog(
        WorldCatalogPinResolver.BoundCatalog catalog
    ) {
        Objects.requireNonNull(catalog, "world-bound catalog");
        // The snapshot signature is checked against the descriptor root hash as well, so a
        // snapshot loaded from another root is rejected even when the pin and the descriptor
        // match.
        if (
            !catalog.pin().catalogId().equals(catalog.descriptor().catalogId())
                || catalog.pin().revision() != catalog.descriptor().revision()
                || !catalog.pin().rootSha256().equals(catalog.descriptor().rootSha256())
                || !catalog.snapshot().signature().equals(catalog.descriptor().rootSha256())
        ) {
            throw new IllegalArgumentException(
                "Native street contract catalog binding differs"
            );
        }
        NativeStreetFoliageContract contract = fromCatalog(catalog.snapshot());
        if (
            catalog.descriptor().revision() >= FIRST_EXPLICIT_CONTRACT_REVISION
                && contract == LEGACY_NATIVE
        ) {
            throw new IllegalArgumentException(
                "This catalog generation requires an explicit native street foliage contract"
            );
        }
        if (
            catalog.descriptor().revision() < FIRST_EXPLICIT_CONTRACT_REVISION
                && contract != LEGACY_NATIVE
        ) {
            throw new IllegalArgumentException(
                "A retained legacy generation cannot acquire a new street foliage contract"
            );
        }
        return contract;
    }

    static NativeStreetFoliageContract fromCatalog(CatalogSnapshot snapshot) {
        Objects.requireNonNull(snapshot, "world-pinned catalog snapshot");
        // Starts as legacy; only the owned road carrying a valid field changes it.
        NativeStreetFoliageContract selected = LEGACY_NATIVE;
        boolean seen = false;
        for (RoadScene scene : snapshot.roadScenes()) {
            // Every road is parsed, including roads that are not owned. Malformed JSON therefore
            // fails through Gson's parse exception rather than the IllegalArgumentException below.
            JsonElement parsed = JsonParser.parseString(scene.sourceJson());
            if (!parsed.isJsonObject()) {
                throw new IllegalArgumentException(
                    "Native street road metadata is not an object"
                );
            }
            JsonElement field = parsed.getAsJsonObject().get(METADATA_FIELD);
            // Ownership is decided by an exact match of the road id's string form.
            boolean owned = ROAD_ID.equals(scene.id().toString());
            if (!owned) {
                if (field != null) {
                    throw new IllegalArgumentException(
                        "Native street foliage contract is attached to an unbound road: "
                            + scene.id()
                    );
                }
                continue;
            }
            // seen is set before the field check, so a second owned road fails even when neither
            // copy carries the field.
            if (seen) {
                throw new IllegalArgumentException("Duplicate native street contract road");
            }
            seen = true;
            if (field == null) {
                continue;
            }
            // Only a JSON string equal to CLEAR_TRAVERSAL_ID is accepted. A number, an object, or
            // an explicit JSON null (which Gson returns as a non-null JsonNull) all throw.
            if (
                !field.isJsonPrimitive()
                    || !field.getAsJsonPrimitive().isString()
                    || !CLEAR_TRAVERSAL_ID.equals(field.getAsString())
            ) {
                throw new IllegalArgumentException(
                    "Unsupported native street foliage contract for " + scene.id()
                );
            }
            selected = CLEAR_TRAVERSAL_V1;
        }
        return selected;
    }

    public boolean suppresses(NaturalCityChunkDecision decision) {
        Objects.requireNonNull(decision, "native street chunk decision");
        // orElseThrow cannot fail here, because the decision record guarantees a form for every
        // MATERIALIZE decision.
        return this == CLEAR_TRAVERSAL_V1
            && decision.action() == NaturalCityChunkDecision.Action.MATERIALIZE
            && decision
                .materialization()
                .orElseThrow()
                .usesRoadPart();
    }
}
