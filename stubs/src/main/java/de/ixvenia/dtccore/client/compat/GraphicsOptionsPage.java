// Stand-in for b7_core (de.ixvenia.dtccore.client.compat.GraphicsOptionsPage): b7_core's page among Sodium's video settings (create is hooked by b7_leistung's LeistungSeiteMixin); the stand-in's page holds no options of its own.
package de.ixvenia.dtccore.client.compat;

import com.google.common.collect.ImmutableList;
import net.caffeinemc.mods.sodium.client.gui.options.OptionPage;
import net.minecraft.network.chat.Component;

public final class GraphicsOptionsPage {
    private GraphicsOptionsPage() {
    }

    public static OptionPage create() {
        return new OptionPage(Component.literal("DTC"), ImmutableList.of());
    }
}
