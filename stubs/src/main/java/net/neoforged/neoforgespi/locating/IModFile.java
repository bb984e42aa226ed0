// Stand-in for NeoForge 21.1 (net.neoforged.neoforgespi.locating.IModFile): a mod jar (or classes folder).
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;
import net.neoforged.neoforgespi.language.IModFileInfo;

public interface IModFile {
    Path getFilePath();

    String getFileName();

    java.nio.file.Path findResource(String... pathName);

    IModFileInfo getModFileInfo();
}
