/*
 * Holds Lost Cities metadata maps and TimedCaches as bounded wrappers for a single thread,
 * checking every key, value and size against a validated Contract. Callers build a Contract and a
 * SuppliedSnapshot, then call allocate. That creates one BoundedMap per Role, wraps the timed
 * roles in an OwnedTimedCache, and copies in the five predefined indexes after recomputing their
 * definitions. The map and timed methods hand out these wrappers, and every operation starts with
 * guard. Any broken rule is stored in firstFailure, after which every later call rethrows that
 * same exception. Close, run from the owner thread, revalidates the predefined definitions and
 * then empties all maps.
 */
package com.ixnovik.cities.compat.lostcities;

import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import mcjty.lostcities.api.LostChunkCharacteristics;
import mcjty.lostcities.varia.ChunkCoord;
import mcjty.lostcities.varia.TimedCache;
import mcjty.lostcities.worldgen.IDimensionInfo;
import mcjty.lostcities.worldgen.lost.BiomeInfo;
import mcjty.lostcities.worldgen.lost.BuildingInfo;
import mcjty.lostcities.worldgen.lost.Railway;
import mcjty.lostcities.worldgen.lost.cityassets.CityStyle;
import mcjty.lostcities.worldgen.lost.cityassets.PredefinedCity;
import mcjty.lostcities.worldgen.lost.regassets.data.PredefinedBuilding;
import mcjty.lostcities.worldgen.lost.regassets.data.PredefinedStreet;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Native Lost Cities maps/TimedCaches bounded by an explicit contract and owned by a single thread. */
public final class DtcBoundedNativeMetadataCaches implements AutoCloseable {
  /**
   * Each role names one cache. timed picks the TimedCache wrapper, dimensionKey means the only key
   * is the contract dimension rather than a ChunkCoord, and predefined marks a read-only index
   * filled from the snapshot. A stored value's class must equal valueType exactly, not a subclass.
   */
  public enum Role {
    BUILDING_INFO(true, false, false, BuildingInfo.class),
    CHARACTERISTICS(true, false, false, LostChunkCharacteristics.class),
    CITY_LEVEL(true, false, false, Integer.class),
    MEMOIZATION_LOCKS(false, true, false, Object.class),
    CITY_STYLE(true, false, false, CityStyle.class),
    PREDEFINED_CITY(false, false, true, PredefinedCity.class),
    PREDEFINED_BUILDING(false, false, true, PredefinedBuilding.class),
    PREDEFINED_STREET(false, false, true, PredefinedStreet.class),
    /**
     * Resolved by name while the enum initializes; if the class is absent, nativeClass throws and
     * Role cannot initialize, so no cache can be built.
     */
    OCCUPIED_BUILDING(false, false, true, nativeClass("mcjty.lostcities.worldgen.lost.City$PreDefBuildingOffset")),
    OCCUPIED_STREET(false, false, true, PredefinedStreet.class),
    HIGHWAY_NOISE(false, true, false, nativeClass("mcjty.lostcities.worldgen.lost.Highway$HighwayNoise")),
    X_HIGHWAY_LEVEL(false, false, false, Integer.class),
    Z_HIGHWAY_LEVEL(false, false, false, Integer.class),
    RAIL_INFO(false, false, false, Railway.RailChunkInfo.class),
    BIOME_INFO(true, false, false, BiomeInfo.class);
    private final boolean timed, dimensionKey, predefined;
    private final Class<?> valueType;

    Role(boolean timed, boolean dimensionKey, boolean predefined, Class<?> valueType) {
      this.timed = timed;
      this.dimensionKey = dimensionKey;
      this.predefined = predefined;
      this.valueType = valueType;
    }
  }

