/*
 * Schedules water outages per supply region and drives them from the server tick. tick adds one
 * active tick to each region only while some living, non-spectator player is outside the prologue
 * namespace; then every 20 ticks planDue opens due outages, and every 40 ticks cuesAndParts shows
 * cues and stocks spare parts. noteUse, activeTick, open, step and with each build a new Region,
 * and the caller writes it back with states.put. An incident starts BROKEN and step moves it to
 * INSPECTED and then REPAIRED; RESTART clears it and schedules the next one. Delays and fault
 * choice are fixed by region id and serial through mix.
 */
package com.ixnovik.cities.water;

import com.ixnovik.cities.capital.model.CapitalAnchor;
import com.mojang.logging.LogUtils;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;
import de.quavero.settlements.runtime.mission.B7Auftrag;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/** Schedules and advances water outages for each supply region. */
public final class WaterIncidentService {
  private static final Logger LOGGER = LogUtils.getLogger();
  /**
   * Base unit for the delay ranges below: FIRST_MIN is 144000 and NEXT_MIN is 432000 before
   * B7Auftrag.inSpieltagen converts them.
   */
  static final long HOUR = 72000L;
  static final long FIRST_MIN = 2L * HOUR;
  static final long FIRST_SPREAD = 2L * HOUR;
  static final long NEXT_MIN = 6L * HOUR;
  static final long NEXT_SPREAD = 4L * HOUR;
  /**
   * Radius, in blocks, within which a player must be for cues and spare stocking to happen.
   */
  static final double NEAR = 24D;
  static final String PROLOGUE_NAMESPACE = "b7_prologue";
  /**
   * Order of the neighbours cueCell tries when the component cell is solid; the first air cell
   * wins.
   */
  private static final Direction[] CUE_SIDES = {
    Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST
  };

  private WaterIncidentService() {}

  /** Boundary-inclusive 2h..4h, in active ticks. */
  static long firstDelay(String region) {
    // floorMod over FIRST_SPREAD + 1 yields 0..2*HOUR inclusive, so the raw delay lies in
    // 144000..288000; the same region always gets the same delay.
    return B7Auftrag.inSpieltagen(
        FIRST_MIN + Math.floorMod(mix(region, 0), FIRST_SPREAD + 1L));
  }

  /** Boundary-inclusive 6h..10h, in active ticks. */
  static long nextDelay(String region, int serial) {
    // Same scheme as firstDelay, but the serial changes the offset, so successive outages in one
    // region get different delays in 432000..720000.
    return B7Auftrag.inSpieltagen(
        NEXT_MIN + Math.floorMod(mix(region, serial), NEXT_SPREAD + 1L));
  }

  static int maxOpen(int regions) {
    // Allows half the regions, rounded down, to be in outage at once, but at least one: 1 region
    // gives 1, 5 regions give 2.
    return Math.max(1, regions / 2);
  }

  /** The first outage uses an on-site fault; the previous fault is never repeated. */
  static Optional<WaterFault> chooseFault(
      String region, int serial, Optional<WaterFault> previous, Set<WaterFault> available) {
    // Candidates are collected in enum declaration order, so the index picked below maps to the
    // same fault for the same inputs.
    List<WaterFault> eligible = new ArrayList<>();
    for (WaterFault fault : WaterFault.values()) {
      if (available.contains(fault)
          && (serial != 1 || fault.onSite())
          && (previous.isEmpty() || previous.get() != fault)) {
        eligible.add(fault);
      }
    }
    if (eligible.isEmpty()) return Optional.empty();
    // The offset of 1_000 keeps this hash apart from the delay hashes that use the bare serial;
    // with three eligible faults the pick is floorMod(hash, 3).
    return Optional.of(eligible.get(Math.floorMod(mix(region, 1_000 + serial), eligible.size())));
  }

  static WaterFacilityStates.Region noteUse(
      WaterFacilityStates.Region state, String region) {
    // Only the first use schedules anything; later calls return the state unchanged, so the first
    // outage is timed from first use.
    if (state.used()) return state;
    return new WaterFacilityStates.Region(
        state.waterworksSwitch(),
        state.treatmentSwitch(),
        state.activeTicks(),
        true,
        state.activeTicks() + firstDelay(region),
        state.serial(),
        state.lastFault(),
        state.incident());
  }

  static WaterFacilityStates.Region activeTick(WaterFacilityStates.Region state) {
    // Unused regions do not accumulate active ticks, so their schedule stays frozen until noteUse.
    if (!state.used()) return state;
    return new WaterFacilityStates.Region(
        state.waterworksSwitch(),
        state.treatmentSwitch(),
        state.activeTicks() + 1L,
        true,
        state.nextIncident(),
        state.serial(),
        state.lastFault(),
        state.incident());
  }

