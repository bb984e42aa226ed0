// Stand-in for b7_core (de.ixvenia.dtccore.api.BlockHpApi): kinds and results of block damage.
package de.ixvenia.dtccore.api;

public final class BlockHpApi {
    public enum DamageKind { MELEE, ZOMBIE }

    /** Damage taken by this hit, hit points left, and whether the block broke. */
    public record DamageResult(int damage, int hpLeft, boolean destroyed) {}

    /** Resolves any part of a multi-block assembly to the position whose hit points count. */
    @FunctionalInterface
    public interface MasterResolver {
        net.minecraft.core.BlockPos resolve(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos position,
                net.minecraft.world.level.block.state.BlockState state);
    }

    /** Shows a damage stage on the block itself. */
    @FunctionalInterface
    public interface VisualStateAdapter {
        void apply(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos position,
                de.ixvenia.dtccore.blockhp.DamageStage stage);
    }

    /** Presentation flags of a damaged block. */
    @FunctionalInterface
    public interface DamageFlagsAdapter {
        int flags(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos position,
                net.minecraft.world.level.block.state.BlockState state);
    }

    private static final java.util.Map<net.minecraft.resources.ResourceLocation, MasterResolver> MASTER_RESOLVERS =
            new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<net.minecraft.resources.ResourceLocation, VisualStateAdapter> VISUAL_ADAPTERS =
            new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<net.minecraft.resources.ResourceLocation, DamageFlagsAdapter> FLAGS_ADAPTERS =
            new java.util.concurrent.ConcurrentHashMap<>();

    public static void registerMasterResolver(net.minecraft.resources.ResourceLocation blockId, MasterResolver resolver) {
        MASTER_RESOLVERS.put(blockId, resolver);
    }

    public static void registerVisualStateAdapter(net.minecraft.resources.ResourceLocation blockId, VisualStateAdapter adapter) {
        VISUAL_ADAPTERS.put(blockId, adapter);
    }

    public static void registerDamageFlagsAdapter(net.minecraft.resources.ResourceLocation blockId, DamageFlagsAdapter adapter) {
        FLAGS_ADAPTERS.put(blockId, adapter);
    }

    private BlockHpApi() {}
}
