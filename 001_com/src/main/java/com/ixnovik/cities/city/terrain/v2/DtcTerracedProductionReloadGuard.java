/*
 * Gates a terraced reload inside the resource reload cycle. prepare records the active server, if
 * there is one, and pairs it with a fresh token. apply does nothing on the initial load. Otherwise
 * it checks that the same server instance is still active and that it is running on that server's
 * thread, then hands server and token to the ReloadStart callback. The Attempt record carries this
 * state from prepare to apply.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/** Starts a terraced reload only on the thread of the active live server. */
public final class DtcTerracedProductionReloadGuard
        extends SimplePreparableReloadListener<
                DtcTerracedProductionReloadGuard.Attempt> {
    /**
     * Queried twice per reload: once in prepare and again in apply.
     */
    private final Supplier<MinecraftServer> activeServer;
    private final ReloadStart reloadStart;

    public DtcTerracedProductionReloadGuard(
            Supplier<MinecraftServer> activeServer, ReloadStart reloadStart) {
        this.activeServer = Objects.requireNonNull(activeServer,
                "active terraced server supplier");
        this.reloadStart = Objects.requireNonNull(reloadStart,
                "terraced reload-start callback");
    }

    @Override
    protected Attempt prepare(ResourceManager resourceManager,
            ProfilerFiller profiler) {
        Objects.requireNonNull(resourceManager, "candidate resource manager");
        Objects.requireNonNull(profiler, "reload preparation profiler");
        // No active server yet means this is the initial load.
        MinecraftServer server = activeServer.get();
        // A new Object on each call gives every live attempt its own identity token to pass to
        // begin.
        return server == null ? Attempt.initialLoad()
                : Attempt.live(server, new Object());
    }

    @Override
    protected void apply(Attempt attempt, ResourceManager resourceManager,
            ProfilerFiller profiler) {
        Attempt current = Objects.requireNonNull(attempt,
                "terraced reload attempt");
        Objects.requireNonNull(resourceManager, "candidate resource manager");
        Objects.requireNonNull(profiler, "reload apply profiler");
        if (!current.live()) return;
        MinecraftServer preparedServer = Objects.requireNonNull(
                current.server(), "live terraced reload server");
        // The comparison is by identity. A server swapped between prepare and apply fails here,
        // even if it is another instance, as does an apply that runs off the server's thread.
        if (activeServer.get() != preparedServer
                || !preparedServer.isSameThread()) {
            throw new IllegalStateException(
                    "Terraced reload apply escaped its exact live server thread");
        }
        reloadStart.begin(preparedServer, current.token());
    }

    @FunctionalInterface
    public interface ReloadStart {
        void begin(MinecraftServer server, Object token);
    }

    /**
     * live is true exactly when both server and token are non-null. The compact constructor
     * rejects every mixed case, such as live with a null token.
     */
    record Attempt(boolean live, MinecraftServer server, Object token) {
        Attempt {
            if ((live && (server == null || token == null))
                    || (!live && (server != null || token != null))) {
                throw new IllegalArgumentException(
                        "Exactly live terraced reload attempts carry server identity");
            }
        }
        static Attempt initialLoad() { return new Attempt(false, null, null); }
        static Attempt live(MinecraftServer server, Object token) {
            return new Attempt(true,
                    Objects.requireNonNull(server, "live reload server"),
                    Objects.requireNonNull(token, "live reload attempt token"));
        }
    }
}
