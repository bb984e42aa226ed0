/*
 * Holds the result of a successful native block-registry probe: one candidate selection per
 * palette key of a prepared probe schedule, plus the limits, the receipt, and the live level,
 * server, registry access and thread the probe ran on. The constructor first checks that this
 * context is still live. It then checks that the selections line up with the palette keys and come
 * from the schedule's own attempts, and that the receipt agrees with all of it, before deriving a
 * SHA-256 root. Instances come only from issue, which needs an IssueProof whose sole permitted
 * type has a private constructor in the probe class. Every flag except
 * nativeRegistryCapabilityProbed returns a constant false.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.blockstate.registry;

import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.physical.blockstate.ViewpointBlockStatePalette;
import com.ixnovik.roadnetwork.viewpoint.physical.blockstate.schedule.PreparedViewpointBlockStateProbeSchedule;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** Unforgeable native descriptor authority; all runtime/world/vehicle booleans are structural false. */
public final class PreparedViewpointNativeRegistryCapability {
    private final PreparedViewpointBlockStateProbeSchedule sourceSchedule;
    private final ViewpointNativeRegistryCapabilityLimits limits;
    private final ViewpointNativeRegistryCapabilityReceipt receipt;
    private final List<ViewpointNativeRegistryCandidateSelection> selections;
    private final ServerLevel level;
    private final MinecraftServer server;
    private final RegistryAccess registryAccess;
    /**
     * The thread the probe ran on; currentlyBound returns false when called from any other thread.
     */
    private final Thread ownerThread;
    /**
     * The hash of the selection count followed by each selection root in order; the receipt must
     * carry the same value.
     */
    private final String selectionIndexRootSha256;
    private final String rootSha256;

    private PreparedViewpointNativeRegistryCapability(IssueProof proof,
            PreparedViewpointBlockStateProbeSchedule sourceSchedule,
            ViewpointNativeRegistryCapabilityLimits limits,
            ViewpointNativeRegistryCapabilityReceipt receipt,
            List<ViewpointNativeRegistryCandidateSelection> selections, ServerLevel level,
            MinecraftServer server, RegistryAccess registryAccess, Thread ownerThread) {
        // Only checked for null here, because the sealed IssueProof type already limits who can
        // hold a proof.
        Objects.requireNonNull(proof, "proof");
        this.sourceSchedule = Objects.requireNonNull(sourceSchedule, "sourceSchedule");
        this.limits = Objects.requireNonNull(limits, "limits");
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        this.level = Objects.requireNonNull(level, "level");
        this.server = Objects.requireNonNull(server, "server");
        this.registryAccess = Objects.requireNonNull(registryAccess, "registryAccess");
        this.ownerThread = Objects.requireNonNull(ownerThread, "ownerThread");
        // currentlyBound reads only level, ownerThread, server and registryAccess, so it must run
        // after those four assignments. A server that has stopped, a call from another thread, or
        // a changed registry access rejects the capability.
        if (!currentlyBound(level)) {
            throw new IllegalArgumentException("VIEWPOINT_NATIVE_REGISTRY_CONTEXT_NOT_LIVE");
        }
        // The copy is taken before validation, so later changes to the caller's list cannot alter
        // what was checked.
        ArrayList<ViewpointNativeRegistryCandidateSelection> copy =
                new ArrayList<>(Objects.requireNonNull(selections, "selections"));
        List<ViewpointBlockStatePalette.Key> keys =
                sourceSchedule.sourceDemand().palette().keys();
        // Exactly one selection is required per palette key; for example, three keys with two
        // selections are refused.
        if (copy.size() != keys.size()) {
            throw new IllegalArgumentException("VIEWPOINT_NATIVE_REGISTRY_KEY_COVERAGE_MISMATCH");
        }
        for (int i = 0; i < copy.size(); i++) {
            ViewpointNativeRegistryCandidateSelection selection =
                    Objects.requireNonNull(copy.get(i), "selection");
            // Selection i must be for key i, so order matters. Its attempt must also be the very
            // same object (compared by identity, not equals) as one of the schedule's attempts.
            if (!keys.get(i).equals(selection.paletteKey()) || sourceSchedule.attempts().stream()
                    .noneMatch(attempt -> attempt == selection.sourceAttempt())) {
                throw new IllegalArgumentException("VIEWPOINT_NATIVE_REGISTRY_SELECTION_MISMATCH");
            }
        }
        // List.copyOf gives an unmodifiable list, so selections() cannot be used to change the
        // capability afterwards.
        this.selections = List.copyOf(copy);
        selectionIndexRootSha256 = selectionIndexRoot(this.selections);
        // The receipt must report success, publish exactly as many selections as were given, and
        // carry the schedule, limits and selection-index roots recomputed here. For example, a
        // receipt claiming 3 published selections for a two-selection list is refused.
        if (receipt.outcome() != ViewpointNativeRegistryCapabilityFailure.NONE
                || receipt.publishedSelections() != copy.size()
                || !receipt.sourceScheduleRootSha256().equals(sourceSchedule.rootSha256())
                || !receipt.limitsRootSha256().equals(limits.rootSha256())
                || !receipt.selectionIndexRootSha256().equals(selectionIndexRootSha256)) {
            throw new IllegalArgumentException("VIEWPOINT_NATIVE_REGISTRY_RECEIPT_MISMATCH");
        }
        // The root covers the schedule, limits, receipt and selection-index roots, then three
        // literal false values. Changing this order or the domain string changes every root
        // produced.
        rootSha256 = new CanonicalSha256(
                "dtc-road-network:prepared-viewpoint-native-registry-capability:v1")
                .put(sourceSchedule.rootSha256()).put(limits.rootSha256())
                .put(receipt.rootSha256()).put(selectionIndexRootSha256).put(false).put(false)
                .put(false).finish();
    }

