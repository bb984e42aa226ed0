/*
 * Publishes per-server water supply regions to another mod through inter-mod messages, and to
 * operators through a command tree. bind derives regions from surface plans and stores them in a
 * weak, synchronized per-server map. Each probe then resolves a block column to a region through
 * regionAt, reads the stored facility or incident state, and encodes a pipe-delimited string.
 * Every provider first checks that it runs on the server thread, and the three position probes
 * also require the overworld; runtime failures become an empty string or "invalid" instead of
 * propagating. act and the commands change incident state only by writing a replaced region record
 * back with put, while clear drops both the regions and the incident state.
 */
package com.ixnovik.cities.water;

import com.ixnovik.cities.DtcCities;
import com.ixnovik.cities.capital.model.CapitalAnchor;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplatePlan;
import com.ixnovik.cities.city.v5.runtime.V5SurfacePlan;
import com.ixnovik.cities.roads.RoadCorridorContracts;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.logging.LogUtils;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.InterModComms;
import net.neoforged.fml.event.lifecycle.InterModEnqueueEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.slf4j.Logger;

/**
 * Static-only holder; the private constructor blocks instances, and all per-server data lives in
 * SESSIONS or in the state stores it reads.
 */
public final class WaterSupplyService {

    /** The IMC target mod id. */
    public static final String IMC_TARGET = "b7_survival";

    /** IMC method: reply with the encoded supply state for the probed block position. */
    public static final String IMC_METHOD = "water_supply_provider";

    /** IMC method: reply with the encoded incident descriptor of the probed block's region, if open. */
    public static final String IMC_INCIDENT = "water_incident_provider";

    /** IMC method: reply with the encoded fault component at the probed block position. */
    public static final String IMC_COMPONENT = "water_component_provider";

    /** IMC method: apply an encoded service action, reply with the resulting stage. */
    public static final String IMC_ACTION = "water_incident_action";

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Per-server bound regions, weak so a dead server never pins its city. */
    private static final Map<MinecraftServer, List<WaterSupplyRegion>> SESSIONS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Set by the first failure inside answer and never reset, so only that first failure is
     * logged; volatile so other threads see the set flag. The other providers swallow failures
     * without logging.
     */
    private static volatile boolean warnedState;

    private WaterSupplyService() {
    }

    /**
     * Bind the supply regions of the given plans: derive, log, and remember them for
     * {@link #answer}.
     */
    public static List<WaterSupplyRegion> bind(MinecraftServer server, Collection<V5SurfacePlan> plans) {
        // Delegates with an empty slice map, so derivation runs without any building slices.
        return bind(server, plans, java.util.Map.of());
    }

    /**
     * Bind with the building slices handed on to the region derivation.
     */
    public static List<WaterSupplyRegion> bind(MinecraftServer server, Collection<V5SurfacePlan> plans,
            java.util.Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> slices) {
        // put replaces any earlier binding for this server, so binding again drops the previous
        // regions instead of merging with them.
        List<WaterSupplyRegion> regions = WaterSupplyRegions.of(plans, slices);
        SESSIONS.put(server, regions);
        // One line per region with its plane bounds and both facility gates.
        regions.forEach(region -> LOGGER.info("DTC_WATER_SUPPLY_REGION id={} role={} plane={},{}..{},{} "
                        + "waterworks_gate={},{} plant_gate={},{}",
                region.regionId(), region.biomeRole(), region.minX(), region.minZ(), region.maxX(),
                region.maxZ(), region.waterworks().gateX(), region.waterworks().gateZ(),
                region.treatmentPlant().gateX(), region.treatmentPlant().gateZ()));
        // Logs the fault keys each region offers and whether it has a spare store.
        regions.forEach(region -> LOGGER.info("DTC_WATER_SUPPLY_FAULT_SPOTS id={} faults={} spare_store={}",
                region.regionId(), region.components().keySet(), region.spareStore().isPresent()));
        LOGGER.info("DTC_WATER_SUPPLY_BOUND regions={}", regions.size());
        return regions;
    }

