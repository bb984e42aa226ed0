// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.screens.worldselection.CreateWorldScreen): the create-world screen and its choices (nothing is drawn).
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class CreateWorldScreen extends Screen {
    private final WorldCreationUiState uiState;

    public CreateWorldScreen(WorldCreationUiState uiState) {
        super(Component.translatable("selectWorld.create"));
        this.uiState = uiState;
    }

    public WorldCreationUiState getUiState() {
        return uiState;
    }
}
