/*
 * Helpers shared by the trap blocks in this package, all static and stateless except for one
 * cached block lookup. heavy and walker decide whether an entity should set a trap off. safeDrop
 * scans below a trigger for a landing spot, using withinFallBudget, centralSupportTop, clearance
 * and hazard. callZombies and spread serve trap effects. rubbleBelow drops a loose pile under the
 * trigger; it relies on pile, which looks the pile block up in the registry on its first call and
 * then reuses the result.
 */
package com.ixnovik.cities.deko.block;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.fml.ModList;

final class Traps {
    /**
     * MAX_DROP limits both how many blocks safeDrop scans and how long a fall may be. CALL_RADIUS
     * grows the trigger block's box by 16 on every side, giving a 33-block cube.
     */
    static final int MAX_DROP = 4, CALL_RADIUS = 16;
    /**
     * Null means the block has not been looked up yet, while an empty Optional means it was looked
     * up and is not registered, so a missing block is not looked up again.
     */
    private static volatile Optional<Block> pile;
    private Traps() {}

    /**
     * Players count unless they are flying. Any other living entity counts only if it is at least
     * 0.5 wide and 1.4 tall and is a Mob whose current target is a player, so a large mob with no
     * target returns false.
     */
    static boolean heavy(Entity candidate) {
        if (!(candidate instanceof LivingEntity living) || !living.isAlive() || candidate.isSpectator()) return false;
        if (candidate instanceof Player player) return !player.getAbilities().flying;
        if (candidate.getBbWidth() < 0.5F || candidate.getBbHeight() < 1.4F) return false;
        return candidate instanceof Mob mob && mob.getTarget() instanceof Player;
    }

    /**
     * An entity counts as still only when all three horizontal measures are at most 1.0E-4
     * squared, which is 0.01 blocks: its known movement, its delta movement and its position
     * change since the last tick. Non-flying players pass. Other entities pass only if they are
     * not Enemy and are at least 0.3 tall.
     */
    static boolean walker(Entity candidate) {
        if (!(candidate instanceof LivingEntity living) || !living.isAlive() || candidate.isSpectator()) return false;
        var server = candidate.getKnownMovement();
        double delta = candidate.getX() - candidate.xOld;
        double depth = candidate.getZ() - candidate.zOld;
        if (server.horizontalDistanceSqr() <= 1.0E-4 && candidate.getDeltaMovement().horizontalDistanceSqr() <= 1.0E-4
                && delta * delta + depth * depth <= 1.0E-4) return false;
        return candidate instanceof Player player ? !player.getAbilities().flying
                : !(candidate instanceof Enemy) && candidate.getBbHeight() >= 0.3F;
    }

    /**
     * Returns the depth of the first block below the trigger that has a collision shape or a
     * fluid, or -1 if that block is unsafe or if no such block lies within MAX_DROP. For example,
     * a water source at depth 3 rests on a bed at depth 4, and withinFallBudget(4, 1.0) gives 4 +
     * 1 - 1 = 4, which is allowed. The same water at depth 4 needs a bed at depth 5 and fails.
     */
    static int safeDrop(BlockGetter level, BlockPos trigger) {
        for (int depth = 1; depth <= MAX_DROP; depth++) {
            BlockPos pos = trigger.below(depth);
            BlockState state = level.getBlockState(pos);
            var shape = state.getCollisionShape(level, pos);
            boolean water = !state.getFluidState().isEmpty();
            if (shape.isEmpty() && !water) continue;
            // The first block that blocks the fall decides the result. A hazard, or anything
            // filling the two spaces above the landing block, rejects the whole drop.
            if (hazard(state) || !clearance(level, trigger, pos)) return -1;
            if (water && (!state.getFluidState().is(FluidTags.WATER) || !state.getFluidState().isSource())) return -1;
            // An empty shape here can only mean water, because shapeless blocks without fluid were
            // skipped above.
            if (shape.isEmpty()) {
                BlockPos floor = pos.below();
                BlockState bed = level.getBlockState(floor);
                boolean bedSafe = bed.isFaceSturdy(level, floor, Direction.UP) && !hazard(bed)
                        && sourceWaterBedWithinBudget(depth);
                return bedSafe ? depth : -1;
            }
            // A falling block only counts as support when the floor beneath it is sturdy.
            if (state.getBlock() instanceof FallingBlock
                    && !level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) return -1;
            // When no box covers the centre, centralSupportTop returns -1, and withinFallBudget
            // rejects any negative top.
            double top = centralSupportTop(shape);
            return withinFallBudget(depth, top) ? depth : -1;
        }
        return -1;
    }

    /**
     * The fall from the top of the trigger block down to the support's top must stay within
     * {@link #MAX_DROP} blocks.
     */
    static boolean withinFallBudget(int depth, double supportTop) {
        // The trigger's top is at depth + 1 above the support block's base, so the fall is depth +
        // 1 - supportTop. A full block at depth 4 gives 4 and passes, while a half-height top of
        // 0.5 at depth 4 gives 4.5 and fails.
        return depth >= 1 && depth <= MAX_DROP && supportTop >= 0.0 && supportTop <= 1.0
                && depth + 1.0 - supportTop <= MAX_DROP;
    }

    /** Checks the fall onto the sturdy bed beneath a water source, one block deeper than the water. */
    static boolean sourceWaterBedWithinBudget(int depth) { return withinFallBudget(depth + 1, 1.0); }

