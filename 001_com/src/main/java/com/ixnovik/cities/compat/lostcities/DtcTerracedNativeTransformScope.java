/*
 * Holds the transform and palette state for one analytical native resolution on one thread. enter
 * checks the validated inputs and installs a Frame: the exact feature, info, part and transform,
 * an identity set of permitted source states, the typed palette, and callbacks that re-run the
 * input checks. The transform hook rotates only listed states with Minecraft's rotation. The
 * palette hook calls the original query, checks its result and returns the typed palette. With no
 * frame, both hooks pass the call to the original operation. The execution scope uses
 * requireNoAnalyticalResolutionDuringPartGeneration to keep the two scopes from overlapping on a
 * thread.
 */
package com.ixnovik.cities.compat.lostcities;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import mcjty.lostcities.worldgen.lost.Transform;
import mcjty.lostcities.worldgen.lost.cityassets.CompiledPalette;

import net.minecraft.world.level.block.state.BlockState;

/** Thread-scoped transform and palette custody for one analytical native resolution. */
public final class DtcTerracedNativeTransformScope {
    public static final String TRANSFORM_CONTRACT =
            "dtc-cities:terraced-scoped-minecraft-rotation:v1";
    public static final String PALETTE_CONTRACT =
            "dtc-cities:terraced-scoped-canonical-palette:v1";
    private static final int MAX_STATES = 1536;

    private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();

    private DtcTerracedNativeTransformScope() {
    }

    /**
     * Metadata and typed palette are checked before the frame is built. The checks are passed as
     * method references so that they re-run on every query.
     */
    static Scope enter(DtcNativePaletteResolver.ValidatedTransformInputs inputs) {
        Objects.requireNonNull(inputs);
        inputs.verifyMetadata();
        inputs.verifyTypedPalette();
        return enterFrame(new Frame(
                inputs.feature(),
                inputs.info(),
                inputs.part(),
                inputs.transform(),
                inputs.states(),
                inputs.typedPalette(),
                inputs::verifyMetadata,
                inputs::verifyTypedPalette,
                inputs::verifyOriginalPalette));
    }

    /**
     * The owner is captured when the Frame is constructed; metadata is verified once more just
     * before the frame is installed.
     */
    private static Scope enterFrame(Frame frame) {
        if (ACTIVE.get() != null) {
            throw new IllegalStateException(
                    "Nested terraced native transform resolution");
        }
        if (frame.owner != Thread.currentThread()) {
            throw new IllegalStateException("Foreign transform scope owner");
        }
        frame.verifyMetadata.run();
        ACTIVE.set(frame);
        return new Scope(frame);
    }

    public static BlockState transform(
            Object feature,
            Transform transform,
            BlockState state,
            Operation<BlockState> operation) {
        Objects.requireNonNull(operation);
        Frame frame = ACTIVE.get();
        if (frame == null) {
            // Without an active scope, delegate to the original call.
            return operation.call(transform, state);
        }
        // The states set is identity-backed, so an equal but distinct BlockState instance is
        // rejected.
        if (frame.owner != Thread.currentThread()
                || frame.feature != feature
                || frame.transform != transform
                || !frame.states.contains(state)) {
            throw new IllegalStateException(
                    "Terraced native transform receiver/rotation/source state differs");
        }
        // The limit of 3072 is twice MAX_STATES. Unlike the execution scope, a failure here does
        // not disable the frame, though the counter has already advanced.
        if (++frame.queries > 3072) {
            throw new IllegalStateException(
                    "Terraced native transform query budget exceeded");
        }
        frame.verifyMetadata.run();
        // Rotate with Minecraft's own rotation for this transform.
        return Objects.requireNonNull(state.rotate(transform.getMcRotation()),
                "Minecraft rotation result");
    }

