/*
 * Checks that a prepared supplemental streets/footpaths plan still matches the live server before
 * each chunk callback writes from it, and latches that check until close. The public bind path
 * audits the plan against the live Overworld, reload epoch, world catalog, certified
 * materialization binding and compiler world pin, and keeps the road decision for every chunk that
 * has no native tile actions. The typed bindTyped path instead keeps the exact decision and
 * prepared-chunk objects from a live typed runtime target binding, after proving that native and
 * supplemental chunks together cover the V5 plan exactly once. requireLive runs on each callback
 * and uses whichever path built the object; close makes every later check fail.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.DtcCities;
import com.ixnovik.cities.catalog.WorldCatalogPin;
import com.ixnovik.cities.catalog.WorldCatalogPinResolver;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlanV5;
import com.ixnovik.cities.city.terrace.runtime.publication.TerracedWorldPinIdentity;
import com.ixnovik.cities.natural.runtime.NativeLostCitiesFailureState;
import com.ixnovik.cities.natural.runtime.NaturalCityChunkDecision;
import com.ixnovik.cities.natural.runtime.NaturalCityMaterializationSessions;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Fully bound prepared supplemental streets/footpaths for one live world.
 *
 * <p>The binding intentionally proves only that its exact prepared objects are live and current.  It
 * is not runtime eligibility and does not authorize ordinary Lost Cities generation or fallback.</p>
 */
public final class DtcTerracedSupplementalStructureBinding implements AutoCloseable {
	/**
	 * Compared by reference in requireLive, so an equal but distinct plan object is rejected.
	 */
	private final DtcTerracedPreparedSupplementalPlan plan;
	private final MinecraftServer server;
	private final ServerLevel level;
	/**
	 * The server's resource manager object serves as the reload marker; once a reload replaces it,
	 * requireCurrentLifetime fails. It is null in typed mode.
	 */
	private final Object reloadEpoch;
	private final NaturalCityMaterializationSessions.Binding binding;
	private final WorldCatalogPinResolver.BoundCatalog catalog;
	private final TerracedWorldPinIdentity worldPin;
	/**
	 * Keyed by key(x, z) and holding only supplemental-only road chunks; it is empty in typed
	 * mode.
	 */
	private final Map<Long, NaturalCityChunkDecision> targets;
	private final DtcTerracedRuntimeTargetBinding typedBinding;
	/**
	 * These two maps share keys with each other and are empty in untyped mode.
	 */
	private final Map<Long, DtcTerracedTargetDecisionSource.SupplementalDecision> typedTargets;
	private final Map<Long, DtcTerracedSupplementalChunkExecutor.PreparedChunk> typedPreparedTargets;
	/**
	 * Once set by close it is never cleared, so every later requireLive or lifetime check throws.
	 */
	private final AtomicBoolean closed = new AtomicBoolean();