    /** Highest top among the boxes covering the block's central area, or -1 if none does. */
    static double centralSupportTop(VoxelShape shape) {
        double top = -1.0;
        // A box counts only if it spans 0.2 to 0.8 on both X and Z. A thin post in the middle of
        // the block is therefore not support, even if it is tall.
        for (var box : shape.toAabbs())
            if (box.minX <= 0.2 && box.maxX >= 0.8 && box.minZ <= 0.2 && box.maxZ >= 0.8) top = Math.max(top, box.maxY);
        return top;
    }

    /**
     * When the landing block is at depth 1, its first space above is the trigger itself and is
     * skipped. Only the block above the trigger is then checked.
     */
    private static boolean clearance(BlockGetter level, BlockPos trigger, BlockPos drop) {
        for (int up = 1; up <= 2; up++) {
            BlockPos pos = drop.above(up);
            if (pos.equals(trigger)) continue;
            BlockState state = level.getBlockState(pos);
            if (!state.getCollisionShape(level, pos).isEmpty() || hazard(state) || !state.getFluidState().isEmpty()) return false;
        }
        return true;
    }

    /**
     * Wire blocks from other mods are matched by their registry namespace and a "barbed_wire" path
     * prefix, because they cannot be referenced as objects here.
     */
    static boolean hazard(BlockState state) {
        var key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        boolean foreignWire = (key.getNamespace().equals("zcraft_decorations") || key.getNamespace().equals("b7_ruins"))
                && key.getPath().startsWith("barbed_wire");
        return foreignWire || state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.CACTUS) || state.is(Blocks.SWEET_BERRY_BUSH)
                || state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE)
                || state.is(Blocks.POINTED_DRIPSTONE) || state.is(Blocks.POWDER_SNOW) || state.is(Blocks.FIRE)
                || state.is(Blocks.SOUL_FIRE) || state.getBlock() instanceof BrittleFloorBlock
                || state.getBlock() instanceof BrittleStairsBlock;
    }

    /**
     * Does nothing while the b7_core mod is loaded. Otherwise every living zombie in the cube that
     * has no target walks to the horizontal centre of the block, at its base height, at speed 1.0.
     */
    static void callZombies(ServerLevel level, BlockPos pos) {
        var loader = ModList.get();
        if (loader != null && loader.isLoaded("b7_core")) return;
        for (var zombie : level.getEntitiesOfClass(Zombie.class, new AABB(pos).inflate(CALL_RADIUS),
                found -> found.isAlive() && found.getTarget() == null))
            zombie.getNavigation().moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 1.0);
    }
    /**
     * Maps a position to a repeatable index from 0 to count - 1. floorMod keeps the result
     * non-negative even when the mixed value is negative, and any count of 0 or below is treated
     * as 1, which always yields 0.
     */
    static int spread(BlockPos pos, int count) {
        long mixed = pos.asLong() * -7046029254386353131L;
        return Math.floorMod(mixed ^ (mixed >>> 31), Math.max(1, count));
    }

    /**
     * The volatile field is read once into a local variable, so the value returned is the one that
     * was checked or just stored.
     */
    private static Optional<Block> pile() {
        var result = pile;
        if (result == null)
            pile = result = BuiltInRegistries.BLOCK.getOptional(ResourceLocation.fromNamespaceAndPath("b7_cities", "loose_pile"));
        return result;
    }

    /**
     * Adds layers to a loose pile within six blocks below, or places a new rubble pile on the first
     * sturdy floor; does nothing when the pile block is not registered.
     */
    static void rubbleBelow(ServerLevel level, BlockPos trigger, int layers) {
        var block = pile();
        if (block.isEmpty()) return;
        for (int depth = 1; depth <= 6; depth++) {
            BlockPos pos = trigger.below(depth);
            BlockState state = level.getBlockState(pos);
            // An existing pile gains layers, and the total stops at 8. The current value is read
            // as an Integer.
            if (state.is(block.get())) {
                Property<?> property = block.get().getStateDefinition().getProperty("layers");
                // The new count is passed as text. with parses it through the property and leaves
                // the state unchanged if the text is rejected.
                if (property != null) level.setBlock(pos, with(state, property,
                        String.valueOf(Math.min(8, ((Integer) state.getValue(property)).intValue() + layers))), 3);
                return;
            }
            if (!state.isAir()) {
                // At depth 1, the space above the floor is the trigger itself, so no pile is
                // placed there. A floor that is not sturdy on top stops the search.
                if (!state.isFaceSturdy(level, pos, Direction.UP) || depth == 1) return;
                BlockPos rest = pos.above();
                if (!level.getBlockState(rest).isAir()) return;
                BlockState placed = block.get().defaultBlockState();
                // with skips properties the block does not define. The layer count is clamped to 1
                // to 8, so 0 becomes 1 and 12 becomes 8.
                placed = with(placed, block.get().getStateDefinition().getProperty("material"), "rubble");
                placed = with(placed, block.get().getStateDefinition().getProperty("layers"),
                        String.valueOf(Math.max(1, Math.min(8, layers))));
                level.setBlock(rest, placed, 3);
                return;
            }
        }
    }

    /**
     * Returns the state unchanged when the property is null or does not accept the given value.
     */
    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        return property == null ? state : property.getValue(value)
                .map(selected -> state.setValue(property, selected)).orElse(state);
    }
}