  /**
   * Caps are 65,536 entries per role and 262,144 across roles, which is also the cap on bounds
   * area and on items per DefinitionBudget. A list inside a city definition holds at most 65,536
   * items, and strings are limited to 16,384 characters each and 16,777,216 in total.
   */
  private static final int MAX_ENTRIES_PER_ROLE = 65_536;
  private static final int MAX_TOTAL_ENTRIES = 262_144;
  private static final int MAX_DEFINITION_ITEMS = 65_536;
  private static final int MAX_DEFINITION_STRING = 16_384;
  private static final int MAX_DEFINITION_CHARACTERS = 16_777_216;

  /**
   * Half-open chunk rectangle. For example, 0..512 by 0..512 has area 262,144 and passes, while
   * 513 by 512 gives 262,656 and is rejected.
   */
  public record Bounds(int minChunkX, int minChunkZ, int maxChunkXExclusive, int maxChunkZExclusive) {
    public Bounds {
      // Computed in long so extreme int corners cannot overflow; the per-side caps run before the
      // product, so width * depth also stays well inside long.
      long width = (long) maxChunkXExclusive - minChunkX;
      long depth = (long) maxChunkZExclusive - minChunkZ;
      if (width <= 0L
          || depth <= 0L
          || width > MAX_TOTAL_ENTRIES
          || depth > MAX_TOTAL_ENTRIES
          || width * depth > MAX_TOTAL_ENTRIES) {
        throw new IllegalArgumentException("Native metadata bounds exceed a finite query closure");
      }
    }

    /**
     * Tests chunk coordinates only; the coordinate's dimension is checked separately in checkKey.
     */
    private boolean contains(ChunkCoord coord) {
      return coord.chunkX() >= minChunkX
          && coord.chunkX() < maxChunkXExclusive
          && coord.chunkZ() >= minChunkZ
          && coord.chunkZ() < maxChunkZExclusive;
    }

    private long area() {
      return ((long) maxChunkXExclusive - minChunkX) * ((long) maxChunkZExclusive - minChunkZ);
    }
  }

  /**
   * expectedProvider is matched by identity against BuildingInfo.provider, dimension by identity
   * against keys, and limits must give every Role its own budget.
   */
  public record Contract(
      IDimensionInfo expectedProvider,
      ResourceKey<Level> dimension,
      Bounds bounds,
      Map<Role, Integer> limits) {
    public Contract {
      Objects.requireNonNull(expectedProvider, "expected native provider identity");
      Objects.requireNonNull(dimension, "native dimension");
      Objects.requireNonNull(bounds, "native query bounds");
      // A ResourceKey from any registry other than the dimension registry is refused even though
      // its type parameter says Level.
      if (!dimension.registry().equals(Registries.DIMENSION.location())) {
        throw new IllegalArgumentException("Native metadata dimension key has the wrong registry");
      }
      Objects.requireNonNull(limits, "explicit limits for every cache role");
      EnumMap<Role, Integer> copy = new EnumMap<>(Role.class);
      int count = 0;
      long total = 0L;
      // Entries are read as wildcards and type-tested, so a raw map with wrong keys or values
      // fails here. Dimension-keyed roles get exactly one slot, since their only legal key is the
      // contract dimension, and chunk-keyed roles cannot exceed the bounds area; with 16x16
      // bounds, a chunk role allows at most 256.
      for (Map.Entry<?, ?> entry : limits.entrySet()) {
        count++;
        if (count > Role.values().length
            || !(entry.getKey() instanceof Role role)
            || !(entry.getValue() instanceof Integer limit)
            || limit <= 0
            || limit > MAX_ENTRIES_PER_ROLE
            || (role.dimensionKey && limit != 1)
            || (!role.dimensionKey && limit > bounds.area())
            || copy.putIfAbsent(role, limit) != null) {
          throw new IllegalArgumentException("Invalid/duplicate/unbounded native cache role limit");
        }
        total += limit;
      }
      // All fifteen roles must appear, and the sum of their limits must stay within 262,144.
      if (copy.size() != Role.values().length || total > MAX_TOTAL_ENTRIES) {
        throw new IllegalArgumentException("Incomplete or excessive native cache budgets");
      }
      // Kept as an immutable copy, so later changes to the caller's map cannot alter the budgets.
      limits = Map.copyOf(copy);
    }
  }