  static boolean due(WaterFacilityStates.Region state) {
    return state.used()
        && state.incident().isEmpty()
        && state.activeTicks() >= state.nextIncident();
  }

  static WaterFacilityStates.Region open(
      WaterFacilityStates.Region state, WaterFault fault) {
    // A region holds at most one incident; callers check due first, which already requires no open
    // incident.
    if (state.incident().isPresent()) throw new IllegalStateException("one outage per region");
    // addExact throws ArithmeticException instead of wrapping if the serial overflows; the new
    // serial is both the region's and the incident's.
    int serial = Math.addExact(state.serial(), 1);
    // lastFault is left as is until RESTART, so chooseFault still sees the outage before this one.
    return new WaterFacilityStates.Region(
        state.waterworksSwitch(),
        state.treatmentSwitch(),
        state.activeTicks(),
        state.used(),
        state.nextIncident(),
        serial,
        state.lastFault(),
        Optional.of(
            new WaterFacilityStates.Incident(
                serial, fault, WaterFacilityStates.Stage.BROKEN, false)));
  }

  static Optional<WaterFacilityStates.Region> step(
      WaterFacilityStates.Region state,
      String region,
      int serial,
      Action action) {
    WaterFacilityStates.Incident incident = state.incident().orElse(null);
    // Rejects stale or out-of-order actions: the serial must match the open incident and its stage
    // must be the one the action starts from, for example REPAIR on a BROKEN incident returns
    // empty.
    if (incident == null
        || incident.serial() != serial
        || incident.stage() != action.from) return Optional.empty();
    if (action == Action.RESTART) {
      // Closing the outage records its fault as lastFault and schedules the next one at
      // activeTicks plus nextDelay for this serial.
      return Optional.of(
          new WaterFacilityStates.Region(
              state.waterworksSwitch(),
              state.treatmentSwitch(),
              state.activeTicks(),
              true,
              state.activeTicks() + nextDelay(region, serial),
              serial,
              Optional.of(incident.fault()),
              Optional.empty()));
    }
    WaterFacilityStates.Stage stage =
        action == Action.INSPECT
            ? WaterFacilityStates.Stage.INSPECTED
            : WaterFacilityStates.Stage.REPAIRED;
    // INSPECT and REPAIR only advance the stage; fault and stocked flag carry over.
    return Optional.of(with(state, new WaterFacilityStates.Incident(serial, incident.fault(), stage, incident.stocked())));
  }

  static WaterFacilityStates.Region with(
      WaterFacilityStates.Region state, WaterFacilityStates.Incident incident) {
    return new WaterFacilityStates.Region(
        state.waterworksSwitch(),
        state.treatmentSwitch(),
        state.activeTicks(),
        state.used(),
        state.nextIncident(),
        state.serial(),
        state.lastFault(),
        Optional.of(incident));
  }

  private static long mix(String region, int serial) {
    // Deterministic hash of region id and serial; serial + 1 keeps serial 0 from cancelling its
    // term, and the two xor-shift rounds spread the bits before floorMod picks a range.
    long value =
        ((long) region.hashCode() * 0x9E3779B97F4A7C15L)
            ^ (((long) serial + 1L) * 0xC2B2AE3D27D4EB4FL);
    value = (value ^ (value >>> 29)) * 0xBF58476D1CE4E5B9L;
    return value ^ (value >>> 32);
  }

