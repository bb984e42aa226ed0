/*
 * Holds the runtime binding for one Minecraft server. It joins a prepared Terraced city and
 * exactly one durable V7 binding, either exact or reviewed-palette, to that server's live
 * Overworld, world catalog, structure-policy owner and resource-manager epoch. The constructor
 * checks on the server thread that all of these agree, then opens a live context and native
 * characteristics. attach or attachOwned then registers the binding in a static identity map
 * capped at eight servers and listens for server stop. Each instance accessor first calls
 * requireLive, so any drift in world, epoch, catalog, policy or owner lifetime throws
 * IllegalStateException. Server stop closes the resources and unregisters the binding.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.DtcCities;
import com.ixnovik.cities.catalog.WorldCatalogPinResolver;
import com.ixnovik.cities.city.materialization.SemanticPaletteMigrationLiveCertification;
import com.ixnovik.cities.city.terrace.execution.persistence.AtomicTerracedCityExecutionPlanV5Storage;
import com.ixnovik.cities.city.terrace.execution.persistence.AtomicTerracedRuntimeBindingV7Store;
import com.ixnovik.cities.city.terrace.runtime.publication.TerracedWorldPinIdentity;
import com.ixnovik.cities.natural.runtime.NativeLostCitiesFailureState;
import com.ixnovik.cities.natural.runtime.NaturalCityMaterializationSessions;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** Server-lifetime owner joining exact Terraced durable/native inputs to actual world identity. */
final class DtcTerracedRuntimeTargetBinding implements AutoCloseable {
	/**
	 * Cap on ACTIVE entries. Once eight servers hold a binding, a further attach throws before
	 * inserting.
	 */
	static final int MAX_BOUND_SERVERS = 8;
	/**
	 * Keyed by server object identity, not equals, with one binding per server. Every read and
	 * write synchronizes on this map.
	 */
	private static final Map<MinecraftServer, DtcTerracedRuntimeTargetBinding> ACTIVE = new IdentityHashMap<>();
	private final MinecraftServer server;
	private final ServerLevel level;
	/**
	 * The server's resource manager as captured at construction. It is compared by reference, so a
	 * reload that swaps the manager revokes the binding.
	 */
	private final Object reloadEpoch;
	private final WorldCatalogPinResolver.BoundCatalog catalog;
	private final NaturalCityMaterializationSessions.Binding structurePolicyOwner;
	private final TerracedWorldPinIdentity worldPin;
	private final AtomicTerracedRuntimeBindingV7Store.OpenedBinding opened;
	private final AtomicTerracedRuntimeBindingV7Store.ReviewedPaletteOpenedBinding reviewedOpened;
	private final AtomicTerracedRuntimeBindingV7Store.Binding durable;
	private final AtomicTerracedRuntimeBindingV7Store.LiveContext context;
	private final AtomicTerracedCityExecutionPlanV5Storage.WorldKey liveWorldKey;
	private final AtomicTerracedRuntimeBindingV7Store.LiveSessionIdentity exactLiveIdentity;
	private final AtomicTerracedRuntimeBindingV7Store.ReviewedPaletteLiveSessionIdentity reviewedLiveIdentity;
	private final DtcTerracedTargetDecisionSource targets;
	private final DtcTerracedNativeCharacteristics.Prepared characteristics;
	private final DtcNativePreparedFloorArena arena;
	private final DtcTerracedPreparedSupplementalPlan.ExecutionDirectory directory;
	/**
	 * Set once by close. After that, requireCurrentInputs rejects every call.
	 */
	private final AtomicBoolean closed = new AtomicBoolean();
	/**
	 * Kept in a field so that unregister receives the exact instance passed to addListener.
	 */
	private final Consumer<ServerStoppedEvent> stoppedListener = this::serverStopped;
	private boolean listenerAttached;
	/**
	 * Per-resource release flags, so a repeated close retries only the resource whose close
	 * failed.
	 */
	private boolean contextClosed;
	private boolean characteristicsClosed;

	/**
	 * Exact-binding form; passes null for the reviewed owner.
	 */
	private DtcTerracedRuntimeTargetBinding(MinecraftServer server,
			DtcTerracedCityNativePreparation.Prepared preparation,
			AtomicTerracedRuntimeBindingV7Store.OpenedBinding opened,
			DtcTerracedTargetDecisionSource targetSource) {
		this(server, preparation, opened, null, targetSource);
	}

