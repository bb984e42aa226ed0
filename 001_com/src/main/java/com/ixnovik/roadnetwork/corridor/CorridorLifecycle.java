package com.ixnovik.roadnetwork.corridor;

import com.ixnovik.cities.roads.RoadCorridorContracts;
import com.mojang.logging.LogUtils;

import de.calsator.world.port211.Port211;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;

/**
 * Load-or-plan and the binding of an immutable piece index to one server.
 * {@link #onServerAboutToStart} builds the network, piece index and store on
 * the server thread, and {@link Binding#snapshot()} hands an already-published
 * {@link Snapshot} to concurrent readers through a single volatile read.
 */
public final class CorridorLifecycle {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Written only by the start and stop handlers, and read concurrently by the lookups below.
     */
    private static final Map<MinecraftServer, Binding> BOUND = new ConcurrentHashMap<>();
    /** How long shutdown waits for an in-flight feeder extension to finish. */
    static final long FEEDER_STOP_WAIT_MS = 3000;

    private CorridorLifecycle() {
    }

    /**
     * An immutable generation-thread view: the network, its piece index, and a
     * sign plan sharing that piece set, read together through one volatile
     * handoff. {@link #plan()} fills lazily and thread-safely.
     */
    static final class Snapshot {
        final CorridorNetwork network;
        final CorridorPieceIndex index;
        private volatile RoadSignPlanner.Plan plan;

        Snapshot(CorridorNetwork network, CorridorPieceIndex index,
                RoadSignPlanner.Plan plan) {
            this.network = network;
            this.index = index;
            this.plan = plan;
        }

        /** True when the plan is already computed (never blocks). */
        boolean planned() {
            return this.plan != null;
        }

        /** The sign plan; computed on first use unless a background pass already did. */
        RoadSignPlanner.Plan plan() {
            RoadSignPlanner.Plan existing = this.plan;
            if (existing != null) {
                return existing;
            }
            // Double-checked on the volatile field: at most one thread computes the plan per
            // snapshot, and later callers return without locking.
            synchronized (this) {
                if (this.plan == null) {
                    long t0 = System.nanoTime();
                    RoadSignPlanner.Plan computed;
                    try {
                        computed = B7Schild.plan(this.network,
                                RoadSignPlanner.names(this.network::settlement));
                    } catch (RuntimeException e) {
                        LOGGER.error("DTC Road sign planning failed; roads get no signs for this network", e);
                        // A failed pass is stored as EMPTY rather than left null, so planning is
                        // not retried for this snapshot.
                        computed = RoadSignPlanner.Plan.EMPTY;
                    }
                    LOGGER.info("DTC Road signs planned signs={} corridors={} ms={}",
                            computed.count(), this.network.corridors().size(),
                            (System.nanoTime() - t0) / 1_000_000);
                    this.plan = computed;
                }
                return this.plan;
            }
        }
    }

    /** Per-server state: the planning context, the store, the published snapshot and its revision. */
    static final class Binding implements RoadCorridorContracts.CorridorSource {
        final MinecraftServer server;
        final RoadCorridorContracts.PlanningContext context;
        final CorridorPlanStore store;
        /** The immutable view handed to generation; replaced atomically. */
        private volatile Snapshot snapshot;
        private final AtomicLong revision = new AtomicLong();
        /** Set once the feeder planner attaches after server start. */
        volatile FeederPlanner feeders;
        /** Guarded by {@code synchronized}: closed means no save or publish may happen anymore. */
        private boolean closed;

        Binding(MinecraftServer server, RoadCorridorContracts.PlanningContext context, CorridorPlanStore store,
                CorridorNetwork network) {
            this.server = server;
            this.context = context;
            this.store = store;
            // The plan starts null and is filled by the daemon planner or by the first plan()
            // call.
            this.snapshot = new Snapshot(network, new CorridorPieceIndex(network), null);
        }

        CorridorNetwork network() {
            return this.snapshot.network;
        }

        CorridorPieceIndex index() {
            return this.snapshot.index;
        }

