// Stand-in for Lost Cities (mcjty.lostcities.config.HighwayGenerationMode): only the members this pack calls.
package mcjty.lostcities.config;

public enum HighwayGenerationMode {
    LEGACY,
    PLANNED
}
