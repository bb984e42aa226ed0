/*
 * Decides whether a block state can be sat on and where each rider is placed. `spec` resolves a
 * `SeatSpec` in a fixed order: the mod's `LeisureSeat` blocks, a rejection of the rest of the
 * mod's namespace, bottom straight stairs, then tagged furniture with a listed or default layout.
 * `seats` turns that spec into world positions by rotating the pixel points with the block's
 * horizontal facing, and sorts them nearest first. `freeSeat` takes the first seat with no ridden
 * `SeatEntity` nearby, and `SeatEntity` rechecks `stillSittable` while a player sits. `TABLE` is
 * filled once in the static initializer and only read after that.
 */
package com.ixnovik.cities.leisure.seat;

import com.ixnovik.cities.compat.DecorStandIns;
import com.ixnovik.cities.leisure.LeisureTags;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Which blocks can be sat on, and exactly where someone lands.
 */
public final class Sittables {

    /** Default sitting height, in blocks. */
    public static final double DEFAULT_HEIGHT = 0.4D;

    private static final String OWN_NAMESPACE = "b7_cities";

    /**
     * Keyed by the id `DecorStandIns.tableId` returns for a state, and read only by `spec`.
     */
    private static final Map<String, SeatSpec> TABLE = new HashMap<>();

    static {
        // Seat layouts of decoration-mod furniture, keyed by table id.
        put("doomsday_decoration:bench",                  SeatSpec.single(10.0D, 0));
        // Example: `row(9.2, 8, 0, -8, 8, 24)` gives three points at x = -8, 8 and 24 px, so the
        // outer seats lie a block beyond each side. The seat height is 9.2/16 = 0.575 block.
        put("doomsday_decoration:parkbenches",          SeatSpec.row(9.2D, 8.0D, 0, -8.0D, 8.0D, 24.0D));
        put("doomsday_decoration:chair",                   SeatSpec.single(12.0D, 8.0D, 7.0D, 0));
        put("doomsday_decoration:sofa",                    SeatSpec.single(9.0D, 8.0D, 6.0D, 0));
        put("doomsday_decoration:sofa_2",                SeatSpec.row(9.0D, 6.0D, 0, -8.0D, 8.0D, 24.0D));
        put("doomsday_decoration:plasticchair",          SeatSpec.single(12.0D, 8.0D, 7.0D, 0));
        put("doomsday_decoration:foldingchair",           SeatSpec.single(12.0D, 8.0D, 8.0D, 2));
        put("doomsday_decoration:office_chair",         SeatSpec.single(12.0D, 8.0D, 8.0D, 0));
        put("doomsday_decoration:classroomchairs", SeatSpec.single(12.0D, 8.0D, 7.0D, 0));

        // Two rows of three: the row at z = -12.5 lies past one edge and turns two quarters, while
        // the row at z = 28.5 lies past the other edge with no turn, so the rows face each other.
        put("doomsday_decoration:picnic_bench", new SeatSpec(9.0D, List.of(
                new SeatSpec.Point(-8.0D, -12.5D, 2), new SeatSpec.Point(8.0D, -12.5D, 2),
                new SeatSpec.Point(24.0D, -12.5D, 2),
                new SeatSpec.Point(-8.0D, 28.5D, 0), new SeatSpec.Point(8.0D, 28.5D, 0),
                new SeatSpec.Point(24.0D, 28.5D, 0))));
        put("doomsday_decoration:aircraftseat",    SeatSpec.single(12.0D, 8.0D, 7.0D, 0));
        put("doomsday_decoration:subwayseats",     SeatSpec.single(8.0D, 8.0D, 6.0D, 0));
        put("doomsday_decoration:wheelchair",      SeatSpec.single(10.0D, 8.0D, 6.0D, 0));
        put("doomsday_decoration:closestool",      SeatSpec.single(11.0D, 8.0D, 7.0D, 0));

        put("zcraft_decorations:sfz_publicseats",   SeatSpec.single(11.0D, 8.0D, 7.0D, 0));
        put("zcraft_decorations:sfz_publicseats_1", SeatSpec.row(11.0D, 7.0D, 0, 7.5D, 22.5D));
        put("zcraft_decorations:folding_chair_1", SeatSpec.single(8.0D, 8.0D, 7.0D, 2));
        put("zcraft_decorations:folding_chair_2", SeatSpec.single(10.4D, 8.0D, 11.0D, 0));
        put("zcraft_decorations:sfz_dengzi",   SeatSpec.single(12.9D, 8.0D, 8.0D, 0));
        // Points may differ in z, so the seats in one layout do not have to form a straight row.
        put("zcraft_decorations:deng_zi_1",  new SeatSpec(14.0D, List.of(
                new SeatSpec.Point(-8.5D, 4.0D, 0), new SeatSpec.Point(7.5D, 8.0D, 0))));
        put("zcraft_decorations:deng_zi_2",  new SeatSpec(14.0D, List.of(
                new SeatSpec.Point(-8.5D, 4.0D, 0), new SeatSpec.Point(7.5D, 15.5D, 0),
                new SeatSpec.Point(23.5D, 7.0D, 0))));
        put("zcraft_decorations:ban_deng_1",  SeatSpec.single(10.5D, 8.0D, 7.0D, 0));
        put("zcraft_decorations:mu_deng_zi",   SeatSpec.row(5.0D, 9.0D, 0, -8.0D, 8.0D, 24.0D));
        put("zcraft_decorations:shi_deng_zi",  SeatSpec.row(7.0D, 8.0D, 0, -3.0D, 18.5D));
        // `faceRot` 3 is three clockwise quarter turns, one turn counter-clockwise of the block's
        // facing, and the points spread along z instead of x.
        put("zcraft_decorations:sfz_changshafa",  new SeatSpec(11.5D, List.of(
                new SeatSpec.Point(7.0D, -8.0D, 3), new SeatSpec.Point(7.0D, 8.0D, 3),
                new SeatSpec.Point(7.0D, 24.0D, 3))));
        put("zcraft_decorations:toilet_1",   SeatSpec.single(6.0D, 8.0D, 8.0D, 0));
        put("zcraft_decorations:sfz_yingerdengzi", SeatSpec.single(7.0D, 9.0D, 8.0D, 1));
        put("zcraft_decorations:sfz_hongsedengzi", SeatSpec.single(10.8D, 8.0D, 7.0D, 0));
    }

