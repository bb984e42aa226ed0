// Stand-in for NeoForge 21.1 (net.neoforged.neoforgespi.language.IModInfo): one [[mods]] entry of a neoforge.mods.toml.
package net.neoforged.neoforgespi.language;

import java.util.Map;
import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    IModFileInfo getOwningFile();

    String getModId();

    String getDisplayName();

    String getNamespace();

    ArtifactVersion getVersion();

    Map<String, Object> getModProperties();
}
