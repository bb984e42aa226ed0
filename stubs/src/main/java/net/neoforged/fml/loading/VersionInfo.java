// Stand-in for NeoForge 21.1 (net.neoforged.fml.loading.VersionInfo): the host versions.
package net.neoforged.fml.loading;

public record VersionInfo(String neoForgeVersion, String fmlVersion, String mcVersion, String neoFormVersion) {
}
