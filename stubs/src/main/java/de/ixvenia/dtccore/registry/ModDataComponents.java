// Stand-in for b7_core (de.ixvenia.dtccore.registry.ModDataComponents): b7_core's item data components.
package de.ixvenia.dtccore.registry;

import java.util.function.Supplier;
import net.minecraft.core.component.DataComponentType;

public final class ModDataComponents {
    public static final DataComponentType<Integer> TOOL_TIER = new DataComponentType<>() {
        @Override
        public String toString() {
            return "b7_core:tool_tier";
        }
    };
    private static final DataComponentType<de.ixvenia.dtccore.port.SwingAnimation> SWING_ANIMATION_TYPE = new DataComponentType<>() {
        @Override
        public String toString() {
            return "b7_core:swing_animation";
        }
    };
    public static final Supplier<DataComponentType<de.ixvenia.dtccore.port.SwingAnimation>> SWING_ANIMATION = () -> SWING_ANIMATION_TYPE;

    private ModDataComponents() {}
}
