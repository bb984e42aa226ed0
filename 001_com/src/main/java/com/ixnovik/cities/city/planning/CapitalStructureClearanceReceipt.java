/*
 * Immutable record tying one layout instance to the structure-policy root it was checked under and
 * to the gateway chunks found clear. Only code in this package can construct it. Construction
 * re-proves that the count covers every capital and that each gateway is a real road-exit chunk of
 * that layout. requireExact then lets a consumer confirm that it holds the same layout and root.
 */
package com.ixnovik.cities.city.planning;

import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityChunk;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/// Exact proof that one complete capital plan was checked against its structure
/// conflict root, together with the gateway chunks that passed clearance.
public final class CapitalStructureClearanceReceipt {
    private final CapitalSettlementLayout layout;
    private final String structurePolicyRootSha256;
    private final int validatedCapitalCount;
    private final Set<CityChunk> safeGatewayChunks;

    CapitalStructureClearanceReceipt(
            final CapitalSettlementLayout layout,
            final String structurePolicyRootSha256,
            final int validatedCapitalCount,
            final Set<CityChunk> safeGatewayChunks
    ) {
        this.layout = Objects.requireNonNull(layout, "validated capital layout");
        this.structurePolicyRootSha256 =
                requireSha256(structurePolicyRootSha256, "structure-policy root");
        // Also rejects an empty layout, so a receipt always covers at least one capital.
        if (validatedCapitalCount != layout.capitals().size() || validatedCapitalCount < 1) {
            throw new IllegalArgumentException(
                    "Capital clearance receipt does not cover the complete layout"
            );
        }
        this.validatedCapitalCount = validatedCapitalCount;
        this.safeGatewayChunks = Set.copyOf(Objects.requireNonNull(
                safeGatewayChunks, "prevalidated optional gateway chunks"
        ));
        // Absolute outward chunks of every capital's road exit, computed the same way the
        // validator computes them.
        final Set<CityChunk> exactExits = layout.capitals().stream()
                .flatMap(city -> city.roadExit().stream().map(exit -> {
                    final CityChunk outward = exit.outwardChunk();
                    return new CityChunk(
                            city.absoluteChunkX(outward), city.absoluteChunkZ(outward)
                    );
                }))
                .collect(Collectors.toUnmodifiableSet());
        // The gateway set may be a proper subset of the exits, since failed gateways are left out,
        // but it may not name any other chunk.
        if (!exactExits.containsAll(this.safeGatewayChunks)) {
            throw new IllegalArgumentException(
                    "Optional gateway receipt claims a chunk outside persisted capital exits"
            );
        }
    }

    public String structurePolicyRootSha256() {
        return structurePolicyRootSha256;
    }

    public int validatedCapitalCount() {
        return validatedCapitalCount;
    }

    public Set<CityChunk> safeGatewayChunks() {
        return safeGatewayChunks;
    }

    public void requireExact(
            final CapitalSettlementLayout expectedLayout, final String expectedRoot
    ) {
        // The layout is compared by reference, so an equal but separate layout object is refused.
        // The expected root is format-checked before the comparison, and the count is compared
        // against the layout's current capital count.
        if (layout != Objects.requireNonNull(expectedLayout, "expected capital layout")
                || !structurePolicyRootSha256.equals(
                requireSha256(expectedRoot, "expected structure-policy root"))
                || validatedCapitalCount != expectedLayout.capitals().size()) {
            throw new IllegalArgumentException(
                    "Capital structure-clearance receipt differs from its exact layout/root"
            );
        }
    }

    private static String requireSha256(final String value, final String name) {
        Objects.requireNonNull(value, name);
        // Only lowercase hex passes, so the same digest written in uppercase is rejected.
        if (!value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(name + " is not lowercase SHA-256 hex");
        }
        return value;
    }
}
