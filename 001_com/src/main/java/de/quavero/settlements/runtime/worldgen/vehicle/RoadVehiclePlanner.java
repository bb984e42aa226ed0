/*
 * Picks a vehicle template and a spot on a road segment in one chunk, deterministically from the
 * stage seed, step and chunk coordinates. plan rolls one weighted template, keeps the wide,
 * axis-aligned, non-access segments listed for the chunk and orders them by hash. planOnSegment
 * then derives a facing, a side offset and a midpoint, and tries a few shifts along the road. It
 * accepts the first shift whose cells stay in the chunk and on the road, avoid restricted areas
 * and stay clear of junctions. All members are static and share no mutable state.
 */
package de.quavero.settlements.runtime.worldgen.vehicle;

import de.quavero.settlements.runtime.api.RoadPlanDescriptor;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.worldgen.landscape.PhaseThreeNoise;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Direction;

public final class RoadVehiclePlanner {
    /**
     * Salt XORed into the template roll, the candidate ordering hash and the reverse-facing hash.
     */
    private static final long VEHICLE_SALT = 0x56454849434C4534L;
    /**
     * Shifts along the road, in blocks, tried in this order; the index of the shift that succeeds
     * is stored as PlannedVehicle.retryIndex.
     */
    private static final int[] RETRY_SHIFTS = {0, 2, -2, 4};
    /**
     * Narrowest segment that can carry a vehicle, and also the floor for the junction clearance
     * radius.
     */
    private static final int MINIMUM_ROAD_WIDTH = 7;

    private RoadVehiclePlanner() {
    }

    public static Optional<PlannedVehicle> plan(
        long stageSeed,
        int step,
        int chunkX,
        int chunkZ,
        MacroZone zone,
        RoadPlanDescriptor roadPlan,
        List<VehicleTemplate> templates,
        List<RestrictedArea> restrictions
    ) {
        if (templates == null || templates.isEmpty()) {
            return Optional.empty();
        }

        // The template is rolled once per chunk, before any segment is considered, so a roll whose
        // zone or context does not match yields no vehicle even if another template would have
        // fit.
        VehicleTemplate template = selectTemplate(stageSeed, chunkX, chunkZ, templates);
        if (template == null
            || !template.zones().contains(zone)
            || !template.allowedContexts().contains(VehicleTemplate.Context.ROAD_EDGE)) {
            return Optional.empty();
        }

        List<RoadPlanDescriptor.Segment> candidates = new ArrayList<>();
        for (RoadPlanDescriptor.Segment segment : roadPlan.segments()) {
            if (segment.roadClass() != RoadPlanDescriptor.RoadClass.ACCESS
                && segment.width() >= MINIMUM_ROAD_WIDTH
                && cardinal(segment)
                && affectsChunk(segment, chunkX, chunkZ)) {
                candidates.add(segment);
            }
        }
        // Orders candidates by a hash of seed, step, segment id and chunk, so the same inputs
        // always try segments in the same order; List.sort is stable, so equal hashes keep
        // road-plan order.
        candidates.sort(Comparator.comparingLong(segment -> PhaseThreeNoise.hash(
            stageSeed ^ step,
            VEHICLE_SALT ^ segment.segmentId().hashCode(),
            chunkX,
            chunkZ
        )));

        for (RoadPlanDescriptor.Segment segment : candidates) {
            // The first segment that yields a placement wins; a null restriction list is treated
            // as empty.
            Optional<PlannedVehicle> planned = planOnSegment(
                stageSeed,
                step,
                chunkX,
                chunkZ,
                roadPlan,
                segment,
                template,
                restrictions == null ? List.of() : restrictions
            );
            if (planned.isPresent()) {
                return planned;
            }
        }
        return Optional.empty();
    }

