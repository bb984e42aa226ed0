/*
 * Compares a relay-joint probe demand with the observation set bound to it, cell by cell, and
 * turns reported facts into per-cell hazard findings. screen() first rejects null, mismatched or
 * over-limit input. It then walks demand cells and observations together by index, requiring
 * identical coordinates, charging one work unit per cell and one more per finding, and folding
 * each finding into a SHA-256 root. signals() builds a bit mask keyed by Signal ordinal, and
 * signalList() expands it back in ordinal order, which is the order Finding demands. Every outcome
 * is a Result: a Screen on success, otherwise a Failure with the work spent so far.
 */
package com.ixnovik.roadnetwork.planning.ocean;

import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceCellFacts;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Rejection screen for an already-submitted relay-joint occupancy packet.
 * Reported protection, foreign structures, block entities, dangerous fluids,
 * dynamic collisions, falling or unsuitable search-column substrate, deck
 * water, and static collisions inside the headroom footprint become findings.
 * An empty finding list is not empty-world certification, and the screen
 * grants no loading, safety, write, or materialization authority.
 */
public final class OceanRelayJointSubmittedHazardScreen {
    /**
     * Reason a screen() call produced no Screen; NONE appears only on success, as Result enforces.
     */
    public enum Failure {
        NONE,
        INVALID_DEMAND,
        INVALID_OBSERVATION_SET,
        DEMAND_IDENTITY_MISMATCH,
        CELL_LIMIT_EXCEEDED,
        CHUNK_LIMIT_EXCEEDED,
        WORK_LIMIT_EXCEEDED,
        BOUND_SET_MISMATCH
    }

    /**
     * These ordinals are the bit positions in the signal mask, and Finding requires them in
     * ascending order, so reordering constants changes both the masks hashed into the root and the
     * order of every finding's list. With eight constants the mask fits in the low byte of an int.
     */
    public enum Signal {
        PROTECTED_CELL,
        FOREIGN_STRUCTURE_PRESENT,
        BLOCK_ENTITY_PRESENT,
        HAZARDOUS_FLUID,
        DYNAMIC_COLLISION,
        UNSUITABLE_SEABED_SEARCH_SUBSTRATE,
        WATER_ON_PROPOSED_DECK,
        STATIC_COLLISION_IN_HEADROOM_FOOTPRINT
    }

    /**
     * Caller budgets for one screen; each value must lie between 1 and its HARD_MAX constant, or
     * construction throws.
     */
    public record Limits(int maxCells, int maxChunks, long maxWorkUnits) {
        public static final int FORMAT_VERSION = 1;
        public static final int HARD_MAX_CELLS = 500_000;
        public static final int HARD_MAX_CHUNKS = 16_384;
        public static final long HARD_MAX_WORK_UNITS = 1_000_000L;

        public Limits {
            if (maxCells < 1 || maxCells > HARD_MAX_CELLS
                    || maxChunks < 1 || maxChunks > HARD_MAX_CHUNKS
                    || maxWorkUnits < 1 || maxWorkUnits > HARD_MAX_WORK_UNITS) {
                throw new IllegalArgumentException("INVALID_OCEAN_RELAY_HAZARD_SCREEN_LIMITS");
            }
        }

        /**
         * Sits inside every hard cap: half the cell and work caps, and an eighth of the chunk cap.
         */
        public static Limits defaults() {
            return new Limits(250_000, 2_048, 500_000);
        }

        /**
         * Hashes the format version and all three limits under a fixed domain string, so screens
         * built under different limits get different roots.
         */
        public String rootSha256() {
            return new CanonicalSha256("dtc-road-network:ocean-relay-hazard-screen-limits:v1")
                    .put((long) FORMAT_VERSION)
                    .put(maxCells)
                    .put(maxChunks)
                    .put(maxWorkUnits)
                    .finish();
        }
    }

