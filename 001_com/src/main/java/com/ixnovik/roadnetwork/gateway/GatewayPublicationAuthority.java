/*
 * Declares two authority kinds for a gateway publication: a test fixture or a verified atomic
 * publication.
 */
package com.ixnovik.roadnetwork.gateway;

public enum GatewayPublicationAuthority {
    TEST_FIXTURE,
    VERIFIED_ATOMIC_PUBLICATION
}
