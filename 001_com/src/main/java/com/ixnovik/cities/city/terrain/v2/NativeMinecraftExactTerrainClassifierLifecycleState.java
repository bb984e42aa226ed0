/*
 * Keeps the lifecycle phase, the current epoch binding and the budget counters for one classifier,
 * with every entry point synchronized on this object. Calls must follow the order NEW, initial
 * capture, server start (ACTIVE), then any number of reload start and completion pairs. An
 * out-of-order or mismatched call goes through fail, which invalidates the active binding and
 * leaves the phase FAILED. Each issued binding carries a SHA-256 binding root over the schema,
 * reload kind, epoch number and classifier root. Pins and publications are checked against the one
 * active binding by identity.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.util.HexFormat;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * Generation monitor and immutable epoch-binding vocabulary for a
 * NativeMinecraftExactTerrainCellClassifier.
 *
 * <p>The initial ServerDataLoad is captured first and bound to the server only
 * during ServerAboutToStart. Each live reload invalidates the active epoch until
 * the matching ServerDataLoad issues a new one.</p>
 */
final class NativeMinecraftExactTerrainClassifierLifecycleState<C> {
    /**
     * The schema string is hashed first into every binding root, so changing it changes every
     * root.
     */
    private static final String BINDING_SCHEMA =
            "dtc-cities:native-exact-classifier-epoch-binding:v1";
    /**
     * Exactly 64 lowercase hex characters; uppercase or shorter forms are rejected.
     */
    private static final Pattern SHA_256 = Pattern.compile("[0-9a-f]{64}");

    /**
     * NEW and INITIAL_RELOAD_CAPTURED alternate through capture and discard, server start leads to
     * ACTIVE, and ACTIVE and RELOADING alternate. Any phase can reach FAILED through fail and
     * CLOSED through stop or close, and FAILED leads only to CLOSED.
     */
    enum Phase {
        NEW,
        INITIAL_RELOAD_CAPTURED,
        ACTIVE,
        RELOADING,
        FAILED,
        CLOSED
    }

    /**
     * The kind's name is hashed into the binding root, so an initial and a live epoch with the
     * same number and classifier root get different roots.
     */
    private enum ReloadKind {
        INITIAL_SERVER_DATA,
        LIVE_SERVER_DATA
    }

    private final int epochBudget;
    private final int pinBudget;
    /**
     * nextEpoch is the number the next issue will hand out; epochExhausted is set once
     * Long.MAX_VALUE itself has been issued.
     */
    private long nextEpoch;
    private int issuedEpochs;
    private int livePins;
    private boolean epochExhausted;

    private Phase phase = Phase.NEW;
    /**
     * The server is null until serverAboutToStart stores it; later server checks compare against
     * it by identity.
     */
    private Object server;
    private Capture<C> initialCapture;
    private EpochBinding<C> active;
    /**
     * pendingReloadToken is non-null only while RELOADING.
     */
    private Object pendingReloadToken;

    NativeMinecraftExactTerrainClassifierLifecycleState(
            int epochBudget,
            int pinBudget,
            long firstEpoch
    ) {
        if (epochBudget < 1 || epochBudget > 65_536) {
            throw new IllegalArgumentException(
                    "Classifier epoch budget is outside bounds"
            );
        }
        if (pinBudget < 1 || pinBudget > 65_536) {
            throw new IllegalArgumentException(
                    "Classifier generation-pin budget is outside bounds"
            );
        }
        if (firstEpoch <= 0L) {
            throw new IllegalArgumentException("First classifier epoch must be positive");
        }
        this.epochBudget = epochBudget;
        this.pinBudget = pinBudget;
        this.nextEpoch = firstEpoch;
    }

    /**
     * The argument and root checks throw before the phase check, so a malformed root is rejected
     * without moving the lifecycle to FAILED.
     */
    synchronized void initialServerDataLoad(
            Object initialAttemptToken,
            Object completedResources,
            C classifier,
            String classifierRootSha256
    ) {
        Objects.requireNonNull(initialAttemptToken, "initial load attempt token");
        Objects.requireNonNull(completedResources, "completed resources");
        Objects.requireNonNull(classifier, "classifier");
        requireRoot(classifierRootSha256);
        // A second capture, or one after start, is treated as a lifecycle failure rather than a
        // bad argument.
        if (phase != Phase.NEW) {
            throw fail("Initial ServerDataLoad was duplicated or out of order");
        }
        initialCapture = new Capture<>(
                initialAttemptToken,
                completedResources,
                classifier,
                classifierRootSha256
        );
        phase = Phase.INITIAL_RELOAD_CAPTURED;
    }

