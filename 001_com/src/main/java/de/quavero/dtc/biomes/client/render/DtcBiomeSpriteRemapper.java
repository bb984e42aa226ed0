/*
 * Builds immutable per-biome tables of replacement textures once from a sprite lookup, then uses
 * them to rewrite block model parts so that vanilla terrain textures render as generated biome
 * materials. bake resolves every atlas sprite up front: plain texture swaps, per-slot surface
 * top/side pairs, full corner sets or overlay families for connected tops, whole-side sprite
 * families, rotated base-side sets, debris parts, snow-height parts and an ember part. remapPart
 * is the per-block entry point. It picks a surface from a top palette code, decides from packed
 * flags whether the top is drawn as a connected corner surface, and passes the culled and unculled
 * quad lists through remapQuads. remapQuads returns the original list when no quad changes.
 * Otherwise it retextures each changed quad with tint cleared, and may swap it again for a
 * connected top, a side-family quad or a base-side quad.
 */
package de.quavero.dtc.biomes.client.render;

import com.mojang.logging.LogUtils;

import de.quavero.dtc.biomes.client.render.port211.BakedQuad;
import de.quavero.dtc.biomes.client.render.port211.BlockStateModelPart;
import de.quavero.dtc.biomes.client.render.port211.ChunkSectionLayer;
import de.quavero.dtc.biomes.client.render.port211.Material;
import de.quavero.dtc.biomes.client.render.port211.MutableQuad;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.util.TriState;

import org.jspecify.annotations.Nullable;

/**
 * Replaces vanilla terrain sprites in block models with generated biome
 * materials, including connected corner tops, side families and debris parts.
 */
final class DtcBiomeSpriteRemapper {
    /**
     * Indices into pineSurfaces as assembled in bake, where a surface code picks the top/side
     * pair. Index 0 is the EMPTY entry, which replaces nothing. The numbers follow list position,
     * so adding or moving an entry in bake shifts every later code. The same numbers reappear as
     * center slots for PINE_FOREST in groundSideCenterSlots; for example, gravel is 6 in both
     * places.
     */
    static final int PINE_SURFACE_NONE = 0;
    static final int PINE_SURFACE_GRASS = 1;
    static final int PINE_SURFACE_LITTER = 2;
    static final int PINE_SURFACE_MOSS = 3;
    static final int PINE_SURFACE_SOIL = 4;
    static final int PINE_SURFACE_COARSE_SOIL = 5;
    static final int PINE_SURFACE_GRAVEL = 6;
    static final int PINE_SURFACE_ROCK = 7;
    static final int PINE_SURFACE_SAND = 8;
    static final int PINE_SURFACE_SNOW = 9;

    /**
     * Indices into burntSurfaces in bake order; slot 0 is EMPTY. ASH is the entry built from the
     * burnt grass top with the coarse soil sprite as its side. The grass_side side family is tied
     * to slot 3 in groundSideCenterSlots.
     */
    static final int BURNT_SURFACE_COARSE_SOIL = 1;
    static final int BURNT_SURFACE_LITTER = 2;
    static final int BURNT_SURFACE_ASH = 3;
    static final int BURNT_SURFACE_SOIL = 4;
    static final int BURNT_SURFACE_GRAVEL = 5;
    static final int BURNT_SURFACE_ROCK = 6;
    static final int BURNT_SURFACE_SAND = 7;
    static final int BURNT_SURFACE_SNOW = 8;

    /**
     * Indices into wastelandSurfaces in bake order: coarse dirt, dirt, gravel, stone, terracotta,
     * podzol, sand, snow, grass. Slot 0 is EMPTY, and the single-slot side families in
     * groundSideCenterSlots use the same numbers.
     */
    static final int WASTE_SURFACE_COARSE = 1;
    static final int WASTE_SURFACE_SOIL = 2;
    static final int WASTE_SURFACE_GRAVEL = 3;
    static final int WASTE_SURFACE_ROCK = 4;
    static final int WASTE_SURFACE_CLAY = 5;
    static final int WASTE_SURFACE_LITTER = 6;
    static final int WASTE_SURFACE_SAND = 7;
    static final int WASTE_SURFACE_SNOW = 8;
    static final int WASTE_SURFACE_GRASS = 9;
    /**
     * Indices into desertSurfaces in bake order; OCHRE is the red sand entry and GRASS the only
     * entry with separate top and side sprites.
     */
    static final int DESERT_SURFACE_SAND = 1;
    static final int DESERT_SURFACE_GRAVEL = 2;
    static final int DESERT_SURFACE_CLAY = 3;
    static final int DESERT_SURFACE_OCHRE = 4;
    static final int DESERT_SURFACE_SNOW = 5;
    static final int DESERT_SURFACE_GRASS = 6;
    /**
     * Index 9 of snowSurfaces, the sand entry. The other snow entries take slots 1 to 8 in the
     * order snowSurfaces lists them.
     */
    static final int SNOW_SURFACE_SAND = 9;

    /**
     * Vanilla sprite names that quads are matched against by their sprite's contents name;
     * vanilla() puts each under minecraft:block/.
     */
    private static final ResourceLocation GRASS_SIDE_OVERLAY = vanilla("grass_block_side_overlay");
    private static final ResourceLocation GRASS_SIDE = vanilla("grass_block_side");
    private static final ResourceLocation GRASS_TOP = vanilla("grass_block_top");
    private static final ResourceLocation PODZOL_SIDE = vanilla("podzol_side");
    private static final ResourceLocation PODZOL_TOP = vanilla("podzol_top");
    /**
     * Vanilla texture to slot name of the generated biome texture. Several vanilla textures share
     * one slot; stone, cobblestone and tuff all resolve to the biome's rock sprite.
     */
    private static final Map<ResourceLocation, String> SOURCE_SLOTS = sourceSlots();
    private static final List<BakedQuad> NO_QUADS = List.of();
    /**
     * Holds Direction.values() in ordinal order, so a loop index over this list equals
     * direction.ordinal(). remapPart relies on this when it fills the culled array.
     */
    private static final List<Direction> CULL_DIRECTIONS = List.of(Direction.values());
    /**
     * Sources that SurfaceTextures.target compares quad textures against; each is a vanilla block
     * texture id.
     */
    private static final ResourceLocation SURFACE_SOURCE_SNOW = vanilla("snow");
    private static final ResourceLocation SURFACE_SOURCE_DIRT = vanilla("dirt");
    private static final ResourceLocation SURFACE_SOURCE_COARSE_DIRT = vanilla("coarse_dirt");
    private static final ResourceLocation SURFACE_SOURCE_GRAVEL = vanilla("gravel");
    private static final ResourceLocation SURFACE_SOURCE_STONE = vanilla("stone");
    private static final ResourceLocation SURFACE_SOURCE_TUFF = vanilla("tuff");
    private static final ResourceLocation SURFACE_SOURCE_MOSS_BLOCK = vanilla("moss_block");
    private static final ResourceLocation SURFACE_SOURCE_SAND = vanilla("sand");
    private static final ResourceLocation SURFACE_SOURCE_RED_SAND = vanilla("red_sand");
    private static final ResourceLocation SURFACE_SOURCE_BLACKSTONE_TOP = vanilla("blackstone_top");
    private static final ResourceLocation SURFACE_SOURCE_DEEPSLATE_TOP = vanilla("deepslate_top");
    private static final ResourceLocation SURFACE_SOURCE_BASALT_TOP = vanilla("basalt_top");
    private static final ResourceLocation SURFACE_SOURCE_GRAY_TERRACOTTA = vanilla("gray_terracotta");
    private static final ResourceLocation SURFACE_SOURCE_BROWN_TERRACOTTA = vanilla("brown_terracotta");
    private static final ResourceLocation SURFACE_SOURCE_TERRACOTTA = vanilla("terracotta");
    private static final ResourceLocation SURFACE_SOURCE_ORANGE_TERRACOTTA = vanilla("orange_terracotta");

    /**
     * Per biome, vanilla texture id to generated sprite. Only biomes with custom textures have an
     * entry, and sources whose generated sprite was missing are absent, so a null lookup means the
     * quad stays as it is.
     */
    private final Map<DtcVisualBiome, Map<ResourceLocation, TextureAtlasSprite>> replacements;
    /**
     * Surface lists indexed by top code, as in the *_SURFACE_* constants. Entry 0, and any entry
     * whose sprites failed to load, is SurfaceTextures.EMPTY, so list positions stay fixed when
     * textures are missing.
     */
    private final List<SurfaceTextures> pineSurfaces;
    private final List<SurfaceTextures> burntSurfaces;
    private final List<SurfaceTextures> wastelandSurfaces;
    private final List<SurfaceTextures> desertSurfaces;
    private final List<SurfaceTextures> snowSurfaces;
    /**
     * Per biome, either paletteSize^4 corner sprites indexed by a whole-face corner code, or an
     * empty list when the set was incomplete or the biome uses overlays instead.
     */
    private final Map<DtcVisualBiome, List<TextureAtlasSprite>> connectedSurfaces;
    /**
     * Per biome: vanilla side texture, then generated replacement texture id, then the side family
     * that rebuilds that quad. The two-level key lets remapQuads act only when a side quad was
     * retextured to one of the family's own textures.
     */
    private final Map<DtcVisualBiome, Map<ResourceLocation, Map<ResourceLocation, SideFamily>>> stoneSides;
    /**
     * Overlay families from DtcGroundOverlays.bake. A biome present here draws connected tops
     * through overlays rather than connectedSurfaces.
     */
    private final Map<DtcVisualBiome, DtcGroundOverlays> groundOverlays;
    /**
     * Per base-side biome, top texture (grass or podzol top) to its 16 side sprites; only complete
     * sets are stored.
     */
    private final Map<DtcVisualBiome, Map<ResourceLocation, BaseSides>> baseSides;
    /**
     * Debris model parts per biome, read by 1-based variant in debrisPart.
     */
    private final Map<DtcVisualBiome, List<BlockStateModelPart>> debrisParts;
    /**
     * Eight snow debris sets indexed by height - 1, or empty when SNOW produced no debris.
     */
    private final List<List<BlockStateModelPart>> snowDetailHeights;
    /**
     * Null when the ember sprite is missing; emberPart() then throws.
     */
    private final @Nullable BlockStateModelPart emberPart;