	/**
	 * Reviewed-palette form; passes null for the exact owner.
	 */
	private DtcTerracedRuntimeTargetBinding(MinecraftServer server,
			DtcTerracedCityNativePreparation.Prepared preparation,
			AtomicTerracedRuntimeBindingV7Store.ReviewedPaletteOpenedBinding opened,
			DtcTerracedTargetDecisionSource targetSource) {
		this(server, preparation, null, opened, targetSource);
	}

	private DtcTerracedRuntimeTargetBinding(MinecraftServer server,
			DtcTerracedCityNativePreparation.Prepared preparation,
			AtomicTerracedRuntimeBindingV7Store.OpenedBinding opened,
			AtomicTerracedRuntimeBindingV7Store.ReviewedPaletteOpenedBinding reviewedOpened,
			DtcTerracedTargetDecisionSource targetSource) {
		this.server = Objects.requireNonNull(server, "actual terraced server");
		require(server.isSameThread(), "Terraced target attachment requires its server thread");
		Objects.requireNonNull(preparation, "genuine prepared city").requireSource(server);
		// Exactly one owner kind. Both null or both set fails here.
		require((opened == null) != (reviewedOpened == null),
				"Terraced target attachment requires exactly one durable owner kind");
		this.opened = opened;
		this.reviewedOpened = reviewedOpened;
		this.targets = Objects.requireNonNull(targetSource, "once-captured durable target source");
		if (opened != null) {
			targets.requireOwners(preparation, opened);
		} else {
			targets.requireOwners(preparation, reviewedOpened);
		}
		this.durable = targets.durableBinding();
		this.worldPin = preparation.compilation().worldPinIdentity();
		this.arena = preparation.arena();
		this.directory = preparation.directory();
		// The prepared directory must match the durable union in all three counts: total chunks
		// versus target decisions, native chunks and native calls.
		require(directory.chunkCount() == targets.decisions().size()
						&& directory.nativeChunks().size() == durable.v6ChunkCount()
						&& directory.nativeCallCount() == durable.v6CallCount(),
				"Terraced execution directory differs from its exact durable target union");
		this.level = Objects.requireNonNull(server.overworld(), "actual terraced Overworld");
		this.reloadEpoch = Objects.requireNonNull(server.getResourceManager(), "actual resource epoch");
		this.catalog = DtcCities.requireBoundWorldCatalog(server);
		this.structurePolicyOwner = NaturalCityMaterializationSessions.INSTANCE.binding(server).orElseThrow();
		require(structurePolicyOwner.structurePolicyRootSha256().equals(worldPin.structurePolicyRootSha256()),
				"Terraced source and current structure-policy owner differ");
		TerracedWorldPinIdentity.WorldCatalogPinBinding pin = worldPin.worldCatalogPin();
		// Catalog id, revision and root hash must all equal the currently bound catalog's pin.
		require(pin.catalogId().equals(catalog.pin().catalogId())
						&& pin.revision() == catalog.pin().revision()
						&& pin.rootSha256().equals(catalog.pin().rootSha256()),
				"Terraced source and actual world catalog pin differ");
		// Runs before any resource is opened, so a failure here leaves nothing to release. closed
		// is still false, so only the live inputs are tested.
		requireCurrentInputs();
		preparation.requireSource(server);
		// World key derived from the compiler world pin and the durable city id. Both owner kinds
		// compare against it.
		this.liveWorldKey = AtomicTerracedCityExecutionPlanV5Storage.WorldKey.from(worldPin, durable.cityId());
		// Exact mode needs the durable key to equal the live key. Reviewed mode instead matches
		// the live key and persisted key to the certification's current and persisted keys.
		if (reviewedOpened == null) {
			require(liveWorldKey.equals(durable.worldKey()),
					"Exact terraced runtime binding differs from its current world key");
			this.exactLiveIdentity = new AtomicTerracedRuntimeBindingV7Store.LiveSessionIdentity(liveWorldKey,
					preparation.exactRuntimeRoots(), durable.canonicalRootSha256());
			this.reviewedLiveIdentity = null;
		} else {
			SemanticPaletteMigrationLiveCertification certification = reviewedOpened.certification();
			require(liveWorldKey.equals(certification.currentWorldKey())
							&& durable.worldKey().equals(certification.persistedWorldKey()),
					"Reviewed terraced runtime keys differ from the certified projection");
			this.exactLiveIdentity = null;
			this.reviewedLiveIdentity = new AtomicTerracedRuntimeBindingV7Store.ReviewedPaletteLiveSessionIdentity(
					liveWorldKey, durable.worldKey(), preparation.exactRuntimeRoots(), durable.canonicalRootSha256(),
					certification.canonicalRootSha256(), reviewedOpened.migrationReservationRootSha256());
		}
		// Start as null so the catch block can tell which of the two resources actually opened.
		AtomicTerracedRuntimeBindingV7Store.LiveContext openedContext = null;
		DtcTerracedNativeCharacteristics.Prepared openedCharacteristics = null;
		try {
			openedContext = AtomicTerracedRuntimeBindingV7Store.LiveContext.open(
					liveWorldKey, server, reloadEpoch);
			openedCharacteristics = DtcTerracedNativeCharacteristics.prepare(level, targets);
		} catch (RuntimeException | Error primary) {
			// Release whatever was opened before the failure, keeping the original failure primary.
			if (openedCharacteristics != null) {
				try {
					openedCharacteristics.close();
				} catch (RuntimeException | Error closeFailure) {
					// The identity check avoids addSuppressed on itself, which throws
					// IllegalArgumentException and would mask the primary failure.
					if (closeFailure != primary) {
						primary.addSuppressed(closeFailure);
					}
				}
			}
			if (openedContext != null) {
				try {
					openedContext.close();
				} catch (RuntimeException | Error closeFailure) {
					if (closeFailure != primary) {
						primary.addSuppressed(closeFailure);
					}
				}
			}
			throw primary;
		}
		this.context = openedContext;
		this.characteristics = openedCharacteristics;
	}

