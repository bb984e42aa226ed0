/*
 * Builds a V5SewerWriter from each surface plan concurrently, then lets the writers fill whichever
 * chunk is being materialized. of() starts one CompletableFuture per plan on the common fork-join
 * pool and joins them in input order, so the writers keep the collection's iteration order, and a
 * failing constructor surfaces from join as a CompletionException.
 */
package com.ixnovik.cities.city.v5.runtime;

import com.ixnovik.cities.city.materialization.v4.DtcV4MaterializationSessions;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/** Immutable sewer writers, built in parallel with one job per surface plan. */
public final class V5Sewers implements DtcV4MaterializationSessions.CurrentChunkWriter {
  private final List<V5SewerWriter> writers;

  private V5Sewers(List<V5SewerWriter> writers) {
    this.writers = List.copyOf(writers);
  }

  public static V5Sewers of(Collection<V5SurfacePlan> surfaces) {
    List<CompletableFuture<V5SewerWriter>> futures =
        surfaces.stream()
            .map(
                surface ->
                    CompletableFuture.supplyAsync(
                        () ->
                            new V5SewerWriter(
                                surface.cityId(), surface.originX(), surface.originZ(),
                                surface.groundY(), surface.plan())))
            .toList();
    return new V5Sewers(futures.stream().map(CompletableFuture::join).toList());
  }

  public List<V5SewerWriter> writers() {
    return writers;
  }

  @Override
  public boolean writeCurrentChunk(DtcV4MaterializationSessions.CurrentChunkContext context) {
    Objects.requireNonNull(context, "current-chunk context");
    boolean written = false;
    for (V5SewerWriter writer : writers) {
      if (writer.reachesChunk(context.currentChunkPos().x, context.currentChunkPos().z)) {
        // Because |= does not short-circuit, every reaching writer writes, and the result is true
        // if any of them wrote.
        written |= writer.writeCurrentChunk(context);
      }
    }
    return written;
  }
}
