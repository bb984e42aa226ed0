/*
 * Turns a vehicle profile document and a spawn palette document into an immutable list of
 * VehicleTemplate records, one per palette entry, in palette order. Profiles are first indexed by
 * group id. Each palette entry then takes its part ids, rear offset and envelope from its profile,
 * and its weight, zones, contexts, parked flag and placement limits from itself. A profile with no
 * palette entry is simply not used. Any schema mismatch, duplicate, unmatched or invalid entry
 * aborts the whole call with IllegalArgumentException.
 */
package de.quavero.settlements.runtime.worldgen.vehicle;

import de.quavero.settlements.common.vehicle.VehicleProfileDocument;
import de.quavero.settlements.common.vehicle.VehicleSpawnPaletteDocument;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Joins the reviewed vehicle profiles with the spawn palette; every palette entry needs exactly one profile. */
public final class VehicleTemplateAdapter {
    private VehicleTemplateAdapter() {}

    public static List<VehicleTemplate> adapt(VehicleProfileDocument profiles, VehicleSpawnPaletteDocument palette) {
        Objects.requireNonNull(profiles, "vehicle profiles");
        Objects.requireNonNull(palette, "vehicle palette");
        // Both documents must be schema version 1; anything else is rejected before any entry is
        // read.
        if (profiles.schemaVersion() != 1 || palette.schemaVersion() != 1) {
            throw new IllegalArgumentException("unsupported vehicle document schema");
        }
        Map<String, VehicleProfileDocument.Profile> byGroup = new HashMap<>();
        // A null profile list is read as empty, so a palette with any entries then fails on its
        // first entry.
        for (VehicleProfileDocument.Profile profile : profiles.profiles() == null
                ? List.<VehicleProfileDocument.Profile>of() : profiles.profiles()) {
            // putIfAbsent returns the earlier profile when a group id repeats. That is an error
            // here, so neither profile silently overrides the other.
            if (byGroup.putIfAbsent(profile.groupId(), profile) != null) {
                throw new IllegalArgumentException("duplicate vehicle profile " + profile.groupId());
            }
        }
        List<VehicleTemplate> templates = new ArrayList<>();
        // Records group ids already turned into templates, so a repeated palette entry fails
        // instead of producing two templates for one profile.
        Set<String> used = new HashSet<>();
        for (VehicleSpawnPaletteDocument.Entry entry : palette.entries() == null
                ? List.<VehicleSpawnPaletteDocument.Entry>of() : palette.entries()) {
            VehicleProfileDocument.Profile profile = byGroup.get(entry.groupId());
            if (profile == null) throw new IllegalArgumentException("palette vehicle without profile " + entry.groupId());
            if (!used.add(entry.groupId())) throw new IllegalArgumentException("duplicate palette vehicle " + entry.groupId());
            Set<MacroZone> zones = new HashSet<>();
            // Names are matched by upper-casing with Locale.ROOT, so "desert" becomes DESERT
            // whatever the default locale is. An unknown name makes valueOf throw
            // IllegalArgumentException.
            entry.zones().forEach(zone -> zones.add(MacroZone.valueOf(zone.toUpperCase(Locale.ROOT))));
            Set<VehicleTemplate.Context> contexts = new HashSet<>();
            entry.contexts().forEach(context -> contexts.add(VehicleTemplate.Context.valueOf(context.toUpperCase(Locale.ROOT))));
            // The VehicleTemplate constructor performs the weight, zone, context, envelope and
            // limit checks, so a bad profile or entry fails here.
            templates.add(new VehicleTemplate(entry.groupId(), profile.primaryRegistryId(), profile.secondaryRegistryId(),
                    entry.weight(), zones, contexts, entry.parked(), profile.rearForwardOffset(), profile.rearRightOffset(),
                    profile.minimumEnvelopeForward(), profile.maximumEnvelopeForward(), profile.minimumEnvelopeRight(),
                    profile.maximumEnvelopeRight(), entry.clearanceBlocks(), entry.maxPlacementRetries()));
        }
        // The caller gets an unmodifiable list.
        return List.copyOf(templates);
    }
}