	/**
	 * Builds the binding with the exact owner, then registers it. On any failure it closes the
	 * binding, removes it from ACTIVE and unregisters the listener.
	 */
	static DtcTerracedRuntimeTargetBinding attach(MinecraftServer server,
			DtcTerracedCityNativePreparation.Prepared preparation,
			AtomicTerracedRuntimeBindingV7Store.OpenedBinding opened,
			DtcTerracedTargetDecisionSource targets) {
		DtcTerracedRuntimeTargetBinding binding =
				new DtcTerracedRuntimeTargetBinding(server, preparation, opened, targets);
		try {
			synchronized (ACTIVE) {
				// The limit is checked before the duplicate test. A ninth server fails on the
				// limit even if it is already present.
				require(ACTIVE.size() < MAX_BOUND_SERVERS, "Terraced bound-server limit exceeded");
				require(!ACTIVE.containsKey(server), "A terraced target owner is already attached to this server");
				ACTIVE.put(server, binding);
			}
			// Set before addListener, so the failure path still attempts unregister if
			// registration threw partway.
			binding.listenerAttached = true;
			NeoForge.EVENT_BUS.addListener(binding.stoppedListener);
			// Confirms the fresh entry is live and that ACTIVE maps this server to this very
			// binding.
			binding.requireLive();
			return binding;
		} catch (RuntimeException | Error failure) {
			try {
				binding.close();
			} catch (RuntimeException | Error closeFailure) {
				if (closeFailure != failure) {
					failure.addSuppressed(closeFailure);
				}
			}
			synchronized (ACTIVE) {
				// Two-argument remove deletes only this binding. A duplicate-attach failure leaves
				// the server's existing binding in place.
				ACTIVE.remove(server, binding);
			}
			if (binding.listenerAttached) {
				try {
					NeoForge.EVENT_BUS.unregister(binding.stoppedListener);
				} catch (RuntimeException | Error closeFailure) {
					if (closeFailure != failure) {
						failure.addSuppressed(closeFailure);
					}
				} finally {
					binding.listenerAttached = false;
				}
			}
			throw failure;
		}
	}

	/**
	 * Reviewed-palette counterpart of attach. The constructor runs first; registration and
	 * rollback happen in attachOwned.
	 */
	static DtcTerracedRuntimeTargetBinding attachReviewedSemanticPaletteMigration(
			MinecraftServer server, DtcTerracedCityNativePreparation.Prepared preparation,
			AtomicTerracedRuntimeBindingV7Store.ReviewedPaletteOpenedBinding opened,
			DtcTerracedTargetDecisionSource targets) {
		return attachOwned(server, new DtcTerracedRuntimeTargetBinding(server, preparation, opened, targets));
	}