        Snapshot snapshot() {
            return this.snapshot;
        }

        /**
         * Persist {@code merged} to disk and, only on success, publish it as a fresh
         * immutable snapshot. On save failure the served network stays at its prior
         * state.
         *
         * <p>{@code resetPlan} decides whether the piece index and sign plan are rebuilt:
         * when true both are rebuilt and the revision is bumped; when false the previous
         * index and plan carry over.
         */
        synchronized boolean publish(CorridorNetwork merged, boolean resetPlan) {
            if (this.closed) {
                // Shutdown has begun; a late completion must not write anymore.
                LOGGER.info("DTC Road corridor network closed; late extension not saved or published");
                return false;
            }
            try {
                // Saving comes before the swap so the file never lags behind what is served. A
                // failed save leaves both at the prior network.
                this.store.save(merged);
            } catch (IOException e) {
                LOGGER.error("DTC Road corridor network could not be persisted at {}; extension not published",
                        this.store.path(), e);
                return false;
            }
            Snapshot previous = this.snapshot;
            if (resetPlan) {
                // Rebuild the index and plan together and fill the plan before
                // publishing, so readers only see a snapshot whose piece set and
                // plan match.
                Snapshot rebuilt = new Snapshot(merged, new CorridorPieceIndex(merged), null);
                // This runs under the binding lock, so sign planning time is spent inside publish
                // and a concurrent close() waits for it.
                rebuilt.plan();
                this.snapshot = rebuilt;
                // The revision only moves when the piece index is replaced, so readers comparing
                // revisions see no change for carry-over publishes.
                this.revision.incrementAndGet();
            } else {
                // Without a reset, the merged network is served with the old piece index and plan.
                // Pieces of newly added corridors are not served, and the revision stays unchanged
                // until a later publish with resetPlan. If the old plan was still null, this
                // snapshot computes its own on first use.
                this.snapshot = new Snapshot(merged, previous.index, previous.plan);
            }
            return true;
        }

        /** Marks the binding closed under the publish lock so no late write lands. */
        synchronized void close() {
            this.closed = true;
        }

        synchronized boolean closed() {
            return this.closed;
        }

        /** Precompute the sign plan on the current snapshot. */
        void prepareSigns() {
            this.snapshot.plan();
        }

        @Override
        public long worldSeed() {
            return this.snapshot.network.worldSeed();
        }

        @Override
        public List<RoadCorridorContracts.Piece> piecesForChunk(int chunkX, int chunkZ) {
            return this.snapshot.index.piecesForChunk(chunkX, chunkZ);
        }

        @Override
        public long revision() {
            return this.revision.get();
        }
    }

    /** The piece index published for a server, empty before load-or-plan has run. */
    public static Optional<CorridorPieceIndex> boundIndex(MinecraftServer server) {
        Binding binding = BOUND.get(server);
        return binding == null ? Optional.empty() : Optional.of(binding.index());
    }

    /** The immutable generation-thread snapshot, or empty before load-or-plan ran. */
    static Optional<Snapshot> boundSnapshot(MinecraftServer server) {
        Binding binding = BOUND.get(server);
        return binding == null ? Optional.empty() : Optional.of(binding.snapshot());
    }

    /** The network bound to a server, or empty before load-or-plan ran. */
    public static Optional<CorridorNetwork> boundNetwork(MinecraftServer server) {
        Binding binding = BOUND.get(server);
        return binding == null ? Optional.empty() : Optional.of(binding.network());
    }

