/*
 * Keeps each water supply region's switch positions, outage clock and open outage, and saves them
 * through a codec that writes a compound tag and reads it back strictly. Records sit in a sorted
 * map keyed by region id. A missing record reads as Region.FRESH, and put drops any record that
 * becomes FRESH, so saves never hold defaults and decode rejects them. find loads the saved data,
 * and it creates empty data only when no file exists. Accessors and mutators synchronize on the
 * instance, and encode takes the same lock while it walks the map.
 */
package com.ixnovik.cities.water;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.jspecify.annotations.Nullable;

/**
 * Switch positions and the fault lifecycle of each water supply region.
 */
public final class WaterFacilityStates extends Port211.CodecSavedData {
  /** Current save format. */
  public static final String SCHEMA = "dtc-cities-water-supply-v2";
  /** Older format of bare switch states, still loadable. */
  static final String SCHEMA_V1 = "dtc-cities-water-supply-v1";
  public static final ResourceLocation ID =
      ResourceLocation.fromNamespaceAndPath("b7_cities", "water_supply");
  /** Upper bound on stored region records. */
  static final int MAX_REGIONS = 256;
  /**
   * Ids are 1 to 128 characters from lowercase letters, digits and _ . : / -, for example
   * b7_cities:fresh. The same pattern is checked on lookups and on decode.
   */
  private static final Pattern REGION = Pattern.compile("[a-z0-9_.:/-]{1,128}");
  /**
   * decode compares key sets with equals, so any extra or missing top-level key rejects the whole
   * file.
   */
  private static final Set<String> FIELDS = Set.of("schema", "regions");
  /** Schema 1 records are nothing but the two switches. */
  private static final Set<String> STATE_FIELDS_V1 = Set.of("waterworks", "treatment_plant");
  /**
   * A schema 2 record must hold exactly these keys; withIncidentKeys adds incident while an outage
   * is open.
   */
  private static final Set<String> RECORD_FIELDS =
      Set.of("waterworks", "treatment_plant", "active_ticks", "used", "next_incident",
          "serial", "last_fault");
  private static final Set<String> INCIDENT_FIELDS =
      Set.of("serial", "fault", "stage", "stocked");
  /**
   * flatXmap lets decode report bad data as a DataResult error instead of throwing; encoding
   * always succeeds.
   */
  public static final Codec<WaterFacilityStates> CODEC =
      CompoundTag.CODEC.flatXmap(WaterFacilityStates::decode,
          states -> DataResult.success(states.encode()));
  public static final Port211.SavedType<WaterFacilityStates> TYPE =
      new Port211.SavedType<>(ID, WaterFacilityStates::new, CODEC);

  /** Progress of an open outage. */
  public enum Stage {
    BROKEN,
    INSPECTED,
    REPAIRED;

    /**
     * The lowercased name is what encode stores as the stage, and stage() matches it when reading
     * back.
     */
    String id() {
      return name().toLowerCase(Locale.ROOT);
    }
  }

  /** One open outage; its serial must be the region's latest. */
  public record Incident(int serial, WaterFault fault, Stage stage, boolean stocked) {
    /**
     * The serial must be at least 1, so a region serial of 0 means the region has had no outage
     * yet.
     */
    public Incident {
      Objects.requireNonNull(fault, "fault");
      Objects.requireNonNull(stage, "stage");
      if (serial < 1) {
        throw new IllegalArgumentException("incident serial");
      }
    }
  }

  /** Effective state of both facilities: a switched-on facility reads off while its fault is open. */
  public record State(boolean waterworks, boolean treatmentPlant) {
    public static final State RUNNING = new State(true, true);
  }

