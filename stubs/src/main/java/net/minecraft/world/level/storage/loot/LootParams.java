// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.storage.loot.LootParams): the level, values and luck a loot roll sees.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public class LootParams {
    private final ServerLevel level;
    private final Map<LootContextParam<?>, Object> params;
    private final float luck;

    private LootParams(ServerLevel level, Map<LootContextParam<?>, Object> params, float luck) {
        this.level = level;
        this.params = Map.copyOf(params);
        this.luck = luck;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public float getLuck() {
        return luck;
    }

    @SuppressWarnings("unchecked")
    public <T> T getParamOrNull(LootContextParam<T> param) {
        return (T) params.get(param);
    }

    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();
        private float luck;

        public Builder(ServerLevel level) {
            this.level = level;
        }

        public <T> Builder withParameter(LootContextParam<T> param, T value) {
            params.put(param, value);
            return this;
        }

        public Builder withLuck(float luck) {
            this.luck = luck;
            return this;
        }

        /** Checks that every parameter the set requires is given. */
        public LootParams create(Set<LootContextParam<?>> required) {
            // Only required parameters are checked; the game's create also refuses any given
            // parameter that its set does not allow.
            for (LootContextParam<?> param : required) {
                if (!params.containsKey(param)) {
                    throw new IllegalArgumentException("Missing required parameter " + param.name());
                }
            }
            return new LootParams(level, params, luck);
        }
    }
}
