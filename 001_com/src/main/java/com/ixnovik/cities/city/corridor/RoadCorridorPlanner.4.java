package com.ixnovik.cities.city.corridor;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

public final class RoadCorridorPlanner {

	/**
	 * Negative zero is folded into positive zero because record equality, Double.toString and
	 * Double.toHexString tell -0.0 and 0.0 apart. Without this, otherwise equal points would
	 * compare unequal and print differently in hashed strings. Only x and z are bounded; surfaceY
	 * only has to be finite.
	 */
	public record Point(double x, double surfaceY, double z) {
		public Point {
			if (
				!Double.isFinite(x)
					|| !Double.isFinite(surfaceY)
					|| !Double.isFinite(z)
					|| Math.abs(x) > 30_000_000.0D
					|| Math.abs(z) > 30_000_000.0D
			) {
				throw new IllegalArgumentException("Invalid corridor coordinate");
			}
			// Normalize negative zero to positive zero.
			if (x == 0.0D) {
				x = 0.0D;
			}
			if (surfaceY == 0.0D) {
				surfaceY = 0.0D;
			}
			if (z == 0.0D) {
				z = 0.0D;
			}
		}
	}

	/**
	 * Orders by x then z; the sorted cross-section results follow this order.
	 */
	public record CrossSectionCell(int x, int z) implements Comparable<CrossSectionCell> {
		public CrossSectionCell {
			// Widened to long before Math.abs because Math.abs(Integer.MIN_VALUE) stays negative
			// and would pass an int comparison.
			if (Math.abs((long) x) > 30_000_000L || Math.abs((long) z) > 30_000_000L) {
				throw new IllegalArgumentException("Invalid cross-section coordinate");
			}
		}

		@Override
		public int compareTo(CrossSectionCell other) {
			int compare = Integer.compare(x, other.x);
			return compare == 0 ? Integer.compare(z, other.z) : compare;
		}
	}

	public record Connection(Point start, Point end) {
		public Connection {
			Objects.requireNonNull(start);
			Objects.requireNonNull(end);
		}
	}

	public record Candidate(String id, Variant variant, List<Point> centerline) {
		public Candidate {
			if (id == null || id.isBlank() || id.length() > 256) {
				throw new IllegalArgumentException("Missing candidate ID");
			}
			Objects.requireNonNull(variant);
			// List.copyOf rejects a null centerline or null points and stores an unmodifiable
			// list.
			centerline = List.copyOf(centerline);
		}

		public Stage stage() {
			return Stage.PLANNED_CANDIDATE;
		}
	}

	public interface TerrainProbe {
		Column column(int x, int z);

		Cell cell(int x, int y, int z);
	}

	public interface BoundTerrainProbe extends TerrainProbe {
		String terrainRootSha256();
	}

	public interface AccessPolicy {
		boolean mayReadColumn(int x, int z);

		boolean mayReadCell(int x, int y, int z);

		boolean mayWriteCell(int x, int y, int z);
	}

	public interface BoundAccessPolicy extends AccessPolicy {
		String accessRootSha256();
	}

	public interface BoundNetworkUnionAccessPolicy extends BoundAccessPolicy {
		String deferredRequestId();

		boolean deferStartRetainingCapToNetworkUnion();

		boolean deferEndRetainingCapToNetworkUnion();
	}

	/**
		Construction run lengths at the start and end of a corridor; both zero means inactive.
	*/
	public record EndpointConstructionLanding(double startRun, double endRun) {
		public static final EndpointConstructionLanding NONE = new EndpointConstructionLanding(0.0D, 0.0D);

		public EndpointConstructionLanding {
			if (
				!Double.isFinite(startRun)
					|| !Double.isFinite(endRun)
					|| startRun < 0.0D
					|| endRun < 0.0D
			) {
				throw new IllegalArgumentException("Invalid endpoint construction landing");
			}
			// Zero runs are normalized for the same reason: validationRoot hashes them with
			// Double.toHexString, which writes -0.0 differently from 0.0.
			if (startRun == 0.0D) {
				startRun = 0.0D;
			}
			if (endRun == 0.0D) {
				endRun = 0.0D;
			}
		}