    private Sittables() {
    }

    private static void put(String tableId, SeatSpec spec) {
        // A repeated id replaces the earlier layout.
        TABLE.put(tableId, spec);
    }

    // --- Classification -----------------------------------------------------------

    /** True when this block state is something someone can be seated on. */
    public static boolean isSittable(BlockState state) {
        return spec(state) != null;
    }

    /** A seat: the block it belongs to, where the rider is placed and the direction they face. */
    public record Seat(BlockPos block, Vec3 position, Direction looking) {

        public float yaw() {
            // Uses Minecraft's yaw convention, for example SOUTH gives 0 and EAST gives 270.
            return this.looking.toYRot();
        }
    }

    /** All seats of a block, nearest to the given point first. */
    public static List<Seat> seats(BlockPos pos, BlockState state, Vec3 playerLooking) {
        // An unsittable state yields an empty list, not null.
        List<Seat> seats = new ArrayList<>();
        SeatSpec spec = spec(state);
        if (spec == null) {
            return seats;
        }

        // Bottom straight stairs seat one, looking opposite to the stair's facing.
        if (state.getBlock() instanceof StairBlock) {
            // Upper-half or non-straight stairs give no seat.
            if (state.getValue(StairBlock.HALF) != Half.BOTTOM
                    || state.getValue(StairBlock.SHAPE) != StairsShape.STRAIGHT) {
                return seats;
            }
            // Example: FACING NORTH makes `joining` SOUTH, so the seat sits at z = pos.z + 0.68,
            // half a block up, looking south.
            Direction joining = state.getValue(StairBlock.FACING).getOpposite();
            Vec3 stand = new Vec3(
                    pos.getX() + 0.5D + joining.getStepX() * 0.18D,
                    pos.getY() + 0.5D,
                    pos.getZ() + 0.5D + joining.getStepZ() * 0.18D);
            seats.add(new Seat(pos.immutable(), stand, joining));
            return seats;
        }

        spec = spec(state);
        if (spec == null) {
            return seats;
        }
        // Rotation follows the block's horizontal facing; NORTH, or a missing facing, leaves the
        // points unrotated.
        Direction facing = facing(state);
        int quarterTurns = quarter(facing);

        for (SeatSpec.Point point : spec.points()) {
            // Pixels become blocks after rotation. Example: facing EAST turns point (8, 7) into
            // (9, 8), an offset of 0.5625 and 0.5 blocks.
            double[] blockPx = rotate(quarterTurns, point.xPx(), point.zPx());
            Vec3 stand = new Vec3(
                    pos.getX() + blockPx[0] / 16.0D,
                    pos.getY() + spec.heightPx() / 16.0D,
                    pos.getZ() + blockPx[1] / 16.0D);

            // Turn the block's facing clockwise by the point's quarter turns.
            Direction looking = facing;
            // `& 3` keeps the turn count in 0..3 even for negative values, so -1 becomes 3.
            for (int i = 0, turns = point.faceRot() & 3; i < turns; i++) {
                looking = looking.getClockWise();
            }
            seats.add(new Seat(pos.immutable(), stand, looking));
        }

        // Nearest seat first, by horizontal distance.
        seats.sort(Comparator.comparingDouble(
                seat -> seat.position().distanceToSqr(playerLooking.x, seat.position().y, playerLooking.z)));
        return seats;
    }