  /**
   * Stored record of one region: switch positions, the outage clock, the last fault and the open
   * outage.
   */
  public record Region(boolean waterworksSwitch, boolean treatmentSwitch, long activeTicks,
      boolean used, long nextIncident, int serial, Optional<WaterFault> lastFault,
      Optional<Incident> incident) {
    /** Default record: both switches on, never used, never faulted; it is never stored. */
    public static final Region FRESH = new Region(true, true, 0, false, 0, 0,
        Optional.empty(), Optional.empty());

    /**
     * decode catches the IllegalArgumentException thrown here and reports the offending region id.
     */
    public Region {
      Objects.requireNonNull(lastFault, "last fault");
      Objects.requireNonNull(incident, "incident");
      if (activeTicks < 0 || nextIncident < 0 || serial < 0) {
        throw new IllegalArgumentException("negative water supply counter");
      }
      // An open incident always carries the region's newest serial.
      if (incident.isPresent() && incident.get().serial() != serial) {
        throw new IllegalArgumentException("open outage is not the region's latest");
      }
      // No outage may be scheduled before the region is first used.
      if (!used && nextIncident != 0) {
        throw new IllegalArgumentException("outage planned before first use");
      }
    }

    public State state() {
      // This is null when no outage is open, so neither facility is then forced off.
      var broken = incident.map(candidate -> candidate.fault().facility()).orElse(null);
      // Example: both switches on with an open TREATMENT_FILTER incident gives State(true, false),
      // which supply maps to DIRTY.
      return new State(waterworksSwitch && broken != WaterSupplyRegion.FacilityKind.WATERWORKS,
          treatmentSwitch && broken != WaterSupplyRegion.FacilityKind.TREATMENT_PLANT);
    }

    Region withSwitch(WaterSupplyRegion.FacilityKind facility, boolean enabled) {
      // Only WATERWORKS changes the first switch; any other facility value changes the treatment
      // switch. All other fields are copied unchanged.
      return facility == WaterSupplyRegion.FacilityKind.WATERWORKS
          ? new Region(enabled, treatmentSwitch, activeTicks, used, nextIncident,
              serial, lastFault, incident)
          : new Region(waterworksSwitch, enabled, activeTicks, used, nextIncident,
              serial, lastFault, incident);
    }
  }

  /**
   * Holds only non-FRESH records; TreeMap makes encode walk them in id order.
   */
  private final Map<String, Region> regions = new TreeMap<>();

  /**
   * Loads the saved water supply data, refusing to replace a file that exists but could not be
   * loaded.
   */
  public static WaterFacilityStates find(DimensionDataStorage storage, Path saveRoot) {
    var data = storage.get(TYPE.factory(), TYPE.name());
    // A null result from get covers both a missing file and an unreadable one, and the file check
    // below tells the two apart.
    if (data != null) {
      return data;
    }
    Path file = SrvPort.savedDataFile(saveRoot, TYPE);
    // notExists is false when the file exists and also when its existence cannot be determined.
    // NOFOLLOW_LINKS makes a symlink count as existing. Throwing keeps computeIfAbsent from
    // creating empty data that would later be saved over the unreadable file.
    if (!Files.notExists(file, LinkOption.NOFOLLOW_LINKS)) {
      throw new IllegalStateException(
          "water supply file exists or cannot be checked but could not be loaded; "
              + "explicit recovery required: " + file);
    }
    // Reached only when no file exists, so new empty data is created.
    return storage.computeIfAbsent(TYPE.factory(), TYPE.name());
  }

  public synchronized Region region(String regionId) {
    // The id is validated first, so a malformed id throws instead of reading as FRESH.
    return regions.getOrDefault(requireRegion(regionId), Region.FRESH);
  }

  public synchronized State state(String regionId) {
    return region(regionId).state();
  }

  /** Immutable copy of all stored regions. */
  public synchronized Map<String, Region> snapshot() {
    // Region records are immutable, so later puts do not change the copy.
    return Map.copyOf(regions);
  }

  /** Number of regions with an open outage. */
  public synchronized int openIncidents() {
    return (int) regions.values().stream().filter(region -> region.incident().isPresent()).count();
  }

  public synchronized boolean set(
      String regionId, WaterSupplyRegion.FacilityKind facility, boolean enabled) {
    Objects.requireNonNull(facility, "facility");
    // Returns true only if the switch actually changed the stored state.
    return put(regionId, region(regionId).withSwitch(facility, enabled));
  }

  synchronized boolean put(String regionId, Region next) {
    Objects.requireNonNull(next, "region");
    // region() validates the id, and an unchanged record returns false without marking the data
    // dirty. A FRESH record for an absent id equals the default and stops here, so the removal
    // below only ever removes existing records.
    if (next.equals(region(regionId))) {
      return false;
    }
    // The cap applies only to new ids, so existing records can still be updated or removed at 256.
    if (!regions.containsKey(regionId) && regions.size() >= MAX_REGIONS) {
      throw new IllegalStateException("too many water supply regions");
    }
    if (next.equals(Region.FRESH)) {
      regions.remove(regionId); // the clock is currently stopped and the switches are defaults
    } else {
      regions.put(regionId, next);
    }
    // Marks the data as changed so that it is saved.
    setDirty();
    return true;
  }

