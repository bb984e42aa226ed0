// Stand-in for Sodium 0.6 (net.caffeinemc.mods.sodium.client.gui.options.OptionGroup): options shown together, built in order.
package net.caffeinemc.mods.sodium.client.gui.options;

import com.google.common.collect.ImmutableList;
import java.util.ArrayList;
import java.util.List;

public final class OptionGroup {
    private final ImmutableList<Option<?>> options;

    private OptionGroup(ImmutableList<Option<?>> options) {
        this.options = options;
    }

    public static Builder createBuilder() {
        return new Builder();
    }

    public ImmutableList<Option<?>> getOptions() {
        return options;
    }

    public static final class Builder {
        private final List<Option<?>> options = new ArrayList<>();

        public Builder add(Option<?> option) {
            options.add(option);
            return this;
        }

        public OptionGroup build() {
            // An empty group throws IllegalStateException here; Sodium's builder checks with
            // Validate.notEmpty, which throws IllegalArgumentException.
            if (options.isEmpty()) throw new IllegalStateException("At least one option must be added");
            return new OptionGroup(ImmutableList.copyOf(options));
        }
    }
}
