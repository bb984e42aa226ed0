/*
 * A floor block that collapses after a heavy entity steps or falls on it on the server. arm plays
 * a warning sound and dust, stores a "first" ticket and schedules a delayed tick. tick consumes
 * the ticket and collapses the block if there is still a positive drop below. Only the armed block
 * itself starts a chain, which schedules brittle neighbours within CHAIN_RADIUS on the same Y with
 * non-first tickets, so the chain never spreads further. Tickets live in a static per-level map
 * guarded by synchronized blocks.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.DekoProps;
import com.mojang.serialization.MapCodec;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.MapColor;

import org.jspecify.annotations.Nullable;

/**
 * Floor block that collapses shortly after a heavy entity steps or falls on it.
 * The first collapse can bring down nearby brittle floor on the same level.
 */
public final class BrittleFloorBlock extends Block {

    /**
     * origin is the block that was first armed; first marks the armed block's own tick; expiresAt
     * is the game time after which ticket() may purge the entry.
     */
    private record ChainTicket(BlockPos origin, boolean first, long expiresAt) {
    }

    private static final MapCodec<BrittleFloorBlock> CODEC = simpleCodec(BrittleFloorBlock::new);

    public static final EnumProperty<Material> MATERIAL = EnumProperty.create("material", Material.class);
    /**
     * Chebyshev radius: a 5 by 5 square around the origin, giving 24 neighbours.
     */
    static final int CHAIN_RADIUS = 2;
    /**
     * Keyed weakly by level, so a level's ticket map can be collected once nothing else references
     * that level.
     */
    private static final Map<ServerLevel, Map<BlockPos, ChainTicket>> CHAIN_TICKETS =
            new WeakHashMap<>();

    public enum Material implements DekoProps.Named {
        OAK_PLANKS,
        SPRUCE_PLANKS,
        DARK_OAK_PLANKS,
        STONE_BRICKS,
        TILES,
        CONCRETE;

        public boolean wood() {
            return this == OAK_PLANKS || this == SPRUCE_PLANKS || this == DARK_OAK_PLANKS;
        }
    }

    public BrittleFloorBlock(BlockBehaviour.Properties p) {
        super(p);
        registerDefaultState(stateDefinition.any().setValue(MATERIAL, Material.OAK_PLANKS));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(MATERIAL);
    }

    public static MapColor mapColor(BlockState s) {
        return switch (s.getValue(MATERIAL)) {
            case OAK_PLANKS -> MapColor.WOOD;
            case SPRUCE_PLANKS -> MapColor.PODZOL;
            case DARK_OAK_PLANKS -> MapColor.COLOR_BROWN;
            case STONE_BRICKS -> MapColor.STONE;
            case TILES -> MapColor.QUARTZ;
            case CONCRETE -> MapColor.COLOR_LIGHT_GRAY;
        };
    }

    @Override
    public SoundType getSoundType(BlockState s, LevelReader level, BlockPos pos, @Nullable Entity entity) {
        return s.getValue(MATERIAL).wood() ? SoundType.WOOD : SoundType.STONE;
    }

    @Override
    public void stepOn(Level level, BlockPos pos, BlockState s, Entity entity) {
        if (level instanceof ServerLevel sl && Traps.heavy(entity)) {
            arm(sl, pos, s);
        }
        super.stepOn(level, pos, s, entity);
    }

    @Override
    public void fallOn(Level level, BlockState s, BlockPos pos, Entity entity, float fallDistance) {
        if (level instanceof ServerLevel sl && Traps.heavy(entity)) {
            arm(sl, pos, s);
        }
        super.fallOn(level, s, pos, entity, fallDistance);
    }

    private void arm(ServerLevel level, BlockPos pos, BlockState s) {
        // An already pending tick ends this early, so repeated steps neither restart the delay nor
        // replay the sounds.
        if (level.getBlockTicks().hasScheduledTick(pos, this)) return;
        // A negative safeDrop leaves the block unarmed. tick later needs a positive value, so a
        // drop of 0 arms the block but does not collapse it.
        if (Traps.safeDrop(level, pos) < 0) return;

        boolean wood = s.getValue(MATERIAL).wood();
        level.playSound(null, pos,
                wood ? SoundEvents.WOOD_BREAK : SoundEvents.STONE_HIT,
                SoundSource.BLOCKS,
                0.9f, wood ? 0.55f : 0.5f);
        level.playSound(null, pos, SoundEvents.GRAVEL_STEP, SoundSource.BLOCKS, 0.5f, 0.7f);

        // Dust above and below the slab while the collapse is pending.
        BlockParticleOption dust = new BlockParticleOption(ParticleTypes.FALLING_DUST, s);
        level.sendParticles(dust, pos.getX() + 0.5, pos.getY() + 1.05, pos.getZ() + 0.5,
                10, 0.35, 0.02, 0.35, 0.0);
        level.sendParticles(dust, pos.getX() + 0.5, pos.getY() - 0.05, pos.getZ() + 0.5,
                14, 0.35, 0.02, 0.35, 0.0);

        // The ticket expires two ticks after the scheduled tick, so it is still present when tick
        // runs.
        int delay = 12 + Traps.spread(pos, 9);
        ticket(level, pos, new ChainTicket(pos.immutable(), true, level.getGameTime() + delay + 2L));
        level.scheduleTick(pos, this, delay);
    }

