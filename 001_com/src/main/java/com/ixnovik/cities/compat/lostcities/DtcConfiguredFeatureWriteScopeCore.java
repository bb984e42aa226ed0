/*
 * Keeps a per-thread stack of frames that decides whether configured-feature code may write to a
 * chunk. A caller opens a Scope through one of the enter methods and routes each write check
 * through allowsEnsureCanWrite or allowsSetBlock. Scopes must close in reverse order on the thread
 * that opened them. The first frame on a thread fixes the root chunk, the lookups and the
 * native-materialization flag; nested frames inherit these and may not ask for native
 * materialization. Terrain-transition and exterior-halo frames are limited to their root chunk, as
 * are native frames with terraced targets. Ordinary frames may write only where the lookup says
 * the chunk is not being materialized, and with no open frame every check allows the write.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.natural.runtime.NaturalCityChunkDecision;

import java.util.Objects;

/**
 * A stack-scoped fence for DTC interventions that embed Lost Cities' ordinary
 * configured-feature helper. Normal destinations apply DTC's calculated
 * decision. Only the exact native-part root may reach Lost Cities' own
 * destination writer, and only after the creator proves that the origin chunk
 * is materialized.
 */
public final class DtcConfiguredFeatureWriteScopeCore {
    @FunctionalInterface
    public interface ActionLookup { NaturalCityChunkDecision.Action actionFor(int x, int z); }
    @FunctionalInterface
    public interface TerracedLookup { TerracedDisposition dispositionFor(int x, int z); }

    @FunctionalInterface
    interface HaloLookup {
        boolean exteriorAt(int chunkX, int chunkZ);
    }

    public enum TerracedDisposition { NATIVE_TILE, SUPPLEMENTAL_ONLY, OUTSIDE }

    /**
     * Top of this thread's frame stack; each frame links to the frame it shadows.
     */
    private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();
    private DtcConfiguredFeatureWriteScopeCore() {}

    /** Owned by one thread; restores its predecessor on close. */
    public static final class Scope implements AutoCloseable {
        private final Frame frame;
        private boolean closed;
        private Scope(Frame frame) { this.frame = frame; }

        @Override public void close() {
            if (closed) throw new IllegalStateException("Configured-feature write scope already closed");
            // A scope may close only on its owning thread and only while its frame is on top.
            // Closing an outer scope while an inner one is open therefore throws, and because
            // closed is set after these checks, that failed close leaves the scope still closable.
            if (Thread.currentThread() != frame.owner || ACTIVE.get() != frame)
                throw new IllegalStateException("Configured-feature write scope ownership changed");
            closed = true;
            // The outermost close removes the thread-local entry rather than leaving a stale
            // value.
            if (frame.parent == null) ACTIVE.remove();
            else ACTIVE.set(frame.parent);
        }
    }

    public static Scope enter(Object world, Object policyIdentity, Object origin, int originX,
        int originZ, boolean permitsNativeMaterialization, ActionLookup actions) {
        // When nested, the lookup passed here is only null-checked; the frame inherits the root's
        // lookup instead.
        return enterRootOrHelper(world, policyIdentity, origin, originX, originZ, permitsNativeMaterialization,
            Objects.requireNonNull(actions, "chunk-action lookup"), null, false);
    }

    /** Opens a scope whose destinations are decided by terraced target dispositions. */
    public static Scope enterTerraced(Object world, Object policyIdentity, Object origin, int originX,
        int originZ, boolean permitsNativeTile, TerracedLookup targets) {
        return enterRootOrHelper(world, policyIdentity, origin, originX, originZ, permitsNativeTile,
            null, Objects.requireNonNull(targets, "terraced target lookup"), false);
    }

    /**
     * Opens the exact-chunk authorization used by a local terrain transition.
     * The root must be reserved, and writes stay within that chunk.
     */
    static Scope enterTerrainTransition(Object world, Object policyIdentity, Object origin,
        int originX, int originZ, ActionLookup actions) {
        // Passes native permission as true, so a nested call throws on the root-only native check,
        // and a terrain transition can only open at the root. The root computation still sets the
        // native flag to false for a transition.
        return enterRootOrHelper(world, policyIdentity, origin, originX, originZ, true,
            Objects.requireNonNull(actions, "transition action lookup"), null, true);
    }