  /** Validated, immutable predefined indexes and their definitions, supplied before allocation. */
  public static final class SuppliedSnapshot {
    /**
     * For each predefined role, the chunk-keyed values plus the definition captured from each
     * value when the snapshot was built; allocation compares freshly computed definitions against
     * the captured ones.
     */
    private final Map<Role, Map<Object, Object>> indexes;
    private final Map<Role, Map<Object, Object>> definitions;

    private SuppliedSnapshot(
        Map<Role, Map<Object, Object>> indexes, Map<Role, Map<Object, Object>> definitions) {
      this.indexes = Map.copyOf(indexes);
      this.definitions = Map.copyOf(definitions);
    }

    /**
     * Accepts exactly the five predefined roles, each mapping exact ChunkCoord keys to values of
     * exactly the role's valueType. One DefinitionBudget spans the whole snapshot, so item and
     * character totals accumulate across all roles, and entry counts are capped per role and
     * overall.
     */
    public static SuppliedSnapshot of(Map<Role, ? extends Map<?, ?>> supplied) {
      Objects.requireNonNull(supplied, "all five supplied predefined indexes");
      EnumMap<Role, Map<Object, Object>> indexes = new EnumMap<>(Role.class);
      EnumMap<Role, Map<Object, Object>> definitions = new EnumMap<>(Role.class);
      int roles = 0, total = 0;
      DefinitionBudget definitionBudget = new DefinitionBudget();
      for (Map.Entry<?, ?> outer : supplied.entrySet()) {
        if (++roles > 5
            || !(outer.getKey() instanceof Role role)
            || !role.predefined
            || !(outer.getValue() instanceof Map<?, ?> input)
            || indexes.containsKey(role)) {
          throw new IllegalArgumentException("Incomplete, duplicate or unexpected predefined role");
        }
        // putIfAbsent into a HashMap rejects keys that repeat under ChunkCoord.equals, which the
        // input map may hold if it compares keys another way.
        Map<Object, Object> values = new HashMap<>(), states = new HashMap<>();
        int count = 0;
        for (Map.Entry<?, ?> entry : input.entrySet()) {
          if (++count > MAX_ENTRIES_PER_ROLE
              || ++total > MAX_TOTAL_ENTRIES
              || entry.getKey() == null
              || entry.getKey().getClass() != ChunkCoord.class
              || entry.getValue() == null
              || entry.getValue().getClass() != role.valueType
              || values.putIfAbsent(entry.getKey(), entry.getValue()) != null) {
            throw new IllegalArgumentException("Invalid/duplicate/unbounded predefined index entry");
          }
          // The definition is captured now so that allocation, and every later read, can detect a
          // value mutated after it was supplied.
          states.put(
              entry.getKey(), definition(role, entry.getValue(), definitionBudget));
        }
        indexes.put(role, Map.copyOf(values));
        definitions.put(role, Map.copyOf(states));
      }
      // The loop above only sees roles that are present, so an omitted predefined role is caught
      // here.
      for (Role role : Role.values()) {
        if (role.predefined && !indexes.containsKey(role)) {
          throw new IllegalArgumentException("Missing supplied predefined index: " + role);
        }
      }
      return new SuppliedSnapshot(indexes, definitions);
    }
  }

  /**
   * Captured at construction; only this thread may use or close the caches.
   */
  private final Thread owner = Thread.currentThread();
  private final Contract contract;
  private final EnumMap<Role, BoundedMap> maps = new EnumMap<>(Role.class);
  private final EnumMap<Role, OwnedTimedCache> timed = new EnumMap<>(Role.class);
  /**
   * Holds only the first failure; once it is set, guard rethrows it on every call, so one
   * violation disables every role for good.
   */
  private final AtomicReference<IllegalStateException> firstFailure = new AtomicReference<>();
  private volatile boolean closed;

