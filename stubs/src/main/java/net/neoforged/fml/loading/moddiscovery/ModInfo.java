// Stand-in for NeoForge 21.1 (net.neoforged.fml.loading.moddiscovery.ModInfo): one [[mods]] entry.
package net.neoforged.fml.loading.moddiscovery;

import java.util.Map;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public record ModInfo(IModFileInfo owningFile, String modId, String version, String displayName, Map<String, Object> properties) implements IModInfo {
    @Override
    public IModFileInfo getOwningFile() {
        return owningFile;
    }

    @Override
    public String getModId() {
        return modId;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getNamespace() {
        return modId;
    }

    @Override
    public ArtifactVersion getVersion() {
        return new DefaultArtifactVersion(version);
    }

    @Override
    public Map<String, Object> getModProperties() {
        return properties;
    }
}
