// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.screens.worldselection.WorldSelectionList): the rows of the world list (nothing is drawn).
package net.minecraft.client.gui.screens.worldselection;

import com.mojang.serialization.Lifecycle;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.LevelSummary;

public class WorldSelectionList {
    private static final ResourceLocation WARNING_SPRITE = ResourceLocation.withDefaultNamespace("world_list/warning");

    /** One saved world's row. */
    public static final class WorldListEntry {
        final LevelSummary summary;

        public WorldListEntry(LevelSummary summary) {
            this.summary = summary;
        }

        public void render(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovering, float partialTick) {
            renderExperimentalWarning(graphics, mouseX, mouseY, top, left);
        }

        /** The badge left of the row: for worlds with experimental features or experimental world-gen settings. */
        private void renderExperimentalWarning(GuiGraphics graphics, int mouseX, int mouseY, int y, int x) {
            if (summary.isExperimental() || summary.getSettings().getLifecycle() != Lifecycle.stable()) {
                graphics.blitSprite(WARNING_SPRITE, x - 22, y, 20, 20);
            }
        }
    }
}