  /**
   * The predefined maps are filled directly through data and definitions, bypassing mutable(),
   * which would reject writes to them. Each predefined entry is rechecked against the contract
   * (key in dimension and bounds, exact value type, city coordinates) and its definition
   * recomputed. A mismatch with the snapshot means the value changed between snapshot and
   * allocation.
   */
  private DtcBoundedNativeMetadataCaches(Contract contract, SuppliedSnapshot supplied) {
    this.contract = Objects.requireNonNull(contract, "native cache contract");
    Objects.requireNonNull(supplied, "explicit predefined snapshot");
    for (Role role : Role.values()) {
      BoundedMap map = new BoundedMap(role);
      maps.put(role, map);
      if (role.timed) {
        timed.put(role, new OwnedTimedCache(map));
      }
      if (role.predefined) {
        Map<Object, Object> values = supplied.indexes.get(role);
        // The snapshot caps a predefined role at 65,536 entries, but the contract may grant that
        // role fewer slots.
        if (values == null || values.size() > contract.limits().get(role)) {
          throw new IllegalArgumentException("Supplied predefined index exceeds its explicit role limit");
        }
        for (Map.Entry<Object, Object> entry : values.entrySet()) {
          checkKey(role, entry.getKey());
          checkValue(role, entry.getKey(), entry.getValue());
          Object expected = supplied.definitions.get(role).get(entry.getKey());
          if (!expected.equals(definition(role, entry.getValue()))) {
            throw new IllegalArgumentException("Supplied predefined definition changed before allocation");
          }
          map.data.put(entry.getKey(), entry.getValue());
          map.definitions.put(entry.getKey(), expected);
        }
      }
    }
  }

  public static DtcBoundedNativeMetadataCaches allocate(Contract contract, SuppliedSnapshot supplied) {
    return new DtcBoundedNativeMetadataCaches(contract, supplied);
  }

  /**
   * Returns the live wrapper, not a copy; timed roles are refused here and must be reached through
   * timed.
   */
  public Map<Object, Object> map(Role role) {
    guard();
    if (role == null || role.timed) {
      throw fail("Requested role is not a native Map");
    }
    return maps.get(role);
  }

  public TimedCache<Object, Object> timed(Role role) {
    guard();
    if (role == null || !role.timed) {
      throw fail("Requested role is not a native TimedCache");
    }
    return timed.get(role);
  }

  public boolean authorizesExecution() { return false; }

  public boolean worldEvidence() { return false; }

  public boolean provenanceVerified() { return false; }

  /**
   * Order matters: a recorded failure wins over the thread and closed checks. After a call from a
   * foreign thread has recorded a failure, even the owner gets that original exception.
   */
  private void guard() {
    IllegalStateException failure = firstFailure.get();
    if (failure != null) {
      throw failure;
    }
    if (Thread.currentThread() != owner) {
      throw fail("Native metadata cache used from a foreign thread");
    }
    if (closed) {
      throw fail("Native metadata caches are closed");
    }
  }

  /**
   * Dimension-keyed roles accept only the very ResourceKey instance the contract holds. Chunk
   * roles need an exact ChunkCoord whose dimension is that same instance and whose chunk lies
   * inside bounds. A null key fails in both branches.
   */
  private void checkKey(Role role, Object key) {
    if (role.dimensionKey) {
      if (key != contract.dimension()) {
        throw fail("Foreign native dimension cache key: " + role);
      }
    } else if (key == null
        || key.getClass() != ChunkCoord.class
        || ((ChunkCoord) key).dimension() != contract.dimension()
        || !contract.bounds().contains((ChunkCoord) key)) {
      throw fail("Native metadata key escaped its exact dimension/query closure: " + role);
    }
  }

