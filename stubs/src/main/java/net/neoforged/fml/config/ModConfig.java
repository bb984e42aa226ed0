// Stand-in for NeoForge 21.1 (net.neoforged.fml.config.ModConfig): a registered config file of a mod, loaded from config/.
package net.neoforged.fml.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.neoforged.fml.ModContainer;

public final class ModConfig {
    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public ModConfig(Type type, IConfigSpec spec, ModContainer container) {
        this(type, spec, container, container.getModId() + "-" + type.extension() + ".toml");
    }

    public Type getType() {
        return type;
    }

    public String getFileName() {
        return fileName;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return container.getModId();
    }

    /** Reads the file under {@code dir} (key = value lines under [section] headers); writes it with the defaults when absent. */
    public void load(Path dir) {
        Path file = dir.resolve(fileName);
        try {
            Map<String, String> values = new LinkedHashMap<>();
            if (Files.isRegularFile(file)) {
                String section = "";
                for (String raw : Files.readAllLines(file)) {
                    String line = raw.strip();
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    if (line.startsWith("[") && line.endsWith("]")) {
                        section = line.substring(1, line.length() - 1).strip() + ".";
                    } else if (line.contains("=")) {
                        int eq = line.indexOf('=');
                        // Only single-line key = value pairs are read, and values stay raw text,
                        // quotes and any trailing # comment included; NeoForge parses the file as
                        // TOML.
                        values.put(section + line.substring(0, eq).strip(), line.substring(eq + 1).strip());
                    }
                }
            }
            spec.load(values);
            Files.createDirectories(dir);
            Files.writeString(file, spec.write());
        } catch (IOException e) {
            throw new UncheckedIOException("Could not load config " + file, e);
        }
    }

    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP;

        public String extension() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }
}