    synchronized EpochBinding<C> serverAboutToStart(
            Object actualServer,
            Object initialAttemptToken,
            Object activeResources
    ) {
        Objects.requireNonNull(actualServer, "server");
        Objects.requireNonNull(initialAttemptToken, "initial load attempt token");
        Objects.requireNonNull(activeResources, "active resources");
        if (
                phase != Phase.INITIAL_RELOAD_CAPTURED
                        || initialCapture == null
        ) {
            throw fail(
                    "ServerAboutToStart has no completed initial ServerDataLoad capture"
            );
        }
        // The checks use identity (!=), so an equal but distinct token or resources object still
        // fails.
        if (
                initialCapture.attemptToken() != initialAttemptToken
                        || initialCapture.resources() != activeResources
        ) {
            throw fail("Initial load token or resources identity changed before ServerAboutToStart");
        }
        server = actualServer;
        EpochBinding<C> binding = issue(
                initialCapture,
                ReloadKind.INITIAL_SERVER_DATA
        );
        // The capture is cleared once issued, so the same initial load cannot be bound twice.
        initialCapture = null;
        active = binding;
        phase = Phase.ACTIVE;
        return binding;
    }

    synchronized void initialServerDataLoadDiscarded(Object initialAttemptToken) {
        Objects.requireNonNull(initialAttemptToken, "initial load attempt token");
        if (phase != Phase.INITIAL_RELOAD_CAPTURED || initialCapture == null) {
            throw fail("Initial ServerDataLoad discard had no pending capture");
        }
        if (initialCapture.attemptToken() != initialAttemptToken) {
            throw fail("Initial ServerDataLoad discard token identity changed");
        }
        initialCapture = null;
        phase = Phase.NEW;
    }

    synchronized void liveReloadStarted(
            Object actualServer,
            Object activeResources,
            Object reloadAttemptToken
    ) {
        Objects.requireNonNull(actualServer, "server");
        Objects.requireNonNull(activeResources, "active resources");
        Objects.requireNonNull(reloadAttemptToken, "reload attempt token");
        if (phase != Phase.ACTIVE || active == null) {
            throw fail("Live reload started without one active classifier epoch");
        }
        // The server is checked against the bound one, and the resources against those of the
        // active epoch.
        requireLifecycleIdentities(
                actualServer,
                activeResources,
                active.resources()
        );
        // The binding is invalidated before active is cleared; its volatile flag lets
        // unsynchronized snapshot reads in other threads see the change.
        active.invalidate();
        active = null;
        pendingReloadToken = reloadAttemptToken;
        phase = Phase.RELOADING;
    }

    synchronized EpochBinding<C> liveServerDataLoad(
            Object actualServer,
            Object reloadAttemptToken,
            Object completedResources,
            C classifier,
            String classifierRootSha256
    ) {
        Objects.requireNonNull(actualServer, "server");
        Objects.requireNonNull(reloadAttemptToken, "reload attempt token");
        Objects.requireNonNull(completedResources, "completed resources");
        Objects.requireNonNull(classifier, "classifier");
        requireRoot(classifierRootSha256);
        if (phase != Phase.RELOADING || pendingReloadToken == null) {
            throw fail("Live ServerDataLoad completed without a matching reload start");
        }
        // Completed resources are not compared here because a reload brings a new resource set,
        // which becomes the new binding's resources.
        if (server != actualServer || pendingReloadToken != reloadAttemptToken) {
            throw fail("Live ServerDataLoad server or reload-token identity changed");
        }
        EpochBinding<C> binding = issue(
                new Capture<>(
                        reloadAttemptToken,
                        completedResources,
                        classifier,
                        classifierRootSha256
                ),
                ReloadKind.LIVE_SERVER_DATA
        );
        pendingReloadToken = null;
        active = binding;
        phase = Phase.ACTIVE;
        return binding;
    }

    synchronized void liveReloadFailed(
            Object actualServer,
            Object reloadAttemptToken,
            Throwable cause
    ) {
        Objects.requireNonNull(actualServer, "server");
        Objects.requireNonNull(reloadAttemptToken, "reload attempt token");
        Objects.requireNonNull(cause, "failure");
        // If the server or token does not match, the lifecycle also ends FAILED, but the caller
        // also gets an exception.
        if (
                phase != Phase.RELOADING
                        || server != actualServer
                        || pendingReloadToken != reloadAttemptToken
        ) {
            throw fail("Reload failure did not match the pending server and token identities");
        }
        failState();
    }

    synchronized EpochBinding<C> pin(
            Object actualServer,
            Object activeResources,
            EpochBinding<C> expected
    ) {
        Objects.requireNonNull(actualServer, "server");
        Objects.requireNonNull(activeResources, "active resources");
        Objects.requireNonNull(expected, "expected epoch");
        if (
                phase != Phase.ACTIVE
                        || active == null
                        || server != actualServer
                        || active.resources() != activeResources
                        || active != expected
                        || !active.isActive()
        ) {
            // This check throws a plain exception instead of calling fail, so a stale or foreign
            // pin attempt leaves the lifecycle running.
            throw new IllegalStateException(
                    "Generation pin is stale, foreign, or outside an active classifier epoch"
            );
        }
        // With pinBudget 2 and two open snapshots, a third pin throws until one of them is closed.
        if (livePins >= pinBudget) {
            throw new IllegalStateException("Classifier generation-pin budget exceeded");
        }
        livePins++;
        return active;
    }

