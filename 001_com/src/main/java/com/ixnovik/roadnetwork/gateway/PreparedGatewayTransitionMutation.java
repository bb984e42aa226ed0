/*
 * Describes one prepared block mutation at a single gateway transition cell and seals it with a
 * canonical SHA-256 root. The constructor validates identifiers and checks that the expected and
 * result writes have the right shape for the operation, and that the operation is allowed for the
 * transition action. Only after that does it hash every field in a fixed order. Instances sort by
 * CANONICAL_ORDER, which groups mutations by dimension and then by y, z and x, so any list of
 * mutations sorts into one stable order.
 */
package com.ixnovik.roadnetwork.gateway;

import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;

public final class PreparedGatewayTransitionMutation
    implements Comparable<PreparedGatewayTransitionMutation> {
  /**
   * Ties on position fall through to operation, gateway, route, the vehicle flag and finally the
   * cell root. A missing vehicle flag sorts as -1, before false (0) and true (1).
   */
  public static final Comparator<PreparedGatewayTransitionMutation> CANONICAL_ORDER =
      Comparator.comparing(PreparedGatewayTransitionMutation::dimension)
          .thenComparingInt(PreparedGatewayTransitionMutation::y)
          .thenComparingInt(PreparedGatewayTransitionMutation::z)
          .thenComparingInt(PreparedGatewayTransitionMutation::x)
          .thenComparing(PreparedGatewayTransitionMutation::operation)
          .thenComparing(PreparedGatewayTransitionMutation::gatewayId)
          .thenComparing(PreparedGatewayTransitionMutation::routeId)
          .thenComparingInt(
              mutation ->
                  mutation.resultVehicleCapable == null
                      ? -1
                      : mutation.resultVehicleCapable ? 1 : 0)
          .thenComparing(PreparedGatewayTransitionMutation::transitionCellRootSha256);

  private final String gatewayId;
  private final String routeId;
  private final String transitionCellRootSha256;
  private final GatewayTransitionAction transitionAction;
  private final String dimension;
  private final int x;
  private final int y;
  private final int z;
  private final GatewayTransitionMutationOperation operation;
  private final String expectedClaimRootSha256;
  private final PreparedBlockWrite expectedWrite;
  private final PreparedBlockWrite resultWrite;
  private final Boolean resultVehicleCapable;
  private final String rootSha256;

  public PreparedGatewayTransitionMutation(
      String gatewayId,
      String routeId,
      String transitionCellRootSha256,
      GatewayTransitionAction transitionAction,
      String dimension,
      int x,
      int y,
      int z,
      GatewayTransitionMutationOperation operation,
      String expectedClaimRootSha256,
      PreparedBlockWrite expectedWrite,
      PreparedBlockWrite resultWrite,
      Boolean resultVehicleCapable) {
    this.gatewayId = requireText(gatewayId, "gatewayId");
    this.routeId = requireText(routeId, "routeId");
    this.transitionCellRootSha256 =
        requireRoot(transitionCellRootSha256, "transitionCellRootSha256");
    this.transitionAction = Objects.requireNonNull(transitionAction, "transitionAction");
    this.dimension = requireDimension(dimension);
    this.x = x;
    this.y = y;
    this.z = z;
    this.operation = Objects.requireNonNull(operation, "operation");
    // A null claim root is stored as an empty string, which the checks below treat as absent; the
    // accessor turns it back into an empty Optional.
    this.expectedClaimRootSha256 =
        expectedClaimRootSha256 == null ? "" : expectedClaimRootSha256;
    this.expectedWrite = expectedWrite;
    this.resultWrite = resultWrite;
    this.resultVehicleCapable = resultVehicleCapable;
    boolean expectedPresent = expectedWrite != null;
    boolean resultPresent = resultWrite != null;
    // Each operation fixes which writes exist: RETAIN_EXPECTED needs both, and they must be equal;
    // REPLACE_EXPECTED needs both; ADD_IF_EMPTY needs only a result; REMOVE_EXPECTED needs only an
    // expected write.
    boolean shapeValid =
        switch (operation) {
          case RETAIN_EXPECTED ->
              expectedPresent && resultPresent && expectedWrite.equals(resultWrite);
          case REPLACE_EXPECTED -> expectedPresent && resultPresent;
          case ADD_IF_EMPTY -> !expectedPresent && resultPresent;
          case REMOVE_EXPECTED -> expectedPresent && !resultPresent;
        };
    // Beyond shape, a claim root must be present exactly when an expected write is, and must then
    // be a SHA-256. The vehicle flag must be present exactly when a result write is. Each present
    // write must sit at this mutation's x, y and z. For example, ADD_IF_EMPTY with a non-empty
    // claim root fails here.
    if (!shapeValid
        || expectedPresent == this.expectedClaimRootSha256.isEmpty()
        || resultPresent != (this.resultVehicleCapable != null)
        || (expectedPresent && !CanonicalSha256.isSha256(this.expectedClaimRootSha256))
        || (expectedPresent && !atAddress(expectedWrite))
        || (resultPresent && !atAddress(resultWrite))
        || !operationAllowedForAction(operation, transitionAction)) {
      throw new IllegalArgumentException("invalid prepared gateway transition mutation");
    }
    // The domain tag is hashed first, so changing it, or the order of the puts below, changes
    // every root.
    CanonicalSha256 sha =
        new CanonicalSha256("dtc-road-network:prepared-gateway-transition-mutation:v2")
            .put(this.gatewayId)
            .put(this.routeId)
            .put(this.transitionCellRootSha256)
            .put(this.transitionAction.name())
            .put(this.dimension)
            .put(x)
            .put(y)
            .put(z)
            .put(this.operation.name())
            .put(this.expectedClaimRootSha256);
    // The expected write is hashed before the result write, each behind its own presence flag, so
    // an absent write cannot be confused with the other write's fields.
    putWrite(sha, expectedWrite);
    putWrite(sha, resultWrite);
    // The presence flag is hashed before the value, keeping absent, false and true distinct in the
    // root.
    sha.put(this.resultVehicleCapable != null);
    if (this.resultVehicleCapable != null) sha.put(this.resultVehicleCapable.booleanValue());
    rootSha256 = sha.finish();
  }

  public String gatewayId() {
    return gatewayId;
  }

  public String routeId() {
    return routeId;
  }

  public String transitionCellRootSha256() {
    return transitionCellRootSha256;
  }

  public GatewayTransitionAction transitionAction() {
    return transitionAction;
  }

  public String dimension() {
    return dimension;
  }

  public int x() {
    return x;
  }

  public int y() {
    return y;
  }

  public int z() {
    return z;
  }

  public GatewayTransitionMutationOperation operation() {
    return operation;
  }

  /**
   * Maps the stored empty string back to an empty Optional.
   */
  public Optional<String> expectedClaimRootSha256() {
    return expectedClaimRootSha256.isEmpty()
        ? Optional.empty()
        : Optional.of(expectedClaimRootSha256);
  }

  public Optional<PreparedBlockWrite> expectedWrite() {
    return Optional.ofNullable(expectedWrite);
  }

  public Optional<PreparedBlockWrite> resultWrite() {
    return Optional.ofNullable(resultWrite);
  }

  public Optional<Boolean> resultVehicleCapable() {
    return Optional.ofNullable(resultVehicleCapable);
  }

  public String rootSha256() {
    return rootSha256;
  }

  @Override
  public int compareTo(PreparedGatewayTransitionMutation other) {
    return CANONICAL_ORDER.compare(this, other);
  }

  /**
   * Compares only x, y and z with this mutation's position.
   */
  private boolean atAddress(PreparedBlockWrite write) {
    return write.x() == x && write.y() == y && write.z() == z;
  }

  /**
   * Limits operations per action: KEEP_GENERIC allows retaining or adding, REPLACE_GENERIC allows
   * every operation, ADD_TRANSITION allows only adding, and SUPPRESS_GENERIC allows only removing.
   * For example, SUPPRESS_GENERIC with ADD_IF_EMPTY makes the constructor throw.
   */
  private static boolean operationAllowedForAction(
      GatewayTransitionMutationOperation operation, GatewayTransitionAction action) {
    return switch (action) {
      case KEEP_GENERIC ->
          operation == GatewayTransitionMutationOperation.RETAIN_EXPECTED
              || operation == GatewayTransitionMutationOperation.ADD_IF_EMPTY;
      case REPLACE_GENERIC -> true;
      case ADD_TRANSITION -> operation == GatewayTransitionMutationOperation.ADD_IF_EMPTY;
      case SUPPRESS_GENERIC ->
          operation == GatewayTransitionMutationOperation.REMOVE_EXPECTED;
    };
  }

  /**
   * Hashes the coordinates and the names of phase, role and variant, so two writes that agree on
   * all of these hash the same.
   */
  private static void putWrite(CanonicalSha256 sha, PreparedBlockWrite write) {
    sha.put(write != null);
    if (write != null) {
      sha.put(write.x())
          .put(write.y())
          .put(write.z())
          .put(write.phase().name())
          .put(write.materialRole().name())
          .put(write.materialVariant().name());
    }
  }

  private static String requireRoot(String value, String name) {
    if (!CanonicalSha256.isSha256(value))
      throw new IllegalArgumentException("invalid " + name);
    return value;
  }

  /**
   * Accepts non-blank text of at most 512 UTF-16 units with no ISO control characters; null fails
   * with IllegalArgumentException, like any other invalid value.
   */
  private static String requireText(String value, String name) {
    if (value == null
        || value.isBlank()
        || value.length() > 512
        || value.codePoints().anyMatch(Character::isISOControl))
      throw new IllegalArgumentException("invalid " + name);
    return value;
  }

  /**
   * Requires a namespace:path id of lower-case letters, digits and _ . - (the path may also use
   * /), at most 256 characters long.
   */
  private static String requireDimension(String value) {
    if (value == null
        || value.length() > 256
        || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
      throw new IllegalArgumentException("invalid gateway mutation dimension");
    return value;
  }
}