  /**
   * Beyond the exact class, a BuildingInfo must carry the contract's provider instance and the
   * key's own coordinate. A PredefinedCity must sit in the contract dimension at the key's chunk X
   * and Z.
   */
  private void checkValue(Role role, Object key, Object value) {
    if (value == null || value.getClass() != role.valueType) {
      throw fail("Wrong native metadata value type: " + role);
    }
    if (role == Role.BUILDING_INFO) {
      BuildingInfo info = (BuildingInfo) value;
      if (info.provider != contract.expectedProvider() || !key.equals(info.coord)) {
        throw fail("Native BuildingInfo has a foreign provider or coordinate");
      }
    } else if (role == Role.PREDEFINED_CITY) {
      PredefinedCity city = (PredefinedCity) value;
      ChunkCoord coord = (ChunkCoord) key;
      if (city.getDimension() != contract.dimension()
          || city.getChunkX() != coord.chunkX()
          || city.getChunkZ() != coord.chunkZ()) {
        throw fail("Supplied predefined city key differs from its native definition");
      }
    }
  }

  private IllegalStateException fail(String reason) { return fail(reason, null); }

  /**
   * Records the reason only if nothing has failed before, then returns whichever exception was
   * recorded first. Callers throw the result, so a later message gives way to the earlier failure.
   */
  private IllegalStateException fail(String reason, Throwable cause) {
    firstFailure.compareAndSet(null, new IllegalStateException(reason, cause));
    return firstFailure.get();
  }

  /**
   * Map view over data that applies the contract on every access. definitions holds the snapshot
   * definition per key for predefined roles and stays empty for other roles, and inCallback is
   * true only while a computeIfAbsent mapping function runs.
   */
  private final class BoundedMap extends AbstractMap<Object, Object> {
    private final Role role;
    private final Map<Object, Object> data = new HashMap<>(), definitions = new HashMap<>();
    private boolean inCallback;

    private BoundedMap(Role role) { this.role = role; }

    /**
     * Blocks every operation on this map, including through its OwnedTimedCache, from inside its
     * own mapping callback; maps of other roles remain usable there.
     */
    private void enter() {
      guard();
      if (inCallback) {
        throw fail("Reentrant operation on the computing native cache: " + role);
      }
    }

    private void mutable() {
      enter();
      if (role.predefined) {
        throw fail("Supplied predefined indexes are read-only: " + role);
      }
    }

    /**
     * Replacing an existing key never needs room, while a new key needs size below the role limit.
     * Example: with limit 4 and four entries, a fifth distinct key fails, but overwriting one of
     * the four succeeds.
     */
    private void room(Object key) {
      if (!data.containsKey(key) && data.size() >= contract.limits().get(role)) {
        throw fail("Native metadata cache role budget exhausted before mutation/callback: " + role);
      }
    }

    /**
     * A null value means absent and passes through. For predefined roles, the definition is
     * rebuilt with a fresh budget and compared with the snapshot's. A mismatch throws a
     * RuntimeException that the catch below also sees, but fail keeps the first exception, so the
     * mismatch is what propagates. Only an exception raised while rebuilding gets the
     * cannot-be-revalidated message.
     */
    private Object checked(Object key, Object value) {
      if (value != null) {
        checkValue(role, key, value);
        if (role.predefined) {
          try {
            if (!definitions.get(key).equals(definition(role, value))) {
              throw fail("Supplied predefined definition changed after snapshot: " + role);
            }
          } catch (RuntimeException | Error failure) {
            throw fail(
                "Supplied predefined definition cannot be revalidated: " + role, failure);
          }
        }
      }
      return value;
    }

    /**
     * Revalidates every predefined entry; size, isEmpty and close run it, so whole-map answers are
     * only given while all values still match the snapshot.
     */
    private void checkDefinitions() {
      if (role.predefined) {
        for (Map.Entry<Object, Object> entry : data.entrySet()) {
          checked(entry.getKey(), entry.getValue());
        }
      }
    }

