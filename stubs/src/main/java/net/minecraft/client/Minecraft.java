// Stand-in for Minecraft 1.21.1 (net.minecraft.client.Minecraft): the client (no window: screens are held, not drawn).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.File;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    public final Options options = new Options();
    public final File gameDirectory = new File(".");
    public Screen screen;
    public LocalPlayer player;
    public net.minecraft.client.multiplayer.ClientLevel level;
    /** What the crosshair points at, or null. */
    public net.minecraft.world.phys.HitResult hitResult;
    private final net.minecraft.client.renderer.entity.ItemRenderer itemRenderer = new net.minecraft.client.renderer.entity.ItemRenderer();

    public net.minecraft.client.renderer.entity.ItemRenderer getItemRenderer() {
        return itemRenderer;
    }
    private IntegratedServer singleplayerServer;
    private final RenderTarget mainRenderTarget = new RenderTarget(854, 480);
    private ResourceManager resourceManager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, List.of());

    private final net.minecraft.client.resources.language.LanguageManager languageManager = new net.minecraft.client.resources.language.LanguageManager("en_us");

    public net.minecraft.client.resources.language.LanguageManager getLanguageManager() {
        return languageManager;
    }

    private final net.minecraft.client.resources.model.ModelManager modelManager = new net.minecraft.client.resources.model.ModelManager();
    private final net.minecraft.client.renderer.block.BlockRenderDispatcher blockRenderer = new net.minecraft.client.renderer.block.BlockRenderDispatcher();

    public net.minecraft.client.resources.model.ModelManager getModelManager() {
        return modelManager;
    }

    public net.minecraft.client.renderer.block.BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public final MouseHandler mouseHandler = new MouseHandler();
    public final net.minecraft.client.renderer.GameRenderer gameRenderer = new net.minecraft.client.renderer.GameRenderer();
    /** The player's interaction with the world and menus; null outside a world. */
    public net.minecraft.client.multiplayer.MultiPlayerGameMode gameMode;
    private net.minecraft.client.multiplayer.ClientPacketListener connection;
    private net.minecraft.client.gui.screens.Overlay overlay;
    private final net.minecraft.client.sounds.SoundManager soundManager = new net.minecraft.client.sounds.SoundManager();
    private final net.minecraft.client.tutorial.Tutorial tutorial = new net.minecraft.client.tutorial.Tutorial();
    private boolean windowActive = true;
    private volatile boolean running = true;

    /** The connection to the server; null when not connected. */
    public net.minecraft.client.multiplayer.ClientPacketListener getConnection() {
        return connection;
    }

    /** A loading overlay over the screen, or null. */
    public net.minecraft.client.gui.screens.Overlay getOverlay() {
        return overlay;
    }

    public net.minecraft.client.sounds.SoundManager getSoundManager() {
        return soundManager;
    }

    public net.minecraft.client.tutorial.Tutorial getTutorial() {
        return tutorial;
    }

    /** Whether the game window has input focus; the stand-in's window always has. */
    public boolean isWindowActive() {
        return windowActive;
    }

    /** Asks the client to shut down after this frame. */
    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Opens the screen (null closes it) at the window's size: ScreenEvent.Opening may swap or cancel it,
     * then the screen builds its widgets (its init posts ScreenEvent.Init.Post).
     */
    public void setScreen(Screen screen) {
        if (screen != null) {
            net.neoforged.neoforge.client.event.ScreenEvent.Opening opening = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.client.event.ScreenEvent.Opening(this.screen, screen));
            if (opening.isCanceled()) {
                return;
            }
            screen = opening.getNewScreen();
        }
        this.screen = screen;
        if (screen != null) {
            screen.init(this, mainRenderTarget.width, mainRenderTarget.height);
        }
    }

    /** The world the client plays in runs on this integrated server (set by the launcher as the world loads). */
    public void setSingleplayerServer(IntegratedServer server) {
        this.singleplayerServer = server;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /** The client's resource packs (set by the launcher as the host's resource reload would). */
    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /** Runs the task on the client thread; the stand-in has no other, so it runs now. */
    public void execute(Runnable task) {
        task.run();
    }

    /** The open screen is laid out again at the window's size. */
    public void resizeDisplay() {
        if (screen != null) {
            screen.init(this, mainRenderTarget.width, mainRenderTarget.height);
        }
    }
}
