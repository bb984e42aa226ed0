// Stand-in for Sodium 0.6 (net.caffeinemc.mods.sodium.client.gui.options.control.CyclingControl): steps an enum option through its constants.
package net.caffeinemc.mods.sodium.client.gui.options.control;

import net.caffeinemc.mods.sodium.client.gui.options.Option;
import net.caffeinemc.mods.sodium.client.util.Dim2i;
import net.minecraft.network.chat.Component;

public class CyclingControl<T extends Enum<T>> implements Control<T> {
    private final Option<T> option;
    private final T[] allowedValues;
    private final Component[] names;

    public CyclingControl(Option<T> option, Class<T> enumType, Component[] names) {
        if (names.length != enumType.getEnumConstants().length) throw new IllegalArgumentException("Mismatched name count");
        this.option = option;
        this.allowedValues = enumType.getEnumConstants();
        this.names = names;
    }

    @Override
    public Option<T> getOption() {
        return option;
    }

    @Override
    public ControlElement<T> createElement(Dim2i dim) {
        return new ControlElement<>(option, dim) {
            @Override
            public boolean mouseClicked(double mouseX, double mouseY, int button) {
                if (!option.isAvailable() || button != 0 || !dim.containsCursor(mouseX, mouseY)) return false;
                // Always steps forward to the next constant, wrapping after the last; Sodium's
                // cycling control steps backward instead while Shift is held.
                option.setValue(allowedValues[(option.getValue().ordinal() + 1) % allowedValues.length]);
                playClickSound();
                return true;
            }
        };
    }

    @Override
    public int getMaxWidth() {
        return 70;
    }
}
