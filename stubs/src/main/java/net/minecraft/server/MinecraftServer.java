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

public abstract class MinecraftServer {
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
    private final net.minecraft.server.players.PlayerList playerList = new net.minecraft.server.players.PlayerList(this);

    protected MinecraftServer(Path serverDirectory) {
        this.serverDirectory = serverDirectory;
        this.serverThread = Thread.currentThread();
    }

    public abstract boolean isDedicatedServer();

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

    public ResourceManager getResourceManager() {
        return resourceManager;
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
        tickCount++;
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        levels.values().forEach(ServerLevel::tick);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public void setServerThread(Thread thread) {
        this.serverThread = thread;
    }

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

    public void halt(boolean waitForShutdown) {
        running = false;
    }
}
