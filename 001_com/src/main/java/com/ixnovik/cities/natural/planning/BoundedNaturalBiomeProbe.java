/*
 * Wraps another biome probe so that each block column has at most one delegate call running at a
 * time, and recent answers are reused. roleAt and warm each check the access-ordered result map
 * and then the in-flight table under this object's monitor. The first caller for a key runs the
 * delegate outside the lock, and later roleAt callers join that flight's future. publish moves a
 * value from in-flight into the cache. A warm failure that no roleAt joined can be parked and is
 * thrown once, by the next roleAt for that column.
 */
package com.ixnovik.cities.natural.planning;

import com.ixnovik.cities.biome.DtcBiomeRole;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BooleanSupplier;

/** Bounded, concurrent memoization for immutable surface biome classification. */
public final class BoundedNaturalBiomeProbe implements NaturalBiomeProbe {
  /**
   * The constructor also uses this as the upper capacity bound, so a smaller cache is allowed but
   * a larger one is not.
   */
  public static final int DEFAULT_MAX_ENTRIES = 16_384;

  private final NaturalBiomeProbe delegate;
  private final int maxEntries;
  /**
   * With access order set, every get moves an entry to the end, so the first key in iteration is
   * the least recently used; all three maps are guarded by this object's monitor.
   */
  private final Map<Long, Optional<DtcBiomeRole>> results =
      new LinkedHashMap<>(256, 0.75F, true);
  private final Map<Long, Flight> inFlight = new HashMap<>();
  private final Map<Long, Throwable> warmFailures = new HashMap<>();

  private static final class Flight {
    private final CompletableFuture<Optional<DtcBiomeRole>> result = new CompletableFuture<>();
    /**
     * Counts roleAt callers that joined this flight; it is changed and read only under the
     * monitor, and warm reads it to decide whether a failure was already seen.
     */
    private int waiters;
  }

  public BoundedNaturalBiomeProbe(NaturalBiomeProbe delegate) {
    this(delegate, DEFAULT_MAX_ENTRIES);
  }

  public BoundedNaturalBiomeProbe(NaturalBiomeProbe delegate, int maxEntries) {
    this.delegate = Objects.requireNonNull(delegate, "immutable biome probe");
    if (maxEntries < 1 || maxEntries > DEFAULT_MAX_ENTRIES) {
      throw new IllegalArgumentException("Invalid bounded biome cache capacity");
    }
    this.maxEntries = maxEntries;
  }

  @Override
  public Optional<DtcBiomeRole> roleAt(int blockX, int blockZ) {
    long key = key(blockX, blockZ);
    Flight flight;
    Flight waitingOn = null;
    synchronized (this) {
      Optional<DtcBiomeRole> cached = results.get(key);
      if (cached != null) {
        return cached;
      }
      // The parked failure is removed, so it is thrown only once and the following call samples
      // again.
      Throwable failure = warmFailures.remove(key);
      if (failure != null) {
        throw rethrow(failure);
      }
      waitingOn = inFlight.get(key);
      if (waitingOn != null) {
        // Incremented under the lock before waiting, so a failing warm sees this caller and does
        // not also park the failure.
        waitingOn.waiters++;
        flight = null;
      } else {
        flight = new Flight();
        inFlight.put(key, flight);
      }
    }
    if (flight == null) {
      return awaitConcurrentSample(waitingOn.result);
    }
    final Optional<DtcBiomeRole> value;
    try {
      // The delegate runs outside the monitor so lookups for other keys are not blocked; a null
      // result becomes a NullPointerException and follows the failure path.
      value = Objects.requireNonNull(delegate.roleAt(blockX, blockZ), "surface-biome result");
    } catch (RuntimeException | Error failure) {
      synchronized (this) {
        // The two-argument remove clears the entry only while it still maps to this flight.
        inFlight.remove(key, flight);
      }
      flight.result.completeExceptionally(failure);
      throw failure;
    }
    publish(key, flight, value);
    return value;
  }

  private void publish(long key, Flight flight, Optional<DtcBiomeRole> value) {
    synchronized (this) {
      inFlight.remove(key, flight);
      // The key is never already cached here, because a flight is created only when results lacks
      // it, so each put adds one entry and evicting at exactly capacity keeps size at most
      // maxEntries.
      if (results.size() == maxEntries) {
        results.remove(results.keySet().iterator().next());
      }
      results.put(key, value);
    }
    // The future is completed after leaving the monitor, so code that runs when waiters wake does
    // not run under the lock.
    flight.result.complete(value);
  }

  /** Samples a position into the cache ahead of its use. */
  public void warm(int blockX, int blockZ) {
    warm(blockX, blockZ, () -> true);
  }

  /**
   * Warms a position. A failure nobody is waiting on is kept for the next {@link #roleAt} only
   * while {@code stillRequested} holds; that check runs under the cache monitor.
   */
  public void warm(int blockX, int blockZ, BooleanSupplier stillRequested) {
    long key = key(blockX, blockZ);
    Flight flight;
    synchronized (this) {
      // warm never joins a flight or overrides a parked failure; a parked failure blocks
      // re-warming until roleAt consumes it or forgetWarmFailures drops it.
      if (results.containsKey(key) || inFlight.containsKey(key) || warmFailures.containsKey(key)) {
        return;
      }
      flight = new Flight();
      inFlight.put(key, flight);
    }
    final Optional<DtcBiomeRole> value;
    try {
      value = Objects.requireNonNull(delegate.roleAt(blockX, blockZ), "surface-biome result");
    } catch (RuntimeException | Error failure) {
      synchronized (this) {
        inFlight.remove(key, flight);
        // The failure is parked only if no roleAt joined, since joined callers already get it
        // through the future; the supplier runs under the monitor.
        if (flight.waiters == 0 && stillRequested.getAsBoolean()) {
          warmFailures.put(key, failure);
        }
      }
      flight.result.completeExceptionally(failure);
      return;
    }
    publish(key, flight, value);
  }

  /** Drops latent, not-yet-observed warming failures for the given positions. */
  public synchronized void forgetWarmFailures(int[] blockX, int[] blockZ) {
    if (warmFailures.isEmpty()) {
      return;
    }
    // Positions pair up by index, and extra entries in the longer array are ignored.
    for (int slot = 0; slot < Math.min(blockX.length, blockZ.length); slot++) {
      warmFailures.remove(key(blockX[slot], blockZ[slot]));
    }
  }

  private static long key(int x, int z) {
    // The mask stops a negative z from sign-extending over x; for example x=1, z=-1 gives
    // 0x00000001_FFFFFFFF.
    return ((long) x << 32) | (z & 0xFFFF_FFFFL);
  }

  /**
   * A RuntimeException is returned for the caller to throw, an Error is thrown here, and any other
   * throwable is wrapped.
   */
  private static RuntimeException rethrow(Throwable failure) {
    if (failure instanceof RuntimeException runtime) {
      return runtime;
    }
    if (failure instanceof Error error) {
      throw error;
    }
    return new CompletionException(failure);
  }

  private static Optional<DtcBiomeRole> awaitConcurrentSample(
      CompletableFuture<Optional<DtcBiomeRole>> result) {
    try {
      // join wraps failures in CompletionException; unwrapping gives waiters the same exception
      // type that the sampling thread threw.
      return result.join();
    } catch (CompletionException completion) {
      if (completion.getCause() instanceof RuntimeException runtime) {
        throw runtime;
      }
      if (completion.getCause() instanceof Error error) {
        throw error;
      }
      throw completion;
    }
  }

  synchronized int cachedEntryCount() {
    return results.size();
  }
}
