package com.ixnovik.cities.water;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * Every reason a water incident can hold either facility down, with the parts its repair needs.
 */
public enum WaterFault {
    /**
     * Faults are saved by lowercased constant name, so renaming one makes saves that refer to it
     * fail to load.
     */
    WATERWORKS_STOP(WaterSupplyRegion.FacilityKind.WATERWORKS, List.of()),
    WATERWORKS_FUSE(WaterSupplyRegion.FacilityKind.WATERWORKS,
            List.of(new Part(Part.ELECTRICAL, 1))),
    WATERWORKS_BATTERY(WaterSupplyRegion.FacilityKind.WATERWORKS,
            List.of(new Part(Part.ELECTRICAL, 2))),
    WATERWORKS_PUMP(WaterSupplyRegion.FacilityKind.WATERWORKS,
            List.of(new Part(Part.MECHANICAL, 2))),
    TREATMENT_INTAKE(WaterSupplyRegion.FacilityKind.TREATMENT_PLANT, List.of()),
    TREATMENT_CONTROL(WaterSupplyRegion.FacilityKind.TREATMENT_PLANT,
            List.of(new Part(Part.ELECTRICAL, 1))),
    TREATMENT_PUMP(WaterSupplyRegion.FacilityKind.TREATMENT_PLANT, List.of(
            new Part(Part.MECHANICAL, 1), new Part(Part.ELECTRICAL, 1))),
    TREATMENT_FILTER(WaterSupplyRegion.FacilityKind.TREATMENT_PLANT,
            List.of(new Part(Part.CHARCOAL, 4)));

    private final WaterSupplyRegion.FacilityKind facility;

    private final List<Part> parts;

    WaterFault(WaterSupplyRegion.FacilityKind facility, List<Part> parts) {
        this.facility = facility;
        // The copy is immutable, so parts() can hand it out directly.
        this.parts = List.copyOf(parts);
    }

    public WaterSupplyRegion.FacilityKind facility() {
        return facility;
    }

    /** Items and amounts needed to repair this fault. */
    public List<Part> parts() {
        return parts;
    }

    /** Whether the fault is cleared on site without any parts. */
    public boolean onSite() {
        // Only WATERWORKS_STOP and TREATMENT_INTAKE have no parts.
        return parts.isEmpty();
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * An unknown id gives an empty result; loading turns that into a rejected record.
     */
    public static Optional<WaterFault> byId(String value) {
        for (var fault : values()) {
            if (fault.id().equals(value)) {
                return Optional.of(fault);
            }
        }
        return Optional.empty();
    }

    /**
     * One amount (1 to 64) of one item, encoded as {@code "<item>*<count>"}.
     */
    public record Part(String item, int count) {
        public static final String ELECTRICAL = "b7_survival:electrical_parts";
        public static final String MECHANICAL = "b7_survival:mechanical_parts";
        public static final String CHARCOAL = "minecraft:charcoal";

        public Part {
            Objects.requireNonNull(item, "item");
            // A part is at most 64 of one item.
            if (count < 1 || count > 64) {
                throw new IllegalArgumentException("part count");
            }
        }

        String encode() {
            return item + "*" + count;
        }
    }

    /** Comma-separated encoded parts; empty when the fault needs none. */
    public String encodedParts() {
        // TREATMENT_PUMP gives "b7_survival:mechanical_parts*1,b7_survival:electrical_parts*1",
        // keeping the declared part order.
        return String.join(",", parts.stream().map(Part::encode).toList());
    }
}
