package com.ixnovik.roadnetwork.corridor;

import com.ixnovik.roadnetwork.roadsign.RoadSignContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;

import net.minecraft.core.Direction;

/**
 * Layout of the road works site at the end of a corridor, built in the
 * frame of the corridor's last direction (along/across unit vectors at
 * the last sample).
 *
 * Parts:
 *  1) on the road before the end: cone row, barrier line with buckets,
 *     the sign, blood and a knapsack.
 *  2) the excavated bed past the end, with random depth per column.
 *  3) site scatter: fences, floodlight, generator, toolbox, the loot
 *     barrel, pallets with cement bags, forklift, pipes, oil drums,
 *     sandbags and an ammunition box.
 *  4) remains, body bags and blood.
 */
public final class RoadWorksSite {

    private RoadWorksSite() {
    }

    public static final double RADIUS = 30.0;
    public static final String DOOMSDAY = "doomsday_decoration:";
    /** Loot table of the supply barrel. */
    public static final String LOOT_TABLE = "b7_roads:chests/road_works";

    /** where a prop stands: on the road or on terrain */
    public enum Ground {
        ROAD, TERRAIN;
    }

    /** quarter turns relative to the corridor direction */
    public enum Turn {
        ALONG, AGAINST, RIGHT, LEFT
    }

    public record Prop(int x, int z, int lift, String block, String fallback,
                       Direction facing, Ground ground, String loot,
                       String[] text, int rotation) {
    }

    public record Site(String corridorId, double endX, double endZ, double endY,
                       List<int[]> bed, List<Prop> props) {
    }