	/**
	 * Same registration and rollback sequence as attach, applied to an already constructed
	 * binding.
	 */
	private static DtcTerracedRuntimeTargetBinding attachOwned(
			MinecraftServer server, DtcTerracedRuntimeTargetBinding binding) {
		try {
			synchronized (ACTIVE) {
				require(ACTIVE.size() < MAX_BOUND_SERVERS, "Terraced bound-server limit exceeded");
				require(!ACTIVE.containsKey(server), "A terraced target owner is already attached to this server");
				ACTIVE.put(server, binding);
			}
			binding.listenerAttached = true;
			NeoForge.EVENT_BUS.addListener(binding.stoppedListener);
			binding.requireLive();
			return binding;
		} catch (RuntimeException | Error failure) {
			try {
				binding.close();
			} catch (RuntimeException | Error closeFailure) {
				if (closeFailure != failure) {
					failure.addSuppressed(closeFailure);
				}
			}
			synchronized (ACTIVE) {
				ACTIVE.remove(server, binding);
			}
			if (binding.listenerAttached) {
				try {
					NeoForge.EVENT_BUS.unregister(binding.stoppedListener);
				} catch (RuntimeException | Error closeFailure) {
					if (closeFailure != failure) {
						failure.addSuppressed(closeFailure);
					}
				} finally {
					binding.listenerAttached = false;
				}
			}
			throw failure;
		}
	}

	/**
	 * Plain lookup with no liveness check. Callers should call requireLive or an accessor before
	 * using the result.
	 */
	static Optional<DtcTerracedRuntimeTargetBinding> current(MinecraftServer server) {
		synchronized (ACTIVE) {
			return Optional.ofNullable(ACTIVE.get(Objects.requireNonNull(server)));
		}
	}

	/**
	 * Validates inputs, then the live context for the same key, server and epoch, then that ACTIVE
	 * still maps the server to this binding.
	 */
	void requireLive() {
		requireCurrentInputs();
		require(context.isLiveFor(liveWorldKey, server, reloadEpoch), "Terraced V7 context was revoked");
		synchronized (ACTIVE) {
			require(ACTIVE.get(server) == this, "Terraced target attachment identity changed");
		}
	}

	private void requireCurrentInputs() {
		// The binding must be unclosed, its durable owner still open on the captured binding, and
		// the arena open.
		require(!closed.get() && durableOwnerLive() && !arena.isClosed(),
				"Terraced target or borrowed durable/native owner was revoked");
		require(server.overworld() == level && server.getResourceManager() == reloadEpoch,
				"Terraced world or resource epoch identity changed");
		// Math.addExact throws ArithmeticException on overflow rather than wrapping. Example: min
		// build height -64 and height 384 give 320, which must equal maximumYExclusive.
		require(Level.OVERWORLD.equals(level.dimension())
						&& level.getSeed() == worldPin.worldSeed()
						&& level.getMinBuildHeight() == worldPin.minimumY()
						&& java.lang.Math.addExact(level.getMinBuildHeight(), level.getHeight())
						== worldPin.maximumYExclusive(),
				"Terraced live dimension differs from its compiler world pin");
		// Compared by reference, so a re-created policy binding or catalog with equal content
		// still fails.
		require(NaturalCityMaterializationSessions.INSTANCE.binding(server).orElse(null) == structurePolicyOwner
						&& DtcCities.requireBoundWorldCatalog(server) == catalog,
				"Terraced policy or catalog lifetime changed");
		// The server must be armed and must not have recorded a native failure.
		require(NativeLostCitiesFailureState.INSTANCE.isArmed(server)
						&& !NativeLostCitiesFailureState.INSTANCE.isFailed(server),
				"Terraced server is not armed and live");
		directory.plan().requirePreparedEnvironment();
	}