    /** Forget a server's bound regions and its incident state. */
    public static void clear(MinecraftServer server) {
        // Removes the regions first and then the incident state, so later probes for this server
        // find no region.
        SESSIONS.remove(server);
        WaterIncidentService.clear(server);
    }

    /** The regions bound for a server, empty when none. */
    public static List<WaterSupplyRegion> regions(MinecraftServer server) {
        // An unbound server gets the immutable List.of(), so callers must not mutate the returned
        // list.
        return SESSIONS.getOrDefault(server, List.of());
    }

    /**
     * Answer a supply probe: the encoded {@link WaterFacilityStates.Supply} of the region the
     * world block position lies inside, or the empty string when that position is not inside any
     * city's supply zone. Never throws.
     */
    public static String answer(ServerLevel level, BlockPos pos) {
        try {
            // Calls from another thread or from another dimension answer "" without touching
            // server state.
            if (level == null || pos == null || !level.getServer().isSameThread()
                    || !CapitalAnchor.OVERWORLD.equals(level.dimension())) {
                return "";
            }
            List<WaterSupplyRegion> regions = regions(level.getServer());
            if (regions.isEmpty()) {
                return "";
            }
            // The settlement probe gets a one-column box (x,z,x,z), so only settlements covering
            // this exact column are considered.
            Optional<WaterSupplyRegion> region = regionAt(regions, pos.getX(), pos.getZ(),
                    xz -> DtcCities.roadSettlementsIntersecting(level, xz[0], xz[1], xz[0], xz[1]));
            if (region.isEmpty()) {
                return "";
            }
            // Reads the persisted facility state through the server's storage and data path, not
            // through WaterIncidentService.states.
            WaterFacilityStates states =
                    WaterFacilityStates.find(SrvPort.storage(level.getServer()), Port211.dataPath(level.getServer()));
            String regionId = region.get().regionId();
            // For example, supply CLEAN in region "north" yields "clean|north".
            return encode(WaterFacilityStates.supply(states.state(regionId)), regionId);
        } catch (RuntimeException failure) {
            // Warn once, then answer with no opinion.
            if (!warnedState) {
                warnedState = true;
                LOGGER.error("DTC_WATER_SUPPLY_UNAVAILABLE: fixtures stay unconnected", failure);
            }
            return "";
        }
    }

    // -- incident service --

    /**
     * The open incident descriptor — `regionId#serial|facility|gateX|y|gateZ` — of the
     * region the probe position lies inside, or the empty string when no incident is open or
     * no region is involved. Never throws.
     */
    public static String incidentAt(ServerLevel level, BlockPos pos) {
        try {
            // Same guard as answer: a non-null level and position, the server thread and the
            // overworld.
            if (!usable(level, pos)) {
                return "";
            }
            Optional<WaterSupplyRegion> region = regionAt(level, pos);
            if (region.isEmpty()) {
                return "";
            }
            Optional<WaterFacilityStates.Incident> incident =
                    WaterIncidentService.states(level.getServer()).region(region.get().regionId()).incident();
            if (incident.isEmpty()) {
                return "";
            }
            return incidentDescriptor(region.get(), incident.get());
        } catch (RuntimeException failure) {
            return "";
        }
    }

    /**
     * Builds the descriptor from the gate of the facility that owns the fault. For example, region
     * "north", serial 3 and a waterworks gate at 10, 64, -5 give "north#3|waterworks|10|64|-5".
     */
    static String incidentDescriptor(WaterSupplyRegion region, WaterFacilityStates.Incident incident) {
        WaterSupplyRegion.Facility facility = region.facility(incident.fault().facility());
        return key(region.regionId(), incident.serial()) + "|" + facilityId(incident.fault().facility()) + "|"
                + facility.gateX() + "|" + facility.y() + "|" + facility.gateZ();
    }

