/*
 * Gives generation code a GenerationChunkHolder view of one chunk it already holds, at that
 * chunk's position. Status lookups answer from the chunk's persisted status. Save dependencies,
 * ticket level and queue level all throw IllegalStateException.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jspecify.annotations.Nullable;

/**
 * Generation chunk holder wrapping a single detached chunk. It has no ticket or queue level and
 * rejects save dependencies.
 */
final class DetachedGenerationChunkHolder extends GenerationChunkHolder {
    private final ChunkAccess chunk;

    DetachedGenerationChunkHolder(ChunkAccess chunk) {
        // The null check runs before getPos, so a null chunk fails with a named message.
        super(Objects.requireNonNull(chunk, "chunk").getPos());
        this.chunk = chunk;
    }

    ChunkAccess detachedChunk() {
        return chunk;
    }

    @Nullable
    @Override
    public ChunkAccess getChunkIfPresentUnchecked(ChunkStatus requestedStatus) {
        Objects.requireNonNull(requestedStatus, "status");
        // Returns the chunk only when its persisted status is at or past the requested one;
        // otherwise returns null.
        return chunk.getPersistedStatus().isOrAfter(requestedStatus) ? chunk : null;
    }

    @Nullable
    @Override
    public ChunkStatus getPersistedStatus() {
        return chunk.getPersistedStatus();
    }

    @Override
    protected void addSaveDependency(CompletableFuture<?> dependency) {
        // Any attempt to register a save dependency fails immediately.
        throw forbidden("save dependency");
    }

    @Override
    public int getTicketLevel() {
        throw forbidden("ticket level");
    }

    @Override
    public int getQueueLevel() {
        throw forbidden("queue level");
    }

    private static IllegalStateException forbidden(String area) {
        return new IllegalStateException("Detached terrain holder forbids " + area);
    }
}
