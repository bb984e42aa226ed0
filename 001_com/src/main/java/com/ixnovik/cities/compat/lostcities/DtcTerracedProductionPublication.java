/*
 * Publishes a terraced capital's artifacts under a fresh world's folder, and reopens them for a
 * world whose ownership is already READY. On a fresh world, claimFreshWorld runs first and its
 * Claim is passed to publish. publish writes the V5 plan, the V6 part-call file and the V7 binding
 * in that order, then calls open with fresh set, which reopens the binding, captures the target
 * decisions and writes the gateway contract. reopen writes nothing: it checks each path and root
 * against the READY receipt and calls open with fresh unset, which requires the gateway contract
 * to be on disk already. The process-wide CLAIMED set holds a storage root from claimFreshWorld
 * until Claim.close. Closing a Published closes its opened binding.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.gateway.AtomicCityRoadGatewayContractV1Store;
import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1Deriver;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlanV5;
import com.ixnovik.cities.city.terrace.execution.TerracedNativePartCallPlanV2;
import com.ixnovik.cities.city.terrace.execution.persistence.AtomicTerracedCityExecutionPlanV5Storage;
import com.ixnovik.cities.city.terrace.execution.persistence.AtomicTerracedRuntimeBindingV7Store;
import com.ixnovik.cities.city.terrace.execution.persistence.TerracedNativePartCallStoreV6;
import com.ixnovik.cities.city.terrace.runtime.publication.DtcTerracedCapitalPlanningBasisFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Publishes a prepared terraced capital durably under the world folder, in dependency order: the
 * V5 execution plan, the V6 native part-call artifact, the V7 runtime binding over both, then the
 * target decisions and the road-gateway contract derived from the reopened binding. A reopen
 * reads the same artifacts back and requires every root recorded in the READY marker.
 */
public final class DtcTerracedProductionPublication {
    /**
     * Extension of the V6 file, named after the part-call root in v6PathFor.
     */
    private static final String V6_EXTENSION = ".dtcpclv6";
    /** Storage roots with a live fresh-world claim in this process. */
    private static final Set<Path> CLAIMED = ConcurrentHashMap.newKeySet();

    private DtcTerracedProductionPublication() {
    }

    /** Claims the fresh world's storage root for one terraced publication at a time. */
    public static Claim claimFreshWorld(MinecraftServer server) {
        MinecraftServer checked = Objects.requireNonNull(server, "fresh terraced server");
        require(checked.isSameThread() && !checked.isStopped(), "Terraced claim requires the live server thread");
        // Only a world whose overworld data is not yet initialized can take a fresh claim; an
        // existing world goes through reopen.
        require(!checked.getWorldData().overworldData().isInitialized(), "Terraced claim requires an uninitialized world");
        Path root = storageRoot(checked);
        // add returns false when the root is already present, so a second claim fails until the
        // first Claim is closed.
        require(CLAIMED.add(root), "Terraced publication is already claimed for this world");
        return new Claim(root);
    }

    /** Writes the V5, V6, V7 and gateway artifacts of a fresh world and opens them as the runtime will. */
    public static Published publish(Claim claim, DtcTerracedCityNativePreparation.Prepared prepared,
            DtcTerracedCapitalPlanningBasisFactory.BoundBasis basis) {
        // A Claim that has already been closed is refused, because its root may have been claimed
        // again since.
        Objects.requireNonNull(claim, "fresh terraced claim").requireOpen();
        Objects.requireNonNull(prepared, "prepared terraced city");
        Objects.requireNonNull(basis, "bound terraced basis").requirePrepared(prepared.terrain());
        Path root = claim.storageRoot();
        TerracedCityExecutionPlanV5 plan = prepared.compilation().plan();
        // One key, derived from the plan identity, is shared by the V5 store, the V6 path and the
        // V7 binding, so all three artifacts describe the same world and city.
        AtomicTerracedCityExecutionPlanV5Storage.WorldKey key = AtomicTerracedCityExecutionPlanV5Storage.WorldKey.from(plan.identity());
        AtomicTerracedCityExecutionPlanV5Storage v5 = new AtomicTerracedCityExecutionPlanV5Storage(root);
        AtomicTerracedCityExecutionPlanV5Storage.StoredPlan stored = v5.publish(plan);
        Path v6 = writeV6(v6PathFor(root, key, prepared.calls()), prepared.calls());
        // Written last of the three, because it is published over the V5 store and the V6 path, so
        // both must exist first.
        new AtomicTerracedRuntimeBindingV7Store(root).publish(v5, key, v6, prepared.exactRuntimeRoots());
        return open(root, prepared, v5, stored, key, v6, true);
    }