    @Override public int size() { enter(); checkDefinitions(); return data.size(); }

    @Override public boolean isEmpty() { enter(); checkDefinitions(); return data.isEmpty(); }

    /**
     * Presence means a non-null stored value, and no stored value is null because every write
     * passes checkValue.
     */
    @Override public boolean containsKey(Object key) {
      enter();
      checkKey(role, key);
      return checked(key, data.get(key)) != null;
    }

    @Override public Object get(Object key) {
      enter();
      checkKey(role, key);
      return checked(key, data.get(key));
    }

    /**
     * A non-null fallback must itself be a valid value for the key, and predefined roles refuse
     * one outright; a null fallback skips both checks.
     */
    @Override public Object getOrDefault(Object key, Object fallback) {
      enter();
      checkKey(role, key);
      if (fallback != null) {
        if (role.predefined) {
          throw fail("Predefined index cannot invent a fallback definition");
        }
        checkValue(role, key, fallback);
      }
      Object value = checked(key, data.get(key));
      return value == null ? fallback : value;
    }

    /**
     * All checks run before the write, so a rejected put leaves data unchanged; returns the
     * replaced value or null.
     */
    @Override public Object put(Object key, Object value) {
      mutable();
      checkKey(role, key);
      checkValue(role, key, value);
      room(key);
      return data.put(key, value);
    }

    /**
     * room runs before the existing-value check, but a key already present always has room, so it
     * only limits new keys.
     */
    @Override public Object putIfAbsent(Object key, Object value) {
      mutable();
      checkKey(role, key);
      checkValue(role, key, value);
      room(key);
      Object existing = checked(key, data.get(key));
      if (existing == null) {
        data.put(key, value);
      }
      return existing;
    }

    /**
     * An existing value is returned without running the callback. The budget is checked before the
     * callback, so no work is done for a key that could not be stored, and again after it, behind
     * guard, because the callback may close the caches or record a failure elsewhere. A callback
     * exception becomes the first failure, and a null result is returned but not stored, so the
     * next call computes again.
     */
    @Override public Object computeIfAbsent(Object key, Function<? super Object, ?> mappingFunction) {
      mutable();
      checkKey(role, key);
      if (mappingFunction == null) {
        throw fail("Native cache mapping function is null");
      }
      Object existing = checked(key, data.get(key));
      if (existing != null) {
        return existing;
      }
      room(key);
      Object value;
      inCallback = true;
      try {
        value = mappingFunction.apply(key);
      } catch (RuntimeException | Error failure) {
        throw fail("Native cache mapping callback failed: " + role, failure);
      } finally {
        inCallback = false;
      }
      guard();
      if (value != null) {
        checkValue(role, key, value);
        room(key);
        data.put(key, value);
      }
      return value;
    }