  /** Water delivered for the given facility state. */
  public static Supply supply(State state) {
    // Example: waterworks off gives NONE whatever the treatment plant reads; waterworks on with
    // the treatment plant off gives DIRTY.
    if (!state.waterworks()) {
      return Supply.NONE;
    }
    return state.treatmentPlant() ? Supply.CLEAN : Supply.DIRTY;
  }

  public enum Supply {
    CLEAN,
    DIRTY,
    NONE
  }

  /** Test fixture: the encoded form of a fresh region, which real saves never contain. */
  CompoundTag encodeFreshForTest() {
    // This uses a separate instance and writes the map directly, skipping put, so a FRESH record
    // can be stored and encoded.
    var fixture = new WaterFacilityStates();
    fixture.regions.put("b7_cities:fresh", Region.FRESH);
    return Port211.getCompound((CompoundTag) fixture.encode().get("regions"), "b7_cities:fresh")
        .orElseThrow();
  }

  CompoundTag encode() {
    var tag = new CompoundTag();
    tag.putString("schema", SCHEMA);
    var encoded = new CompoundTag();
    // encode itself is not synchronized, so this block keeps a concurrent put from changing the
    // map mid-iteration.
    synchronized (this) {
      regions.forEach((regionId, state) -> {
        var value = new CompoundTag();
        value.putBoolean("waterworks", state.waterworksSwitch());
        value.putBoolean("treatment_plant", state.treatmentSwitch());
        value.putLong("active_ticks", state.activeTicks());
        value.putBoolean("used", state.used());
        value.putLong("next_incident", state.nextIncident());
        value.putInt("serial", state.serial());
        // No last fault is written as an empty string; a fault id is never empty.
        value.putString("last_fault", state.lastFault().map(WaterFault::id).orElse(""));
        // The incident key is written only while an outage is open; region() uses its presence to
        // choose which key set to expect.
        state.incident().ifPresent(incident -> {
          var open = new CompoundTag();
          open.putInt("serial", incident.serial());
          open.putString("fault", incident.fault().id());
          open.putString("stage", incident.stage().id());
          open.putBoolean("stocked", incident.stocked());
          value.put("incident", open);
        });
        encoded.put(regionId, value);
      });
    }
    tag.put("regions", encoded);
    return tag;
  }

  static DataResult<WaterFacilityStates> decode(CompoundTag tag) {
    // The patterns bind schema and encoded only when all three checks pass, and the error branch
    // runs otherwise.
    if (!tag.getAllKeys().equals(FIELDS)
        || !(tag.get("schema") instanceof StringTag schema)
        || !(tag.get("regions") instanceof CompoundTag encoded)) {
      return DataResult.error(() -> "water supply fields differ: " + tag.getAllKeys());
    }
    // Schema 1 is still read, but encode always writes SCHEMA, so a v1 file is upgraded on its
    // next save.
    boolean legacy = SCHEMA_V1.equals(schema.getAsString());
    if (!legacy && !SCHEMA.equals(schema.getAsString())) {
      return DataResult.error(() -> "unsupported water supply schema " + schema.getAsString());
    }
    // The region count is checked before any record is decoded.
    if (encoded.size() > MAX_REGIONS) {
      return DataResult.error(() -> "too many water supply regions");
    }
    var decoded = new WaterFacilityStates();
    for (var regionId : encoded.getAllKeys()) {
      if (!REGION.matcher(regionId).matches()) {
        return DataResult.error(() -> "invalid water supply region");
      }
      final Region state;
      try {
        // The record readers, the WaterFault lookups and the Region and Incident constructors all
        // signal bad data with IllegalArgumentException.
        state = legacy ? regionV1(encoded.get(regionId)) : region(encoded.get(regionId));
      } catch (IllegalArgumentException invalid) {
        return DataResult.error(() -> "invalid water supply record " + regionId
            + ": " + invalid.getMessage());
      }
      // Example: a v1 record with both switches on decodes to FRESH and is rejected here.
      if (state.equals(Region.FRESH)) {
        return DataResult.error(() -> "redundant water supply record " + regionId);
      }
      decoded.regions.put(regionId, state);
    }
    return DataResult.success(decoded);
  }

