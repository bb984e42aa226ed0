/*
 * Captures, once per check, the living monsters carrying the mission's tag inside a box that spans
 * both the property and mission search areas, and freezes them in an EntityView. The property and
 * mission queries then filter that fixed list by box, so one world query serves several objective
 * checks. The alive and tag test is run again at each query, so a monster that dies after the
 * capture stops counting without a new capture. Callers can use matches to tell whether a snapshot
 * still fits the same level, mission and POI.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldSleeperAnchor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.AABB;

/**
 * One entity capture shared by the objective checks of a mission. The property and
 * mission search boxes are merged into a single entity query; box, tag and alive
 * checks then assign each monster to its scope.
 */
final class MissionObjectiveSnapshot {
    /** Horizontal margin around the property and mission boxes for the entity search. */
    private static final double SEARCH_MARGIN = 32.0D;

    /**
     * Compared by reference in matches, so a snapshot only fits the exact level instance it was
     * captured in.
     */
    private final ServerLevel level;
    private final UUID missionUuid;
    private final UUID poiUuid;
    private final AABB propertySearch;
    private final AABB missionSearch;
    private final EntityView<Monster> monsters;
    private final Set<String> requiredGroups;
    private final Set<String> activatedGroups;

    private MissionObjectiveSnapshot(ServerLevel level, UUID missionUuid, UUID poiUuid,
            AABB propertySearch, AABB missionSearch, EntityView<Monster> monsters,
            Set<String> requiredGroups, Set<String> activatedGroups) {
        this.level = level;
        this.missionUuid = missionUuid;
        this.poiUuid = poiUuid;
        this.propertySearch = propertySearch;
        this.missionSearch = missionSearch;
        this.monsters = monsters;
        this.requiredGroups = requiredGroups;
        this.activatedGroups = activatedGroups;
    }

    static MissionObjectiveSnapshot capture(ServerLevel level, UUID missionUuid,
            PoiRecord poi, Set<String> activatedGroups) {
        final AABB propertySearch = searchBounds(poi.propertyBounds());
        final AABB missionSearch = searchBounds(poi.missionBounds());
        // The envelope can include space between two distant boxes; monsters found there are kept
        // but dropped by the per-scope box tests.
        final AABB combinedSearch = envelope(propertySearch, missionSearch);
        final String tag = MissionSleeperSpawner.missionTag(missionUuid);
        // The same predicate filters the world query and is checked again in EntityView.matches.
        final Predicate<Monster> active = monster -> monster.isAlive()
            && monster.getTags().contains(tag);
        final EntityView<Monster> monsters = EntityView.capture(
            combinedSearch,
            bounds -> level.getEntitiesOfClass(Monster.class, bounds, active),
            active,
            Entity::getBoundingBox);
        final Set<String> requiredGroups =
            requiredMissionGroups(poi.sleeperAnchors());
        return new MissionObjectiveSnapshot(level, missionUuid, poi.poiUuid(),
            propertySearch, missionSearch, monsters, requiredGroups,
            Set.copyOf(activatedGroups));
    }

    /** Non-blank groups of anchors whose sleeper type supports a mission objective. */
    static Set<String> requiredMissionGroups(List<WorldSleeperAnchor> anchors) {
        // Duplicate group ids from several anchors collapse into one required group.
        final HashSet<String> required = new HashSet<>();
        anchors.stream()
            .filter(anchor -> SleeperActivationService.supportsMissionObjective(
                anchor.sleeperType()))
            .map(WorldSleeperAnchor::groupId)
            .filter(group -> group != null && !group.isBlank())
            .forEach(required::add);
        return Set.copyOf(required);
    }

    boolean matches(ServerLevel level, UUID missionUuid, UUID poiUuid) {
        return this.level == level
            && this.missionUuid.equals(missionUuid)
            && this.poiUuid.equals(poiUuid);
    }

    /**
     * A monster inside both the property and mission boxes is counted in each scope it intersects.
     */
    int sumLivingInProperty(ToIntFunction<Monster> weight) {
        return monsters.sum(propertySearch, weight);
    }