	/**
	 * Constructs only after every supplemental-only chunk slice and its certified road decision
	 * have been checked.  Retaining the decisions lets the hot callbacks reject replacement with
	 * value equality instead of repeating this whole-city bounded audit.
	 */
	private DtcTerracedSupplementalStructureBinding(
			DtcTerracedPreparedSupplementalPlan plan,
			MinecraftServer server,
			NaturalCityMaterializationSessions.Binding binding) {
		this.plan = Objects.requireNonNull(plan, "exact prepared supplemental plan");
		this.server = Objects.requireNonNull(server, "exact Minecraft server");
		this.binding = Objects.requireNonNull(binding, "current certified materialization binding");
		this.typedBinding = null;
		this.typedTargets = Map.of();
		this.typedPreparedTargets = Map.of();
		// Every live read below (overworld, resource manager, catalog, session binding) assumes
		// the server thread.
		require(server.isSameThread(), "Supplemental structure binding must be prepared on the server thread");
		this.worldPin = Objects.requireNonNull(
				plan.compilation().worldPinIdentity(),
				"original compiler world pin");
		// One world pin root must agree with both the execution-plan identity and the functional
		// geometry, so the compiler and geometry inputs come from the same world.
		require(worldPin.canonicalRootSha256().equals(
				plan.compilation().plan().identity().worldIdentityRootSha256())
				&& worldPin.canonicalRootSha256().equals(
				plan.functionalBlocks().geometry().worldPinIdentityRootSha256()),
				"Supplemental structure binding has a different compiler/geometry world pin");
		this.level = Objects.requireNonNull(server.overworld(), "live Overworld");
		this.reloadEpoch = Objects.requireNonNull(server.getResourceManager(), "live reload epoch");
		this.catalog = DtcCities.requireBoundWorldCatalog(server);
		// Lifetime is checked before the audit and again after it, so a reload or revocation
		// during the loop is still caught.
		requireCurrentLifetime();

		TerracedCityExecutionPlanV5 executionPlan = plan.compilation().plan();
		require(executionPlan.chunks().size() <= 8192,
				"Supplemental structure target inventory exceeds the V5 directory bound");
		Map<Long, NaturalCityChunkDecision> decisions = new HashMap<>();
		for (TerracedCityExecutionPlanV5.ChunkExecution execution : executionPlan.chunks()) {
			// Chunks with native tile actions are skipped; only chunks without them become road
			// targets here.
			if (!execution.nativeTileActions().isEmpty()) {
				continue;
			}
			int x = execution.position().x();
			int z = execution.position().z();
			DtcTerracedPreparedSupplementalPlan.Slice slice = plan.requireChunk(x, z);
			// Each target needs a positive recipe-cell count, a matching V5 root hash, and exactly
			// that many ordered targets in its prepared slice.
			require(execution.declaredRecipeCells() > 0L
							&& slice.v5ChunkRootSha256().equals(execution.canonicalRootSha256())
							&& slice.orderedTargets().size() == execution.declaredRecipeCells(),
					"Supplemental-only target lacks its exact nonempty V5/source slice");
			NaturalCityChunkDecision decision =
					requireRoadDecision(executionPlan.identity().cityId(), binding.decisionFor(x, z));
			// putIfAbsent returns the earlier value, so a non-null result means two executions
			// claimed the same chunk position.
			require(decisions.putIfAbsent(key(x, z), decision) == null,
					"Duplicate supplemental structure target");
		}
		require(!decisions.isEmpty(),
				"Supplemental structure binding has no supplemental-only road targets");
		// Stored as an immutable copy, so the hot path compares against fixed decisions.
		this.targets = Map.copyOf(decisions);
		requireCurrentLifetime();
	}

