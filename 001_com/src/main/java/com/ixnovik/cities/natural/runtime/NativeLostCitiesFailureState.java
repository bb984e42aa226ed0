/*
 * Process-wide state per server: the set of armed servers and the first failure recorded for each
 * one, both keyed by object identity. bind arms a server unless it already has a failure. fail
 * keeps only the first reason and schedules a single halt. unbind clears both entries so the same
 * server object can be bound again. All map access is synchronized on the singleton; fail does its
 * logging and halt scheduling outside that lock.
 */
package com.ixnovik.cities.natural.runtime;

import com.mojang.logging.LogUtils;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/**
 * Fail-closed per-server state for the native Lost Cities integration.
 *
 * <p>The first recorded failure for a server is kept and halts that server.
 */
public final class NativeLostCitiesFailureState {
    public static final NativeLostCitiesFailureState INSTANCE = new NativeLostCitiesFailureState();

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * IdentityHashMap compares servers with ==, and entries stay strongly referenced until unbind
     * removes them.
     */
    private final Map<MinecraftServer, Failure> failures = new IdentityHashMap<>();
    private final Set<MinecraftServer> armedServers = Collections.newSetFromMap(new IdentityHashMap<>());

    private NativeLostCitiesFailureState() {
    }

    /** Fails closed if this server is already failed; otherwise arms it. */
    public synchronized void bind(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        Failure failure = failures.get(server);
        if (failure != null) {
            // A server with a recorded failure is not armed; the thrown exception carries the
            // first reason and cause.
            throw failure.asException("Native Lost Cities integration was already failed for this server");
        }
        armedServers.add(server);
    }

    public synchronized boolean isArmed(MinecraftServer server) {
        return armedServers.contains(Objects.requireNonNull(server, "server"));
    }

    public synchronized boolean isFailed(MinecraftServer server) {
        return failures.containsKey(Objects.requireNonNull(server, "server"));
    }

    public synchronized Optional<Failure> failure(MinecraftServer server) {
        return Optional.ofNullable(failures.get(Objects.requireNonNull(server, "server")));
    }

    /** Publishes the first immutable reason and asks the server to stop exactly once. */
    public IllegalStateException fail(MinecraftServer server, String reason, Throwable cause) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(reason, "reason");
        Failure failure = new Failure(reason, cause);
        boolean published;
        synchronized (this) {
            // putIfAbsent runs under the lock, so among concurrent callers exactly one sees null
            // and publishes.
            published = failures.putIfAbsent(server, failure) == null;
            if (!published) {
                // Later callers get an exception built from the first failure, not from their own
                // reason or cause.
                failure = failures.get(server);
            }
        }
        if (published) {
            LOGGER.error("DTC native Lost Cities integration failed closed; the server is stopping: {}", reason, cause);
            // The halt is queued on the server through execute rather than run on the calling
            // thread, and only the publishing call queues it.
            server.execute(() -> server.halt(false));
        }
        // The exception is returned rather than thrown, leaving the caller to decide whether to
        // throw it.
        return failure.asException("Native Lost Cities integration failed closed");
    }

    /** Forgets this server's failure and armed state. */
    public synchronized void unbind(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        // fail never clears the armed flag, so a failed server stays armed until unbind clears
        // both.
        failures.remove(server);
        armedServers.remove(server);
    }

    public record Failure(String reason, Throwable cause) {
        public Failure {
            Objects.requireNonNull(reason, "reason");
        }

        IllegalStateException asException(String message) {
            // Produces text such as "Native Lost Cities integration failed closed: " followed by
            // the stored reason, keeping the original cause.
            return new IllegalStateException(message + ": " + reason, cause);
        }
    }
}
