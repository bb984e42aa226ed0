package com.ixnovik.cities.b7;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Erkennt Wasser in gebauten Becken (Schwimmbad/Fontaene/Becken).
 *
 * Detect: unter dem Wasser liegt innerhalb von MAX_DEPTH Bloecken ein gebauter Boden
 * -> Pool. Sonst zaehlt das Wasser als Pool, wenn es in mindestens 3 Richtungen von
 * gebauten Waenden begrenzt ist.
 */
public final class PoolWater {
    private PoolWater() {}

    /** Abschaltbar per -Db7.poolWater.off=true. */
    public static final boolean ENABLED = !Boolean.getBoolean("b7.poolWater.off");

    /** Pool-Wasserfarbe (RGB). */
    public static final int GREEN = 0x6A961C;

    public static final int MAX_DEPTH = 6;

    /** Unterwasser-Fog-Farbe im Pool. */
    public static final float FOG_RED = 0.20F, FOG_GREEN = 0.30F, FOG_BLUE = 0.08F;
    /** Fog-Sichtweite im Pool. */
    public static final float FOG_END = 4.5F;

    /** Materialfilter: Block-Pfad enthaelt einen dieser Marker -> gebaut. */
    static final String[] BUILT = {
            "pool", "tile", "brick", "polished", "smooth", "cut_", "chiseled",
            "concrete", "quartz", "planks", "slab", "stairs", "glass", "asphalt",
            "road", "floor", "pavement", "paving", "cobblestone", "cobbled",
            "glazed_terracotta", "lantern", "lamp", "marble", "iron_block",
            "copper_block", "cut_copper", "grate"};

    /** Feste Mod-Namensraeume, deren Bloecke als gebaut gelten. */
    static final String[] BUILT_MODS = {"b7_decor", "b7_cities", "b7_ruins", "b7_furniture", "b7_settlements", "mcw"};

    /** Pfad-Marker fuer natuerliches Material in den Mod-Namensraeumen. */
    static final String[] NATURAL = {
            "dirt", "grass", "sand", "gravel", "clay", "mud", "moss_block", "podzol",
            "mycelium", "snow", "ice", "ore", "leaves", "log", "soil", "rock", "ash"};

    public static boolean isPoolWater(BlockGetter level, BlockPos pos) {
        if (!ENABLED || level == null || pos == null) return false;
        BlockPos.MutableBlockPos down = pos.mutable();
        BlockState state = level.getBlockState(down);
        // A non-water position counts when it or the block below it is built. The depth and wall
        // tests only apply to water.
        if (!state.getFluidState().is(FluidTags.WATER)) {
            // Kein Wasser: gebaut, wenn der Block selbst oder der darunter gebaut ist.
            return built(state) || built(level.getBlockState(down.move(Direction.DOWN)));
        }
        int depth = 0;
        while (depth < MAX_DEPTH) {
            down.move(Direction.DOWN);
            BlockState below = level.getBlockState(down);
            // A water block below extends the column unless it is a built block with a collision
            // shape. Such a waterlogged slab or stair ends the descent and counts as floor on the
            // next check.
            if (below.getFluidState().is(FluidTags.WATER)
                    && (below.getCollisionShape(level, down).isEmpty() || !built(below))) {
                depth++;
                continue;
            }
            if (built(below)) {
                return true; // Boden liegt gebaut
            }
            // A natural or non-water block, or six water blocks with no floor, fall through to the
            // wall test.
            break;
        }
        // Senkrechte gebaute Becken-Waende (>=3 Richtungen).
        return walled(level, pos);
    }

    /** <=16 Bloecke je Richtung durchs eigene Wasser, dann gebauter Wandbelag (>=3). */
    static final Direction[] WALL_DIRS = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
    static final int WALL_REACH = 16;

    static boolean walled(BlockGetter level, BlockPos pos) {
        int builtWalls = 0;
        for (Direction dir : WALL_DIRS) {
            BlockPos.MutableBlockPos p = pos.mutable();
            int i = 0;
            while (i < WALL_REACH) {
                p.move(dir);
                BlockState s = level.getBlockState(p);
                // Only plain water blocks are crossed. A waterlogged block stops the scan and is
                // judged by built() as a wall.
                if (s.getFluidState().is(FluidTags.WATER) && s.getBlock() == Blocks.WATER) {
                    i++;
                    continue;
                }
                if (built(s)) builtWalls++;
                break;
            }
        }
        // Three of four sides are enough, so a basin with one open side still counts.
        return builtWalls >= 3;
    }

    /** Cache: Block -> gebaut. */
    private static final Map<Block, Boolean> FLOORS = new ConcurrentHashMap<>();

    static boolean built(BlockState state) {
        if (state.isAir()) return false;
        // Cached per Block rather than per state, because the result depends only on the registry
        // id. Air is answered before the cache.
        return FLOORS.computeIfAbsent(state.getBlock(),
                block -> builtId(BuiltInRegistries.BLOCK.getKey(block)));
    }

    /** Registry-Id gebaut/natuerlich. */
    public static boolean builtId(ResourceLocation key) {
        // BUILT markers are tested before the namespace, so they win everywhere.
        // "minecraft:stone_bricks" is built through "brick" and "minecraft:stone" is not. A
        // fixed-namespace path with no natural marker, such as "b7_ruins:statue", is built.
        if (key == null) return false;
        // Locale.ROOT keeps the marker matching independent of the default locale.
        String path = key.getPath().toLowerCase(Locale.ROOT);
        for (String marker : BUILT) {
            if (path.contains(marker)) return true;
        }
        // Vanilla ohne Marker ist natuerlich; Mod-Bloecke zaehlen nur aus den festen
        // Namensraeumen, sofern kein Natur-Marker passt.
        if ("minecraft".equals(key.getNamespace())) return false;
        boolean cityMod = false;
        for (String prefix : BUILT_MODS) {
            // This is a prefix match, so any namespace that starts with one of these strings also
            // counts.
            if (key.getNamespace().startsWith(prefix)) { cityMod = true; break; }
        }
        if (!cityMod) return false;
        for (String marker : NATURAL) {
            if (path.contains(marker)) return false;
        }
        return true;
    }
}
