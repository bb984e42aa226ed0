// Stand-in for NeoForge 21.1 (net.neoforged.fml.config.IConfigSpec): a config layout that files are loaded into.
package net.neoforged.fml.config;

import java.util.Map;

public interface IConfigSpec {
    boolean isEmpty();

    /** Values by dotted path ("section.key"), read from the config file. */
    void load(Map<String, String> values);

    void unload();

    /** The file text with every value and comment. */
    String write();
}