  private static Region regionV1(@Nullable Tag tag) {
    if (!(tag instanceof CompoundTag state)
        || !state.getAllKeys().equals(STATE_FIELDS_V1)) {
      throw new IllegalArgumentException("schema 1 fields");
    }
    // A v1 record starts with a stopped clock, unused, with serial 0 and no faults.
    return new Region(flag(state.get("waterworks")), flag(state.get("treatment_plant")),
        0, false, 0, 0, Optional.empty(), Optional.empty());
  }

  private static Region region(@Nullable Tag tag) {
    if (!(tag instanceof CompoundTag state)) {
      throw new IllegalArgumentException("not a record");
    }
    var keys = state.getAllKeys();
    // The incident key is present only while an outage is open.
    boolean open = keys.contains("incident");
    // Example: a record that holds incident but lacks last_fault fails this check.
    if (open ? !withIncidentKeys().equals(keys) : !RECORD_FIELDS.equals(keys)) {
      throw new IllegalArgumentException("record fields " + keys);
    }
    String lastFaultId = text(state.get("last_fault"));
    // An empty string means no last fault; any other unknown id is an error.
    Optional<WaterFault> lastFault = lastFaultId.isEmpty()
        ? Optional.empty()
        : Optional.of(WaterFault.byId(lastFaultId)
            .orElseThrow(() -> new IllegalArgumentException("last fault")));
    Optional<Incident> incident = Optional.empty();
    if (open) {
      if (!(state.get("incident") instanceof CompoundTag value)
          || !value.getAllKeys().equals(INCIDENT_FIELDS)) {
        throw new IllegalArgumentException("incident fields");
      }
      WaterFault fault = WaterFault.byId(text(value.get("fault")))
          .orElseThrow(() -> new IllegalArgumentException("incident fault"));
      Stage stage = stage(text(value.get("stage")));
      // The Region constructor later rejects an incident whose serial differs from the record's
      // serial.
      incident = Optional.of(new Incident(integer(value.get("serial")), fault, stage,
          flag(value.get("stocked"))));
    }
    return new Region(flag(state.get("waterworks")), flag(state.get("treatment_plant")),
        longValue(state.get("active_ticks")), flag(state.get("used")),
        longValue(state.get("next_incident")), integer(state.get("serial")), lastFault,
        incident);
  }

  /** Record fields plus the open incident. */
  private static Set<String> withIncidentKeys() {
    // RECORD_FIELDS is immutable, so a new mutable copy is built on each call.
    var keys = new HashSet<>(RECORD_FIELDS);
    keys.add("incident");
    return keys;
  }

  private static Stage stage(String id) {
    for (Stage stage : Stage.values()) {
      if (stage.id().equals(id)) {
        return stage;
      }
    }
    throw new IllegalArgumentException("incident stage");
  }

  private static boolean flag(@Nullable Tag tag) {
    // Only byte values 0 and 1 are accepted; for example 2 is rejected rather than read as true.
    if (!(tag instanceof ByteTag value) || value.getAsByte() != 0 && value.getAsByte() != 1) {
      throw new IllegalArgumentException("flag");
    }
    return value.getAsByte() == 1;
  }

  private static long longValue(@Nullable Tag tag) {
    if (!(tag instanceof LongTag value)) {
      throw new IllegalArgumentException("long");
    }
    return value.getAsLong();
  }

  private static int integer(@Nullable Tag tag) {
    if (!(tag instanceof IntTag value)) {
      throw new IllegalArgumentException("int");
    }
    return value.getAsInt();
  }

  private static String text(@Nullable Tag tag) {
    if (!(tag instanceof StringTag value)) {
      throw new IllegalArgumentException("text");
    }
    return value.getAsString();
  }

  private static String requireRegion(String regionId) {
    // The null check comes before the matcher, which cannot take null.
    if (regionId == null || !REGION.matcher(regionId).matches()) {
      throw new IllegalArgumentException("invalid water supply region " + regionId);
    }
    return regionId;
  }
}
