/*
 * Fills an empty trader radar marker with one pointing at the nearest city trader site, building
 * the external runtime's marker records reflectively. A present native marker always passes
 * through untouched. Otherwise the nearest target, if any, is handed to a lazily discovered
 * factory. Discovery checks both record shapes once, and any mismatch or later construction
 * failure turns the feature off for good, leaving the native result empty.
 */
package com.ixnovik.cities.compat.settlements;

import com.ixnovik.cities.city.model.CityBlockPoint;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.RecordComponent;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

public final class SettlementsTraderRadarBridge {
    /**
     * Both names are loaded reflectively and must be records whose component lists match exactly
     * what requireRecord checks.
     */
    static final String WORLD_POINT = "de.quavero.settlements.runtime.api.WorldPoint";
    static final String MARKER_VIEW =
            "de.quavero.settlements.runtime.progression.TraderProgressionService$MarkerView";
    private static final Logger LOGGER = LogUtils.getLogger();

    private SettlementsTraderRadarBridge() {
    }

    public static Optional<?> completeEmptyMarker(ServerPlayer player, Optional<?> nativeMarker) {
        // FactoryHolder is only touched once a target exists, so reflective discovery runs when
        // the first marker is needed, not when this bridge loads.
        return completeEmptyMarker(nativeMarker, () -> CitiesTraderSiteNavigation.nearest(player),
                target -> FactoryHolder.FACTORY.flatMap(factory -> factory.create(target)));
    }

    static Optional<?> completeEmptyMarker(
            Optional<?> nativeMarker,
            Supplier<Optional<CitiesTraderSiteNavigation.Target>> targetSource,
            Function<CitiesTraderSiteNavigation.Target, Optional<?>> markerFactory) {
        // Null is rejected rather than treated as empty. A present marker returns before the
        // target source is ever consulted.
        Objects.requireNonNull(nativeMarker, "native marker result");
        if (nativeMarker.isPresent()) {
            return nativeMarker;
        }
        // Empty when no target is found or when the factory can't build a marker.
        return targetSource.get().flatMap(markerFactory);
    }

    /**
     * Instantiate Settlements' immutable public marker records only after its ABI has been proven.
     * Any drift disables optional Cities navigation without interfering with Settlements marker state.
     */
    private static final class FactoryHolder {
        /**
         * Holder-class initialization runs discover exactly once, thread-safe under JVM class-init
         * rules, and the result stays fixed for the process.
         */
        private static final Optional<MarkerFactory> FACTORY = discover();

        private static Optional<MarkerFactory> discover() {
            try {
                ClassLoader loader = SettlementsTraderRadarBridge.class.getClassLoader();
                // Classes load without initialization, and both shape checks run before any
                // constructor is fetched.
                return Optional.of(MarkerFactory.fromTypes(
                        Class.forName(WORLD_POINT, false, loader),
                        Class.forName(MARKER_VIEW, false, loader)));
            } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
                LOGGER.warn("DTC Cities trader-site navigation is unavailable: optional Settlements "
                        + "marker ABI is absent or unsupported ({})", failure.getClass().getSimpleName());
                return Optional.empty();
            }
        }
    }

    /** Public-record adapter; a construction failure is local and terminal. */
    static final class MarkerFactory {
        private final Constructor<?> worldPoint;
        private final Constructor<?> marker;
        /**
         * Latches on the first construction failure; guarded by create's monitor.
         */
        private boolean failed;

        private MarkerFactory(Constructor<?> worldPoint, Constructor<?> marker) {
            this.worldPoint = worldPoint;
            this.marker = marker;
        }

        static MarkerFactory fromTypes(Class<?> worldPoint, Class<?> marker) throws ReflectiveOperationException {
            // Names and types must match in declaration order. For example, an extra component, or
            // x and y swapped, fails the check.
            requireRecord(worldPoint, List.of("dimension", "x", "y", "z"),
                    List.of(String.class, int.class, int.class, int.class));
            requireRecord(marker, List.of(
                    "targetKey", "settlementUuid", "name", "symbol", "tier", "position", "routeTarget"),
                    List.of(String.class, UUID.class, String.class, String.class, int.class,
                            worldPoint, boolean.class));
            // These are the canonical constructors matching the component types, with the marker's
            // position typed as the discovered world point class.
            return new MarkerFactory(
                    worldPoint.getConstructor(String.class, int.class, int.class, int.class),
                    marker.getConstructor(String.class, UUID.class, String.class, String.class, int.class,
                            worldPoint, boolean.class));
        }

        private static void requireRecord(Class<?> type, List<String> names, List<Class<?>> types)
                throws NoSuchMethodException {
            RecordComponent[] components = type.getRecordComponents();
            // getRecordComponents yields null for a non-record, so both the flag and the null are
            // checked before the lists are compared. Any mismatch is reported as
            // NoSuchMethodException so that discover's catch handles it.
            if (!type.isRecord() || components == null
                    || Arrays.stream(components).map(RecordComponent::getName).toList().equals(names)
                            == false
                    || Arrays.stream(components).map(RecordComponent::getType).toList().equals(types) == false) {
                throw new NoSuchMethodException("Unsupported optional radar record: " + type.getName());
            }
        }

        synchronized Optional<?> create(CitiesTraderSiteNavigation.Target target) {
            if (failed) {
                return Optional.empty();
            }
            CityBlockPoint point = target.position();
            try {
                // The dimension is fixed to the overworld string, and the coordinates come
                // straight from the target's block point.
                Object worldPoint = this.worldPoint.newInstance("minecraft:overworld",
                        point.x(), point.y(), point.z());
                // The symbol is fixed to TRADER, tier to 0 and routeTarget to false. Reflection
                // unboxes Boolean.FALSE into the boolean parameter.
                return Optional.of(marker.newInstance(target.siteId(), target.navigationIdentity(),
                        target.displayName(), "TRADER", 0, worldPoint, Boolean.FALSE));
            } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
                // A single failure disables every later create, including an exception thrown
                // inside a record constructor and wrapped by newInstance.
                failed = true;
                LOGGER.warn("DTC Cities trader-site navigation disabled after optional Settlements marker "
                        + "construction failed ({})", failure.getClass().getSimpleName());
                return Optional.empty();
            }
        }
    }
}