    /** Lays out the site at the end of the corridor; seed and corridor id pick the variations. */
    public static Site layout(CorridorNetwork.Corridor corridor, long seed) {
        List<CorridorNetwork.Sample> samples = corridor.samples();
        int lastIndex = samples.size() - 1;
        CorridorNetwork.Sample end = samples.get(lastIndex);
        // The direction is measured from three samples back. With fewer than four samples the
        // first sample is used. A single sample or coincident points give length near 0, and the
        // frame then points along +x.
        CorridorNetwork.Sample before = samples.get(Math.max(0, lastIndex - 3));
        double dx = end.x() - before.x();
        double dz = end.z() - before.z();
        double length = Math.hypot(dx, dz);
        double tx = length < 1e-6 ? 1.0 : dx / length;
        double tz = length < 1e-6 ? 0.0 : dz / length;
        Frame frame = new Frame(end.x(), end.z(), tx, tz);
        // The same seed and corridor id always give the same layout. Mixing in the id hash makes
        // corridors under one seed differ.
        Random random = new Random(seed * -7046029254386353131L ^ corridor.id().hashCode());

        List<Prop> props = new ArrayList<>();
        List<int[]> bed = new ArrayList<>();

        // 1. On the road before the end.
        String[] stockCone = {"trafficcone", "trafficcone", "trafficcone_3", "trafficcone"};
        // Cones sit at along -28, -23, -18, -13 and -8. One of the five is swapped for
        // trafficcone_2.
        int gateline = random.nextInt(5);
        for (int i = 0; i < 5; i++) {
            // stockCone has four entries, so i = 4 wraps to index 0.
            props.add(frame.prop(-28 + i * 5, 0, 0,
                    DOOMSDAY + (i == gateline ? "trafficcone_2" : stockCone[i % stockCone.length]),
                    "", Turn.ALONG, Ground.ROAD));
        }
        // floorMod keeps negative offsets correct. Even sides get _1 and odd sides _3, so side -5
        // gives 1 and uses _3.
        for (int side = -5; side <= 5; side++) {
            props.add(frame.prop(-3, side, 0,
                    DOOMSDAY + (Math.floorMod(side, 2) == 0 ? "isolationbarrier_1" : "isolationbarrier_3"),
                    "minecraft:iron_bars", Turn.ALONG, Ground.ROAD));
        }
        props.add(frame.prop(-3, -6, 0, DOOMSDAY + "anticollisionbucket", "minecraft:orange_concrete", Turn.ALONG, Ground.ROAD));
        props.add(frame.prop(-3, 6, 0, DOOMSDAY + "anticollisionbucket", "minecraft:orange_concrete", Turn.ALONG, Ground.ROAD));
        props.add(frame.sign(-6, 2, MESSAGE));
        props.add(frame.prop(-7, -2, 0, DOOMSDAY + "blood", "", Turn.ALONG, Ground.ROAD));
        props.add(frame.prop(-8, -4, 0, DOOMSDAY + "knapsack", "", Turn.RIGHT, Ground.ROAD));

        // 2. The excavated bed, depth 0 or 1 per column.
        for (int along = 1; along <= 18; along++) {
            for (int across = -6; across <= 6; across++) {
                int[] world = frame.column(along, across);
                int depth = random.nextInt(10) < 7 ? 0 : 1;
                bed.add(new int[]{world[0], world[1], depth});
            }
        }

        // 3. Site scatter.
        for (int fenzX : new int[]{21, 26}) {
            for (int z : new int[]{-8, 8}) {
                props.add(frame.prop(fenzX, z, 0, "minecraft:oak_fence", "", Turn.ALONG, Ground.TERRAIN));
            }
        }
        props.add(frame.prop(2, -6, 0, DOOMSDAY + "floodlight_3", "minecraft:lantern", Turn.AGAINST, Ground.TERRAIN));
        props.add(frame.prop(2, 6, 0, DOOMSDAY + "trailergenerator", "minecraft:blast_furnace", Turn.AGAINST, Ground.TERRAIN));
        props.add(frame.prop(4, -2, 0, DOOMSDAY + "toolbox", "", Turn.RIGHT, Ground.TERRAIN));
        // Supply barrel holding the road works loot table.
        Prop barrelSpec = frame.prop(3, -4, 0, "minecraft:barrel", "", Turn.ALONG, Ground.TERRAIN);
        // Rebuilt from the frame position with facing UP and the loot table set; the frame's
        // turned facing is dropped.
        props.add(new Prop(barrelSpec.x(), barrelSpec.z(), 0, barrelSpec.block(), "", Direction.UP,
                Ground.TERRAIN, LOOT_TABLE, null, 0));
        // Pallets with cement bags on top, forklift, steel pipes and oil drums.
        for (int along : new int[]{6, 9}) {
            props.add(frame.prop(along, -5, 0, DOOMSDAY + "woodenpallets", "minecraft:oak_planks", Turn.ALONG, Ground.TERRAIN));
            // Lift 1 puts the bags one block above the pallet in the same column.
            props.add(frame.prop(along, -5, 1, "b7_roads:construction_cement_bags", "", Turn.values()[random.nextInt(4)], Ground.TERRAIN));
        }
        props.add(frame.prop(7, 4, 0, DOOMSDAY + "forklifttruck", "", Turn.AGAINST, Ground.TERRAIN));
        for (int side = -6; side <= -4; side++) {
            props.add(frame.prop(12, side, 0, DOOMSDAY + "steelpipe", "", Turn.ALONG, Ground.TERRAIN));
        }
        props.add(frame.prop(15, 7, 0, DOOMSDAY + "oildrum", "minecraft:cauldron", Turn.ALONG, Ground.TERRAIN));
        props.add(frame.prop(16, 7, 0, DOOMSDAY + "oildrum", "minecraft:cauldron", Turn.RIGHT, Ground.TERRAIN));
        // Sandbag line across the far end.
        for (int side = -6; side <= 6; side += 2) {
            props.add(frame.prop(17, side, 0, DOOMSDAY + (side == 0 ? "sandbag_3" : "sandbag"),
                    "minecraft:sandstone_slab", Turn.ALONG, Ground.TERRAIN));
        }
        props.add(frame.prop(17, -8, 0, DOOMSDAY + "sandbag_2", "minecraft:sandstone_slab", Turn.ALONG, Ground.TERRAIN));
        props.add(frame.prop(17, 8, 0, DOOMSDAY + "sandbag_2", "minecraft:sandstone_slab", Turn.ALONG, Ground.TERRAIN));
        props.add(frame.prop(15, -2, 0, DOOMSDAY + "ammunitionbox", "", Turn.RIGHT, Ground.TERRAIN));
        // 4. Remains, body bags and blood.
        props.add(frame.prop(10, 0, 0, DOOMSDAY + "remains_2", "", Turn.values()[random.nextInt(4)], Ground.TERRAIN));
        props.add(frame.prop(13, 3, 0, DOOMSDAY + "bodybag", "", Turn.ALONG, Ground.TERRAIN));
        props.add(frame.prop(13, 5, 0, DOOMSDAY + "bodybag", "", Turn.ALONG, Ground.TERRAIN));
        for (int[] spot : new int[][]{{6, 1}, {11, 2}, {13, -1}, {16, 0}, {19, 0}, {21, -2}}) {
            props.add(frame.prop(spot[0], spot[1], 0, DOOMSDAY + "blood", "", Turn.values()[random.nextInt(4)], Ground.TERRAIN));
        }
        props.add(frame.prop(20, 1, 0, DOOMSDAY + "remains_3", "", Turn.values()[random.nextInt(4)], Ground.TERRAIN));
        props.add(frame.prop(22, -4, 0, DOOMSDAY + "remains_5", "", Turn.values()[random.nextInt(4)], Ground.TERRAIN));

        return new Site(corridor.id(), end.x(), end.z(), end.halfY() / 2.0, List.copyOf(bed), List.copyOf(props));
    }

