// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.screens.worldselection.WorldOpenFlows): the steps of creating and opening a world (the stand-in client opens none).
package net.minecraft.client.gui.screens.worldselection;

import com.mojang.serialization.Lifecycle;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.WorldStem;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PrimaryLevelData;

public class WorldOpenFlows {
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * Create pressed on the create-world screen: stable settings (or skipped warnings) create the world at once; other
     * settings ask first, and No goes back to the create-world screen.
     */
    public static void confirmWorldCreation(Minecraft minecraft, CreateWorldScreen parent, Lifecycle lifecycle, Runnable createWorld, boolean skipWarnings) {
        if (skipWarnings || lifecycle == Lifecycle.stable()) {
            createWorld.run();
            return;
        }
        minecraft.setScreen(new ConfirmScreen(yes -> {
            if (yes) {
                createWorld.run();
            } else {
                minecraft.setScreen(parent);
            }
        }, Component.translatable("selectWorld.warning.experimental.title"), Component.translatable("selectWorld.warning.experimental.question")));
    }

    /** A saved world whose experimental world-gen settings were never confirmed asks first; No cancels the opening. */
    private void openWorldCheckWorldStemCompatibility(LevelStorageSource.LevelStorageAccess access, WorldStem stem, PackRepository repository, Runnable cancelled) {
        if (stem.worldData() instanceof PrimaryLevelData data && !data.hasConfirmedExperimentalWarning() && data.worldGenSettingsLifecycle() != Lifecycle.stable()) {
            minecraft.setScreen(new ConfirmScreen(yes -> {
                if (yes) {
                    openWorldLoadBundledResourcePack(access, stem, repository, cancelled);
                } else {
                    cancelled.run();
                }
            }, Component.translatable("selectWorld.warning.experimental.title"), Component.translatable("selectWorld.warning.experimental.question")));
        } else {
            openWorldLoadBundledResourcePack(access, stem, repository, cancelled);
        }
    }

    /** The world opens: the client shows the loading screen while its server starts. */
    private void openWorldLoadBundledResourcePack(LevelStorageSource.LevelStorageAccess access, WorldStem stem, PackRepository repository, Runnable cancelled) {
        minecraft.setScreen(new LevelLoadingScreen());
    }
}
