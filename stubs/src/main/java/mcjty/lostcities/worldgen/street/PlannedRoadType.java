// Stand-in for Lost Cities (mcjty.lostcities.worldgen.street.PlannedRoadType): only the members this pack calls.
package mcjty.lostcities.worldgen.street;

public enum PlannedRoadType {
    NONE,
    PRIMARY,
    SECONDARY,
    TERTIARY
}