    /** One stand level per prop column, taken from the first prop in that column. */
    public static Map<Long, Integer> standLevels(List<Prop> props, Function<Prop, Integer> foregroundWorldLevel) {
        Map<Long, Integer> stands = new HashMap<>();
        for (Prop prop : props) {
            long key = column(prop.x(), prop.z());
            if (!stands.containsKey(key)) {
                stands.put(key, foregroundWorldLevel.apply(prop));
            }
        }
        return stands;
    }

    public static long column(int wx, int wz) {
        // x goes in the high 32 bits and z in the low 32 bits. The mask stops a negative z from
        // setting the high bits, so column(1, -1) is 0x00000001FFFFFFFF.
        return (long) wx << 32 | (long) wz & 0xFFFFFFFFL;
    }

    private record Frame(double x, double z, double tx, double tz) {

        /**
         * The across axis is (-tz, tx). Facing east, positive across is south, and column(2, 3)
         * from (100, 50) is (102, 53). Rounding comes last, so on diagonal corridors two offsets
         * can map to one column.
         */
        int[] column(double along, double across) {
            return new int[]{
                    (int) Math.round(x + tx * along + (-tz) * across),
                    (int) Math.round(z + tz * along + tx * across)
            };
        }

        /** horizontal direction closest to the corridor direction */
        Direction along() {
            // Ties between |tx| and |tz| go to east or west.
            return Math.abs(tx) >= Math.abs(tz)
                    ? (tx > 0 ? Direction.EAST : Direction.WEST)
                    : (tz > 0 ? Direction.SOUTH : Direction.NORTH);
        }

        Direction turned(Turn turn) {
            Direction base = along();
            return switch (turn) {
                case ALONG -> base;
                case AGAINST -> base.getOpposite();
                case RIGHT -> base.getClockWise();
                case LEFT -> base.getCounterClockWise();
            };
        }

        Prop prop(int along, int across, int lift, String block, String fallback, Turn turn, Ground ground) {
            int[] world = column(along, across);
            return new Prop(world[0], world[1], lift, block, fallback, turned(turn), ground, "", null, 0);
        }

        /** Sign on the road facing against the corridor direction; rotation
         * is the 16-step sign rotation derived from the direction. */
        Prop sign(int along, int across, String[] text) {
            int[] world = column(along, across);
            // Examples: east (1, 0) gives 90 degrees and rotation 4. South (0, 1) gives 180
            // degrees and rotation 8. West gives -90 degrees, -4, which floorMod turns into 12.
            int rotation = Math.floorMod((int) Math.round(Math.toDegrees(Math.atan2(tx, -tz)) / 22.5), 16);
            return new Prop(world[0], world[1], 0, "minecraft:spruce_sign", "",
                    along().getOpposite(), Ground.ROAD, "", text, rotation);
        }
    }

    /** sign text as German/English pairs */
    static final String[] MESSAGE = {
            RoadSignContent.pair("NICHT WEITER!", "TURN BACK!"),
            RoadSignContent.pair("Sie kamen", "They came"),
            RoadSignContent.pair("in der Nacht.", "in the night."),
            RoadSignContent.pair("- Kolonne 3", "- Crew 3"),
    };
}