    /** The nearest seat nobody is already sitting in. */
    public static Optional<Seat> freeSeat(Level level, BlockPos pos, BlockState state, Vec3 playerLooking) {
        // `seats` is already sorted nearest first, so the first free seat found is the nearest
        // free one.
        for (Seat seat : seats(pos, state, playerLooking)) {
            // Only a `SeatEntity` with a passenger within 0.3 block of the point counts as
            // occupying it, so a riderless seat does not block it.
            AABB box = new AABB(seat.position(), seat.position()).inflate(0.3D);
            boolean occupied = !level.getEntitiesOfClass(SeatEntity.class, box,
                    entity -> !entity.getPassengers().isEmpty()).isEmpty();
            if (!occupied) {
                return Optional.of(seat);
            }
        }
        return Optional.empty();
    }

    /** Whether the block at pos can still be sat on. */
    public static boolean stillSittable(Level level, BlockPos pos) {
        // Reads the current block state, so a broken or replaced block stops counting as sittable.
        return isSittable(level.getBlockState(pos));
    }

    // --- Internals ----------------------------------------------------------------

    private static SeatSpec spec(BlockState state) {
        // This mod's own seats describe themselves.
        if (state.getBlock() instanceof LeisureSeat leisureSeat) {
            // `LeisureSeat` blocks answer per state, before any namespace, stair or tag check.
            return leisureSeat.seatSpec(state);
        }

        // Other blocks from this mod's namespace are never sittable.
        if ("b7_cities".equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace())) {
            // Because of this check, the only blocks in this namespace that can be sat on are
            // `LeisureSeat` ones.
            return null;
        }

        if (state.getBlock() instanceof StairBlock) {
            // `seats` builds the stair seat by its own path, so this spec only marks the state as
            // sittable.
            return state.getValue(StairBlock.HALF) == Half.BOTTOM
                    && state.getValue(StairBlock.SHAPE) == StairsShape.STRAIGHT ? SeatSpec.single(8.0D, 2) : null;
        }

        // Tagged furniture: a listed layout, or a single centred seat.
        if (!state.is(LeisureTags.SITTABLE)) {
            // Untagged blocks can never be sat on.
            return null;
        }
        SeatSpec declared = TABLE.get(DecorStandIns.tableId(state));
        // Tagged blocks with no listed layout get one centred seat 6.4 px high, which equals
        // `DEFAULT_HEIGHT` (0.4 block).
        return declared != null ? declared : SeatSpec.single(6.4D, 0);
    }

    // --- Helpers ------------------------------------------------------------------

    static Direction facing(BlockState state) {
        // Takes the first Direction-typed property named "facing" whose value is horizontal,
        // skipping vertical values.
        for (Property<?> property : state.getProperties()) {
            if ("facing".equals(property.getName()) && property.getValueClass() == Direction.class) {
                Direction value = (Direction) state.getValue(property);
                if (value.getAxis().isHorizontal()) {
                    return value;
                }
            }
        }
        return Direction.NORTH;
    }

    private static int quarter(Direction facing) {
        // Counts clockwise quarter turns from NORTH; any other value maps to 0.
        return switch (facing) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
    }

    // Rotate a pixel position by quarter turns clockwise about the block centre.
    private static double[] rotate(int quarterTurns, double xPx, double zPx) {
        return switch (quarterTurns) {
            // Example for one turn: (8, 7) maps to (9, 8). The centre (8, 8) maps to itself in
            // every case.
            case 1 -> new double[]{16.0D - zPx, xPx};
            case 2 -> new double[]{16.0D - xPx, 16.0D - zPx};
            case 3 -> new double[]{zPx, 16.0D - xPx};
            default -> new double[]{xPx, zPx};
        };
    }
}
