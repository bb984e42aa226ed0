/*
 * Chooses the biome for each quart position of an Overworld-style world. The wrapped native
 * multi-noise source is sampled first: its ocean, river and beach results pass through unchanged,
 * and every other column gets one of two biomes for the macro zone that covers it. Zone membership
 * comes from a layout snapshot, built from the world seed in bindSeed or installed later through
 * bindInitializationSnapshot; the seed and snapshot are held together in one volatile reference,
 * and sampling before any seed is bound throws. Inside a zone's trader-anchor clearance the open
 * biome is always used. Elsewhere a seed-salted value noise over 512-block cells chooses between
 * the open and alternate biomes.
 */
package de.quavero.settlements.runtime.worldgen.biome.source;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.runtime.registry.RuntimeWorldgenRegistries;
import de.quavero.settlements.runtime.worldgen.anchor.TraderAnchorPlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import de.quavero.settlements.runtime.worldgen.zone.MacroZoneSampler;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshot;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshotFactory;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;

/**
 * Biome source that keeps native Overworld ocean, river and beach biomes and
 * fills the remaining land with DTC macro-zone biomes once a seed is bound.
 */
public final class DtcMacroBiomeSource extends BiomeSource {
    public static final String BIOME_SOURCE_ID = "b7_settlements:macro_zones";
    /**
     * Side length of the square grid cells used by variantNoise; noise values sit at cell corners,
     * so the open/alternate pattern changes gradually across about this distance.
     */
    public static final int VARIANT_CELL_SIZE_BLOCKS = 512;
    /**
     * Default the codec uses when layout_version is absent, and the lower bound of its accepted
     * range 1..3.
     */
    static final int MISSING_LAYOUT_VERSION = 1;

    /**
     * 2^-53; multiplying a 53-bit integer by it gives a double in [0, 1) exactly.
     */
    private static final double HASH_TO_UNIT = 0x1.0p-53;
    /**
     * Multipliers that spread the cell X and Z coordinates across the 64-bit input of mix64 before
     * hashing.
     */
    private static final long X_GAMMA = 0x9E3779B97F4A7C15L;
    private static final long Z_GAMMA = 0xD1B54A32D192ED03L;