    private static Optional<PlannedVehicle> planOnSegment(
        long stageSeed,
        int step,
        int chunkX,
        int chunkZ,
        RoadPlanDescriptor roadPlan,
        RoadPlanDescriptor.Segment segment,
        VehicleTemplate template,
        List<RestrictedArea> restrictions
    ) {
        Direction alongRoad = direction(segment);
        if (alongRoad == null) {
            return Optional.empty();
        }

        // The lowest hash bit decides whether the vehicle faces along the segment's start-to-end
        // direction or against it.
        boolean reverse = (PhaseThreeNoise.hash(
            stageSeed,
            VEHICLE_SALT ^ step ^ segment.segmentId().hashCode(),
            chunkX,
            chunkZ
        ) & 1L) != 0L;
        Direction frontFacing = reverse ? alongRoad.getOpposite() : alongRoad;

        Direction lateral = frontFacing.getClockWise();
        // The side of the road comes from a separate hash with its own constant and swapped chunk
        // coordinates, and it ignores step, so it does not follow the reverse decision.
        int lateralSign = (PhaseThreeNoise.hash(
            stageSeed,
            0x564548490F0D0B71L ^ segment.segmentId().hashCode(),
            chunkZ,
            chunkX
        ) & 1L) == 0L ? -1 : 1;
        // Parked templates sit off the centreline by max(1, width / 2 - 2): width 7 gives 1 and
        // width 11 gives 3. Other templates stay centred.
        int lateralOffset = template.parked() ? Math.max(1, segment.width() / 2 - 2) : 0;
        // lateral is perpendicular to the road, so only the cross-road component is non-zero, and
        // only that component is used below.
        int lateralX = lateral.getStepX() * lateralOffset * lateralSign;
        int lateralZ = lateral.getStepZ() * lateralOffset * lateralSign;

        // multiplyExact throws rather than wrapping for extreme chunk coordinates.
        int chunkMinX = Math.multiplyExact(chunkX, 16);
        int chunkMinZ = Math.multiplyExact(chunkZ, 16);
        int chunkMaxX = chunkMinX + 15;
        int chunkMaxZ = chunkMinZ + 15;
        int baseX;
        int baseZ;
        // Clamps the segment's span to the chunk on the road axis and takes the midpoint. For a
        // segment from x 10 to 40 in chunk 1 (x 16 to 31), the bounds are 16 and 31 and baseX is
        // 23. The cross-road coordinate is the segment's line plus the side offset.
        if (alongRoad.getAxis() == Direction.Axis.X) {
            int lower = Math.max(Math.min(segment.worldStart().x(), segment.worldEnd().x()), chunkMinX);
            int upper = Math.min(Math.max(segment.worldStart().x(), segment.worldEnd().x()), chunkMaxX);
            // The segment's affected-chunk list named this chunk, but its span on the road axis
            // does not reach it.
            if (lower > upper) {
                return Optional.empty();
            }
            baseX = lower + (upper - lower) / 2;
            baseZ = segment.worldStart().z() + lateralZ;
        } else {
            int lower = Math.max(Math.min(segment.worldStart().z(), segment.worldEnd().z()), chunkMinZ);
            int upper = Math.min(Math.max(segment.worldStart().z(), segment.worldEnd().z()), chunkMaxZ);
            if (lower > upper) {
                return Optional.empty();
            }
            baseX = segment.worldStart().x() + lateralX;
            baseZ = lower + (upper - lower) / 2;
        }

        // At most four attempts, and none when the template allows zero or fewer retries.
        int retryLimit = Math.min(template.maxPlacementRetries(), RETRY_SHIFTS.length);
        for (int retry = 0; retry < retryLimit; retry++) {
            int shift = RETRY_SHIFTS[retry];
            // The shift follows alongRoad rather than frontFacing, so the reverse decision does
            // not change which cells are tried.
            int originX = baseX + alongRoad.getStepX() * shift;
            int originZ = baseZ + alongRoad.getStepZ() * shift;
            // Height is taken from the segment start, and PlannedVehicle requires rear to share
            // it.
            Cell front = new Cell(originX, segment.worldStart().y(), originZ);
            // The rear cell is placed in the front cell's facing frame, the same way
            // PlannedVehicle later re-derives it.
            Cell rear = offset(front, frontFacing, template.rearForwardOffset(), template.rearRightOffset());
            if (!sameChunk(front, chunkX, chunkZ) || !sameChunk(rear, chunkX, chunkZ)) {
                continue;
            }
            if (!envelopeFits(front, frontFacing, template, chunkX, chunkZ, segment,
                roadPlan, restrictions, template.clearanceBlocks())) {
                continue;
            }
            // The recorded residual lane is width minus 3; for example, width 7 gives 4.
            int lane = segment.width() - 3;
            if (lane < 3) {
                continue;
            }
            // The cells are rebuilt in the same forward-major order that envelopeFits walked.
            List<Cell> envelope = envelope(front, frontFacing, template);
            return Optional.of(new PlannedVehicle(
                template,
                segment.segmentId(),
                frontFacing,
                front,
                rear,
                List.copyOf(envelope),
                lane,
                retry
            ));
        }
        return Optional.empty();
    }

