package com.ixnovik.cities.city.terrain.v4;

import com.ixnovik.cities.city.v5.V5Grid;
import com.ixnovik.cities.city.v5.V5TownPlan;
import com.ixnovik.cities.city.v6.V6Character;
import com.ixnovik.cities.city.v6.V6Shape;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Terrain geometry of a V6 town capital: the V6 capital outline of the role, placed with its
 * anchor on the capital centre. The outline is the core, a band of {@link #TRANSITION_BLOCKS}
 * around it the transition, and a 13-block approach runs {@link #GATEWAY_REACH_BLOCKS} outward
 * from each of the four outline gates. Offsets are relative to the capital centre.
 */
public final class CapitalTerrainGeometryV6 {
    /** Tiles of the V6 capital outline stay within this many blocks of the centre. */
    static final int OUTLINE_SIDE_BLOCKS = 620;
    static final int TRANSITION_BLOCKS = 48;
    static final int GATEWAY_REACH_BLOCKS = 64;
    private static final int GATEWAY_HALF_WIDTH = 6;
    private static final Map<Key, CapitalTerrainGeometryV6> CACHE = new ConcurrentHashMap<>();

    /** An outline gate; {@code dx}/{@code dz} is the gate cell on the outline edge. */
    public record Gate(MandatoryCapitalRegionsV4.Direction direction, int dx, int dz) {
        /** Steps outward from the gate line, or -1 when the offset is not in this gate's approach band. */
        int outwardSteps(int x, int z) {
            int along;
            int across;
            switch (direction) {
                case EAST -> { along = x - dx; across = z - dz; }
                case WEST -> { along = dx - x; across = z - dz; }
                case SOUTH -> { along = z - dz; across = x - dx; }
                default -> { along = dz - z; across = x - dx; }
            }
            return along >= 0 && along <= GATEWAY_REACH_BLOCKS && Math.abs(across) <= GATEWAY_HALF_WIDTH
                    ? along : -1;
        }
    }

    private record Key(long seed, MandatoryCapitalRegionsV4.BiomeRole role) {
    }

    private final V6Shape.Shape shape;
    private final List<Gate> gates;
    private final int radius;
    private final int diameter;
    /** Distance to the outline over the plan square, 0 on outline ground. */
    private final float[] outlineDistance;

    private CapitalTerrainGeometryV6(V6Shape.Shape shape) {
        this.shape = shape;
        this.radius = CapitalTerrainProfileV4.V6_TOWN.planRadiusBlocks();
        this.diameter = 2 * radius + 1;
        boolean[] ground = new boolean[diameter * diameter];
        for (int z = 0; z < shape.height(); z++) {
            for (int x = 0; x < shape.width(); x++) {
                if (shape.in(x, z)) {
                    int px = x - shape.anchorX() + radius;
                    int pz = z - shape.anchorZ() + radius;
                    if (px >= 0 && pz >= 0 && px < diameter && pz < diameter) {
                        ground[px + pz * diameter] = true;
                    }
                }
            }
        }
        double[] distance = V5Grid.distanceTo(ground, diameter, diameter);
        this.outlineDistance = new float[distance.length];
        for (int i = 0; i < distance.length; i++) {
            outlineDistance[i] = (float) distance[i];
        }
        List<Gate> list = new ArrayList<>(4);
        for (V5TownPlan.Side side : V5TownPlan.Side.values()) {
            V6Shape.Gate gate = shape.gates().get(side);
            list.add(new Gate(direction(side), gate.x() - shape.anchorX(), gate.z() - shape.anchorZ()));
        }
        this.gates = List.copyOf(list);
    }

    public static CapitalTerrainGeometryV6 of(long worldSeed, MandatoryCapitalRegionsV4.BiomeRole role) {
        Objects.requireNonNull(role, "biome role");
        Key key = new Key(worldSeed, role);
        CapitalTerrainGeometryV6 cached = CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        long seed = worldSeed ^ (0x9E3779B97F4A7C15L * (role.ordinal() + 1));
        CapitalTerrainGeometryV6 created = new CapitalTerrainGeometryV6(V6Shape.capital(seed,
                V6Character.ofRole(role.name()), OUTLINE_SIDE_BLOCKS,
                role == MandatoryCapitalRegionsV4.BiomeRole.PINE_FOREST));
        if (CACHE.size() >= 16) {
            CACHE.clear();
        }
        CACHE.put(key, created);
        return created;
    }

    public static CapitalTerrainGeometryV6 ofCapitalId(long worldSeed, String capitalId) {
        return of(worldSeed, roleOf(capitalId));
    }

    /** Inverse of the stable id "capital-" + serialized role name with '_' as '-'. */
    public static MandatoryCapitalRegionsV4.BiomeRole roleOf(String capitalId) {
        Objects.requireNonNull(capitalId, "capital ID");
        for (MandatoryCapitalRegionsV4.BiomeRole role : MandatoryCapitalRegionsV4.BiomeRole.values()) {
            if (capitalId.equals("capital-" + role.serializedName().replace('_', '-'))) {
                return role;
            }
        }
        throw new CapitalTerrainPlanFormatException("Unknown V6 capital ID: " + capitalId);
    }

    /**
     * Gateways of the layout frame: four 13-block arms on the centre axes from the profile's inner
     * start to its outer reach. Their inner parts lie in the solid square kept around the anchor.
     */
    public static List<MandatoryCapitalRegionsV4.GatewayRequirement> layoutGateways(
            CapitalTerrainProfileV4 profile, int centerX, int centerZ, int groundY) {
        int inner = profile.gatewayInnerStartBlocks();
        int outer = profile.gatewayOuterReachBlocks();
        int half = GATEWAY_HALF_WIDTH;
        return List.of(
                requirement(MandatoryCapitalRegionsV4.Direction.NORTH,
                        centerX - half, centerZ - outer, centerX + half, centerZ - inner, groundY),
                requirement(MandatoryCapitalRegionsV4.Direction.EAST,
                        centerX + inner, centerZ - half, centerX + outer, centerZ + half, groundY),
                requirement(MandatoryCapitalRegionsV4.Direction.SOUTH,
                        centerX - half, centerZ + inner, centerX + half, centerZ + outer, groundY),
                requirement(MandatoryCapitalRegionsV4.Direction.WEST,
                        centerX - outer, centerZ - half, centerX - inner, centerZ + half, groundY));
    }

    /** The four outline gateways: from each gate line outward, 13 blocks wide. */
    public List<MandatoryCapitalRegionsV4.GatewayRequirement> gatewayRequirements(
            int centerX, int centerZ, int groundY) {
        List<MandatoryCapitalRegionsV4.GatewayRequirement> result = new ArrayList<>(4);
        int half = GATEWAY_HALF_WIDTH;
        int reach = GATEWAY_REACH_BLOCKS;
        for (Gate gate : gates) {
            int x = centerX + gate.dx();
            int z = centerZ + gate.dz();
            result.add(switch (gate.direction()) {
                case EAST -> requirement(gate.direction(), x, z - half, x + reach, z + half, groundY);
                case WEST -> requirement(gate.direction(), x - reach, z - half, x, z + half, groundY);
                case SOUTH -> requirement(gate.direction(), x - half, z, x + half, z + reach, groundY);
                case NORTH -> requirement(gate.direction(), x - half, z - reach, x + half, z, groundY);
            });
        }
        return List.copyOf(result);
    }

    /** Capital height at the gate line, easing back to the natural ground at the approach's end. */
    public static int gatewayTargetY(Gate gate, int dx, int dz, int baseY, int groundY) {
        int steps = Math.max(0, gate.outwardSteps(dx, dz));
        double u = Math.min(1.0, (double) steps / GATEWAY_REACH_BLOCKS);
        double smoothed = u * u * u * (u * (u * 6.0 - 15.0) + 10.0);
        return (int) Math.round(groundY + smoothed * (baseY - groundY));
    }

    public static int gatewayBit(MandatoryCapitalRegionsV4.Direction direction) {
        return switch (direction) {
            case EAST -> CapitalTerrainPlanV4.Reservation.EAST_GATEWAY.bit();
            case SOUTH -> CapitalTerrainPlanV4.Reservation.SOUTH_GATEWAY.bit();
            case WEST -> CapitalTerrainPlanV4.Reservation.WEST_GATEWAY.bit();
            case NORTH -> CapitalTerrainPlanV4.Reservation.NORTH_GATEWAY.bit();
        };
    }

    public CapitalTerrainPlanV4.Zone zoneAt(int dx, int dz) {
        double distance = distanceAt(dx, dz);
        if (distance == 0) {
            return CapitalTerrainPlanV4.Zone.CORE;
        }
        return distance <= TRANSITION_BLOCKS ? CapitalTerrainPlanV4.Zone.TRANSITION : CapitalTerrainPlanV4.Zone.OUTSIDE;
    }

    /** The gate whose approach band holds the offset, or null. */
    public Gate gatewayAt(int dx, int dz) {
        for (Gate gate : gates) {
            if (gate.outwardSteps(dx, dz) >= 0) {
                return gate;
            }
        }
        return null;
    }

    /** 1 on the outline, easing to 0 at the transition's outer edge. */
    public double quinticCoreWeightAt(int dx, int dz) {
        double distance = distanceAt(dx, dz);
        if (distance == 0) {
            return 1.0;
        }
        if (distance > TRANSITION_BLOCKS) {
            return 0.0;
        }
        double u = distance / TRANSITION_BLOCKS;
        return 1.0 - (u * u * u * (u * (u * 6.0 - 15.0) + 10.0));
    }

    public V6Shape.Shape shape() {
        return shape;
    }

    /** World x of the outline grid's cell 0 for a capital centred on {@code centerX}. */
    public int planOriginX(int centerX) {
        return centerX - shape.anchorX();
    }

    public int planOriginZ(int centerZ) {
        return centerZ - shape.anchorZ();
    }

    private double distanceAt(int dx, int dz) {
        int px = dx + radius;
        int pz = dz + radius;
        if (px < 0 || pz < 0 || px >= diameter || pz >= diameter) {
            return Double.POSITIVE_INFINITY;
        }
        return outlineDistance[px + pz * diameter];
    }

    private static MandatoryCapitalRegionsV4.Direction direction(V5TownPlan.Side side) {
        return switch (side) {
            case N -> MandatoryCapitalRegionsV4.Direction.NORTH;
            case E -> MandatoryCapitalRegionsV4.Direction.EAST;
            case S -> MandatoryCapitalRegionsV4.Direction.SOUTH;
            case W -> MandatoryCapitalRegionsV4.Direction.WEST;
        };
    }

    private static MandatoryCapitalRegionsV4.GatewayRequirement requirement(
            MandatoryCapitalRegionsV4.Direction direction, int minX, int minZ, int maxX, int maxZ, int groundY) {
        return new MandatoryCapitalRegionsV4.GatewayRequirement(direction,
                new MandatoryCapitalRegionsV4.Bounds(minX, minZ, maxX, maxZ), groundY, 13);
    }
}
