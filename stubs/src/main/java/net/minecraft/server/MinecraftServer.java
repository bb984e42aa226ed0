// Stand-in for Minecraft 1.21.1 (net.minecraft.server.MinecraftServer): levels, registries, data resources, commands and the tick counter of a server.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;

public abstract class MinecraftServer extends net.minecraft.util.thread.BlockableEventLoop<Runnable> {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Path serverDirectory;
    private final Commands commands = new Commands();
    private RegistryAccess registryAccess = RegistryAccess.EMPTY;
    private ResourceManager resourceManager;
    private Thread serverThread;
    private volatile boolean running = true;
    private int tickCount;
    private Path worldPath;
    private net.minecraft.world.level.storage.WorldData worldData;
    private final net.minecraft.server.players.PlayerList playerList = new net.minecraft.server.players.PlayerList(this);

    protected MinecraftServer(Path serverDirectory) {
        this.serverDirectory = serverDirectory;
        this.serverThread = Thread.currentThread();
    }

    /** The stand-in server protects no spawn area (spawn-protection radius 0). */
    public boolean isUnderSpawnProtection(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.entity.player.Player player) {
        return false;
    }

    public boolean isSingleplayer() {
        return !isDedicatedServer();
    }

    public abstract boolean isDedicatedServer();

    /** Whether the world is opened to LAN (the stand-in server never is). */
    public boolean isPublished() {
        return false;
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    /** The world folder: {@code <server>/world} unless the host sets another. */
    public Path getWorldPath(net.minecraft.world.level.storage.LevelResource resource) {
        Path welt = worldPath != null ? worldPath : serverDirectory.resolve("world");
        return welt.resolve(resource.getId()).normalize();
    }

    public void setWorldPath(Path worldPath) {
        this.worldPath = worldPath;
    }

    /** The save's level.dat data; the host sets it before the levels are made. */
    public net.minecraft.world.level.storage.WorldData getWorldData() {
        return worldData;
    }

    public void setWorldData(net.minecraft.world.level.storage.WorldData worldData) {
        this.worldData = worldData;
    }

    public com.mojang.datafixers.DataFixer getFixerUpper() {
        return net.minecraft.util.datafix.DataFixers.getDataFixer();
    }

    public net.minecraft.server.players.PlayerList getPlayerList() {
        return playerList;
    }

    /** Queues a task for the server thread, run at the start of the next tick. */
    public void tell(Runnable task) {
        tasks.add(task);
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public void setRegistryAccess(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    /** The resource manager and what the last data load made from it. */
    public record ReloadableResources(ResourceManager resourceManager, ReloadableServerResources managers) {
    }

    private ReloadableResources serverResources;

    /** The current data load; a new one is made whenever the registries or the resource manager changed. */
    public ReloadableResources getServerResources() {
        if (serverResources == null || serverResources.resourceManager() != getResourceManager()
                || serverResources.managers().registries() != registryAccess()) {
            serverResources = new ReloadableResources(getResourceManager(), new ReloadableServerResources(registryAccess()));
        }
        return serverResources;
    }

    private final net.minecraft.server.packs.repository.PackRepository packRepository = new net.minecraft.server.packs.repository.PackRepository();

    /** The packs this server can enable, and which are selected. */
    public net.minecraft.server.packs.repository.PackRepository getPackRepository() {
        return packRepository;
    }

    private final net.minecraft.world.level.GameRules gameRules = new net.minecraft.world.level.GameRules();

    public net.minecraft.world.level.GameRules getGameRules() {
        return gameRules;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    private java.util.function.Supplier<java.util.concurrent.CompletableFuture<Void>> dataLoad =
            () -> java.util.concurrent.CompletableFuture.completedFuture(null);

    /** The host's data load (its packs through every reload listener, then the tags); /reload runs it again. */
    public void setDataLoad(java.util.function.Supplier<java.util.concurrent.CompletableFuture<Void>> dataLoad) {
        this.dataLoad = dataLoad;
    }

    /** Reloads the data packs: a new data load of the server's packs, which then count as the selected ones. */
    public java.util.concurrent.CompletableFuture<Void> reloadResources(java.util.Collection<String> selectedIds) {
        return dataLoad.get().thenRun(() -> packRepository.setSelected(selectedIds));
    }

    /** The end of the host's level creation: LevelEvent.Load for each level, once the launcher has created and registered it. */
    public void createLevels() {
        levels.values().forEach(level -> net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.LevelEvent.Load(level)));
    }

    /** Loads the overworld's chunks within {@code radius} chunks of its spawn, before the server counts as started. */
    public void prepareLevels(int radius) {
        ServerLevel overworld = overworld();
        int spawnX = overworld.getSharedSpawnPos().getX() >> 4, spawnZ = overworld.getSharedSpawnPos().getZ() >> 4;
        for (int x = spawnX - radius; x <= spawnX + radius; x++) {
            for (int z = spawnZ - radius; z <= spawnZ + radius; z++) {
                overworld.getChunk(x, z, net.minecraft.world.level.chunk.status.ChunkStatus.FULL, true);
            }
        }
    }

    private net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager structureManager;

    /** The structure templates, read from the data loaded last. */
    public synchronized net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager getStructureManager() {
        if (structureManager == null) structureManager = new net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager(
                resourceManager, net.minecraft.core.registries.BuiltInRegistries.BLOCK.asLookup(),
                getWorldPath(net.minecraft.world.level.storage.LevelResource.GENERATED_DIR));
        return structureManager;
    }

    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public Commands getCommands() {
        return commands;
    }

    /** The console: full permission, output to the log. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld(), Commands.LEVEL_OWNERS, "Server", System.out::println);
    }

    public int getTickCount() {
        return tickCount;
    }

    /** Runs the queued tasks, then one tick of every level. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        long start = System.nanoTime();
        tickCount++;
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        levels.values().forEach(ServerLevel::tick);
        tickTimesNanos[tickCount % tickTimesNanos.length] = System.nanoTime() - start;
    }

    private final long[] tickTimesNanos = new long[100];

    /** The mean duration of the last hundred ticks. */
    public long getAverageTickTimeNanos() {
        long sum = 0;
        for (long t : tickTimesNanos) sum += t;
        return sum / tickTimesNanos.length;
    }

    public int getPlayerCount() {
        return playerList.getPlayers().size();
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public void setServerThread(Thread thread) {
        this.serverThread = thread;
    }

    @Override
    protected java.util.Queue<Runnable> pendingRunnables() {
        return tasks;
    }

    @Override
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isStopped() {
        return !running;
    }

    public void halt(boolean waitForShutdown) {
        running = false;
    }
}