    /** Opens the artifacts a READY marker names and requires each of its recorded roots. */
    public static Published reopen(MinecraftServer server, DtcTerracedCityNativePreparation.Prepared prepared,
            DtcTerracedCapitalPlanningBasisFactory.BoundBasis basis,
            DtcTerracedProductionOwnershipV1Store.ReadyReceipt receipt) {
        Objects.requireNonNull(prepared, "prepared terraced city");
        Objects.requireNonNull(basis, "bound terraced basis").requirePrepared(prepared.terrain());
        DtcTerracedProductionOwnershipV1Store.ReadyMarker ready =
                Objects.requireNonNull(receipt, "persisted terraced READY receipt").ready();
        Path root = storageRoot(Objects.requireNonNull(server, "reopened terraced server"));
        DtcTerracedProductionOwnershipV1Store ownership = new DtcTerracedProductionOwnershipV1Store(root);
        TerracedCityExecutionPlanV5 plan = prepared.compilation().plan();
        AtomicTerracedCityExecutionPlanV5Storage.WorldKey key = AtomicTerracedCityExecutionPlanV5Storage.WorldKey.from(plan.identity());
        AtomicTerracedCityExecutionPlanV5Storage v5 = new AtomicTerracedCityExecutionPlanV5Storage(root);
        // The plan is looked up by the key of the freshly prepared plan. A missing plan fails with
        // IllegalStateException, not OwnershipStoreException.
        AtomicTerracedCityExecutionPlanV5Storage.StoredPlan stored = v5.openCurrent(key)
                .orElseThrow(() -> new IllegalStateException("Persisted terraced V5 plan is missing"));
        // Both sides are absolute and normalized, so the comparison is exact. resolveArtifact
        // itself throws if the READY name escapes the storage root.
        require(stored.path().toAbsolutePath().normalize().equals(ownership.resolveArtifact(ready.v5Artifact())),
                "Persisted terraced V5 plan differs from its READY artifact");
        Path v6 = ownership.resolveArtifact(ready.v6Artifact());
        // v6PathFor names the file after the prepared calls' root. If the part calls prepared now
        // differ from the published ones, the paths differ and the reopen fails.
        require(v6.equals(v6PathFor(root, key, prepared.calls())) && Files.isRegularFile(v6),
                "Persisted terraced V6 artifact differs from the prepared part calls");
        Published published = open(root, prepared, v5, stored, key, v6, false);
        // Once open has succeeded, the binding belongs to published. Any failure in the checks
        // below closes it before rethrowing, and a failure while closing is attached as
        // suppressed. Published.close wraps IOException in UncheckedIOException, which this catch
        // handles.
        try {
            require(published.v7Binding().equals(ownership.resolveArtifact(ready.v7Binding()))
                            && published.gatewayArtifact().equals(ownership.resolveArtifact(ready.gatewayArtifact()))
                            && published.v7BindingRootSha256().equals(ready.v7BindingRootSha256())
                            && published.targetDecisionRootSha256().equals(ready.targetDecisionRootSha256())
                            && published.gatewayRootSha256().equals(ready.gatewayRootSha256()),
                    "Reopened terraced publication differs from its READY marker");
            return published;
        } catch (RuntimeException | Error failure) {
            try {
                published.close();
            } catch (RuntimeException closeFailure) {
                failure.addSuppressed(closeFailure);
            }
            throw failure;
        }
    }