    /**
     * One cell that raised at least one signal.
     */
    public record Finding(RoadPosition position, List<Signal> signals) {
        public Finding {
            Objects.requireNonNull(position, "position");
            // List.copyOf makes an immutable copy, so later edits to the caller's list cannot
            // reach the finding.
            signals = List.copyOf(Objects.requireNonNull(signals, "signals"));
            if (signals.isEmpty()) {
                throw new IllegalArgumentException("EMPTY_RELAY_HAZARD_FINDING");
            }
            // Starting at -1 lets ordinal 0 pass, and each later signal must have a strictly
            // larger ordinal; this rejects duplicates and out-of-order lists alike, e.g.
            // [DYNAMIC_COLLISION, HAZARDOUS_FLUID] fails because ordinal 3 follows 4.
            int previous = -1;
            for (Signal signal : signals) {
                if (signal == null || signal.ordinal() <= previous) {
                    throw new IllegalArgumentException("NONCANONICAL_RELAY_HAZARD_SIGNALS");
                }
                previous = signal.ordinal();
            }
        }
    }

    /**
     * Index of the findings for one demand and observation set. Retaining it
     * does not make the submitted packet trusted or authorize any mutation.
     */
    public static final class Screen {
        /**
         * Hashed into every screen root, separately from Limits.FORMAT_VERSION.
         */
        public static final int FORMAT_VERSION = 2;

        private final OceanRelayJointProbeDemandCompiler.Demand demand;
        private final OceanRelayJointObservationSetBinder.ObservationSet observationSet;
        private final Limits limits;
        private final List<Finding> findings;
        /**
         * Cells whose facts were not completely known, whether or not they also produced a
         * finding.
         */
        private final int unknownFactCells;
        /**
         * Units charged by the loop: one per cell plus one per finding.
         */
        private final long workUnits;
        private final String rootSha256;

        private Screen(
                OceanRelayJointProbeDemandCompiler.Demand demand,
                OceanRelayJointObservationSetBinder.ObservationSet observationSet,
                Limits limits,
                List<Finding> findings,
                int unknownFactCells,
                long workUnits,
                String rootSha256
        ) {
            this.demand = demand;
            this.observationSet = observationSet;
            this.limits = limits;
            // Immutable copy; the screen() loop keeps its own mutable list.
            this.findings = List.copyOf(findings);
            this.unknownFactCells = unknownFactCells;
            this.workUnits = workUnits;
            this.rootSha256 = rootSha256;
        }

        /**
         * Compares by reference, so only the exact demand and observation-set objects this screen
         * was built from match; equal-valued copies do not.
         */
        public boolean issuedFor(
                OceanRelayJointProbeDemandCompiler.Demand demand,
                OceanRelayJointObservationSetBinder.ObservationSet observationSet
        ) { return this.demand == demand && this.observationSet == observationSet; }

        public String demandRootSha256() { return demand.rootSha256(); }

        public String observationSetRootSha256() {
            return observationSet.rootSha256();
        }

        public Limits limits() { return limits; }

        public List<Finding> findings() { return findings; }

        public int unknownFactCells() { return unknownFactCells; }

        public long workUnits() { return workUnits; }

        public String rootSha256() { return rootSha256; }

        /**
         * These flags are constant false for every screen; nothing here authenticates, verifies or
         * grants anything.
         */
        public boolean sourceAuthenticated() { return false; }

        public boolean worldIdentityVerified() { return false; }

        public boolean persistenceVerified() { return false; }

        public boolean safetyVerified() { return false; }

        public boolean mayLoadChunks() { return false; }

        public boolean worldWriteAuthorized() { return false; }

        public boolean materializationAuthorized() { return false; }
    }

    /**
     * failure must be NONE exactly when a screen is present, and workUnits must not be negative;
     * any other combination throws.
     */
    public record Result(Optional<Screen> screen, Failure failure, long workUnits) {
        public Result {
            Objects.requireNonNull(screen, "screen");
            Objects.requireNonNull(failure, "failure");
            if (workUnits < 0 || (failure == Failure.NONE) != screen.isPresent()) {
                throw new IllegalArgumentException("INVALID_OCEAN_RELAY_HAZARD_SCREEN_RESULT");
            }
        }

        public boolean prepared() { return screen.isPresent(); }
    }