    private DtcBiomeSpriteRemapper(
            Map<DtcVisualBiome, Map<ResourceLocation, TextureAtlasSprite>> replacements,
            List<SurfaceTextures> pineSurfaces,
            List<SurfaceTextures> burntSurfaces,
            List<SurfaceTextures> wastelandSurfaces,
            List<SurfaceTextures> desertSurfaces,
            List<SurfaceTextures> snowSurfaces,
            Map<DtcVisualBiome, List<TextureAtlasSprite>> connectedSurfaces,
            Map<DtcVisualBiome, Map<ResourceLocation, Map<ResourceLocation, SideFamily>>> stoneSides,
            Map<DtcVisualBiome, DtcGroundOverlays> groundOverlays,
            Map<DtcVisualBiome, Map<ResourceLocation, BaseSides>> baseSides,
            Map<DtcVisualBiome, List<BlockStateModelPart>> debrisParts,
            List<List<BlockStateModelPart>> snowDetailHeights,
            @Nullable BlockStateModelPart emberPart
    ) {
        this.replacements = replacements;
        this.pineSurfaces = pineSurfaces;
        this.burntSurfaces = burntSurfaces;
        this.wastelandSurfaces = wastelandSurfaces;
        this.desertSurfaces = desertSurfaces;
        this.snowSurfaces = snowSurfaces;
        this.connectedSurfaces = connectedSurfaces;
        this.stoneSides = stoneSides;
        this.groundOverlays = groundOverlays;
        this.baseSides = baseSides;
        this.debrisParts = debrisParts;
        this.snowDetailHeights = snowDetailHeights;
        this.emberPart = emberPart;
    }

    /**
     * Resolves every sprite this class can use through the given lookup and freezes the results.
     * Order matters: replacements must exist before the debris and surface lists read from it.
     * Overlays must also be baked before bakeConnections and bakeCapSides, because a biome with
     * overlays gets an empty corner list and so no stone sides. Sprites that resolve to the
     * missing texture are treated as absent throughout.
     */
    static DtcBiomeSpriteRemapper bake(
            Function<ResourceLocation, TextureAtlasSprite> sprites
    ) {
        Map<DtcVisualBiome, Map<ResourceLocation, TextureAtlasSprite>> replacements =
                new EnumMap<>(DtcVisualBiome.class);
        // Pass one: biomes without custom textures get no entry, so replacements.get returns null
        // for them later.
        for (DtcVisualBiome biome : DtcVisualBiome.values()) {
            if (!biome.hasCustomTextures()) {
                continue;
            }

            LinkedHashMap<ResourceLocation, TextureAtlasSprite> biomeSprites =
                    new LinkedHashMap<>();
            for (Map.Entry<ResourceLocation, String> source : SOURCE_SLOTS.entrySet()) {
                // Example: for a biome whose texture directory is D and the source
                // minecraft:block/stone, the identity is b7_biomes:block/biome/D/rock.
                // DtcGroundMaterialImages.sourceTexture then turns it into the id actually
                // requested from the lookup.
                ResourceLocation identity = ResourceLocation.fromNamespaceAndPath(
                        "b7_biomes",
                        "block/biome/" + biome.textureDirectory() + "/" +
                                source.getValue()
                );
                TextureAtlasSprite sprite = sprites.apply(
                        DtcGroundMaterialImages.sourceTexture(identity)
                );
                // Sprites that resolve to the missing texture are left out.
                if (!sprite.contents().name()
                        .equals(MissingTextureAtlasSprite.getLocation())) {
                    biomeSprites.put(source.getKey(), sprite);
                }
            }
            // Stored even when empty, so the biome still has a map in which every lookup returns
            // null.
            replacements.put(biome, Map.copyOf(biomeSprites));
        }

        // The ember sprite is read from the burnt_forest directory, but it feeds a single shared
        // part rather than a per-biome entry.
        TextureAtlasSprite ember = sprites.apply(ResourceLocation.fromNamespaceAndPath("b7_biomes", "block/biome/burnt_forest/embers"));
        EmberPart emberPart = isMissing(ember) ? null : new EmberPart(ember);
        Map<DtcVisualBiome, List<BlockStateModelPart>> debrisParts = new EnumMap<>(DtcVisualBiome.class);
        TextureAtlasSprite pineCone = sprites.apply(ResourceLocation.fromNamespaceAndPath(
                "b7_biomes",
                "block/biome/pine_forest/pine_cone"
        ));
        List<List<BlockStateModelPart>> snowDetailHeights = new ArrayList<>(8);

        // Pass two builds debris parts from the biome's own stone, bark and rings sprites.
        for (DtcVisualBiome biome : DtcVisualBiome.values()) {
            if (!biome.hasCustomTextures()) {
                continue;
            }
            Map<ResourceLocation, TextureAtlasSprite> biomeSprites =
                    replacements.get(biome);
            // Keys are vanilla ids, so bark is the biome's replacement for spruce_log, which
            // sourceSlots maps to the bark slot, and rings comes from spruce_log_top.
            TextureAtlasSprite stone = biomeSprites.get(vanilla("stone"));
            TextureAtlasSprite bark =
                    biomeSprites.get(vanilla("spruce_log"));
            TextureAtlasSprite rings =
                    biomeSprites.get(vanilla("spruce_log_top"));
            if (stone == null || bark == null || rings == null) {
                // Debris needs stone, bark and rings sprites.
                continue;
            }
            // PINE_FOREST gets its variant with pine cones, or without them when the cone sprite
            // is missing; every other biome uses the plain bake.
            debrisParts.put(
                    biome,
                    biome == DtcVisualBiome.PINE_FOREST
                            ? DtcGroundDetailGeometry.bakePine(
                            stone,
                            bark,
                            rings,
                            isMissing(pineCone) ? null : pineCone
                    )
                            : DtcGroundDetailGeometry.bake(stone, bark, rings)
            );
            // Height sets are built for SNOW only, and only when its debris succeeded, so
            // snowDetailHeights ends up either empty or holding eight lists.
            if (biome == DtcVisualBiome.SNOW) {
                // One set per eighth of a block; level 8 reuses the full-height parts.
                for (int level = 1; level <= 8; level++) {
                    // Example: level 3 bakes parts at 3/8 = 0.375 of full height and lands at list
                    // index 2, which debrisPart reads back as height - 1.
                    snowDetailHeights.add(level == 8
                            ? debrisParts.get(biome)
                            : DtcGroundDetailGeometry.bake(
                            stone,
                            bark,
                            rings,
                            level / 8.0F
                    ));
                }
            }
        }

        // The surface pairs come from the baked replacement maps. getOrDefault gives a biome
        // without textures an empty map, and every missing sprite is then null, which makes its
        // factory return EMPTY.
        Map<ResourceLocation, TextureAtlasSprite> pine = replacements
                .getOrDefault(DtcVisualBiome.PINE_FOREST, Map.of());
        TextureAtlasSprite litterTop = pine.get(vanilla("dirt"));
        TextureAtlasSprite pineGrassSide = pine.get(GRASS_SIDE);
        // Moss side is requested by its full id directly, not through sourceTexture or the slot
        // table, so it is absent from the replacement maps.
        TextureAtlasSprite mossSide = sprites.apply(
                ResourceLocation.fromNamespaceAndPath("b7_biomes", "block/biome/pine_forest/moss_side")
        );
        Map<ResourceLocation, TextureAtlasSprite> burnt = replacements
                .getOrDefault(DtcVisualBiome.BURNT_FOREST, Map.of());
        TextureAtlasSprite burntSoil = burnt.get(vanilla("coarse_dirt"));
        Map<ResourceLocation, TextureAtlasSprite> wasteland = replacements
                .getOrDefault(DtcVisualBiome.RADIOACTIVE_WASTELAND, Map.of());
        Map<ResourceLocation, TextureAtlasSprite> desert = replacements
                .getOrDefault(DtcVisualBiome.DESERT, Map.of());
        Map<DtcVisualBiome, DtcGroundOverlays> groundOverlays = bakeOverlays(
                sprites
        );
        // Must run after bakeOverlays: biomes with an overlay family get an empty corner list
        // here.
        Map<DtcVisualBiome, List<TextureAtlasSprite>> connectedSurfaces =
                bakeConnections(sprites, groundOverlays);

        // Each List.of below is positional: its index is the surface code named by the matching
        // *_SURFACE_* constant, with EMPTY at index 0.
        return new DtcBiomeSpriteRemapper(
                Map.copyOf(replacements),
                List.of(SurfaceTextures.EMPTY,
                        SurfaceTextures.pine(pine.get(GRASS_TOP), pineGrassSide),
                        SurfaceTextures.pine(pine.get(PODZOL_TOP), pine.get(PODZOL_SIDE)),
                        SurfaceTextures.pine(
                                pine.get(vanilla("moss_block")),
                                isMissing(mossSide) ? null : mossSide
                        ),
                        SurfaceTextures.pine(litterTop, litterTop),
                        SurfaceTextures.pine(
                                pine.get(vanilla("coarse_dirt")),
                                pine.get(vanilla("coarse_dirt"))
                        ),
                        SurfaceTextures.pine(
                                pine.get(vanilla("gravel")),
                                pine.get(vanilla("gravel"))
                        ),
                        SurfaceTextures.pine(
                                pine.get(vanilla("stone")),
                                pine.get(vanilla("stone"))
                        ),
                        SurfaceTextures.pine(
                                pine.get(SURFACE_SOURCE_SAND),
                                pine.get(SURFACE_SOURCE_SAND)
                        ),
                        SurfaceTextures.pine(
                                pine.get(SURFACE_SOURCE_SNOW),
                                pine.get(SURFACE_SOURCE_SNOW)
                        )
                ),
                List.of(SurfaceTextures.EMPTY,
                        SurfaceTextures.burnt(burntSoil, burntSoil),
                        SurfaceTextures.burnt(
                                burnt.get(PODZOL_TOP),
                                burnt.get(PODZOL_SIDE)
                        ),
                        SurfaceTextures.burnt(
                                burnt.get(GRASS_TOP),
                                burntSoil
                        ),
                        SurfaceTextures.burnt(
                                burnt.get(vanilla("dirt")),
                                burnt.get(vanilla("dirt"))
                        ),
                        SurfaceTextures.burnt(
                                burnt.get(vanilla("gravel")),
                                burnt.get(vanilla("gravel"))
                        ),
                        SurfaceTextures.burnt(
                                burnt.get(vanilla("stone")),
                                burnt.get(vanilla("stone"))
                        ),
                        SurfaceTextures.burnt(
                                burnt.get(SURFACE_SOURCE_SAND),
                                burnt.get(SURFACE_SOURCE_SAND)
                        ),
                        SurfaceTextures.burnt(
                                burnt.get(SURFACE_SOURCE_SNOW),
                                burnt.get(SURFACE_SOURCE_SNOW)
                        )
                ),
                List.of(SurfaceTextures.EMPTY,
                        SurfaceTextures.waste(
                                wasteland.get(vanilla("coarse_dirt")),
                                wasteland.get(vanilla("coarse_dirt"))
                        ),
                        SurfaceTextures.waste(
                                wasteland.get(vanilla("dirt")),
                                wasteland.get(vanilla("dirt"))
                        ),
                        SurfaceTextures.waste(
                                wasteland.get(vanilla("gravel")),
                                wasteland.get(vanilla("gravel"))
                        ),
                        SurfaceTextures.waste(
                                wasteland.get(vanilla("stone")),
                                wasteland.get(vanilla("stone"))
                        ),
                        SurfaceTextures.waste(
                                wasteland.get(vanilla("terracotta")),
                                wasteland.get(vanilla("terracotta"))
                        ),
                        SurfaceTextures.waste(
                                wasteland.get(PODZOL_TOP),
                                wasteland.get(PODZOL_SIDE)
                        ),
                        SurfaceTextures.waste(
                                wasteland.get(SURFACE_SOURCE_SAND),
                                wasteland.get(SURFACE_SOURCE_SAND)
                        ),
                        SurfaceTextures.waste(
                                wasteland.get(SURFACE_SOURCE_SNOW),
                                wasteland.get(SURFACE_SOURCE_SNOW)
                        ),
                        SurfaceTextures.waste(
                                wasteland.get(GRASS_TOP),
                                wasteland.get(GRASS_SIDE)
                        )
                ),
                List.of(SurfaceTextures.EMPTY,
                        SurfaceTextures.desert(desert.get(vanilla("sand"))),
                        SurfaceTextures.desert(desert.get(vanilla("gravel"))),
                        SurfaceTextures.desert(desert.get(vanilla("terracotta"))),
                        SurfaceTextures.desert(desert.get(vanilla("red_sand"))),
                        SurfaceTextures.desert(
                                desert.get(SURFACE_SOURCE_SNOW)
                        ),
                        SurfaceTextures.desertGrass(
                                desert.get(GRASS_TOP),
                                desert.get(GRASS_SIDE)
                        )
                ),
                snowSurfaces(replacements.getOrDefault(DtcVisualBiome.SNOW, Map.of())),
                connectedSurfaces,
                mergeSides(
                        bakeStoneSides(sprites, connectedSurfaces),
                        bakeCapSides(groundOverlays)
                ),
                groundOverlays,
                bakeBaseSides(sprites),
                Map.copyOf(debrisParts),
                List.copyOf(snowDetailHeights),
                emberPart
        );
    }

