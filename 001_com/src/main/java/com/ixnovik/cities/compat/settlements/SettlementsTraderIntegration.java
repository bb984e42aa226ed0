/*
 * Binds a city layout and catalog to an optional external trader runtime entirely through
 * reflection, so this class still loads when that runtime's classes are absent. The public
 * overloads check and copy their inputs, then funnel into one private bind. That bind asks a gate
 * class whether the integration is enabled, calls the matching static bind method on a bridge
 * class, and stores the returned session object per server. A single tick listener, added on the
 * first successful bind, forwards each server post-tick to that server's session, and clear closes
 * and removes it. Every public bind, clear and tick synchronize on the class monitor.
 */
package com.ixnovik.cities.compat.settlements;

import com.ixnovik.cities.catalog.CatalogSnapshot;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplatePlan;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.terrain.v4.DtcV4AdditionalCityRegionalSource;
import com.mojang.logging.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class SettlementsTraderIntegration {
    private static final String BRIDGE = "com.ixnovik.cities.compat.settlements.CitiesNativeTraderProvider";
    private static final String PLUGIN = "com.ixnovik.cities.compat.settlements.DtcSettlementsTraderMixinPlugin";
    /**
     * Keyed by object identity, not equals. It holds at most one session per server, and a later
     * bind for the same server overwrites the earlier entry.
     */
    private static final Map<MinecraftServer, Object> SESSIONS = new IdentityHashMap<>();
    /**
     * Set once the tick listener is added. The listener stays on the event bus for the rest of the
     * process, even after clear, and then simply finds no session.
     */
    private static boolean listenerRegistered;

    private SettlementsTraderIntegration() {
    }

    public static synchronized void bind(MinecraftServer server, CapitalSettlementLayout layout,
            CatalogSnapshot catalog) {
        // Plain path: null slices and source select the bridge's three-argument bind. Only this
        // path can be downgraded to a logged refusal.
        bind(server, layout, catalog, null, null);
    }

    public static synchronized void bindV4(
            MinecraftServer server,
            CapitalSettlementLayout layout,
            CatalogSnapshot catalog,
            Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> slices) {
        // A null map is rejected with the given message first. Map.copyOf then takes a snapshot
        // that later caller edits can't reach, and it throws on null keys or values.
        bind(server, layout, catalog, Map.copyOf(Objects.requireNonNull(slices, "V4 building slices")), null);
    }

    public static synchronized void bindV4(
            MinecraftServer server,
            CapitalSettlementLayout layout,
            CatalogSnapshot catalog,
            Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> slices,
            DtcV4AdditionalCityRegionalSource regionalSource) {
        bind(server, layout, catalog, Map.copyOf(Objects.requireNonNull(slices, "V4 building slices")),
                Objects.requireNonNull(regionalSource, "regional mission source"));
    }

    public static synchronized void bindV5(
            MinecraftServer server,
            CapitalSettlementLayout layout,
            CatalogSnapshot catalog,
            Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> slices,
            DtcV4AdditionalCityRegionalSource regionalSource,
            Map<String, List<CityBuildingPlacement>> blockPlacements) {
        // Non-null placements always select the bridge's bindV5, whatever the other arguments are.
        bind(server, layout, catalog, Map.copyOf(Objects.requireNonNull(slices, "V5 building slices")),
                Objects.requireNonNull(regionalSource, "regional mission source"),
                Map.copyOf(Objects.requireNonNull(blockPlacements, "V5 placements")));
    }

    private static void bind(
            MinecraftServer server,
            CapitalSettlementLayout layout,
            CatalogSnapshot catalog,
            Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> slices,
            DtcV4AdditionalCityRegionalSource regionalSource) {
        bind(server, layout, catalog, slices, regionalSource, null);
    }

    private static void bind(
            MinecraftServer server,
            CapitalSettlementLayout layout,
            CatalogSnapshot catalog,
            Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> slices,
            DtcV4AdditionalCityRegionalSource regionalSource,
            Map<String, List<CityBuildingPlacement>> blockPlacements) {
        // The bridge is called synchronously, so binding off the server thread is refused before
        // any class lookup.
        if (!server.isSameThread()) {
            throw new IllegalStateException("Trader binding requires server thread");
        }
        ClassLoader loader = SettlementsTraderIntegration.class.getClassLoader();
        try {
            Class<?> gate = Class.forName(PLUGIN, false, loader);
            // The gate's static enabled() must return exactly Boolean.TRUE. Null, false or any
            // other value skips binding without storing a session.
            if (!Boolean.TRUE.equals(gate.getMethod("enabled").invoke(null))) {
                return;
            }
            Class<?> bridge = Class.forName(BRIDGE, false, loader);
            Object session;
            // Checks run in order: placements first, then slices, then source. For example, slices
            // plus a source with no placements reaches the five-argument bindV4.
            if (blockPlacements != null) {
                session = bridge.getMethod("bindV5", MinecraftServer.class, CapitalSettlementLayout.class,
                        CatalogSnapshot.class, Map.class, DtcV4AdditionalCityRegionalSource.class,
                        Map.class).invoke(null, server, layout, catalog, slices, regionalSource, blockPlacements);
            } else if (slices == null) {
                session = bridge.getMethod("bind", MinecraftServer.class, CapitalSettlementLayout.class,
                        CatalogSnapshot.class).invoke(null, server, layout, catalog);
            } else if (regionalSource == null) {
                session = bridge.getMethod("bindV4", MinecraftServer.class, CapitalSettlementLayout.class,
                        CatalogSnapshot.class, Map.class).invoke(null, server, layout, catalog, slices);
            } else {
                session = bridge.getMethod("bindV4", MinecraftServer.class, CapitalSettlementLayout.class,
                        CatalogSnapshot.class, Map.class, DtcV4AdditionalCityRegionalSource.class)
                        .invoke(null, server, layout, catalog, slices, regionalSource);
            }
            // Reached only after the bridge returned normally. A null return is stored too, and
            // tick and clear then treat it as no session.
            SESSIONS.put(server, session);
            if (!listenerRegistered) {
                // Added at most once per process. NeoForge infers ServerTickEvent.Post as the
                // event type from the method reference's parameter.
                NeoForge.EVENT_BUS.addListener(SettlementsTraderIntegration::tick);
                listenerRegistered = true;
            }
        } catch (ClassNotFoundException ignored) {
            // Trader compat classes are absent; the city stays usable without a trader binding.
        } catch (ReflectiveOperationException failure) {
            // Example: a first plain bind refused by the provider logs and returns with no
            // session. The same refusal after an earlier successful bind for that server, or on
            // any V4 or V5 path, is rethrown instead.
            if (mayDisableUnboundProvider(failure, SESSIONS.containsKey(server), slices != null)) {
                LogUtils.getLogger().error("DTC_CITIES_TRADER_PROVIDER_DISABLED: Persisted gameplay binding refused; "
                        + "no replacement NPC, progression or pin migration. The independently validated city "
                        + "remains available.", failure);
                return;
            }
            // Anything else propagates, including a missing bridge method. A missing gate or
            // bridge class never reaches here, because the branch above catches it.
            throw propagate("Could not bind the supported Settlements trader API", failure);
        }
    }

    /**
     * Convenience form that treats the call as a plain, non-V4 binding.
     */
    static boolean mayDisableUnboundProvider(ReflectiveOperationException failure, boolean persistedSessionPresent) {
        return mayDisableUnboundProvider(failure, persistedSessionPresent, false);
    }

    /**
     * True only when three things hold: the failure is an InvocationTargetException wrapping
     * TraderProviderUnavailableException, no session is stored yet, and the source is not V4. A
     * bare NoSuchMethodException, or any other wrapped exception, gives false.
     */
    static boolean mayDisableUnboundProvider(ReflectiveOperationException failure, boolean persistedSessionPresent,
            boolean v4Source) {
        return !v4Source && !persistedSessionPresent
                && failure instanceof InvocationTargetException invocation
                && invocation.getCause() instanceof TraderProviderUnavailableException;
    }

    public static synchronized void clear(MinecraftServer server) {
        // The entry is removed before close runs, so a failing close still leaves the server
        // unbound. That failure is rethrown through invoke.
        Object session = SESSIONS.remove(server);
        if (session != null) {
            invoke(session, "close");
        }
    }

    private static synchronized void tick(ServerTickEvent.Post event) {
        // Runs for every server post-tick. Servers without a session are ignored, and a tick
        // failure propagates out of the event handler.
        Object session = SESSIONS.get(event.getServer());
        if (session != null) {
            invoke(session, "tick");
        }
    }

    private static void invoke(Object session, String method) {
        try {
            // Looks up a public no-argument method on the session's runtime class, so the session
            // type never has to be visible here.
            session.getClass().getMethod(method).invoke(session);
        } catch (ReflectiveOperationException failure) {
            throw propagate("Settlements trader integration " + method + " failed", failure);
        }
    }

    private static RuntimeException propagate(String message, ReflectiveOperationException failure) {
        // Unwraps the target method's own exception. A RuntimeException is rethrown unchanged;
        // anything else (checked exceptions, errors, reflection failures) is wrapped in
        // IllegalStateException with the message.
        Throwable cause = failure instanceof InvocationTargetException invocation ? invocation.getCause() : failure;
        return cause instanceof RuntimeException runtime ? runtime : new IllegalStateException(message, cause);
    }
}