    /**
     * Authorizes writes to exactly one owned exterior chunk around an
     * intervention. The scope cannot be nested.
     */
    static Scope enterExteriorHalo(Object world, Object policyIdentity, Object origin,
        int targetChunkX, int targetChunkZ, HaloLookup owner) {
        Objects.requireNonNull(owner, "verified exterior-halo lookup");
        Objects.requireNonNull(world, "world identity");
        Objects.requireNonNull(policyIdentity, "policy identity");
        Objects.requireNonNull(origin, "configured-feature origin");
        // A halo may only be the outermost frame on this thread.
        if (ACTIVE.get() != null)
            throw new IllegalStateException("Exterior halo cannot enter a nested configured feature");
        if (!owner.exteriorAt(targetChunkX, targetChunkZ))
            throw new IllegalStateException("Exterior halo requires its exact owned root");
        // A halo frame carries no lookups, no native flag and no origin pass, so its writes are
        // judged only by matching its target chunk.
        Frame frame = new Frame(Thread.currentThread(), null, world, policyIdentity,
            origin, null, null, null, targetChunkX, targetChunkZ, false, false, true,
            false);
        ACTIVE.set(frame);
        return new Scope(frame);
    }

    private static Scope enterRootOrHelper(Object world, Object policyIdentity, Object origin,
        int originX, int originZ, boolean permitsNativeMaterialization, ActionLookup actions,
        TerracedLookup targets, boolean allowsTerrainTransition) {
        Objects.requireNonNull(world, "world identity");
        Objects.requireNonNull(policyIdentity, "policy identity");
        Objects.requireNonNull(origin, "configured-feature origin");
        Frame parent = ACTIVE.get();
        ActionLookup rootActions;
        TerracedLookup rootTargets;
        int rootX;
        int rootZ;
        TerracedDisposition rootDisposition;
        boolean nativeMaterialization;
        if (parent == null) {
            rootActions = actions; rootTargets = targets; rootX = originX; rootZ = originZ;
            // With terraced targets and native permission, the origin disposition is required and
            // OUTSIDE throws. Otherwise the disposition stays null, so nativePartsAllowed is false
            // for a terraced frame.
            rootDisposition = targets != null && permitsNativeMaterialization
                ? requireTerracedTarget(targets, originX, originZ) : null;
            // actions is non-null on this path because enterTerrainTransition requires it.
            if (allowsTerrainTransition
                && actions.actionFor(originX, originZ) != NaturalCityChunkDecision.Action.RESERVED)
                throw new IllegalStateException("Terrain transition requires its exact reserved root");
            // requireMaterialized never returns false; it throws. A native request whose origin
            // is, for example, RESERVED fails instead of falling back to an ordinary frame.
            nativeMaterialization = !allowsTerrainTransition && permitsNativeMaterialization
                && (targets != null
                || requireMaterialized(rootActions, originX, originZ, "origin"));
        } else {
            // Compares by reference, so an equal but distinct world or policy object counts as
            // changed.
            if (parent.world != world || parent.policyIdentity != policyIdentity)
                throw new IllegalStateException("Nested configured feature changed world or policy identity");
            if (parent.terrainTransition || parent.exteriorHalo)
                throw new IllegalStateException("Terrain transition or exterior halo cannot invoke nested configured features");
            if (permitsNativeMaterialization)
                throw new IllegalStateException("Exact native configured feature may only enter at the root");
            // Nested frames take the root's lookups, root chunk, native flag and disposition; only
            // their origin object is their own.
            rootActions = parent.actions; rootTargets = parent.targets; rootX = parent.rootChunkX;
            rootZ = parent.rootChunkZ; nativeMaterialization = parent.nativeAuthorized;
            rootDisposition = parent.rootDisposition;
        }
        Thread owner = Thread.currentThread();
        // Ordinary frames get one free write check at their own origin position.
        boolean originPreflightPending = !nativeMaterialization && !allowsTerrainTransition;
        Frame frame = new Frame(owner, parent, world, policyIdentity, origin, rootActions, rootTargets,
            rootDisposition, rootX, rootZ, nativeMaterialization, allowsTerrainTransition, false,
            originPreflightPending);
        ACTIVE.set(frame);
        return new Scope(frame);
    }