    /**
     * The component descriptor of an open incident whose fault component lies within one block
     * of the probe position, or the empty string when there is none.
     * `regionId#serial|faultId|stage|parts|stocked`; never throws.
     */
    public static String componentAt(ServerLevel level, BlockPos pos) {
        try {
            if (!usable(level, pos)) {
                return "";
            }
            WaterFacilityStates states = WaterIncidentService.states(level.getServer());
            for (WaterSupplyRegion region : regions(level.getServer())) {
                // Regions without an open incident are skipped, so only one fault position per
                // region is tested.
                WaterFacilityStates.Incident incident = states.region(region.regionId()).incident().orElse(null);
                if (incident == null) {
                    continue;
                }
                WaterSupplyRegion.Pos at = region.components().get(incident.fault());
                // Uses a tolerance of 1 as Pos.near measures it; the first region in bound order
                // whose fault spot matches wins.
                if (at != null && at.near(pos.getX(), pos.getY(), pos.getZ(), 1)) {
                    return componentDescriptor(region.regionId(), incident);
                }
            }
            return "";
        } catch (RuntimeException failure) {
            return "";
        }
    }

    static String componentDescriptor(String regionId, WaterFacilityStates.Incident incident) {
        // The stage is the enum name in lower case and stocked becomes 1 or 0, giving the form
        // regionId#serial|faultId|stage|parts|0 or 1.
        return key(regionId, incident.serial()) + "|" + incident.fault().id() + "|"
                + incident.stage().name().toLowerCase(Locale.ROOT) + "|" + incident.fault().encodedParts()
                + "|" + (incident.stocked() ? 1 : 0);
    }

    /**
     * Apply an encoded action `action|regionId#serial` (or `use|regionId`). Malformed or unknown
     * actions answer `invalid` and change nothing; a step that does not apply answers
     * `stale|<stage>` and changes nothing.
     *
     * @return `ok|<stage>`, `stale|<stage>`, or `invalid`.
     */
    public static String act(ServerLevel level, String command) {
        try {
            if (level == null || command == null || !level.getServer().isSameThread()) {
                return "invalid";
            }
            // The limit -1 keeps trailing empty fields, so "repair|" splits into two parts with an
            // empty key, and "a|b|c" is rejected as three parts.
            String[] parts = command.split("\\|", -1);
            if (parts.length != 2) {
                return "invalid";
            }
            // "use" takes a bare region id with no serial and is handled before any key parsing.
            if (parts[0].equals("use")) {
                return confirmUse(level, parts[1]);
            }
            // lastIndexOf allows '#' inside a region id; a result below 1 rejects both a missing
            // '#' and an empty region id such as "#3".
            int hash = parts[1].lastIndexOf('#');
            if (hash < 1) {
                return "invalid";
            }
            String regionId = parts[1].substring(0, hash);
            // "repair|north#3" gives region "north" and serial 3; a non-numeric or empty serial
            // throws NumberFormatException, which the catch turns into "invalid".
            int serial = Integer.parseInt(parts[1].substring(hash + 1));
            // Only regions bound for this server are accepted, so stray ids never create state.
            if (regions(level.getServer()).stream().noneMatch(region -> region.regionId().equals(regionId))) {
                return "invalid";
            }
            WaterFacilityStates states = WaterIncidentService.states(level.getServer());
            WaterFacilityStates.Region current = states.region(regionId);
            // "state" only reads and never writes back.
            if (parts[0].equals("state")) {
                return "ok|" + stateOf(current, serial);
            }
            // Any verb other than these three maps to null and is answered with "invalid".
            WaterIncidentService.Action action = switch (parts[0]) {
                case "inspect" -> WaterIncidentService.Action.INSPECT;
                case "repair" -> WaterIncidentService.Action.REPAIR;
                case "restart" -> WaterIncidentService.Action.RESTART;
                default -> null;
            };
            if (action == null) {
                return "invalid";
            }
            // step answers empty when the action does not fit the incident's current stage or
            // serial; the stored state then stays untouched, and the reply reports the current
            // stage.
            Optional<WaterFacilityStates.Region> stepped =
                    WaterIncidentService.step(current, regionId, serial, action);
            if (stepped.isEmpty()) {
                return "stale|" + stageOf(current, serial);
            }
            // The new region record is stored only after a successful step.
            states.put(regionId, stepped.get());
            String stage = stageOf(stepped.get(), serial);
            // Only a restart logs, together with the active-tick mark at which the next incident
            // is due.
            if (action == WaterIncidentService.Action.RESTART) {
                LOGGER.info("DTC_WATER_OUTAGE_REPAIRED region={} serial={} next_due_active_ticks={}",
                        regionId, serial, stepped.get().nextIncident());
            }
            return "ok|" + stage;
        } catch (RuntimeException failure) {
            return "invalid";
        }
    }

