package com.ixnovik.roadnetwork.planning.corridor;

/**
 * Reasons a complete bounded batch produces no engineering effects.
 */
public enum GenerationBoundCoarseEngineeringFailure {
    /** The complete batch produced a verified registry. */
    NONE,
    /** Topology was empty. */
    EMPTY_TOPOLOGY,
    /** Supplied topology did not match the generation authority. */
    TOPOLOGY_ROOT_MISMATCH,
    /** Topology mixed dimensions or did not bind the authority dimension. */
    TOPOLOGY_DIMENSION_MISMATCH,
    /** Topology exceeded the caller-selected edge budget. */
    EDGE_BUDGET_EXCEEDED,
    /** Corridor evidence collection exceeded the edge-input budget. */
    INPUT_BUDGET_EXCEEDED,
    /** Supplied input collection changed size while iterated, or contained null. */
    UNSTABLE_INPUT,
    /** At least one input was bound to another generation binding. */
    SCOPE_MISMATCH,
    /** Duplicate corridor evidence for one retained edge. */
    DUPLICATE_EDGE_INPUT,
    /** Evidence did not correspond to a supplied edge. */
    UNKNOWN_EDGE_INPUT,
    /** A supplied edge had no corresponding corridor evidence. */
    MISSING_EDGE_INPUT,
    /** Corridor edge facts did not equal the retained edge exactly. */
    EDGE_BINDING_MISMATCH,
    /** Corridor endpoint coordinates did not equal retained nodes. */
    ENDPOINT_BINDING_MISMATCH,
    /** Endpoint coordinates did not match the bound terrain endpoints. */
    ENDPOINT_TERRAIN_MISMATCH,
    /** Total terrain cells exceeded the total-input budget. */
    TERRAIN_CELL_BUDGET_EXCEEDED,
    /** Total crossing evidence exceeded the total-input budget. */
    CROSSING_EVIDENCE_BUDGET_EXCEEDED,
    /** Terrain contained a cell of unknown kind. */
    UNKNOWN_TERRAIN_CELL,
    /** Reserved or actual work exceeded the work budget. */
    WORK_BUDGET_EXCEEDED,
    /** Corridor planning rejected an edge. */
    CORRIDOR_REJECTED,
    /** Exact engineering adaptation rejected a verified corridor. */
    ENGINEERING_ADAPTATION_REJECTED,
    /** Engineering selection rejected an adapted candidate. */
    ENGINEERING_SELECTION_REJECTED,
    /** Work or measurement arithmetic overflowed or was negative. */
    MEASUREMENT_OVERFLOW
}