    /**
     * guard runs first so an earlier failure takes precedence. Otherwise the refused operation is
     * itself recorded as a failure, so calling any method below, including equals, hashCode or
     * toString, disables every role.
     */
    private IllegalStateException unsupported(String operation) {
      guard();
      return fail("Unsupported native cache operation " + operation + ": " + role);
    }
    @Override public boolean containsValue(Object value) { throw unsupported("containsValue"); }
    @Override public Object remove(Object key) { throw unsupported("remove"); }
    @Override public void putAll(Map<?, ?> values) { throw unsupported("putAll"); }
    @Override public void clear() { throw unsupported("clear"); }
    @Override public Set<Object> keySet() { throw unsupported("keySet"); }
    @Override public Collection<Object> values() { throw unsupported("values"); }
    @Override public Set<Entry<Object, Object>> entrySet() { throw unsupported("entrySet"); }
    @Override public boolean remove(Object key, Object value) { throw unsupported("remove(key,value)"); }
    @Override public boolean replace(Object key, Object oldValue, Object value) { throw unsupported("replace(old,new)"); }
    @Override public Object replace(Object key, Object value) { throw unsupported("replace"); }
    @Override public void replaceAll(BiFunction<? super Object, ? super Object, ?> function) { throw unsupported("replaceAll"); }
    @Override public Object computeIfPresent(Object key, BiFunction<? super Object, ? super Object, ?> function) { throw unsupported("computeIfPresent"); }
    @Override public Object compute(Object key, BiFunction<? super Object, ? super Object, ?> function) { throw unsupported("compute"); }
    @Override public Object merge(Object key, Object value, BiFunction<? super Object, ? super Object, ?> function) { throw unsupported("merge"); }
    @Override public void forEach(BiConsumer<? super Object, ? super Object> action) { throw unsupported("forEach"); }
    @Override public boolean equals(Object other) { throw unsupported("equals/traversal"); }
    @Override public int hashCode() { throw unsupported("hashCode/traversal"); }
    @Override public String toString() { throw unsupported("toString/traversal"); }
  }

  /**
   * Presents a BoundedMap as the TimedCache type. get, put and computeIfAbsent go straight to it
   * and get the same checks and budget, while clear reaches BoundedMap.clear, which refuses and
   * records a failure.
   */
  private final class OwnedTimedCache extends TimedCache<Object, Object> {
    private final BoundedMap owned;
    private OwnedTimedCache(BoundedMap owned) { super(() -> 0); this.owned = owned; }
    public void clear() { owned.clear(); }
    public Object get(Object key) { return owned.get(key); }
    public void put(Object key, Object value) { owned.put(key, value); }
    public Object computeIfAbsent(Object key, Function<Object, Object> mappingFunction) {
      return owned.computeIfAbsent(key, mappingFunction);
    }
  }

  /**
   * Only the owner may close, and a second close returns at once. If nothing has failed yet,
   * predefined definitions are revalidated one last time. The finally block always marks the
   * caches closed and empties data and definitions, even when an Error escapes, before any
   * detected failure is thrown. A mismatch is already recorded by checked, so detected is that
   * earlier exception.
   */
  @Override
  public void close() {
    if (Thread.currentThread() != owner) {
      throw fail("Native metadata caches closed from a foreign thread");
    }
    if (closed) {
      return;
    }
    IllegalStateException detected = null;
    try {
      if (firstFailure.get() == null) {
        for (BoundedMap map : maps.values()) {
          map.checkDefinitions();
        }
      }
    } catch (RuntimeException failure) {
      detected = fail("Supplied predefined definitions changed before cache close", failure);
    } finally {
      closed = true;
      for (BoundedMap map : maps.values()) {
        map.data.clear();
        map.definitions.clear();
      }
    }
    if (detected != null) {
      throw detected;
    }
  }

  /**
   * Loads by name through ChunkCoord's class loader without running static initializers; a missing
   * class becomes an IllegalStateException while Role initializes.
   */
  private static Class<?> nativeClass(String name) {
    try {
      return Class.forName(name, false, ChunkCoord.class.getClassLoader());
    } catch (ClassNotFoundException missing) {
      throw new IllegalStateException("Required native cache value ABI missing: " + name, missing);
    }
  }

  /**
   * A fresh budget per call, so revalidation limits one value at a time, while SuppliedSnapshot.of
   * shares one budget across the whole snapshot.
   */
  private static Object definition(Role role, Object value) {
    return definition(role, value, new DefinitionBudget());
  }