    boolean hasLivingInMission() {
        return monsters.any(missionSearch);
    }

    /**
     * Returns null when no living tagged monster intersects the property box; on equal distances
     * the earlier candidate in capture order is kept.
     */
    Monster nearestLivingInProperty(ToDoubleFunction<Monster> distanceSq) {
        return monsters.nearest(propertySearch, distanceSq);
    }

    boolean allRequiredGroupsActivated() {
        return allRequiredGroupsActivated(requiredGroups, activatedGroups);
    }

    /**
     * An empty required set gives false, so a POI without objective groups never counts as fully
     * activated; for example required {a, b} with activated {a} is false, and with {a, b, c} it is
     * true.
     */
    static boolean allRequiredGroupsActivated(
            Set<String> requiredGroups, Set<String> activatedGroups) {
        return !requiredGroups.isEmpty()
            && activatedGroups.containsAll(requiredGroups);
    }

    Set<String> activatedGroups() {
        return activatedGroups;
    }

    /**
     * BlockBox max coordinates are inclusive, so 1 is added to cover the last block; for example
     * minX 0, maxX 9 becomes 0 to 10, then -32 to 42 after the 32-block horizontal inflate, with 8
     * blocks added above and below.
     */
    private static AABB searchBounds(BlockBox box) {
        return new AABB(
                box.minX(), box.minY(), box.minZ(),
                box.maxX() + 1.0D, box.maxY() + 1.0D, box.maxZ() + 1.0D)
            .inflate(SEARCH_MARGIN, 8.0D, SEARCH_MARGIN);
    }

    private static AABB envelope(AABB a, AABB b) {
        return new AABB(
            Math.min(a.minX, b.minX), Math.min(a.minY, b.minY), Math.min(a.minZ, b.minZ),
            Math.max(a.maxX, b.maxX), Math.max(a.maxY, b.maxY), Math.max(a.maxZ, b.maxZ));
    }

    /** Immutable copy of an entity query result. */
    static final class EntityView<T> {
        private final List<T> candidates;
        private final Predicate<T> active;
        private final Function<T, AABB> bounds;

        private EntityView(
                List<T> candidates,
                Predicate<T> active,
                Function<T, AABB> bounds) {
            this.candidates = candidates;
            this.active = active;
            this.bounds = bounds;
        }

        static <T> EntityView<T> capture(
                AABB searchBounds,
                Function<AABB, List<T>> query,
                Predicate<T> active,
                Function<T, AABB> bounds) {
            // Copying the result fixes the set of candidates; entities that arrive later are not
            // seen by this view.
            return new EntityView<>(List.copyOf(query.apply(searchBounds)), active, bounds);
        }

        boolean any(AABB bounds) {
            for (T candidate : candidates) {
                if (matches(candidate, bounds)) {
                    return true;
                }
            }
            return false;
        }

        int sum(AABB bounds, ToIntFunction<T> weight) {
            int sum = 0;
            for (T candidate : candidates) {
                if (matches(candidate, bounds)) {
                    sum += weight.applyAsInt(candidate);
                }
            }
            return sum;
        }

        T nearest(AABB bounds, ToDoubleFunction<T> distanceSq) {
            T nearest = null;
            // Never compared before a first match, because nearest is still null until then.
            double nearestDistance = 0.0D;
            for (T candidate : candidates) {
                if (!matches(candidate, bounds)) {
                    continue;
                }
                final double distance = distanceSq.applyAsDouble(candidate);
                if (nearest == null || Double.compare(distance, nearestDistance) < 0) {
                    nearest = candidate;
                    nearestDistance = distance;
                }
            }
            return nearest;
        }

        private boolean matches(T candidate, AABB bounds) {
            // Intersection, not containment, so a monster whose bounding box only partly overlaps
            // the box still counts.
            return active.test(candidate) && this.bounds.apply(candidate).intersects(bounds);
        }
    }
}
