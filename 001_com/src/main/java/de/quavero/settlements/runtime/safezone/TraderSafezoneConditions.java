/*
 * Samples whether a trader safezone can activate: the footprint is loaded and ticking, the gate is
 * closed, every lamp confirms power, and the inner yard holds no living zombie. sample returns all
 * false when the area is not ready, and otherwise checks each condition on its own, returning them
 * as a Sample whose ready method combines them. StableWindow is fed one value per tick and reports
 * when the state has held without a break for 60 ticks.
 */
package de.quavero.settlements.runtime.safezone;

import de.quavero.settlements.runtime.api.TraderSafezoneGeometry;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

/** Inexpensive safety observations for safezone activation. */
public final class TraderSafezoneConditions {
    /**
     * Block ids and the lamp class name are compared as strings, so this class needs no
     * compile-time reference to those blocks.
     */
    private static final String GATE = "b7_furniture:trader_gate";
    private static final String LAMP = "b7_zombies:uv_wall_floodlight";
    private static final String LAMP_ENTITY =
            "de.ixvenia.dtczombie.uv.UvLampBlockEntity";
    /**
     * Caches, per class, the public hasConfirmedPower(long) method of the named lamp entity class.
     * Any other class, or a failed lookup, is cached as empty, so reflection runs once per class.
     */
    private static final ClassValue<Optional<Method>> POWER_QUERY =
            new ClassValue<>() {
                @Override
                protected Optional<Method> computeValue(Class<?> type) {
                    if (!type.getName().equals(LAMP_ENTITY)) {
                        return Optional.empty();
                    }
                    try {
                        return Optional.of(type.getMethod(
                                "hasConfirmedPower", long.class));
                    } catch (ReflectiveOperationException exception) {
                        return Optional.empty();
                    }
                }
            };

    private TraderSafezoneConditions() {
    }

    public static Sample sample(ServerLevel level, TraderSafezoneGeometry geometry) {
        // Chunks that are not ready give an all-false Sample without any block or entity being
        // read.
        if (!areaReady(level, geometry)) {
            return new Sample(false, false, false, false);
        }

        boolean gate = true;
        List<BlockPos> cells = geometry.gateCells();
        // Each gate cell must hold the gate block whose "part" equals the cell's list index, with
        // the expected facing and "open" false. Cell order therefore matters, and an empty list
        // counts as closed.
        for (int index = 0; index < cells.size(); index++) {
            BlockState state = level.getBlockState(cells.get(index));
            boolean closed = GATE.equals(BuiltInRegistries.BLOCK.getKey(
                            state.getBlock()).toString())
                    && propertyEquals(state, "part", index)
                    && propertyEquals(state, "facing", geometry.gateFacing())
                    && propertyEquals(state, "open", false);
            gate = gate && closed;
        }

        boolean lamps = true;
        for (BlockPos lampPosition : geometry.lamps()) {
            LevelChunk chunk = level.getChunkSource().getChunkNow(
                    lampPosition.getX() >> 4, lampPosition.getZ() >> 4);
            BlockState state = chunk.getBlockState(lampPosition);
            BlockEntity entity = chunk.getBlockEntities().get(lampPosition);
            // A lamp counts only if the block matches and its block entity is present, not
            // removed, and belongs to this level.
            boolean lampReady = LAMP
                    .equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString())
                    && entity != null && !entity.isRemoved() && entity.getLevel() == level;
            if (!lampReady) {
                lamps = false;
                continue;
            }
            try {
                Optional<Method> query = POWER_QUERY.get(entity.getClass());
                // The power query gets the current game time; a missing method, a non-TRUE result
                // or any reflection error marks the lamps unpowered.
                boolean confirmed = !query.isEmpty() && Boolean.TRUE.equals(
                        query.get().invoke(entity, level.getGameTime()));
                lamps = lamps && confirmed;
            } catch (ReflectiveOperationException | RuntimeException exception) {
                lamps = false;
            }
        }

        AABB yard = yard(geometry);
        // Entity lookup matches by bounding box, so inYard filters again by each zombie's
        // position.
        boolean zombies = level.getEntitiesOfClass(Zombie.class, yard,
                zombie -> zombie.isAlive() && inYard(yard, zombie)).isEmpty();
        return new Sample(true, gate, lamps, zombies);
    }

    static boolean propertyEquals(BlockState state, String name, Object expected) {
        Property<?> property = state.getBlock().getStateDefinition().getProperty(name);
        // A block without the named property never matches.
        return property != null && expected.equals(state.getValue(property));
    }

    /**
     * Checks every chunk the area covers. Max bounds are exclusive, hence the minus one: minX 0
     * and maxX 32 give chunks 0 to 1. Each chunk must be loaded, have its entities loaded, and
     * tick entities at its corner at the gate master's height.
     */
    public static boolean areaReady(ServerLevel level, TraderSafezoneGeometry geometry) {
        AABB area = geometry.area();
        int minX = (int) area.minX >> 4;
        int maxX = (int) area.maxX - 1 >> 4;
        int minZ = (int) area.minZ >> 4;
        int maxZ = (int) area.maxZ - 1 >> 4;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (level.getChunkSource().getChunkNow(x, z) == null
                        || !level.areEntitiesLoaded(ChunkPos.asLong(x, z))
                        || !level.isPositionEntityTicking(
                        new BlockPos(x << 4, geometry.gateMaster().getY(), z << 4))) {
                    return false;
                }
            }
        }
        return true;
    }

    public static AABB yard(TraderSafezoneGeometry geometry) {
        AABB area = geometry.area();
        // Areas two blocks wide or less on x or z are used unshrunk; otherwise a 10 by 10 area
        // gives an 8 by 8 yard, with height unchanged.
        if (area.maxX - area.minX <= 2.0 || area.maxZ - area.minZ <= 2.0) {
            return area;
        }
        return new AABB(
                area.minX + 1.0, area.minY, area.minZ + 1.0,
                area.maxX - 1.0, area.maxY, area.maxZ - 1.0);
    }

    public static boolean inYard(AABB yard, Entity entity) {
        return inYard(yard, entity.getX(), entity.getY(), entity.getZ());
    }

    /**
     * Half-open on every axis: a position on a max face is outside.
     */
    static boolean inYard(AABB yard, double x, double y, double z) {
        return x >= yard.minX && x < yard.maxX
                && y >= yard.minY && y < yard.maxY
                && z >= yard.minZ && z < yard.maxZ;
    }

    /** @param loaded every sampled footprint chunk is loaded and entity-ticking */
    public record Sample(
            boolean loaded,
            boolean gateClosed,
            boolean lampsPowered,
            boolean zombieFree) {
        public boolean ready() {
            return loaded && gateClosed && lampsPowered && zombieFree;
        }
    }

    /** Three seconds of consecutive server ticks. */
    final static class StableWindow {
        /**
         * Long.MIN_VALUE marks that no stable tick has been seen yet.
         */
        private long since = Long.MIN_VALUE;
        private long last = Long.MIN_VALUE;

        boolean update(long gameTime, boolean stable) {
            // An unstable sample or a negative time resets the window.
            if (!stable || gameTime < 0L) {
                reset();
                return false;
            }
            // A skipped tick or a backward step restarts the window at this tick: ticks 130 then
            // 132 set since to 132. Unbroken calls from since 100 first return true at tick 160.
            if (since == Long.MIN_VALUE || gameTime < last || gameTime > last + 1L) {
                since = gameTime;
            }
            last = gameTime;
            return gameTime - since >= 60L;
        }

        void reset() {
            since = Long.MIN_VALUE;
            last = Long.MIN_VALUE;
        }
    }
}
