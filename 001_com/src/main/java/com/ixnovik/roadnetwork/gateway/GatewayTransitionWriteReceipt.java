/*
 * Holds the counts from one gateway transition write plan, rejects inconsistent combinations when
 * it is built, and reduces them to one digest string through CanonicalSha256.
 */
package com.ixnovik.roadnetwork.gateway;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Deterministic accounting for a gateway transition write plan. */
public record GatewayTransitionWriteReceipt(
        int transitionsSubmitted,
        int transitionsExamined,
        int transitionsCompiled,
        int cellsExamined,
        int claimsExamined,
        int keepCells,
        int replaceCells,
        int addCells,
        int suppressCells,
        int mutationsCompiled,
        int chunksIndexed
) {
    public GatewayTransitionWriteReceipt {
        // Requires submitted ≥ examined ≥ compiled ≥ 0 and every other count ≥ 0, and each
        // examined cell must be one of keep, replace, add or suppress. For example, 2+1+3+0
        // requires cellsExamined 6. If the sum overflows int, addExact throws ArithmeticException
        // instead of wrapping.
        if (transitionsSubmitted < 0 || transitionsExamined < 0
                || transitionsExamined > transitionsSubmitted
                || transitionsCompiled < 0 || transitionsCompiled > transitionsExamined
                || cellsExamined < 0 || claimsExamined < 0
                || keepCells < 0 || replaceCells < 0 || addCells < 0 || suppressCells < 0
                || mutationsCompiled < 0 || chunksIndexed < 0
                || cellsExamined != Math.addExact(Math.addExact(keepCells, replaceCells),
                Math.addExact(addCells, suppressCells))) {
            throw new IllegalArgumentException("invalid gateway transition write receipt");
        }
    }

    public String rootSha256() {
        // Fields are fed after the versioned label in declaration order, so reordering the puts or
        // changing the label changes every root.
        return new CanonicalSha256("dtc-road-network:gateway-transition-write-receipt:v1")
                .put(transitionsSubmitted).put(transitionsExamined).put(transitionsCompiled)
                .put(cellsExamined).put(claimsExamined)
                .put(keepCells).put(replaceCells).put(addCells).put(suppressCells)
                .put(mutationsCompiled).put(chunksIndexed).finish();
    }
}