    /**
     * The count is lowered whichever epoch the pin came from, so snapshots of an epoch invalidated
     * since they were pinned still give back their pin.
     */
    synchronized void release(EpochBinding<C> pinned) {
        Objects.requireNonNull(pinned, "binding");
        if (livePins <= 0) {
            throw new IllegalStateException("Classifier generation-pin accounting underflow");
        }
        livePins--;
    }

    synchronized void requireSource(
            Object actualServer,
            Object actualResources,
            EpochBinding<C> expected
    ) {
        Objects.requireNonNull(actualServer, "actual server");
        Objects.requireNonNull(actualResources, "actual reloadable server resources");
        Objects.requireNonNull(expected, "expected classifier epoch");
        requireActiveEpoch(expected, "Generation source check");
        // The resources are compared with those captured in the expected binding, which must also
        // be the current active one.
        if (server != actualServer || expected.resources() != actualResources) {
            throw new IllegalStateException(
                    "Classifier generation source belongs to another server or resources"
            );
        }
    }

    synchronized <T, P> P finalizePublication(
            EpochBinding<C> expected,
            BooleanSupplier notClosed,
            Supplier<? extends T> resultFactory,
            Function<? super PublicationBinding<C, T>, ? extends P> publicationFactory
    ) {
        Objects.requireNonNull(expected, "expected epoch");
        Objects.requireNonNull(notClosed, "snapshot-open check");
        Objects.requireNonNull(resultFactory, "publication result factory");
        Objects.requireNonNull(publicationFactory, "publication wrapper factory");
        requireActiveEpoch(expected, "Publication finalization");
        // The factory runs inside this monitor, so other synchronized transitions cannot run until
        // it returns. The second epoch check catches transitions the factory makes on the same
        // thread (the monitor is reentrant), and the second flag check catches a snapshot closed
        // from another thread, since close flips its flag before blocking in release.
        if (!notClosed.getAsBoolean()) {
            throw new IllegalStateException("Publication snapshot is closed");
        }
        T result = Objects.requireNonNull(
                resultFactory.get(),
                "publication result"
        );
        requireActiveEpoch(expected, "Publication finalization");
        if (!notClosed.getAsBoolean()) {
            throw new IllegalStateException(
                    "Publication snapshot closed during finalization"
            );
        }
        return Objects.requireNonNull(
                publicationFactory.apply(new PublicationBinding<>(expected, result)),
                "publication wrapper"
        );
    }

    synchronized <T, U> U usePublication(
            PublicationBinding<C, T> binding,
            Function<? super T, ? extends U> transformation
    ) {
        Objects.requireNonNull(binding, "publication");
        Objects.requireNonNull(transformation, "publication use");
        // The check is repeated after the transformation for the same reasons as in
        // finalizePublication.
        requireActiveEpoch(binding.epochBinding(), "Publication use");
        U result = transformation.apply(binding.result());
        requireActiveEpoch(binding.epochBinding(), "Publication use");
        return result;
    }

    /**
     * Repeated stops by the same server, or a stop when no server was ever bound, return quietly
     * once CLOSED.
     */
    synchronized void serverStopped(Object actualServer) {
        Objects.requireNonNull(actualServer, "server");
        if (phase == Phase.CLOSED) {
            if (server == null || server == actualServer) {
                return;
            }
            throw new IllegalStateException(
                    "Closed classifier lifecycle belongs to another server"
            );
        }
        // Before start the server is null, so any server may stop a lifecycle that never bound
        // one.
        if (server != null && server != actualServer) {
            throw fail("ServerStopped server identity differs from the bound server");
        }
        if (active != null) {
            active.invalidate();
        }
        initialCapture = null;
        active = null;
        pendingReloadToken = null;
        phase = Phase.CLOSED;
    }

    /**
     * Unlike serverStopped, close checks no server identity and never throws.
     */
    synchronized void close() {
        if (phase == Phase.CLOSED) {
            return;
        }
        if (active != null) {
            active.invalidate();
        }
        initialCapture = null;
        active = null;
        pendingReloadToken = null;
        phase = Phase.CLOSED;
    }

    synchronized Phase phase() {
        return phase;
    }

    synchronized int livePins() {
        return livePins;
    }

