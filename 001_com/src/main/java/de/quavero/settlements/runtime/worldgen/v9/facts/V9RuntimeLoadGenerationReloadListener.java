/*
 * A reload listener bound to one ReloadableServerResources and one ReloadAttempt compiles the
 * selected-pack manifest in prepare and gives it to the coordinator in apply. Prepare keeps the
 * ResourceManager it received so that apply can confirm the identity of the manager it is handed.
 * Apply stores only the first stage result. appliedStage reports that result, or a
 * coordinator-made not-applied result if apply has not stored one. observeTagsApplied snapshots
 * the registries together with whatever stage is current at that moment, so calling it before
 * apply records a not-applied stage permanently.
 */
package de.quavero.settlements.runtime.worldgen.v9.facts;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Compiles the selected-pack manifest during PREPARE and hands it to the coordinator
 * during APPLY.  A different resource manager between PREPARE and APPLY yields an
 * invalid stage.
 */
final class V9RuntimeLoadGenerationReloadListener
        extends SimplePreparableReloadListener<V9RuntimeLoadGenerationReloadListener.Prepared> {
    private final V9RuntimeLoadGenerationCoordinator coordinator;
    private final ReloadableServerResources ownerResources;
    private final V9RuntimeLoadGenerationCoordinator.ReloadAttempt attempt;
    /**
     * Written once by the first apply; later apply calls still reach the coordinator but cannot
     * replace this value.
     */
    private final AtomicReference<V9RuntimeLoadGenerationCoordinator.StageResult> appliedStage = new AtomicReference<>();
    /**
     * Set at most once, by the first successful observeTagsApplied.
     */
    private final AtomicReference<TagsObservation> tagsObservation = new AtomicReference<>();

    V9RuntimeLoadGenerationReloadListener(
            V9RuntimeLoadGenerationCoordinator coordinator,
            ReloadableServerResources ownerResources,
            V9RuntimeLoadGenerationCoordinator.ReloadAttempt attempt) {
        this.coordinator = Objects.requireNonNull(coordinator, "runtime load-generation coordinator");
        this.ownerResources = Objects.requireNonNull(ownerResources, "reloadable server resources owner");
        this.attempt = Objects.requireNonNull(attempt, "runtime reload attempt");
        // The comparison is by reference, so an attempt bound to a different resources object is
        // rejected even if that object is equal in content.
        if (attempt.ownerResources() != ownerResources) {
            throw new IllegalArgumentException("reload attempt is not bound to the exact listener owner resources");
        }
    }

    @Override
    protected Prepared prepare(ResourceManager resourceManager, ProfilerFiller profiler) {
        Objects.requireNonNull(resourceManager, "reload resource manager");
        // The manager travels in Prepared so that apply can compare it by reference with the
        // manager it receives.
        return new Prepared(resourceManager, V9SelectedPackManifestCompiler.compile(resourceManager));
    }

    @Override
    protected void apply(Prepared prepared, ResourceManager resourceManager, ProfilerFiller profiler) {
        Objects.requireNonNull(prepared, "prepared selected-pack stage");
        Objects.requireNonNull(resourceManager, "reload resource manager");
        V9RuntimeLoadGenerationCoordinator.StageResult result;
        // A mismatch still produces a stage result, an invalid one, so appliedStage and later tag
        // observation have something to report.
        if (prepared.resourceManager() != resourceManager) {
            result = coordinator.invalidStage(
                    attempt,
                    this,
                    resourceManager,
                    "prepare/apply did not receive the exact same ResourceManager identity"
            );
        } else {
            result = coordinator.stage(attempt, this, resourceManager, prepared.manifestResult());
        }
        // compareAndSet keeps the first recorded result; a repeated apply leaves the stored stage
        // unchanged.
        appliedStage.compareAndSet(null, result);
    }

    V9RuntimeLoadGenerationCoordinator coordinator() {
        return coordinator;
    }

    ReloadableServerResources ownerResources() {
        return ownerResources;
    }

    V9RuntimeLoadGenerationCoordinator.ReloadAttempt attempt() {
        return attempt;
    }

    V9RuntimeLoadGenerationCoordinator.StageResult appliedStage() {
        V9RuntimeLoadGenerationCoordinator.StageResult result = appliedStage.get();
        // Before apply has stored anything, the coordinator supplies a not-applied result for this
        // attempt and listener instead of null.
        return result == null ? coordinator.notAppliedStage(attempt, this) : result;
    }

    boolean observeTagsApplied(RegistryAccess.Frozen updatedFrozenRegistries) {
        Objects.requireNonNull(updatedFrozenRegistries, "frozen tag-update registries");
        // Returns false if tags were already observed. The stage is read when this call runs, so
        // its result depends on whether apply has already finished.
        return tagsObservation.compareAndSet(null, new TagsObservation(updatedFrozenRegistries, appliedStage()));
    }

    TagsObservation tagsObservation() {
        return tagsObservation.get();
    }

    /**
     * Carries the PREPARE-side manager together with the compiled manifest, and rejects either
     * being null.
     */
    record Prepared(
            ResourceManager resourceManager,
            V9SelectedPackManifestCompiler.Result manifestResult) {
        Prepared {
            Objects.requireNonNull(resourceManager, "prepared resource manager");
            Objects.requireNonNull(manifestResult, "compiler-issued manifest result");
        }
    }

    /**
     * Pairs the frozen registries from a tag update with the stage result current at that moment.
     */
    record TagsObservation(
            RegistryAccess.Frozen registries,
            V9RuntimeLoadGenerationCoordinator.StageResult stageResult) {
        TagsObservation {
            Objects.requireNonNull(registries, "observed frozen registries");
            Objects.requireNonNull(stageResult, "observed reload stage");
        }
    }
}