    public static CompiledPalette palette(
            Object feature,
            Object info,
            Object part,
            Operation<CompiledPalette> operation) {
        Objects.requireNonNull(operation);
        Frame frame = ACTIVE.get();
        if (frame == null) {
            // Without an active scope, delegate to the original call.
            return operation.call(info, part);
        }
        if (frame.owner != Thread.currentThread()
                || frame.feature != feature
                || frame.info != info
                || frame.part != part) {
            throw new IllegalStateException(
                    "Terraced native palette receiver/info/part identity differs");
        }
        // At most two palette queries per frame; the third throws.
        if (++frame.paletteQueries > 2) {
            throw new IllegalStateException(
                    "Terraced native palette query budget exceeded");
        }
        // Inputs are verified both before and after the original query, so a change made during
        // the call is caught.
        frame.verifyMetadata.run();
        frame.verifyPalette.run();
        CompiledPalette live = Objects.requireNonNull(
                operation.call(info, part), "live original native palette");
        // The live palette is only checked; callers still receive the frame's typed palette.
        frame.verifyOriginalPalette.accept(live);
        frame.verifyMetadata.run();
        frame.verifyPalette.run();
        return frame.palette;
    }

    /**
     * Throws whenever an analytical frame is open on this thread, whatever its identities.
     */
    public static void requireNoAnalyticalResolutionDuringPartGeneration() {
        if (ACTIVE.get() != null) {
            throw new IllegalStateException(
                    "Analytical native transform resolution cannot execute generatePart");
        }
    }

    /**
     * Identity fields are fixed at construction; queries and paletteQueries are the only mutable
     * state.
     */
    private static final class Frame {
        private final Thread owner = Thread.currentThread();
        private final Object feature;
        private final Object info;
        private final Object part;
        private final Transform transform;
        private final Set<BlockState> states;
        private final Runnable verifyMetadata;
        private final Runnable verifyPalette;
        private final Consumer<CompiledPalette> verifyOriginalPalette;
        private final CompiledPalette palette;
        private int queries;
        private int paletteQueries;

        private Frame(
                Object feature,
                Object info,
                Object part,
                Transform transform,
                Set<BlockState> inputStates,
                CompiledPalette palette,
                Runnable verifyMetadata,
                Runnable verifyPalette,
                Consumer<CompiledPalette> verifyOriginalPalette) {
            this.feature = Objects.requireNonNull(feature);
            this.info = Objects.requireNonNull(info);
            this.part = Objects.requireNonNull(part);
            this.transform = Objects.requireNonNull(transform);
            this.verifyMetadata = Objects.requireNonNull(verifyMetadata);
            this.verifyPalette = Objects.requireNonNull(verifyPalette);
            this.verifyOriginalPalette = Objects.requireNonNull(verifyOriginalPalette);
            this.palette = Objects.requireNonNull(palette);
            // Size is checked before traversal, and traversal is counted again, so an input whose
            // iteration yields more or fewer elements than its reported size is rejected; a null
            // element throws.
            if (inputStates.isEmpty() || inputStates.size() > MAX_STATES) {
                throw new IllegalArgumentException("Unbounded or empty native transform inputs");
            }
            Set<BlockState> identityStates =
                    Collections.newSetFromMap(new IdentityHashMap<>());
            int count = 0;
            for (BlockState state : inputStates) {
                if (++count > MAX_STATES) {
                    throw new IllegalArgumentException(
                            "Unbounded native transform traversal");
                }
                identityStates.add(Objects.requireNonNull(state));
            }
            // The identity set must end with one entry per traversed element, so a repeated
            // reference also fails.
            if (count != inputStates.size() || identityStates.size() != count) {
                throw new IllegalArgumentException(
                        "Native transform input inventory differs");
            }
            // Read-only view over the identity set, so membership stays reference-based.
            this.states = Collections.unmodifiableSet(identityStates);
        }
    }

    /**
     * Handle returned by enter; it must be closed once, on the owner thread, while its frame is
     * still active.
     */
    static final class Scope implements AutoCloseable {
        private final Frame frame;
        private boolean closed;

        private Scope(Frame frame) {
            this.frame = frame;
        }

        @Override
        public void close() {
            // A double close, a foreign-thread close or a close after replacement throws and
            // leaves ACTIVE untouched.
            if (closed
                    || frame.owner != Thread.currentThread()
                    || ACTIVE.get() != frame) {
                throw new IllegalStateException(
                        "Closed, foreign-thread or replaced native transform scope");
            }
            closed = true;
            ACTIVE.remove();
        }
    }
}