    public static boolean allowsEnsureCanWrite(Object world, Object pos, int x, int z) {
        Objects.requireNonNull(pos, "write-check position");
        Frame frame = requireWorld(world);
        // requireWorld throws if a frame is open for a different world; with no open frame nothing
        // is restricted.
        if (frame == null) return true;
        if (frame.nativeAuthorized || frame.terrainTransition || frame.exteriorHalo)
            return allowsNativeDestination(frame, x, z);
        if (frame.originPreflightPending && frame.origin.equals(pos)) {
            // The pass is consumed, so a second check at the origin goes through the lookup. Each
            // nested frame has its own pass.
            frame.originPreflightPending = false;
            return true;
        }
        return allowsDestination(frame, x, z);
    }

    public static boolean allowsSetBlock(Object world, int x, int z) {
        Frame frame = requireWorld(world);
        if (frame == null) return true;
        if (frame.nativeAuthorized || frame.terrainTransition || frame.exteriorHalo)
            return allowsNativeDestination(frame, x, z);
        // Unlike allowsEnsureCanWrite, allowsSetBlock grants no origin pass.
        return allowsDestination(frame, x, z);
    }

    public static boolean active() { return ACTIVE.get() != null; }
    public static boolean nativeMaterializationActive() {
        Frame frame = ACTIVE.get();
        return frame != null && frame.nativeAuthorized;
    }
    static boolean terrainTransitionFrameActive() {
        Frame frame = ACTIVE.get();
        return frame != null && frame.terrainTransition;
    }
    static boolean terrainTransitionActive(Object world, int chunkX, int chunkZ) {
        Frame frame = requireWorld(world);
        return frame != null && frame.terrainTransition
            && frame.rootChunkX == chunkX && frame.rootChunkZ == chunkZ;
    }
    static boolean exteriorHaloActive(Object world, int chunkX, int chunkZ) {
        Frame frame = requireWorld(world);
        return frame != null && frame.exteriorHalo
            && frame.rootChunkX == chunkX && frame.rootChunkZ == chunkZ;
    }
    static boolean exteriorHaloFrameActive() {
        Frame frame = ACTIVE.get();
        return frame != null && frame.exteriorHalo;
    }
    /**
     * Whether the enclosed configured feature may take Lost Cities' native part
     * branch: only in a native-authorized frame whose root, when terraced, is a
     * native tile.
     */
    public static boolean nativePartsAllowed() {
        Frame frame = ACTIVE.get();
        return frame != null && frame.nativeAuthorized
            && (frame.targets == null || frame.rootDisposition == TerracedDisposition.NATIVE_TILE);
    }

    /**
     * Whether a position written by the native primer lies on the border of its
     * chunk. Fails when the primer or the position escapes the authorized chunk.
     */
    static boolean preservesCanonicalNativeBoundaryState(Object world, int chunkX, int chunkZ,
            int x, int z) {
        Frame frame = requireWorld(world);
        if (frame == null || !frame.nativeAuthorized) return false;
        // For a terraced native frame this requires chunkX and chunkZ to be the root; a
        // non-terraced native frame accepts any chunk here.
        if (!allowsNativeDestination(frame, chunkX, chunkZ))
            throw new IllegalStateException("Terraced native primer escaped its exact root chunk");
        // The arithmetic shift floors negative coordinates: x = -1 falls in chunk -1 at local 15.
        if ((x >> 4) != chunkX || (z >> 4) != chunkZ)
            throw new IllegalStateException("Lost Cities ChunkDriver position escaped its native primer chunk");
        int localX = x & 15;
        int localZ = z & 15;
        // For example, x = 31 is local 15, a border column, while x = 20 is local 4, which is not.
        return localX == 0 || localX == 15 || localZ == 0 || localZ == 15;
    }
    static Object activeWorld() {
        Frame frame = ACTIVE.get();
        return frame == null ? null : frame.world;
    }
    static Object activePolicyIdentity() {
        Frame frame = ACTIVE.get();
        return frame == null ? null : frame.policyIdentity;
    }