  /**
   * Builds a comparable form of a predefined value. Buildings and streets are compared as the
   * values themselves, an occupied building as its building plus x and z offsets read
   * reflectively, and a city as a list of its fields with the nested lists copied. Each call
   * counts one item and charges the strings it reads; roles outside the five predefined ones are
   * rejected.
   */
  private static Object definition(Role role, Object value, DefinitionBudget budget) {
    budget.item();
    if (role == Role.PREDEFINED_BUILDING) {
      budget.string(((PredefinedBuilding) value).building());
      return value;
    }
    if (role == Role.PREDEFINED_STREET || role == Role.OCCUPIED_STREET) {
      return value;
    }
    if (role == Role.OCCUPIED_BUILDING) {
      try {
        Method buildingMethod = role.valueType.getDeclaredMethod("building");
        Method xMethod = role.valueType.getDeclaredMethod("offsetX");
        Method zMethod = role.valueType.getDeclaredMethod("offsetZ");
        // setAccessible lifts Java access checks, so the accessors can be invoked whatever their
        // declared visibility.
        buildingMethod.setAccessible(true);
        xMethod.setAccessible(true);
        zMethod.setAccessible(true);
        Object raw = buildingMethod.invoke(value);
        if (raw == null || raw.getClass() != PredefinedBuilding.class) {
          throw new IllegalArgumentException("Invalid supplied native occupied-building definition");
        }
        budget.string(((PredefinedBuilding) raw).building());
        return List.of(raw, xMethod.invoke(value), zMethod.invoke(value));
      } catch (ReflectiveOperationException failure) {
        throw new IllegalArgumentException("Native predefined-offset value ABI differs", failure);
      }
    }
    if (role != Role.PREDEFINED_CITY) {
      throw new IllegalArgumentException("Not a predefined definition role");
    }
    PredefinedCity city = (PredefinedCity) value;
    // Id and dimension must be non-null, and their text forms count against the character budget.
    budget.string(Objects.requireNonNull(city.getId()).toString());
    budget.string(Objects.requireNonNull(city.getDimension()).location().toString());
    if (city.getCityStyle() != null) {
      budget.string(city.getCityStyle());
    }
    // The style is wrapped in Optional because List.of rejects null elements. Copying both lists
    // means a later change to the city's own lists makes the two definitions differ.
    return List.of(city.getId(), city.getDimension(), city.getChunkX(), city.getChunkZ(),
        city.getRadius(), Optional.ofNullable(city.getCityStyle()),
        copiedDefinitionList(city.getPredefinedBuildings(), PredefinedBuilding.class, budget),
        copiedDefinitionList(city.getPredefinedStreets(), PredefinedStreet.class, budget));
  }

  /**
   * Every item must be non-null and of exactly expectedType, with at most 65,536 items per list.
   * Each item counts toward the shared item budget, and building names count toward the character
   * budget.
   */
  private static List<?> copiedDefinitionList(
      List<?> source, Class<?> expectedType, DefinitionBudget budget) {
    Objects.requireNonNull(source, "native predefined definition list");
    List<Object> copy = new ArrayList<>();
    for (Object item : source) {
      if (copy.size() >= MAX_DEFINITION_ITEMS
          || item == null
          || item.getClass() != expectedType) {
        throw new IllegalArgumentException("Unbounded or invalid native predefined definition list");
      }
      budget.item();
      if (item instanceof PredefinedBuilding building) {
        budget.string(building.building());
      }
      copy.add(item);
    }
    return List.copyOf(copy);
  }

  /**
   * Running totals for one definition pass: up to 262,144 items and 16,777,216 string characters,
   * with no single string over 16,384. Example: two building names of 10,000 characters each add
   * 20,000 to characters.
   */
  private static final class DefinitionBudget {
    private int items;
    private long characters;

    private void item() {
      if (++items > MAX_TOTAL_ENTRIES) {
        throw new IllegalArgumentException("Supplied predefined snapshot exceeds its total definition budget");
      }
    }

    private void string(String value) {
      if (value == null || value.length() > MAX_DEFINITION_STRING
          || (characters += value.length()) > MAX_DEFINITION_CHARACTERS) {
        throw new IllegalArgumentException("Invalid or unbounded native predefined definition strings");
      }
    }
  }
}
