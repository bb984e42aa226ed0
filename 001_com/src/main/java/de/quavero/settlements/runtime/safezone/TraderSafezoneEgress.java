/*
 * Walks a released trader villager out of its bunker through a hatch and back to its canonical
 * anchor, one small step per server tick. start and recoverClose register a Session per settlement
 * in a per-server map. tick drives each active session through APPROACH, OPEN, CLIMB, STEP_OUT,
 * STEP_DOWN, WALK and CLOSE via advance, reports each session once when it becomes inactive, then
 * retries closing the hatch for up to 200 ticks before dropping it. All mutating entry points must
 * run on the server thread, because the session maps are plain, unsynchronized collections.
 */
package de.quavero.settlements.runtime.safezone;

import com.mojang.logging.LogUtils;

import de.quavero.settlements.runtime.api.TraderSafezoneGeometry;
import de.quavero.settlements.runtime.mission.TraderIdentity;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public final class TraderSafezoneEgress {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Entity tag that marks this egress as the one that opened the hatch, so only hatches it
     * opened get closed again.
     */
    private static final String CLOSE_TAG = "b7_settlements.trader.egress_close";
    private static final String HATCH = "b7_furniture:bunker_hatch_classic";
    private static final String HATCH_ENTITY = "de.calsator.deko.bunker.BunkerDoorBlockEntity";
    /**
     * Largest distance in blocks that move covers per call; for example, 0.5 blocks takes three
     * calls: 0.18, 0.18, then the remaining 0.14.
     */
    private static final double STEP = 0.18D;
    /**
     * Height added above the deck and exit cells while the villager crosses the hatch rim.
     */
    static final double CLASSIC_COAMING = 0.0625D;
    /**
     * Wall-clock limit of 15 seconds, paired in expired with a 300-tick limit (also 15 seconds at
     * 20 ticks per second).
     */
    private static final long TIMEOUT_NANOS = 15_000_000_000L;
    /**
     * Cap on the number of cells horizontalPath may visit before it gives up with an empty path.
     */
    private static final int MAX_PATH_CELLS = 128;
    /**
     * Keyed by server identity; each inner LinkedHashMap maps a settlement to its session and is
     * iterated by tick in insertion order.
     */
    private static final Map<MinecraftServer, Map<UUID, Session>> SESSIONS = new IdentityHashMap<>();
    /**
     * Looks up the hatch block entity's methods reflectively once per class; a class with another
     * name, or one missing any method, yields all-null methods, which hatch treats as "no hatch".
     */
    private static final ClassValue<HatchMethods> HATCH_METHODS = new ClassValue<>() {
        @Override protected HatchMethods computeValue(Class<?> type) {
            if (!type.getName().equals(HATCH_ENTITY)) return new HatchMethods(null,null,null);
            try { return new HatchMethods(type.getMethod("isOpen"), type.getMethod("moving"), type.getMethod("toggle", Player.class)); }
            catch (ReflectiveOperationException ignored) { return new HatchMethods(null,null,null); }
        }
    };

    /**
     * Order in which advance moves a session; a phase changes only when its own step reports
     * completion.
     */
    private enum Phase { APPROACH, OPEN, CLIMB, STEP_OUT, STEP_DOWN, WALK, CLOSE }
    private record HatchMethods(Method open, Method moving, Method toggle) {}
    private record Hatch(BlockEntity entity, HatchMethods methods) {
        boolean open() throws ReflectiveOperationException { return Boolean.TRUE.equals(methods.open().invoke(entity)); }
        boolean moving() throws ReflectiveOperationException { return Boolean.TRUE.equals(methods.moving().invoke(entity)); }
        boolean toggle() throws ReflectiveOperationException {
            // Toggles only through TraderSafezoneHatchAccess.egressToggle with a null player;
            // reflective failures become IllegalStateException, which tick catches and turns into
            // a fallback.
            return entity.getLevel() instanceof ServerLevel level && TraderSafezoneHatchAccess.egressToggle(level, entity.getBlockPos(), () -> {
                try { return Boolean.TRUE.equals(methods.toggle().invoke(entity, (Player) null)); }
                catch (ReflectiveOperationException exception) { throw new IllegalStateException(exception); }
            });
        }
    }
    private static final class Session {
        final ResourceKey<Level> dimension; final TraderSafezoneSavedData.View view; final int entityId; final long startedTick; final long startedNanos;
        /**
         * Mutable progress: path and next index the current horizontal route, exit is the chosen
         * deck-side cell, active stops advancing, notified ensures tick reports completion only
         * once, and cleanupTicks bounds the hatch cleanup.
         */
        Phase phase = Phase.APPROACH; List<BlockPos> path; BlockPos exit; int next; boolean active = true; boolean notified; int cleanupTicks;
        Session(ResourceKey<Level> dimension, TraderSafezoneSavedData.View view, int entityId, long startedTick, long startedNanos) {
            this.dimension = dimension; this.view = view; this.entityId = entityId; this.startedTick = startedTick; this.startedNanos = startedNanos;
        }
    }

    private TraderSafezoneEgress() {}

    /**
     * Registers a session only for a secured, released settlement in this dimension whose
     * identified, AI-less trader villager is inside the bunker interior; any failed check, or an
     * existing session, leaves things unchanged.
     */
    public static void start(ServerLevel level, TraderSafezoneSavedData.View view) {
        requireServerThread(level.getServer());
        if (view.phase() != TraderSafezonePhase.SECURED || !view.releasedTrader()
                || !view.dimension().equals(level.dimension().location().toString())) return;
        Map<UUID, Session> sessions = SESSIONS.computeIfAbsent(level.getServer(), server -> new LinkedHashMap<>());
        if (sessions.containsKey(view.settlementUuid())) return;
        if (!(level.getEntity(TraderIdentity.entityUuid(view.settlementUuid())) instanceof Villager villager)
                || !identified(villager, view.settlementUuid()) || !villager.isAddedToLevel()
                || !villager.isNoAi() || !view.geometry().bunkerInterior().contains(villager.position())) return;
        // Stores the entity id and both start times so advance can detect a swapped entity and
        // apply the timeout.
        var session = new Session(level.dimension(), view, villager.getId(), level.getGameTime(), System.nanoTime());
        sessions.put(view.settlementUuid(), session);
    }

    /**
     * True only while the walk is running; sessions that are already finished and only doing hatch
     * cleanup return false.
     */
    public static boolean isActive(MinecraftServer server, UUID settlement) {
        var sessions = SESSIONS.get(server);
        return sessions != null && sessions.containsKey(settlement) && sessions.get(settlement).active;
    }

    /**
     * Unlike isActive, also true during hatch cleanup, so the hatch counts as owned until the
     * entry is removed.
     */
    static boolean ownsHatch(MinecraftServer server, UUID settlement) {
        var sessions = SESSIONS.get(server);
        return sessions != null && sessions.containsKey(settlement);
    }

    /**
     * True when the session is active and the given villager is the exact instance that started
     * it: same dimension, entity id, identity tags and live registration in the level.
     */
    public static boolean keepsPosition(ServerLevel level, UUID settlement, Villager villager) {
        var sessions = SESSIONS.get(level.getServer());
        var session = sessions == null ? null : sessions.get(settlement);
        return session != null && session.active && session.dimension.equals(level.dimension())
                && session.entityId == villager.getId() && identified(villager, settlement)
                && level.getEntity(villager.getUUID()) == villager && villager.isAddedToLevel();
    }

    /**
     * Only marks the session inactive; the next tick still reports it and attempts hatch cleanup.
     */
    public static void abort(MinecraftServer server, UUID settlement) {
        requireServerThread(server);
        var sessions = SESSIONS.get(server);
        if (sessions != null && sessions.containsKey(settlement)) finish(sessions.get(settlement));
    }

    /**
     * Rebuilds a cleanup-only session for a villager that still carries the close tag while
     * standing on its canonical anchor block.
     */
    public static void recoverClose(ServerLevel level, UUID settlement, Villager villager) {
        requireServerThread(level.getServer());
        if (!identified(villager, settlement) || !villager.getTags().contains(CLOSE_TAG)) return;
        var source = TraderSafezoneSavedData.find(level.getServer());
        var view = source == null ? null : source.state(settlement).orElse(null);
        if (view == null || view.phase() != TraderSafezonePhase.SECURED || !view.releasedTrader()
                || !view.dimension().equals(level.dimension().location().toString())
                || !villager.blockPosition().equals(view.canonicalTraderAnchor())) return;
        var sessions = SESSIONS.computeIfAbsent(level.getServer(), server -> new LinkedHashMap<>());
        if (sessions.containsKey(settlement)) return;
        // Only the hatch cleanup remains; the walk itself is already done.
        var session = new Session(level.dimension(), view, villager.getId(), level.getGameTime(), System.nanoTime());
        // Marked as already notified, so tick never reports this settlement as newly completed.
        session.active = false; session.notified = true;
        sessions.put(settlement, session);
    }

    /**
     * Returns the settlements whose sessions became inactive during this call, each reported once;
     * inactive sessions stay in the map until cleanup succeeds or 200 cleanup ticks pass.
     */
    public static List<UUID> tick(MinecraftServer server) {
        requireServerThread(server);
        var sessions = SESSIONS.get(server);
        if (sessions == null) return List.of();
        var completed = new ArrayList<UUID>();
        var iterator = sessions.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            var session = entry.getValue();
            var level = server.getLevel(session.dimension);
            // Any runtime or reflective failure while advancing ends the walk instead of
            // propagating, and a missing level ends it as well.
            if (level != null && session.active) {
                try { advance(level, session); }
                catch (RuntimeException | ReflectiveOperationException exception) {
                    LOGGER.warn("Trader egress {} falls back to canonical anchor: {}", entry.getKey(), exception.toString());
                    finish(session);
                }
            } else if (level == null) finish(session);
            if (!session.active && !session.notified) { completed.add(entry.getKey()); session.notified = true; }
            if (!session.active) {
                session.cleanupTicks++;
                boolean cleaned = false;
                if (level != null) {
                    try { cleaned = closeAfterArrival(level, session); }
                    catch (RuntimeException | ReflectiveOperationException exception) {
                        LOGGER.warn("Trader hatch cleanup {} deferred: {}", entry.getKey(), exception.toString());
                        // A failed cleanup sets the counter past the 200-tick limit, so the entry
                        // is removed on this same tick.
                        session.cleanupTicks = 201;
                    }
                }
                // Removing through the iterator keeps the LinkedHashMap iteration valid.
                if (cleaned || session.cleanupTicks > 200) iterator.remove();
            }
        }
        // Drops the per-server map once it is empty, so SESSIONS holds no entry for idle servers.
        if (sessions.isEmpty()) SESSIONS.remove(server);
        return List.copyOf(completed);
    }

    /**
     * Discards every session of the server without closing any hatch.
     */
    public static void clear(MinecraftServer server) { SESSIONS.remove(server); }

    /**
     * Runs one step of the current phase; timeout, a missing or replaced villager, death, or
     * regained AI end the session at the current position.
     */
    private static void advance(ServerLevel level, Session session) throws ReflectiveOperationException {
        if (expired(level.getGameTime() - session.startedTick, System.nanoTime() - session.startedNanos)) {
            finish(session); return;
        }
        if (!(level.getEntity(TraderIdentity.entityUuid(session.view.settlementUuid())) instanceof Villager villager)
                || !keepsPosition(level, session.view.settlementUuid(), villager) || !villager.isAlive() || !villager.isNoAi()) {
            finish(session); return;
        }
        var geometry = session.view.geometry();
        var hatch = geometry.bunkerHatch();
        // The cell under the hatch at the bunker floor height, where the ladder is expected.
        var floorCell = new BlockPos(hatch.getX(), geometry.bunkerHideAnchor().getY(), hatch.getZ());
        switch (session.phase) {
            case APPROACH -> {
                if (followHorizontal(level, villager, session, floorCell, geometry.bunkerInterior(), false))
                    { session.phase = Phase.OPEN; session.path = null; }
            }
            case OPEN -> {
                var hatchState = hatch(level, hatch);
                if (hatchState == null) { finish(session); return; }
                // The close tag is added only when this call's toggle succeeded on a closed, still
                // hatch, so a hatch that was already open is never closed afterwards.
                if (!hatchState.open() && !hatchState.moving() && hatchState.toggle()) villager.addTag(CLOSE_TAG);
                // Climbing waits until the reflective state reports open and not moving and the
                // block state's open property is true.
                if (hatchState.open() && !hatchState.moving()
                        && TraderSafezoneConditions.propertyEquals(level.getBlockState(hatch), "open", true)) session.phase = Phase.CLIMB;
            }
            case CLIMB -> {
                var deck = hatch.above();
                var currentCell = villager.blockPosition();
                // While below the hatch, the villager's current cell must be a loaded climbable
                // block; leaving the ladder ends the session.
                if (currentCell.getY() < hatch.getY() && (!loaded(level,currentCell) || !level.getBlockState(currentCell).is(BlockTags.CLIMBABLE))) {
                    finish(session); return;
                }
                var facing = ladderFacing(level, floorCell);
                if (facing == null) { finish(session); return; }
                // Turns the villager toward the opposite of the ladder's facing value before each
                // vertical step.
                face(villager, facing.getOpposite().getStepX(), facing.getOpposite().getStepZ());
                var deckCenter = center(deck).add(0D, CLASSIC_COAMING, 0D);
                // Vertical moves are allowed here; on arrival at the raised deck centre the path
                // is cleared so STEP_OUT plans its own.
                if (move(level, villager, deckCenter, geometry.area(), true)) { session.phase = Phase.STEP_OUT; session.path = null; }
            }
            case STEP_OUT -> {
                // planExit runs only once; it also stores the route that WALK follows afterwards.
                if (session.exit == null && !planExit(level, villager, session)) { finish(session); return; }
                if (move(level, villager, center(session.exit).add(0D, CLASSIC_COAMING, 0D), geometry.area(), false))
                    session.phase = Phase.STEP_DOWN;
            }
            case STEP_DOWN -> {
                // Waits without failing until the exit cell has support and the vertical step down
                // to the floor has finished.
                if (!supported(level, session.exit, false)
                        || !move(level, villager, center(session.exit), geometry.area(), true)) return;
                session.phase = Phase.WALK;
            }
            case WALK -> {
                var anchor = session.view.canonicalTraderAnchor();
                // Limits the route to a box from 8 cells before to 8 cells past the hatch on X and
                // Z and 6 blocks upward, cut to the settlement area; planExit uses the same box.
                var route = new AABB(hatch.getX() - 8D, hatch.getY(), hatch.getZ() - 8D,
                        hatch.getX() + 9D, hatch.getY() + 6D, hatch.getZ() + 9D).intersect(geometry.area());
                if (followHorizontal(level, villager, session, anchor, route, true)) session.phase = Phase.CLOSE;
            }
            case CLOSE -> {
                // On success the session finishes and the same tick's cleanup call finds the tag
                // gone and removes the entry.
                if (closeAfterArrival(level, session)) finish(session);
            }
        }
    }

    /**
     * Plans a path on first use when session.path is null, then advances at most one step toward
     * the next cell per call; returns true only after the last cell is reached.
     */
    private static boolean followHorizontal(ServerLevel level, Villager villager, Session session,
            BlockPos target, AABB area, boolean finalWalk) {
        if (session.path == null) {
            var start = villager.blockPosition();
            if (start.getY() != target.getY()) { finish(session); return false; }
            // A neighbour is accepted when the villager's box swept between both cell centres is
            // free and the target cell is supported; during the final walk the deck cell above the
            // hatch counts as supported without a sturdy block.
            session.path = horizontalPath(start, target, area, (from, to) -> safeSpace(level, villager, boxAt(villager, center(from)).minmax(boxAt(villager, center(to))), area)
                    && supported(level, to, finalWalk && to.equals(session.view.geometry().bunkerHatch().above())));
            session.next = 0;
            if (session.path.isEmpty()) { finish(session); return false; }
        }
        // An empty planned path ends the session; a path planned earlier by planExit is used as
        // is.
        if (session.next >= session.path.size()) return true;
        var next = session.path.get(session.next);
        // Returns false and waits rather than failing when support under the next cell is missing.
        if (!supported(level, next, finalWalk && next.equals(session.view.geometry().bunkerHatch().above()))) return false;
        if (move(level, villager, center(next), area, false)) session.next++;
        return session.next >= session.path.size();
    }

    /**
     * Tries the gate side first, then clockwise, counter-clockwise and opposite, and takes the
     * first supported exit whose rim crossing is free and from which a route to the anchor exists.
     */
    private static boolean planExit(ServerLevel level, Villager villager, Session session) {
        var geometry = session.view.geometry();
        var hatch = geometry.bunkerHatch();
        var area = new AABB(hatch.getX() - 8D, hatch.getY(), hatch.getZ() - 8D,
                hatch.getX() + 9D, hatch.getY() + 6D, hatch.getZ() + 9D).intersect(geometry.area());
        var gate = geometry.gateFacing();
        for (var side : new Direction[]{gate, gate.getClockWise(), gate.getCounterClockWise(), gate.getOpposite()}) {
            var exit = hatch.above().relative(side);
            if (!supported(level, exit, false)) continue;
            var lip = lipWaypoints(hatch, exit);
            // Checks the sweep from the current box to the raised exit point and from there down
            // to the exit floor; the first waypoint is not used here.
            if (!safeSpace(level, villager, villager.getBoundingBox().minmax(boxAt(villager, lip.get(1))), area)
                    || !safeSpace(level, villager, boxAt(villager, lip.get(1)).minmax(boxAt(villager, lip.get(2))), area)) continue;
            var route = horizontalPath(exit, session.view.canonicalTraderAnchor(), area,
                    (from, to) -> supported(level, to, false) && safeSpace(level, villager, boxAt(villager, center(from)).minmax(boxAt(villager, center(to))), area));
            if (!route.isEmpty()) { session.exit = exit; session.path = route; session.next = 0; return true; }
        }
        return false;
    }

    /**
     * Returns the raised deck centre, the raised exit centre and the exit floor centre; the exit
     * must be one of the four cells next to the deck at the same height.
     */
    static List<Vec3> lipWaypoints(BlockPos hatch, BlockPos exit) {
        var deck = hatch.above();
        if (exit.getY() != deck.getY()
                || Math.abs(exit.getX() - deck.getX()) + Math.abs(exit.getZ() - deck.getZ()) != 1)
            throw new IllegalArgumentException("hatch exit requires an adjacent floor cell");
        return List.of(center(deck).add(0D, CLASSIC_COAMING, 0D),
                center(exit).add(0D, CLASSIC_COAMING, 0D), center(exit));
    }

    /**
     * Breadth-first search over the four horizontal neighbours at one height inside area, testing
     * each step with move; the result excludes start and ends at target, and start equal to target
     * yields just [target].
     */
    static List<BlockPos> horizontalPath(BlockPos start, BlockPos target, AABB area, BiPredicate<BlockPos, BlockPos> move) {
        if (start.getY() != target.getY() || !TraderSafezoneGeometry.containsCell(area, start)
                || !TraderSafezoneGeometry.containsCell(area, target)) return List.of();
        var previous = new HashMap<BlockPos, BlockPos>();
        var queue = new ArrayDeque<BlockPos>();
        previous.put(start, start); queue.add(start);
        while (!queue.isEmpty()) {
            var current = queue.removeFirst();
            if (current.equals(target)) {
                var path = new ArrayList<BlockPos>();
                // Walks back from target through the predecessor map to start, then reverses the
                // cells into walking order.
                for (var cursor = target; !cursor.equals(start); cursor = previous.get(cursor)) path.add(cursor);
                Collections.reverse(path);
                if (path.isEmpty()) path.add(target);
                return List.copyOf(path);
            }
            for (var direction : new Direction[]{Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) {
                var next = current.relative(direction);
                if (previous.containsKey(next) || !TraderSafezoneGeometry.containsCell(area, next)) continue;
                // The cap is checked before a new cell is tested, so 128 cells already recorded
                // ends the search with an empty path.
                if (previous.size() >= MAX_PATH_CELLS) return List.of();
                if (move.test(current, next)) { previous.put(next, current); queue.addLast(next); }
            }
        }
        return List.of();
    }

    /**
     * Negative elapsed values count as expired, as does anything past 300 ticks or 15 seconds.
     */
    static boolean expired(long ticks, long nanos) {
        return ticks < 0L || nanos < 0L || ticks > 300L || nanos > TIMEOUT_NANOS;
    }

    /**
     * Moves at most STEP toward target after checking the swept box; horizontal moves refuse any
     * vertical component, and the return value is true once the villager is within 0.0001 blocks
     * of the target.
     */
    private static boolean move(ServerLevel level, Villager villager, Vec3 target, AABB area, boolean vertical) {
        var remaining = target.subtract(villager.position());
        if (remaining.lengthSqr() < 1.0E-8D) return true;
        var step = remaining.length() <= STEP ? remaining : remaining.normalize().scale(STEP);
        if (!vertical && Math.abs(step.y) > 1.0E-6D) return false;
        if (!safeSpace(level, villager, villager.getBoundingBox().expandTowards(step), area)) return false;
        if (!vertical) face(villager, step.x, step.z);
        // Stopping navigation and clearing velocity before and after the move keeps vanilla motion
        // from adding to the scripted step; resetting fall distance avoids fall damage from the
        // climb.
        villager.getNavigation().stop();
        villager.setDeltaMovement(Vec3.ZERO);
        villager.move(MoverType.SELF, step);
        villager.setDeltaMovement(Vec3.ZERO);
        villager.resetFallDistance();
        return villager.position().distanceToSqr(target) < 1.0E-8D;
    }

    /**
     * The box must lie fully within area, touch only loaded, fluid-free cells and collide with
     * nothing.
     */
    private static boolean safeSpace(ServerLevel level, Villager villager, AABB box, AABB area) {
        if (box.minX < area.minX || box.maxX > area.maxX || box.minY < area.minY || box.maxY > area.maxY
                || box.minZ < area.minZ || box.maxZ > area.maxZ) return false;
        // Math.nextDown on the maximum corner keeps a box that ends exactly on a block edge from
        // including the next block.
        for (var cell : BlockPos.betweenClosed(BlockPos.containing(box.minX,box.minY,box.minZ),
                BlockPos.containing(Math.nextDown(box.maxX),Math.nextDown(box.maxY),Math.nextDown(box.maxZ)))) {
            if (!loaded(level, cell) || !level.getFluidState(cell).isEmpty()) return false;
        }
        return level.noCollision(villager, box);
    }

    /**
     * A cell counts as supported when the block below is loaded and has a sturdy top face;
     * openHatchSupport skips the sturdiness test.
     */
    private static boolean supported(ServerLevel level, BlockPos cell, boolean openHatchSupport) {
        var below = cell.below();
        return loaded(level, below) && (openHatchSupport || level.getBlockState(below).isFaceSturdy(level, below, Direction.UP));
    }

    private static boolean loaded(ServerLevel level, BlockPos pos) {
        // Shifting by 4 turns block coordinates into chunk coordinates; the position must be in
        // bounds, with its chunk present, its entities loaded and entity ticking active.
        return level.isInWorldBounds(pos) && level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null
                && level.areEntitiesLoaded(new ChunkPos(pos).toLong()) && level.isPositionEntityTicking(pos);
    }

    /**
     * Returns the facing of a climbable block only when its state has a property named facing that
     * holds a Direction.
     */
    private static Direction ladderFacing(ServerLevel level, BlockPos cell) {
        if (!loaded(level, cell)) return null;
        var state = level.getBlockState(cell);
        if (!state.is(BlockTags.CLIMBABLE)) return null;
        var property = state.getBlock().getStateDefinition().getProperty("facing");
        return property != null && state.getValue(property) instanceof Direction direction ? direction : null;
    }

    /**
     * Succeeds only with the villager standing on its anchor block; without the close tag there is
     * nothing to close, otherwise the hatch is toggled shut once no entity and not the villager is
     * near it.
     */
    private static boolean closeAfterArrival(ServerLevel level, Session session) throws ReflectiveOperationException {
        if (!(level.getEntity(TraderIdentity.entityUuid(session.view.settlementUuid())) instanceof Villager villager)
                || !identified(villager, session.view.settlementUuid())
                || !villager.blockPosition().equals(session.view.canonicalTraderAnchor())) return false;
        if (!villager.getTags().contains(CLOSE_TAG)) return true;
        var hatchPos = session.view.geometry().bunkerHatch();
        // Clearance extends one block above and below the hatch and 0.05 blocks sideways.
        var clearance = new AABB(hatchPos).inflate(0.05D, 1D, 0.05D);
        if (!loaded(level, hatchPos) || !level.getEntities(villager, clearance).isEmpty()
                || villager.getBoundingBox().intersects(clearance)) return false;
        var hatch = hatch(level, hatchPos);
        if (hatch == null) return false;
        if (hatch.open() && !hatch.moving()) hatch.toggle();
        // Returns false while the hatch is still open or moving, so tick retries on later ticks;
        // the tag is removed only once the hatch is fully closed.
        if (hatch.open() || hatch.moving()) return false;
        villager.removeTag(CLOSE_TAG);
        return true;
    }

    /**
     * Reads the chunk directly so no chunk is loaded, and requires the expected block id plus a
     * live block entity in this level whose class provides the reflective methods.
     */
    private static Hatch hatch(ServerLevel level, BlockPos pos) {
        if (!loaded(level, pos)) return null;
        var chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (!BuiltInRegistries.BLOCK.getKey(chunk.getBlockState(pos).getBlock()).toString().equals(HATCH)) return null;
        var body = chunk.getBlockEntities().get(pos);
        if (body == null || body.isRemoved() || body.getLevel() != level) return null;
        var methods = HATCH_METHODS.get(body.getClass());
        return methods.open() == null ? null : new Hatch(body, methods);
    }

    /**
     * Shifts the villager's current box so its reference point sits at the given position.
     */
    private static AABB boxAt(Villager villager, Vec3 center) { return villager.getBoundingBox().move(center.subtract(villager.position())); }
    /**
     * Centre of the cell horizontally but at its floor height, so a villager moved there stands on
     * the cell.
     */
    private static Vec3 center(BlockPos pos) { return new Vec3(pos.getX()+0.5D,pos.getY(),pos.getZ()+0.5D); }
    private static void face(Villager villager, double x, double z) {
        if (x*x+z*z < 1.0E-8D) return;
        // Yaw from atan2(-x, z): moving toward +Z gives 0 degrees and toward +X gives -90 degrees.
        var yaw = (float) Math.toDegrees(Math.atan2(-x,z));
        villager.setYRot(yaw); villager.setYBodyRot(yaw); villager.setYHeadRot(yaw);
    }
    /**
     * The villager must have the UUID derived from the settlement, tags that TraderIdentity
     * accepts for that UUID, and a settlement tag naming this settlement.
     */
    private static boolean identified(Villager villager, UUID settlement) {
        return TraderIdentity.entityUuid(settlement).equals(villager.getUUID())
                && TraderIdentity.isExpected(villager.getUUID(), villager.getTags())
                && TraderIdentity.settlementUuid(villager.getTags()).filter(settlement::equals).isPresent();
    }
    private static void requireServerThread(MinecraftServer server) {
        if (!server.isSameThread()) throw new IllegalStateException("Trader egress requires the server thread");
    }
    /**
     * Only stops advancing; reporting and hatch cleanup stay with tick.
     */
    private static void finish(Session session) { session.active = false; }
}
