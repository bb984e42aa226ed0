// Stand-in for b7_core (de.ixvenia.dtccore.api.AreaProtectionApi): providers are registered by id and asked in turn.
package de.ixvenia.dtccore.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class AreaProtectionApi {
    public enum Decision { PASS, DENY }

    public enum Operation { PLACE, BREAK, INTERACT }

    @FunctionalInterface
    public interface Provider {
        Decision query(ServerLevel level, BlockPos pos, Operation operation, Entity actor);
    }

    private static final Map<ResourceLocation, Provider> PROVIDERS = new ConcurrentHashMap<>();

    private AreaProtectionApi() {}

    public static void registerProvider(ResourceLocation id, Provider provider) {
        PROVIDERS.put(id, provider);
    }

    /** Asks every provider; the first DENY wins. */
    public static Decision decide(ServerLevel level, BlockPos pos, Operation operation, Entity actor) {
        for (Provider provider : PROVIDERS.values()) {
            if (provider.query(level, pos, operation, actor) == Decision.DENY) {
                return Decision.DENY;
            }
        }
        return Decision.PASS;
    }
}
