// Stand-in for NeoForge 21.1 (net.neoforged.neoforgespi.language.IModFileInfo): one mod file's metadata.
package net.neoforged.neoforgespi.language;

import java.util.List;
import net.neoforged.neoforgespi.locating.IModFile;

public interface IModFileInfo {
    List<IModInfo> getMods();

    IModFile getFile();

    List<String> getMixinConfigs();
}