	/** Classifies a chunk by its durable target decision; chunks without one are OUTSIDE. */
	DtcConfiguredFeatureWriteScopeCore.TerracedDisposition dispositionFor(int x, int z) {
		// decisionAt runs requireLive, so a revoked binding throws here instead of returning
		// OUTSIDE.
		DtcTerracedTargetDecisionSource.Decision decision = decisionAt(x, z).orElse(null);
		if (decision == null) {
			return DtcConfiguredFeatureWriteScopeCore.TerracedDisposition.OUTSIDE;
		}
		// Any decision type other than NativeDecision is treated as supplemental-only.
		return decision instanceof DtcTerracedTargetDecisionSource.NativeDecision
				? DtcConfiguredFeatureWriteScopeCore.TerracedDisposition.NATIVE_TILE
				: DtcConfiguredFeatureWriteScopeCore.TerracedDisposition.SUPPLEMENTAL_ONLY;
	}

	Optional<DtcTerracedTargetDecisionSource.Decision> decisionAt(int chunkX, int chunkZ) {
		requireLive();
		return targets.decisionAt(chunkX, chunkZ);
	}

	/**
	 * requireRegion covers liveness and world identity. The chunk must then be the region's own
	 * center with the pinned height range.
	 */
	void requireGeneration(WorldGenRegion region, ChunkAccess chunk) {
		requireRegion(region);
		require(region.getCenter().equals(Objects.requireNonNull(chunk).getPos())
						&& chunk.getMinBuildHeight() == worldPin.minimumY()
						&& java.lang.Math.addExact(chunk.getMinBuildHeight(), chunk.getHeight())
						== worldPin.maximumYExclusive(),
				"Terraced generation requires its already supplied own center chunk");
		// Queries targets directly, because requireRegion has already run requireLive once.
		require(targets.decisionAt(chunk.getPos().x, chunk.getPos().z).isPresent(),
				"Terraced generation reached an orphan target");
		// The configured-feature scope must be active for this very region and name this binding
		// as its policy identity.
		require(DtcConfiguredFeatureWriteScopeCore.nativeMaterializationActive()
						&& DtcConfiguredFeatureWriteScopeCore.activeWorld() == region
						&& DtcConfiguredFeatureWriteScopeCore.activePolicyIdentity() == this,
				"Terraced generation lacks the exact configured-feature target authority");
	}

	void requireRegion(WorldGenRegion region) {
		requireLive();
		// Region level, server, seed and pinned height range must all match the captured
		// Overworld.
		require(Objects.requireNonNull(region).getLevel() == level
						&& region.getLevel().getServer() == server
						&& region.getSeed() == worldPin.worldSeed()
						&& region.getMinBuildHeight() == worldPin.minimumY()
						&& java.lang.Math.addExact(region.getMinBuildHeight(), region.getHeight())
						== worldPin.maximumYExclusive(),
				"Terraced generation reached another actual world");
	}

	void requireLevel(ServerLevel queried) {
		requireLive();
		require(queried == level, "Terraced metadata query reached another actual level");
	}

	DtcTerracedTargetDecisionSource targets() {
		requireLive();
		return targets;
	}

	DtcTerracedNativeCharacteristics.Prepared characteristics() {
		requireLive();
		return characteristics;
	}

	DtcTerracedPreparedSupplementalPlan.ExecutionDirectory directory() {
		requireLive();
		return directory;
	}

	DtcNativePreparedFloorArena arena() {
		requireLive();
		return arena;
	}

	AtomicTerracedRuntimeBindingV7Store.OpenedBinding opened() {
		requireLive();
		// Throws in reviewed mode. Callers can test reviewedPaletteMigration first.
		require(opened != null, "Terraced runtime does not own an exact binding");
		return opened;
	}

	AtomicTerracedRuntimeBindingV7Store.ReviewedPaletteOpenedBinding reviewedOpened() {
		requireLive();
		// Throws in exact mode, mirroring opened.
		require(reviewedOpened != null, "Terraced runtime does not own a reviewed binding");
		return reviewedOpened;
	}

	AtomicTerracedRuntimeBindingV7Store.Binding durableBinding() {
		requireLive();
		return durable;
	}

	boolean reviewedPaletteMigration() {
		requireLive();
		return reviewedOpened != null;
	}