    /**
     * Biomes for which bakeBaseSides looks for the 16-sprite grass and podzol side sets.
     */
    static boolean hasBaseGroundSides(DtcVisualBiome biome) {
        return biome == DtcVisualBiome.BURNT_FOREST
                || biome == DtcVisualBiome.RADIOACTIVE_WASTELAND
                || biome == DtcVisualBiome.DESERT;
    }

    /**
     * Example: for podzol the path is b7_biomes:block/base_ground_sides/<directory>/podzol;
     * DtcBaseGroundSideSource.wholeSpriteId derives the per-cell sprite ids from it.
     */
    static ResourceLocation baseSideOutput(
            DtcVisualBiome biome,
            boolean podzol
    ) {
        return ResourceLocation.fromNamespaceAndPath(
                "b7_biomes",
                "block/base_ground_sides/" + biome.textureDirectory() +
                        (podzol ? "/podzol" : "/grass")
        );
    }

    /**
     * Loads a 4 by 4 grid of sprites for the grass and podzol variant of each base-side biome.
     * Sprites are appended row by row, so list index = row * 4 + column, which BaseSidePlan.remap
     * reads back as rotation * 4 + side. A biome is still stored, with an empty map, when neither
     * variant is complete.
     */
    private static Map<DtcVisualBiome, Map<ResourceLocation, BaseSides>>
    bakeBaseSides(Function<ResourceLocation, TextureAtlasSprite> sprites) {
        EnumMap<DtcVisualBiome, Map<ResourceLocation, BaseSides>> result =
                new EnumMap<>(DtcVisualBiome.class);
        for (DtcVisualBiome biome : DtcVisualBiome.values()) {
            if (!hasBaseGroundSides(biome)) {
                continue;
            }
            LinkedHashMap<ResourceLocation, BaseSides> bySource =
                    new LinkedHashMap<>();
            // false builds the grass set and true the podzol set; each is keyed by its top texture
            // and records the side texture it will replace.
            for (boolean podzol : new boolean[]{false, true}) {
                List<TextureAtlasSprite> loaded = new ArrayList<>(16);
                for (int row = 0; row < 4; row++) {
                    for (int column = 0; column < 4; column++) {
                        TextureAtlasSprite sprite = sprites.apply(
                                DtcBaseGroundSideSource.wholeSpriteId(
                                        baseSideOutput(biome, podzol),
                                        row,
                                        column
                                )
                        );
                        // Missing cells are skipped rather than added, so a short list means at
                        // least one cell failed and the variant is dropped below.
                        if (!isMissing(sprite)) {
                            loaded.add(sprite);
                        }
                    }
                }
                // Only a complete set of 16 side sprites is used.
                if (loaded.size() == 16) {
                    bySource.put(
                            podzol ? PODZOL_TOP : GRASS_TOP,
                            new BaseSides(
                                    podzol ? PODZOL_SIDE : GRASS_SIDE,
                                    List.copyOf(loaded)
                            )
                    );
                }
            }
            result.put(biome, Map.copyOf(bySource));
        }
        return Map.copyOf(result);
    }

    /**
     * Combines stone and cap side tables per biome. putAll replaces whole biome entries, so a
     * biome in both would take the cap table outright instead of a merge. In bake the two do not
     * overlap: bakeStoneSides skips biomes with an empty corner list, which bakeConnections gives
     * every overlay biome.
     */
    private static Map<
            DtcVisualBiome,
            Map<ResourceLocation, Map<ResourceLocation, SideFamily>>
            > mergeSides(
            Map<
                    DtcVisualBiome,
                    Map<ResourceLocation, Map<ResourceLocation, SideFamily>>
                    > stone,
            Map<
                    DtcVisualBiome,
                    Map<ResourceLocation, Map<ResourceLocation, SideFamily>>
                    > cap
    ) {
        EnumMap<
                DtcVisualBiome,
                Map<ResourceLocation, Map<ResourceLocation, SideFamily>>
                > result = new EnumMap<>(DtcVisualBiome.class);
        result.putAll(stone);
        result.putAll(cap);
        return Map.copyOf(result);
    }

    /**
     * For biomes drawn with overlays, builds one CapSides per ground side family, keyed by the
     * atlas id of that family's generated texture. The palette size here comes from the overlay
     * family rather than from DtcGroundPalette. One immutable inner map is shared under every
     * vanilla side source of the biome.
     */
    private static Map<
            DtcVisualBiome,
            Map<ResourceLocation, Map<ResourceLocation, SideFamily>>
            > bakeCapSides(
            Map<DtcVisualBiome, DtcGroundOverlays> overlays
    ) {
        EnumMap<
                DtcVisualBiome,
                Map<ResourceLocation, Map<ResourceLocation, SideFamily>>
                > result = new EnumMap<>(DtcVisualBiome.class);
        for (DtcVisualBiome biome : DtcVisualBiome.values()) {
            DtcGroundOverlays overlay = overlays.get(biome);
            if (overlay == null) {
                continue;
            }
            int paletteSize = overlay.size();
            LinkedHashMap<ResourceLocation, CapSides> byTexture =
                    new LinkedHashMap<>();
            // Example: PINE_FOREST family gravel gets a mask from slot 6, so its sides apply only
            // where the flags' pair value matches that mask.
            for (String base : groundSideBases(biome)) {
                byTexture.put(
                        DtcGroundMaterialImages.sourceTexture(
                                DtcGroundPalette.texture(biome, base)
                        ),
                        new CapSides(
                                paletteSize,
                                DtcStoneSideSource.centerMask(
                                        paletteSize,
                                        groundSideCenterSlots(biome, base)
                                ),
                                overlay
                        )
                );
            }
            Map<ResourceLocation, SideFamily> byTextureView = Map.copyOf(byTexture);
            LinkedHashMap<ResourceLocation, Map<ResourceLocation, SideFamily>>
                    sourceSides = new LinkedHashMap<>();
            for (String source : groundSideSources(biome)) {
                sourceSides.put(vanilla(source), byTextureView);
            }
            result.put(biome, Map.copyOf(sourceSides));
        }
        return Map.copyOf(result);
    }

    private static Map<
            DtcVisualBiome,
            Map<ResourceLocation, Map<ResourceLocation, SideFamily>>
            > bakeStoneSides(
            Function<ResourceLocation, TextureAtlasSprite> sprites,
            Map<DtcVisualBiome, List<TextureAtlasSprite>> connected
    ) {
        EnumMap<
                DtcVisualBiome,
                Map<ResourceLocation, Map<ResourceLocation, SideFamily>>
                > result = new EnumMap<>(DtcVisualBiome.class);
        for (DtcVisualBiome biome : DtcVisualBiome.values()) {
            if (!biome.hasCustomTextures()
                    || connected.getOrDefault(biome, List.of()).isEmpty()) {
                continue;
            }
            LinkedHashMap<ResourceLocation, StoneSides> byTexture =
                    new LinkedHashMap<>();
            // Slot 0 of the palette is excluded, matching the top codes 1 up to n used elsewhere;
            // ten slots give a palette of 9.
            int paletteSize = DtcGroundPalette.slots(biome).size() - 1;
            for (String family : groundSideBases(biome)) {
                List<Integer> glyphSlots = groundSideCenterSlots(biome, family);
                ResourceLocation output = stoneSideOutput(biome, family);
                ResourceLocation mirroredOutput = output.withSuffix("/mirrored_lower");
                // Only sprite 0 is probed first, so a family whose output does not exist is
                // skipped without requesting its whole set.
                boolean hasTopology = !isMissing(
                        sprites.apply(DtcWholeGroundSideSource.spriteId(output, 0))
                );
                // Mirrored lower sprites are tried only for families listed in
                // groundSideMirroredBases for this biome.
                boolean hasMirroredLower = groundSideMirroredBases(biome)
                        .contains(family) &&
                        !isMissing(sprites.apply(
                                DtcWholeGroundSideSource.spriteId(mirroredOutput, 0)
                        ));
                if (!hasTopology && !hasMirroredLower) {
                    continue;
                }
                List<TextureAtlasSprite> upright = hasTopology
                        ? loadStoneSideSprites(sprites, output, paletteSize)
                        : List.of();
                List<TextureAtlasSprite> mirrored = hasMirroredLower
                        ? loadStoneSideSprites(sprites, mirroredOutput, paletteSize)
                        : List.of();
                // loadStoneSideSprites returns an empty list for an incomplete set, so a family
                // survives only if at least one orientation loaded fully.
                if (upright.isEmpty() && mirrored.isEmpty()) {
                    continue;
                }
                byTexture.put(
                        DtcGroundMaterialImages.sourceTexture(DtcGroundPalette.texture(biome, family)),
                        new StoneSides(
                                paletteSize,
                                upright,
                                mirrored,
                                DtcStoneSideSource.centerMask(paletteSize, glyphSlots)
                        )
                );
            }
            Map<ResourceLocation, SideFamily> byTextureView = Map.copyOf(byTexture);
            LinkedHashMap<ResourceLocation, Map<ResourceLocation, SideFamily>>
                    sourceSides = new LinkedHashMap<>();
            // A biome without any usable family still gets an empty entry, which the getOrDefault
            // in remapPart reads as no side families.
            if (!byTextureView.isEmpty()) {
                for (String source : groundSideSources(biome)) {
                    sourceSides.put(vanilla(source), byTextureView);
                }
            }
            result.put(biome, Map.copyOf(sourceSides));
        }
        return Map.copyOf(result);
    }