    /**
     * Any reported structure fact is treated as foreign; ownership is not
     * guessed. Cells whose facts are not completely known are counted but not
     * promoted to findings.
     */
    public Result screen(
            OceanRelayJointProbeDemandCompiler.Demand demand,
            OceanRelayJointObservationSetBinder.ObservationSet observationSet,
            Limits limits
    ) {
        // Null limits is treated as a programming error and throws, while a null demand or
        // observation set becomes a Failure result.
        Objects.requireNonNull(limits, "limits");
        if (demand == null) return rejected(Failure.INVALID_DEMAND, 0);
        if (observationSet == null) return rejected(Failure.INVALID_OBSERVATION_SET, 0);
        // The observation set must have been issued for this very demand before its sizes are
        // trusted.
        if (!observationSet.issuedFor(demand)) {
            return rejected(Failure.DEMAND_IDENTITY_MISMATCH, 0);
        }
        if (demand.cellCount() > limits.maxCells()) {
            return rejected(Failure.CELL_LIMIT_EXCEEDED, 0);
        }
        if (demand.chunkCount() > limits.maxChunks()) {
            return rejected(Failure.CHUNK_LIMIT_EXCEEDED, 0);
        }
        // Each cell costs at least one work unit, so a demand with more cells than the work budget
        // cannot finish, and rejecting now spends nothing. Findings add more units later, so
        // passing here does not guarantee the loop stays within budget.
        if (demand.cellCount() > limits.maxWorkUnits()) {
            return rejected(Failure.WORK_LIMIT_EXCEEDED, 0);
        }

        List<OceanRelayJointProbeDemandCompiler.Cell> cells = demand.cells();
        List<PhysicalEvidenceObservation> observations = observationSet.observations();
        // Cells and observations are paired by index, so the two lists must be the same length.
        if (observations.size() != cells.size()) {
            return rejected(Failure.BOUND_SET_MISMATCH, 0);
        }

        ArrayList<Finding> findings = new ArrayList<>();
        // The root covers the format version and the demand, observation-set and limits roots
        // before any per-cell data, so identical findings over different inputs hash differently.
        CanonicalSha256 root = new CanonicalSha256(
                "dtc-road-network:ocean-relay-joint-submitted-hazard-screen:v2"
        ).put((long) Screen.FORMAT_VERSION)
                .put(demand.rootSha256())
                .put(observationSet.rootSha256())
                .put(limits.rootSha256());
        int unknown = 0;
        long workUnits = 0;

        for (int index = 0; index < cells.size(); index++) {
            OceanRelayJointProbeDemandCompiler.Cell cell = cells.get(index);
            PhysicalEvidenceObservation observation = observations.get(index);
            RoadPosition position = cell.position();
            // Each observation must sit at exactly its paired cell's dimension and coordinates. A
            // mismatch anywhere rejects the whole set and reports the units charged so far.
            if (!position.dimension().equals(observation.dimension())
                    || position.x() != observation.x()
                    || position.y() != observation.y()
                    || position.z() != observation.z()) {
                return rejected(Failure.BOUND_SET_MISMATCH, workUnits);
            }
            // The first unit for a cell is charged before its facts are read, so an exhausted
            // budget stops the screen before that cell is inspected.
            if (++workUnits > limits.maxWorkUnits()) {
                return rejected(Failure.WORK_LIMIT_EXCEEDED, workUnits);
            }

            PhysicalEvidenceCellFacts facts = observation.facts();
            // Incompletely known cells are counted but still screened, so whatever facts they do
            // report can still raise signals.
            if (!facts.completelyKnown()) unknown++;
            int signals = signals(cell, facts);
            if (signals == 0) continue;
            // A cell with signals costs a second unit. Example: three cells with one finding use 3
            // + 1 = 4 units.
            if (++workUnits > limits.maxWorkUnits()) {
                return rejected(Failure.WORK_LIMIT_EXCEEDED, workUnits);
            }
            findings.add(new Finding(position, signalList(signals)));
            // Only signalled cells add to the hash, as position token then raw mask; clean cells
            // are reflected only through the final work count.
            root.put(position.canonicalToken()).put(signals);
        }

        // These closing totals make the root depend on the unknown count, the finding count and
        // the spent work, not just on the listed findings.
        root.put(unknown).put(findings.size()).put(workUnits);
        Screen screen = new Screen(
                demand,
                observationSet,
                limits,
                findings,
                unknown,
                workUnits,
                root.finish()
        );
        return new Result(Optional.of(screen), Failure.NONE, workUnits);
    }