	/**
	 * Issues a single-use capability from the owner kind's live identity and the expected minimum
	 * chunk coordinates. It then activates the session on that same owner with the shared context.
	 */
	AtomicTerracedRuntimeBindingV7Store.RuntimeSession openSession(int expectedMinX, int expectedMinZ) {
		requireLive();
		if (reviewedOpened == null) {
			AtomicTerracedRuntimeBindingV7Store.EphemeralSessionCapability capability =
					AtomicTerracedRuntimeBindingV7Store.EphemeralSessionCapability
							.issueAfterExactLiveValidation(
									opened, context, server, reloadEpoch, exactLiveIdentity,
									expectedMinX, expectedMinZ);
			return opened.activate(capability, context);
		}
		AtomicTerracedRuntimeBindingV7Store.EphemeralSessionCapability capability =
				AtomicTerracedRuntimeBindingV7Store.EphemeralSessionCapability
						.issueAfterReviewedPaletteMigration(
								reviewedOpened, context, server, reloadEpoch, reviewedLiveIdentity,
								expectedMinX, expectedMinZ);
		return reviewedOpened.activate(capability, context);
	}

	AtomicTerracedRuntimeBindingV7Store.LiveContext context() {
		requireLive();
		return context;
	}

	Object reloadEpoch() {
		requireLive();
		return reloadEpoch;
	}

	TerracedWorldPinIdentity worldPin() {
		requireLive();
		return worldPin;
	}

	private boolean durableOwnerLive() {
		// The owner must still be open and still hold the same Binding instance captured at
		// construction.
		return reviewedOpened == null
				? opened != null && !opened.isClosed() && opened.binding() == durable
				: !reviewedOpened.isClosed() && reviewedOpened.binding() == durable;
	}

	@Override
	public synchronized void close() {
		// Returns early only when already closed and both resources are released. A first call
		// passes the compareAndSet; a call after a partial failure retries what remains.
		if (!closed.compareAndSet(false, true) && contextClosed && characteristicsClosed) {
			return;
		}
		Throwable failure = null;
		// The context closes first. Characteristics close in finally, so a context failure does
		// not skip them.
		if (!contextClosed) {
			try {
				context.close();
				contextClosed = true;
			} catch (Throwable closeFailure) {
				failure = closeFailure;
			} finally {
				if (!characteristicsClosed) {
					try {
						characteristics.close();
						characteristicsClosed = true;
					} catch (Throwable closeFailure) {
						// A later close failure is attached as suppressed to the first one.
						failure = appendFailure(failure, closeFailure);
					}
				}
			}
		} else if (!characteristicsClosed) {
			try {
				characteristics.close();
				characteristicsClosed = true;
			} catch (Throwable closeFailure) {
				failure = closeFailure;
			}
		}
		if (failure != null) {
			// Throws only after both releases were attempted.
			rethrow(failure);
		}
	}

	private void serverStopped(ServerStoppedEvent event) {
		// The listener sits on the global bus, so stop events for other servers are ignored.
		if (event.getServer() != server) {
			return;
		}
		Throwable failure = null;
		try {
			// A close failure is held back so that deregistration still runs before rethrowing.
			close();
		} catch (Throwable closeFailure) {
			failure = closeFailure;
		}
		synchronized (ACTIVE) {
			// Removes only this binding's entry, leaving any different binding for the server
			// untouched.
			ACTIVE.remove(server, this);
		}
		if (listenerAttached) {
			try {
				NeoForge.EVENT_BUS.unregister(stoppedListener);
			} catch (Throwable closeFailure) {
				failure = appendFailure(failure, closeFailure);
			} finally {
				listenerAttached = false;
			}
		}
		if (failure != null) {
			rethrow(failure);
		}
	}

	private static void require(boolean condition, String message) {
		if (!condition) {
			throw new IllegalStateException(message);
		}
	}

	/**
	 * Keeps the first failure as primary. The identity check prevents self-suppression.
	 */
	private static Throwable appendFailure(Throwable primary, Throwable closeFailure) {
		if (primary == null) {
			return closeFailure;
		}
		if (closeFailure != primary) {
			primary.addSuppressed(closeFailure);
		}
		return primary;
	}

	private static void rethrow(Throwable failure) {
		// Unchecked failures are rethrown unchanged. Checked ones, which the close calls could
		// raise via Throwable catch, are wrapped.
		if (failure instanceof RuntimeException runtime) {
			throw runtime;
		}
		if (failure instanceof Error error) {
			throw error;
		}
		throw new IllegalStateException("Terraced target-binding teardown failed", failure);
	}
}
