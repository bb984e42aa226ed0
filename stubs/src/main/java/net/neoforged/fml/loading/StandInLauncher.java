// Stand-in for NeoForge 21.1 (the FML loader and the dedicated server launch): finds the mod files, constructs the @Mod classes, posts the mod-bus events, starts a server and ticks it.
package net.neoforged.fml.loading;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.serialization.JsonOps;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.commands.ReloadCommand;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLDedicatedServerSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.event.lifecycle.InterModEnqueueEvent;
import net.neoforged.fml.event.lifecycle.InterModProcessEvent;
import net.neoforged.fml.loading.moddiscovery.ModFile;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs as a NeoForge dedicated server would with the mod jars in {@code <gameDir>/mods/}:
 * {@code java -javaagent:stubs-1.0.0.jar -cp <stubs and libraries> net.neoforged.fml.loading.StandInLauncher [--gameDir DIR] [--client]}
 * (the agent, {@link net.neoforged.fml.loading.mixin.StandInMixinAgent}, applies the mods' mixin configs).
 * Mod files are the jars in mods/ and every classpath root holding a META-INF/neoforge.mods.toml.
 * Console: any registered command, {@code join <name>} (a stand-in player logs in) and {@code stop}.
 * With --client, the client (no window) opens the title screen, then the loading screen while its world runs; the console loop renders a {@link #frame()} after each tick.
 * Tests use {@link #start(Path, boolean)} and {@link #stop()} in-process.
 */
public final class StandInLauncher {
    private static final Logger LOGGER = LoggerFactory.getLogger("StandInLauncher");
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    /** The vanilla content holders that fill the built-in registries, loaded before the mods register. */
    private static final List<String> VANILLA = List.of("net.minecraft.core.registries.BuiltInRegistries",
            "net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
            "net.minecraft.world.level.material.Fluids", "net.minecraft.world.level.block.entity.BlockEntityType", "net.minecraft.world.entity.EntityType",
            "net.minecraft.world.item.CreativeModeTabs", "net.neoforged.neoforge.registries.NeoForgeRegistries");

    /** The spawn area generated at start: this many chunks around the spawn chunk (the spawnChunkRadius game rule's default). */
    private static final int SPAWN_CHUNK_RADIUS = 2;

    private static StandInLauncher loaded;
    private static StandInLauncher running;

    private Path gameDir;
    private final Dist dist;
    private final List<ModFile> modFiles = new ArrayList<>();
    private final Map<ModFile, Path> roots = new LinkedHashMap<>();
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();
    private final Map<String, IEventBus> modBuses = new LinkedHashMap<>();
    private final List<Object> modInstances = new ArrayList<>();
    private ClassLoader classLoader;
    /** The payload types the mods registered, by id. */
    private final Map<ResourceLocation, PayloadRegistrar.Registration> payloads = new LinkedHashMap<>();
    /** The game-test holder classes the mods named (only with -Dneoforge.enableGameTest=true). */
    private final Set<Class<?>> gameTests = new LinkedHashSet<>();
    private MinecraftServer server;
    /** What the client-side registrations collected (with --client): key mappings, block tints, colour resolvers, atlas source types, renderers. */
    private final List<net.minecraft.client.KeyMapping> keyMappings = new ArrayList<>();
    private net.minecraft.client.color.block.BlockColors blockColors;
    private final List<net.minecraft.world.level.ColorResolver> colorResolvers = new ArrayList<>();
    private final Map<ResourceLocation, net.minecraft.client.renderer.texture.atlas.SpriteSourceType> spriteSourceTypes = new LinkedHashMap<>();
    private final Map<net.minecraft.world.inventory.MenuType<?>, net.minecraft.client.gui.screens.MenuScreens.ScreenConstructor<?, ?>> menuScreens = new LinkedHashMap<>();
    private final Map<ResourceLocation, net.minecraft.client.gui.LayeredDraw.Layer> guiLayers = new LinkedHashMap<>();
    private final Set<net.minecraft.client.resources.model.ModelResourceLocation> additionalModels = new LinkedHashSet<>();
    private final Map<net.minecraft.client.resources.model.ModelResourceLocation, List<ResourceLocation>> blockStateModels = new LinkedHashMap<>();
    private net.minecraft.client.renderer.texture.TextureAtlas blockAtlas;
    private final EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
    /** The client resource packs the mods' pack finders offered (with --client). */
    private final List<Pack> clientPacks = new ArrayList<>();
    /** The mods' data pack finders; the packs they offer as required join the server's data packs. */
    private final List<RepositorySource> dataPackSources = new ArrayList<>();

    private StandInLauncher(Path gameDir, Dist dist) {
        this.gameDir = gameDir.toAbsolutePath().normalize();
        this.dist = dist;
    }

    public static void main(String[] args) throws Exception {
        List<String> list = List.of(args);
        int dirAt = list.indexOf("--gameDir");
        Path gameDir = Path.of(dirAt >= 0 && dirAt + 1 < list.size() ? list.get(dirAt + 1) : ".");
        StandInLauncher launcher = start(gameDir, list.contains("--client"));
        LinkedBlockingQueue<String> console = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    console.add(line);
                }
            } catch (IOException e) {
                LOGGER.warn("Console closed", e);
            }
            // When the input stream ends, a stop command is queued, so closing stdin shuts the
            // server down; the vanilla console thread just ends and the server keeps running.
            console.add("stop");
        }, "Server console handler");
        reader.setDaemon(true);
        reader.start();
        LOGGER.info("Done! For help, type \"stop\" to stop the server");
        // Ticks run on this thread, interleaved with the console, one every 50 ms. A tick that
        // overruns only delays the next one. The vanilla server ticks on its own server thread and
        // runs missed ticks back to back to catch up.
        while (launcher.server.isRunning()) {
            long next = System.nanoTime() + 50_000_000L;
            for (String line; (line = console.poll()) != null && launcher.server.isRunning(); ) {
                launcher.runCommand(line.strip());
            }
            if (launcher.server.isRunning()) {
                launcher.tick();
                if (launcher.dist.isClient()) {
                    launcher.frame();
                }
                Thread.sleep(Math.max(0L, (next - System.nanoTime()) / 1_000_000L));
            }
        }
        launcher.stop();
        System.exit(0);
    }

    /**
     * Loads the mods (once per JVM: the registries are static) and starts a server in {@code gameDir};
     * a second call while it runs returns the same launcher, a call after {@link #stop()} starts a new server.
     */
    public static synchronized StandInLauncher start(Path gameDir, boolean client) {
        if (running != null) {
            return running;
        }
        if (loaded == null) {
            StandInLauncher launcher = new StandInLauncher(gameDir, client ? Dist.CLIENT : Dist.DEDICATED_SERVER);
            launcher.loadMods();
            loaded = launcher;
        }
        loaded.gameDir = gameDir.toAbsolutePath().normalize();
        FMLPaths.loadAbsolutePaths(loaded.gameDir);
        running = loaded;
        try {
            loaded.startServer();
        } catch (RuntimeException | Error e) {
            // As the host does with a server whose start failed: it is stopped (stopping/stopped posted, world saved).
            try {
                loaded.stop();
            } catch (RuntimeException suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        }
        return running;
    }

    public MinecraftServer server() {
        return server;
    }

    public ClassLoader classLoader() {
        return classLoader;
    }

    public Map<ResourceLocation, PayloadRegistrar.Registration> payloads() {
        return java.util.Collections.unmodifiableMap(payloads);
    }

    public Set<Class<?>> gameTests() {
        return java.util.Collections.unmodifiableSet(gameTests);
    }

    public Collection<Object> modInstances() {
        return List.copyOf(modInstances);
    }

    /** The client-side registrations (with --client): key mappings, block tints, colour resolvers, atlas source types, renderers, extra models, client packs. */
    public List<net.minecraft.client.KeyMapping> keyMappings() {
        return java.util.Collections.unmodifiableList(keyMappings);
    }

    public net.minecraft.client.color.block.BlockColors blockColors() {
        return blockColors;
    }

    public List<net.minecraft.world.level.ColorResolver> colorResolvers() {
        return java.util.Collections.unmodifiableList(colorResolvers);
    }

    public Map<ResourceLocation, net.minecraft.client.renderer.texture.atlas.SpriteSourceType> spriteSourceTypes() {
        return java.util.Collections.unmodifiableMap(spriteSourceTypes);
    }

    public EntityRenderersEvent.RegisterRenderers renderers() {
        return renderers;
    }

    public Set<net.minecraft.client.resources.model.ModelResourceLocation> additionalModels() {
        return java.util.Collections.unmodifiableSet(additionalModels);
    }

    /** The block atlas the client stitched with the mods' sprite sources (with --client). */
    public net.minecraft.client.renderer.texture.TextureAtlas blockAtlas() {
        return blockAtlas;
    }

    /** The models each block state's blockstate file names (with --client). */
    public Map<net.minecraft.client.resources.model.ModelResourceLocation, List<ResourceLocation>> blockStateModels() {
        return java.util.Collections.unmodifiableMap(blockStateModels);
    }

    public List<Pack> clientPacks() {
        return java.util.Collections.unmodifiableList(clientPacks);
    }

    // ---- 1. mod files, @Mod classes and configs ----

    private void loadMods() {
        FMLEnvironment.dist = dist;
        FMLPaths.loadAbsolutePaths(gameDir);
        findModFiles();
        loadLanguage();
        List<URL> jars = new ArrayList<>();
        roots.forEach((file, root) -> {
            if (!isOnClasspath(file.getFilePath()) && !net.neoforged.fml.loading.mixin.StandInMixinAgent.appendToClassPath(file.getFilePath())) {
                jars.add(toUrl(file.getFilePath()));
            }
        });
        classLoader = jars.isEmpty() ? StandInLauncher.class.getClassLoader()
                : new URLClassLoader("mods", jars.toArray(URL[]::new), StandInLauncher.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(classLoader);
        modFiles.forEach(file -> net.neoforged.fml.loading.mixin.StandInMixinAgent.addModFile(file, classLoader));
        for (ModFile file : modFiles) {
            file.getMods().forEach(info -> {
                IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).allowPerPhasePost().build();
                modBuses.put(info.getModId(), bus);
                containers.put(info.getModId(), new ModContainer(info, bus));
            });
        }
        ModList.of(List.copyOf(modFiles), containers);
        LOGGER.info("Found {} mod files with mods {}", modFiles.size(), containers.keySet());
        bootstrapVanilla();
        for (ModFile file : modFiles) {
            constructMods(file);
        }
        // STARTUP configs are loaded here, after every mod has been constructed. NeoForge loads a
        // STARTUP config as soon as it is registered, so a mod constructor that reads one sees the
        // file's values there but only the defaults here.
        containers.values().forEach(c -> c.getConfigs().stream()
                .filter(cfg -> cfg.getType() == ModConfig.Type.COMMON || cfg.getType() == ModConfig.Type.STARTUP
                        || cfg.getType() == ModConfig.Type.CLIENT && dist.isClient())
                .forEach(cfg -> cfg.load(FMLPaths.CONFIGDIR.get())));
        postModBusEvents();
    }

    private void findModFiles() {
        Set<Path> seen = new LinkedHashSet<>();
        try {
            for (URL url : java.util.Collections.list(StandInLauncher.class.getClassLoader().getResources(ModFile.MODS_TOML))) {
                URI uri = url.toURI();
                Path file = uri.getScheme().equals("jar")
                        ? Path.of(URI.create(uri.getSchemeSpecificPart().substring(0, uri.getSchemeSpecificPart().indexOf("!/"))))
                        : Path.of(uri).getParent().getParent();
                seen.add(file.toAbsolutePath().normalize());
            }
            Path mods = FMLPaths.MODSDIR.get();
            if (Files.isDirectory(mods)) {
                try (Stream<Path> jars = Files.list(mods)) {
                    jars.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(p -> seen.add(p.toAbsolutePath().normalize()));
                }
            }
            for (Path file : seen) {
                Path root = Files.isDirectory(file) ? file : openJar(file);
                ModFile modFile = ModFile.read(file, root);
                // A second copy of a mod file already found (the stubs jar is on the class path and is the agent) is read once.
                if (modFile != null && !modFile.getMods().isEmpty() && modFiles.stream().anyMatch(f -> f.getMods().stream()
                        .anyMatch(m -> m.getModId().equals(modFile.getMods().get(0).getModId())))) {
                    LOGGER.info("Mod file {} repeats mod {}; skipped", file, modFile.getMods().get(0).getModId());
                } else if (modFile != null) {
                    modFiles.add(modFile);
                    roots.put(modFile, root);
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Could not read the mod files", e);
        }
    }

    private static Path openJar(Path jar) throws IOException {
        FileSystem fs = FileSystems.newFileSystem(jar);
        return fs.getPath("/");
    }

    private static boolean isOnClasspath(Path file) {
        return Stream.of(System.getProperty("java.class.path").split(java.io.File.pathSeparator))
                .filter(s -> !s.isBlank())
                .anyMatch(s -> Path.of(s).toAbsolutePath().normalize().equals(file));
    }

    private static URL toUrl(Path path) {
        try {
            return path.toUri().toURL();
        } catch (java.net.MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void bootstrapVanilla() {
        BuiltInRegistries.bootstrap();
        for (String name : VANILLA) {
            try {
                Class.forName(name, true, StandInLauncher.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                LOGGER.debug("No vanilla holder {}", name);
            }
        }
    }

    /** Constructs the file's @Mod classes for this side, then registers its @EventBusSubscriber classes. */
    private void constructMods(ModFile file) {
        Map<String, String> found = scanAnnotations(roots.get(file));
        String firstMod = file.getMods().isEmpty() ? null : file.getMods().get(0).getModId();
        for (Map.Entry<String, String> entry : found.entrySet()) {
            if (!entry.getValue().equals(MOD)) {
                continue;
            }
            Class<?> type = load(entry.getKey());
            if (type == null) {
                continue;
            }
            Mod mod = type.getAnnotation(Mod.class);
            ModContainer container = containers.get(mod.value());
            if (container == null) {
                LOGGER.error("@Mod class {} names mod {}, which no neoforge.mods.toml lists; skipped", type.getName(), mod.value());
            } else if (List.of(mod.dist()).contains(dist)) {
                construct(type, container);
            }
        }
        for (Map.Entry<String, String> entry : found.entrySet()) {
            if (!entry.getValue().equals(SUBSCRIBER)) {
                continue;
            }
            Class<?> type = load(entry.getKey());
            if (type == null) {
                continue;
            }
            EventBusSubscriber sub = type.getAnnotation(EventBusSubscriber.class);
            String modId = sub.modid().isEmpty() ? firstMod : sub.modid();
            if (List.of(sub.value()).contains(dist) && modBuses.containsKey(modId)) {
                (sub.bus() == EventBusSubscriber.Bus.MOD ? modBuses.get(modId) : NeoForge.EVENT_BUS).register(type);
            }
        }
    }

    private Class<?> load(String name) {
        try {
            return Class.forName(name, true, classLoader);
        } catch (ClassNotFoundException | LinkageError e) {
            LOGGER.warn("Cannot load {} ({}); skipped", name, e.toString());
            return null;
        }
    }

    private void construct(Class<?> type, ModContainer container) {
        // This takes the first public constructor. NeoForge refuses a mod class without exactly
        // one public constructor, and also accepts an FMLModContainer parameter.
        Constructor<?> constructor = type.getConstructors()[0];
        Object[] args = new Object[constructor.getParameterCount()];
        Class<?>[] params = constructor.getParameterTypes();
        for (int i = 0; i < params.length; i++) {
            if (params[i] == IEventBus.class) {
                args[i] = container.getEventBus();
            } else if (params[i] == ModContainer.class) {
                args[i] = container;
            } else if (params[i] == Dist.class) {
                args[i] = dist;
            } else {
                throw new IllegalStateException("Mod constructor of " + type.getName() + " asks for " + params[i]);
            }
        }
        ModLoadingContext.setActiveContainer(container);
        try {
            modInstances.add(constructor.newInstance(args));
            LOGGER.info("Constructed mod {} ({})", container.getModId(), type.getName());
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Mod " + container.getModId() + " failed to construct " + type.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mod " + container.getModId() + " failed to construct " + type.getName(), e);
        } finally {
            ModLoadingContext.setActiveContainer(null);
        }
    }

    /** Class names with their @Mod or @EventBusSubscriber annotation, read with ASM without loading the classes. */
    private static Map<String, String> scanAnnotations(Path root) {
        Map<String, String> found = new java.util.TreeMap<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                new ClassReader(Files.readAllBytes(file)).accept(new ClassVisitor(Opcodes.ASM9) {
                    private String name;

                    @Override
                    public void visit(int version, int access, String name, String sig, String superName, String[] interfaces) {
                        this.name = name.replace('/', '.');
                    }

                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        if (descriptor.equals(MOD) || descriptor.equals(SUBSCRIBER)) {
                            // A class carrying both annotations keeps only the descriptor visited
                            // last, so here it is either constructed or subscribed; NeoForge acts
                            // on each annotation separately.
                            found.put(name, descriptor);
                        }
                        return null;
                    }
                }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not scan " + root, e);
        }
        return found;
    }

    // ---- 3. mod-bus events ----

    private void postModBusEvents() {
        List<Registry<?>> registries = new ArrayList<>(BuiltInRegistries.REGISTRY.stream().map(r -> (Registry<?>) r).toList());
        for (Registry<?> registry : registries) {
            modBuses.values().forEach(bus -> bus.post(new RegisterEvent(registry.key(), registry)));
        }
        registries.forEach(Registry::freeze);
        postEach(FMLCommonSetupEvent::new);
        postEach(dist.isClient() ? FMLClientSetupEvent::new : FMLDedicatedServerSetupEvent::new);
        if (dist.isClient()) {
            postEach(c -> renderers);
            postEach(c -> new net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent(keyMappings));
            blockColors = net.minecraft.client.color.block.BlockColors.createDefault();
            postEach(c -> new net.neoforged.neoforge.client.event.RegisterColorHandlersEvent.Block(blockColors));
            postEach(c -> new net.neoforged.neoforge.client.event.RegisterColorHandlersEvent.ColorResolvers(colorResolvers));
            postEach(c -> new net.neoforged.neoforge.client.event.RegisterSpriteSourceTypesEvent(spriteSourceTypes));
            postEach(c -> new net.neoforged.neoforge.client.event.RegisterMenuScreensEvent(menuScreens));
            postEach(c -> new net.neoforged.neoforge.client.event.RegisterGuiLayersEvent(guiLayers));
            postEach(c -> new net.neoforged.neoforge.client.event.ModelEvent.RegisterAdditional(additionalModels));
            List<RepositorySource> resourceSources = new ArrayList<>();
            postEach(c -> new AddPackFindersEvent(PackType.CLIENT_RESOURCES, resourceSources::add));
            resourceSources.forEach(source -> source.loadPacks(clientPacks::add));
            // The models begin as the host's model bakery does: each block's blockstate files of the mods' assets matched to its states.
            MultiPackResourceManager assets = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, modPacks());
            net.minecraft.client.Minecraft.getInstance().setResourceManager(assets);
            net.minecraft.client.resources.model.BlockStateModelLoader blockStates = new net.minecraft.client.resources.model.BlockStateModelLoader(assets);
            blockStates.loadAllBlockStates();
            blockStateModels.putAll(blockStates.models());
            bakeModels(assets);
        }
        postEach(c -> new AddPackFindersEvent(PackType.SERVER_DATA, dataPackSources::add));
        postEach(c -> new RegisterPayloadHandlersEvent(payloads));
        if (Boolean.getBoolean("neoforge.enableGameTest")) {
            postEach(c -> new RegisterGameTestsEvent(gameTests));
        }
        postEach(InterModEnqueueEvent::new);
        postEach(InterModProcessEvent::new);
        postEach(FMLLoadCompleteEvent::new);
        if (dist.isClient()) {
            buildCreativeTabs();
            // Loading done, the client shows its first screen.
            net.minecraft.client.Minecraft.getInstance().setScreen(new net.minecraft.client.gui.screens.TitleScreen());
        }
    }

    /** Fills every creative tab as the client does: its own generator, then the tab event on each mod bus. */
    private void buildCreativeTabs() {
        // The tabs are filled once, at load, with an empty registry access and operator-only items
        // off; the client rebuilds them when a world's registries and the player's permissions are
        // known.
        CreativeModeTab.ItemDisplayParameters parameters = new CreativeModeTab.ItemDisplayParameters(RegistryAccess.EMPTY, false);
        for (Map.Entry<ResourceKey<CreativeModeTab>, CreativeModeTab> entry : BuiltInRegistries.CREATIVE_MODE_TAB.entrySet()) {
            CreativeModeTab tab = entry.getValue();
            List<ItemStack> items = tab.getDisplayItems();
            items.clear();
            tab.buildContents(parameters, (stack, visibility) -> {
                if (visibility != CreativeModeTab.TabVisibility.SEARCH_TAB_ONLY) {
                    items.add(stack);
                }
            });
            postEach(c -> new BuildCreativeModeTabContentsEvent(tab, entry.getKey(), parameters, items));
        }
    }

    private void postEach(Function<ModContainer, ? extends Event> event) {
        // Each event goes to the mod buses one after another, in mod order, on this thread, with
        // that mod set as active. NeoForge dispatches the parallel lifecycle events (setup,
        // inter-mod, load complete) to the mods on worker threads.
        containers.forEach((id, container) -> {
            ModLoadingContext.setActiveContainer(container);
            try {
                container.getEventBus().post(event.apply(container));
            } finally {
                ModLoadingContext.setActiveContainer(null);
            }
        });
    }

    // ---- 4. the server ----

    private void startServer() {
        // A client runs its world on an integrated server; a server start runs a dedicated one.
        server = dist.isClient() ? new net.minecraft.client.server.IntegratedServer(gameDir) : new DedicatedServer(gameDir);
        if (dist.isClient()) {
            // The client shows the loading screen while its world is prepared; no client player connects, so it stays open.
            net.minecraft.client.Minecraft.getInstance().setSingleplayerServer((net.minecraft.client.server.IntegratedServer) server);
            net.minecraft.client.Minecraft.getInstance().setScreen(new net.minecraft.client.gui.screens.LevelLoadingScreen());
        }
        try {
            // The host opens (creates) the world folder at start; level.dat and the mods' files live there.
            Files.createDirectories(server.getWorldPath(LevelResource.ROOT));
        } catch (IOException e) {
            throw new IllegalStateException("Could not create the world folder", e);
        }
        ServerLifecycleHooks.setCurrentServer(server);
        PrimaryLevelData worldData = readWorldData();
        server.setWorldData(worldData);
        server.setRegistryAccess(RegistryAccess.of(Map.of()));
        // The server data comes only from the mod files' packs and the required packs their
        // finders offer. The vanilla data pack and a world's other enabled packs are not loaded,
        // so minecraft data files exist only where a mod ships them.
        List<PackResources> packs = modPacks();
        for (RepositorySource source : dataPackSources) {
            source.loadPacks(pack -> {
                if (pack.isRequired()) {
                    packs.add(pack.getDefaultPosition() == Pack.Position.TOP ? packs.size() : 0, pack.open());
                }
            });
        }
        MultiPackResourceManager resources = new MultiPackResourceManager(PackType.SERVER_DATA, packs);
        server.setResourceManager(resources);
        Map<ResourceKey<? extends Registry<?>>, Registry<?>> registries = loadWorldgen(resources);
        server.setRegistryAccess(RegistryAccess.of(registries));
        registries.put(Registries.LEVEL_STEM, createDimensions(resources));
        server.setRegistryAccess(RegistryAccess.of(registries));
        loadData(resources);
        // /reload loads the same packs again, through a new resource manager.
        server.setDataLoad(() -> {
            try {
                loadData(new MultiPackResourceManager(PackType.SERVER_DATA, packs));
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException e) {
                return CompletableFuture.failedFuture(e);
            }
        });
        ReloadCommand.register(server.getCommands().getDispatcher());
        containers.values().forEach(c -> c.getConfigs().stream()
                .filter(cfg -> cfg.getType() == ModConfig.Type.SERVER)
                .forEach(cfg -> cfg.load(gameDir.resolve("world").resolve("serverconfig"))));
        ServerLifecycleHooks.handleServerAboutToStart(server);
        // This is posted once per server start. The host builds new commands on each data load and
        // posts this event again, so here /reload keeps the commands that were registered at
        // start.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher(),
                dist.isClient() ? Commands.CommandSelection.INTEGRATED : Commands.CommandSelection.DEDICATED, CommandBuildContext.simple(server.registryAccess())));
        server.getCommands().getDispatcher().register(Commands.literal("join")
                .then(Commands.argument("name", StringArgumentType.word()).executes(context -> {
                    String name = StringArgumentType.getString(context, "name");
                    if (server.getPlayerList().getPlayerByName(name) != null) {
                        context.getSource().sendFailure(Component.literal(name + " is already logged in"));
                        return 0;
                    }
                    join(name);
                    return 1;
                })));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        ServerLevel overworld = new ServerLevel(server, Level.OVERWORLD, worldData.worldGenOptions().seed());
        server.addLevel(overworld);
        // The players' chunk tickets reach server.properties' view-distance (the host's default is 10).
        server.getPlayerList().setViewDistance(Integer.parseInt(serverProperties().getProperty("view-distance", "10").strip()));
        ChunkGenerator generator = server.registryAccess().registryOrThrow(Registries.LEVEL_STEM).getOrThrow(LevelStem.OVERWORLD).generator();
        RandomState randomState = RandomState.create(generator instanceof NoiseBasedChunkGenerator noise ? noise.generatorSettings().value() : null,
                server.registryAccess().lookup(Registries.NOISE).orElse(null), overworld.getSeed());
        overworld.getChunkSource().setGenerator(generator, randomState);
        overworld.getChunkSource().getGeneratorState();
        overworld.biomes = pos -> generator.getBiomeSource().getNoiseBiome(QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()),
                QuartPos.fromBlock(pos.getZ()), randomState.sampler());
        overworld.getChunkSource().generation = (status, chunk) -> generateChunk(overworld, generator, randomState, status, chunk);
        overworld.getChunkSource().loaded = chunk -> NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, true));
        server.createLevels();
        if (!worldData.isInitialized()) {
            if (!NeoForge.EVENT_BUS.post(new LevelEvent.CreateSpawnPosition(overworld, worldData)).isCanceled()) {
                // The spawn is the surface height at block 0,0, with no search. Vanilla looks for
                // a suitable spawn chunk and surface block near the origin.
                worldData.setSpawn(new BlockPos(0, generator.getBaseHeight(0, 0, Heightmap.Types.WORLD_SURFACE, overworld, randomState), 0), 0.0F);
            }
            overworld.setDefaultSpawnPos(worldData.getSpawnPos(), worldData.getSpawnAngle());
            worldData.setInitialized(true);
        } else {
            overworld.setDefaultSpawnPos(worldData.getSpawnPos(), worldData.getSpawnAngle());
        }
        server.prepareLevels(SPAWN_CHUNK_RADIUS);
        LOGGER.info("Prepared {} spawn chunks with {}", overworld.getChunkSource().getLoadedChunksCount(), generator.getClass().getSimpleName());
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        LOGGER.info("Server started with {} mods", containers.size());
    }

    /** The mods' English texts (assets/<ns>/lang/en_us.json), as the host loads them for the server and the client's default language. */
    private void loadLanguage() {
        roots.values().forEach(root -> {
            Path assets = root.resolve("assets");
            if (!Files.isDirectory(assets)) return;
            try (Stream<Path> namespaces = Files.list(assets)) {
                for (Path lang : namespaces.map(ns -> ns.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList()) {
                    try (java.io.Reader reader = Files.newBufferedReader(lang)) {
                        com.google.gson.JsonParser.parseReader(reader).getAsJsonObject().entrySet().forEach(e ->
                                net.minecraft.locale.Language.getInstance().translations.put(e.getKey(), e.getValue().getAsString()));
                    }
                }
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Could not read the texts of {}", root, e);
            }
        });
    }

    /**
     * The block atlas stitched with the registered sprite sources, then the baked models (nothing is drawn, so a model bakes to
     * no quads, with the particle sprite its model file names): one per block state (the missing model where no blockstate file
     * names one) and per additional model; the mods may replace them (ModifyBakingResult) before the model manager takes them.
     */
    private void bakeModels(MultiPackResourceManager assets) {
        blockAtlas = new net.minecraft.client.renderer.texture.TextureAtlas(net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS);
        blockAtlas.stitch(assets, spriteSourceTypes);
        var missing = bakedModel(blockAtlas.getSprite(net.minecraft.client.renderer.texture.MissingTextureAtlasSprite.getLocation()));
        Map<net.minecraft.client.resources.model.ModelResourceLocation, net.minecraft.client.resources.model.BakedModel> baked = new LinkedHashMap<>();
        for (net.minecraft.world.level.block.Block block : BuiltInRegistries.BLOCK) {
            for (net.minecraft.world.level.block.state.BlockState state : block.getStateDefinition().getPossibleStates()) {
                var location = net.minecraft.client.renderer.block.BlockModelShaper.stateToModelLocation(state);
                List<ResourceLocation> models = blockStateModels.getOrDefault(location, List.of());
                baked.put(location, models.isEmpty() ? missing : bakedModel(particle(assets, models.get(0))));
            }
        }
        additionalModels.forEach(location -> baked.put(location, bakedModel(particle(assets, location.id()))));
        postEach(c -> new net.neoforged.neoforge.client.event.ModelEvent.ModifyBakingResult(baked,
                material -> material.atlasLocation().equals(blockAtlas.location()) ? blockAtlas.getSprite(material.texture())
                        : blockAtlas.getSprite(net.minecraft.client.renderer.texture.MissingTextureAtlasSprite.getLocation())));
        net.minecraft.client.Minecraft.getInstance().getModelManager().models().putAll(baked);
    }

    private static net.minecraft.client.resources.model.BakedModel bakedModel(net.minecraft.client.renderer.texture.TextureAtlasSprite particle) {
        return new net.minecraft.client.resources.model.SimpleBakedModel(List.of(), Map.of(), true, true, false, particle);
    }

    /** The particle sprite of a model file (models/<path>.json): its "particle" texture, else its first, following #references. */
    private net.minecraft.client.renderer.texture.TextureAtlasSprite particle(MultiPackResourceManager assets, ResourceLocation model) {
        ResourceLocation sprite = net.minecraft.client.renderer.texture.MissingTextureAtlasSprite.getLocation();
        Optional<Resource> file = assets.getResource(model.withPrefix("models/").withSuffix(".json"));
        if (file.isPresent()) {
            try (java.io.Reader reader = file.get().openAsReader()) {
                com.google.gson.JsonObject json = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
                com.google.gson.JsonObject textures = json.has("textures") ? json.getAsJsonObject("textures") : new com.google.gson.JsonObject();
                // Only the model's own textures are searched, not those inherited from its parent,
                // so a model that takes its particle from a parent gets the missing sprite here;
                // vanilla follows the parent chain.
                String texture = textures.has("particle") ? textures.get("particle").getAsString()
                        : textures.entrySet().stream().map(e -> e.getValue().getAsString()).findFirst().orElse(null);
                for (int i = 0; i < 8 && texture != null && texture.startsWith("#"); i++) {
                    texture = textures.has(texture.substring(1)) ? textures.get(texture.substring(1)).getAsString() : null;
                }
                if (texture != null && !texture.startsWith("#")) sprite = ResourceLocation.parse(texture);
            } catch (Exception e) {
                LOGGER.warn("Unable to load model {}: {}", model, e.toString());
            }
        }
        return blockAtlas.getSprite(sprite);
    }

    /** Each mod file as a pack, known to the host as neoforge:mod/<its mod ids>. */
    private List<PackResources> modPacks() {
        List<PackResources> packs = new ArrayList<>();
        roots.forEach((file, root) -> {
            String id = "mod/" + file.getMods().stream().map(m -> m.getModId()).collect(Collectors.joining(","));
            String version = file.getMods().isEmpty() ? "0" : file.getMods().get(0).getVersion().toString();
            packs.add(new PathPackResources(new net.minecraft.server.packs.PackLocationInfo(id, Component.literal(id),
                    net.minecraft.server.packs.repository.PackSource.DEFAULT,
                    Optional.of(new net.minecraft.server.packs.repository.KnownPack("neoforge", id, version))), root));
        });
        return packs;
    }

    /** One server data load: every AddReloadListenerEvent listener, loot tables, then the tags bound and TagsUpdatedEvent posted. */
    private void loadData(MultiPackResourceManager resources) {
        server.setResourceManager(resources);
        server.reloadableRegistries().loadLootTables(resources);
        net.minecraft.server.ReloadableServerResources managers = server.getServerResources().managers();
        AddReloadListenerEvent reload = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent(managers, server.registryAccess()));
        // NeoForge hands each context-aware listener the registries before the reload runs.
        reload.getListeners().stream().filter(l -> l instanceof net.neoforged.neoforge.resource.ContextAwareReloadListener)
                .forEach(l -> ((net.neoforged.neoforge.resource.ContextAwareReloadListener) l).injectContext(server.registryAccess()));
        reloadAll(reload.getListeners(), resources);
        managers.setRegistryTags(() -> BuiltInRegistries.REGISTRY.stream().forEach(registry -> bindTags((Registry<?>) registry, resources)));
        managers.updateRegistryTags();
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent(server.registryAccess(), false, false));
    }

    /**
     * Runs a resource load as the host does: every listener prepares first; once all have reached the barrier,
     * each one applies in turn, after the listener before it has applied.
     */
    private static void reloadAll(List<PreparableReloadListener> listeners, MultiPackResourceManager resources) {
        CompletableFuture<Void> allPrepared = new CompletableFuture<>();
        java.util.concurrent.atomic.AtomicInteger preparing = new java.util.concurrent.atomic.AtomicInteger(listeners.size());
        CompletableFuture<?> previous = CompletableFuture.completedFuture(null);
        List<CompletableFuture<Void>> loads = new ArrayList<>();
        for (PreparableReloadListener listener : listeners) {
            CompletableFuture<?> before = previous;
            PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
                @Override
                public <T> CompletableFuture<T> wait(T value) {
                    if (preparing.decrementAndGet() == 0) {
                        allPrepared.complete(null);
                    }
                    return allPrepared.thenCombine(before, (a, b) -> value);
                }
            };
            // Both executors run their task at once, so a listener prepares inside its own reload
            // call, before the next listener starts. The host prepares on worker threads and
            // applies on the main thread.
            CompletableFuture<Void> load = listener.reload(barrier, resources, ProfilerFiller.EMPTY, ProfilerFiller.EMPTY, Runnable::run, Runnable::run);
            loads.add(load);
            previous = load;
        }
        // A listener whose preparation failed never reaches the barrier: its failure ends the load.
        loads.stream().filter(CompletableFuture::isCompletedExceptionally).findFirst().ifPresent(CompletableFuture::join);
        previous.join();
    }

    /**
     * The data-driven worldgen registries with their tags, then NeoForge's biome modifiers (data/<ns>/neoforge/biome_modifier/)
     * run over every biome, as the host does before the levels are created.
     */
    private static Map<ResourceKey<? extends Registry<?>>, Registry<?>> loadWorldgen(MultiPackResourceManager resources) {
        RegistryAccess worldgen = RegistryDataLoader.load(resources, RegistryDataLoader.WORLDGEN_REGISTRIES);
        Map<ResourceKey<? extends Registry<?>>, Registry<?>> loaded = new LinkedHashMap<>();
        for (RegistryDataLoader.RegistryData<?> data : RegistryDataLoader.WORLDGEN_REGISTRIES) {
            Registry<?> registry = worldgen.registryOrThrow(data.key());
            bindTags(registry, resources);
            loaded.put(data.key(), registry);
        }
        RegistryAccess all = RegistryDataLoader.load(resources,
                List.of(new RegistryDataLoader.RegistryData<>(NeoForgeRegistries.Keys.BIOME_MODIFIERS, BiomeModifier.DIRECT_CODEC)), loaded);
        Registry<BiomeModifier> modifiers = all.registryOrThrow(NeoForgeRegistries.Keys.BIOME_MODIFIERS);
        all.registryOrThrow(Registries.BIOME).holders().forEach(biome -> modifiers.forEach(modifier -> modifier.modify(biome)));
        loaded.put(NeoForgeRegistries.Keys.BIOME_MODIFIERS, modifiers);
        return loaded;
    }

    /**
     * The server's dimension registry: a stem per dimension of the world preset named by server.properties' level-type
     * (data/<ns>/worldgen/world_preset/<path>.json of the mods' data), each generator decoded once; the overworld's is the one
     * that generates its chunks. A preset the data does not hold (vanilla's own, as minecraft:normal) gets a flat overworld;
     * another dimension whose generator does not decode is logged and left out, as only the overworld is created.
     */
    private Registry<LevelStem> createDimensions(MultiPackResourceManager resources) {
        MappedRegistry<LevelStem> stems = new MappedRegistry<>(Registries.LEVEL_STEM);
        // The preset is read from server.properties at every start; vanilla keeps the dimensions
        // in level.dat once the world exists and then ignores level-type.
        ResourceLocation preset = ResourceLocation.parse(serverProperties().getProperty("level-type", "minecraft:normal").strip().toLowerCase(java.util.Locale.ROOT));
        Optional<Resource> file = resources.getResource(preset.withPrefix("worldgen/world_preset/").withSuffix(".json"));
        if (file.isEmpty()) {
            LOGGER.info("World preset {} is not in the data; the overworld is flat", preset);
            stems.register(LevelStem.OVERWORLD, new LevelStem(dimensionType(BuiltinDimensionTypes.OVERWORLD.location()),
                    new FlatLevelSource(new FixedBiomeSource(server.registryAccess().registryOrThrow(Registries.BIOME).getHolder(Biomes.PLAINS)
                    .<Holder<net.minecraft.world.level.biome.Biome>>map(h -> h).orElseGet(() -> new Holder.Reference<>(null, Biomes.PLAINS, null))))));
            return stems.freeze();
        }
        try (Reader in = file.get().openAsReader()) {
            for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("dimensions").entrySet()) {
                ResourceKey<LevelStem> key = ResourceKey.create(Registries.LEVEL_STEM, ResourceLocation.parse(entry.getKey()));
                JsonObject dimension = entry.getValue().getAsJsonObject();
                var generator = ChunkGenerator.CODEC.parse(RegistryOps.create(JsonOps.INSTANCE, server.registryAccess()), dimension.get("generator"));
                if (generator.result().isPresent()) {
                    stems.register(key, new LevelStem(dimensionType(ResourceLocation.parse(dimension.get("type").getAsString())), generator.result().get()));
                } else if (key.equals(LevelStem.OVERWORLD)) {
                    throw new IllegalStateException("World preset " + preset + ": " + generator.error().get().message());
                } else {
                    LOGGER.error("World preset {}: skipping dimension {}: {}", preset, key.location(), generator.error().get().message());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read world preset " + preset, e);
        }
        return stems.freeze();
    }

    /** The dimension type a stem names; the stand-in loads no dimension_type registry, so the holder carries the key alone. */
    private static Holder<DimensionType> dimensionType(ResourceLocation id) {
        return new Holder.Reference<>(null, ResourceKey.create(Registries.DIMENSION_TYPE, id), null);
    }

    /**
     * Runs one generation step of a new chunk by the generator: biomes, noise, surface, carvers, features (the other steps have
     * no work here), each through the step's region (the chunk with the ones around it at what the step needs).
     */
    private static void generateChunk(ServerLevel level, ChunkGenerator generator, RandomState randomState,
            net.minecraft.world.level.chunk.status.ChunkStatus status, ChunkAccess chunk) {
        StructureManager structures = level.structureManager();
        java.util.function.Supplier<WorldGenRegion> region = () -> level.getChunkSource().chunkMap.generatingRegion(chunk);
        switch (status.getName()) {
            case "biomes" -> generator.createBiomes(randomState, Blender.empty(), structures, chunk).join();
            case "noise" -> generator.fillFromNoise(Blender.empty(), randomState, structures, chunk).join();
            case "surface" -> generator.buildSurface(region.get(), structures, randomState, chunk);
            case "carvers" -> generator.applyCarvers(region.get(), level.getSeed(), randomState,
                    new BiomeManager((x, y, z) -> generator.getBiomeSource().getNoiseBiome(x, y, z, randomState.sampler())),
                    structures, chunk, GenerationStep.Carving.AIR);
            case "features" -> generator.applyBiomeDecoration(region.get(), chunk, structures);
            default -> { }
        }
    }

    /** world/level.dat when the world exists, else a fresh world with the seed of server.properties. */
    private PrimaryLevelData readWorldData() {
        Path file = levelDat();
        if (Files.isRegularFile(file)) {
            try {
                return PrimaryLevelData.parse(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getCompound("Data"));
            } catch (IOException e) {
                throw new IllegalStateException("Could not read " + file, e);
            }
        }
        return new PrimaryLevelData(new WorldOptions(seed(), true, false));
    }

    private Path levelDat() {
        return server.getWorldPath(LevelResource.ROOT).resolve("level.dat");
    }

    /** Writes level.dat and every level's dirty saved data. */
    private void saveAll() {
        try {
            Files.createDirectories(levelDat().getParent());
            CompoundTag root = new CompoundTag();
            root.put("Data", ((PrimaryLevelData) server.getWorldData()).createTag());
            NbtIo.writeCompressed(root, levelDat());
        } catch (IOException e) {
            throw new IllegalStateException("Could not write " + levelDat(), e);
        }
        for (ServerLevel level : server.getAllLevels()) {
            level.getDataStorage().save();
        }
    }

    private Properties serverProperties() {
        Properties props = new Properties();
        Path file = gameDir.resolve("server.properties");
        if (Files.isRegularFile(file)) {
            try (Reader in = Files.newBufferedReader(file)) {
                props.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Could not read " + file, e);
            }
        }
        return props;
    }

    /** The level-seed of server.properties (a number, or any text as its hash), else 0. */
    private long seed() {
        String seed = serverProperties().getProperty("level-seed", "").strip();
        try {
            // An empty level-seed gives seed 0 here; vanilla picks a random seed.
            return seed.isEmpty() ? 0L : Long.parseLong(seed);
        } catch (NumberFormatException e) {
            return seed.hashCode();
        }
    }

    /** Reads data/<ns>/tags/<registry>/*.json of every pack (a later file adds to, or with replace, replaces the earlier) and binds the tags. */
    private static <T> void bindTags(Registry<T> registry, MultiPackResourceManager resources) {
        String dir = Registries.tagsDirPath(registry.key());
        Map<ResourceLocation, List<String>> raw = new LinkedHashMap<>();
        resources.listResources(dir, id -> id.getPath().endsWith(".json")).keySet().forEach(file -> {
            String path = file.getPath().substring(dir.length() + 1, file.getPath().length() - ".json".length());
            ResourceLocation tag = ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path);
            for (Resource resource : resources.getResourceStack(file)) {
                try (Reader in = resource.openAsReader()) {
                    JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                    List<String> values = json.has("replace") && json.get("replace").getAsBoolean()
                            ? new ArrayList<>() : raw.getOrDefault(tag, new ArrayList<>());
                    for (JsonElement value : json.getAsJsonArray("values")) {
                        values.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
                    }
                    raw.put(tag, values);
                } catch (IOException | RuntimeException e) {
                    LOGGER.error("Couldn't read tag {} from {}", tag, resource.sourcePackId(), e);
                }
            }
        });
        Map<TagKey<T>, List<Holder<T>>> bound = new HashMap<>();
        raw.keySet().forEach(tag -> bound.put(TagKey.create(registry.key(), tag), resolveTag(registry, tag, raw, new LinkedHashSet<>())));
        registry.bindTags(bound);
    }

    private static <T> List<Holder<T>> resolveTag(Registry<T> registry, ResourceLocation tag, Map<ResourceLocation, List<String>> raw, Set<ResourceLocation> visiting) {
        Set<Holder<T>> holders = new LinkedHashSet<>();
        if (!visiting.add(tag)) {
            throw new IllegalStateException("Tag cycle at " + tag);
        }
        for (String value : raw.getOrDefault(tag, List.of())) {
            if (value.startsWith("#")) {
                holders.addAll(resolveTag(registry, ResourceLocation.parse(value.substring(1)), raw, visiting));
            } else {
                // Entries that name no registry element are dropped, and so are nested tags that
                // no file defines. Vanilla fails to load a tag with a missing required entry and
                // skips only entries marked required false.
                registry.getHolder(ResourceLocation.parse(value)).ifPresent(holders::add);
            }
        }
        visiting.remove(tag);
        return new ArrayList<>(holders);
    }

    // ---- 5. ticks, console commands, stop ----

    /** One server tick with its tick events. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(() -> true, server));
        server.tickServer(() -> true);
        for (ServerLevel level : server.getAllLevels()) {
            // Pre and Post reach each level after the server tick has already ticked it, with
            // nothing in between; NeoForge posts them around that level's own tick.
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(() -> true, level));
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(() -> true, level));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, server));
    }

    /**
     * One client frame (with --client): the open screen renders (nothing is drawn) and gets its render event at the
     * pointer's position, then RenderFrameEvent.Post.
     */
    public void frame() {
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.client.gui.screens.Screen screen = minecraft.screen;
        if (screen != null) {
            net.minecraft.client.gui.GuiGraphics graphics = new net.minecraft.client.gui.GuiGraphics();
            int x = (int) minecraft.mouseHandler.xpos(), y = (int) minecraft.mouseHandler.ypos();
            screen.render(graphics, x, y, 1.0F);
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ScreenEvent.Render.Post(screen, graphics, x, y));
        }
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderFrameEvent.Post());
    }

    /**
     * Logs a stand-in player in, as a client connecting to an offline-mode server would: the UUID comes from the
     * name, the player stands at the world spawn, the chunks around it are loaded and PlayerLoggedInEvent is posted. A name already online is refused.
     */
    public ServerPlayer join(String name) {
        if (server.getPlayerList().getPlayerByName(name) != null) {
            throw new IllegalStateException(name + " is already logged in");
        }
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(level, name);
        player.setUUID(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        BlockPos spawn = level.getSharedSpawnPos();
        // The player stands on the centre of the spawn block itself; vanilla spreads new players
        // within the spawnRadius game rule around the spawn.
        player.setPos(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D);
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(server.getPlayerList(), player));
        server.getPlayerList().getPlayers().add(player);
        NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(player, level, false));
        // The player's tickets load the chunks within the view distance around it.
        level.getChunkSource().move(player);
        LOGGER.info("{} joined the game", name);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /**
     * Delivers a payload that a player's client sent, as the server's connection does: to the handler the mods registered
     * for its type, with the player as sender and its work queued on the server thread.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void receive(ServerPlayer sender, net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) {
        PayloadRegistrar.Registration registration = payloads.get(payload.type().id());
        if (registration == null || !registration.toServer()) {
            throw new IllegalArgumentException("No serverbound payload " + payload.type().id());
        }
        ((net.neoforged.neoforge.network.handling.IPayloadHandler) registration.handler()).handle(payload,
                new net.neoforged.neoforge.network.handling.IPayloadContext() {
                    @Override
                    public net.minecraft.world.entity.player.Player player() {
                        return sender;
                    }

                    @Override
                    public CompletableFuture<Void> enqueueWork(Runnable task) {
                        return CompletableFuture.runAsync(task, server::execute);
                    }
                });
    }

    /** Runs one console line through the dispatcher; {@code stop} halts the server. Returns the command's result. */
    public int runCommand(String line) {
        if (line.isEmpty()) {
            return 0;
        }
        if (line.equals("stop")) {
            LOGGER.info("Stopping the server");
            server.halt(false);
            return 1;
        }
        return server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
    }

    /** Posts stopping, unloads and saves the levels, posts stopped; the mods stay loaded for a later {@link #start}. */
    public void stop() {
        synchronized (StandInLauncher.class) {
            if (running != this) {
                return;
            }
            running = null;
        }
        server.halt(false);
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(player, player.level()));
        }
        server.getPlayerList().getPlayers().clear();
        for (ServerLevel level : server.getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Save(level));
        }
        // Saving at stop, each level processes its unloads: the chunks no ticket keeps any more are unloaded.
        for (ServerLevel level : server.getAllLevels()) {
            level.getChunkSource().chunkMap.processUnloads();
        }
        saveAll();
        for (ServerLevel level : server.getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        }
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
        if (dist.isClient()) {
            // Leaving the world, the client is back on the title screen.
            net.minecraft.client.Minecraft.getInstance().setSingleplayerServer(null);
            net.minecraft.client.Minecraft.getInstance().setScreen(new net.minecraft.client.gui.screens.TitleScreen());
        }
        LOGGER.info("Server stopped");
    }
}