    /**
     * The roll is compared against running sums of weights: with weights 3 and 1, a roll below 3
     * picks the first template and a roll of 3 picks the second. This roll uses the seed without
     * step. A total of zero or less returns null, and a roll past every sum falls back to the last
     * template.
     */
    private static VehicleTemplate selectTemplate(long seed, int chunkX, int chunkZ,
                                                  List<VehicleTemplate> templates) {
        int totalWeight = 0;
        for (VehicleTemplate template : templates)
            totalWeight += template.weight();
        if (totalWeight <= 0)
            return null;
        int roll = PhaseThreeNoise.bounded(seed, VEHICLE_SALT, chunkX, chunkZ, totalWeight);
        int running = 0;
        for (VehicleTemplate template : templates) {
            running += template.weight();
            if (roll < running)
                return template;
        }
        return templates.getLast();
    }

    /**
     * Moves forward along facing and right along its clockwise turn. Facing NORTH (z decreasing)
     * turns to EAST, so forward 2 and right 1 from (0, y, 0) gives (1, y, -2).
     */
    public static Cell offset(Cell origin, Direction facing, int forward, int right) {
        Direction lateral = facing.getClockWise();
        return new Cell(
            origin.x + facing.getStepX() * forward + lateral.getStepX() * right,
            origin.y,
            origin.z + facing.getStepZ() * forward + lateral.getStepZ() * right
        );
    }

    /**
     * Lists every cell of the template's forward-by-right rectangle, both ranges inclusive,
     * expressed relative to front and facing.
     */
    static List<Cell> envelope(Cell front, Direction facing, VehicleTemplate template) {
        List<Cell> cells = new ArrayList<>(template.envelopeCellCount());
        for (int forward = template.minimumEnvelopeForward();
             forward <= template.maximumEnvelopeForward(); forward++) {
            for (int right = template.minimumEnvelopeRight();
                 right <= template.maximumEnvelopeRight(); right++) {
                cells.add(offset(front, facing, forward, right));
            }
        }
        return cells;
    }