    private static Frame requireWorld(Object world) {
        Objects.requireNonNull(world, "world identity");
        Frame frame = ACTIVE.get();
        if (frame != null && frame.world != world)
            throw new IllegalStateException("Configured-feature write reached a different world identity");
        return frame;
    }

    private static boolean allowsDestination(Frame frame, int x, int z) {
        if (frame.targets != null)
            return Objects.requireNonNull(frame.targets.dispositionFor(x, z), "destination terraced target disposition")
                == TerracedDisposition.OUTSIDE;
        // Any action other than MATERIALIZE permits the write; a null action throws.
        return Objects.requireNonNull(frame.actions.actionFor(x, z), "destination chunk action")
            != NaturalCityChunkDecision.Action.MATERIALIZE;
    }

    private static boolean allowsNativeDestination(Frame frame, int x, int z) {
        // Transition and halo frames are confined to the root chunk, and native frames are
        // confined to it only when terraced.
        if (frame.terrainTransition || frame.exteriorHalo) return x == frame.rootChunkX && z == frame.rootChunkZ;
        return frame.targets == null || (x == frame.rootChunkX && z == frame.rootChunkZ);
    }

    private static TerracedDisposition requireTerracedTarget(TerracedLookup targets, int x, int z) {
        TerracedDisposition disposition = Objects.requireNonNull(targets.dispositionFor(x, z), "origin terraced target disposition");
        if (disposition == TerracedDisposition.OUTSIDE)
            throw new IllegalStateException("Exact native configured feature reached an unowned terraced origin");
        return disposition;
    }

    private static boolean requireMaterialized(ActionLookup actions, int x, int z, String label) {
        NaturalCityChunkDecision.Action action = Objects.requireNonNull(actions.actionFor(x, z), label + " chunk action");
        if (action != NaturalCityChunkDecision.Action.MATERIALIZE)
            throw new IllegalStateException("Exact native configured feature reached a non-materialized " + label + ": " + action);
        // Reaching this line means the origin is MATERIALIZE. Callers use the true result only
        // inside a boolean chain.
        return true;
    }

    private static final class Frame {
        private final Thread owner;
        private final Frame parent;
        private final Object world;
        private final Object policyIdentity;
        private final Object origin;
        private final ActionLookup actions;
        private final TerracedLookup targets;
        private final TerracedDisposition rootDisposition;
        private final int rootChunkX;
        private final int rootChunkZ;
        private final boolean nativeAuthorized;
        private final boolean terrainTransition;
        private final boolean exteriorHalo;
        /**
         * The only mutable field, cleared by allowsEnsureCanWrite on its first origin check.
         */
        private boolean originPreflightPending;

        private Frame(Thread owner, Frame parent, Object world, Object policyIdentity, Object origin,
                      ActionLookup actions, TerracedLookup targets, TerracedDisposition rootDisposition,
                      int rootChunkX, int rootChunkZ,
                      boolean nativeAuthorized, boolean terrainTransition,
                      boolean exteriorHalo, boolean originPreflightPending) {
            this.owner = owner; this.parent = parent; this.world = world;
            this.policyIdentity = policyIdentity; this.origin = origin;
            this.actions = actions; this.targets = targets; this.rootDisposition = rootDisposition;
            this.rootChunkX = rootChunkX; this.rootChunkZ = rootChunkZ;
            this.nativeAuthorized = nativeAuthorized; this.terrainTransition = terrainTransition;
            this.exteriorHalo = exteriorHalo;
            this.originPreflightPending = originPreflightPending;
        }
    }
}