    /**
     * Confirm a use of a region's supply: records it and answers `ok|used`, or `invalid` for an
     * unknown region or a region without supply.
     */
    static String confirmUse(ServerLevel level, String regionId) {
        // Same region check as act, so an unknown id answers "invalid" before any state is read.
        if (regions(level.getServer()).stream().noneMatch(region -> region.regionId().equals(regionId))) {
            return "invalid";
        }
        WaterFacilityStates states = WaterIncidentService.states(level.getServer());
        // An empty result means the region currently has no supply, and nothing is stored.
        Optional<WaterFacilityStates.Region> used = useConfirmed(states.region(regionId), regionId);
        if (used.isEmpty()) {
            return "invalid";
        }
        states.put(regionId, used.get());
        return "ok|used";
    }

    /**
     * Record the use on the state; empty when the region has no supply.
     */
    static Optional<WaterFacilityStates.Region> useConfirmed(WaterFacilityStates.Region current,
            String regionId) {
        // A use is refused while the derived supply is NONE; CLEAN and DIRTY both count.
        if (WaterFacilityStates.supply(current.state()) == WaterFacilityStates.Supply.NONE) {
            return Optional.empty();
        }
        return Optional.of(WaterIncidentService.noteUse(current, regionId));
    }

    /** The stage of an incident key: the open incident's stage, done once closed, unknown otherwise. */
    static String stageOf(WaterFacilityStates.Region region, int serial) {
        WaterFacilityStates.Incident incident = region.incident().orElse(null);
        // The open incident wins when its serial matches the key.
        if (incident != null && incident.serial() == serial) {
            return incident.stage().name().toLowerCase(Locale.ROOT);
        }
        // If the region's serial is 5, keys 1 to 5 without a matching open incident read "done",
        // while keys 0 and 6 read "unknown".
        return serial >= 1 && serial <= region.serial() ? "done" : "unknown";
    }

    /**
     * The full read-out of an incident key: `<stage>[|<faultId>|<parts>]`. Keys of no open
     * incident and a broken stage tell only the stage.
     */
    static String stateOf(WaterFacilityStates.Region region, int serial) {
        String stage = stageOf(region, serial);
        WaterFacilityStates.Incident incident = region.incident().orElse(null);
        // A mismatched key, no open incident or the BROKEN stage returns the bare stage without
        // fault details.
        if (incident == null || incident.serial() != serial || incident.stage() == WaterFacilityStates.Stage.BROKEN) {
            return stage;
        }
        return stage + "|" + incident.fault().id() + "|" + incident.fault().encodedParts();
    }

    static String key(String regionId, int serial) {
        return regionId + "#" + serial;
    }

    static String facilityId(WaterSupplyRegion.FacilityKind kind) {
        // Any kind other than WATERWORKS maps to "treatment_plant".
        return kind == WaterSupplyRegion.FacilityKind.WATERWORKS ? "waterworks" : "treatment_plant";
    }

    /**
     * Shared guard for incidentAt and componentAt.
     */
    private static boolean usable(ServerLevel level, BlockPos pos) {
        return level != null && pos != null && level.getServer().isSameThread()
                && CapitalAnchor.OVERWORLD.equals(level.dimension());
    }