	/**
	 * Reconstructs no additional authority.  The supplied target source must be the exact typed
	 * object already retained by the live typed runtime target binding; its decisions and complete
	 * directory are checked once before commitment.
	 */
	private DtcTerracedSupplementalStructureBinding(
			DtcTerracedPreparedSupplementalPlan plan,
			DtcTerracedRuntimeTargetBinding binding) {
		this.plan = Objects.requireNonNull(plan, "exact prepared supplemental plan");
		this.typedBinding = Objects.requireNonNull(binding, "actual typed runtime target owner");
		// Untyped fields stay null; requireLive hands typed mode to requireTypedLive before any of
		// them, so requireCurrentLifetime never runs in this mode.
		this.server = null;
		this.level = null;
		this.reloadEpoch = null;
		this.binding = null;
		this.catalog = null;
		this.targets = Map.of();

		// Liveness is checked here and again after the audit, so a revocation in between is
		// caught.
		typedBinding.requireLive();
		DtcTerracedPreparedSupplementalPlan.ExecutionDirectory directory = typedBinding.directory();
		DtcTerracedTargetDecisionSource source = typedBinding.targets();
		this.worldPin = typedBinding.worldPin();
		// Reference equality means the directory must hold this very plan object, not an equal
		// copy.
		require(
				directory.plan() == plan,
				"Typed supplemental directory replaced its exact prepared plan object");
		require(worldPin == plan.compilation().worldPinIdentity()
						&& worldPin.canonicalRootSha256().equals(
						plan.compilation().plan().identity().worldIdentityRootSha256())
						&& worldPin.canonicalRootSha256().equals(
						plan.functionalBlocks().geometry().worldPinIdentityRootSha256()),
				"Typed supplemental binding has a different compiler/geometry world pin");
		TerracedCityExecutionPlanV5 executionPlan = plan.compilation().plan();
		// With size equality on both source and directory, the per-chunk loop below accounts for
		// every entry in them.
		require(executionPlan.chunks().size() <= 8192
						&& source.decisions().size() == executionPlan.chunks().size()
						&& directory.chunkCount() == executionPlan.chunks().size(),
				"Typed target source/directory is not the complete bounded V5 union");

		Map<Long, DtcTerracedTargetDecisionSource.SupplementalDecision> supplementalDecisions =
				new HashMap<>();
		Map<Long, DtcTerracedSupplementalChunkExecutor.PreparedChunk> preparedChunks =
				new HashMap<>();
		for (TerracedCityExecutionPlanV5.ChunkExecution execution : executionPlan.chunks()) {
			TerracedCityExecutionPlanV5.ChunkPosition position = execution.position();
			int x = position.x();
			int z = position.z();
			DtcTerracedTargetDecisionSource.Decision decision = source.decisionAt(x, z).orElseThrow(
					() -> new IllegalStateException("Typed target source omitted a V5 chunk"));
			// The map entry, the lookup result and the V5 chunk must be the same objects, so the
			// source cannot swap in an equal replacement.
			require(source.decisions().get(position) == decision
							&& decision.position().equals(position)
							&& decision.v5Chunk() == execution,
					"Typed target source replaced a certified V5 decision object");
			DtcTerracedPreparedSupplementalPlan.Slice slice = plan.requireChunk(x, z);
			require(slice.v5ChunkRootSha256().equals(execution.canonicalRootSha256())
							&& slice.orderedTargets().size() == execution.declaredRecipeCells(),
					"Typed target source differs from its exact prepared V5 slice");
			// The native/supplemental split follows the same rule as the untyped path: an empty
			// native tile action list means supplemental.
			if (execution.nativeTileActions().isEmpty()) {
				require(execution.declaredRecipeCells() > 0L
								&& decision instanceof DtcTerracedTargetDecisionSource.SupplementalDecision,
						"Supplemental V5 chunk lacks its typed supplemental decision");
				DtcTerracedSupplementalChunkExecutor.PreparedChunk chunk =
						directory.supplementalChunks().get(position);
				// Each position must sit in exactly one of the two directory maps, and the
				// prepared chunk must carry the same coordinates and root hash.
				require(chunk != null
								&& directory.nativeChunks().get(position) == null
								&& chunk.chunkX() == x
								&& chunk.chunkZ() == z
								&& chunk.v5ChunkRootSha256().equals(execution.canonicalRootSha256()),
						"Typed supplemental directory replaced or omitted its prepared chunk object");
				require(
						supplementalDecisions.putIfAbsent(
								key(x, z),
								(DtcTerracedTargetDecisionSource.SupplementalDecision) decision) == null
								&& preparedChunks.putIfAbsent(key(x, z), chunk) == null,
						"Duplicate typed supplemental structure target");
			} else {
				DtcTerracedNativeChunkExecutor.PreparedChunk chunk =
						directory.nativeChunks().get(position);
				// Native chunks are only checked for consistency; they are not kept, because this
				// binding serves supplemental chunks only.
				require(decision instanceof DtcTerracedTargetDecisionSource.NativeDecision
								&& chunk != null
								&& directory.supplementalChunks().get(position) == null
								&& chunk.chunkX() == x
								&& chunk.chunkZ() == z
								&& chunk.v5ChunkRootSha256().equals(execution.canonicalRootSha256()),
						"Typed native directory/decision differs inside the complete V5 union");
			}
		}
		// Checks that the two sets are disjoint and complete: for 10 V5 chunks with 3 native ones,
		// exactly 7 supplemental entries must exist; Math.addExact throws on int overflow instead
		// of wrapping.
		require(!supplementalDecisions.isEmpty()
						&& supplementalDecisions.size() == directory.supplementalChunks().size()
						&& preparedChunks.size() == directory.supplementalChunks().size()
						&& Math.addExact(directory.nativeChunks().size(), supplementalDecisions.size())
						== executionPlan.chunks().size(),
				"Typed supplemental binding is not the exact disjoint prepared target union");
		this.typedTargets = Map.copyOf(supplementalDecisions);
		this.typedPreparedTargets = Map.copyOf(preparedChunks);
		typedBinding.requireLive();
	}

	/**
	 * Re-derives every compiler pin, catalog dependency, certified target decision and supplemental
	 * chunk slice before returning a latched binding.  Revocation keeps the audit result but
	 * permanently makes the binding unable to validate a future payload.
	 */
	public static DtcTerracedSupplementalStructureBinding bind(
			DtcTerracedPreparedSupplementalPlan plan,
			MinecraftServer server,
			NaturalCityMaterializationSessions.Binding binding) {
		return new DtcTerracedSupplementalStructureBinding(plan, server, binding);
	}

	/**
	 * Retains the exact source/decisions/prepared chunks already attached to the live typed state.
	 */
	static DtcTerracedSupplementalStructureBinding bindTyped(
			DtcTerracedPreparedSupplementalPlan plan,
			DtcTerracedRuntimeTargetBinding binding) {
		return new DtcTerracedSupplementalStructureBinding(plan, binding);
	}