    /**
     * Both limits fail the lifecycle before throwing. For example, with epochBudget 1 the initial
     * epoch is issued, and the first live reload completion moves the state to FAILED.
     */
    private EpochBinding<C> issue(Capture<C> capture, ReloadKind reloadKind) {
        if (issuedEpochs >= epochBudget || epochExhausted) {
            failState();
            throw new IllegalStateException(
                    "Classifier epoch space or lifetime budget exhausted"
            );
        }
        long epoch = nextEpoch;
        // Issuing Long.MAX_VALUE sets the exhausted flag instead of incrementing, so the counter
        // never wraps to a negative epoch and the next issue fails.
        if (nextEpoch == Long.MAX_VALUE) {
            epochExhausted = true;
        } else {
            nextEpoch++;
        }
        issuedEpochs++;
        return new EpochBinding<>(
                capture.resources(),
                capture.classifier(),
                capture.classifierRootSha256(),
                epoch,
                bindingRoot(reloadKind, epoch, capture.classifierRootSha256())
        );
    }

    private void requireLifecycleIdentities(
            Object actualServer,
            Object actualResources,
            Object expectedResources
    ) {
        if (server != actualServer || actualResources != expectedResources) {
            throw fail("Classifier lifecycle server or resources identity changed");
        }
    }

    /**
     * The expected binding must be the very object held as active and still be marked active, with
     * the phase ACTIVE.
     */
    private void requireActiveEpoch(EpochBinding<C> expected, String verb) {
        if (
                phase != Phase.ACTIVE
                        || active == null
                        || active != expected
                        || !expected.isActive()
        ) {
            throw new IllegalStateException(
                    verb + " is stale or outside the active epoch"
            );
        }
    }

    /**
     * The state is failed before the exception is built, so callers write throw fail(...) and the
     * lifecycle is already FAILED when it propagates.
     */
    private IllegalStateException fail(String message) {
        failState();
        return new IllegalStateException(message);
    }

    private void failState() {
        if (active != null) {
            active.invalidate();
        }
        initialCapture = null;
        active = null;
        pendingReloadToken = null;
        // A closed lifecycle stays CLOSED even when a later call fails.
        if (phase != Phase.CLOSED) {
            phase = Phase.FAILED;
        }
    }

    private static void requireRoot(String root) {
        Objects.requireNonNull(root, "classifier root SHA-256");
        if (!SHA_256.matcher(root).matches()) {
            throw new IllegalArgumentException(
                    "Classifier root is not canonical lowercase SHA-256"
            );
        }
    }

    /**
     * The fields are fed to SHA-256 in a fixed order (schema, kind, epoch, classifier root), and
     * the digest is formatted as lowercase hex.
     */
    private static String bindingRoot(
            ReloadKind reloadKind,
            long epoch,
            String classifierRoot
    ) {
        var digest = ExactTerrainSourceDescriptor.sha256();
        ExactTerrainSourceDescriptor.put(digest, BINDING_SCHEMA);
        ExactTerrainSourceDescriptor.put(digest, reloadKind.name());
        ExactTerrainSourceDescriptor.put(digest, epoch);
        ExactTerrainSourceDescriptor.put(digest, classifierRoot);
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Holds an accepted load until it is issued as an epoch.
     */
    private record Capture<C>(
            Object attemptToken,
            Object resources,
            C classifier,
            String classifierRootSha256
    ) {
    }

    /**
     * Everything but the active flag is final. The flag is volatile and only ever goes from true
     * to false, so unsynchronized isActive reads see invalidation.
     */
    static final class EpochBinding<C> {
        private final Object resources;
        private final C classifier;
        private final String classifierRootSha256;
        private final long epoch;
        private final String bindingRootSha256;
        private volatile boolean active = true;

        private EpochBinding(
                Object resources,
                C classifier,
                String classifierRootSha256,
                long epoch,
                String bindingRootSha256
        ) {
            this.resources = resources;
            this.classifier = classifier;
            this.classifierRootSha256 = classifierRootSha256;
            this.epoch = epoch;
            this.bindingRootSha256 = bindingRootSha256;
        }

        Object resources() {
            return resources;
        }

        C classifier() {
            return classifier;
        }

        String classifierRootSha256() {
            return classifierRootSha256;
        }

        long epoch() {
            return epoch;
        }

        String bindingRootSha256() {
            return bindingRootSha256;
        }

        boolean isActive() {
            return active;
        }

        private void invalidate() {
            active = false;
        }
    }

    /**
     * Pairs a finalized result with the epoch it was produced under; usePublication checks that
     * epoch before and after each use.
     */
    static final class PublicationBinding<C, T> {
        private final EpochBinding<C> epochBinding;
        private final T result;

        private PublicationBinding(EpochBinding<C> epochBinding, T result) {
            this.epochBinding = epochBinding;
            this.result = result;
        }

        EpochBinding<C> epochBinding() {
            return epochBinding;
        }

        T result() {
            return result;
        }
    }
}
