/*
 * Lists the mutation operations a gateway transition merge can apply.
 */
package com.ixnovik.roadnetwork.gateway;

public enum GatewayTransitionMutationOperation {
    RETAIN_EXPECTED,
    REPLACE_EXPECTED,
    ADD_IF_EMPTY,
    REMOVE_EXPECTED
}
