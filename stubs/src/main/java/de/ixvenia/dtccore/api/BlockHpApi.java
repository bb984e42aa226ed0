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

    /** The hit-point record of a damaged block: master position, profile, hit points left and stage. */
    public record Snapshot(net.minecraft.core.BlockPos master, de.ixvenia.dtccore.blockhp.BlockHpProfile profile,
            int currentHp, de.ixvenia.dtccore.blockhp.DamageStage stage) {}

    private record Key(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos master) {}

    /** Sparse records: only damaged blocks have one. */
    private static final java.util.Map<Key, Snapshot> RECORDS = new java.util.concurrent.ConcurrentHashMap<>();

    public static java.util.Optional<Snapshot> snapshot(net.minecraft.server.level.ServerLevel level,
            net.minecraft.core.BlockPos position) {
        return java.util.Optional.ofNullable(RECORDS.get(new Key(level, master(level, position))));
    }

    /** One hit of amount times multiplier on the block's master; the record goes when the block breaks. */
    public static DamageResult damage(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos position,
            double amount, double multiplier, DamageKind kind, net.minecraft.world.entity.Entity attacker) {
        net.minecraft.core.BlockPos master = master(level, position);
        Key key = new Key(level, master);
        Snapshot before = RECORDS.get(key);
        de.ixvenia.dtccore.blockhp.BlockHpProfile profile = before != null ? before.profile() : profile(level, master);
        int hp = before != null ? before.currentHp() : profile.maxHp();
        int damage = Math.max(0, (int) Math.round(amount * multiplier));
        int left = Math.max(0, hp - damage);
        store(level, key, profile, left);
        return new DamageResult(damage, left, left == 0);
    }

    /** Gives back up to amount hit points; a fully repaired block has no record. */
    public static int repair(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos position, int amount) {
        Key key = new Key(level, master(level, position));
        Snapshot before = RECORDS.get(key);
        if (before == null || amount <= 0) {
            return 0;
        }
        int hp = Math.min(before.profile().maxHp(), before.currentHp() + amount);
        store(level, key, before.profile(), hp);
        return hp - before.currentHp();
    }

    private static void store(net.minecraft.server.level.ServerLevel level, Key key,
            de.ixvenia.dtccore.blockhp.BlockHpProfile profile, int hp) {
        de.ixvenia.dtccore.blockhp.DamageStage stage = stage(hp, profile.maxHp());
        if (stage == de.ixvenia.dtccore.blockhp.DamageStage.INTACT
                || stage == de.ixvenia.dtccore.blockhp.DamageStage.DESTROYED) {
            RECORDS.remove(key);
        } else {
            RECORDS.put(key, new Snapshot(key.master(), profile, hp, stage));
        }
        VisualStateAdapter adapter = VISUAL_ADAPTERS.get(blockId(level, key.master()));
        if (adapter != null) {
            adapter.apply(level, key.master(), stage);
        }
    }

    private static de.ixvenia.dtccore.blockhp.DamageStage stage(int hp, int maxHp) {
        double lost = 1.0 - hp / (double) maxHp;
        if (hp <= 0) return de.ixvenia.dtccore.blockhp.DamageStage.DESTROYED;
        if (lost >= 0.6) return de.ixvenia.dtccore.blockhp.DamageStage.HEAVY;
        if (lost >= 0.3) return de.ixvenia.dtccore.blockhp.DamageStage.MEDIUM;
        return lost > 0 ? de.ixvenia.dtccore.blockhp.DamageStage.LIGHT : de.ixvenia.dtccore.blockhp.DamageStage.INTACT;
    }

    private static de.ixvenia.dtccore.blockhp.BlockHpProfile profile(net.minecraft.server.level.ServerLevel level,
            net.minecraft.core.BlockPos master) {
        de.ixvenia.dtccore.blockhp.BlockMaterial material =
                de.ixvenia.dtccore.blockhp.BlockMaterial.of(level.getBlockState(master));
        return new de.ixvenia.dtccore.blockhp.BlockHpProfile(material.maxHp(), material);
    }

    private static net.minecraft.resources.ResourceLocation blockId(net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos position) {
        return net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(level.getBlockState(position).getBlock());
    }

    /** A registered resolver names the master; the upper half of a door counts on its lower half. */
    private static net.minecraft.core.BlockPos master(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos position) {
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(position);
        MasterResolver resolver = MASTER_RESOLVERS.get(blockId(level, position));
        if (resolver != null) {
            net.minecraft.core.BlockPos master = resolver.resolve(level, position, state);
            if (master != null) return master.immutable();
        }
        var half = net.minecraft.world.level.block.state.properties.BlockStateProperties.DOUBLE_BLOCK_HALF;
        if (state.hasProperty(half)
                && state.getValue(half) == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER) {
            return position.below().immutable();
        }
        return position.immutable();
    }

    private BlockHpApi() {}
}
