/*
 * Decides, for each palette key of a prepared schedule, which candidate block the live block
 * registry can represent across all of that key's required forms, and packages the picks into a
 * capability. probe first checks the schedule's size against the limits through Meter.reserve. It
 * then captures a Context (level, server, registry access, current thread) and walks attempts in
 * palette key order, keeping the first attempt per key whose candidate passes supportsWholeGroup.
 * Meter counts visited attempts, registry lookups and property checks, and every return path
 * carries a receipt built from those counts. Any failure returns an empty capability with an
 * outcome code instead of throwing.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.blockstate.registry;

import com.ixnovik.roadnetwork.viewpoint.physical.blockstate.ViewpointBlockStatePalette;
import com.ixnovik.roadnetwork.viewpoint.physical.blockstate.ViewpointBlockStateProbeRequirement;
import com.ixnovik.roadnetwork.viewpoint.physical.blockstate.schedule.PreparedViewpointBlockStateProbeSchedule;
import com.ixnovik.roadnetwork.viewpoint.physical.blockstate.schedule.ViewpointBlockStateProbeAttempt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;

public final class ViewpointNativeRegistryCapabilityProbe {
    static final class CapabilityIssueProof implements PreparedViewpointNativeRegistryCapability.IssueProof {
        private CapabilityIssueProof() {}
    }

    static final class SelectionIssueProof implements ViewpointNativeRegistryCandidateSelection.IssueProof {
        private SelectionIssueProof() {}
    }

    /**
     * These single proof instances never leave this class, so only probe can call the issue
     * methods that need them.
     */
    private static final CapabilityIssueProof CAPABILITY_ISSUER = new CapabilityIssueProof();
    private static final SelectionIssueProof SELECTION_ISSUER = new SelectionIssueProof();
    private ViewpointNativeRegistryCapabilityProbe() {}

    /**
     * Estimates work as 32 + 4·forms + 8·attempts + 4·expandedProbes + 4·nativeLookups +
     * 2·propertyChecks. For example, (2, 3, 4, 3, 10) gives 32+8+24+16+12+20 = 112. Overflow
     * throws ArithmeticException rather than wrapping.
     */
    public static long requiredWorkUnits(int forms, int attempts, long expandedProbes,
            int nativeLookups, long propertyChecks) {
        if (forms < 0 || attempts < 0 || expandedProbes < 0 || nativeLookups < 0 || propertyChecks < 0) {
            throw new IllegalArgumentException("NEGATIVE_VIEWPOINT_NATIVE_REGISTRY_WORK_COUNT");
        }
        long work = 32L;
        work = Math.addExact(work, Math.multiplyExact(4L, forms));
        work = Math.addExact(work, Math.multiplyExact(8L, attempts));
        work = Math.addExact(work, Math.multiplyExact(4L, expandedProbes));
        work = Math.addExact(work, Math.multiplyExact(4L, nativeLookups));
        return Math.addExact(work, Math.multiplyExact(2L, propertyChecks));
    }

    public static ViewpointNativeRegistryCapabilityResult probe(
            PreparedViewpointBlockStateProbeSchedule schedule, ServerLevel level,
            ViewpointNativeRegistryCapabilityLimits limits) {
        Objects.requireNonNull(schedule, "schedule"); Objects.requireNonNull(limits, "limits");
        Meter meter = new Meter(schedule, limits);
        // Reservation runs before the context is captured, so an oversized schedule reports
        // LIMIT_EXCEEDED even when the level is null.
        if (!meter.reserve()) return meter.failure(ViewpointNativeRegistryCapabilityFailure.LIMIT_EXCEEDED);
        Context context = Context.capture(level);
        if (context == null) return meter.failure(ViewpointNativeRegistryCapabilityFailure.INVALID_NATIVE_CONTEXT);
        Registry<Block> blocks;
        // A missing registry and a lookup that throws both end as BLOCK_REGISTRY_UNAVAILABLE.
        try { blocks = context.registryAccess.registry(Registries.BLOCK).orElse(null); }
        catch (RuntimeException ignored) { blocks = null; }
        if (blocks == null || !context.valid()) return meter.failure(ViewpointNativeRegistryCapabilityFailure.BLOCK_REGISTRY_UNAVAILABLE);
        ArrayList<ViewpointNativeRegistryCandidateSelection> selections = new ArrayList<>();
        List<ViewpointBlockStateProbeAttempt> attempts = schedule.attempts();
        // Attempts must be grouped by key and in palette key order, because one cursor moves
        // forward through them. If the attempt at the cursor is not for the current key, that key
        // gets no attempts and the probe fails with NO_SUPPORTED_CANDIDATE.
        int cursor = 0;
        try {
            for (ViewpointBlockStatePalette.Key key : schedule.sourceDemand().palette().keys()) {
                boolean selected = false;
                while (cursor < attempts.size() && attempts.get(cursor).paletteKey().equals(key)) {
                    // The context is rechecked before and after each attempt, so a server stop or
                    // a thread change mid-probe gives NATIVE_CONTEXT_CHANGED.
                    if (!context.valid()) return meter.failure(ViewpointNativeRegistryCapabilityFailure.NATIVE_CONTEXT_CHANGED);
                    ViewpointBlockStateProbeAttempt attempt = attempts.get(cursor++);
                    meter.attemptsVisited++;
                    // The first passing attempt wins; later candidates for the same key are not
                    // examined.
                    if (supportsWholeGroup(blocks, attempt, meter)) {
                        selections.add(ViewpointNativeRegistryCandidateSelection
                                .issue(SELECTION_ISSUER, attempt));
                        selected = true;
                        break;
                    }
                    if (!context.valid()) {
                        return meter.failure(ViewpointNativeRegistryCapabilityFailure.NATIVE_CONTEXT_CHANGED);
                    }
                }
                // Skip the remaining attempts of this key once a candidate is chosen.
                while (cursor < attempts.size() && attempts.get(cursor).paletteKey().equals(key)) cursor++;
                if (!selected) return meter.failure(ViewpointNativeRegistryCapabilityFailure.NO_SUPPORTED_CANDIDATE);
            }
            if (!context.valid()) return meter.failure(ViewpointNativeRegistryCapabilityFailure.NATIVE_CONTEXT_CHANGED);
            String index = PreparedViewpointNativeRegistryCapability.selectionIndexRoot(selections);
            ViewpointNativeRegistryCapabilityReceipt receipt = meter.receipt(
                    ViewpointNativeRegistryCapabilityFailure.NONE, selections.size(), index);
            // The capability constructor revalidates everything. An IllegalArgumentException it
            // throws is caught below and reported as PROBE_INVARIANT_MISMATCH.
            PreparedViewpointNativeRegistryCapability capability = PreparedViewpointNativeRegistryCapability.issue(
                    CAPABILITY_ISSUER, schedule, limits, receipt, selections, context.level,
                    context.server, context.registryAccess, context.ownerThread);
            return new ViewpointNativeRegistryCapabilityResult(Optional.of(capability),
                    ViewpointNativeRegistryCapabilityFailure.NONE, receipt);
        } catch (RuntimeException ignored) {
            return meter.failure(ViewpointNativeRegistryCapabilityFailure.PROBE_INVARIANT_MISMATCH);
        }
    }

    private static boolean supportsWholeGroup(Registry<Block> blocks,
            ViewpointBlockStateProbeAttempt attempt, Meter meter) {
        // Counted before parsing, so an unparsable id still uses one lookup; this matches reserve,
        // which budgets one lookup per attempt.
        meter.nativeLookups++;
        try {
            ResourceLocation id = ResourceLocation.tryParse(attempt.candidate().blockId());
            if (id == null) return false;
            Block block = blocks.get(id);
            // The block's registered key must round-trip to the parsed id, so any entry returned
            // under a different key does not count as a match.
            if (block == null || !id.equals(blocks.getKey(block))) return false;
            StateDefinition<Block, BlockState> definition = block.getStateDefinition();
            BlockState base = block.defaultBlockState();
            if (definition == null || base == null || base.getBlock() != block) return false;
            // Every requirement must pass. Any exception, including a stair requirement with no
            // ascending direction, makes the whole attempt unsupported.
            for (ViewpointBlockStateProbeRequirement requirement : attempt.requirements()) {
                if (!supportsForm(definition, base, attempt.candidate(), requirement, meter)) return false;
            }
            return true;
        } catch (RuntimeException ignored) { return false; }
    }

    private static boolean supportsForm(StateDefinition<Block, BlockState> definition, BlockState base,
            ViewpointBlockStatePalette.Candidate candidate, ViewpointBlockStateProbeRequirement requirement,
            Meter meter) {
        // The invariant properties are applied once per requirement and counted each time, which
        // is why reserve multiplies the invariant size by the requirement count.
        BlockState state = base;
        for (Map.Entry<String, String> property : candidate.invariantProperties().entrySet()) {
            state = apply(state, definition, property.getKey(), property.getValue(), meter);
            if (state == null) return false;
        }
        // Only reports whether the forms can be expressed; the state built here is discarded, not
        // stored.
        return switch (candidate.transformPolicy()) {
            case EXACT_INVARIANT -> true;
            case HORIZONTAL_STAIR -> {
                // The enum name is lowercased to match block-state values, e.g. NORTH becomes
                // "north".
                String direction = requirement.materialForm().ascendingDirection().orElseThrow()
                        .name().toLowerCase(Locale.ROOT);
                @SuppressWarnings("rawtypes")
                Property facingProperty = definition.getProperty("facing");
                meter.propertyChecks++;
                // Costs one check, matching reserve's overhead of 1. The parsed value must be a
                // Direction and settable on the state that already carries the invariant
                // properties.
                yield facingProperty != null && facingProperty.getValue(direction).isPresent()
                        && facingProperty.getValue(direction).orElseThrow() instanceof Direction
                        && applyKnown(state, facingProperty, direction) != null;
            }
            case NEIGHBOR_DERIVED_GUARD -> {
                boolean supported = true;
                // Each of the five names costs one check, matching reserve's overhead of 5. A
                // break stops counting early, so actual checks never exceed the reservation.
                for (String name : List.of("north", "east", "south", "west", "up")) {
                    meter.propertyChecks++;
                    Property<?> property = definition.getProperty(name);
                    // Each name must be a BooleanProperty that parses both "true" and "false".
                    if (!(property instanceof BooleanProperty)
                            || property.getValue("true").isEmpty()
                            || property.getValue("false").isEmpty()) { supported = false; break; }
                }
                yield supported;
            }
        };
    }

    private static BlockState apply(BlockState state, StateDefinition<Block, BlockState> definition,
            String name, String value, Meter meter) {
        meter.propertyChecks++;
        Property<?> property = definition.getProperty(name);
        // An unknown property name gives null here, and supportsForm treats that as unsupported.
        return applyKnown(state, property, value);
    }

    /**
     * Raw types are needed to pass a value parsed from a string to setValue without knowing the
     * property's value type. Null means the property is missing or the string is not one of its
     * values.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static BlockState applyKnown(BlockState state, Property property, String value) {
        if (property == null) return null;
        Optional value2 = property.getValue(value);
        return value2.isEmpty() ? null : state.setValue(property, (Comparable) value2.get());
    }

    private record Context(ServerLevel level, MinecraftServer server, RegistryAccess registryAccess,
            Thread ownerThread) {
        /**
         * Returns null for a null level, for an exception while reading it, or for a context that
         * is not valid even at capture.
         */
        private static Context capture(ServerLevel level) {
            if (level == null) return null;
            try {
                MinecraftServer server = level.getServer();
                RegistryAccess access = level.registryAccess();
                Context context = new Context(level, server, access, Thread.currentThread());
                return context.valid() ? context : null;
            } catch (RuntimeException ignored) { return null; }
        }
        /**
         * Compares identities against the captured objects: the same thread, the server on its own
         * thread and running, the level still registered under its dimension, and an unchanged
         * registry access. Any exception counts as invalid.
         */
        private boolean valid() {
            try {
                return level != null && server != null && registryAccess != null
                        && ownerThread == Thread.currentThread() && server.isSameThread()
                        && server.isRunning() && !server.isStopped() && level.getServer() == server
                        && server.getLevel(level.dimension()) == level
                        && level.registryAccess() == registryAccess;
            } catch (RuntimeException ignored) { return false; }
        }
    }

    /**
     * Tracks the planned budget and the work actually done for a single probe call; it is not
     * shared between calls.
     */
    private static final class Meter {
        private final PreparedViewpointBlockStateProbeSchedule schedule;
        private final ViewpointNativeRegistryCapabilityLimits limits;
        private int attemptsVisited, nativeLookups;
        private long propertyChecks, reservedWorkUnits;

        private Meter(PreparedViewpointBlockStateProbeSchedule schedule,
                ViewpointNativeRegistryCapabilityLimits limits) {
            this.schedule = schedule; this.limits = limits;
        }
        /**
         * The attempt count is tested against both maxGroupAttempts and maxNativeLookups because
         * each attempt does at most one lookup. Planned checks are requirementCount × (invariant
         * property count + overhead). For example, 3 requirements with 2 invariants on a stair
         * give 3 × 3 = 9 checks.
         */
        private boolean reserve() {
            if (schedule.sourceDemand().formCount() > limits.maxForms()
                    || schedule.attemptCount() > limits.maxGroupAttempts()
                    || schedule.expandedFormCandidateProbes() > limits.maxExpandedProbes()
                    || schedule.attemptCount() > limits.maxNativeLookups()) return false;
            long checks = 0L;
            try {
                for (ViewpointBlockStateProbeAttempt attempt : schedule.attempts()) {
                    int overhead = switch (attempt.candidate().transformPolicy()) {
                        case EXACT_INVARIANT -> 0;
                        case HORIZONTAL_STAIR -> 1;
                        case NEIGHBOR_DERIVED_GUARD -> 5;
                    };
                    checks = Math.addExact(checks, Math.multiplyExact((long) attempt.requirementCount(),
                            attempt.candidate().invariantProperties().size() + overhead));
                }
                reservedWorkUnits = requiredWorkUnits(schedule.sourceDemand().formCount(),
                        schedule.attemptCount(), schedule.expandedFormCandidateProbes(),
                        schedule.attemptCount(), checks);
            } catch (ArithmeticException ignored) { return false; }
            return checks <= limits.maxPropertyChecks() && reservedWorkUnits <= limits.maxWorkUnits();
        }
        private ViewpointNativeRegistryCapabilityReceipt receipt(
                ViewpointNativeRegistryCapabilityFailure outcome, int selections, String index) {
            // reservedWorkUnits stays 0 only when reserve returned before computing it, because
            // requiredWorkUnits is always at least 32. In that case actual work is reported as 0.
            // Otherwise the scheduled form and probe counts are mixed with the observed attempt,
            // lookup and check counts.
            long actual = reservedWorkUnits == 0L ? 0L : requiredWorkUnits(
                    schedule.sourceDemand().formCount(), attemptsVisited,
                    schedule.expandedFormCandidateProbes(), nativeLookups, propertyChecks);
            return new ViewpointNativeRegistryCapabilityReceipt(outcome,
                    schedule.sourceDemand().formCount(), schedule.attemptCount(),
                    schedule.expandedFormCandidateProbes(), attemptsVisited, nativeLookups,
                    propertyChecks, reservedWorkUnits, actual, selections,
                    schedule.rootSha256(), limits.rootSha256(), index);
        }
        private ViewpointNativeRegistryCapabilityResult failure(
                ViewpointNativeRegistryCapabilityFailure outcome) {
            // Failures publish 0 selections and the index root of an empty list, so the receipt
            // never describes a partial result.
            return new ViewpointNativeRegistryCapabilityResult(Optional.empty(), outcome,
                    receipt(outcome, 0, PreparedViewpointNativeRegistryCapability.selectionIndexRoot(List.of())));
        }
    }
}