    /**
     * Walks the same rectangle as envelope. Each cell must be in the chunk and inside the
     * segment's road strip, outside every restricted area, and outside the radius of every
     * junction node. The first failure ends the walk.
     */
    private static boolean envelopeFits(
        Cell front,
        Direction facing,
        VehicleTemplate template,
        int chunkX,
        int chunkZ,
        RoadPlanDescriptor.Segment segment,
        RoadPlanDescriptor roadPlan,
        List<RestrictedArea> restrictions,
        int clearance
    ) {
        Direction lateral = facing.getClockWise();
        for (int forward = template.minimumEnvelopeForward();
             forward <= template.maximumEnvelopeForward(); forward++) {
            for (int right = template.minimumEnvelopeRight();
                 right <= template.maximumEnvelopeRight(); right++) {
                int x = front.x + facing.getStepX() * forward + lateral.getStepX() * right;
                int z = front.z + facing.getStepZ() * forward + lateral.getStepZ() * right;
                if (!sameChunk(x, z, chunkX, chunkZ)
                    || !insideRoad(segment, x, z)
                    || intersectsRestriction(x, z, restrictions)
                    || intersectsJunction(x, z, roadPlan, clearance)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean intersectsRestriction(int x, int z, List<RestrictedArea> restrictions) {
        for (RestrictedArea r : restrictions)
            if (r.contains(x, z))
                return true;
        return false;
    }

    private static boolean intersectsJunction(
        int x,
        int z,
        RoadPlanDescriptor roadPlan,
        int clearance
    ) {
        // The radius is at least 7 blocks, or clearance + 4 if that is larger; clearance 5 gives
        // 9. It is squared so it can be compared with squared distances.
        int requested = Math.max(MINIMUM_ROAD_WIDTH, clearance + 4);
        long radius = (long) requested * requested;
        for (RoadPlanDescriptor.Segment segment : roadPlan.segments()) {
            // && binds tighter than ||, so each endpoint is tested against its own distance and
            // junction check.
            if (squared(x, z, segment.worldStart().x(), segment.worldStart().z()) <= radius
                && semanticJunction(roadPlan, segment.worldStart())
                || squared(x, z, segment.worldEnd().x(), segment.worldEnd().z()) <= radius
                && semanticJunction(roadPlan, segment.worldEnd())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A node counts as a junction when three or more non-access segments pass through it, or when
     * both a constant-z and a constant-x segment do, as at a corner.
     */
    private static boolean semanticJunction(RoadPlanDescriptor roadPlan, WorldPoint node) {
        int degree = 0;
        boolean horizontal = false;
        boolean vertical = false;
        for (RoadPlanDescriptor.Segment segment : roadPlan.segments()) {
            if (segment.roadClass() == RoadPlanDescriptor.RoadClass.ACCESS
                || !containsCenterlinePoint(segment, node)) continue;
            degree++;
            horizontal |= segment.worldStart().z() == segment.worldEnd().z();
            vertical |= segment.worldStart().x() == segment.worldEnd().x();
        }
        return degree >= 3 || horizontal && vertical;
    }

    private static boolean sameHorizontalPoint(WorldPoint left, WorldPoint right) {
        return left.x() == right.x() && left.z() == right.z();
    }

    /**
     * Endpoints match on x and z only, ignoring height. Interior points count only strictly
     * between the ends of an axis-aligned segment, and a diagonal segment matches only at its
     * ends.
     */
    private static boolean containsCenterlinePoint(
        RoadPlanDescriptor.Segment segment,
        WorldPoint point
    ) {
        if (sameHorizontalPoint(segment.worldStart(), point)
            || sameHorizontalPoint(segment.worldEnd(), point)) {
            return true;
        }
        if (segment.worldStart().x() == segment.worldEnd().x()) {
            return point.x() == segment.worldStart().x()
                && point.z() > Math.min(segment.worldStart().z(), segment.worldEnd().z())
                && point.z() < Math.max(segment.worldStart().z(), segment.worldEnd().z());
        }
        if (segment.worldStart().z() == segment.worldEnd().z()) {
            return point.z() == segment.worldStart().z()
                && point.x() > Math.min(segment.worldStart().x(), segment.worldEnd().x())
                && point.x() < Math.max(segment.worldStart().x(), segment.worldEnd().x());
        }
        return false;
    }

    /**
     * Widening to long keeps differences and squares of far-apart int coordinates from
     * overflowing.
     */
    private static long squared(int ax, int az, int bx, int bz) {
        long dx = (long) ax - bx;
        long dz = (long) az - bz;
        return dx * dx + dz * dz;
    }

    /**
     * With halfWidth = (width - 1) / 2, width 7 allows a cross-road distance of 3 and width 8
     * allows 3.5, which for whole blocks still means 3. Along the road, the strip ends exactly at
     * the segment's endpoints. Any segment that does not have constant x is treated as having
     * constant z.
     */
    private static boolean insideRoad(RoadPlanDescriptor.Segment segment, int x, int z) {
        int minX = Math.min(segment.worldStart().x(), segment.worldEnd().x());
        int maxX = Math.max(segment.worldStart().x(), segment.worldEnd().x());
        int minZ = Math.min(segment.worldStart().z(), segment.worldEnd().z());
        int maxZ = Math.max(segment.worldStart().z(), segment.worldEnd().z());
        double halfWidth = (segment.width() - 1) / 2.0D;
        if (segment.worldStart().x() == segment.worldEnd().x()) {
            return z >= minZ && z <= maxZ
                && Math.abs(x - segment.worldStart().x()) <= halfWidth;
        }
        return x >= minX && x <= maxX
            && Math.abs(z - segment.worldStart().z()) <= halfWidth;
    }

    /**
     * True when exactly one of x or z stays constant, so diagonal and zero-length segments are
     * rejected.
     */
    private static boolean cardinal(RoadPlanDescriptor.Segment segment) {
        return (segment.worldStart().x() == segment.worldEnd().x())
            ^ (segment.worldStart().z() == segment.worldEnd().z());
    }

    /**
     * Uses Minecraft's axes, where EAST is +x and SOUTH is +z. Returns null when the segment is
     * not axis-aligned.
     */
    private static Direction direction(RoadPlanDescriptor.Segment segment) {
        int dx = Integer.compare(segment.worldEnd().x(), segment.worldStart().x());
        int dz = Integer.compare(segment.worldEnd().z(), segment.worldStart().z());
        if (dx != 0 && dz == 0)
            return dx > 0 ? Direction.EAST : Direction.WEST;
        if (dz != 0 && dx == 0)
            return dz > 0 ? Direction.SOUTH : Direction.NORTH;
        return null;
    }

    private static boolean sameChunk(Cell cell, int chunkX, int chunkZ) {
        return sameChunk(cell.x, cell.z, chunkX, chunkZ);
    }

    /**
     * floorDiv keeps negative coordinates in the right chunk: x = -1 maps to chunk -1, not chunk
     * 0.
     */
    private static boolean sameChunk(int x, int z, int chunkX, int chunkZ) {
        return Math.floorDiv(x, 16) == chunkX && Math.floorDiv(z, 16) == chunkZ;
    }

    private static boolean affectsChunk(RoadPlanDescriptor.Segment segment, int chunkX, int chunkZ) {
        for (RoadPlanDescriptor.AffectedChunk chunk : segment.affectedChunks()) {
            if (chunk.chunkX() == chunkX && chunk.chunkZ() == chunkZ)
                return true;
        }
        return false;
    }

    public record Cell(int x, int y, int z) {
    }

    public enum Restriction {
        SIDEWALK,
        INTERSECTION,
        BUILDING,
        TRADER,
        RALLY_POINT,
        ACCESS,
        OTHER_VEHICLE,
        DECOR,
        BRIDGE
    }

    /**
     * Bounds are inclusive on both ends, and an inverted box is rejected at construction. contains
     * ignores the reason.
     */
    public record RestrictedArea(int minX, int minZ, int maxX, int maxZ, Restriction reason) {
        public RestrictedArea {
            if (minX > maxX || minZ > maxZ) {
                throw new IllegalArgumentException("invalid restriction");
            }
        }

        public boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }
    }

    public record PlannedVehicle(
        VehicleTemplate template,
        String roadSegmentId,
        Direction frontFacing,
        Cell front,
        Cell rear,
        List<Cell> envelope,
        int residualLaneBlocks,
        int retryIndex
    ) {
        /**
         * List.copyOf rejects null cells. The two checks require rear to match front's height and
         * to equal the template's rear offset from front, which planOnSegment builds the same way.
         */
        public PlannedVehicle {
            envelope = List.copyOf(envelope);
            if (front.y != rear.y) {
                throw new IllegalArgumentException("vehicle parts differ in height");
            }
            if (!offset(front, frontFacing,
                    template.rearForwardOffset(), template.rearRightOffset()).equals(rear)) {
                throw new IllegalArgumentException("wrong vehicle partner offset");
            }
        }
    }
}