    /**
     * Loads 4 * paletteSize^2 sprites, one per side and per pair of edge corner values; a palette
     * of 9 needs 324. It stops at the first missing sprite and returns an empty list, so callers
     * get all of the set or nothing.
     */
    private static List<TextureAtlasSprite> loadStoneSideSprites(
            Function<ResourceLocation, TextureAtlasSprite> sprites,
            ResourceLocation output,
            int paletteSize
    ) {
        int expected = 4 * paletteSize * paletteSize;
        List<TextureAtlasSprite> result = new ArrayList<>(expected);
        for (int index = 0; index < expected; index++) {
            TextureAtlasSprite sprite = sprites.apply(
                    DtcWholeGroundSideSource.spriteId(output, index)
            );
            if (isMissing(sprite)) {
                return List.of();
            }
            result.add(sprite);
        }
        return List.copyOf(result);
    }

    /**
     * The PINE_FOREST rock family sits directly at block/stone_sides/<directory>; every other
     * family adds /<family>, for example block/stone_sides/<directory>/gravel.
     */
    static ResourceLocation stoneSideOutput(DtcVisualBiome biome, String family) {
        String suffix = biome == DtcVisualBiome.PINE_FOREST &&
                family.equals("rock") ? "" : "/" + family;
        return ResourceLocation.fromNamespaceAndPath(
                "b7_biomes",
                "block/stone_sides/" + biome.textureDirectory() + suffix
        );
    }

    /**
     * Vanilla side textures, without the block/ prefix, that may be rebuilt as whole sides for a
     * biome; vanilla() adds the prefix when they become keys. Biomes not listed have none.
     */
    static List<String> groundSideSources(DtcVisualBiome biome) {
        return switch (biome) {
            case PINE_FOREST -> List.of(
                    "grass_block_side", "podzol_side", "dirt",
                    "coarse_dirt", "moss_block", "gravel",
                    "stone", "tuff", "sand", "snow"
            );
            case BURNT_FOREST -> List.of(
                    "coarse_dirt", "gravel", "stone", "tuff",
                    "basalt_side", "basalt_top", "blackstone",
                    "blackstone_top", "deepslate", "deepslate_top",
                    "gray_terracotta", "brown_terracotta",
                    "dirt", "podzol_side", "sand", "snow",
                    "grass_block_side"
            );
            case RADIOACTIVE_WASTELAND -> List.of(
                    "coarse_dirt", "dirt", "gravel", "stone", "tuff",
                    "blackstone", "blackstone_top",
                    "deepslate", "deepslate_top",
                    "terracotta", "gray_terracotta", "brown_terracotta",
                    "orange_terracotta", "red_sand", "podzol_side",
                    "sand", "snow", "grass_block_side"
            );
            case DESERT -> List.of(
                    "sand", "red_sand", "gravel", "coarse_dirt",
                    "terracotta", "orange_terracotta", "snow",
                    "grass_block_side"
            );
            case SNOW -> List.of(
                    "snow", "dirt", "coarse_dirt", "gravel", "stone",
                    "tuff", "moss_block", "podzol_side",
                    "grass_block_side", "sand"
            );
            default -> List.of();
        };
    }

    /**
     * Generated ground families that can supply side sprites, per biome. Each name must be
     * accepted by groundSideCenterSlots for the same biome, which throws for unknown names.
     */
    static List<String> groundSideBases(DtcVisualBiome biome) {
        return switch (biome) {
            case PINE_FOREST -> List.of(
                    "rock", "grass_side", "litter_side", "moss_side",
                    "soil", "coarse_soil", "gravel", "sand", "snow"
            );
            case BURNT_FOREST -> List.of(
                    "coarse_soil", "gravel", "rock", "dark_rock",
                    "clay", "litter_side", "soil", "sand",
                    "snow", "grass_side"
            );
            case RADIOACTIVE_WASTELAND -> List.of(
                    "coarse_soil", "soil", "gravel", "rock", "dark_rock",
                    "clay", "red_sand", "litter_side", "sand",
                    "snow", "grass_side"
            );
            case DESERT -> List.of(
                    "sand", "red_sand", "gravel", "clay", "snow", "grass_side"
            );
            case SNOW -> List.of(
                    "snow", "soil", "coarse_soil", "gravel", "rock",
                    "moss", "litter_side", "grass_side", "sand"
            );
            default -> List.of();
        };
    }

    /**
     * Families that may also have a mirrored_lower sprite set; only rock, and dark rock for burnt
     * and wasteland.
     */
    static List<String> groundSideMirroredBases(DtcVisualBiome biome) {
        return switch (biome) {
            case PINE_FOREST, SNOW -> List.of("rock");
            case BURNT_FOREST, RADIOACTIVE_WASTELAND -> List.of(
                    "rock", "dark_rock"
            );
            default -> List.of();
        };
    }

    /**
     * Surface codes at which a family's side sprites may be used. DtcStoneSideSource.centerMask
     * turns them into the mask that StoneSides and CapSides test at bit number equal to the flags'
     * pair value. Single-slot entries equal the family's *_SURFACE_* constant; PINE_FOREST sand is
     * 8 = PINE_SURFACE_SAND. Unknown families and biomes throw IllegalArgumentException.
     */
    static List<Integer> groundSideCenterSlots(DtcVisualBiome biome, String family) {
        return switch (biome) {
            case PINE_FOREST -> switch (family) {
                case "rock" -> List.of(2, 3, 4, 6, 7);
                case "grass_side" -> List.of(1);
                case "litter_side" -> List.of(2);
                case "moss_side" -> List.of(3);
                case "soil" -> List.of(4);
                case "coarse_soil" -> List.of(5);
                case "gravel" -> List.of(6);
                case "sand" -> List.of(8);
                case "snow" -> List.of(9);
                default -> throw new IllegalArgumentException(
                        "Unknown Pine side target"
                );
            };
            case BURNT_FOREST -> switch (family) {
                case "coarse_soil" -> List.of(1, 3);
                case "gravel" -> List.of(5);
                case "litter_side" -> List.of(2);
                case "soil" -> List.of(4);
                case "rock", "dark_rock", "clay" -> List.of(1, 2, 3, 4, 5, 6);
                case "sand" -> List.of(7);
                case "snow" -> List.of(8);
                case "grass_side" -> List.of(3);
                default -> throw new IllegalArgumentException(
                        "Unknown Burnt side target"
                );
            };
            case RADIOACTIVE_WASTELAND -> switch (family) {
                case "coarse_soil" -> List.of(1);
                case "soil" -> List.of(2);
                case "gravel" -> List.of(3);
                case "litter_side" -> List.of(6);
                case "rock", "dark_rock", "clay", "red_sand" ->
                        List.of(1, 2, 3, 4, 5, 6);
                case "sand" -> List.of(7);
                case "snow" -> List.of(8);
                case "grass_side" -> List.of(9);
                default -> throw new IllegalArgumentException(
                        "Unknown Waste side target"
                );
            };
            case DESERT -> switch (family) {
                case "sand" -> List.of(1);
                case "gravel" -> List.of(2);
                case "clay" -> List.of(3);
                case "red_sand" -> List.of(4);
                case "snow" -> List.of(5);
                case "grass_side" -> List.of(6);
                default -> throw new IllegalArgumentException(
                        "Unknown Desert side target"
                );
            };
            case SNOW -> switch (family) {
                case "snow" -> List.of(1);
                case "soil" -> List.of(2);
                case "coarse_soil" -> List.of(3);
                case "gravel" -> List.of(4);
                case "rock" -> List.of(5);
                case "moss" -> List.of(6);
                case "litter_side" -> List.of(7);
                case "grass_side" -> List.of(8);
                case "sand" -> List.of(9);
                default -> throw new IllegalArgumentException(
                        "Unknown Snow side target"
                );
            };
            default -> throw new IllegalArgumentException(
                    "Native biome has no ground-side target"
            );
        };
    }

    /**
     * Same positional scheme as the other surface lists, ending with index 9 = SNOW_SURFACE_SAND.
     * Podzol and grass entries pair a top with its own side sprite; the rest reuse one sprite for
     * both.
     */
    private static List<SurfaceTextures> snowSurfaces(
            Map<ResourceLocation, TextureAtlasSprite> sprites
    ) {
        return List.of(
                SurfaceTextures.EMPTY,
                SurfaceTextures.snow(sprites.get(vanilla("snow")), sprites.get(vanilla("snow"))),
                SurfaceTextures.snow(sprites.get(vanilla("dirt")), sprites.get(vanilla("dirt"))),
                SurfaceTextures.snow(sprites.get(vanilla("coarse_dirt")), sprites.get(vanilla("coarse_dirt"))),
                SurfaceTextures.snow(sprites.get(vanilla("gravel")), sprites.get(vanilla("gravel"))),
                SurfaceTextures.snow(sprites.get(vanilla("stone")), sprites.get(vanilla("stone"))),
                SurfaceTextures.snow(sprites.get(vanilla("moss_block")), sprites.get(vanilla("moss_block"))),
                SurfaceTextures.snow(sprites.get(PODZOL_TOP), sprites.get(PODZOL_SIDE)),
                SurfaceTextures.snow(sprites.get(GRASS_TOP), sprites.get(GRASS_SIDE)),
                SurfaceTextures.snow(sprites.get(SURFACE_SOURCE_SAND), sprites.get(SURFACE_SOURCE_SAND))
        );
    }

