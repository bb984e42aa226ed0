// Stand-in for NeoForge 21.1 (FML's mixin launch): a Java agent that bootstraps sponge-mixin, adds the mods' mixin configs and transforms classes as they load.
package net.neoforged.fml.loading.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.neoforged.fml.loading.moddiscovery.ModFile;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code java -javaagent:stubs-1.0.0.jar[=client] ...}: at start it adds the configs named by every
 * META-INF/neoforge.mods.toml on the class path and in the launcher's {@code <--gameDir>/mods} jars;
 * the launcher adds those of other mod files through {@link #addModFile}. Without the agent no mixin applies.
 */
public final class StandInMixinAgent {
    private static final Logger LOGGER = LoggerFactory.getLogger("StandInMixinAgent");
    /** Loaders the mod classes and mixin configs come from besides the system loader (the mods/ jars). */
    static final List<ClassLoader> LOADERS = new CopyOnWriteArrayList<>();
    private static final Set<String> CONFIGS = Collections.synchronizedSet(new LinkedHashSet<>());
    /** The jars already joined to the system class path (the mods/ jars of a README start, at premain). */
    private static final Set<Path> APPENDED = Collections.synchronizedSet(new LinkedHashSet<>());
    static volatile IMixinTransformer transformer;
    private static volatile boolean active;
    private static volatile Instrumentation instrumentation;

    private StandInMixinAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        StandInMixinAgent.instrumentation = instrumentation;
        MixinBootstrap.init();
        com.llamalad7.mixinextras.MixinExtrasBootstrap.init();
        // The host prepares the mods' mixin configs before the game classes they target load; the launcher's own class names some
        // (ChunkAccess, ServerLevel ...) as it loads, so the mod jars in <--gameDir>/mods join the class path here and are read below.
        List<String> command = List.of(System.getProperty("sun.java.command", "").split(" "));
        int dirAt = command.indexOf("--gameDir");
        Path mods = Path.of(dirAt >= 0 && dirAt + 1 < command.size() ? command.get(dirAt + 1) : ".").resolve("mods");
        try {
            if (command.get(0).equals("net.neoforged.fml.loading.StandInLauncher") && Files.isDirectory(mods)) {
                try (Stream<Path> jars = Files.list(mods)) {
                    for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                        try (JarFile file = new JarFile(jar.toFile())) {
                            if (file.getEntry(ModFile.MODS_TOML) != null) {
                                appendToClassPath(jar.toAbsolutePath().normalize());
                            }
                        }
                    }
                }
            }
            for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources(ModFile.MODS_TOML))) {
                try (InputStream in = url.openStream()) {
                    new ModFile(Path.of("."), new String(in.readAllBytes(), StandardCharsets.UTF_8)).getMixinConfigs().forEach(StandInMixinAgent::addConfig);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read the mods' neoforge.mods.toml", e);
        }
        // the side of the "client"/"server" mixin lists: the launcher's --client (or the agent argument "client")
        boolean client = "client".equals(args) || (" " + System.getProperty("sun.java.command", "") + " ").contains(" --client ");
        MixinEnvironment.getDefaultEnvironment().setSide(client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (name == null || redefined != null || transformer == null || name.startsWith("org/spongepowered/")
                        || name.startsWith("java/") || name.startsWith("jdk/") || name.startsWith("sun/")) {
                    return null;
                }
                try {
                    byte[] out = transformer.transformClassBytes(name.replace('/', '.'), name.replace('/', '.'), bytes);
                    return out == bytes ? null : out;
                } catch (Throwable e) {
                    // the JVM drops what a transformer throws; log it, as the host's loader would show it
                    LOGGER.error("Mixin transformation of {} failed", name, e);
                    throw e;
                }
            }
        });
        active = true;
        LOGGER.info("Mixin agent active with configs {}", CONFIGS);
    }

    public static boolean isActive() {
        return active;
    }

    /** Adds the mixin configs of a mod file loaded through {@code loader} (a jar in mods/). */
    /** The host loads the game and the mods in one layer: a mods/ jar joins the system class path. False without the agent. */
    public static boolean appendToClassPath(Path jar) {
        if (instrumentation == null) {
            return false;
        }
        if (!APPENDED.add(jar)) {
            return true;
        }
        try {
            instrumentation.appendToSystemClassLoaderSearch(new java.util.jar.JarFile(jar.toFile()));
            return true;
        } catch (IOException e) {
            throw new java.io.UncheckedIOException("Could not add " + jar + " to the class path", e);
        }
    }

    public static void addModFile(ModFile file, ClassLoader loader) {
        if (!active) {
            if (!file.getMixinConfigs().isEmpty()) {
                LOGGER.warn("No mixin agent (-javaagent): the mixin configs {} are not applied", file.getMixinConfigs());
            }
            return;
        }
        if (loader != ClassLoader.getSystemClassLoader() && !LOADERS.contains(loader)) {
            LOADERS.add(loader);
        }
        file.getMixinConfigs().forEach(StandInMixinAgent::addConfig);
    }

    private static void addConfig(String config) {
        if (config != null && CONFIGS.add(config)) {
            Mixins.addConfiguration(config);
        }
    }
}