    /**
     * Reopens the V7 binding, captures the target decisions from it and derives the gateway
     * contract; a fresh publication writes the contract, a reopen requires it to be on disk.
     */
    private static Published open(Path root, DtcTerracedCityNativePreparation.Prepared prepared,
            AtomicTerracedCityExecutionPlanV5Storage v5, AtomicTerracedCityExecutionPlanV5Storage.StoredPlan stored,
            AtomicTerracedCityExecutionPlanV5Storage.WorldKey key, Path v6, boolean fresh) {
        // The binding is reopened here even on a fresh publish, so a new world attaches through
        // the same read path that a reopen uses.
        AtomicTerracedRuntimeBindingV7Store.OpenedBinding opened = new AtomicTerracedRuntimeBindingV7Store(root)
                .open(v5, key, v6, prepared.exactRuntimeRoots())
                .orElseThrow(() -> new IllegalStateException("Terraced V7 binding is missing"));
        try {
            DtcTerracedTargetDecisionSource targets = DtcTerracedTargetDecisionSource.capture(prepared, opened);
            // The contract is derived anew on each open from the terrain, the stored plan and the
            // binding. A reopen then checks it against the contract on disk.
            CityRoadGatewayContractV1 contract = CityRoadGatewayContractV1Deriver.derive(prepared.terrain(), stored, opened.binding());
            AtomicCityRoadGatewayContractV1Store gateways = new AtomicCityRoadGatewayContractV1Store(root);
            Path gateway;
            if (fresh) {
                gateway = gateways.publish(contract);
            } else {
                // open finds the contract by world, city id and root. filter(contract::equals)
                // also requires the stored contract to equal the one derived now.
                require(gateways.open(contract.world(), contract.cityPlan().cityId(), contract.canonicalRootSha256())
                                .filter(contract::equals).isPresent(),
                        "Persisted terraced gateway contract is missing or differs");
                gateway = gateways.contractPathFor(contract.world(), contract.cityPlan().cityId(), contract.canonicalRootSha256());
            }
            // Every path is absolute and normalized, so reopen's equals checks against
            // ownership.resolveArtifact, which also normalizes, compare like with like.
            return new Published(root, stored.path().toAbsolutePath().normalize(), v6,
                    opened.path().toAbsolutePath().normalize(), gateway.toAbsolutePath().normalize(),
                    prepared.compilation().plan().canonicalRootSha256(), prepared.calls().canonicalRootSha256(),
                    opened.binding().canonicalRootSha256(), targets.rootSha256(), contract.canonicalRootSha256(),
                    opened, targets);
        } catch (RuntimeException | Error failure) {
            try {
                opened.close();
            } catch (IOException closeFailure) {
                failure.addSuppressed(closeFailure);
            }
            throw failure;
        }
    }

    private static Path storageRoot(MinecraftServer server) {
        // The world folder is the root for both these artifacts and the ownership markers, so
        // reopen can resolve the names stored in READY against it.
        return server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
    }

    /** {@code b7_cities/terraced_part_calls/v6/<world key digest>/<part-call root>.dtcpclv6} under the storage root. */
    private static Path v6PathFor(Path root, AtomicTerracedCityExecutionPlanV5Storage.WorldKey key,
            TerracedNativePartCallPlanV2 calls) {
        // Example: for key digest D and part-call root R, the path is
        // <root>/b7_cities/terraced_part_calls/v6/D/R.dtcpclv6.
        return root.resolve("b7_cities").resolve("terraced_part_calls").resolve("v6")
                .resolve(key.pathDigest()).resolve(calls.canonicalRootSha256() + V6_EXTENSION);
    }

    /** Writes the canonical V6 bytes once; an identical artifact already there is kept. */
    private static Path writeV6(Path target, TerracedNativePartCallPlanV2 calls) {
        // Shares the store's no-replace write. A second publish of the same calls finds identical
        // bytes and keeps the file; different bytes at that path throw OwnershipStoreException.
        DtcTerracedProductionOwnershipV1Store.publishNoReplace(target, TerracedNativePartCallStoreV6.encode(calls));
        return target;
    }