    static PreparedViewpointNativeRegistryCapability issue(IssueProof proof,
            PreparedViewpointBlockStateProbeSchedule sourceSchedule,
            ViewpointNativeRegistryCapabilityLimits limits,
            ViewpointNativeRegistryCapabilityReceipt receipt,
            List<ViewpointNativeRegistryCandidateSelection> selections, ServerLevel level,
            MinecraftServer server, RegistryAccess registryAccess, Thread ownerThread) {
        return new PreparedViewpointNativeRegistryCapability(
                proof, sourceSchedule, limits, receipt, selections, level, server, registryAccess,
                ownerThread);
    }

    /**
     * Puts the count first, then each selection root in list order, so reordering selections
     * changes the result. An empty list hashes only the count 0; the probe uses that value in
     * failure receipts.
     */
    static String selectionIndexRoot(List<ViewpointNativeRegistryCandidateSelection> selections) {
        CanonicalSha256 hash = new CanonicalSha256(
                "dtc-road-network:viewpoint-native-registry-selection-index:v1")
                .put(selections.size());
        selections.forEach(selection -> hash.put(selection.rootSha256()));
        return hash.finish();
    }

    public PreparedViewpointBlockStateProbeSchedule sourceSchedule() { return sourceSchedule; }
    public ViewpointNativeRegistryCapabilityLimits limits() { return limits; }
    public ViewpointNativeRegistryCapabilityReceipt receipt() { return receipt; }
    public List<ViewpointNativeRegistryCandidateSelection> selections() { return selections; }
    public String selectionIndexRootSha256() { return selectionIndexRootSha256; }
    public String rootSha256() { return rootSha256; }
    /**
     * Matches by identity, so an equal but different schedule object gives false.
     */
    public boolean issuedFor(PreparedViewpointBlockStateProbeSchedule schedule) {
        return sourceSchedule == Objects.requireNonNull(schedule, "schedule");
    }

    /**
     * True only for the exact level object, on the owner thread, while the server runs on its own
     * thread and is not stopped. The server must also still map the level's dimension to this
     * level, and the level must return the same registry access object. Any runtime exception
     * during these checks counts as not bound.
     */
    public boolean currentlyBound(ServerLevel candidate) {
        try {
            return candidate == level && Thread.currentThread() == ownerThread
                    && server.isSameThread() && server.isRunning() && !server.isStopped()
                    && level.getServer() == server && server.getLevel(level.dimension()) == level
                    && level.registryAccess() == registryAccess;
        } catch (RuntimeException ignored) { return false; }
    }

    /**
     * The only flag that is true. This one and all the false ones below are fixed and never read
     * instance state.
     */
    public boolean nativeRegistryCapabilityProbed() { return true; }
    public boolean runtimeRegistryBound() { return false; }
    public boolean resourceReloadEpochVerified() { return false; }
    public boolean exactBlockStatesResolved() { return false; }
    public boolean exactWritesResolved() { return false; }
    public boolean finalStairCornerShapeVerified() { return false; }
    public boolean finalGuardConnectionsResolved() { return false; }
    public boolean collisionVerified() { return false; }
    public boolean vehicleDriveabilityVerified() { return false; }
    public boolean runtimeVehicleCapabilityVerified() { return false; }
    public boolean coreIntegrated() { return false; }
    public boolean vanillaStructureRegistered() { return false; }
    public boolean citiesOwnershipAuthenticated() { return false; }
    public boolean runtimeWorldIdentityVerified() { return false; }
    public boolean runtimeEligible() { return false; }
    public boolean persistenceAuthorized() { return false; }
    public boolean publicationAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }

    /**
     * Gate for the constructor and issue: its only permitted implementation has a private
     * constructor inside the probe class, which keeps the single instance used to call issue.
     */
    sealed interface IssueProof
            permits ViewpointNativeRegistryCapabilityProbe.CapabilityIssueProof {}
}