	/**
	 * Hot-path identity and lifetime proof for one configured-feature payload callback.  It verifies
	 * the retained immutable decision but performs no source scan, geometry derivation or
	 * allocation proportional to the city.
	 */
	public void requireLive(
			DtcTerracedPreparedSupplementalPlan plan,
			WorldGenRegion region,
			ChunkAccess access) {
		// Revocation is checked first, so a closed binding fails even for a matching plan.
		require(!closed.get(), "Supplemental structure binding was revoked");
		require(plan == this.plan, "Supplemental structure binding reached another prepared plan");
		// Typed mode relies only on the typed binding's own checks and skips the untyped world and
		// lifetime checks below.
		if (typedBinding != null) {
			requireTypedLive(region, access);
			return;
		}
		Objects.requireNonNull(region, "active supplemental generation region");
		Objects.requireNonNull(access, "already supplied supplemental chunk");
		// The region must be this exact level on this server and match the pin's seed and vertical
		// range; for example, min build height -64 and height 384 must give a pinned exclusive
		// maximum of 320.
		require(region.getLevel() == level
						&& region.getLevel().getServer() == server
						&& Level.OVERWORLD.equals(region.getLevel().dimension())
						&& region.getSeed() == worldPin.worldSeed()
						&& region.getMinBuildHeight() == worldPin.minimumY()
						&& Math.addExact(region.getMinBuildHeight(), region.getHeight())
						== worldPin.maximumYExclusive(),
				"Supplemental structure target reached another world/dimension");
		ChunkPos pos = Objects.requireNonNull(access.getPos(), "supplied supplemental chunk position");
		// Writes are allowed only for the region's center chunk, not for its neighbouring chunks.
		require(region.getCenter().equals(pos),
				"Supplemental structure target is not the own center chunk");
		// The configured-feature write scope must be active for this exact region, with this
		// binding as its policy identity.
		require(DtcConfiguredFeatureWriteScopeCore.nativeMaterializationActive()
						&& DtcConfiguredFeatureWriteScopeCore.activeWorld() == region
						&& DtcConfiguredFeatureWriteScopeCore.activePolicyIdentity() == binding,
				"Supplemental structure target lacks exact configured-feature authority");
		requireCurrentLifetime();
		// The lookup is a constant-time map access keyed by the packed chunk coordinates.
		NaturalCityChunkDecision decision = targets.get(key(pos.x, pos.z));
		require(decision != null, "Chunk is outside the prepared supplemental-only structure targets");
		// The decision is resolved again from the live binding and compared by value, so a changed
		// certification is rejected without repeating the whole-city audit.
		require(decision.equals(requireRoadDecision(
						plan.compilation().plan().identity().cityId(), binding.decisionFor(pos.x, pos.z))),
				"Supplemental certified target decision changed after preparation");
		// A second lifetime check covers changes made while the decision was being re-resolved.
		requireCurrentLifetime();
	}

	private void requireTypedLive(
			WorldGenRegion region,
			ChunkAccess access) {
		// Generation is checked both before and after the object comparisons, so state changing
		// during the checks still fails.
		typedBinding.requireGeneration(
				Objects.requireNonNull(region, "active typed supplemental generation region"),
				Objects.requireNonNull(access, "already supplied typed supplemental chunk"));
		ChunkPos pos = Objects.requireNonNull(access.getPos(), "supplied typed supplemental chunk position");
		long key = key(pos.x, pos.z);
		DtcTerracedTargetDecisionSource.SupplementalDecision decision = typedTargets.get(key);
		DtcTerracedSupplementalChunkExecutor.PreparedChunk chunk = typedPreparedTargets.get(key);
		require(decision != null && chunk != null,
				"Chunk is outside the prepared typed supplemental-only structure targets");
		// The live typed decision must be the same object kept at attachment, and the prepared
		// chunk must still sit in the supplemental directory slot for this position.
		DtcTerracedTargetDecisionSource.Decision typedDecision =
				typedBinding.decisionAt(pos.x, pos.z).orElseThrow();
		DtcTerracedPreparedSupplementalPlan.ExecutionDirectory directory = typedBinding.directory();
		TerracedCityExecutionPlanV5.ChunkExecution execution =
				plan.compilation().plan().requireChunk(pos.x, pos.z);
		TerracedCityExecutionPlanV5.ChunkPosition position = execution.position();
		require(typedDecision == decision
						&& typedDecision.v5Chunk() == execution
						&& directory.plan() == plan
						&& directory.supplementalChunks().get(position) == chunk
						&& directory.nativeChunks().get(position) == null
						&& chunk.v5ChunkRootSha256().equals(execution.canonicalRootSha256()),
				"Typed supplemental decision/prepared object changed after attachment");
		typedBinding.requireGeneration(region, access);
	}