    /**
     * Failures in this class are IllegalStateException, while checks made through the ownership
     * store throw OwnershipStoreException.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    /** A fresh world's storage root, held until the runtime has attached. */
    public static final class Claim implements AutoCloseable {
        private final Path storageRoot;
        private boolean closed;

        private Claim(Path storageRoot) {
            this.storageRoot = storageRoot;
        }

        /**
         * Refuses access after close, so a released root is not used by mistake.
         */
        public Path storageRoot() {
            requireOpen();
            return storageRoot;
        }

        void requireOpen() {
            require(!closed, "Terraced publication claim is released");
        }

        /** Idempotent. */
        @Override
        public void close() {
            // Removing the root from CLAIMED lets the same world be claimed again in this process;
            // a second close changes nothing.
            if (!closed) {
                closed = true;
                CLAIMED.remove(storageRoot);
            }
        }
    }

    /** The published artifacts, their roots, and the opened binding and target decisions the runtime attaches to. */
    public static final class Published implements AutoCloseable {
        private final Path storageRoot;
        private final Path v5Artifact;
        private final Path v6Artifact;
        private final Path v7Binding;
        private final Path gatewayArtifact;
        /**
         * These are the roots of the artifacts as they were opened, the values a READY marker
         * records and reopen compares against.
         */
        private final String v5PlanRootSha256;
        private final String v6PartCallRootSha256;
        private final String v7BindingRootSha256;
        private final String targetDecisionRootSha256;
        private final String gatewayRootSha256;
        private final AtomicTerracedRuntimeBindingV7Store.OpenedBinding opened;
        private final DtcTerracedTargetDecisionSource targets;

        private Published(Path storageRoot, Path v5Artifact, Path v6Artifact, Path v7Binding, Path gatewayArtifact,
                String v5PlanRootSha256, String v6PartCallRootSha256, String v7BindingRootSha256,
                String targetDecisionRootSha256, String gatewayRootSha256,
                AtomicTerracedRuntimeBindingV7Store.OpenedBinding opened, DtcTerracedTargetDecisionSource targets) {
            this.storageRoot = storageRoot;
            this.v5Artifact = v5Artifact;
            this.v6Artifact = v6Artifact;
            this.v7Binding = v7Binding;
            this.gatewayArtifact = gatewayArtifact;
            this.v5PlanRootSha256 = v5PlanRootSha256;
            this.v6PartCallRootSha256 = v6PartCallRootSha256;
            this.v7BindingRootSha256 = v7BindingRootSha256;
            this.targetDecisionRootSha256 = targetDecisionRootSha256;
            this.gatewayRootSha256 = gatewayRootSha256;
            this.opened = opened;
            this.targets = targets;
        }

        public Path storageRoot() { return storageRoot; }
        public Path v5Artifact() { return v5Artifact; }
        public Path v6Artifact() { return v6Artifact; }
        public Path v7Binding() { return v7Binding; }
        public Path gatewayArtifact() { return gatewayArtifact; }
        public String v5PlanRootSha256() { return v5PlanRootSha256; }
        public String v6PartCallRootSha256() { return v6PartCallRootSha256; }
        public String v7BindingRootSha256() { return v7BindingRootSha256; }
        public String targetDecisionRootSha256() { return targetDecisionRootSha256; }
        public String gatewayRootSha256() { return gatewayRootSha256; }
        AtomicTerracedRuntimeBindingV7Store.OpenedBinding opened() { return opened; }
        DtcTerracedTargetDecisionSource targets() { return targets; }
        /**
         * Comes from the captured target decisions rather than from opened directly.
         */
        AtomicTerracedRuntimeBindingV7Store.Binding durableBinding() { return targets.durableBinding(); }

        /** Closes the opened binding (idempotent). */
        @Override
        public void close() {
            // A closing failure is rethrown as UncheckedIOException, so callers need not handle
            // IOException.
            try {
                opened.close();
            } catch (IOException exception) {
                throw new UncheckedIOException("Terraced V7 binding could not be closed", exception);
            }
        }
    }
}