    /**
     * Only biomes with custom textures for which DtcGroundOverlays.bake returns a family are
     * included; a null result leaves that biome to the corner-sprite path.
     */
    private static Map<DtcVisualBiome, DtcGroundOverlays> bakeOverlays(
            Function<ResourceLocation, TextureAtlasSprite> sprites
    ) {
        EnumMap<DtcVisualBiome, DtcGroundOverlays> result =
                new EnumMap<>(DtcVisualBiome.class);
        for (DtcVisualBiome biome : DtcVisualBiome.values()) {
            if (biome.hasCustomTextures()) {
                DtcGroundOverlays family = DtcGroundOverlays.bake(sprites, biome);
                if (family != null) {
                    result.put(biome, family);
                }
            }
        }
        return Map.copyOf(result);
    }

    /**
     * Requests paletteSize^4 corner sprites per biome, one for every combination of four corner
     * values; a palette of 9 needs 6561. All codes are requested even after a miss, but only the
     * first missing id is logged, and an incomplete set is stored as an empty list, which
     * hasConnections reads as no connections.
     */
    private static Map<DtcVisualBiome, List<TextureAtlasSprite>> bakeConnections(
            Function<ResourceLocation, TextureAtlasSprite> sprites,
            Map<DtcVisualBiome, DtcGroundOverlays> overlays
    ) {
        EnumMap<DtcVisualBiome, List<TextureAtlasSprite>> atlases =
                new EnumMap<>(DtcVisualBiome.class);
        for (DtcVisualBiome biome : DtcVisualBiome.values()) {
            if (!biome.hasCustomTextures()) {
                continue;
            }
            if (overlays.containsKey(biome)) {
                // Overlay biomes draw tops through DtcGroundOverlays, so no corner sprites are
                // loaded; the empty list also makes bakeStoneSides skip them.
                atlases.put(biome, List.of());
                continue;
            }
            int paletteSize = DtcGroundPalette.slots(biome).size() - 1;
            int expectedCount = paletteSize * paletteSize * paletteSize * paletteSize;
            List<TextureAtlasSprite> connected = new ArrayList<>(expectedCount);
            boolean complete = true;
            ResourceLocation firstMissing = null;
            for (int code = 0; code < expectedCount; code++) {
                TextureAtlasSprite sprite =
                        sprites.apply(DtcGroundPalette.cornerSprite(biome, code));
                complete &= !isMissing(sprite);
                if (isMissing(sprite) && firstMissing == null) {
                    firstMissing = DtcGroundPalette.cornerSprite(biome, code);
                }
                connected.add(sprite);
            }
            // Corner sprites are used only when the whole set is present.
            if (complete) {
                LogUtils.getLogger().info(
                        "DTC ground material family {}: {} corner sprites ready",
                        biome,
                        expectedCount
                );
            } else {
                LogUtils.getLogger().warn(
                        "DTC ground material family {} disabled: missing {}",
                        biome,
                        firstMissing
                );
            }
            atlases.put(
                    biome,
                    complete ? List.copyOf(connected) : List.of()
            );
        }
        return Map.copyOf(atlases);
    }

    /**
     * True when faceCode is a palette slot from 1 to slots size - 1 and the biome has either an
     * overlay family or a complete corner set; code 0, the no-surface code, is always false.
     */
    boolean hasConnections(DtcVisualBiome biome, int faceCode) {
        List<TextureAtlasSprite> connected = connectedSurfaces.get(biome);
        return faceCode > 0 && faceCode < DtcGroundPalette.slots(biome).size()
                && (groundOverlays.containsKey(biome)
                || connected != null && !connected.isEmpty());
    }

    /**
     * True when bake found nothing usable: no ember sprite, no debris and every biome's
     * replacement map empty. Surface lists, corner sets, overlays and side tables are not checked.
     */
    boolean isEmpty() {
        return emberPart == null && debrisParts.isEmpty() && replacements.values()
                .stream()
                .allMatch(Map::isEmpty);
    }

    boolean hasEmberPart() {
        return emberPart != null;
    }

    BlockStateModelPart emberPart() {
        if (emberPart == null) {
            throw new IllegalStateException("Ember texture is unavailable");
        }
        return emberPart;
    }

    boolean hasDebrisParts(DtcVisualBiome biome) {
        return debrisParts.containsKey(biome);
    }

    /**
     * Full-height form: height 8 is the last snow height set, which bake fills with the same list
     * as debrisParts for SNOW.
     */
    BlockStateModelPart debrisPart(DtcVisualBiome biome, int variant) {
        return debrisPart(biome, variant, 8);
    }

    /**
     * Variants are 1-based. For SNOW with height sets, the list is snowDetailHeights at height -
     * 1; otherwise the biome's full debris list is used and height only passes the range check.
     * Example: SNOW, variant 2, height 3 returns snowDetailHeights.get(2).get(1). Unknown biomes
     * and out-of-range variants throw IllegalArgumentException.
     */
    BlockStateModelPart debrisPart(
            DtcVisualBiome biome,
            int variant,
            int height
    ) {
        if (height < 1 || height > 8) {
            throw new IllegalArgumentException("Invalid detail surface height");
        }
        List<BlockStateModelPart> parts = biome == DtcVisualBiome.SNOW &&
                !snowDetailHeights.isEmpty()
                ? snowDetailHeights.get(height - 1)
                : debrisParts.get(biome);
        if (parts == null || variant < 1 || variant > parts.size()) {
            throw new IllegalArgumentException(
                    "Debris variant is unavailable for " + biome + ": " + variant
            );
        }
        return parts.get(variant - 1);
    }

    /**
     * Top code 0 selects SurfaceTextures.EMPTY and fails hasConnections, so only the plain texture
     * table and the particle swap apply.
     */
    BlockStateModelPartResult remapPart(
            BlockStateModelPart part, DtcVisualBiome biome
    ) {
        return remapPart(part, biome, 0);
    }

    /**
     * Defaults flags to -1L, every bit set.
     */
    BlockStateModelPartResult remapPart(
            BlockStateModelPart part,
            DtcVisualBiome biome,
            int topCode
    ) {
        return remapPart(part, biome, topCode, -1L);
    }

    /**
     * vanillaSides false, so no base side plan is built.
     */
    BlockStateModelPartResult remapPart(
            BlockStateModelPart part,
            DtcVisualBiome biome,
            int topCode,
            long flags
    ) {
        return remapPart(part, biome, topCode, flags, false);
    }

    /**
     * sideMask 0 is passed on to DtcCornerGround.wholeFaceCode.
     */
    BlockStateModelPartResult remapPart(
            BlockStateModelPart part,
            DtcVisualBiome biome,
            int topCode,
            long flags,
            boolean vanillaSides
    ) {
        return remapPart(
                part,
                biome,
                topCode,
                flags,
                vanillaSides,
                0
        );
    }

    /**
     * Core remap: chooses the surface, connected-top mode, whole-face code, side families and base
     * side plan once per part, then applies them to every quad list. The result wraps the part
     * only when a quad or the particle changed.
     */
    BlockStateModelPartResult remapPart(
            BlockStateModelPart part,
            DtcVisualBiome biome,
            int topCode,
            long flags,
            boolean vanillaSides,
            int sideMask
    ) {
        // A biome with no replacement map, or an empty one, returns the part unchanged even when a
        // surface code is given.
        Map<ResourceLocation, TextureAtlasSprite> replacements = this.replacements.get(biome);
        if (replacements == null || replacements.isEmpty()) {
            return new BlockStateModelPartResult(part, false);
        }
        SurfaceTextures surface = surfaceTextures(biome, topCode);
        // ceiling is the palette size (slot count minus slot 0), or 0 for biomes without custom
        // textures.
        int ceiling = biome.hasCustomTextures()
                ? DtcGroundPalette.slots(biome).size() - 1 : 0;
        // Connected tops need flags that are valid for this palette and a connected source;
        // otherwise the top is retextured plainly.
        boolean cornerOverlay = DtcCornerGround.valid(flags, ceiling, topCode)
                && hasConnections(biome, topCode);
        DtcGroundOverlays overlay = cornerOverlay
                ? groundOverlays.get(biome)
                : null;
        // When cornerOverlay holds, one of the two is in use: overlay biomes get their overlay and
        // an empty list, other biomes get their non-empty corner set.
        List<TextureAtlasSprite> connected = cornerOverlay && overlay == null
                ? connectedSurfaces.get(biome)
                : List.of();
        int wholeCode = !cornerOverlay
                ? -1
                : DtcCornerGround.wholeFaceCode(flags, sideMask, biome);
        // When wholeFaceCode yields no code, a uniform code with the top's slot on all four
        // corners is used; sourceTop turns the 1-based top code into a 0-based corner value, so
        // top code 3 puts 2 on every corner.
        if (wholeCode < 0 && cornerOverlay) {
            int sourceTop = topCode - 1;
            wholeCode = DtcGroundTransitionSource.cornerCode(
                    ceiling,
                    sourceTop,
                    sourceTop,
                    sourceTop,
                    sourceTop
            );
        }
        // Side families apply only with a connected top and only when the part has a supported top
        // quad that the surface retargets; otherwise side quads keep their plain replacement.
        Map<ResourceLocation, Map<ResourceLocation, SideFamily>> sideFamilies =
                cornerOverlay && hasFullGroundTop(part, surface)
                        ? stoneSides.getOrDefault(biome, Map.of())
                        : Map.of();
        // Base sides never combine with connected tops and must be requested by the caller through
        // vanillaSides.
        BaseSidePlan baseSidePlan = !vanillaSides || cornerOverlay
                ? null
                : baseSidePlan(
                part,
                baseSides.getOrDefault(biome, Map.of()),
                replacements,
                surface
        );
        // Indexed by ordinal; because CULL_DIRECTIONS is Direction.values(), every slot is filled.
        @SuppressWarnings("unchecked")
        List<BakedQuad>[] culled = new List[CULL_DIRECTIONS.size()];
        boolean changed = false;
        for (int index = 0; index < CULL_DIRECTIONS.size(); index++) {
            Direction direction = CULL_DIRECTIONS.get(index);
            QuadListResult result = remapQuads(
                    part.getQuads(direction),
                    replacements,
                    surface,
                    cornerOverlay,
                    overlay,
                    connected,
                    flags,
                    wholeCode,
                    sideFamilies,
                    baseSidePlan
            );
            culled[direction.ordinal()] = result.quads();
            changed |= result.changed();
        }
        // Unculled quads go through the same remapping with the same plan and codes.
        QuadListResult unculled = remapQuads(
                part.getQuads(null),
                replacements,
                surface,
                cornerOverlay,
                overlay,
                connected,
                flags,
                wholeCode,
                sideFamilies,
                baseSidePlan
        );
        changed |= unculled.changed();
        Material.Baked particle = part.particleMaterial();
        Material.Baked fixedParticle = remapParticle(particle, replacements);
        // The particle is compared by reference; remapParticle hands back the same object when it
        // has no replacement.
        if (!(changed | fixedParticle != particle)) {
            return new BlockStateModelPartResult(part, false);
        }
        return new BlockStateModelPartResult(
                new RemappedPart(part, culled, unculled.quads(), fixedParticle),
                true
        );
    }