	private void requireCurrentLifetime() {
		require(!closed.get(), "Supplemental structure binding was revoked");
		// Reference checks: a new overworld instance or a new resource manager counts as a
		// different lifetime.
		require(server.overworld() == level && server.getResourceManager() == reloadEpoch,
				"Supplemental structure world/reload lifetime changed");
		// The live level is compared field by field with the compiler pin, including dimension ID,
		// seed and build range.
		require(Level.OVERWORLD.equals(level.dimension())
						&& level.dimension().location().toString().equals(worldPin.dimensionId())
						&& level.getSeed() == worldPin.worldSeed()
						&& level.getMinBuildHeight() == worldPin.minimumY()
						&& Math.addExact(level.getMinBuildHeight(), level.getHeight())
						== worldPin.maximumYExclusive(),
				"Supplemental structure live world differs from the compiler world pin");
		// The binding registered now for this server must be the same object given at bind time,
		// and its structure-policy root must match the pin.
		require(NaturalCityMaterializationSessions.INSTANCE.binding(server).orElse(null) == binding
						&& binding.structurePolicyRootSha256().equals(worldPin.structurePolicyRootSha256()),
				"Supplemental certified binding or structure-policy root changed");
		require(DtcCities.requireBoundWorldCatalog(server) == catalog,
				"Supplemental world catalog lifecycle binding changed");
		requireCatalogPin(worldPin.worldCatalogPin(), catalog.pin());
		// Fails if the failure state is not armed or has been marked failed for this server.
		require(NativeLostCitiesFailureState.INSTANCE.isArmed(server)
						&& !NativeLostCitiesFailureState.INSTANCE.isFailed(server),
				"Supplemental structure server is not armed and live");
	}

	/**
	 * Shared by the constructor and the hot path, so both apply the same acceptance rule. Absent
	 * optionals throw NoSuchElementException, not IllegalStateException.
	 */
	static NaturalCityChunkDecision requireRoadDecision(
			String cityId,
			NaturalCityChunkDecision decision) {
		Objects.requireNonNull(cityId, "compiler city ID");
		Objects.requireNonNull(decision, "certified supplemental decision");
		require(decision.action() == NaturalCityChunkDecision.Action.MATERIALIZE
						&& decision.materialization().orElseThrow().usesRoadPart(),
				"Supplemental-only structure target is not a materialized STREET/FOOTPATH");
		require(decision.identity().orElseThrow().id().equals(cityId),
				"Supplemental structure target belongs to another exact city identity");
		// Multibuilding decisions are refused even when they use a road part.
		require(!decision.assets().orElseThrow().isMultiBuilding(),
				"Supplemental road target cannot substitute for a persisted native multibuilding");
		return decision;
	}

	private static void requireCatalogPin(
			TerracedWorldPinIdentity.WorldCatalogPinBinding binding,
			WorldCatalogPin pin) {
		Objects.requireNonNull(binding, "compiler world catalog pin");
		Objects.requireNonNull(pin, "existing live world catalog pin");
		// Catalog ID, revision and root hash must all match; any single difference fails.
		require(binding.catalogId().equals(pin.catalogId())
						&& binding.revision() == pin.revision()
						&& binding.rootSha256().equals(pin.rootSha256()),
				"Supplemental live catalog pin differs from the original compiler world pin");
	}

	/**
	 * Constant false whatever the binding's state; a live binding grants no eligibility.
	 */
	public boolean runtimeEligible() {
		return false;
	}

	/**
	 * Constant false as well; passing requireLive does not grant this authorization.
	 */
	public boolean authorizesMaterialization() {
		return false;
	}

	@Override
	public void close() {
		closed.set(true);
	}

	private static long key(int x, int z) {
		// x fills the high 32 bits and z the low 32; masking z stops a negative z from
		// sign-extending over x. For x=1 and z=-1 the key is 0x00000001_FFFFFFFF.
		return ((long) x << 32) ^ ((long) z & 0xffff_ffffL);
	}

	private static void require(boolean condition, String message) {
		// Every failed check throws IllegalStateException with its message and never returns
		// false.
		if (!condition) {
			throw new IllegalStateException(message);
		}
	}
}
