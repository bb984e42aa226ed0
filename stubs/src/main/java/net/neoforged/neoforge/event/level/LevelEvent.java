// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.event.level.LevelEvent): level load, unload and save.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.neoforged.bus.api.Event;

public class LevelEvent extends Event {
    private final LevelAccessor level;

    public LevelEvent(LevelAccessor level) {
        this.level = level;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public static class Load extends LevelEvent {
        public Load(LevelAccessor level) {
            super(level);
        }
    }

    public static class Unload extends LevelEvent {
        public Unload(LevelAccessor level) {
            super(level);
        }
    }

    /** Posted when a fresh world picks its spawn; a listener that sets the spawn cancels it so the default search does not run. */
    public static class CreateSpawnPosition extends LevelEvent implements net.neoforged.bus.api.ICancellableEvent {
        private final net.minecraft.world.level.storage.ServerLevelData settings;

        public CreateSpawnPosition(LevelAccessor level, net.minecraft.world.level.storage.ServerLevelData settings) {
            super(level);
            this.settings = settings;
        }

        public net.minecraft.world.level.storage.ServerLevelData getSettings() {
            return settings;
        }
    }

    public static class Save extends LevelEvent {
        public Save(LevelAccessor level) {
            super(level);
        }
    }
}
