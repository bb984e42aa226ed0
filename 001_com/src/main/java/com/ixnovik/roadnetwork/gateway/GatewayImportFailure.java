/*
 * Declares ten fixed outcome codes for a gateway import, NONE among them alongside nine specific
 * mismatch or missing-data cases.
 */
package com.ixnovik.roadnetwork.gateway;

public enum GatewayImportFailure {
    NONE,
    NON_CANONICAL_CONTRACT,
    SCHEMA_MISMATCH,
    CONTRACT_ROOT_MISMATCH,
    WORLD_BINDING_MISMATCH,
    CITY_BINDING_MISMATCH,
    NO_GATEWAYS,
    OWNER_MISMATCH,
    OWNERSHIP_CONTRADICTION,
    EXACT_PUBLICATION_NOT_FOUND
}