    /**
     * Uses only the plain texture table. The particle sprite is swapped when its name has a
     * replacement for the biome; biomes without a table return the original.
     */
    Material.Baked remapParticle(
            Material.Baked original,
            DtcVisualBiome biome
    ) {
        Map<ResourceLocation, TextureAtlasSprite> replacements =
                this.replacements.get(biome);
        return replacements == null
                ? original
                : remapParticle(original, replacements);
    }

    /**
     * The new material keeps the original's forceTranslucent flag; an unmatched sprite returns the
     * very same object.
     */
    private static Material.Baked remapParticle(
            Material.Baked original,
            Map<ResourceLocation, TextureAtlasSprite> replacements
    ) {
        ResourceLocation texture = original.sprite().contents().name();
        TextureAtlasSprite replacement = replacements.get(texture);
        return replacement == null ? original : new Material.Baked(
                replacement,
                original.forceTranslucent()
        );
    }

    /**
     * Rewrites one quad list. topCode here is the whole-face corner code from remapPart, not the
     * surface slot: it indexes connected and is decoded corner by corner by the side families.
     * result stays null until the first quad that changes, so an untouched list is returned as it
     * came with changed false.
     */
    private static QuadListResult remapQuads(
            List<BakedQuad> quads,
            Map<ResourceLocation, TextureAtlasSprite> replacements,
            SurfaceTextures surface,
            boolean wholeCorners,
            @Nullable DtcGroundOverlays overlays,
            List<TextureAtlasSprite> connected,
            long flags,
            int topCode,
            Map<ResourceLocation, Map<ResourceLocation, SideFamily>> sideFamilies,
            @Nullable BaseSidePlan baseSidePlan
    ) {
        List<BakedQuad> result = null;
        for (int index = 0; index < quads.size(); index++) {
            BakedQuad quad = quads.get(index);
            ResourceLocation texture = quad.materialInfo().sprite().contents().name();
            // The grass side overlay is dropped when the biome replaces the grass side or the
            // surface has a side sprite; otherwise it is kept unchanged.
            boolean sideOverlay = texture.equals(GRASS_SIDE_OVERLAY)
                    && (replacements.containsKey(GRASS_SIDE) || surface.hasSide());
            // The surface pair wins over the plain table; EMPTY surfaces and DOWN faces give null
            // here.
            TextureAtlasSprite surfaceReplacement = surface.target(
                    texture,
                    quad.direction()
            );
            // Only quads whose shape DtcCornerQuadGeometry accepts are drawn as a connected top;
            // others just get the surface sprite.
            boolean connectedQuad = wholeCorners && surfaceReplacement != null &&
                    DtcCornerQuadGeometry.supportsWhole(quad);
            TextureAtlasSprite replacement = surfaceReplacement != null
                    ? surfaceReplacement
                    : replacements.get(texture);
            if (!sideOverlay && replacement == null) {
                if (result != null) {
                    result.add(quad);
                }
                continue;
            }
            if (result == null) {
                result = new ArrayList<>(quads.size());
                // Copies the untouched quads that came before, keeping their order.
                result.addAll(quads.subList(0, index));
            }
            if (sideOverlay) {
                // The grass side overlay is dropped once the grass side is replaced.
                continue;
            }
            BakedQuad.MaterialInfo materialInfo = quad.materialInfo();
            // Moves the UVs into the replacement sprite and clears the tint index, so no tint
            // colour is applied to the new texture.
            MutableQuad mutable = new MutableQuad()
                    .setFrom(quad)
                    .setSpriteAndMoveUv(
                            replacement,
                            materialInfo.layer(),
                            materialInfo.itemRenderType()
                    )
                    .setTintIndex(-1);
            if (connectedQuad) {
                // Connected tops take their UVs from the vertex positions.
                mutable.bakeUvsFromPosition();
            }
            BakedQuad baked = mutable.toBakedQuad();
            // Two-level lookup: the original texture must be a side source and the new sprite one
            // of the family's textures.
            Map<ResourceLocation, SideFamily> familyByTexture =
                    sideFamilies.get(texture);
            SideFamily sideFamily = familyByTexture == null
                    ? null : familyByTexture.get(
                    replacement.contents().name()
            );
            // A side family returns null when it declines, leaving the base side plan and then the
            // generic paths to try.
            List<BakedQuad> replacementQuads = sideFamily == null
                    ? null : sideFamily.remap(baked, flags, topCode);
            // A base side plan touches only quads carrying its own side texture, grass side or
            // podzol side.
            if (replacementQuads == null && baseSidePlan != null &&
                    texture.equals(baseSidePlan.family().sourceSide())) {
                replacementQuads = baseSidePlan.remap(baked);
            }
            if (replacementQuads != null) {
                result.addAll(replacementQuads);
            } else if (connectedQuad && overlays != null) {
                // Overlay biomes may emit several quads for one top.
                result.addAll(overlays.top(baked, quad, topCode));
            } else if (connectedQuad) {
                // Corner-set biomes pick a single sprite from the full set by the whole-face code.
                result.add(DtcCornerQuadGeometry.whole(
                        baked,
                        connected.get(topCode),
                        quad
                ));
            } else {
                result.add(baked);
            }
        }
        // The copy freezes the list, so RemappedPart can hand it out directly.
        return result == null ? new QuadListResult(quads, false) : new QuadListResult(List.copyOf(result), true);
    }

    /**
     * Checks the UP-culled list first, then the unculled quads.
     */
    private static boolean hasFullGroundTop(
            BlockStateModelPart part, SurfaceTextures surface
    ) {
        return hasFullGroundTop(part.getQuads(Direction.UP), surface)
                || hasFullGroundTop(part.getQuads(null), surface);
    }

    /**
     * Finds the part's one up-facing quad and reads how its top is rotated, so side sprites can
     * follow it. Returns null when there is no up quad or more than one, when the top texture
     * lacks a base side set or replacement, when the rotation cannot be read, or when the surface
     * would draw a different top sprite.
     */
    private static @Nullable BaseSidePlan baseSidePlan(
            BlockStateModelPart part,
            Map<ResourceLocation, BaseSides> machineSides,
            Map<ResourceLocation, TextureAtlasSprite> surfaces,
            SurfaceTextures surfaceTextures
    ) {
        if (machineSides.isEmpty()) {
            return null;
        }
        BaseSidePlan result = null;
        // Only quads whose direction is UP count, whichever of the two lists holds them.
        for (List<BakedQuad> source : List.of(part.getQuads(Direction.UP), part.getQuads(null))) {
            for (BakedQuad quad : source) {
                if (quad.direction() != Direction.UP) {
                    continue;
                }
                if (result != null) {
                    // Only a single up-facing top is supported.
                    return null;
                }
                ResourceLocation sourceTexture = quad.materialInfo()
                        .sprite().contents().name();
                BaseSides sides = machineSides.get(sourceTexture);
                // expectedTop is the biome's plain replacement for this top texture, the top that
                // a plan must match.
                TextureAtlasSprite expectedTop = surfaces.get(sourceTexture);
                if (sides == null || expectedTop == null ||
                        DtcBaseGroundSideSource.topRotation(quad) < 0) {
                    return null;
                }
                TextureAtlasSprite current = surfaceTextures.target(
                        sourceTexture,
                        Direction.UP
                );
                // A surface that retargets the top to some other sprite does not match the side
                // set, so no plan is made.
                if (current != null && current != expectedTop) {
                    return null;
                }
                BakedQuad.MaterialInfo materialInfo = quad.materialInfo();
                // Rotation is measured again on the quad as it will be drawn, with the replacement
                // top in place, not on the vanilla UVs.
                BakedQuad oriented = new MutableQuad()
                        .setFrom(quad)
                        .setSpriteAndMoveUv(
                                expectedTop,
                                materialInfo.layer(),
                                materialInfo.itemRenderType()
                        )
                        .setTintIndex(-1)
                        .toBakedQuad();
                int rotation = DtcBaseGroundSideSource.topRotation(oriented);
                if (rotation < 0) {
                    return null;
                }
                result = new BaseSidePlan(sides, rotation);
            }
        }
        return result;
    }