    /**
     * Sets one bit at 1 << ordinal for each raised signal. Each check applies only to the
     * observation kinds the cell asked for, so water counts only on a deck cell, and full or
     * partial collision only in the headroom footprint. Example: a protection cell reporting a
     * present foreign structure and dynamic collision gives 2 | 16 = 18.
     */
    private static int signals(
            OceanRelayJointProbeDemandCompiler.Cell cell,
            PhysicalEvidenceCellFacts facts
    ) {
        int mask = 0;
        if (cell.needsProtectionObservation()) {
            // Protection values NONE and UNKNOWN raise nothing; any other reported protection
            // does.
            if (facts.protection() != PhysicalEvidenceCellFacts.Protection.NONE
                    && facts.protection()
                            != PhysicalEvidenceCellFacts.Protection.UNKNOWN) {
                mask |= 1 << Signal.PROTECTED_CELL.ordinal();
            }
            if (facts.foreignStructure()
                    == PhysicalEvidenceCellFacts.Presence.PRESENT) {
                mask |= 1 << Signal.FOREIGN_STRUCTURE_PRESENT.ordinal();
            }
            if (facts.blockEntity() == PhysicalEvidenceCellFacts.Presence.PRESENT) {
                mask |= 1 << Signal.BLOCK_ENTITY_PRESENT.ordinal();
            }
            // Water is not counted as a hazardous fluid here; it is flagged only for deck cells,
            // further down.
            if (facts.fluid() == PhysicalEvidenceCellFacts.Fluid.LAVA
                    || facts.fluid() == PhysicalEvidenceCellFacts.Fluid.OTHER) {
                mask |= 1 << Signal.HAZARDOUS_FLUID.ordinal();
            }
            if (facts.collision() == PhysicalEvidenceCellFacts.Collision.DYNAMIC) {
                mask |= 1 << Signal.DYNAMIC_COLLISION.ordinal();
            }
        }
        if (cell.needsSeabedSearchColumnObservation()
                && (facts.substrate() == PhysicalEvidenceCellFacts.Substrate.FALLING
                || facts.substrate() == PhysicalEvidenceCellFacts.Substrate.UNSUITABLE)) {
            mask |= 1 << Signal.UNSUITABLE_SEABED_SEARCH_SUBSTRATE.ordinal();
        }
        if (cell.needsDeckObservation()
                && facts.fluid() == PhysicalEvidenceCellFacts.Fluid.WATER) {
            mask |= 1 << Signal.WATER_ON_PROPOSED_DECK.ordinal();
        }
        if (cell.needsHeadroomFootprintObservation() && (facts.collision()
                == PhysicalEvidenceCellFacts.Collision.FULL_CUBE
                || facts.collision() == PhysicalEvidenceCellFacts.Collision.PARTIAL)) {
            mask |= 1 << Signal.STATIC_COLLISION_IN_HEADROOM_FOOTPRINT.ordinal();
        }
        return mask;
    }

    /**
     * Expands a mask in ordinal order, so the list is ascending as Finding requires; mask 18
     * yields [FOREIGN_STRUCTURE_PRESENT, DYNAMIC_COLLISION].
     */
    private static List<Signal> signalList(int mask) {
        ArrayList<Signal> result = new ArrayList<>();
        for (Signal signal : Signal.values()) {
            if ((mask & (1 << signal.ordinal())) != 0) result.add(signal);
        }
        return result;
    }

    /**
     * Every rejection carries an empty screen, which Result requires for any failure other than
     * NONE.
     */
    private static Result rejected(Failure failure, long workUnits) {
        return new Result(Optional.empty(), failure, workUnits);
    }
}
