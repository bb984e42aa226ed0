package com.ixnovik.cities.biome;

import java.util.Objects;

import net.minecraft.server.MinecraftServer;

/**
 * Binds one registry-only biome contract result to one live {@link MinecraftServer}, keyed by
 * server identity.
 */
public final class BiomeContractLifecycle {
    private final BiomeProviderProbe provider;
    private final BiomeContractValidator validator;
    /**
     * Sessions compare servers by reference, so a new server instance is bound separately, and the
     * same instance can be bound again only after serverStopped.
     */
    private final BiomeContractSession<MinecraftServer> sessions = new BiomeContractSession<>();

    public BiomeContractLifecycle() {
        this(NeoForgeBiomeProviderProbe.INSTANCE, new BiomeContractValidator());
    }

    public BiomeContractLifecycle(BiomeProviderProbe probe, BiomeContractValidator validator) {
        this.provider = Objects.requireNonNull(probe, "provider");
        this.validator = Objects.requireNonNull(validator, "validator");
    }

    /**
     * Installs a fresh registry-only result for {@code server}. A live duplicate binding is
     * rejected by {@link BiomeContractSession}; a prior stop must clear the server first.
     */
    public BiomeContractResult serverAboutToStart(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        // Evaluation happens inside bind, so a duplicate start throws before the registry is read
        // and leaves the existing result unchanged.
        return sessions.bind(
                server,
                () -> validator.evaluate(
                        provider,
                        new MinecraftServerBiomeRegistryView(server)));
    }

    /** Returns the bound result; fails if the server has none. */
    public BiomeContractResult requireBound(MinecraftServer server) {
        return sessions.requireBound(server);
    }

    /** Releases the exact live server session when its server stops. */
    public void serverStopped(MinecraftServer server) {
        // Clearing a server that was never bound does nothing and does not throw.
        sessions.clear(server);
    }
}
