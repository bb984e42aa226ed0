/*
 * Holds a generation's schema tag, identity, root, parent and index digests, and manifest. Its
 * constructor only checks for nulls, leaving the parent root optional and digest formats
 * unchecked.
 */
package com.ixnovik.cities.catalog;

import java.util.Objects;

record CatalogGenerationMetadata(
        String schema,
        String catalogId,
        int revision,
        String rootSha256,
        String parentRootSha256,
        String indexSha256,
        CatalogManifest manifest
) {
    static final String SCHEMA = "dtc-cities-catalog-generation-v1";

    CatalogGenerationMetadata {
        Objects.requireNonNull(schema, "schema");
        Objects.requireNonNull(catalogId, "catalogId");
        Objects.requireNonNull(rootSha256, "rootSha256");
        Objects.requireNonNull(indexSha256, "indexSha256");
        Objects.requireNonNull(manifest, "manifest");
    }
}
