/*
 * Registers one lazily generated 32x32 sprite per ordered four-corner tuple of a material family,
 * and builds each tile by copying, pixel by pixel, from one of the four corner materials' images.
 * run() first checks that every material texture exists and is not animated. It then builds one
 * shared FamilyImages and adds one TileLoader per tuple. Each TileLoader validates the family
 * once, borrows and releases the corner images, and shares a rejection flag, so one failed tile
 * makes its siblings return null. Corner tiles pick the highest-scoring material and then its
 * strongest corner, reading sources shifted by half a tile. Whole-face tiles instead make a
 * threshold-weighted pick, optionally from a precomputed WholeKernel.
 */
package de.quavero.dtc.biomes.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.dtc.biomes.client.DtcBiomesClientConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.atlas.SpriteResourceLoader;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceType;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceMetadata;
import net.minecraft.util.FastColor;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Generates one 32x32 corner-transition tile for every ordered four-corner tuple of a
 * ground-material family of N = 2..9 materials, N^4 tiles in total, named
 * {@code output/corner_<code>}.
 *
 * <p>Each pixel takes the material chosen from cubic-smoothed bilinear corner weights,
 * scaled by deterministic per-material noise of strength {@code 0.85}. Every input must
 * be a static, fully opaque RGBA 32x32 image; families with a missing or animated
 * material are skipped.</p>
 */