    @Override
    protected void tick(BlockState s, ServerLevel level, BlockPos pos, RandomSource random) {
        // The ticket is taken before the drop check, so a block that fails the check also loses
        // its ticket.
        ChainTicket t = takeTicket(level, pos);
        // Only collapse while there is still a drop below.
        if (Traps.safeDrop(level, pos) <= 0) return;

        // Only a block with a first ticket whose origin equals its own position chains. A block
        // whose ticket is missing or expired, or a chained neighbour, collapses alone.
        collapse(level, pos, s, mayStartChain(t != null && t.first(),
                t == null ? pos : t.origin(), pos));
    }

    private void collapse(ServerLevel level, BlockPos pos, BlockState s, boolean chain) {
        boolean wood = s.getValue(MATERIAL).wood();

        level.playSound(null, pos,
                wood ? SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR : SoundEvents.STONE_BREAK,
                SoundSource.BLOCKS,
                wood ? 0.9f : 1.2f, wood ? 0.75f : 0.6f);
        level.playSound(null, pos, SoundEvents.GRAVEL_BREAK, SoundSource.BLOCKS, 0.8f, 0.7f);

        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, s),
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                40, 0.3, 0.3, 0.3, 0.15);

        // Removed without item drops.
        level.destroyBlock(pos, false, null, 512);
        Traps.rubbleBelow(level, pos, wood ? 1 : 2);

        if (chain) chain(level, pos);
    }

    /**
     * Breadth-first flood from the origin over all eight horizontal neighbours. seen stops
     * revisits, and only brittle blocks with a non-negative drop are queued, so the chain travels
     * only through connected brittle floor, diagonals included.
     */
    private void chain(ServerLevel level, BlockPos origin) {
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        seen.add(origin);
        queue.add(origin);

        while (!queue.isEmpty()) {
            BlockPos cur = queue.poll();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos p = cur.offset(dx, 0, dz);
                    // Ring is the Chebyshev distance from the origin; an offset of (+2, +1) gives
                    // ring 2.
                    int ring = Math.max(Math.abs(p.getX() - origin.getX()),
                            Math.abs(p.getZ() - origin.getZ()));
                    // Ring 0 is the origin, which is already collapsing.
                    if (ring == 0 || !withinOriginalChain(origin, p) || !seen.add(p)) continue; // stay within CHAIN_RADIUS
                    BlockState next = level.getBlockState(p);
                    if (!next.is(this) || Traps.safeDrop(level, p) < 0) continue;
                    queue.add(p);
                    // Outer blocks fall later: ring 1 waits 5 ticks plus spread, ring 2 waits 8
                    // ticks plus spread.
                    int delay = 2 + 3 * ring + Traps.spread(p, 2);
                    ticket(level, p, new ChainTicket(
                            origin.immutable(), false, level.getGameTime() + delay + 2L));
                    // An existing tick is kept, but the ticket above has already replaced any
                    // earlier one, so a neighbour armed on its own collapses without starting its
                    // own chain.
                    if (!level.getBlockTicks().hasScheduledTick(p, this)) {
                        level.scheduleTick(p, this, delay);
                    }
                }
            }
        }
    }

    static boolean withinOriginalChain(BlockPos origin, BlockPos candidate) {
        return candidate.getY() == origin.getY()
                && Math.max(Math.abs(candidate.getX() - origin.getX()),
                Math.abs(candidate.getZ() - origin.getZ())) <= CHAIN_RADIUS;
    }

    /**
     * True only for the armed block's own first ticket; chained tickets carry an origin that
     * differs from pos.
     */
    static boolean mayStartChain(boolean ticketed, BlockPos origin, BlockPos pos) {
        return ticketed && pos.equals(origin);
    }

    private static void ticket(ServerLevel level, BlockPos pos, ChainTicket ticket) {
        synchronized (CHAIN_TICKETS) {
            Map<BlockPos, ChainTicket> tickets = CHAIN_TICKETS.computeIfAbsent(
                    level, ignored -> new HashMap<>());
            // Each insert first purges expired tickets, which keeps the map small; takeTicket does
            // no purging.
            tickets.entrySet().removeIf(entry -> entry.getValue().expiresAt() < level.getGameTime());
            tickets.put(pos.immutable(), ticket);
        }
    }

    private static ChainTicket takeTicket(ServerLevel level, BlockPos pos) {
        synchronized (CHAIN_TICKETS) {
            Map<BlockPos, ChainTicket> tickets = CHAIN_TICKETS.get(level);
            // Removing the ticket means each one is used at most once.
            return tickets == null ? null : tickets.remove(pos);
        }
    }

    @Override
    public void animateTick(BlockState s, Level level, BlockPos pos, RandomSource random) {
        // Occasional dust falls from the underside when there is air below.
        if (random.nextInt(12) != 0) return;
        if (!level.getBlockState(pos.below()).isAir()) return;
        level.addParticle(new BlockParticleOption(ParticleTypes.FALLING_DUST, s),
                pos.getX() + random.nextDouble(), pos.getY() - 0.05,
                pos.getZ() + random.nextDouble(), 0.0, 0.0, 0.0);
    }
}