    /** Registers the dtcwater operator commands. */
    public static void registerCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Permission level 2 is needed; the bare command shows the status at the caller's
        // position.
        var root = Commands.literal("dtcwater")
                .requires(source -> source.hasPermission(2))
                .executes(context -> status(context.getSource()))
                .then(Commands.literal("list").executes(context -> list(context.getSource())))
                .then(Commands.literal("timer").executes(context -> timer(context.getSource())))
                .then(Commands.literal("clear").executes(context -> clearOutage(context.getSource())));
        // Adds on and off switches for each facility kind; the literal for any kind other than
        // waterworks is "treatment", unlike the "treatment_plant" id used in descriptors.
        for (WaterSupplyRegion.FacilityKind kind : WaterSupplyRegion.FacilityKind.values()) {
            String name = kind == WaterSupplyRegion.FacilityKind.WATERWORKS ? "waterworks" : "treatment";
            root.then(Commands.literal(name)
                    .then(Commands.literal("on")
                            .executes(context -> set(context.getSource(), kind, true)))
                    .then(Commands.literal("off")
                            .executes(context -> set(context.getSource(), kind, false))));
        }
        // Forces an outage at the chosen facility, skipping the regular schedule.
        root.then(Commands.literal("incident")
                .then(Commands.literal("waterworks")
                        .executes(context -> startOutage(context.getSource(), WaterSupplyRegion.FacilityKind.WATERWORKS)))
                .then(Commands.literal("treatment")
                        .executes(context -> startOutage(context.getSource(), WaterSupplyRegion.FacilityKind.TREATMENT_PLANT))));
        dispatcher.register(root);
    }

    private static int status(CommandSourceStack source) {
        // BlockPos.containing floors the source position to the block the caller stands in.
        Optional<WaterSupplyRegion> region = regionAt(source.getLevel(), BlockPos.containing(source.getPosition()));
        if (region.isEmpty()) {
            source.sendSuccess(() -> Component.literal("[DTC Wasser] Hier gibt es kein Leitungswasser "
                    + "(keine Versorgungsregion; " + regions(source.getServer()).size() + " Regionen in dieser Welt)."), false);
            return 0;
        }
        // Reads through the same find store that answer uses.
        WaterFacilityStates.State state = states(source.getServer()).state(region.get().regionId());
        source.sendSuccess(() -> Component.literal("[DTC Wasser] Region " + region.get().regionId()
                + " · Wasserwerk " + (state.waterworks() ? "läuft" : "AUS")
                + " (Tor " + region.get().waterworks().gateX() + " " + region.get().waterworks().gateZ() + ")"
                + " · Klärwerk " + (state.treatmentPlant() ? "läuft" : "AUS")
                + " (Tor " + region.get().treatmentPlant().gateX() + " " + region.get().treatmentPlant().gateZ() + ")"
                + " · Leitung: " + label(WaterFacilityStates.supply(state))), false);
        return 1;
    }

    private static int list(CommandSourceStack source) {
        List<WaterSupplyRegion> regions = regions(source.getServer());
        WaterFacilityStates states = states(source.getServer());
        // Returns the region count as the command result.
        source.sendSuccess(() -> Component.literal("[DTC Wasser] " + regions.size() + " Versorgungsregionen"), false);
        for (WaterSupplyRegion region : regions) {
            WaterFacilityStates.State state = states.state(region.regionId());
            source.sendSuccess(() -> Component.literal(" - " + region.regionId() + " (" + region.biomeRole()
                    + "): " + label(WaterFacilityStates.supply(state))), false);
        }
        return regions.size();
    }

    private static int set(CommandSourceStack source, WaterSupplyRegion.FacilityKind kind, boolean running) {
        Optional<WaterSupplyRegion> region = regionAt(source.getLevel(), BlockPos.containing(source.getPosition()));
        if (region.isEmpty()) {
            source.sendFailure(Component.literal("[DTC Wasser] Du stehst in keiner Versorgungsregion."));
            return 0;
        }
        // set reports whether the stored switch actually changed; the message is also broadcast to
        // other operators, and the result is 1 only on a change.
        boolean changed = states(source.getServer()).set(region.get().regionId(), kind, running);
        String facility = kind == WaterSupplyRegion.FacilityKind.WATERWORKS ? "Wasserwerk" : "Klärwerk";
        source.sendSuccess(() -> Component.literal("[DTC Wasser] " + facility + " von " + region.get().regionId()
                + (running ? " läuft" : " ist aus") + (changed ? "." : " (unverändert).")), true);
        return changed ? 1 : 0;
    }

    private static int timer(CommandSourceStack source) {
        Optional<WaterSupplyRegion> region = regionAt(source.getLevel(), BlockPos.containing(source.getPosition()));
        if (region.isEmpty()) {
            source.sendFailure(Component.literal("[DTC Wasser] Du stehst in keiner Versorgungsregion."));
            return 0;
        }
        // Shows the incident schedule from the region record, in minutes of active time.
        WaterFacilityStates.Region state = states(source.getServer()).region(region.get().regionId());
        String incident = state.incident()
                .map(open -> "offen: " + open.fault().id() + " (" + open.stage() + ")")
                .orElse("keine");
        source.sendSuccess(() -> Component.literal("[DTC Wasser] " + region.get().regionId()
                + " · aktive Zeit " + minutes(state.activeTicks()) + " min"
                + " · " + (state.used()
                        ? "nächste Störung bei " + minutes(state.nextIncident()) + " min"
                        : "noch nicht benutzt")
                + " · Störung " + incident), false);
        return 1;
    }

    private static int startOutage(CommandSourceStack source, WaterSupplyRegion.FacilityKind facility) {
        Optional<WaterSupplyRegion> region = regionAt(source.getLevel(), BlockPos.containing(source.getPosition()));
        if (region.isEmpty()) {
            source.sendFailure(Component.literal("[DTC Wasser] Du stehst in keiner Versorgungsregion."));
            return 0;
        }
        WaterFacilityStates states = states(source.getServer());
        // noteUse marks the region used first, but that record is stored only when an incident is
        // opened below; every early return discards it.
        WaterFacilityStates.Region state = WaterIncidentService.noteUse(states.region(region.get().regionId()),
                region.get().regionId());
        if (state.incident().isPresent()) {
            source.sendFailure(Component.literal("[DTC Wasser] Hier ist schon eine Störung offen."));
            return 0;
        }
        // Copies into an ordered set so the facility filter does not modify the collection
        // returned by available, and the choice order stays stable.
        java.util.LinkedHashSet<WaterFault> faults =
                new java.util.LinkedHashSet<>(WaterIncidentService.available(region.get()));
        faults.removeIf(fault -> fault.facility() != facility);
        // The candidate serial is the region's serial plus one, and the last fault is passed so
        // the choice can take it into account.
        Optional<WaterFault> fault = WaterIncidentService.chooseFault(region.get().regionId(), state.serial() + 1,
                state.lastFault(), faults);
        if (fault.isEmpty()) {
            source.sendFailure(Component.literal("[DTC Wasser] Für diese Anlage ist keine Störung möglich."));
            return 0;
        }
        // The opened incident is written back in place of the region record.
        states.put(region.get().regionId(), WaterIncidentService.open(state, fault.get()));
        LOGGER.info("DTC_WATER_OUTAGE_STARTED region={} serial={} fault={} by=command",
                region.get().regionId(), state.serial() + 1, fault.get().id());
        source.sendSuccess(() -> Component.literal("[DTC Wasser] Störung gestartet: " + fault.get().id()), true);
        return 1;
    }

    private static int clearOutage(CommandSourceStack source) {
        Optional<WaterSupplyRegion> region = regionAt(source.getLevel(), BlockPos.containing(source.getPosition()));
        if (region.isEmpty()) {
            source.sendFailure(Component.literal("[DTC Wasser] Du stehst in keiner Versorgungsregion."));
            return 0;
        }
        WaterFacilityStates states = states(source.getServer());
        WaterFacilityStates.Region state = states.region(region.get().regionId());
        WaterFacilityStates.Incident incident = state.incident().orElse(null);
        if (incident == null) {
            source.sendFailure(Component.literal("[DTC Wasser] Hier ist keine Störung offen."));
            return 0;
        }
        // Close the incident: keep its serial, remember its fault and schedule the next one.
        WaterFacilityStates.Region next = new WaterFacilityStates.Region(state.waterworksSwitch(),
                state.treatmentSwitch(), state.activeTicks(), true,
                state.activeTicks() + WaterIncidentService.nextDelay(region.get().regionId(), incident.serial()),
                incident.serial(), Optional.of(incident.fault()), Optional.empty());
        // Storing the new record closes the incident at once, skipping the inspect, repair and
        // restart steps.
        states.put(region.get().regionId(), next);
        source.sendSuccess(() -> Component.literal("[DTC Wasser] Störung beendet."), true);
        return 1;
    }

    private static long minutes(long activeTicks) {
        // At 1,200 ticks per minute (20 ticks per second), integer division truncates, so 2,999
        // ticks shows as 2 minutes.
        return activeTicks / 1_200L;
    }

    /** The supply region holding the block column of the position, empty outside the overworld. */
    static Optional<WaterSupplyRegion> regionAt(ServerLevel level, BlockPos pos) {
        // Performs no null or thread check; the command callers and incidentAt rely on running on
        // the server thread.
        if (!CapitalAnchor.OVERWORLD.equals(level.dimension())) {
            return Optional.empty();
        }
        return regionAt(regions(level.getServer()), pos.getX(), pos.getZ(),
                xz -> DtcCities.roadSettlementsIntersecting(level, xz[0], xz[1], xz[0], xz[1]));
    }

    /**
     * Point-to-region resolution: bound region zones first, then the reserved districts of the
     * road settlements at the point, matched to a region by biome role. Pure of game state given
     * the region list and the settlement probe.
     */
    static Optional<WaterSupplyRegion> regionAt(List<WaterSupplyRegion> regions, int x, int z,
            Function<int[], List<RoadCorridorContracts.Settlement>> settlementsAt) {
        // Bound zones are checked first, and the first region in list order containing the column
        // wins.
        for (WaterSupplyRegion region : regions) {
            if (region.contains(x, z)) {
                return Optional.of(region);
            }
        }
        // Fallback: each settlement returned for the column counts only if its reservation
        // actually contains the column, and it then maps to the first bound region with the same
        // biome role.
        for (RoadCorridorContracts.Settlement settlement : settlementsAt.apply(new int[] {x, z})) {
            if (!settlement.reservation().contains(x, z)) {
                continue;
            }
            for (WaterSupplyRegion region : regions) {
                if (region.biomeRole().equals(settlement.biomeRole())) {
                    return Optional.of(region);
                }
            }
        }
        return Optional.empty();
    }

    private static WaterFacilityStates states(MinecraftServer server) {
        // Command-side store lookup, the same call that answer makes.
        return WaterFacilityStates.find(SrvPort.storage(server), Port211.dataPath(server));
    }

    static String encode(WaterFacilityStates.Supply supply, String regionId) {
        // The supply name in lower case followed by the region id, for example "dirty|north".
        return supply.name().toLowerCase(Locale.ROOT) + "|" + regionId;
    }

    private static String label(WaterFacilityStates.Supply supply) {
        // The switch covers all three supply values, so a new value would fail to compile here.
        return switch (supply) {
            case CLEAN -> "sauberes Wasser";
            case DIRTY -> "dreckiges Wasser";
            case NONE -> "kein Wasser";
        };
    }

    /**
     * Sends the supply, incident, component and action providers to the IMC target.
     */
    public static void enqueueImc(InterModEnqueueEvent event) {
        // Method references bound once; each is wrapped in a supplier, so the target mod receives
        // the function itself and can call it later.
        BiFunction<ServerLevel, BlockPos, String> supply = WaterSupplyService::answer;
        BiFunction<ServerLevel, BlockPos, String> incident = WaterSupplyService::incidentAt;
        BiFunction<ServerLevel, BlockPos, String> component = WaterSupplyService::componentAt;
        BiFunction<ServerLevel, String, String> action = WaterSupplyService::act;
        // Each provider is sent under its own method key, which the target mod uses to tell the
        // four apart.
        InterModComms.sendTo(IMC_TARGET, IMC_METHOD, () -> supply);
        InterModComms.sendTo(IMC_TARGET, IMC_INCIDENT, () -> incident);
        InterModComms.sendTo(IMC_TARGET, IMC_COMPONENT, () -> component);
        InterModComms.sendTo(IMC_TARGET, IMC_ACTION, () -> action);
    }
}