    /**
     * layout_version defaults to 1 when missing and must be in 1..3; city_clearance_blocks
     * defaults to 1024 and accepts only that value. The constructor repeats these checks and also
     * asks the factory whether the layout version is supported, so passing the codec ranges does
     * not by itself guarantee construction succeeds.
     */
    public static final MapCodec<DtcMacroBiomeSource> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BiomeSource.CODEC.fieldOf("native_overworld").forGetter(source -> source.nativeOverworld),
            Biome.CODEC.fieldOf("start_forest_open").forGetter(source -> source.startForestOpen),
            Biome.CODEC.fieldOf("start_forest_pine").forGetter(source -> source.startForestPine),
            Biome.CODEC.fieldOf("burnt_forest_open").forGetter(source -> source.burntForestOpen),
            Biome.CODEC.fieldOf("burnt_forest_charred").forGetter(source -> source.burntForestCharred),
            Biome.CODEC.fieldOf("desert_open").forGetter(source -> source.desertOpen),
            Biome.CODEC.fieldOf("desert_sandstone").forGetter(source -> source.desertSandstone),
            Biome.CODEC.fieldOf("snow_open").forGetter(source -> source.snowOpen),
            Biome.CODEC.fieldOf("snow_pine").forGetter(source -> source.snowPine),
            Biome.CODEC.fieldOf("radioactive_open").forGetter(source -> source.radioactiveOpen),
            Biome.CODEC.fieldOf("radioactive_dead").forGetter(source -> source.radioactiveDead),
            Codec.STRING.fieldOf("progression_hash").forGetter(source -> source.progressionHash),
            Codec.intRange(MISSING_LAYOUT_VERSION, 3)
                 .optionalFieldOf("layout_version", MISSING_LAYOUT_VERSION)
                 .forGetter(source -> source.layoutVersion),
            Codec.intRange(1024, 1024)
                 .optionalFieldOf("city_clearance_blocks", 1024)
                 .forGetter(source -> source.cityClearanceBlocks))
            .apply(instance, DtcMacroBiomeSource::new));

    private final Holder<Biome> startForestOpen;
    private final Holder<Biome> startForestPine;
    private final Holder<Biome> burntForestOpen;
    private final Holder<Biome> burntForestCharred;
    private final Holder<Biome> desertOpen;
    private final Holder<Biome> desertSandstone;
    private final Holder<Biome> snowOpen;
    private final Holder<Biome> snowPine;
    private final Holder<Biome> radioactiveOpen;
    private final Holder<Biome> radioactiveDead;
    private final BiomeSource nativeOverworld;
    private final String progressionHash;
    private final int layoutVersion;
    private final int cityClearanceBlocks;
    /**
     * Null until bindSeed runs. It is read without a lock by sampling and the accessors, and
     * written only inside synchronized code, so readers see either nothing or a complete
     * seed/snapshot pair.
     */
    private volatile BoundLayout boundLayout;
    /**
     * Set after bindInitializationSnapshot commits a snapshot; from then on the layout can be
     * reinstalled only with an equal snapshot.
     */
    private volatile boolean initializationSnapshotBound;

    public DtcMacroBiomeSource(BiomeSource nativeOverworld,
                               Holder<Biome> startForestOpen, Holder<Biome> startForestPine,
                               Holder<Biome> burntForestOpen, Holder<Biome> burntForestCharred,
                               Holder<Biome> desertOpen, Holder<Biome> desertSandstone,
                               Holder<Biome> snowOpen, Holder<Biome> snowPine,
                               Holder<Biome> radioactiveOpen, Holder<Biome> radioactiveDead,
                               String progressionHash, int layoutVersion, int cityClearanceBlocks) {
        this.nativeOverworld = Objects.requireNonNull(nativeOverworld, "native Overworld biome source");
        // Only the stable vanilla Overworld multi-noise preset is accepted; any other source,
        // including a multi-noise source with different parameters, is rejected.
        if (!(this.nativeOverworld instanceof MultiNoiseBiomeSource multiNoise)
                || !multiNoise.stable(MultiNoiseBiomeSourceParameterLists.OVERWORLD)) {
            throw new IllegalArgumentException(
                    "native biome source must be the stable minecraft:overworld preset");
        }
        this.startForestOpen = requireHolder(startForestOpen, "start forest open biome");
        this.startForestPine = requireHolder(startForestPine, "start forest pine biome");
        this.burntForestOpen = requireHolder(burntForestOpen, "burnt forest open biome");
        this.burntForestCharred = requireHolder(burntForestCharred, "burnt forest charred biome");
        this.desertOpen = requireHolder(desertOpen, "desert open biome");
        this.desertSandstone = requireHolder(desertSandstone, "desert sandstone biome");
        this.snowOpen = requireHolder(snowOpen, "snow open biome");
        this.snowPine = requireHolder(snowPine, "snow pine biome");
        this.radioactiveOpen = requireHolder(radioactiveOpen, "radioactive open biome");
        this.radioactiveDead = requireHolder(radioactiveDead, "radioactive dead biome");
        // Trims and lowercases the hash, then rejects anything but 64 hex digits, so two hashes
        // that differ only in case or surrounding spaces are stored identically.
        this.progressionHash = canonicalHash(progressionHash);
        // Version support is decided by the factory and may be narrower than the codec's 1..3
        // range.
        if (!ZoneLayoutSnapshotFactory.isSupportedLayoutVersion(layoutVersion)) {
            throw new IllegalArgumentException("unsupported DTC layout version " + layoutVersion);
        }
        if (cityClearanceBlocks != 1024) {
            throw new IllegalArgumentException("DTC city biome clearance contract mismatch");
        }
        this.layoutVersion = layoutVersion;
        this.cityClearanceBlocks = cityClearanceBlocks;
    }

    /** Idempotent; the first seed becomes authoritative for this runtime source instance. */
    public void bindSeed(long worldSeed) {
        // Fast path without the lock: once bound, a repeat call with the same seed does nothing
        // and a different seed throws.
        BoundLayout current = boundLayout;
        if (current != null) {
            requireSameSeed(current, worldSeed);
            return;
        }
        // Re-checks under the lock, so two threads racing on the first bind build only one
        // snapshot, and the thread that loses validates its seed against the winner's.
        synchronized (this) {
            current = boundLayout;
            if (current != null) {
                requireSameSeed(current, worldSeed);
                return;
            }
            // Layout version 3 uses the shared ring layout.
            ZoneLayoutSnapshot snapshot = layoutVersion == 3
                    ? ZoneLayoutSnapshotFactory.createSharedRing(worldSeed, progressionHash)
                    : ZoneLayoutSnapshotFactory.create(
                        worldSeed,
                        progressionHash,
                        layoutVersion,
                        new TraderAnchorPlanner(worldSeed));
            // Publishing the record through the volatile field makes the seed and snapshot visible
            // together to unsynchronized readers such as getNoiseBiome. Versions other than 3 use
            // a TraderAnchorPlanner seeded with the same world seed.
            boundLayout = new BoundLayout(worldSeed, snapshot);
        }
    }

    public Optional<ZoneLayoutSnapshot> boundSnapshot() {
        BoundLayout current = boundLayout;
        return current == null ? Optional.empty() : Optional.of(current.snapshot());
    }
    public OptionalLong boundSeed() {
        BoundLayout current = boundLayout;
        return current == null ? OptionalLong.empty() : OptionalLong.of(current.worldSeed());
    }
    public String progressionHash() { return progressionHash; }
    public int layoutVersion() { return layoutVersion; }
    public SemanticDescriptor semanticDescriptor(){
        // Lists the ten zone biome ids in a fixed order (open then alternate for each zone, in
        // zone order), the native source class name, and the native hydrology biome ids sorted so
        // that set iteration order does not matter. stableId throws if any holder lacks a registry
        // key.
        return new SemanticDescriptor(
                BIOME_SOURCE_ID,
                List.of(
                        stableId(startForestOpen),stableId(startForestPine),stableId(burntForestOpen),
                        stableId(burntForestCharred),stableId(desertOpen),stableId(desertSandstone),
                        stableId(snowOpen),stableId(snowPine),stableId(radioactiveOpen),
                        stableId(radioactiveDead)),
                nativeOverworld.getClass().getName(),
                nativeOverworld.possibleBiomes().stream()
                        .filter(DtcMacroBiomeSource::preservesNativeHydrology)
                        .map(DtcMacroBiomeSource::stableId)
                        .sorted()
                        .toList(),
                progressionHash,
                layoutVersion,
                cityClearanceBlocks);
    }

    /** Immutable first-apply snapshot; may install only the same seed and layout. */
    public synchronized void bindInitializationSnapshot(long worldSeed, ZoneLayoutSnapshot snapshot){
        Objects.requireNonNull(snapshot, "zone layout snapshot");
        BoundLayout current=boundLayout;
        // The seed-derived layout must already exist; the supplied snapshot then replaces it,
        // which bindSeed never does.
        if(current==null) throw new IllegalStateException("DTC macro biome source must be seed-bound first");
        requireSameSeed(current,worldSeed);
        // The snapshot must have this source's layout version and exactly the same normalized hash
        // string; a hash with different case or padding fails here.
        if(snapshot.layoutVersion()!=layoutVersion||!snapshot.progressionHash().equals(progressionHash))
            throw new IllegalArgumentException("DTC initialization layout contract mismatch");
        // Before the first commit, any snapshot that matches may replace the seed-derived one.
        // After that, only an equal snapshot is accepted, so repeating the same call is harmless.
        if(initializationSnapshotBound&&!current.snapshot().equals(snapshot))
            throw new IllegalStateException("DTC macro biome layout cannot move after initialization was committed");
        boundLayout=new BoundLayout(worldSeed,snapshot);
        initializationSnapshotBound=true;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        // Union of the native hydrology biomes and all ten zone biomes; distinct removes any
        // holder that appears twice, for example when two zone fields share one biome.
        return Stream.concat(nativeOverworld.possibleBiomes().stream()
                        .filter(DtcMacroBiomeSource::preservesNativeHydrology),
                        Stream.of(startForestOpen, startForestPine, burntForestOpen, burntForestCharred,
                                desertOpen, desertSandstone, snowOpen, snowPine, radioactiveOpen,
                                radioactiveDead))
                .distinct();
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return RuntimeWorldgenRegistries.MACRO_ZONE_BIOME_SOURCE.get();
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ,
                                       Climate.Sampler sampler) {
        // Reads the volatile field once, so the whole lookup uses one consistent seed and layout
        // even if a bind happens at the same time.
        BoundLayout current = boundLayout;
        if (current == null) {
            throw new IllegalStateException("DTC macro biome source was sampled before seed binding");
        }
        // Quart coordinates are block coordinates divided by four; zone sampling, clearance and
        // noise all work in block units.
        int x = QuartPos.toBlock(quartX);
        int z = QuartPos.toBlock(quartZ);
        // The native source is queried at full 3D resolution, so a hydrology biome at this quart Y
        // takes precedence over the zone choice.
        Holder<Biome> nativeBiome = nativeBiomeAt(quartX, quartY, quartZ, sampler);
        // Oceans, rivers and beaches keep the native biome.
        if (preservesNativeHydrology(nativeBiome)) return nativeBiome;
        // The zone depends only on x and z, so every height in a column maps to the same zone.
        MacroZone zone = MacroZoneSampler.sample(current.snapshot(), current.worldSeed(), x, z);
        // Inside the clearance the zone's open biome is forced and no noise is evaluated.
        if (insideTraderClearance(current.snapshot(), zone, x, z)) return openBiome(zone);
        double variant = variantNoise(current.worldSeed(), zone, x, z);
        // The noise lies in [-1, 1). Values from -0.10 upward pick the open biome and lower values
        // pick the alternate, so the open biome gets the larger part of the range.
        return variant >= -0.10 ? openBiome(zone) : alternateBiome(zone);
    }

    private boolean insideTraderClearance(ZoneLayoutSnapshot snapshot, MacroZone zone, int x, int z) {
        // Compares squared distances in long arithmetic, which avoids a square root and int
        // overflow; 1024 squared is 1,048,576. For an anchor at (0, 0) and block (600, 800), the
        // sum is 360,000 + 640,000 = 1,000,000, which is inside.
        long radius = (long) cityClearanceBlocks * cityClearanceBlocks;
        for (ZoneLayoutSnapshot.TraderAnchor anchor : snapshot.traderAnchors()) {
            // Only the first anchor whose zone matches is measured, because the loop returns on
            // it; later anchors of the same zone do not change the result.
            if (anchor.zone() != zone) continue;
            long dx = (long) x - anchor.x();
            long dz = (long) z - anchor.z();
            return dx * dx + dz * dz <= radius;
        }
        return false;
    }

    private Holder<Biome> openBiome(MacroZone zone) {
        // Exhaustive switch over MacroZone: a new zone constant will not compile until it is given
        // a biome here and in alternateBiome.
        return switch (zone) {
            case START_FOREST -> startForestOpen;
            case BURNT_FOREST -> burntForestOpen;
            case DESERT -> desertOpen;
            case SNOW -> snowOpen;
            case RADIOACTIVE -> radioactiveOpen;
        };
    }

    private Holder<Biome> alternateBiome(MacroZone zone) {
        return switch (zone) {
            case START_FOREST -> startForestPine;
            case BURNT_FOREST -> burntForestCharred;
            case DESERT -> desertSandstone;
            case SNOW -> snowPine;
            case RADIOACTIVE -> radioactiveDead;
        };
    }

    /** Whether the column at the given block position resolves to a DTC desert biome (sampled at quart Y 16). */
    public boolean isDtcDesertLandBiome(int blockX, int blockZ, Climate.Sampler sampler) {
        // Quart Y 16 is block Y 64. The call inherits getNoiseBiome's seed-binding requirement and
        // hydrology passthrough, so an ocean, river or beach column returns false.
        Holder<Biome> biome = getNoiseBiome(
            QuartPos.fromBlock(blockX), 16, QuartPos.fromBlock(blockZ), sampler);
        // Reference comparison works because getNoiseBiome returns these exact field holders for
        // desert zones.
        return biome == desertOpen || biome == desertSandstone;
    }

    public Holder<Biome> nativeBiomeAt(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return nativeOverworld.getNoiseBiome(quartX, quartY, quartZ, Objects.requireNonNull(sampler, "climate sampler"));
    }
    private static double variantNoise(long worldSeed, MacroZone zone, int blockX, int blockZ) {
        // Value noise: pseudo-random values at the four corners of the 512-block cell are blended
        // with smoothstep weights. floorDiv keeps negative coordinates in the correct cell, so
        // block -1 lies in cell -1 with fraction 511/512 rather than in cell 0.
        int cellX = Math.floorDiv(blockX, VARIANT_CELL_SIZE_BLOCKS);
        int cellZ = Math.floorDiv(blockZ, VARIANT_CELL_SIZE_BLOCKS);
        double fractionalX = (blockX - ((long) cellX * VARIANT_CELL_SIZE_BLOCKS))
                / (double) VARIANT_CELL_SIZE_BLOCKS;
        double fractionalZ = (blockZ - ((long) cellZ * VARIANT_CELL_SIZE_BLOCKS))
                / (double) VARIANT_CELL_SIZE_BLOCKS;
        // Smoothstep 3f² − 2f³ has zero slope at the cell edges, which avoids creases; f = 0.25
        // gives 0.15625, and f = 0.5 gives 0.5.
        double smoothX = fractionalX * fractionalX * (3.0 - 2.0 * fractionalX);
        double smoothZ = fractionalZ * fractionalZ * (3.0 - 2.0 * fractionalZ);

        // Salting the seed with the zone's progression index gives each zone its own corner
        // values, so zones that meet at a border do not share one pattern.
        long zoneSalt = worldSeed ^ (zone.progressionIndex() * 0xA24BAED4963EE407L);
        double v00 = unitNoise(zoneSalt, cellX, cellZ);
        double v10 = unitNoise(zoneSalt, cellX + 1, cellZ);
        double v01 = unitNoise(zoneSalt, cellX, cellZ + 1);
        double v11 = unitNoise(zoneSalt, cellX + 1, cellZ + 1);
        // Bilinear blend along X on the lower and upper Z edges, then along Z between them; the
        // result stays within the range of the four corner values.
        double lower = v00 + (v10 - v00) * smoothX;
        double upper = v01 + (v11 - v01) * smoothX;
        return lower + (upper - lower) * smoothZ;
    }

    /** True for ocean, river and beach biomes, matched by tag or by vanilla biome id. */
    public static boolean preservesNativeHydrology(Holder<Biome> nativeBiome) {
        Objects.requireNonNull(nativeBiome, "native biome");
        // Tag membership is checked first. The id list below still matches the named vanilla
        // biomes when the holder carries none of these tags, and a holder without a registry key
        // returns false.
        if (nativeBiome.is(BiomeTags.IS_OCEAN) || nativeBiome.is(BiomeTags.IS_DEEP_OCEAN)
                || nativeBiome.is(BiomeTags.IS_RIVER) || nativeBiome.is(BiomeTags.IS_BEACH)) return true;
        return nativeBiome.unwrapKey()
                .map(key -> switch (key.location().toString()) {
                    case "minecraft:ocean", "minecraft:deep_ocean", "minecraft:warm_ocean",
                            "minecraft:lukewarm_ocean", "minecraft:deep_lukewarm_ocean",
                            "minecraft:cold_ocean", "minecraft:deep_cold_ocean", "minecraft:frozen_ocean",
                            "minecraft:deep_frozen_ocean", "minecraft:river", "minecraft:frozen_river",
                            "minecraft:beach", "minecraft:snowy_beach" -> true;
                    default -> false;
                })
                .orElse(false);
    }

    private static double unitNoise(long salt, int cellX, int cellZ) {
        // Long multiplication and addition wrap on overflow; the sum only feeds the hash, so the
        // wrapping has no effect on correctness.
        long mixed = mix64(salt + cellX * X_GAMMA + cellZ * Z_GAMMA);
        // Keeps the top 53 bits of the mix as a double in [0, 1), then maps that to [-1, 1).
        return ((mixed >>> 11) * HASH_TO_UNIT) * 2.0 - 1.0;
    }

    private static long mix64(long value) {
        // Alternating xor-shifts and multiplications spread each input bit across the output, so
        // adjacent cell coordinates give widely different values.
        value = (value ^ (value >>> 30)) * -0x40A7B892E31B1A47L;
        value = (value ^ (value >>> 27)) * -0x6B2FB644ECCEEE15L;
        return value ^ (value >>> 31);
    }

    private static Holder<Biome> requireHolder(Holder<Biome> holder, String name) {
        // A null holder fails with the biome's description in the message, so a misconfigured
        // field can be identified by name.
        if (holder == null) throw new IllegalArgumentException(name + " is required");
        return holder;
    }
    private static String stableId(Holder<?> biome){
        // A holder with no registry key cannot be described by id, so building a descriptor throws
        // instead of producing a partial list.
        return biome.unwrapKey().map(key -> key.location().toString()).orElseThrow(
                () -> new IllegalStateException("v9 macro-biome selections must be registry-keyed"));
    }

    private static String canonicalHash(String value) {
        // Null is treated as an empty string, which then fails the 64-hex-digit pattern like any
        // other malformed value.
        String normalized = (value == null ? "" : value.trim()).toLowerCase(Locale.ROOT);
        if (!normalized.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("progression hash must be a lowercase SHA-256 value");
        }
        return normalized;
    }

    private static void requireSameSeed(BoundLayout current, long worldSeed) {
        // Used by both bind methods, so any attempt to rebind under a different seed fails the
        // same way.
        if (current.worldSeed() != worldSeed) {
            throw new IllegalStateException("DTC macro biome source is already bound to another seed");
        }
    }

    /** Stable description of this source's configuration. */
    public static final class SemanticDescriptor {
        private final String biomeSourceId;
        private final List<String> orderedBiomeIds;
        private final String nativeBiomeSourceClass;
        private final List<String> orderedNativeBiomeIds;
        private final String progressionHash;
        private final int layoutVersion;
        private final int cityClearanceBlocks;

        private SemanticDescriptor(String biomeSourceId,List<String>orderedBiomeIds,
                                   String nativeBiomeSourceClass,List<String>orderedNativeBiomeIds,
                                   String progressionHash,int layoutVersion,int cityClearanceBlocks){
            this.biomeSourceId=biomeSourceId;
            // Copies into unmodifiable lists, so later changes to the caller's lists cannot alter
            // the descriptor; List.copyOf also rejects null elements.
            this.orderedBiomeIds=List.copyOf(orderedBiomeIds);
            this.nativeBiomeSourceClass=Objects.requireNonNull(nativeBiomeSourceClass,"nativeBiomeSourceClass");
            this.orderedNativeBiomeIds=List.copyOf(orderedNativeBiomeIds);
            this.progressionHash=progressionHash;
            this.layoutVersion=layoutVersion;
            this.cityClearanceBlocks=cityClearanceBlocks;
        }
        public String biomeSourceId(){return biomeSourceId;}
        public List<String> orderedBiomeIds(){return orderedBiomeIds;}
        public String nativeBiomeSourceClass(){return nativeBiomeSourceClass;}
        public List<String> orderedNativeBiomeIds(){return orderedNativeBiomeIds;}
        public String progressionHash(){return progressionHash;}
        public int layoutVersion(){return layoutVersion;}
        public int cityClearanceBlocks(){return cityClearanceBlocks;}
    }

    /**
     * Pairs the seed with its snapshot, so both are replaced by one volatile write and read back
     * by one volatile read.
     */
    private record BoundLayout(long worldSeed, ZoneLayoutSnapshot snapshot) {}
}