		public boolean active() {
			return startRun != 0.0D || endRun != 0.0D;
		}
	}

	public record Plan(
		String candidateId,
		Variant variant,
		List<Point> centerline,
		List<Surface> surfaces,
		List<Intervention> interventions,
		List<Protection> protections,
		List<Span> spans,
		double cost
	) {
		public Plan {
			centerline = List.copyOf(centerline);
			surfaces = List.copyOf(surfaces);
			interventions = List.copyOf(interventions);
			protections = List.copyOf(protections);
			spans = List.copyOf(spans);
		}

		public Stage stage() {
			return Stage.GEOMETRY_CHECKED;
		}

		public Set<OpenGate> openGates() {
			return Set.of(OpenGate.values());
		}
	}

	public record Failure(String candidateId, String reason) {
	}

	private static final class Rejected extends RuntimeException {
		private Rejected(String reason) {
			// No suppression or stack trace: this exception only carries a rejection reason out of
			// evaluation, so it stays cheap.
			super(reason, null, false, false);
		}
	}

	private record Xz(int x, int z) implements Comparable<Xz> {
		@Override
		public int compareTo(Xz other) {
			int compare = Integer.compare(x, other.x);
			return compare == 0 ? Integer.compare(z, other.z) : compare;
		}
	}

	/**
	 * Every field is followed by a zero byte, and each list is preceded by its element count, so
	 * adjacent values and lists stay distinguishable. The root depends on each element's toString,
	 * so renaming record components changes it. Cost enters exactly through its hex form.
	 */
	private static String planGeometryRoot(Plan plan) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			Consumer<String> put = value -> {
				digest.update(value.getBytes(StandardCharsets.UTF_8));
				digest.update((byte) 0);
			};
			put.accept("validated-road-geometry:v1");
			put.accept(plan.candidateId());
			put.accept(plan.variant().name());
			put.accept(Double.toHexString(plan.cost()));
			for (List<?> values : List.of(
				plan.centerline(),
				plan.surfaces(),
				plan.interventions(),
				plan.protections(),
				plan.spans()
			)) {
				put.accept(Integer.toString(values.size()));
				for (Object value : values) {
					put.accept(value.toString());
				}
			}
			return HexFormat.of().formatHex(digest.digest());
		} catch (NoSuchAlgorithmException exception) {
			throw new IllegalStateException(exception);
		}
	}

	public static final class Result {
		private final Optional<Plan> plan;
		private final Optional<ValidatedPlan> validatedPlan;
		private final List<Failure> failures;
		private final int sampledColumns;
		private final int sampledCells;

		private Result(
			Optional<Plan> plan,
			List<Failure> failures,
			int sampledColumns,
			int sampledCells
		) {
			// This constructor never attaches a validated plan.
			this.plan = Objects.requireNonNull(plan);
			this.validatedPlan = Optional.empty();
			this.failures = List.copyOf(failures);
			this.sampledColumns = sampledColumns;
			this.sampledCells = sampledCells;
		}

		private Result(
			Optional<Plan> plan,
			List<Failure> failures,
			int sampledColumns,
			int sampledCells,
			String validationRootSha256
		) {
			this(plan, failures, sampledColumns, sampledCells, validationRootSha256, null,
				SharedEndpointConstruction.NONE);
		}

		private Result(
			Optional<Plan> plan,
			List<Failure> failures,
			int sampledColumns,
			int sampledCells,
			String validationRootSha256,
			String terrainRootSha256,
			SharedEndpointConstruction endpointConstruction
		) {
			this.plan = Objects.requireNonNull(plan);
			// A validated plan is present exactly when the plan is.
			this.validatedPlan = plan.map(value -> new ValidatedPlan(value, validationRootSha256, terrainRootSha256,
				endpointConstruction));
			this.failures = List.copyOf(failures);
			this.sampledColumns = sampledColumns;
			this.sampledCells = sampledCells;
		}

		public Optional<Plan> plan() {
			return plan;
		}

		public Optional<ValidatedPlan> validatedPlan() {
			return validatedPlan;
		}

		public List<Failure> failures() {
			return failures;
		}

		public int sampledColumns() {
			return sampledColumns;
		}

		public int sampledCells() {
			return sampledCells;
		}

		@Override
		public boolean equals(Object other) {
			// Equality, hash and toString ignore validatedPlan and its roots.
			return other instanceof Result result
				&& plan.equals(result.plan)
				&& failures.equals(result.failures)
				&& sampledColumns == result.sampledColumns
				&& sampledCells == result.sampledCells;
		}

		@Override
		public int hashCode() {
			return Objects.hash(plan, failures, sampledColumns, sampledCells);
		}

		@Override
		public String toString() {
			return "Result[plan=" + plan
				+ ", failures=" + failures
				+ ", sampledColumns=" + sampledColumns
				+ ", sampledCells=" + sampledCells + "]";
		}
	}

	public static Result choose(
		Connection connection,
		List<Candidate> candidates,
		TerrainProbe terrain,
		AccessPolicy access,
		CorridorLimits limits
	) {
		return choose(connection, candidates, terrain, access, limits,
			EndpointConstructionLanding.NONE);
	}

	public static Result choose(
		Connection connection,
		List<Candidate> candidates,
		TerrainProbe terrain,
		AccessPolicy access,
		CorridorLimits limits,
		EndpointConstructionLanding endpointConstructionLanding
	) {
		return choose(connection, candidates, terrain, access, limits,
			endpointConstructionLanding, SharedEndpointConstruction.NONE);
	}

	public static Result choose(
		Connection connection,
		List<Candidate> candidates,
		TerrainProbe terrain,
		AccessPolicy access,
		CorridorLimits limits,
		EndpointConstructionLanding endpointConstructionLanding,
		SharedEndpointConstruction sharedEndpointConstruction
	) {
		Objects.requireNonNull(connection);
		Objects.requireNonNull(terrain);
		Objects.requireNonNull(access);
		Objects.requireNonNull(limits);
		Objects.requireNonNull(endpointConstructionLanding);
		Objects.requireNonNull(sharedEndpointConstruction);
		// Call-wide failures use an empty candidate ID and report zero reads.
		if (!endpointConstructionLandingWithinLimits(endpointConstructionLanding, limits)) {
			return new Result(Optional.empty(), List.of(new Failure("", "ENDPOINT_CONSTRUCTION_LANDING_BUDGET")), 0, 0);
		}
		// A null list is reported as a budget failure rather than thrown.
		if (candidates == null || candidates.size() > limits.maxCandidates()) {
			return new Result(
				Optional.empty(),
				List.of(new Failure("", "CANDIDATE_BUDGET")),
				0,
				0
			);
		}
		List<Candidate> sealedCandidates = new ArrayList<>(Math.min(
			Math.max(0, candidates.size()),
			limits.maxCandidates()
		));
		for (Candidate candidate : candidates) {
			// The budget is enforced on the elements actually iterated, not only on the reported
			// size.
			if (sealedCandidates.size() >= limits.maxCandidates()) {
				return new Result(
					Optional.empty(),
					List.of(new Failure("", "CANDIDATE_BUDGET")),
					0,
					0
				);
			}
			if (candidate == null) {
				return new Result(
					Optional.empty(),
					List.of(new Failure("", "INVALID_CANDIDATE")),
					0,
					0
				);
			}
			sealedCandidates.add(candidate);
		}
		// Variants sort in enum declaration order, so an earlier-declared variant is always tried
		// first. Within a variant, IDs sort lexically, which also fixes the cost tie-break below.
		var ordered = sealedCandidates.stream()
			.sorted(Comparator.comparing(Candidate::variant).thenComparing(Candidate::id))
			.toList();
		var identities = new HashSet<String>();
		for (Candidate candidate : ordered) {
			// Duplicate IDs throw instead of becoming a Failure, unlike the other malformed input.
			if (!identities.add(candidate.id())) {
				throw new IllegalArgumentException("Duplicate corridor candidate ID");
			}
		}
		// With shared endpoint construction the call only re-checks the original bridge. There
		// must be exactly one candidate whose ID, variant and centerline match the original plan,
		// and the original's validation root must equal one recomputed here without the shared
		// construction. The sum is taken in long so large part counts cannot wrap past the column
		// limit.
		if (sharedEndpointConstruction.active()) {
			Plan original = sharedEndpointConstruction.originalBridge().plan();
			if (
				(long) sharedEndpointConstruction.terminals().size()
					+ sharedEndpointConstruction.supports().size()
					+ sharedEndpointConstruction.physicalPatchColumns.size() > limits.maxColumns()
					|| ordered.size() != 1
					|| !ordered.getFirst().id().equals(original.candidateId())
					|| ordered.getFirst().variant() != original.variant()
					|| !ordered.getFirst().centerline().equals(original.centerline())
					|| !Objects.equals(sharedEndpointConstruction.originalBridge().validationRootSha256(),
						validationRoot(terrain, access, limits, endpointConstructionLanding))
			) {
				return new Result(Optional.empty(),
					List.of(new Failure("", "SHARED_ENDPOINT_ORIGINAL_DRIFT")), 0, 0);
			}
		}
		// The probe's column and cell read counts are what every result after this point reports.
		var probe = new Probe(terrain, access, limits, endpointConstructionLanding,
			sharedEndpointConstruction);
		var failures = new ArrayList<Failure>();
		Plan chosen = null;
		BoundNetworkUnionAccessPolicy deferralPolicy = access
			instanceof BoundNetworkUnionAccessPolicy bound ? bound : null;
		final String expectedDeferredRequestId = deferralPolicy == null ? null
			: deferralPolicy.deferredRequestId();
		if (deferralPolicy != null && (expectedDeferredRequestId == null
			|| expectedDeferredRequestId.length() > 224
			|| !expectedDeferredRequestId.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))) {
			return new Result(Optional.empty(),
				List.of(new Failure("", "NETWORK_UNION_DEFERRAL_LINK_DRIFT")), 0, 0);
		}
		for (Candidate candidate : ordered) {
			// Only candidates of the first variant that yields a plan compete on cost.
			if (chosen != null && candidate.variant() != chosen.variant()) {
				break;
			}
			// Under a network-union deferral policy, each candidate ID must start with the
			// deferred request ID plus a slash, for example "req:a/b" under "req:a". Other
			// candidates are recorded as failures and skipped.
			if (expectedDeferredRequestId != null) {
				String prefix = expectedDeferredRequestId + "/";
				if (!candidate.id().startsWith(prefix)) {
					failures.add(new Failure(candidate.id(), "NETWORK_UNION_DEFERRAL_LINK_DRIFT"));
					continue;
				}
			}
			try {
				var evaluated = evaluate(connection, candidate, probe);
				// Strict less-than keeps the earlier ID when costs are equal.
				if (chosen == null || evaluated.cost() < chosen.cost()) {
					chosen = evaluated;
				}
			} catch (Rejected rejected) {
				failures.add(new Failure(candidate.id(), rejected.getMessage()));
				// A probe budget failure ends the whole call with no plan, keeping the failures
				// and read counts so far. Any other rejection drops only that candidate.
				if (rejected.getMessage().equals("PROBE_BUDGET")) {
					return new Result(
						Optional.empty(),
						failures,
						probe.columnReads,
						probe.cellReads
					);
				}
			}
		}
		// validationRoot returns null unless terrain and access are both bound, so a non-null root
		// here guarantees the cast to BoundTerrainProbe below succeeds. Without a root, the result
		// carries the plan but no validated plan. This root includes the shared construction,
		// while the drift check above uses the root without it.
		var validatedRoot = chosen == null ? null : validationRoot(terrain, access, limits,
			endpointConstructionLanding, sharedEndpointConstruction);
		return validatedRoot == null
			? new Result(
				Optional.ofNullable(chosen),
				failures,
				probe.columnReads,
				probe.cellReads
			)
			: new Result(
				Optional.of(chosen),
				failures,
				probe.columnReads,
				probe.cellReads,
				validatedRoot,
				((BoundTerrainProbe) terrain).terrainRootSha256(),
				sharedEndpointConstruction
			);
	}

	/**
		Hashes the bound terrain and access roots together with the limits and endpoint inputs.
		Returns null when the probe or policy is not bound or a root is invalid.
	*/
	public static String validationRoot(
		TerrainProbe terrain,
		AccessPolicy access,
		CorridorLimits limits
	) {
		return validationRoot(terrain, access, limits, EndpointConstructionLanding.NONE);
	}

	public static String validationRoot(
		TerrainProbe terrain,
		AccessPolicy access,
		CorridorLimits limits,
		EndpointConstructionLanding endpointConstructionLanding
	) {
		return validationRoot(terrain, access, limits, endpointConstructionLanding,
			SharedEndpointConstruction.NONE);
	}

	public static String validationRoot(
		TerrainProbe terrain,
		AccessPolicy access,
		CorridorLimits limits,
		EndpointConstructionLanding endpointConstructionLanding,
		SharedEndpointConstruction sharedEndpointConstruction
	) {
		Objects.requireNonNull(endpointConstructionLanding, "endpoint construction landing");
		Objects.requireNonNull(sharedEndpointConstruction, "shared endpoint construction");
		if (!(terrain instanceof BoundTerrainProbe boundTerrain)
			|| !(access instanceof BoundAccessPolicy boundAccess)) {
			return null;
		}
		if (!endpointConstructionLandingWithinLimits(endpointConstructionLanding, limits)) {
			return null;
		}
		String terrainRoot = boundTerrain.terrainRootSha256();
		String accessRoot = boundAccess.accessRootSha256();
		// Both roots must be 64 lowercase hex digits, the form of a SHA-256 hex digest. Anything
		// else yields null rather than an exception.
		if (
			terrainRoot == null
				|| accessRoot == null
				|| !terrainRoot.matches("[0-9a-f]{64}")
				|| !accessRoot.matches("[0-9a-f]{64}")
		) {
			return null;
		}
		if (access instanceof BoundNetworkUnionAccessPolicy deferralPolicy) {
			String deferredRequestId = deferralPolicy.deferredRequestId();
			if (deferredRequestId == null
				|| deferredRequestId.length() > 224
				|| !deferredRequestId.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
				return null;
			}
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// Each value is followed by a zero byte separator. Changing the label, the limits or
			// any later input changes every root computed from it.
			for (String value : List.of(
				"dtc-cities:road-corridor-validation:v18-zero-fill-roof-abutment",
				terrainRoot,
				accessRoot
			)) {
				digest.update(value.getBytes(StandardCharsets.UTF_8));
				digest.update((byte) 0);
			}
			putLimits(digest, limits);
			for (String value : List.of("endpoint-construction-landing:v1",
				Double.toHexString(endpointConstructionLanding.startRun()),
				Double.toHexString(endpointConstructionLanding.endRun()))) {
				digest.update(value.getBytes(StandardCharsets.UTF_8));
				digest.update((byte) 0);
			}
			// Deferral fields are hashed only for a network-union policy, so the same roots and
			// limits give a different root with and without deferral.
			if (access instanceof BoundNetworkUnionAccessPolicy deferralPolicy) {
				for (String value : List.of("network-union-endpoint-cap-deferral:v1",
					deferralPolicy.deferredRequestId(),
					Boolean.toString(deferralPolicy.deferStartRetainingCapToNetworkUnion()),
					Boolean.toString(deferralPolicy.deferEndRetainingCapToNetworkUnion()))) {
					digest.update(value.getBytes(StandardCharsets.UTF_8));
					digest.update((byte) 0);
				}
			}
			// An inactive shared construction adds nothing to the digest.
			if (sharedEndpointConstruction.active()) {
				digest.update("shared-endpoint-construction:v1".getBytes(StandardCharsets.UTF_8));
				digest.update((byte) 0);
				digest.update(sharedEndpointConstruction.rootSha256().getBytes(StandardCharsets.UTF_8));
				digest.update((byte) 0);
			}
			return HexFormat.of().formatHex(digest.digest());
		} catch (NoSuchAlgorithmException exception) {
			throw new IllegalStateException(exception);
		}
	}

	public static boolean endpointConstructionLandingWithinLimits(
		EndpointConstructionLanding landing,
		CorridorLimits limits
	) {
		Objects.requireNonNull(landing, "endpoint construction landing");
		Objects.requireNonNull(limits, "corridor limits");
		// Runs may reach the length covered by all station gaps. With maxStations 65 and
		// maxSampleGap 4.0, each end allows up to 256.0, inclusive.
		double spanLength = (limits.maxStations() - 1.0D) * limits.maxSampleGap();
		return landing.startRun() <= spanLength && landing.endRun() <= spanLength;
	}

	/**
		Rasterizes the cross-section at an endpoint, oriented toward the given direction point.
	*/
	public static List<CrossSectionCell> rasterizedEndpointCrossSection(
		Point endpoint,
		Point nextPoint,
		int width
	) {
		Objects.requireNonNull(endpoint, "corridor endpoint");
		Objects.requireNonNull(nextPoint, "corridor endpoint direction");
		if (width < 1 || width > 48) {
			throw new IllegalArgumentException("Invalid endpoint cross-section width");
		}
		// The direction is scaled to a unit step, so the raster uses a segment one block long from
		// the endpoint, whatever the distance to nextPoint. Points that coincide in x and z are
		// rejected.
		double x = nextPoint.x() - endpoint.x();
		double z = nextPoint.z() - endpoint.z();
		double length = StrictMath.hypot(x, z);
		if (!(length > 1e-09D)) {
			throw new IllegalArgumentException("Endpoint cross-section has no direction");
		}
		return crossSection(List.of(endpoint, new Point(endpoint.x() + x / length, endpoint.surfaceY(), endpoint.z() + z / length)), 0, width, 0).stream()
			.map(cell -> new CrossSectionCell(cell.x(), cell.z()))
			.sorted()
			.toList();
	}

	/**
		Rasterizes every incident arm at the given width and two cells wider; the halo is the wider
		band minus the travel cells.
	*/
	public static EndpointApproachStrip rasterizedEndpointApproachStrip(
		Point endpoint,
		List<Point> incidentDirections,
		int width
	) {
		Objects.requireNonNull(endpoint, "corridor endpoint");
		Objects.requireNonNull(incidentDirections, "incident corridor directions");
		if (incidentDirections.isEmpty()) {
			throw new IllegalArgumentException("Endpoint approach has no incident direction");
		}
		if (incidentDirections.size() > 32) {
			throw new IllegalArgumentException("Endpoint approach incident-arm budget exceeded");
		}
		if (width < 1 || width > 48) {
			throw new IllegalArgumentException("Invalid endpoint approach width");
		}
		Set<CrossSectionCell> travel = new TreeSet<>();
		Set<CrossSectionCell> engineering = new TreeSet<>();
		for (Point direction : incidentDirections) {
			Objects.requireNonNull(direction, "incident corridor direction");
			double x = direction.x() - endpoint.x();
			double z = direction.z() - endpoint.z();
			double length = StrictMath.hypot(x, z);
			if (!(length > 1e-09D)) {
				throw new IllegalArgumentException("Endpoint approach has no direction");
			}
			List<Point> segment = List.of(
				endpoint,
				new Point(endpoint.x() + x / length, endpoint.surfaceY(), endpoint.z() + z / length)
			);
			// Both stations of the unit segment are rasterized, so each arm covers the endpoint
			// and the point one block out. TreeSets merge overlapping arms and keep cells ordered
			// by x then z.
			for (int station = 0; station <= 1; station++) {
				for (Xz cell : crossSection(segment, station, width, 0)) {
					travel.add(new CrossSectionCell(cell.x(), cell.z()));
				}
				for (Xz cell : crossSection(segment, station, width + 2, 0)) {
					engineering.add(new CrossSectionCell(cell.x(), cell.z()));
				}
			}
		}
		// Travel cells of every arm are removed, so a cell in any arm's travel band is never halo.
		Set<CrossSectionCell> halo = new TreeSet<>(engineering);
		halo.removeAll(travel);
		return new EndpointApproachStrip(List.copyOf(travel), List.copyOf(engineering), List.copyOf(halo));
	}

	public static List<CrossSectionCell> rasterizedStationCrossSection(List<Point> centerline, int station, int width) {
		Objects.requireNonNull(centerline, "corridor centerline");
		if (centerline.size() < 2 || station < 0 || station >= centerline.size()) {
			throw new IllegalArgumentException("Invalid corridor station");
		}
		if (width < 1 || width > 48) {
			throw new IllegalArgumentException("Invalid station cross-section width");
		}
		Point center = Objects.requireNonNull(centerline.get(station), "corridor station");
		// At the first station the following point stands in as previous, and at the last station
		// the preceding one stands in as next. Ends thus take their direction from their only
		// neighbor.
		Point previous = Objects.requireNonNull(
			centerline.get(station > 0 ? station - 1 : 1),
			"previous corridor station"
		);
		Point next = Objects.requireNonNull(
			centerline.get(station + 1 < centerline.size() ? station + 1 : station - 1),
			"next corridor station"
		);
		// Both neighbors must differ horizontally from the station; vertical steps alone give no
		// direction.
		if (
			!(horizontal(previous, center) > 1e-09D)
				|| !(horizontal(center, next) > 1e-09D)
		) {
			throw new IllegalArgumentException("Station cross-section has no adjacent direction");
		}
		try {
			return crossSection(centerline, station, width, 0).stream()
				.map(cell -> new CrossSectionCell(cell.x(), cell.z()))
				.sorted()
				.toList();
		} catch (Rejected rejected) {
			// Internal rejections surface as IllegalArgumentException with the same message.
			throw new IllegalArgumentException(rejected.getMessage(), rejected);
		}
	}

	/**
		Test accessor for the bridge terminal cross-section raster.
	*/
	static List<CrossSectionCell> rasterizedBridgeTerminalEdgeCrossSectionForTest(
		List<Point> centerline,
		Span span,
		int station,
		int interiorWidth,
		int edgeWidth
	) {
		Objects.requireNonNull(centerline, "bridge centerline");
		Objects.requireNonNull(span, "bridge span");
		// edgeWidth must be strictly narrower than interiorWidth.
		if (
			centerline.size() < 2
				|| interiorWidth < 1
				|| interiorWidth > 48
				|| edgeWidth < 1
				|| edgeWidth >= interiorWidth
		) {
			throw new IllegalArgumentException("Invalid bridge terminal cross-section");
		}
		try {
			return bridgeTerminalCrossSection(centerline, span, station, interiorWidth, edgeWidth, null).stream()
				.map(cell -> new CrossSectionCell(cell.x(), cell.z()))
				.sorted()
				.toList();
		} catch (Rejected rejected) {
			throw new IllegalArgumentException(rejected.getMessage(), rejected);
		}
	}

	public static int maximumEndpointCrossSectionCells(int width) {
		if (width < 1 || width > 48) {
			throw new IllegalArgumentException("Invalid endpoint cross-section width");
		}
		// Three cells per unit of width plus four; width 48 gives 148.
		return Math.addExact(Math.multiplyExact(3, width), 4);
	}
}