public record DtcGroundTransitionSource(
    List<ResourceLocation> materials,
    ResourceLocation output,
    boolean wholeFace
) implements SpriteSource {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int MIN_MATERIALS = 2;
    private static final int MAX_MATERIALS = 9;
    /**
     * Each noise term lies in [-1, 1] and the three term weights below sum to 1.0, so the
     * variation is in [-1, 1] and materialFactor returns a value in [0.15, 1.85]; scores therefore
     * stay positive wherever a corner weight is positive.
     */
    private static final float MATERIAL_VARIATION = 0.85F;
    private static final float COARSE_WEIGHT = 0.400F;
    private static final float DETAIL_WEIGHT = 0.100F;
    private static final float GRAIN_WEIGHT = 0.500F;

    /**
     * Must stay a power of two: pixel wrapping masks with IMAGE_SIZE - 1, and several methods
     * hard-code 31 as the last coordinate.
     */
    static final int IMAGE_SIZE = 32;
    public static final ResourceLocation TYPE_ID =
        ResourceLocation.fromNamespaceAndPath("b7_biomes", "ground_transitions");

    /**
     * listOf(2, 9) rejects wrong sizes while decoding, and validate then rejects duplicate IDs,
     * before the record constructor repeats both checks.
     */
    private static final Codec<List<ResourceLocation>> MATERIALS_CODEC =
        ResourceLocation.CODEC.listOf(MIN_MATERIALS, MAX_MATERIALS)
            .validate(DtcGroundTransitionSource::validateMaterials);
    /**
     * "whole_face" may be absent from the JSON, in which case corner tiles are produced.
     */
    public static final MapCodec<DtcGroundTransitionSource> MAP_CODEC = RecordCodecBuilder.mapCodec(instance ->
        instance.group(
            MATERIALS_CODEC.fieldOf("materials").forGetter(DtcGroundTransitionSource::materials),
            ResourceLocation.CODEC.fieldOf("output").forGetter(DtcGroundTransitionSource::output),
            Codec.BOOL.optionalFieldOf("whole_face", false)
                .forGetter(DtcGroundTransitionSource::wholeFace)
        ).apply(
            instance,
            DtcGroundTransitionSource::new
        )
    );

    /**
     * Mutable and null at first; type() hands out whatever value this field holds when it is
     * called.
     */
    public static SpriteSourceType TYPE = null;

    /**
     * Shorthand for a corner-tile family, that is, wholeFace false.
     */
    public DtcGroundTransitionSource(List<ResourceLocation> materials, ResourceLocation output) {
        this(materials, output, false);
    }

    public DtcGroundTransitionSource {
        // The copy makes the list immutable and fixes the palette order, which gives each material
        // its index. List.copyOf also rejects null elements with a NullPointerException.
        materials = List.copyOf(Objects.requireNonNull(materials, "materials"));
        output = Objects.requireNonNull(output, "output");
        if (materials.size() < MIN_MATERIALS || materials.size() > MAX_MATERIALS) {
            throw new IllegalArgumentException("DTC ground-transition materials must contain 2..9 entries");
        }
        // Set size differs from list size exactly when some ID occurs twice, for example [a, b, a]
        // gives a set of 2 against a list of 3.
        if (new HashSet<>(materials).size() != materials.size()) {
            throw new IllegalArgumentException("DTC ground-transition material IDs must be unique");
        }
    }

    @Override
    public void run(ResourceManager resourceManager, SpriteSource.Output sprites) {
        // A whole-face family adds no sprites at all when this config check is false.
        if (wholeFace && !DtcBiomesClientConfig.stitchGroundFamily(true)) return;
        var resolved = new ArrayList<ResourceLocation>(materials.size());
        var resources = new ArrayList<Resource>(materials.size());
        // Every material is resolved before any sprite is added, so a missing or animated texture
        // leaves the whole family out rather than adding part of it.
        for (ResourceLocation material : materials) {
            ResourceLocation texture = DtcGroundMaterialImages.textureFile(material);
            var resource = resourceManager.getResource(texture);
            if (resource.isEmpty()) {
                LOGGER.warn("Skipping DTC corner-transition family {}: missing material {}", output, texture);
                return;
            }
            if (hasAnimationMetadata(resource.get(), texture)) {
                LOGGER.warn(
                    "Skipping DTC corner-transition family {}: animated material {} is unsupported",
                    output,
                    texture
                );
                return;
            }
            resolved.add(material);
            resources.add(resource.get());
        }
        int size = materials.size();
        // This is the number of borrows per material, not the tile count. Each tile releases its
        // four corner indices once, and a given material fills a given corner in N^3 tuples, so it
        // is borrowed 4*N^3 times; for N = 3 that is 108.
        int tiles = Math.multiplyExact(4, Math.multiplyExact(size, size * size));
        var family = new FamilyImages(resolved, resources, tiles, wholeFace);
        // Shared by every TileLoader of this family; once any tile fails, later tiles skip
        // generation.
        var familyRejected = new AtomicBoolean();

        // The nesting order matches cornerCode's digit order, so codes are added in ascending
        // order from 0 to N^4 - 1.
        for (int northwest = 0; northwest < size; northwest++) {
            for (int northeast = 0; northeast < size; northeast++) {
                for (int southwest = 0; southwest < size; southwest++) {
                    for (int southeast = 0; southeast < size; southeast++) {
                        int code = cornerCode(size, northwest, northeast, southwest, southeast);
                        ResourceLocation id = spriteId(output, code);
                        sprites.add(id, new TileLoader(
                            id,
                            northwest,
                            northeast,
                            southwest,
                            southeast,
                            wholeFace,
                            family,
                            familyRejected
                        ));
                    }
                }
            }
        }
    }

    /** Adjacent tile IDs differ by one in the southeast ordinal, making 0..N^4-1 contiguous. */
    static int cornerCode(
        int materialCount,
        int northwest,
        int northeast,
        int southwest,
        int southeast
    ) {
        // Besides computing codes, several methods call this only to validate a tuple and ignore
        // the result.
        if (materialCount < MIN_MATERIALS
            || materialCount > MAX_MATERIALS
            || northwest < 0
            || northwest >= materialCount
            || northeast < 0
            || northeast >= materialCount
            || southwest < 0
            || southwest >= materialCount
            || southeast < 0
            || southeast >= materialCount) {
            throw new IllegalArgumentException("Invalid four-corner material tuple");
        }
        // Reads the tuple as a base-N number with northwest as the most significant digit; for N =
        // 3 and (1, 2, 0, 1) the code is 27 + 18 + 0 + 1 = 46.
        return ((((northwest * materialCount + northeast) * materialCount + southwest)
            * materialCount)
            + southeast);
    }

    static ResourceLocation spriteId(ResourceLocation output, int cornerCode) {
        if (cornerCode < 0) {
            throw new IllegalArgumentException("Negative corner code: " + cornerCode);
        }
        // The suffix is appended to the output path, so code 46 for output ns:foo gives
        // ns:foo/corner_46.
        return output.withSuffix("/corner_" + cornerCode);
    }

    /** N^4 tiles for materialCount 2..9. */
    static int tileCount(int materialCount) {
        if (materialCount < MIN_MATERIALS || materialCount > MAX_MATERIALS) {
            throw new IllegalArgumentException("Material count outside 2..9: " + materialCount);
        }
        // Computed as (N^2)^2, for example 81 * 81 = 6561 tiles for N = 9.
        int twoCorner = Math.multiplyExact(materialCount, materialCount);
        return Math.multiplyExact(twoCorner, twoCorner);
    }

    /** Whether the corner owning the pixel is an eastern one. */
    static boolean selectEast(
        int materialCount,
        int northwest,
        int northeast,
        int southwest,
        int southeast,
        int x,
        int y
    ) {
        // Owner indices are 0 = northwest, 1 = northeast, 2 = southwest and 3 = southeast, so bit
        // 1 marks an eastern corner and bit 2 a southern one.
        return (selectOwner(
            materialCount,
            northwest,
            northeast,
            southwest,
            southeast,
            x,
            y
        ) & 1) != 0;
    }

    /** Whether the corner owning the pixel is a southern one. */
    static boolean selectSouth(
        int materialCount,
        int northwest,
        int northeast,
        int southwest,
        int southeast,
        int x,
        int y
    ) {
        return (selectOwner(
            materialCount,
            northwest,
            northeast,
            southwest,
            southeast,
            x,
            y
        ) & 2) != 0;
    }

    /** Material chosen for a pixel of a whole-face tile. */
    static int wholeMaterialAt(
        int materialCount,
        int northwest,
        int northeast,
        int southwest,
        int southeast,
        int x,
        int y
    ) {
        // Called only for its range checks; the returned code is unused.
        cornerCode(materialCount, northwest, northeast, southwest, southeast);
        validatePixel(x, y);
        return selectWholeMaterialUnchecked(northwest, northeast, southwest, southeast, x, y);
    }

    static NativeImage generate(
        List<NativeImage> materials,
        int northwest,
        int northeast,
        int southwest,
        int southeast
    ) {
        return generate(materials, northwest, northeast, southwest, southeast, false);
    }

    static NativeImage generateWhole(
        List<NativeImage> materials,
        int northwest,
        int northeast,
        int southwest,
        int southeast
    ) {
        return generate(materials, northwest, northeast, southwest, southeast, true);
    }

    private static NativeImage generate(
        List<NativeImage> inputs,
        int northwest,
        int northeast,
        int southwest,
        int southeast,
        boolean whole
    ) {
        // Copies the list so the palette cannot change during validation and generation; a null
        // list or null element fails here.
        List<NativeImage> materials = List.copyOf(inputs);
        cornerCode(
            materials.size(),
            northwest,
            northeast,
            southwest,
            southeast
        );
        // Validate the complete palette even when only four of its materials are used.
        for (int i = 0; i < materials.size(); i++) {
            validateInput(materials.get(i), "material " + i);
        }

        // Corner ordinals index into the palette, so two corners with the same ordinal receive the
        // same image.
        return generateValidated(
            materials.get(northwest),
            materials.get(northeast),
            materials.get(southwest),
            materials.get(southeast),
            northwest,
            northeast,
            southwest,
            southeast,
            whole
        );
    }

    private static NativeImage generateValidated(
        NativeImage northwestImage,
        NativeImage northeastImage,
        NativeImage southwestImage,
        NativeImage southeastImage,
        int northwest,
        int northeast,
        int southwest,
        int southeast,
        boolean whole
    ) {
        return generateValidated(
            northwestImage,
            northeastImage,
            southwestImage,
            southeastImage,
            northwest,
            northeast,
            southwest,
            southeast,
            whole,
            null
        );
    }

    private static NativeImage generateValidated(
        NativeImage northwestImage,
        NativeImage northeastImage,
        NativeImage southwestImage,
        NativeImage southeastImage,
        int northwest,
        int northeast,
        int southwest,
        int southeast,
        boolean whole,
        @Nullable WholeKernel wholeKernel
    ) {
        // The result belongs to this method until it is returned; the finally block closes it if
        // any step throws.
        NativeImage result = new NativeImage(
            NativeImage.Format.RGBA,
            IMAGE_SIZE,
            IMAGE_SIZE,
            false
        );
        boolean ownershipTransferred = false;
        try {
            // Corner tiles sample the sources shifted by half the image size, wrapping around.
            int offset = whole ? 0 : IMAGE_SIZE / 2;
            for (int y = 0; y < IMAGE_SIZE; y++) {
                // The mask wraps the shifted coordinate, for example y = 20 reads row (20 + 16) &
                // 31 = 4.
                int sampleY = (y + offset) & (IMAGE_SIZE - 1);
                for (int x = 0; x < IMAGE_SIZE; x++) {
                    int sampleX = (x + offset) & (IMAGE_SIZE - 1);
                    int corner;
                    if (whole) {
                        // With a kernel the pick reads precomputed tables through the flat pixel
                        // index y * 32 + x; without one it is computed on the spot.
                        int material = wholeKernel == null
                            ? selectWholeMaterialUnchecked(
                                northwest,
                                northeast,
                                southwest,
                                southeast,
                                x,
                                y
                            )
                            : wholeKernel.selectUnchecked(
                                northwest,
                                northeast,
                                southwest,
                                southeast,
                                y * IMAGE_SIZE + x
                            );
                        // The chosen material is mapped back to the first corner that holds it.
                        // Corners with equal ordinals share one image, so which of them is chosen
                        // does not change the pixel.
                        corner = material == northwest
                            ? 0
                            : material == northeast
                                ? 1
                                : material == southwest ? 2 : 3;
                    } else {
                        // Corner tiles get the owning corner directly, as an index from 0 to 3.
                        corner = selectOwnerUnchecked(
                            northwest,
                            northeast,
                            southwest,
                            southeast,
                            x,
                            y
                        );
                    }
                    NativeImage source = switch (corner) {
                        case 0 -> northwestImage;
                        case 1 -> northeastImage;
                        case 2 -> southwestImage;
                        case 3 -> southeastImage;
                        default -> throw new IllegalStateException("Invalid corner owner: " + corner);
                    };
                    result.setPixelRGBA(
                        x,
                        y,
                        FastColor.ABGR32.fromArgb32(
                            FastColor.ABGR32.fromArgb32(source.getPixelRGBA(sampleX, sampleY))
                        )
                    );
                }
            }
            // Set only after every pixel has been written, so the caller receives a complete
            // image.
            ownershipTransferred = true;
            return result;
        } finally {
            if (!ownershipTransferred) {
                result.close();
            }
        }
    }

    /**
     * tileCount is called only to reject counts outside 2 to 9 before the tables are allocated.
     */
    static WholeKernel wholeKernel(int materialCount) {
        tileCount(materialCount);
        return new WholeKernel(materialCount);
    }

    static int selectOwner(
        int materialCount,
        int northwest,
        int northeast,
        int southwest,
        int southeast,
        int x,
        int y
    ) {
        cornerCode(
            materialCount,
            northwest,
            northeast,
            southwest,
            southeast
        );
        validatePixel(x, y);
        return selectOwnerUnchecked(northwest, northeast, southwest, southeast, x, y);
    }

    private static int selectOwnerUnchecked(
        int northwest,
        int northeast,
        int southwest,
        int southeast,
        int x,
        int y
    ) {
        // Dividing by 31 maps the first and last pixel columns to exactly 0 and 1, so pixel (0, 0)
        // has northwest weight 1 and all other weights 0.
        float normX = (float) x / 31.0F;
        float normY = (float) y / 31.0F;
        float smoothX = smoothStep(normX);
        float smoothY = smoothStep(normY);
        // Smoothed bilinear weights of the four corners.
        float northwestWeight = (1.0F - smoothX) * (1.0F - smoothY);
        float northeastWeight = smoothX * (1.0F - smoothY);
        float southwestWeight = (1.0F - smoothX) * smoothY;
        float southeastWeight = smoothX * smoothY;

        // Each distinct material is scored once, with the sum of all the corner weights it
        // occupies; the duplicate checks below skip materials that were already scored.
        int owner = northwest;
        float bestScore = materialScore(
            northwest,
            northwest,
            northeast,
            southwest,
            southeast,
            northwestWeight,
            northeastWeight,
            southwestWeight,
            southeastWeight,
            x,
            y
        );

        if (northeast != northwest) {
            float score = materialScore(
                northeast,
                northwest,
                northeast,
                southwest,
                southeast,
                northwestWeight,
                northeastWeight,
                southwestWeight,
                southeastWeight,
                x,
                y
            );
            // On an exact tie the lower material ordinal wins, so the result does not depend on
            // which corner a material sits in.
            if (score > bestScore || score == bestScore && northeast < owner) {
                bestScore = score;
                owner = northeast;
            }
        }
        if (southwest != northwest && southwest != northeast) {
            float score = materialScore(
                southwest,
                northwest,
                northeast,
                southwest,
                southeast,
                northwestWeight,
                northeastWeight,
                southwestWeight,
                southeastWeight,
                x,
                y
            );
            if (score > bestScore || score == bestScore && southwest < owner) {
                bestScore = score;
                owner = southwest;
            }
        }
        if (southeast != northwest && southeast != northeast && southeast != southwest) {
            float score = materialScore(
                southeast,
                northwest,
                northeast,
                southwest,
                southeast,
                northwestWeight,
                northeastWeight,
                southwestWeight,
                southeastWeight,
                x,
                y
            );
            if (score > bestScore || score == bestScore && southeast < owner) {
                owner = southeast;
            }
        }

        // Return the corner holding the selected material with the strongest weight;
        // the earlier corner wins an exact tie.
        int owners = 0;
        // The second step turns the winning material into a corner: the corner holding it with the
        // largest weight.
        float strongestOwnerSide = northwest == owner ? northwestWeight : 0.0F;
        if (northeast == owner && northeastWeight > strongestOwnerSide) {
            owners = 1;
            strongestOwnerSide = northeastWeight;
        }
        if (southwest == owner && southwestWeight > strongestOwnerSide) {
            owners = 2;
            strongestOwnerSide = southwestWeight;
        }
        if (southeast == owner && southeastWeight > strongestOwnerSide) {
            owners = 3;
        }
        // Returns 0 when northwest holds the winner and no other corner holding it has a strictly
        // larger weight.
        return owners;
    }

    private static float materialScore(
        int material,
        int northwest,
        int northeast,
        int southwest,
        int southeast,
        float northwestWeight,
        float northeastWeight,
        float southwestWeight,
        float southeastWeight,
        int x,
        int y
    ) {
        // Sums the weights of every corner holding the material, then scales by its noise factor.
        // Example: northwest and southeast both holding material 2 at a pixel with weights 0.3 and
        // 0.2 give 0.5 * materialFactor(2, x, y).
        return ((northwest == material ? northwestWeight : 0.0F)
            + (northeast == material ? northeastWeight : 0.0F)
            + (southwest == material ? southwestWeight : 0.0F)
            + (southeast == material ? southeastWeight : 0.0F))
            * materialFactor(material, x, y);
    }

    private static int selectWholeMaterialUnchecked(
        int northwest,
        int northeast,
        int southwest,
        int southeast,
        int x,
        int y
    ) {
        // Sort the corner materials so duplicates are adjacent and each distinct
        // material is scored once, independent of the corner it sits in.
        int m0 = northwest;
        int m1 = northeast;
        int m2 = southwest;
        int m3 = southeast;
        // These five compare-and-swap steps sort the four ordinals ascending, so equal materials
        // become neighbours whatever corners they came from.
        if (m0 > m1) {
            int t = m0;
            m0 = m1;
            m1 = t;
        }
        if (m2 > m3) {
            int t = m2;
            m2 = m3;
            m3 = t;
        }
        if (m0 > m2) {
            int t = m0;
            m0 = m2;
            m2 = t;
        }
        if (m1 > m3) {
            int t = m1;
            m1 = m3;
            m3 = t;
        }
        if (m1 > m2) {
            int t = m1;
            m1 = m2;
            m2 = t;
        }

        // Same smoothed bilinear weights as in corner selection; a, b, c and d are the northwest,
        // northeast, southwest and southeast weights.
        float normX = x / 31.0F;
        float normY = y / 31.0F;
        float smoothX = smoothStep(normX);
        float smoothY = smoothStep(normY);
        float a = (1.0F - smoothX) * (1.0F - smoothY);
        float b = smoothX * (1.0F - smoothY);
        float c = (1.0F - smoothX) * smoothY;
        float d = smoothX * smoothY;

        // A material equal to its sorted predecessor scores 0, so each distinct material
        // contributes its score once.
        float s0 = materialScore(m0, northwest, northeast, southwest, southeast, a, b, c, d, x, y);
        float s1 = m1 == m0
            ? 0.0F
            : materialScore(m1, northwest, northeast, southwest, southeast, a, b, c, d, x, y);
        float s2 = m2 == m1
            ? 0.0F
            : materialScore(m2, northwest, northeast, southwest, southeast, a, b, c, d, x, y);
        float s3 = m3 == m2
            ? 0.0F
            : materialScore(m3, northwest, northeast, southwest, southeast, a, b, c, d, x, y);
        // The per-pixel threshold picks a material with probability proportional to its score.
        // Example: scores 0.6 and 0.4 with threshold fraction 0.7 give 0.7 against 0.6, which
        // fails, then 0.1 against 0.4, which returns m1.
        float total = s0 + s1 + s2 + s3;
        float threshold = wholeThreshold(x, y) * total;
        if (threshold < s0) return m0;
        threshold -= s0;
        if (threshold < s1) return m1;
        threshold -= s1;
        if (threshold < s2) return m2;
        // Reached only if rounding leaves the threshold at or above every partial sum; it returns
        // the last material with a positive score.
        return s3 > 0.0F ? m3 : s2 > 0.0F ? m2 : s1 > 0.0F ? m1 : m0;
    }

    private static float wholeThreshold(int x, int y) {
        // Hashed per-pixel threshold in (0, 1); coordinate 31 shares the value of
        // coordinate 0 so opposite tile edges match.
        x = x == 31 ? 0 : x;
        y = y == 31 ? 0 : y;
        int hash = x * 0x85EBCA6B ^ y * 0xC2B2AE35 ^ 0x6A09E667;
        hash = (hash ^ hash >>> 16) * 0x7FEB352D;
        hash = (hash ^ hash >>> 15) * 0x846CA68B;
        hash ^= hash >>> 16;
        // Takes 16 bits of the hash, 0 to 65535, and centres them, giving 0.5 / 65536 up to
        // 65535.5 / 65536, which is strictly inside (0, 1).
        return (((hash >>> 8) & 0xFFFF) + 0.5F) / 65536.0F;
    }

    /**
     * The coarse and detail terms need no edge remapping because periodicMaterialNoise already
     * wraps at coordinate 31.
     */
    private static float materialFactor(int material, int x, int y) {
        // Coordinate 31 uses the grain hash of coordinate 0 so opposite tile edges match.
        float coarse = periodicMaterialNoise(material, x, y, 2, 0x51ED270B);
        float detail = periodicMaterialNoise(material, x, y, 4, 0x2C1B3C6D);
        float grain = x == IMAGE_SIZE - 1 ? 0.0F : x;
        float jitter = y == IMAGE_SIZE - 1 ? 0.0F : y;
        // The same material and coordinates always give the same factor, so repeated generation is
        // deterministic.
        float fine = hashNoise(material, (int) grain, (int) jitter, 0x297A2D39);
        float variation = COARSE_WEIGHT * coarse
            + DETAIL_WEIGHT * detail
            + GRAIN_WEIGHT * fine;
        return 1.0F + MATERIAL_VARIATION * variation;
    }

    /**
     * Smoothly interpolates hashed values on a cellsPerAxis by cellsPerAxis lattice that wraps, so
     * the noise tiles across opposite edges.
     */
    private static float periodicMaterialNoise(
        int material,
        int x,
        int y,
        int cellsPerAxis,
        int salt
    ) {
        // At coordinate 31 the scaled value equals cellsPerAxis exactly, for example 2.0 with two
        // cells.
        float scaledX = x / (float) (IMAGE_SIZE - 1) * cellsPerAxis;
        float scaledY = y / (float) (IMAGE_SIZE - 1) * cellsPerAxis;
        int x0 = (int) scaledX;
        int y0 = (int) scaledY;
        float tx = smoothStep(scaledX - x0);
        float ty = smoothStep(scaledY - y0);
        // The mask wraps lattice indices and is correct only for power-of-two cell counts: with 2
        // cells, x0 = 2 at the last pixel becomes 2 & 1 = 0, matching coordinate 0.
        int mask = cellsPerAxis - 1;
        float a = hashNoise(material, x0 & mask, y0 & mask, salt);
        float b = hashNoise(material, (x0 + 1) & mask, y0 & mask, salt);
        float c = hashNoise(material, x0 & mask, (y0 + 1) & mask, salt);
        float d = hashNoise(material, (x0 + 1) & mask, (y0 + 1) & mask, salt);
        return lerp(ty, lerp(tx, a, b), lerp(tx, c, d));
    }

    private static float hashNoise(int material, int x, int y, int salt) {
        int value = material * 0x9E3779B9 ^ x * 0x85EBCA6B ^ y * 0xC2B2AE35 ^ salt;
        value = (value ^ value >>> 16) * 0x7FEB352D;
        value = (value ^ value >>> 15) * 0x846CA68B;
        value ^= value >>> 16;
        // Maps 16 hash bits onto [-1, 1]: 0 gives -1.0 and 65535 gives exactly 1.0.
        return ((value >>> 8) & 0xffff) / 32767.5F - 1.0F;
    }

    /**
     * Clamps outside [0, 1] and applies 3v^2 - 2v^3 inside it, so the slope is zero at both ends.
     */
    private static float smoothStep(float value) {
        if (value <= 0.0F) return 0.0F;
        if (value >= 1.0F) return 1.0F;
        return value * value * (3.0F - 2.0F * value);
    }

    private static float lerp(float amount, float start, float end) {
        return start + amount * (end - start);
    }

    /**
     * Rejects coordinates outside 0 to 31 on either axis.
     */
    private static void validatePixel(int x, int y) {
        if (x < 0 || x >= IMAGE_SIZE || y < 0 || y >= IMAGE_SIZE) {
            throw new IllegalArgumentException("Pixel outside 32x32 image: " + x + "," + y);
        }
    }

    /**
     * Every palette entry must pass, including materials that the requested tile does not use.
     */
    private static void validateInput(NativeImage image, String name) {
        if (image.format() != NativeImage.Format.RGBA
            || image.getWidth() != IMAGE_SIZE
            || image.getHeight() != IMAGE_SIZE) {
            throw new IllegalArgumentException(
                "DTC corner-transition " + name + " must be an RGBA 32x32 image"
            );
        }
        for (int y = 0; y < IMAGE_SIZE; y++) {
            for (int x = 0; x < IMAGE_SIZE; x++) {
                // Alpha sits in the top byte before and after the channel conversion, so any pixel
                // with alpha below 255 rejects the image.
                if (FastColor.ARGB32.alpha(FastColor.ABGR32.fromArgb32(image.getPixelRGBA(x, y))) != 255) {
                    throw new IllegalArgumentException(
                        "DTC corner-transition " + name + " must be fully opaque"
                    );
                }
            }
        }
    }

    /**
     * The codec's uniqueness check; on success it returns an immutable copy of the list.
     */
    private static DataResult<List<ResourceLocation>> validateMaterials(
        List<ResourceLocation> materials
    ) {
        return new HashSet<>(materials).size() == materials.size()
            ? DataResult.success(List.copyOf(materials))
            : DataResult.error(() -> "DTC ground-transition material IDs must be unique");
    }

    /**
     * A metadata read failure is treated like an animation, so run() skips the family instead of
     * continuing.
     */
    private static boolean hasAnimationMetadata(Resource resource, ResourceLocation texture) {
        try {
            return resource.metadata()
                .getSection(AnimationMetadataSection.SERIALIZER)
                .isPresent();
        } catch (Exception exception) {
            LOGGER.warn("Unable to read sprite metadata for {}", texture, exception);
            return true;
        }
    }

    /**
     * Holds one shared image per palette entry for the whole family, plus the optional whole-face
     * kernel, and is used by every TileLoader of the family.
     */
    private static final class FamilyImages {
        private final DtcGroundMaterialImages.Shared[] images;
        private final @Nullable WholeKernel wholeKernel;
        /**
         * 0 means not yet validated, 1 means validated and 2 means rejected; state 2 is permanent,
         * so later tiles fail at once without loading again.
         */
        private int validationState;

        private FamilyImages(
            List<ResourceLocation> materials,
            List<Resource> resources,
            int borrowsPerMaterial,
            boolean whole
        ) {
            this.wholeKernel = whole ? wholeKernel(materials.size()) : null;
            this.images = new DtcGroundMaterialImages.Shared[materials.size()];
            for (int i = 0; i < this.images.length; i++) {
                this.images[i] = new DtcGroundMaterialImages.Shared(
                    materials.get(i),
                    resources.get(i),
                    borrowsPerMaterial
                );
            }
        }

        /**
         * Synchronized so that concurrent tile loaders run the full-palette check only once.
         */
        private synchronized void ensureValid() throws IOException {
            if (validationState == 1) {
                return;
            }
            if (validationState == 2) {
                throw new IOException("Corner-transition family was rejected");
            }
            try {
                for (int i = 0; i < images.length; i++) {
                    // Loading or validation may throw; either way the family is marked rejected
                    // and the exception is passed on.
                    validateInput(images[i].get(), "material " + i);
                }
                validationState = 1;
            } catch (RuntimeException | IOException exception) {
                validationState = 2;
                throw exception;
            }
        }

        private NativeImage get(int index) throws IOException {
            return images[index].get();
        }

        /**
         * Releases each index once per occurrence, so a tile whose four corners share one material
         * releases it four times, matching the 4*N^3 count given to that material.
         */
        private void release(int... indices) {
            for (int index : indices) {
                images[index].release();
            }
        }
    }

    /**
     * One sprite supplier per tuple; it generates its tile on demand and must either be applied or
     * discarded so that its borrows are returned.
     */
    private static final class TileLoader implements SpriteSource.SpriteSupplier {
        private final ResourceLocation spriteId;
        private final int northwest;
        private final int northeast;
        private final int southwest;
        private final int southeast;
        private final boolean wholeFace;
        private final FamilyImages images;
        private final AtomicBoolean familyRejected;
        /**
         * Guards apply and discard together, so only the first of the two calls does anything.
         */
        private final AtomicBoolean consumed = new AtomicBoolean();

        private TileLoader(
            ResourceLocation spriteId,
            int northwest,
            int northeast,
            int southwest,
            int southeast,
            boolean wholeFace,
            FamilyImages images,
            AtomicBoolean familyRejected
        ) {
            this.spriteId = spriteId;
            this.northwest = northwest;
            this.northeast = northeast;
            this.southwest = southwest;
            this.southeast = southeast;
            this.wholeFace = wholeFace;
            this.images = images;
            this.familyRejected = familyRejected;
        }

        /**
         * Returns null when already consumed, when the family is or becomes rejected, or when
         * generation fails; in every other case it returns new sprite contents that own the image.
         */
        @Override
        public @Nullable SpriteContents apply(SpriteResourceLoader loader) {
            // Each supplier produces its tile at most once and releases its borrowed
            // material images exactly once.
            if (!consumed.compareAndSet(false, true)) {
                // A repeated call returns here, before the try block, so the borrowed images are
                // not released a second time.
                return null;
            }
            try {
                // A sibling's earlier failure means this tile is skipped, but the finally block
                // still releases its borrows.
                if (familyRejected.get()) {
                    return null;
                }
                // Must run before any image is read, so that a rejected family never reaches
                // generation.
                images.ensureValid();
                NativeImage image = generateValidated(
                    images.get(northwest),
                    images.get(northeast),
                    images.get(southwest),
                    images.get(southeast),
                    northwest,
                    northeast,
                    southwest,
                    southeast,
                    wholeFace,
                    images.wholeKernel
                );
                // Another tile may have rejected the family while this one was being generated;
                // the finished image is then closed and dropped.
                if (familyRejected.get()) {
                    image.close();
                    return null;
                }
                boolean ownershipTransferred = false;
                try {
                    // If the SpriteContents constructor throws, the finally block closes the
                    // image, which the contents do not own yet.
                    SpriteContents contents = new SpriteContents(
                        spriteId,
                        new FrameSize(IMAGE_SIZE, IMAGE_SIZE),
                        image,
                        ResourceMetadata.EMPTY
                    );
                    ownershipTransferred = true;
                    return contents;
                } finally {
                    if (!ownershipTransferred) {
                        image.close();
                    }
                }
            } catch (RuntimeException | IOException exception) {
                // Only the tile that first sets the flag logs, so a failing family produces one
                // warning.
                if (familyRejected.compareAndSet(false, true)) {
                    LOGGER.warn(
                        "Rejecting DTC corner-transition family containing {}",
                        spriteId,
                        exception
                    );
                }
                return null;
            } finally {
                // Runs on every path past the consumed check, so each applied supplier releases
                // its four corners once.
                images.release(northwest, northeast, southwest, southeast);
            }
        }

        @Override
        public void discard() {
            // A supplier that was never applied still returns its borrows here; after apply,
            // discard does nothing.
            if (consumed.compareAndSet(false, true)) {
                images.release(northwest, northeast, southwest, southeast);
            }
        }
    }

    /** Precomputed per-pixel corner weights, thresholds and material factors for whole-face tiles. */
    static final class WholeKernel {
        /**
         * Bounds the palette size: factors has one row per material, and every entry point checks
         * ordinals against this count.
         */
        private final int materialCount;
        private final float[] northwestWeights;
        private final float[] northeastWeights;
        private final float[] southwestWeights;
        private final float[] southeastWeights;
        private final float[] thresholds;
        /**
         * Indexed as [material][y * 32 + x].
         */
        private final float[][] factors;

        /**
         * Computes once per family what selectWholeMaterialUnchecked would recompute for every
         * pixel of every tile: the four corner weights, the threshold and every material's factor.
         */
        private WholeKernel(int materialCount) {
            this.materialCount = materialCount;
            int pixels = IMAGE_SIZE * IMAGE_SIZE;
            this.northwestWeights = new float[pixels];
            this.northeastWeights = new float[pixels];
            this.southwestWeights = new float[pixels];
            this.southeastWeights = new float[pixels];
            this.thresholds = new float[pixels];
            this.factors = new float[materialCount][pixels];
            for (int y = 0; y < IMAGE_SIZE; y++) {
                for (int x = 0; x < IMAGE_SIZE; x++) {
                    int pixel = y * IMAGE_SIZE + x;
                    float smoothX = smoothStep(x / (float) (IMAGE_SIZE - 1));
                    float smoothY = smoothStep(y / (float) (IMAGE_SIZE - 1));
                    northwestWeights[pixel] = (1.0F - smoothX) * (1.0F - smoothY);
                    northeastWeights[pixel] = smoothX * (1.0F - smoothY);
                    southwestWeights[pixel] = (1.0F - smoothX) * smoothY;
                    southeastWeights[pixel] = smoothX * smoothY;
                    thresholds[pixel] = wholeThreshold(x, y);
                    for (int material = 0; material < materialCount; material++) {
                        factors[material][pixel] = materialFactor(material, x, y);
                    }
                }
            }
        }

        /**
         * Checked form of the kernel lookup; it validates the tuple and pixel, then returns the
         * chosen material ordinal.
         */
        int materialAt(
            int northwest,
            int northeast,
            int southwest,
            int southeast,
            int x,
            int y
        ) {
            DtcGroundTransitionSource.cornerCode(
                materialCount,
                northwest,
                northeast,
                southwest,
                southeast
            );
            DtcGroundTransitionSource.validatePixel(x, y);
            return selectUnchecked(northwest, northeast, southwest, southeast, y * IMAGE_SIZE + x);
        }

        NativeImage generate(
            List<NativeImage> inputs,
            int northwest,
            int northeast,
            int southwest,
            int southeast
        ) {
            List<NativeImage> materials = List.copyOf(inputs);
            // The palette must have exactly the size the kernel was built for, or factor rows
            // would be missing or unused.
            if (materials.size() != materialCount) {
                throw new IllegalArgumentException("Whole-kernel palette size mismatch");
            }
            DtcGroundTransitionSource.cornerCode(
                materialCount,
                northwest,
                northeast,
                southwest,
                southeast
            );
            for (int i = 0; i < materials.size(); i++) {
                DtcGroundTransitionSource.validateInput(materials.get(i), "material " + i);
            }
            return DtcGroundTransitionSource.generateValidated(
                materials.get(northwest),
                materials.get(northeast),
                materials.get(southwest),
                materials.get(southeast),
                northwest,
                northeast,
                southwest,
                southeast,
                true,
                this
            );
        }

        /**
         * Follows the same sort, score and threshold steps as selectWholeMaterialUnchecked, but
         * reads weights, thresholds and factors from the tables.
         */
        private int selectUnchecked(
            int northwest,
            int northeast,
            int southwest,
            int southeast,
            int pixel
        ) {
            int m0 = northwest;
            int m1 = northeast;
            int m2 = southwest;
            int m3 = southeast;
            if (m0 > m1) {
                int t = m0;
                m0 = m1;
                m1 = t;
            }
            if (m2 > m3) {
                int t = m2;
                m2 = m3;
                m3 = t;
            }
            if (m0 > m2) {
                int t = m0;
                m0 = m2;
                m2 = t;
            }
            if (m1 > m3) {
                int t = m1;
                m1 = m3;
                m3 = t;
            }
            if (m1 > m2) {
                int t = m1;
                m1 = m2;
                m2 = t;
            }

            // Duplicate materials again score 0, so each distinct material is counted once.
            float s0 = score(m0, northwest, northeast, southwest, southeast, pixel);
            float s1 = m1 == m0
                ? 0.0F
                : score(m1, northwest, northeast, southwest, southeast, pixel);
            float s2 = m2 == m1
                ? 0.0F
                : score(m2, northwest, northeast, southwest, southeast, pixel);
            float s3 = m3 == m2
                ? 0.0F
                : score(m3, northwest, northeast, southwest, southeast, pixel);
            // The threshold fraction comes from the precomputed table for this pixel instead of
            // being hashed again.
            float threshold = thresholds[pixel] * (s0 + s1 + s2 + s3);
            if (threshold < s0) return m0;
            threshold -= s0;
            if (threshold < s1) return m1;
            threshold -= s1;
            if (threshold < s2) return m2;
            return s3 > 0.0F ? m3 : s2 > 0.0F ? m2 : s1 > 0.0F ? m1 : m0;
        }

        private float score(
            int material,
            int northwest,
            int northeast,
            int southwest,
            int southeast,
            int pixel
        ) {
            // Same sum of occupied corner weights times the material's factor as materialScore,
            // read from the tables.
            return ((northwest == material ? northwestWeights[pixel] : 0.0F)
                + (northeast == material ? northeastWeights[pixel] : 0.0F)
                + (southwest == material ? southwestWeights[pixel] : 0.0F)
                + (southeast == material ? southeastWeights[pixel] : 0.0F))
                * factors[material][pixel];
        }
    }

    /**
     * Returns the current value of the static TYPE field.
     */
    @Override
    public SpriteSourceType type() {
        return TYPE;
    }
}