  static Set<WaterFault> available(WaterSupplyRegion region) {
    Set<WaterFault> result = new LinkedHashSet<>();
    for (WaterFault fault : WaterFault.values()) {
      // A fault is possible only if the region places its component and every part id resolves to
      // a registered item, so stock can build its stacks.
      if (region.components().containsKey(fault)
          && fault.parts().stream()
              .allMatch(part -> BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(part.item())).isPresent())) {
        result.add(fault);
      }
    }
    return result;
  }

  public static void tick(ServerTickEvent.Post event) {
    MinecraftServer server = event.getServer();
    List<WaterSupplyRegion> regions = WaterSupplyService.regions(server);
    if (regions.isEmpty()) return;
    ServerLevel level = server.getLevel(CapitalAnchor.OVERWORLD);
    // With no region, no overworld or no counting player, nothing advances, so outages wait while
    // nobody plays.
    if (level == null || !activePlay(server)) return;
    WaterFacilityStates states;
    try {
      states = states(server);
    } catch (RuntimeException ignored) {
      return;
    }
    int tick = server.getTickCount();
    for (WaterSupplyRegion region : regions) {
      // Active ticks advance every server tick, but planning and cues run only on every 20th and
      // 40th tick.
      states.put(region.regionId(), activeTick(states.region(region.regionId())));
    }
    if (tick % 20 == 0) planDue(states, regions);
    if (tick % 40 == 0) cuesAndParts(level, states, regions, tick);
  }

  static boolean activePlay(MinecraftServer server) {
    for (ServerPlayer player : server.getPlayerList().getPlayers()) {
      if (counts(
          player.isAlive(),
          player.isSpectator(),
          player.level().dimension().location().getNamespace())) return true;
    }
    return false;
  }

  static boolean counts(boolean alive, boolean spectator, String namespace) {
    // Players in a dimension of the prologue namespace, dead players and spectators do not keep
    // the schedule running.
    return alive && !spectator && !PROLOGUE_NAMESPACE.equals(namespace);
  }

  private static void planDue(
      WaterFacilityStates states, List<WaterSupplyRegion> regions) {
    for (WaterSupplyRegion region : regions) {
      WaterFacilityStates.Region state = states.region(region.regionId());
      // The open-incident cap is checked for each region as it is reached, so regions earlier in
      // the list win when several are due.
      if (!due(state) || states.openIncidents() >= maxOpen(regions.size())) continue;
      // Matches the serial open will assign, so fault choice and the logged serial agree with the
      // stored incident.
      int serial = state.serial() + 1;
      Optional<WaterFault> fault =
          chooseFault(
              region.regionId(), serial, state.lastFault(), available(region));
      // With no eligible fault the region stays due and is retried on the next planning pass.
      if (fault.isEmpty()) continue;
      states.put(region.regionId(), open(state, fault.get()));
      LOGGER.info(
          "DTC_WATER_OUTAGE_STARTED region={} serial={} fault={} active_ticks={}",
          region.regionId(),
          serial,
          fault.get().id(),
          state.activeTicks());
    }
  }

  private static void cuesAndParts(
      ServerLevel level,
      WaterFacilityStates states,
      List<WaterSupplyRegion> regions,
      int tick) {
    // Visuals are synced before the per-region cues, with the same states and tick.
    B7WaterVisuals.sync(level, states, regions, tick);
    for (WaterSupplyRegion region : regions) {
      WaterFacilityStates.Region state = states.region(region.regionId());
      WaterFacilityStates.Incident incident = state.incident().orElse(null);
      if (incident == null) continue;
      WaterSupplyRegion.Pos component = region.components().get(incident.fault());
      // Cues stop once the fault is REPAIRED and appear only if a player is within NEAR of the
      // component.
      if (component != null
          && incident.stage() != WaterFacilityStates.Stage.REPAIRED
          && playerNear(level, component)) {
        // Electrical parts or a waterworks stop give sparks; any other fault gives smoke.
        boolean spark =
            incident.fault().parts().stream()
                    .anyMatch(part -> part.item().equals("b7_survival:electrical_parts"))
                || incident.fault() == WaterFault.WATERWORKS_STOP;
        BlockPos origin = new BlockPos(component.x(), component.y(), component.z());
        BlockPos above = cueCell(level, origin);
        level.sendParticles(
            spark ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.SMOKE,
            above.getX() + 0.5D,
            above.getY() + 0.4D,
            above.getZ() + 0.5D,
            4,
            0.25D,
            0.20D,
            0.25D,
            0.01D);
        // This method runs only on ticks divisible by 40, so the sound plays on every fifth pass,
        // each 200 ticks.
        if (tick % 200 == 0) {
          level.playSound(
              null,
              BlockPos.containing(component.x() + 0.5D, component.y(), component.z() + 0.5D),
              spark ? SoundEvents.REDSTONE_TORCH_BURNOUT : SoundEvents.FIRE_EXTINGUISH,
              SoundSource.BLOCKS,
              0.5F,
              0.7F);
        }
      }
      // On-site faults need no spares; off-site ones are stocked once, when a player comes near
      // the spare store.
      if (!incident.stocked()
          && !incident.fault().onSite()
          && region.spareStore().isPresent()
          && playerNear(level, region.spareStore().get())) {
        // The stocked flag is set only after a successful insert, so a full or missing container
        // is tried again on later passes.
        if (stock(level, region.spareStore().get(), incident.fault())) {
          states.put(region.regionId(), with(state, new WaterFacilityStates.Incident(incident.serial(), incident.fault(), incident.stage(), true)));
          LOGGER.info(
              "DTC_WATER_SPARES_STOCKED region={} serial={} fault={}",
              region.regionId(),
              incident.serial(),
              incident.fault().id());
        }
      }
    }
  }

  /** Cue cell: the origin unless solid, else an adjacent air cell, else the cell above. */
  static BlockPos cueCell(ServerLevel level, BlockPos origin) {
    // Reads cells through cellNow, which reports an unloaded chunk as UNAVAILABLE rather than
    // solid.
    return cueCell(origin, candidate -> cellNow(level, candidate));
  }

  static Cell cellNow(ServerLevel level, BlockPos candidate) {
    LevelChunk chunk =
        level.getChunkSource().getChunkNow(candidate.getX() >> 4, candidate.getZ() >> 4);
    // x >> 4 and z >> 4 give the chunk coordinates; if getChunkNow returns no chunk, the cell
    // counts as UNAVAILABLE.
    if (chunk == null) return Cell.UNAVAILABLE;
    return chunk.getBlockState(candidate).isAir() ? Cell.AIR : Cell.SOLID;
  }

  static BlockPos cueCell(BlockPos origin, Function<BlockPos, Cell> snapshot) {
    // AIR and UNAVAILABLE both keep the origin; only a solid origin makes it search the
    // neighbours.
    if (snapshot.apply(origin) != Cell.SOLID) return origin;
    for (Direction side : CUE_SIDES) {
      BlockPos candidate = origin.relative(side);
      // An unavailable neighbour is skipped like a solid one; if none of the five is air, the cell
      // above is used even if solid.
      if (snapshot.apply(candidate) == Cell.AIR) return candidate;
    }
    return origin.above();
  }

  static boolean stock(
      ServerLevel level,
      WaterSupplyRegion.Pos housing,
      WaterFault fault) {
    BlockPos pos = new BlockPos(housing.x(), housing.y(), housing.z());
    if (level
            .getChunkSource()
            .getChunkNow(pos.getX() >> 4, pos.getZ() >> 4)
        == null) return false;
    if (!(level.getBlockEntity(pos) instanceof Container container)) return false;
    List<ItemStack> stacks = new ArrayList<>();
    for (WaterFault.Part part : fault.parts()) {
      Optional<Item> item =
          BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(part.item()));
      // Every item is resolved before anything is inserted, so an unknown id leaves the container
      // untouched.
      if (item.isEmpty()) return false;
      stacks.add(new ItemStack(item.get(), part.count()));
    }
    boolean[] empty = new boolean[container.getContainerSize()];
    for (int i = 0; i < empty.length; i++) empty[i] = container.getItem(i).isEmpty();
    // Free slots for all stacks are found first, so the insert is all or nothing: three parts need
    // three empty slots or none are placed. If a fault lists no parts, freeSlots returns an empty
    // list and stock reports false.
    List<Integer> slots = freeSlots(empty, stacks.size());
    if (slots.isEmpty()) return false;
    for (int i = 0; i < stacks.size(); i++) container.setItem(slots.get(i), stacks.get(i));
    container.setChanged();
    return true;
  }

  static List<Integer> freeSlots(boolean[] empty, int needed) {
    List<Integer> result = new ArrayList<>();
    // Takes the lowest empty indices in order: for empty flags false, true, true, false, true and
    // needed 2 it returns 1 and 2; for needed 4 it returns an empty list.
    for (int i = 0; i < empty.length && result.size() < needed; i++) {
      if (empty[i]) result.add(i);
    }
    return result.size() < needed ? List.of() : List.copyOf(result);
  }

  private static boolean playerNear(ServerLevel level, WaterSupplyRegion.Pos pos) {
    // The chunk check keeps an unloaded area from counting; distance is measured from the block
    // centre.
    if (level.getChunkSource().getChunkNow(pos.x() >> 4, pos.z() >> 4) == null) return false;
    return level.getNearestPlayer(pos.x() + 0.5D, pos.y() + 0.5D, pos.z() + 0.5D, NEAR, false)
        != null;
  }

  static WaterFacilityStates states(MinecraftServer server) {
    // Loading can throw; tick catches that and skips its pass.
    return WaterFacilityStates.find(SrvPort.storage(server), Port211.dataPath(server));
  }

  public static void clear(MinecraftServer server) {}

  public enum Action {
    INSPECT(WaterFacilityStates.Stage.BROKEN),
    REPAIR(WaterFacilityStates.Stage.INSPECTED),
    RESTART(WaterFacilityStates.Stage.REPAIRED);

    /**
     * Stage the incident must be in for this action to apply in step.
     */
    final WaterFacilityStates.Stage from;

    Action(WaterFacilityStates.Stage from) {
      this.from = from;
    }
  }

  enum Cell {
    AIR,
    SOLID,
    UNAVAILABLE
  }
}