    /**
     * A top counts when the surface retargets its texture for UP and DtcCornerQuadGeometry
     * supports its shape; one such quad is enough.
     */
    private static boolean hasFullGroundTop(
            List<BakedQuad> quads,
            SurfaceTextures surface
    ) {
        for (BakedQuad quad : quads) {
            ResourceLocation texture = quad.materialInfo().sprite().contents().name();
            if (surface.target(texture, Direction.UP) != null
                    && DtcCornerQuadGeometry.supported(quad)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads one corner value from a code written in base paletteSize, with corner 0 as the highest
     * of four digits and corner 3 as the lowest. Example with paletteSize 9: 922 = 1*729 + 2*81 +
     * 3*9 + 4, so corners 0 to 3 are 1, 2, 3 and 4.
     */
    private static int wholeCorner(int topCode, int corner, int paletteSize) {
        for (int remaining = 3; remaining > corner; remaining--) {
            topCode /= paletteSize;
        }
        return topCode % paletteSize;
    }

    /**
     * Many-to-one: rock and dark rock textures, sandstone variants, terracotta colours and oak and
     * spruce logs collapse onto shared slots, so one generated sprite stands in for all of them.
     */
    private static Map<ResourceLocation, String> sourceSlots() {
        LinkedHashMap<ResourceLocation, String> slots = new LinkedHashMap<>();
        slots.put(vanilla("dirt"), "soil");
        slots.put(vanilla("coarse_dirt"), "coarse_soil");
        slots.put(vanilla("podzol_top"), "litter");
        slots.put(vanilla("podzol_side"), "litter_side");
        slots.put(vanilla("gravel"), "gravel");
        slots.put(vanilla("stone"), "rock");
        slots.put(vanilla("cobblestone"), "rock");
        slots.put(vanilla("mossy_cobblestone"), "boulder");
        slots.put(vanilla("tuff"), "rock");
        slots.put(vanilla("basalt_side"), "dark_rock");
        slots.put(vanilla("basalt_top"), "dark_rock");
        slots.put(vanilla("blackstone"), "dark_rock");
        slots.put(vanilla("blackstone_top"), "dark_rock");
        slots.put(vanilla("deepslate"), "dark_rock");
        slots.put(vanilla("deepslate_top"), "dark_rock");
        slots.put(vanilla("sand"), "sand");
        slots.put(vanilla("red_sand"), "red_sand");
        slots.put(vanilla("sandstone"), "sandstone");
        slots.put(vanilla("sandstone_top"), "sandstone");
        slots.put(vanilla("sandstone_bottom"), "sandstone");
        slots.put(vanilla("red_sandstone"), "sandstone");
        slots.put(vanilla("red_sandstone_top"), "sandstone");
        slots.put(vanilla("red_sandstone_bottom"), "sandstone");
        slots.put(vanilla("terracotta"), "clay");
        slots.put(vanilla("gray_terracotta"), "clay");
        slots.put(vanilla("brown_terracotta"), "clay");
        slots.put(vanilla("orange_terracotta"), "clay");
        slots.put(vanilla("snow"), "snow");
        slots.put(vanilla("moss_block"), "moss");
        slots.put(vanilla("spruce_log"), "bark");
        slots.put(vanilla("spruce_log_top"), "rings");
        slots.put(vanilla("oak_log"), "bark");
        slots.put(vanilla("oak_log_top"), "rings");
        slots.put(vanilla("spruce_log_top_thick"), "rings_thick");
        slots.put(vanilla("oak_log_top_thick"), "rings_thick");
        slots.put(vanilla("grass_block_top"), "grass_top");
        slots.put(vanilla("grass_block_side"), "grass_side");
        return Map.copyOf(slots);
    }

    /**
     * Maps a top code to its surface pair for the biome. Code 0, negative codes, codes past the
     * list end and biomes without a list all give EMPTY.
     */
    private SurfaceTextures surfaceTextures(DtcVisualBiome biome, int topCode) {
        List<SurfaceTextures> surfaces = switch (biome) {
            case PINE_FOREST -> pineSurfaces;
            case BURNT_FOREST -> burntSurfaces;
            case RADIOACTIVE_WASTELAND -> wastelandSurfaces;
            case DESERT -> desertSurfaces;
            case SNOW -> snowSurfaces;
            default -> List.of();
        };
        return topCode > 0 && topCode < surfaces.size()
                ? surfaces.get(topCode)
                : SurfaceTextures.EMPTY;
    }

    /**
     * Example: vanilla("dirt") is minecraft:block/dirt, the name a vanilla block sprite reports.
     */
    private static ResourceLocation vanilla(String path) {
        return ResourceLocation.withDefaultNamespace("block/" + path);
    }

    /**
     * Compares by sprite name against the missing texture location, the form the atlas lookup
     * returns for absent textures.
     */
    private static boolean isMissing(TextureAtlasSprite sprite) {
        return sprite.contents().name().equals(
                MissingTextureAtlasSprite.getLocation()
        );
    }

    /**
     * Rebuilds one side quad as whole-side geometry; null means it declines and the quad falls
     * through to the other paths in remapQuads.
     */
    private sealed interface SideFamily
            permits StoneSides, CapSides {
        @Nullable
        List<BakedQuad> remap(
                BakedQuad source,
                long flags,
                int topCode
        );
    }

    /**
     * sprites holds 16 entries indexed rotation * 4 + side; sourceSide is the vanilla side texture
     * they replace.
     */
    private record BaseSides(
            ResourceLocation sourceSide,
            List<TextureAtlasSprite> sprites
    ) {}

    /**
     * Pairs a base side set with the top rotation read in baseSidePlan, fixed for the whole part.
     */
    private record BaseSidePlan(
            BaseSides family,
            int rotation
    ) {
        /**
         * Only upright side quads (lower UV orientation 0) on the four horizontal faces are
         * replaced. Example: rotation 2 on an EAST face (side 1) uses sprites.get(9).
         */
        private @Nullable List<BakedQuad> remap(BakedQuad quad) {
            if (DtcStoneSideQuadGeometry
                    .lowerUvOrientation(quad) != 0) {
                return null;
            }
            int side = switch (quad.direction()) {
                case NORTH -> 0;
                case EAST -> 1;
                case SOUTH -> 2;
                case WEST -> 3;
                default -> -1;
            };
            return side < 0 ? null : List.of(DtcStoneSideQuadGeometry.whole(
                    quad,
                    family.sprites().get(rotation * 4 + side)
            ));
        }
    }

    /**
     * Side family for overlay biomes. It gates like StoneSides, but hands the two edge corner
     * values to DtcGroundOverlays.side instead of picking one sprite.
     */
    private record CapSides(
            int paletteSize,
            int centerMask,
            DtcGroundOverlays family
    ) implements SideFamily {
        @Override
        public @Nullable List<BakedQuad> remap(
                BakedQuad quad,
                long flags,
                int topCode
        ) {
            // -1 is the no-code value and declines.
            if (topCode < 0) {
                return null;
            }
            // The nibble at bits 16 to 19 selects a bit of centerMask; when that bit is clear this
            // family does not apply. Example: a nibble of 5 needs bit 5 (value 32) set.
            int pair = (int) (flags >>> 16 & 0xF);
            if ((centerMask & 1 << pair) == 0) {
                return null;
            }
            if (DtcStoneSideQuadGeometry
                    .lowerUvOrientation(quad) < 0) {
                return null;
            }
            // Each face reads its own nibble (north bits 4 to 7, east 20 to 23, south 28 to 31,
            // west 12 to 15) and is left alone when it is non-zero. The corners passed are the two
            // on that edge: north 0 and 1, east 1 and 3, south 2 and 3, west 0 and 2.
            return switch (quad.direction()) {
                case NORTH -> (flags >>> 4 & 0xF) != 0 ? null
                        : family.side(
                        quad,
                        0,
                        wholeCorner(topCode, 0, paletteSize),
                        wholeCorner(topCode, 1, paletteSize)
                );
                case EAST -> (flags >>> 20 & 0xF) != 0 ? null
                        : family.side(
                        quad,
                        1,
                        wholeCorner(topCode, 1, paletteSize),
                        wholeCorner(topCode, 3, paletteSize)
                );
                case SOUTH -> (flags >>> 28 & 0xF) != 0 ? null
                        : family.side(
                        quad,
                        2,
                        wholeCorner(topCode, 2, paletteSize),
                        wholeCorner(topCode, 3, paletteSize)
                );
                case WEST -> (flags >>> 12 & 0xF) != 0 ? null
                        : family.side(
                        quad,
                        3,
                        wholeCorner(topCode, 0, paletteSize),
                        wholeCorner(topCode, 2, paletteSize)
                );
                default -> null;
            };
        }
    }

    /**
     * sprites holds the upright side set and mirroredSprites the set for mirrored lower UVs;
     * bakeStoneSides stores a family only when at least one is non-empty.
     */
    private record StoneSides(
            int paletteSize,
            List<TextureAtlasSprite> sprites,
            List<TextureAtlasSprite> mirroredSprites,
            int centerMask
    ) implements SideFamily {
        @Override
        public @Nullable List<BakedQuad> remap(
                BakedQuad quad,
                long flags,
                int topCode
        ) {
            // -1 is the no-code value and declines.
            if (topCode < 0) {
                return null;
            }
            int pair = (int) (flags >>> 16 & 0xF);
            if ((centerMask & 1 << pair) == 0) {
                return null;
            }
            // Orientation 0 selects the upright set and any positive value the mirrored set; a
            // negative value means the UV layout is not recognised.
            int lowerUvOrientation = DtcStoneSideQuadGeometry
                    .lowerUvOrientation(quad);
            if (lowerUvOrientation < 0) {
                return null;
            }
            List<TextureAtlasSprite> selectedSprites =
                    lowerUvOrientation == 0
                            ? sprites
                            : mirroredSprites;
            if (selectedSprites.isEmpty()) {
                // No sprites were baked for this orientation.
                return null;
            }
            int side;
            int firstCorner;
            int secondCorner;
            switch (quad.direction()) {
                case NORTH -> {
                    side = 0;
                    if ((flags >>> 4 & 0xF) != 0) {
                        return null;
                    }
                    firstCorner = wholeCorner(topCode, 0, paletteSize);
                    secondCorner = wholeCorner(topCode, 1, paletteSize);
                }
                case EAST -> {
                    side = 1;
                    if ((flags >>> 20 & 0xF) != 0) {
                        return null;
                    }
                    firstCorner = wholeCorner(topCode, 1, paletteSize);
                    secondCorner = wholeCorner(topCode, 3, paletteSize);
                }
                case SOUTH -> {
                    side = 2;
                    if ((flags >>> 28 & 0xF) != 0) {
                        return null;
                    }
                    firstCorner = wholeCorner(topCode, 2, paletteSize);
                    secondCorner = wholeCorner(topCode, 3, paletteSize);
                }
                case WEST -> {
                    side = 3;
                    if ((flags >>> 12 & 0xF) != 0) {
                        return null;
                    }
                    firstCorner = wholeCorner(topCode, 0, paletteSize);
                    secondCorner = wholeCorner(topCode, 2, paletteSize);
                }
                default -> {
                    return null;
                }
            }
            // Example: on an EAST face with paletteSize 9 and whole code 922, the corners are 2
            // and 4 (digits 1 and 3); code combines side 1 with them to index a set of 4 * 81
            // sprites.
            int code = DtcWholeGroundSideSource.code(
                    paletteSize,
                    side,
                    firstCorner,
                    secondCorner
            );
            return List.of(DtcStoneSideQuadGeometry.whole(
                    quad,
                    selectedSprites.get(code)
            ));
        }
    }

    /**
     * changed is false exactly when part is the caller's original part.
     */
    record BlockStateModelPartResult(BlockStateModelPart part, boolean changed) {
    }

    /**
     * Stand-alone model part holding a single emissive top quad textured with the ember sprite,
     * with ambient occlusion turned off.
     */
    private static final class EmberPart implements BlockStateModelPart {
        private final BakedQuad quad;
        private final List<BakedQuad> upQuads;
        private final Material.Baked particle;

        private EmberPart(TextureAtlasSprite sprite) {
            particle = new Material.Baked(sprite, false);
            // Unshaded, full-bright cutout quad on the top face.
            quad = new MutableQuad()
                    .setCubeFaceFromSpriteCoords(
                            Direction.UP,
                            0.0F,
                            0.0F,
                            1.0F,
                            1.0F,
                            -0.001F
                    )
                    .setSprite(
                            sprite,
                            ChunkSectionLayer.CUTOUT,
                            Sheets.cutoutBlockSheet()
                    )
                    .bakeUvsFromPosition()
                    .setTintIndex(-1)
                    .setShade(false)
                    .setLightEmission(15)
                    .setAmbientOcclusion(false)
                    .toBakedQuad();
            upQuads = List.of(quad);
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable Direction direction) {
            // The quad is returned only for UP; unculled and other faces get the shared empty
            // list.
            return direction == Direction.UP ? upQuads : NO_QUADS;
        }

        @Override
        public boolean useAmbientOcclusion() {
            return false;
        }

        @Override
        public TriState ambientOcclusion() {
            return TriState.FALSE;
        }

        @Override
        public Material.Baked particleMaterial() {
            return particle;
        }

        /**
         * Reported from the single quad's material info.
         */
        @Override
        public int materialFlags() {
            return quad.materialInfo().flags();
        }
    }

    /**
     * Quads of one direction plus whether any of them differs from the input list.
     */
    private record QuadListResult(List<BakedQuad> quads, boolean changed) {
    }

    /**
     * Serves remapped quads in place of the delegate's, while ambient occlusion and material flags
     * still come from the delegate.
     */
    private static final class RemappedPart implements BlockStateModelPart {
        private final BlockStateModelPart delegate;
        private final List<BakedQuad>[] culledQuads;
        private final List<BakedQuad> unculledQuads;
        private final Material.Baked particle;

        private RemappedPart(
                BlockStateModelPart delegate,
                List<BakedQuad>[] culledQuads,
                List<BakedQuad> unculledQuads,
                Material.Baked particle
        ) {
            this.delegate = delegate;
            // The array is cloned, so later writes to the caller's array do not reach this part.
            this.culledQuads = culledQuads.clone();
            this.unculledQuads = unculledQuads;
            this.particle = particle;
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable Direction direction) {
            if (direction == null) {
                return unculledQuads;
            }
            // Indexed by ordinal, matching how remapPart filled the array.
            return culledQuads[direction.ordinal()];
        }

        @Override
        public boolean useAmbientOcclusion() {
            return delegate.useAmbientOcclusion();
        }

        @Override
        public TriState ambientOcclusion() {
            return delegate.ambientOcclusion();
        }

        @Override
        public Material.Baked particleMaterial() {
            return particle;
        }

        @Override
        public int materialFlags() {
            return delegate.materialFlags();
        }
    }

    /**
     * A top and side sprite pair plus a recipe number that decides in target which vanilla
     * textures and faces it replaces. Every factory returns EMPTY when a needed sprite is null,
     * and EMPTY's recipe 0 matches no branch in target, so it replaces nothing.
     */
    private record SurfaceTextures(
            @Nullable TextureAtlasSprite top,
            @Nullable TextureAtlasSprite side,
            int recipe
    ) {
        /**
         * Recipe numbers only need to be distinct; target compares them for equality.
         */
        private static final int PINE_RECIPE = 1;
        private static final int BURNT_RECIPE = 2;
        private static final int WASTE_RECIPE = 3;
        private static final int DESERT_RECIPE = 4;
        private static final int SNOW_RECIPE = 5;
        private static final SurfaceTextures EMPTY =
                new SurfaceTextures(null, null, 0);

        private static SurfaceTextures pine(
                @Nullable TextureAtlasSprite top,
                @Nullable TextureAtlasSprite side
        ) {
            return top == null || side == null
                    ? EMPTY
                    : new SurfaceTextures(top, side, PINE_RECIPE);
        }

        private static SurfaceTextures burnt(
                @Nullable TextureAtlasSprite top,
                @Nullable TextureAtlasSprite side
        ) {
            return top == null || side == null
                    ? EMPTY
                    : new SurfaceTextures(top, side, BURNT_RECIPE);
        }

        /**
         * True for every non-EMPTY surface, since every factory sets a side.
         */
        private boolean hasSide() {
            return side != null;
        }

        /**
         * Uses the one sprite for both top and side.
         */
        private static SurfaceTextures desert(
                @Nullable TextureAtlasSprite sand
        ) {
            return sand == null
                    ? EMPTY
                    : new SurfaceTextures(sand, sand, DESERT_RECIPE);
        }

        private static SurfaceTextures desertGrass(
                @Nullable TextureAtlasSprite top,
                @Nullable TextureAtlasSprite side
        ) {
            return top == null || side == null
                    ? EMPTY
                    : new SurfaceTextures(top, side, DESERT_RECIPE);
        }

        private static SurfaceTextures waste(
                @Nullable TextureAtlasSprite top,
                @Nullable TextureAtlasSprite side
        ) {
            return top == null || side == null
                    ? EMPTY
                    : new SurfaceTextures(top, side, WASTE_RECIPE);
        }

        private static SurfaceTextures snow(
                @Nullable TextureAtlasSprite top,
                @Nullable TextureAtlasSprite side
        ) {
            return top == null || side == null
                    ? EMPTY
                    : new SurfaceTextures(top, side, SNOW_RECIPE);
        }

        /**
         * Returns the sprite to draw in place of source on a face facing direction, or null to
         * leave that quad to the plain table. DOWN faces are never retargeted. Example: a pine
         * surface maps grass_block_side on a NORTH face to side, but stone on that face to null.
         */
        private @Nullable TextureAtlasSprite target(
                ResourceLocation source,
                Direction direction
        ) {
            if (direction == Direction.DOWN) {
                return null;
            }
            if (recipe == SNOW_RECIPE && (
                    source.equals(SURFACE_SOURCE_SNOW) ||
                            source.equals(SURFACE_SOURCE_SAND) ||
                            source.equals(SURFACE_SOURCE_DIRT) ||
                            source.equals(SURFACE_SOURCE_COARSE_DIRT) ||
                            source.equals(SURFACE_SOURCE_GRAVEL) ||
                            source.equals(SURFACE_SOURCE_STONE) ||
                            source.equals(SURFACE_SOURCE_TUFF) ||
                            source.equals(SURFACE_SOURCE_MOSS_BLOCK) ||
                            source.equals(PODZOL_TOP) || source.equals(PODZOL_SIDE) ||
                            source.equals(GRASS_TOP) || source.equals(GRASS_SIDE)
            )) {
                // Snow replaces only the top face.
                return direction == Direction.UP ? top : null;
            }
            // Desert surfaces put top on the up face and side on every horizontal face.
            if (recipe == DESERT_RECIPE && (
                    source.equals(SURFACE_SOURCE_SAND) ||
                            source.equals(SURFACE_SOURCE_RED_SAND) ||
                            source.equals(SURFACE_SOURCE_GRAVEL) ||
                            source.equals(SURFACE_SOURCE_COARSE_DIRT) ||
                            source.equals(SURFACE_SOURCE_TERRACOTTA) ||
                            source.equals(SURFACE_SOURCE_ORANGE_TERRACOTTA) ||
                            source.equals(SURFACE_SOURCE_SNOW) ||
                            source.equals(GRASS_TOP) || source.equals(GRASS_SIDE)
            )) {
                return direction == Direction.UP ? top : side;
            }
            if (recipe == PINE_RECIPE && (
                    source.equals(SURFACE_SOURCE_STONE) ||
                            source.equals(SURFACE_SOURCE_TUFF)
            )) {
                // Pine stone and tuff replace only the top face.
                return direction == Direction.UP ? top : null;
            }
            // Pine soils, grass, podzol, moss, sand and snow get top on the up face and side
            // elsewhere.
            if (recipe == PINE_RECIPE && (
                    source.equals(GRASS_TOP) ||
                            source.equals(PODZOL_TOP) ||
                            source.equals(GRASS_SIDE) ||
                            source.equals(PODZOL_SIDE) ||
                            source.equals(SURFACE_SOURCE_MOSS_BLOCK) ||
                            source.equals(SURFACE_SOURCE_DIRT) ||
                            source.equals(SURFACE_SOURCE_GRAVEL) ||
                            source.equals(SURFACE_SOURCE_COARSE_DIRT) ||
                            source.equals(SURFACE_SOURCE_SAND) ||
                            source.equals(SURFACE_SOURCE_SNOW)
            )) {
                return direction == Direction.UP ? top : side;
            }
            if (recipe == BURNT_RECIPE && (
                    source.equals(GRASS_TOP) || source.equals(GRASS_SIDE)
            )) {
                // Burnt grass replaces only the top face.
                return direction == Direction.UP ? top : null;
            }
            // Burnt and wasteland share this list; grass top and side join it only for wasteland,
            // because burnt grass was already handled above as top-only.
            if ((recipe == BURNT_RECIPE || recipe == WASTE_RECIPE) && (
                    source.equals(SURFACE_SOURCE_COARSE_DIRT) ||
                            source.equals(SURFACE_SOURCE_GRAVEL) ||
                            source.equals(SURFACE_SOURCE_DIRT) ||
                            source.equals(PODZOL_TOP) ||
                            source.equals(PODZOL_SIDE) ||
                            source.equals(SURFACE_SOURCE_SAND) ||
                            source.equals(SURFACE_SOURCE_SNOW) ||
                            recipe == WASTE_RECIPE && (
                            source.equals(GRASS_TOP) ||
                                    source.equals(GRASS_SIDE)
            )
            )) {
                return direction == Direction.UP ? top : side;
            }
            // Rock-like sources are retargeted on the top face only; the extra basalt, terracotta
            // and red sand entries depend on the recipe.
            if ((recipe == BURNT_RECIPE || recipe == WASTE_RECIPE) &&
                    direction == Direction.UP && (
                    source.equals(SURFACE_SOURCE_STONE) ||
                            source.equals(SURFACE_SOURCE_TUFF) ||
                            source.equals(SURFACE_SOURCE_BLACKSTONE_TOP) ||
                            source.equals(SURFACE_SOURCE_DEEPSLATE_TOP) ||
                            recipe == BURNT_RECIPE && (
                            source.equals(SURFACE_SOURCE_BASALT_TOP) ||
                                    source.equals(SURFACE_SOURCE_GRAY_TERRACOTTA) ||
                                    source.equals(SURFACE_SOURCE_BROWN_TERRACOTTA)
                    ) || recipe == WASTE_RECIPE && (
                            source.equals(SURFACE_SOURCE_TERRACOTTA) ||
                                    source.equals(SURFACE_SOURCE_GRAY_TERRACOTTA) ||
                                    source.equals(SURFACE_SOURCE_BROWN_TERRACOTTA) ||
                                    source.equals(SURFACE_SOURCE_ORANGE_TERRACOTTA) ||
                                    source.equals(SURFACE_SOURCE_RED_SAND)
            ))) {
                return top;
            }
            return null;
        }

        /**
         * Record accessor, kept explicit next to the nullable component.
         */
        public @Nullable TextureAtlasSprite top() {
            return top;
        }

        public @Nullable TextureAtlasSprite side() {
            return side;
        }
    }
}