    /**
     * Binds one corridor network per server: the stored one when it loads and matches the world
     * seed, otherwise a newly planned one that is saved. Nothing is bound when no planning context
     * exists or it cannot be obtained.
     */
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        MinecraftServer server = event.getServer();
        Optional<RoadCorridorContracts.PlanningContext> context;
        try {
            context = RoadCorridorContracts.planningContext(server);
        } catch (RuntimeException e) {
            LOGGER.warn("DTC Road corridor planning context unavailable; no intercity corridors", e);
            return;
        }
        if (context.isEmpty()) {
            LOGGER.info("DTC Road corridors inactive: no V4 Cities plan is prepared for this world");
            return;
        }
        CorridorPlanStore store = new CorridorPlanStore(Port211.dataPath(server));
        CorridorNetwork network = null;
        try {
            Optional<CorridorNetwork> stored = store.load();
            if (stored.isPresent()) {
                network = stored.orElseThrow();
                // A stored network from another seed is discarded and replanned, just as an
                // unreadable or malformed file is.
                if (network.worldSeed() != context.orElseThrow().worldSeed()) {
                    LOGGER.warn("DTC Road stored corridor network belongs to seed {} not {}; replanning",
                            network.worldSeed(), context.orElseThrow().worldSeed());
                    network = null;
                }
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("DTC Road stored corridor network unreadable at {}; replanning", store.path(), e);
        }
        if (network == null) {
            network = new CorridorNetworkPlanner(context.orElseThrow()).plan();
            try {
                // A save failure is only logged: the freshly planned network is still bound and
                // served from memory.
                store.save(network);
            } catch (IOException e) {
                LOGGER.error("DTC Road corridor network could not be persisted at {}", store.path(), e);
            }
        }
        Binding binding = new Binding(server, context.orElseThrow(), store, network);
        RoadCorridorContracts.bindCorridorSource(server, binding);
        BOUND.put(server, binding);
        CorridorSignage.bindSettlements(id -> {
            // The binding is looked up on every call, so once onServerStopped removes it, lookups
            // return empty instead of reaching the released network.
            Binding current = BOUND.get(server);
            return current == null ? Optional.empty() : current.network().settlement(id);
        });
        // Precompute the sign plan on a daemon thread so chunk placement usually finds it ready.
        Thread planner = new Thread(binding::prepareSigns, "dtc-road-sign-planner");
        // Daemon, so an unfinished planning pass never keeps the JVM alive. A plan() caller
        // arriving while this thread computes waits on the snapshot lock for its result.
        planner.setDaemon(true);
        planner.start();
        LOGGER.info("DTC Road corridor network bound corridors={} pieces={} feeders={} file={}",
                network.corridors().size(), binding.index().pieceCount(),
                network.corridors().stream().filter(c -> c.id().startsWith("feeder:")).count(),
                store.path());
    }

    /** Starts the feeder planner once the server has started. */
    public static void onServerStarted(ServerStartedEvent event) {
        // Null when load-or-plan bound nothing, so worlds without corridors never start a feeder
        // planner.
        Binding binding = BOUND.get(event.getServer());
        if (binding == null) {
            return;
        }
        FeederPlanner planner = new FeederPlanner(binding);
        binding.feeders = planner;
        planner.start();
    }

    /**
     * Stop the feeder planner on shutdown, before {@code ServerStoppedEvent}
     * releases the binding, and wait (bounded) for an in-flight extension to
     * finish; the binding is then closed under the publish lock so any later
     * completion no-ops.
     */
    public static void onServerStopping(ServerStoppingEvent event) {
        Binding binding = BOUND.get(event.getServer());
        if (binding == null) {
            return;
        }
        if (binding.feeders != null) {
            binding.feeders.stop();
            // The wait is bounded. After the timeout, shutdown continues, and close() makes any
            // later completion of the extension a no-op.
            binding.feeders.awaitStop(FEEDER_STOP_WAIT_MS);
        }
        binding.close();
    }

    public static void onServerStopped(ServerStoppedEvent event) {
        // Removing first means boundIndex, boundSnapshot and boundNetwork return empty from here
        // on.
        Binding binding = BOUND.remove(Objects.requireNonNull(event.getServer(), "server"));
        if (binding == null) {
            return;
        }
        if (binding.feeders != null) {
            // Stops the feeder again in case the stopping event did not run for this server.
            binding.feeders.stop();
        }
        // Ensure the binding is closed even if the stopping event did not close it.
        binding.close();
    }
}
