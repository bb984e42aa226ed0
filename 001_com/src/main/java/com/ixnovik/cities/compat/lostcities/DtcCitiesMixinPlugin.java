/*
 * Works as the Mixin config plugin for the Lost Cities compatibility mixins. It rejects any
 * unexpected mixin package, target set or target-to-mixin pairing, and it reads each target
 * class's bytecode with ASM before and after its mixin is applied. preApply pins the untouched
 * shape of each target: which members exist, their access bits, how many times calls occur, and
 * the exact order of calls and local loads around the instructions it singles out. postApply
 * checks that the expected bridge methods, interfaces and guard orderings were added. Each stage
 * that passes sets a static AtomicBoolean, and requireApplied and
 * requireReferencePaletteLeaseApplied later load the targets and throw unless every flag they read
 * is set.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.compat.LostCitiesCompatibility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.StreamSupport;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * All progress is kept in static AtomicBoolean fields, not instance fields, so the static
 * requireApplied and requireReferencePaletteLeaseApplied checks can read what the plugin instance
 * recorded during preApply and postApply.
 */
public final class DtcCitiesMixinPlugin implements IMixinConfigPlugin {
  /**
   * onLoad rejects any other package, and every mixin class name below is built from this prefix,
   * so renaming the package means changing this constant.
   */
  private static final String MIXIN_PACKAGE = "com.ixnovik.cities.compat.lostcities.mixin";
  /**
   * Target names in dotted form are compared with Mixin's targetClassName and passed to
   * Class.forName; wherever bytecode internal names are needed, the code replaces '.' with '/' at
   * the point of use.
   */
  private static final String CHUNK_DRIVER =
      "mcjty.lostcities.worldgen.ChunkDriver";
  private static final String SECTION_CACHE =
      "mcjty.lostcities.worldgen.ChunkDriver$SectionCache";
  private static final String EXPLICIT_AIR_MIXIN =
      MIXIN_PACKAGE + ".DtcSectionCacheExplicitAirMixin";
  /**
   * Set by preApply once the section-cache shape passes; EXPLICIT_AIR_APPLIED is set by postApply
   * once the bridge interface is present. requireApplied reads both.
   */
  private static final AtomicBoolean EXPLICIT_AIR_ABI_VERIFIED = new AtomicBoolean();
  private static final AtomicBoolean EXPLICIT_AIR_APPLIED = new AtomicBoolean();
  private static final String TERRAIN_FEATURE =
      "mcjty.lostcities.worldgen.LostCityTerrainFeature";
  private static final String HELPER_MIXIN =
      MIXIN_PACKAGE + ".DtcLostCityHelperObservationMixin";
  private static final String POST_TODO_MIXIN =
      MIXIN_PACKAGE + ".DtcLostCityPostTodoExecutionMixin";
  private static final String BUILDING_INFO =
      "mcjty.lostcities.worldgen.lost.BuildingInfo";
  private static final String STRUCTURE_DECISION_MIXIN =
      MIXIN_PACKAGE + ".DtcBuildingInfoStructureDecisionMixin";
  /**
   * Only preApply sets the ABI flag and only postApply sets the applied flag, so both being true
   * means the structure-decision mixin went through both stages.
   */
  private static final AtomicBoolean STRUCTURE_DECISION_ABI_VERIFIED = new AtomicBoolean();
  private static final AtomicBoolean STRUCTURE_DECISION_APPLIED = new AtomicBoolean();
  /**
   * The helper mixin has no matching verified flag: its preApply check throws on failure instead
   * of recording success.
   */
  private static final AtomicBoolean HELPER_APPLIED = new AtomicBoolean();
  private static final AtomicBoolean POST_TODO_ABI_VERIFIED = new AtomicBoolean();
  private static final AtomicBoolean POST_TODO_APPLIED = new AtomicBoolean();
  private static final String NATIVE_BUILDING =
      "mcjty.lostcities.worldgen.lost.cityassets.Building";
  private static final String NATIVE_PART =
      "mcjty.lostcities.worldgen.lost.cityassets.BuildingPart";
  private static final String NATIVE_ASSET_REGISTRY =
      "mcjty.lostcities.worldgen.lost.cityassets.RegistryAssetRegistry";
  /**
   * Values written as "L...;" are type descriptors concatenated into method and field descriptors;
   * values without the L and semicolon are internal names used as instruction owners.
   */
  private static final String PALETTE =
      "Lmcjty/lostcities/worldgen/lost/cityassets/Palette;";
  private static final String COMMON_LEVEL =
      "Lnet/minecraft/world/level/CommonLevelAccessor;";
  private static final String ASSET =
      "Lmcjty/lostcities/api/ILostCityAsset;";
  private static final String IDENTIFIER =
      "Lnet/minecraft/resources/ResourceLocation;";
  /**
   * Internal name of the lease class; calls owned by it are counted to prove the palette bridges
   * dispatch into it.
   */
  private static final String LEASE =
      "com/ixnovik/cities/compat/lostcities/DtcNativeReferencePaletteLease";
  private static final String STYLE_RESOLVER =
      "com/ixnovik/cities/compat/lostcities/DtcNativeStylePaletteResolver";
  private static final String LEASE_ACCESS =
      "com/ixnovik/cities/compat/lostcities/DtcNativePaletteLeaseAccess";
  /**
   * Descriptor of the MixinExtras Operation type, expected as the last parameter of the wrapped
   * lookup and getter bridge calls.
   */
  private static final String OPERATION =
      "Lcom/llamalad7/mixinextras/injector/wrapoperation/Operation;";
  /**
   * Serves both as the name of the lease field and as the name of its accessor method; preApply
   * also rejects any existing field whose name starts with it.
   */
  private static final String LEASE_FIELD = "dtcCities$paletteLease";
  /**
   * These three targets receive palette lease mixins and get their own checks in both preApply and
   * postApply.
   */
  private static final Set<String> PALETTE_LEASE_TARGETS = Set.of(
      NATIVE_BUILDING, NATIVE_PART, NATIVE_ASSET_REGISTRY);
  /**
   * One flag per palette target, keyed by dotted name, so requireReferencePaletteLeaseApplied can
   * report which target failed.
   */
  private static final Map<String, AtomicBoolean> PALETTE_LEASE_ABI = Map.of(
      NATIVE_BUILDING, new AtomicBoolean(),
      NATIVE_PART, new AtomicBoolean(),
      NATIVE_ASSET_REGISTRY, new AtomicBoolean());
  private static final Map<String, AtomicBoolean> PALETTE_LEASE_APPLIED = Map.of(
      NATIVE_BUILDING, new AtomicBoolean(),
      NATIVE_PART, new AtomicBoolean(),
      NATIVE_ASSET_REGISTRY, new AtomicBoolean());

  /** Native driver methods and the visibility each must keep. */
  static final Map<String, Integer> DRIVER_OBSERVATION_METHODS = Map.ofEntries(
      Map.entry(
          "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;)V",
          Opcodes.ACC_PRIVATE),
      Map.entry(
          "getBlock(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;",
          Opcodes.ACC_PRIVATE),
      Map.entry(
          "getBlockSafe(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;",
          Opcodes.ACC_PRIVATE),
      Map.entry(
          "setPrimer(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/level/chunk/ChunkAccess;)V",
          Opcodes.ACC_PUBLIC),
      Map.entry(
          "actuallyGenerate(Lnet/minecraft/world/level/chunk/ChunkAccess;)V",
          Opcodes.ACC_PUBLIC),
      Map.entry(
          "setBlockRange(IIIILnet/minecraft/world/level/block/state/BlockState;)V",
          Opcodes.ACC_PUBLIC),
      Map.entry(
          "setBlockRange(IIIILnet/minecraft/world/level/block/state/BlockState;"
              + "Ljava/util/function/Predicate;)V",
          Opcodes.ACC_PUBLIC),
      Map.entry(
          "setBlockRangeToAir(IIII)V",
          Opcodes.ACC_PUBLIC),
      Map.entry(
          "setBlockRangeToAir(IIIILjava/util/function/Predicate;)V",
          Opcodes.ACC_PUBLIC));

  /**
   * Internal name of the interface the terrain-feature mixin must add; postApply fails without it.
   */
  private static final String NATIVE_STATE_ACCESS =
      "com/ixnovik/cities/compat/lostcities/DtcNativeStateTransformAccess";
  /**
   * Package-visible so code elsewhere can use the same transform signature that
   * nativeStateDescriptor returns here.
   */
  static final String NATIVE_STATE_TRANSFORM_DESCRIPTOR =
      "(Lmcjty/lostcities/worldgen/lost/Transform;Lnet/minecraft/world/level/block/state/BlockState;)"
          + "Lnet/minecraft/world/level/block/state/BlockState;";
  /**
   * Maps each original terrain-feature method name to the name of the public bridge that must call
   * it; descriptors come from nativeStateDescriptor keyed on the original name.
   */
  private static final Map<String, String> NATIVE_STATE_ACCESSORS = Map.of(
      "transformBlockState", "dtcCities$transformNativeState",
      "getStatesNeedingLightingUpdate", "dtcCities$nativeStatesNeedingLightingUpdate",
      "getStatesNeedingPoiUpdate", "dtcCities$nativeStatesNeedingPoiUpdate",
      "getStatesNeedingTodo", "dtcCities$nativeStatesNeedingTodo",
      "getTypeForBlock", "dtcCities$nativeBlockEntityType");

  private static final String HIGHWAY =
      "mcjty.lostcities.worldgen.lost.Highway";
  private static final String CONFIGURED_FEATURE =
      "net.minecraft.world.level.levelgen.feature.ConfiguredFeature";
  private static final String NATURAL_CITY_MASK =
      "com.ixnovik.cities.natural.materialization.NaturalCityMaskPlacement";
  private static final String NATURAL_CITY_MASK_MIXIN =
      MIXIN_PACKAGE + ".DtcNaturalCityMaskPlacementMixin";
  private static final AtomicBoolean NATURAL_CITY_MASK_ABI_VERIFIED = new AtomicBoolean();
  private static final AtomicBoolean NATURAL_CITY_MASK_APPLIED = new AtomicBoolean();
  private static final String WORLD_GEN_REGION =
      "net.minecraft.server.level.WorldGenRegion";
  private static final String CHUNK_ACCESS =
      "net.minecraft.world.level.chunk.ChunkAccess";
  private static final String WORLD_GEN_TICK_ACCESS =
      "net.minecraft.world.ticks.WorldGenTickAccess";
  private static final String PROTO_CHUNK =
      "net.minecraft.world.level.chunk.ProtoChunk";
  private static final String CHUNK_GENERATION_TASK =
      "net.minecraft.server.level.ChunkGenerationTask";
  private static final String CHUNK_MAP =
      "net.minecraft.server.level.ChunkMap";
  /**
   * acceptTargets requires both of these targets, and requireMinecraftChunkPipelineAbi checks only
   * these two.
   */
  private static final Set<String> REQUIRED_MINECRAFT_TARGETS = Set.of(
      CHUNK_GENERATION_TASK,
      CHUNK_MAP);
  private static final Map<String, String> EXPECTED_MIXINS = Map.ofEntries(
      Map.entry(CHUNK_DRIVER, MIXIN_PACKAGE + ".DtcChunkDriverMixin"),
      Map.entry(SECTION_CACHE, EXPLICIT_AIR_MIXIN),
      Map.entry(TERRAIN_FEATURE, MIXIN_PACKAGE + ".DtcLostCityTerrainFeatureMixin"),
      Map.entry(HIGHWAY, MIXIN_PACKAGE + ".DtcHighwayMixin"),
      Map.entry(BUILDING_INFO, STRUCTURE_DECISION_MIXIN),
      Map.entry(CONFIGURED_FEATURE, MIXIN_PACKAGE + ".DtcConfiguredFeatureMixin"),
      Map.entry(NATURAL_CITY_MASK, NATURAL_CITY_MASK_MIXIN),
      Map.entry(WORLD_GEN_REGION, MIXIN_PACKAGE + ".DtcWorldGenRegionMixin"),
      Map.entry(CHUNK_ACCESS, MIXIN_PACKAGE + ".DtcChunkAccessMixin"),
      Map.entry(WORLD_GEN_TICK_ACCESS,
          MIXIN_PACKAGE + ".DtcWorldGenTickAccessMixin"),
      Map.entry(PROTO_CHUNK, MIXIN_PACKAGE + ".DtcProtoChunkMixin"),
      Map.entry(CHUNK_GENERATION_TASK,
          MIXIN_PACKAGE + ".DtcChunkGenerationTaskMixin"),
      Map.entry(CHUNK_MAP, MIXIN_PACKAGE + ".DtcChunkMapMixin"),
      Map.entry(NATIVE_BUILDING,
          MIXIN_PACKAGE + ".DtcBuildingPaletteLeaseMixin"),
      Map.entry(NATIVE_PART,
          MIXIN_PACKAGE + ".DtcBuildingPartPaletteLeaseMixin"),
      Map.entry(NATIVE_ASSET_REGISTRY,
          MIXIN_PACKAGE + ".DtcRegistryAssetRegistryMixin"));
  /**
   * Applied flags are set in postApply and ABI flags in preApply or the checks it calls;
   * requireApplied needs every one of them set.
   */
  private static final AtomicBoolean CHUNK_DRIVER_APPLIED = new AtomicBoolean();
  private static final AtomicBoolean TERRAIN_FEATURE_APPLIED = new AtomicBoolean();
  private static final AtomicBoolean HIGHWAY_APPLIED = new AtomicBoolean();
  private static final AtomicBoolean CHUNK_DRIVER_ABI_VERIFIED = new AtomicBoolean();
  private static final AtomicBoolean TERRAIN_FEATURE_ABI_VERIFIED = new AtomicBoolean();
  private static final AtomicBoolean HIGHWAY_ABI_VERIFIED = new AtomicBoolean();
  private static final AtomicBoolean CONFIGURED_FEATURE_APPLIED = new AtomicBoolean();
  private static final AtomicBoolean WORLD_GEN_REGION_APPLIED = new AtomicBoolean();
  private static final AtomicBoolean CHUNK_ACCESS_APPLIED = new AtomicBoolean();
  private static final AtomicBoolean WORLD_GEN_TICK_ACCESS_APPLIED = new AtomicBoolean();
  private static final AtomicBoolean PROTO_CHUNK_APPLIED = new AtomicBoolean();
  private static final AtomicBoolean CHUNK_GENERATION_TASK_APPLIED = new AtomicBoolean();
  private static final AtomicBoolean CHUNK_MAP_APPLIED = new AtomicBoolean();
  private static final AtomicBoolean CHUNK_GENERATION_TASK_ABI_VERIFIED = new AtomicBoolean();
  private static final AtomicBoolean CHUNK_MAP_ABI_VERIFIED = new AtomicBoolean();
  /**
   * Mask of the three visibility bits, used to compare visibility exactly or to strip it before
   * comparing other modifiers.
   */
  private static final int VISIBILITY = Opcodes.ACC_PUBLIC
      | Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED;

  @Override
  public void onLoad(String mixinPackage) {
    // Fails fast when the plugin is loaded for a config whose package differs, since every mixin
    // name check below assumes this prefix.
    if (!MIXIN_PACKAGE.equals(mixinPackage)) {
      throw new IllegalStateException("Unexpected DTC Cities mixin package: " + mixinPackage);
    }
  }

  @Override
  public String getRefMapperConfig() {
    // No plugin-specific refmap is supplied.
    return null;
  }

  @Override
  public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
    // Any pairing outside the expected map throws here; every pairing that passes is applied, so
    // the plugin never silently drops a mixin.
    requireExpectedPair(targetClassName, mixinClassName);
    return true;
  }

  @Override
  public void acceptTargets(
      Set<String> myTargets,
      Set<String> otherTargets
  ) {
    // Three rules: no target outside the expected map, both Minecraft pipeline targets present,
    // and the natural-city mask target present; a missing target that is not named here is caught
    // only later by requireApplied.
    if (!EXPECTED_MIXINS.keySet().containsAll(myTargets)
        || !myTargets.containsAll(REQUIRED_MINECRAFT_TARGETS)
        || !myTargets.contains(NATURAL_CITY_MASK)) {
      throw new IllegalStateException("DTC Cities mixin targets differ: " + myTargets);
    }
  }

  @Override
  public List<String> getMixins() {
    // No extra mixins are added beyond those the config lists.
    return null;
  }

  @Override
  public void preApply(
      String targetClassName,
      ClassNode targetClass,
      String mixinClassName,
      IMixinInfo mixinInfo
  ) {
    // Checks run against the untouched target class, so counts and orderings describe the original
    // bytecode and not what the mixin will add.
    requireExpectedPair(targetClassName, mixinClassName);
    if (NATURAL_CITY_MASK_MIXIN.equals(mixinClassName)) {
      requireNaturalCityMaskAbi(targetClass);
      NATURAL_CITY_MASK_ABI_VERIFIED.set(true);
    } else if (EXPLICIT_AIR_MIXIN.equals(mixinClassName)) {
      requireExplicitAirCacheAbi(targetClass);
      EXPLICIT_AIR_ABI_VERIFIED.set(true);
    } else if (STRUCTURE_DECISION_MIXIN.equals(mixinClassName)) {
      requireNativeStructureDecisionAbi(targetClass);
      STRUCTURE_DECISION_ABI_VERIFIED.set(true);
    } else if (HELPER_MIXIN.equals(mixinClassName)) {
      requireNativeHelperObservationAbi(targetClass);
    } else if (POST_TODO_MIXIN.equals(mixinClassName)) {
      requireNativePostTodoExecutionAbi(targetClass);
      POST_TODO_ABI_VERIFIED.set(true);
    } else {
      // Each of these three checks returns at once for targets outside its scope, so any target
      // can pass through all of them; requireTargetAbi also sets the ABI flags for the driver,
      // terrain feature and highway.
      requireTargetAbi(targetClassName, targetClass);
      requireMinecraftChunkPipelineAbi(targetClassName, targetClass);
      requireNativeAccessObservationAbi(targetClassName, targetClass);
      // Palette targets are additionally proved free of any existing lease seam before their flag
      // is set.
      if (PALETTE_LEASE_TARGETS.contains(targetClassName)) {
        requireReferencePaletteLeaseAbi(targetClassName, targetClass);
        PALETTE_LEASE_ABI.get(targetClassName).set(true);
      }
      if (CHUNK_DRIVER.equals(targetClassName)) {
        requireDriverObservationAbi(targetClass);
      }
      if (TERRAIN_FEATURE.equals(targetClassName)) {
        requireSurfaceTargetAbi(targetClass);
        requireNativeStateAccessAbi(targetClass);
      }
    }
  }

  @Override
  public void postApply(
      String targetClassName,
      ClassNode targetClass,
      String mixinClassName,
      IMixinInfo mixinInfo
  ) {
    // Runs after the mixin has changed the class, so these checks look for what the mixin added
    // rather than for the original shape.
    requireExpectedPair(targetClassName, mixinClassName);
    // The mask target is checked again after application, so a mixin that changed the shouldPlace
    // signature or access would fail here.
    if (NATURAL_CITY_MASK_MIXIN.equals(mixinClassName)) {
      requireNaturalCityMaskAbi(targetClass);
      NATURAL_CITY_MASK_APPLIED.set(true);
    } else if (EXPLICIT_AIR_MIXIN.equals(mixinClassName)) {
      // The bridge interface is looked up by internal name in the class's interface list, which
      // the mixin extends when it applies.
      if (!targetClass.interfaces.contains(
          "com/ixnovik/cities/compat/lostcities/DtcNativeExplicitAirCacheAccess")) {
        throw new IllegalStateException("Native explicit-AIR cache bridge is absent");
      }
      EXPLICIT_AIR_APPLIED.set(true);
    } else if (STRUCTURE_DECISION_MIXIN.equals(mixinClassName)) {
      STRUCTURE_DECISION_APPLIED.set(true);
    } else if (HELPER_MIXIN.equals(mixinClassName)) {
      HELPER_APPLIED.set(true);
    } else if (POST_TODO_MIXIN.equals(mixinClassName)) {
      POST_TODO_APPLIED.set(true);
    } else {
      // Palette targets must now show the bridges, fields and guard orderings; a target that
      // skipped its lease mixin fails here before its flag is set.
      if (PALETTE_LEASE_TARGETS.contains(targetClassName)) {
        requireReferencePaletteLeaseBridges(targetClassName, targetClass);
        PALETTE_LEASE_APPLIED.get(targetClassName).set(true);
      }
      // For the remaining targets only the applied flag is recorded; their shape was pinned in
      // preApply.
      if (CHUNK_DRIVER.equals(targetClassName)) {
        CHUNK_DRIVER_APPLIED.set(true);
      } else if (TERRAIN_FEATURE.equals(targetClassName)) {
        requireNativeStateAccessBridges(targetClass);
        TERRAIN_FEATURE_APPLIED.set(true);
      } else if (HIGHWAY.equals(targetClassName)) {
        HIGHWAY_APPLIED.set(true);
      } else if (CONFIGURED_FEATURE.equals(targetClassName)) {
        CONFIGURED_FEATURE_APPLIED.set(true);
      } else if (WORLD_GEN_REGION.equals(targetClassName)) {
        WORLD_GEN_REGION_APPLIED.set(true);
      } else if (CHUNK_ACCESS.equals(targetClassName)) {
        CHUNK_ACCESS_APPLIED.set(true);
      } else if (WORLD_GEN_TICK_ACCESS.equals(targetClassName)) {
        WORLD_GEN_TICK_ACCESS_APPLIED.set(true);
      } else if (PROTO_CHUNK.equals(targetClassName)) {
        PROTO_CHUNK_APPLIED.set(true);
      } else if (CHUNK_GENERATION_TASK.equals(targetClassName)) {
        CHUNK_GENERATION_TASK_APPLIED.set(true);
      } else if (CHUNK_MAP.equals(targetClassName)) {
        CHUNK_MAP_APPLIED.set(true);
      }
    }
  }

  /** Fails fast if any compulsory world-generation mixin was not verified and applied. */
  static void requireApplied() {
    // The plugin's own loader is used so the targets resolve through the same loader that applies
    // mixins to them.
    ClassLoader loader = DtcCitiesMixinPlugin.class.getClassLoader();
    try {
      // Each target is loaded without being initialized, so a target that nothing has touched yet
      // still passes through class loading, and its mixins are applied before the flags are read.
      Class.forName(CHUNK_DRIVER, false, loader);
      Class.forName(SECTION_CACHE, false, loader);
      Class.forName(TERRAIN_FEATURE, false, loader);
      Class.forName(HIGHWAY, false, loader);
      Class.forName(BUILDING_INFO, false, loader);
      Class.forName(CONFIGURED_FEATURE, false, loader);
      Class.forName(NATURAL_CITY_MASK, false, loader);
      Class.forName(WORLD_GEN_REGION, false, loader);
      Class.forName(CHUNK_ACCESS, false, loader);
      Class.forName(WORLD_GEN_TICK_ACCESS, false, loader);
      Class.forName(PROTO_CHUNK, false, loader);
      Class.forName(CHUNK_GENERATION_TASK, false, loader);
      Class.forName(CHUNK_MAP, false, loader);
    } catch (ClassNotFoundException missingTarget) {
      throw new IllegalStateException(
          "Required DTC Cities world-generation mixin targets are unavailable "
              + "after the capability handshake",
          missingTarget);
    }
    // Every target needs its applied flag, and the driver, section cache, terrain feature,
    // highway, structure decision, mask and both Minecraft pipeline targets also need their ABI
    // flag; a single false flag fails the whole set.
    if (!CHUNK_DRIVER_APPLIED.get() || !EXPLICIT_AIR_ABI_VERIFIED.get()
        || !EXPLICIT_AIR_APPLIED.get()
        || !TERRAIN_FEATURE_APPLIED.get() || !HELPER_APPLIED.get()
        || !POST_TODO_ABI_VERIFIED.get() || !POST_TODO_APPLIED.get()
        || !STRUCTURE_DECISION_ABI_VERIFIED.get()
        || !STRUCTURE_DECISION_APPLIED.get()
        || !HIGHWAY_APPLIED.get() || !CHUNK_DRIVER_ABI_VERIFIED.get()
        || !TERRAIN_FEATURE_ABI_VERIFIED.get()
        || !HIGHWAY_ABI_VERIFIED.get()
        || !CONFIGURED_FEATURE_APPLIED.get()
        || !NATURAL_CITY_MASK_ABI_VERIFIED.get()
        || !NATURAL_CITY_MASK_APPLIED.get()
        || !WORLD_GEN_REGION_APPLIED.get()
        || !CHUNK_ACCESS_APPLIED.get()
        || !WORLD_GEN_TICK_ACCESS_APPLIED.get()
        || !PROTO_CHUNK_APPLIED.get()
        || !CHUNK_GENERATION_TASK_APPLIED.get()
        || !CHUNK_MAP_APPLIED.get()
        || !CHUNK_GENERATION_TASK_ABI_VERIFIED.get()
        || !CHUNK_MAP_ABI_VERIFIED.get()) {
      throw new IllegalStateException(
          "Exact DTC Cities world-generation mixins were not all applied");
    }
  }

  private static void requireExpectedPair(
      String targetClassName,
      String mixinClassName
  ) {
    // The terrain-feature target is the only one that takes more than one mixin, so its two extra
    // mixins are accepted before the map lookup.
    if (TERRAIN_FEATURE.equals(targetClassName)
        && (HELPER_MIXIN.equals(mixinClassName)
        || POST_TODO_MIXIN.equals(mixinClassName))) {
      return;
    }
    // A target missing from the map yields null, which never equals a mixin name, so unknown
    // targets throw as well.
    String expected = EXPECTED_MIXINS.get(targetClassName);
    if (!mixinClassName.equals(expected)) {
      throw new IllegalStateException(
          "Unexpected DTC Cities mixin mapping: target=" + targetClassName
              + ", mixin=" + mixinClassName);
    }
  }

  /**
   * Checks the owned placement filter both before and after its mixin: the class name and
   * superclass must match, and there must be exactly one shouldPlace with the given descriptor.
   * The access mask must equal protected alone, so a public, private, static, native or abstract
   * variant all fail; for example protected plus final still passes because final is outside the
   * mask.
   */
  static void requireNaturalCityMaskAbi(ClassNode target) {
    String method = "shouldPlace";
    String descriptor = "(Lnet/minecraft/world/level/levelgen/placement/"
        + "PlacementContext;Lnet/minecraft/util/RandomSource;"
        + "Lnet/minecraft/core/BlockPos;)Z";
    if (target == null
        || !NATURAL_CITY_MASK.replace('.', '/').equals(target.name)
        || !"net/minecraft/world/level/levelgen/placement/PlacementFilter"
            .equals(target.superName)) {
      throw new IllegalStateException(
          "Owned natural-city placement target identity changed");
    }
    List<MethodNode> matches = target.methods.stream()
        .filter(candidate -> candidate.name.equals(method)
            && candidate.desc.equals(descriptor))
        .toList();
    if (matches.size() != 1 || (matches.getFirst().access
        & (VISIBILITY | Opcodes.ACC_STATIC | Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT))
        != Opcodes.ACC_PROTECTED) {
      throw new IllegalStateException(
          "Owned natural-city placement method shape changed");
    }
  }

  /** Pins the native structure check, event and cache ordering. */
  static void requireNativeStructureDecisionAbi(ClassNode target) {
    // Only the private static method with this exact name and descriptor is checked; an overload
    // with a different descriptor is ignored.
    String method = "getChunkCharacteristicsLocked";
    String descriptor = "(Lmcjty/lostcities/varia/ChunkCoord;Lmcjty/lostcities/worldgen/IDimensionInfo;)"
        + "Lmcjty/lostcities/api/LostChunkCharacteristics;";
    if (!BUILDING_INFO.replace('.', '/').equals(target.name)) {
      throw new IllegalStateException(
          "Unexpected native structure-decision owner");
    }
    List<MethodNode> matches = target.methods.stream()
        .filter(candidate -> candidate.name.equals(method)
            && candidate.desc.equals(descriptor)).toList();
    // Masking with visibility and static and requiring exactly private plus static rejects a
    // public static or a private instance variant.
    if (matches.size() != 1 || (matches.getFirst().access
        & (VISIBILITY | Opcodes.ACC_STATIC))
        != (Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC)) {
      throw new IllegalStateException(
          "Native structure-decision method shape changed");
    }
    MethodNode source = matches.getFirst();
    // Ordinals are indexes into the instruction list, so they count labels and line-number nodes
    // too; only their relative order matters here.
    int checkArguments = 0;
    int checkOrdinal = -1;
    int constructionOrdinal = -1;
    int postOrdinal = -1;
    int putOrdinal = -1;
    int constructions = 0;
    int posts = 0;
    int puts = 0;
    for (AbstractInsnNode instruction : source.instructions) {
      // Any call owned by StructureAvoidance must be the static check with this descriptor; a call
      // to any other method of that class throws at once, not just a miscount.
      if (instruction instanceof MethodInsnNode invocation
          && invocation.owner.equals("mcjty/lostcities/worldgen/lost/StructureAvoidance")) {
        if (!invocation.name.equals("check") || invocation.itf
            || invocation.getOpcode() != Opcodes.INVOKESTATIC
            || !invocation.desc.equals("(Lmcjty/lostcities/varia/ChunkCoord;"
                + "Lmcjty/lostcities/api/MultiPos;"
                + "Lnet/minecraft/world/level/WorldGenLevel;)"
                + "Lmcjty/lostcities/worldgen/lost/StructureAvoidance$Result;")) {
          throw new IllegalStateException("Native structure check call changed");
        }
        checkArguments++;
        // Each matching instruction overwrites its ordinal, so after the loop an ordinal holds the
        // last occurrence; the counts of exactly one make first and last the same.
        checkOrdinal = source.instructions.indexOf(invocation);
      }
      if (!(instruction instanceof MethodInsnNode invocation)) continue;
      int ordinal = source.instructions.indexOf(invocation);
      if (invocation.owner.equals(
              "mcjty/lostcities/api/LostCityEvent$CharacteristicsEvent")
          && invocation.name.equals("<init>")) {
        constructions++;
        constructionOrdinal = ordinal;
      }
      if (invocation.owner.equals("net/neoforged/bus/api/IEventBus")
          && invocation.name.equals("post")) {
        posts++;
        postOrdinal = ordinal;
      }
      if (invocation.owner.equals("mcjty/lostcities/varia/TimedCache")
          && invocation.name.equals("put")) {
        puts++;
        putOrdinal = ordinal;
      }
    }
    // Requires one each of the check, event construction, event post and cache put, in that order;
    // for example ordinals 10, 25, 31 and 40 pass, while a put at 20 before the post at 31 fails.
    if (checkArguments != 1 || constructions != 1 || posts != 1 || puts != 1
        || !(checkOrdinal < constructionOrdinal
            && constructionOrdinal < postOrdinal
            && postOrdinal < putOrdinal)) {
      throw new IllegalStateException(
          "Native structure check/event/cache ordering changed");
    }
    // Only after the locked method passes does the constructor get checked, so a failure there
    // names the constructor, not this method.
    requireNativeNeighborCityAbi(target);
  }

  /** Pins the west/north neighbor city checks in the native constructor. */
  private static void requireNativeNeighborCityAbi(ClassNode target) {
    String owner = BUILDING_INFO.replace('.', '/');
    String coord = "Lmcjty/lostcities/varia/ChunkCoord;";
    String signature = "(" + coord + "Lmcjty/lostcities/worldgen/IDimensionInfo;)";
    // BUILDING_INFO is not under net.minecraft, so requireMethod compares bits exactly: the
    // constructor must carry private and none of the listed modifiers.
    MethodNode constructor = requireMethod(BUILDING_INFO, target, "<init>",
        signature + "V", Opcodes.ACC_PRIVATE, Opcodes.ACC_PUBLIC
            | Opcodes.ACC_PROTECTED | Opcodes.ACC_STATIC
            | Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT);
    requireNativeConstructorStructureDecisionAbi(constructor);
    requireNativeCapitalGroundAbi(constructor);
    // The predicate must be public and static; the constructor calls below are then matched
    // against its exact descriptor.
    requireMethod(BUILDING_INFO, target, "isCity",
        signature + "Z", Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, Opcodes.ACC_PRIVATE
            | Opcodes.ACC_PROTECTED | Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT);
    int neighbors = 0;
    for (AbstractInsnNode instruction : constructor.instructions) {
      if (!(instruction instanceof MethodInsnNode invocation)
          || !invocation.name.equals("isCity")) {
        continue;
      }
      // A third isCity call, or one that is not a static non-interface call with the expected
      // owner and descriptor, throws before any argument checks.
      if (neighbors >= 2 || !invocation.owner.equals(owner) || invocation.itf
          || invocation.getOpcode() != Opcodes.INVOKESTATIC
          || !invocation.desc.equals(signature + "Z")) {
        throw new IllegalStateException("Native constructor city predicate changed");
      }
      // Walks backwards over executable instructions from the call; the expected sequence is load
      // of local 0, read of the coord field, call to west or north, load of local 2, then isCity,
      // so the source shape is isCity(this.coord.west(), local2).
      AbstractInsnNode loadChunk = previousExecutable(invocation);
      if (!(loadChunk instanceof VarInsnNode chunk)
          || chunk.getOpcode() != Opcodes.ALOAD || chunk.var != 2) {
        throw new IllegalStateException("Native neighbor predicate provider changed");
      }
      // The first isCity call must use west and the second north; swapping their order fails even
      // if both are present.
      AbstractInsnNode direction = previousExecutable(loadChunk);
      if (!(direction instanceof MethodInsnNode offset) || offset.itf
          || offset.getOpcode() != Opcodes.INVOKEVIRTUAL
          || !offset.owner.equals("mcjty/lostcities/varia/ChunkCoord")
          || !offset.desc.equals("()" + coord)
          || !offset.name.equals(neighbors == 0 ? "west" : "north")) {
        throw new IllegalStateException("Native constructor neighbor direction/order changed");
      }
      AbstractInsnNode loadCoord = previousExecutable(offset);
      if (!(loadCoord instanceof FieldInsnNode field)
          || field.getOpcode() != Opcodes.GETFIELD || !field.owner.equals(owner)
          || !field.name.equals("coord") || !field.desc.equals(coord)) {
        throw new IllegalStateException("Native constructor neighbor coordinate field changed");
      }
      AbstractInsnNode loadSelf = previousExecutable(field);
      if (!(loadSelf instanceof VarInsnNode self)
          || self.getOpcode() != Opcodes.ALOAD || self.var != 0) {
        throw new IllegalStateException("Native constructor neighbor receiver changed");
      }
      neighbors++;
    }
    // Fewer than two calls fails here; more than two already failed in the loop.
    if (neighbors != 2) {
      throw new IllegalStateException(
          "Native constructor no longer has exactly west/north city predicates");
    }
    // Runs last, after the neighbor checks, reusing the same constructor node.
    requireNativeTopLeftMetadataAbi(target, constructor);
  }

  /** Pins the two ground-level assignments ahead of the floor calculation. */
  private static void requireNativeCapitalGroundAbi(MethodNode constructor) {
    // Counts assignments to the int groundLevel field and records the first call to either floor
    // helper, then requires that call to come after the last assignment.
    String owner = BUILDING_INFO.replace('.', '/');
    int assignments = 0;
    int assignment = -1;
    int floorCall = -1;
    for (AbstractInsnNode instruction : constructor.instructions) {
      int ordinal = constructor.instructions.indexOf(instruction);
      // Because assignment is overwritten, it ends as the ordinal of the last groundLevel write.
      if (instruction instanceof FieldInsnNode field
          && field.getOpcode() == Opcodes.PUTFIELD && field.owner.equals(owner)
          && field.name.equals("groundLevel") && field.desc.equals("I")) {
        assignments++;
        assignment = ordinal;
      }
      // The floorCall < 0 test keeps only the first floor-helper call.
      if (instruction instanceof MethodInsnNode invocation
          && invocation.owner.equals(owner)
          && (invocation.name.equals("getCityGroundLevel")
              || invocation.name.equals("getBuildingBottomHeight"))
          && floorCall < 0) {
        floorCall = ordinal;
      }
    }
    // A missing floor call leaves -1 and fails; for example assignments at ordinals 40 and 55 with
    // the first floor call at 70 pass, but a floor call at 50 fails.
    if (assignments != 2 || floorCall <= assignment) {
      throw new IllegalStateException(
          "Lost Cities constructor ground assignment/floor calculation ABI changed");
    }
  }

  /** Pins the single structure check in the native constructor and its arguments. */
  private static void requireNativeConstructorStructureDecisionAbi(
      MethodNode constructor
  ) {
    // Counts StructureAvoidance.check calls in the constructor and, for each, walks backwards to
    // prove the arguments: load of local 0, its coord field, load of local 3 and its multiPos
    // field, then load of local 2 and its getWorld interface call.
    int structureDecisions = 0;
    for (AbstractInsnNode instruction : constructor.instructions) {
      if (!(instruction instanceof MethodInsnNode invocation)
          || !invocation.owner.equals(
              "mcjty/lostcities/worldgen/lost/StructureAvoidance")) {
        continue;
      }
      if (!invocation.name.equals("check") || invocation.itf
          || invocation.getOpcode() != Opcodes.INVOKESTATIC
          || !invocation.desc.equals("(Lmcjty/lostcities/varia/ChunkCoord;"
              + "Lmcjty/lostcities/api/MultiPos;"
              + "Lnet/minecraft/world/level/WorldGenLevel;)"
              + "Lmcjty/lostcities/worldgen/lost/StructureAvoidance$Result;")) {
        throw new IllegalStateException("Native constructor structure check call changed");
      }
      // The world argument must come straight from an interface call of getWorld on the dimension
      // info, with nothing between it and the check call.
      AbstractInsnNode loadLevel = previousExecutable(invocation);
      if (!(loadLevel instanceof MethodInsnNode getWorld) || !getWorld.itf
          || getWorld.getOpcode() != Opcodes.INVOKEINTERFACE
          || !getWorld.owner.equals("mcjty/lostcities/worldgen/IDimensionInfo")
          || !getWorld.name.equals("getWorld")
          || !getWorld.desc.equals("()Lnet/minecraft/world/level/WorldGenLevel;")) {
        throw new IllegalStateException("Native constructor structure world source changed");
      }
      AbstractInsnNode loadProvider = previousExecutable(loadLevel);
      if (!(loadProvider instanceof VarInsnNode provider)
          || provider.getOpcode() != Opcodes.ALOAD || provider.var != 2) {
        throw new IllegalStateException("Native constructor structure provider changed");
      }
      // The footprint argument must be the multiPos field read from the characteristics object
      // held in local 3.
      AbstractInsnNode loadMultiPos = previousExecutable(loadProvider);
      if (!(loadMultiPos instanceof FieldInsnNode multiPos)
          || multiPos.getOpcode() != Opcodes.GETFIELD
          || !multiPos.owner.equals("mcjty/lostcities/api/LostChunkCharacteristics")
          || !multiPos.name.equals("multiPos")
          || !multiPos.desc.equals("Lmcjty/lostcities/api/MultiPos;")) {
        throw new IllegalStateException("Native constructor structure footprint source changed");
      }
      AbstractInsnNode loadCharacteristics =
          previousExecutable(loadMultiPos);
      if (!(loadCharacteristics instanceof VarInsnNode characteristics)
          || characteristics.getOpcode() != Opcodes.ALOAD
          || characteristics.var != 3) {
        throw new IllegalStateException("Native constructor structure characteristics local changed");
      }
      AbstractInsnNode loadCoord = previousExecutable(loadCharacteristics);
      if (!(loadCoord instanceof FieldInsnNode coord)
          || coord.getOpcode() != Opcodes.GETFIELD
          || !coord.owner.equals(BUILDING_INFO.replace('.', '/'))
          || !coord.name.equals("coord")
          || !coord.desc.equals("Lmcjty/lostcities/varia/ChunkCoord;")) {
        throw new IllegalStateException("Native constructor structure coordinate source changed");
      }
      AbstractInsnNode loadRuntime = previousExecutable(loadCoord);
      if (!(loadRuntime instanceof VarInsnNode runtime)
          || runtime.getOpcode() != Opcodes.ALOAD || runtime.var != 0) {
        throw new IllegalStateException("Native constructor structure receiver changed");
      }
      structureDecisions++;
    }
    // Both zero and two or more checks fail, so the constructor must keep exactly one structure
    // decision.
    if (structureDecisions != 1) {
      throw new IllegalStateException(
          "Native constructor no longer has exactly one structure check");
    }
  }

  /** Pins the top-left guard preceding the building lookup. */
  private static void requireNativeTopLeftMetadataAbi(
      ClassNode target,
      MethodNode constructor
  ) {
    String owner = BUILDING_INFO.replace('.', '/');
    String ownerType = "L" + owner + ";";
    String coord = "Lmcjty/lostcities/varia/ChunkCoord;";
    // calculateTopLeft must be a private instance method returning the owner type, matched by
    // exact bits since the owner is not under net.minecraft.
    MethodNode method = requireMethod(BUILDING_INFO, target, "calculateTopLeft",
        "()" + ownerType, Opcodes.ACC_PRIVATE, Opcodes.ACC_PUBLIC
            | Opcodes.ACC_PROTECTED | Opcodes.ACC_STATIC
            | Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT);
    // The constructor must call it exactly once with INVOKEVIRTUAL; the loop below then proves the
    // receiver is local 0.
    requireSingleCall(BUILDING_INFO, constructor, owner, "calculateTopLeft",
        "()" + ownerType, Opcodes.INVOKEVIRTUAL);
    for (AbstractInsnNode instruction : constructor.instructions) {
      if (instruction instanceof MethodInsnNode invocation
          && invocation.name.equals("calculateTopLeft")) {
        AbstractInsnNode receiver = previousExecutable(invocation);
        if (!(receiver instanceof VarInsnNode self)
            || self.getOpcode() != Opcodes.ALOAD || self.var != 0) {
          throw new IllegalStateException("Native top-left metadata receiver changed");
        }
      }
    }
    // Turns each executable instruction into a text token: the decimal opcode, plus ":var" for
    // local loads and stores, ":owner.name:desc" for field access, and ":owner.name+desc:itf" for
    // calls. Other instruction kinds contribute the opcode alone.
    List<String> body = new ArrayList<>();
    for (AbstractInsnNode instruction : method.instructions) {
      // Labels, line numbers and frames have negative opcodes in ASM and are skipped, so only
      // executable instructions are compared.
      if (instruction.getOpcode() < 0) continue;
      String tokenPart = Integer.toString(instruction.getOpcode());
      if (instruction instanceof VarInsnNode local) {
        tokenPart += ":" + local.var;
      } else if (instruction instanceof FieldInsnNode field) {
        tokenPart += ":" + field.owner + "." + field.name + ":" + field.desc;
      } else if (instruction instanceof MethodInsnNode call) {
        tokenPart += ":" + call.owner + "." + call.name + call.desc
            + ":" + call.itf;
      }
      body.add(tokenPart);
    }
    String positionField = "180:" + owner + ".multiBuildingPos:Lmcjty/lostcities/api/MultiPos;";
    String positionCall = "182:mcjty/lostcities/api/MultiPos.";
    // Compares the whole method body token by token, so any added, removed or reordered
    // instruction fails; for example the load of local 0 appears as "25:0" in this list.
    if (!body.equals(List.of(
        "25:0", positionField,
        positionCall + "isTopLeft()Z:false", "153",
        "25:0", "176",
        "25:0", "180:" + owner + ".coord:" + coord,
        "25:0", positionField, positionCall + "x()I:false", "116",
        "25:0", positionField, positionCall + "z()I:false", "116",
        "182:mcjty/lostcities/varia/ChunkCoord.offset(II)" + coord + ":false",
        "58:1", "25:1", "25:0",
        "180:" + owner + ".provider:Lmcjty/lostcities/worldgen/IDimensionInfo;",
        "184:" + owner + ".getBuildingInfo(" + coord
            + "Lmcjty/lostcities/worldgen/IDimensionInfo;)" + ownerType + ":false",
        "176"))) {
      throw new IllegalStateException("Native top-left metadata derivation/lookup changed");
    }
    // Takes the first jump in the body, which the token list above proves is the only one.
    JumpInsnNode branch = StreamSupport.stream(method.instructions.spliterator(), false)
        .filter(JumpInsnNode.class::isInstance).map(JumpInsnNode.class::cast)
        .findFirst().orElseThrow();
    AbstractInsnNode branchTarget = branch.label;
    // Skips pseudo-instructions after the label to reach the first executable instruction the jump
    // lands on.
    while (branchTarget != null && branchTarget.getOpcode() < 0) {
      branchTarget = branchTarget.getNext();
    }
    // The jump must land on a load whose preceding executable instruction is a return, so one path
    // returns early and the other goes on to the lookup.
    if (branchTarget == null || branchTarget.getOpcode() != Opcodes.ALOAD
        || previousExecutable(branchTarget).getOpcode() != Opcodes.ARETURN) {
      throw new IllegalStateException("Native top-left metadata branch changed");
    }
  }

  /** Pins the post-todo registrations in the native part and todo helpers. */
  static void requireNativeHelperObservationAbi(ClassNode target) {
    String owner = TERRAIN_FEATURE.replace('.', '/');
    // A helper mixin aimed at any other class fails before any method lookup.
    if (!owner.equals(target.name)) {
      throw minecraftAbiFailure(
          TERRAIN_FEATURE,
          "wrong helper target identity");
    }
    String buildingInfo = "Lmcjty/lostcities/worldgen/lost/BuildingInfo;";
    String blockState = "Lnet/minecraft/world/level/block/state/BlockState;";
    // generatePart must be a public instance method with this exact descriptor; handleTodo below
    // must be a private instance method.
    MethodNode partMethod = requireMethod(
        TERRAIN_FEATURE,
        target,
        "generatePart",
        "(" + buildingInfo
            + "Lmcjty/lostcities/worldgen/lost/cityassets/IBuildingPart;"
            + "Lmcjty/lostcities/worldgen/lost/Transform;"
            + "IIILmcjty/lostcities/worldgen/LostCityTerrainFeature$HardAirSetting;)I",
        Opcodes.ACC_PUBLIC,
        Opcodes.ACC_STATIC | Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT);
    MethodNode todoMethod = requireMethod(
        TERRAIN_FEATURE,
        target,
        "handleTodo",
        "(" + buildingInfo + "ILnet/minecraft/world/level/WorldGenLevel;III" + blockState + ")"
            + blockState,
        Opcodes.ACC_PRIVATE,
        Opcodes.ACC_STATIC | Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT);
    String postTodo = "(Lnet/minecraft/core/BlockPos;Ljava/lang/Runnable;)V";
    // Four single-call checks: generatePart must call addPostTodo, the static updateNeeded and
    // handleTodo exactly once each, and handleTodo must call addPostTodo exactly once.
    requireSingleCall(
        TERRAIN_FEATURE,
        partMethod,
        "mcjty/lostcities/worldgen/lost/BuildingInfo",
        "addPostTodo",
        postTodo,
        Opcodes.INVOKEVIRTUAL);
    requireSingleCall(
        TERRAIN_FEATURE,
        partMethod,
        owner,
        "updateNeeded",
        "(" + buildingInfo + "Lnet/minecraft/core/BlockPos;I)V",
        Opcodes.INVOKESTATIC);
    requireSingleCall(
        TERRAIN_FEATURE,
        partMethod,
        owner,
        "handleTodo",
        "(" + buildingInfo + "ILnet/minecraft/world/level/WorldGenLevel;III" + blockState + ")"
            + blockState,
        Opcodes.INVOKEVIRTUAL);
    requireSingleCall(
        TERRAIN_FEATURE,
        todoMethod,
        "mcjty/lostcities/worldgen/lost/BuildingInfo",
        "addPostTodo",
        postTodo,
        Opcodes.INVOKEVIRTUAL);
  }

  /** Pins the world reads and writes inside the deferred post-todo lambdas. */
  static void requireNativePostTodoExecutionAbi(ClassNode target) {
    String owner = TERRAIN_FEATURE.replace('.', '/');
    if (target == null || !owner.equals(target.name)) {
      throw minecraftAbiFailure(
          TERRAIN_FEATURE, "wrong post-todo target identity");
    }
    String pos = "Lnet/minecraft/core/BlockPos;";
    String state = "Lnet/minecraft/world/level/block/state/BlockState;";
    // The lambda names and descriptors are pinned along with exact access bits given as literals;
    // a renamed or reshaped lambda fails.
    MethodNode generatePartPost = requireUniquePostTodoLambda(target,
        "lambda$generatePart$0", "(" + pos + state + ")V",
        0x1002, Opcodes.ACC_STATIC | Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT);
    MethodNode updateNeededPost = requireUniquePostTodoLambda(target,
        "lambda$updateNeeded$0",
        "(Lmcjty/lostcities/worldgen/lost/BuildingInfo;" + pos + "I)V", 0x100a,
        Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT);
    // The generatePart lambda must read the world once and write once; the updateNeeded lambda
    // must read once and write twice.
    requireNativePostTodoWorldOperations(generatePartPost, 1, 1);
    requireNativePostTodoWorldOperations(updateNeededPost, 1, 2);
    // Counts SIPUSH instructions with operand 260 in the generatePart lambda; exactly one must be
    // present.
    int poiFlags = 0;
    for (AbstractInsnNode instruction : generatePartPost.instructions) {
      if (instruction instanceof IntInsnNode flags
          && flags.getOpcode() == Opcodes.SIPUSH && flags.operand == 260) poiFlags++;
    }
    if (poiFlags != 1) {
      throw minecraftAbiFailure(TERRAIN_FEATURE,
          "POI post-todo update flags differ: expected one SIPUSH 260, matching="
              + poiFlags);
    }
  }

  /**
   * Counts all methods with this name and descriptor first, because requireMethod takes only the
   * first match and would not notice a duplicate.
   */
  private static MethodNode requireUniquePostTodoLambda(
      ClassNode target,
      String name,
      String descriptor,
      int requiredAccess,
      int incompatibleAccess
  ) {
    long matches = target.methods.stream()
        .filter(method -> method.name.equals(name) && method.desc.equals(descriptor))
        .count();
    if (matches != 1) {
      throw minecraftAbiFailure(TERRAIN_FEATURE,
          "ambiguous or missing post-todo lambda " + name + descriptor
          + " matching=" + matches);
    }
    return requireMethod(TERRAIN_FEATURE, target, name,
        descriptor, requiredAccess, incompatibleAccess);
  }

  /**
   * Counts WorldGenLevel getBlockState and setBlock interface calls in one lambda and compares
   * them with the expected numbers; calls to other owners are ignored.
   */
  private static void requireNativePostTodoWorldOperations(
      MethodNode method,
      int expectedReads,
      int expectedWrites
  ) {
    String worldLevel = "net/minecraft/world/level/WorldGenLevel";
    String pos = "Lnet/minecraft/core/BlockPos;";
    String state = "Lnet/minecraft/world/level/block/state/BlockState;";
    int reads = 0;
    int writes = 0;
    for (AbstractInsnNode instruction : method.instructions) {
      if (!(instruction instanceof MethodInsnNode invocation)
          || !invocation.owner.equals(worldLevel)) continue;
      // Both the INVOKEINTERFACE opcode and the interface flag must be set for a call to count.
      boolean interfaceCall = invocation.getOpcode() == Opcodes.INVOKEINTERFACE
          && invocation.itf;
      if (invocation.name.equals("getBlockState")
          && invocation.desc.equals("(" + pos + ")" + state) && interfaceCall) {
        reads++;
      } else if (invocation.name.equals("setBlock")
          && invocation.desc.equals("(" + pos + state + "I)Z") && interfaceCall) {
        writes++;
      } else {
        // Any other WorldGenLevel call, or a matching name invoked in another way, throws at once
        // instead of being counted.
        throw minecraftAbiFailure(TERRAIN_FEATURE,
            "unexpected post-todo WorldGenLevel operation in " + method.name
            + method.desc + ": " + invocation.name + invocation.desc
            + " opcode=" + invocation.getOpcode()
            + " interface=" + invocation.itf);
      }
    }
    // For example expected reads of 1 and writes of 2 with two reads found fails, and the message
    // lists both expected and actual counts.
    if (reads != expectedReads || writes != expectedWrites) {
      throw minecraftAbiFailure(TERRAIN_FEATURE,
          "post-todo WorldGenLevel operation counts differ in " + method.name
          + method.desc + ": expected reads=" + expectedReads
          + " writes=" + expectedWrites + " actual reads=" + reads
          + " writes=" + writes);
    }
  }

  /**
   * Loads each palette target without initializing it, then requires both its ABI and applied
   * flags; the first target lacking either throws, naming that target.
   */
  static void requireReferencePaletteLeaseApplied() {
    for (String targetName : PALETTE_LEASE_TARGETS) {
      try {
        Class.forName(targetName, false,
            DtcCitiesMixinPlugin.class.getClassLoader());
      } catch (ClassNotFoundException missingTarget) {
        throw new IllegalStateException(
            "Required native palette lease target is unavailable: " + targetName,
            missingTarget);
      }
      if (!PALETTE_LEASE_ABI.get(targetName).get()
          || !PALETTE_LEASE_APPLIED.get(targetName).get()) {
        throw new IllegalStateException(
            "Native palette lease mixin was not verified/applied: " + targetName);
      }
    }
  }

  /**
   * Runs on the untouched palette target and first rejects any sign the lease has already been
   * installed: the lease interface, a field starting with the lease field name, either bridge
   * method name, or any call into the lease or style resolver. This keeps the exact call counts
   * that postApply checks attributable to this plugin's mixins.
   */
  static void requireReferencePaletteLeaseAbi(String targetName, ClassNode target) {
    requirePaletteLeaseTarget(targetName, target);
    if (target.interfaces.contains(LEASE_ACCESS)
        || target.fields.stream().anyMatch(
            field -> field.name.startsWith(LEASE_FIELD))
        || target.methods.stream().anyMatch(
            method -> method.name.equals("dtcCities$bindPaletteLease")
                || method.name.equals("dtcCities$paletteLease"))) {
      throw paletteLeaseAbiFailure("Pre-existing native palette ownership seam");
    }
    for (MethodNode method : target.methods) {
      for (AbstractInsnNode instruction : method.instructions) {
        if (instruction instanceof MethodInsnNode call
            && (call.owner.equals(LEASE) || call.owner.equals(STYLE_RESOLVER))) {
          throw paletteLeaseAbiFailure(
              "Pre-existing native palette core dispatch");
        }
      }
    }
    // The asset registry has its own member set and returns early; Building and BuildingPart share
    // the checks after it.
    boolean registry = NATIVE_ASSET_REGISTRY.equals(targetName);
    if (registry) {
      requirePaletteLeaseField(target, "assets", "Ljava/util/Map;", Opcodes.ACC_PRIVATE
          | Opcodes.ACC_FINAL);
      requirePaletteLeaseField(target, "registryKey",
          "Lnet/minecraft/resources/ResourceKey;",
          Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL);
      requirePaletteLeaseField(target, "assetConstructor",
          "Ljava/util/function/Function;",
          Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL);
      // get(level, id) is the lookup the three string-keyed methods must each call exactly once,
      // with no other call of that name.
      MethodNode get = requirePaletteLeaseMethod(target, "get", "(" + COMMON_LEVEL
          + IDENTIFIER + ")" + ASSET);
      // Each of get, getOrThrow and getOrWarn taking a String must exist as a public instance
      // method and call the identifier-keyed get once.
      for (String methodName : List.of("get", "getOrThrow", "getOrWarn")) {
        requirePaletteLeaseCallCount(requirePaletteLeaseMethod(target, methodName,
            "(" + COMMON_LEVEL + "Ljava/lang/String;)" + ASSET), target.name,
            "get", get.desc, Opcodes.INVOKEVIRTUAL, false, 1);
      }
      requirePaletteLeaseMethod(target, "reset", "()V");
      requirePaletteLeaseMethod(target, "loadAll", "(" + COMMON_LEVEL + ")V");
      requirePaletteLeaseMethod(target, "getIterable", "()Ljava/lang/Iterable;");
      requirePaletteLeaseMethod(target, "getNumAssets", "(" + COMMON_LEVEL + ")I");
      // Within the identifier-keyed get there must be one registryAccess interface call, one
      // Map.putIfAbsent and one ILostCityAsset.init, each as an interface call.
      requirePaletteLeaseCallCount(get,
          "net/minecraft/world/level/CommonLevelAccessor", "registryAccess",
          "()Lnet/minecraft/core/RegistryAccess;", Opcodes.INVOKEINTERFACE, true, 1);
      requirePaletteLeaseCallCount(get, "java/util/Map", "putIfAbsent",
          "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;",
          Opcodes.INVOKEINTERFACE, true, 1);
      requirePaletteLeaseCallCount(get,
          "mcjty/lostcities/api/ILostCityAsset", "init",
          "(" + COMMON_LEVEL + ")V", Opcodes.INVOKEINTERFACE, true, 1);
      return;
    }
    // Building is constructed from BuildingRE and BuildingPart from BuildingPartRE; the rest of
    // the checks are shared.
    String referenceType = NATIVE_BUILDING.equals(targetName)
        ? "BuildingRE" : "BuildingPartRE";
    requirePaletteLeaseMethod(target, "<init>",
        "(Lmcjty/lostcities/worldgen/lost/regassets/" + referenceType + ";)V");
    MethodNode local = requirePaletteLeaseMethod(target, "getLocalPalette",
        "(" + COMMON_LEVEL + ")" + PALETTE);
    // The name field must be private final, localPalette private volatile, and refPaletteName
    // private with no other modifier among those tested.
    requirePaletteLeaseField(target, "name", IDENTIFIER,
        Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL);
    requirePaletteLeaseField(target, "localPalette", PALETTE,
        Opcodes.ACC_PRIVATE | Opcodes.ACC_VOLATILE);
    requirePaletteLeaseField(target, "refPaletteName",
        "Ljava/lang/String;", Opcodes.ACC_PRIVATE);
    // getLocalPalette must call the registry's getOrThrow once and read the static PALETTES
    // registry once.
    requirePaletteLeaseCallCount(local, NATIVE_ASSET_REGISTRY.replace('.', '/'),
        "getOrThrow", "(" + COMMON_LEVEL + "Ljava/lang/String;)"
            + ASSET, Opcodes.INVOKEVIRTUAL, false, 1);
    requirePaletteLeaseFieldCount(local,
        "mcjty/lostcities/worldgen/lost/cityassets/AssetRegistries", "PALETTES",
        "L" + NATIVE_ASSET_REGISTRY.replace('.', '/') + ";",
        Opcodes.GETSTATIC, 1);
    // It must also read localPalette exactly twice and write it exactly once.
    requirePaletteLeaseFieldCount(local, target.name, "localPalette", PALETTE,
        Opcodes.GETFIELD, 2);
    requirePaletteLeaseFieldCount(local, target.name, "localPalette", PALETTE,
        Opcodes.PUTFIELD, 1);
  }

  /** Verifies the applied palette lease bridges and their guard ordering. */
  static void requireReferencePaletteLeaseBridges(
      String targetName,
      ClassNode target
  ) {
    requirePaletteLeaseTarget(targetName, target);
    // The registry has no lease field of its own; its checks instead count static dispatches into
    // the lease and style resolver across the whole class.
    if (NATIVE_ASSET_REGISTRY.equals(targetName)) {
      String lookup = "(L" + NATIVE_ASSET_REGISTRY.replace('.', '/')
          + ";" + COMMON_LEVEL + IDENTIFIER + OPERATION + ")" + ASSET;
      requirePaletteLeaseCoreCalls(target, "lookup", lookup, 1);
      requirePaletteLeaseCoreCalls(target, "requireNoGlobalRegistryOperation",
          "()V", 2);
      requirePaletteLeaseCoreCalls(target, "requireNoGlobalRegistryOperation",
          "(" + COMMON_LEVEL + ")V", 2);
      // Every call owned by the lease in any method must be one of these signatures with exactly
      // these counts, so an extra or missing call of either guard fails.
      requireExactPaletteCoreCalls(target, LEASE, Map.of(
          "lookup" + lookup, 1,
          "requireNoGlobalRegistryOperation()V", 2,
          "requireNoGlobalRegistryOperation(" + COMMON_LEVEL + ")V", 2));
      // Same rule for the style resolver: one private-lookup test, one lookup and two calls of
      // each style guard.
      requireExactPaletteCoreCalls(target, STYLE_RESOLVER, Map.of(
          "hasPrivateLookup(" + COMMON_LEVEL + ")Z", 1,
          "lookup" + lookup, 1,
          "requireNoGlobalOperation()V", 2,
          "requireNoGlobalOperation(" + COMMON_LEVEL + ")V", 2));
      requirePrivateStyleRegistryRoute(target);
      // For each method holding a lease registry guard, that same method must hold exactly one
      // style guard with the same descriptor, and the style guard must come first.
      for (MethodNode method : target.methods) {
        for (AbstractInsnNode instruction : method.instructions) {
          if (instruction instanceof MethodInsnNode leaseGuard
              && leaseGuard.owner.equals(LEASE)
              && leaseGuard.name.equals("requireNoGlobalRegistryOperation")) {
            requirePaletteLeaseCallCount(method, STYLE_RESOLVER,
                "requireNoGlobalOperation", leaseGuard.desc,
                Opcodes.INVOKESTATIC, false, 1);
            // coreCall returns the first style guard in the method, which the count just above
            // proves is the only one.
            var styleGuard = coreCall(method, STYLE_RESOLVER,
                "requireNoGlobalOperation");
            if (method.instructions.indexOf(styleGuard)
                >= method.instructions.indexOf(leaseGuard)) {
              throw paletteLeaseAbiFailure(
                  "Style registry guard is not before the existing lease guard");
            }
          }
        }
      }
      return;
    }
    // Building and BuildingPart must now implement the lease access interface and carry a private
    // volatile lease field.
    if (!target.interfaces.contains(LEASE_ACCESS)) {
      throw paletteLeaseAbiFailure("Missing per-asset ownership interface");
    }
    requirePaletteLeaseField(target, LEASE_FIELD, "L" + LEASE + ";",
        Opcodes.ACC_PRIVATE | Opcodes.ACC_VOLATILE);
    // The accessor method named like the field must read the field exactly once.
    requirePaletteLeaseFieldCount(requirePaletteLeaseMethod(target, LEASE_FIELD,
        "()L" + LEASE + ";"), target.name, LEASE_FIELD,
        "L" + LEASE + ";", Opcodes.GETFIELD, 1);
    MethodNode attach = requirePaletteLeaseMethod(target,
        "dtcCities$bindPaletteLease", "(L" + LEASE + ";)V");
    // The bind method must be synchronized, so two binds on the same object cannot interleave.
    if ((attach.access & Opcodes.ACC_SYNCHRONIZED) == 0) {
      throw paletteLeaseAbiFailure("Ownership binding is not object-local synchronized");
    }
    // Binding must call validateAttachment once and write the lease field once.
    requirePaletteLeaseCallCount(attach, LEASE, "validateAttachment",
        "(Ljava/lang/Object;L" + LEASE + ";L" + LEASE + ";)V",
        Opcodes.INVOKESTATIC, false, 1);
    requirePaletteLeaseFieldCount(attach, target.name, LEASE_FIELD,
        "L" + LEASE + ";", Opcodes.PUTFIELD, 1);
    requirePaletteLeaseCoreCalls(target, "getter",
        "(Ljava/lang/Object;" + COMMON_LEVEL + OPERATION + ")" + PALETTE, 1);
    // Across the whole class, the lease may only be called for validateAttachment and getter once
    // each, and the style resolver only for requireNoAssetGetter once.
    requireExactPaletteCoreCalls(target, LEASE, Map.of(
        "validateAttachment(Ljava/lang/Object;L" + LEASE + ";L" + LEASE + ";)V", 1,
        "getter(Ljava/lang/Object;" + COMMON_LEVEL + OPERATION + ")" + PALETTE, 1));
    requireExactPaletteCoreCalls(target, STYLE_RESOLVER,
        Map.of("requireNoAssetGetter(" + COMMON_LEVEL + ")V", 1));
    // coreMethod picks the method holding the lease getter call; inside it the style asset guard
    // must come before that call.
    MethodNode getter = coreMethod(target, LEASE, "getter");
    var styleAssetGuard = coreCall(getter, STYLE_RESOLVER, "requireNoAssetGetter");
    if (getter.instructions.indexOf(styleAssetGuard)
        >= getter.instructions.indexOf(coreCall(getter, LEASE, "getter"))) {
      throw paletteLeaseAbiFailure(
          "Style asset guard is not before the existing native getter wrapper");
    }
  }

  /**
   * Collects every call owned by ownerName across all methods and requires each to be a static
   * non-interface call with a listed signature. The resulting counts must then equal the expected
   * map exactly; for example expecting two calls of a signature and finding one fails, and so does
   * finding none.
   */
  private static void requireExactPaletteCoreCalls(
      ClassNode target,
      String ownerName,
      Map<String, Integer> expectedCalls
  ) {
    var actual = new HashMap<String, Integer>();
    for (MethodNode method : target.methods) {
      for (AbstractInsnNode instruction : method.instructions) {
        if (!(instruction instanceof MethodInsnNode call)
            || !call.owner.equals(ownerName)) continue;
        String signature = call.name + call.desc;
        if (call.getOpcode() != Opcodes.INVOKESTATIC || call.itf
            || !expectedCalls.containsKey(signature)) {
          throw paletteLeaseAbiFailure(
              "Unexpected/changed private palette dispatch "
                  + ownerName + "." + signature);
        }
        // Counts are keyed by name plus descriptor, so overloads such as the two guard variants
        // are tallied apart.
        actual.merge(signature, 1, Integer::sum);
      }
    }
    if (!actual.equals(expectedCalls)) {
      throw paletteLeaseAbiFailure(
          "Missing/duplicate private palette dispatch for " + ownerName);
    }
  }

  /** Proves the private style lookup is tried before the existing lease lookup. */
  private static void requirePrivateStyleRegistryRoute(ClassNode target) {
    // Works on the first method that calls the style resolver's lookup.
    MethodNode method = coreMethod(target, STYLE_RESOLVER, "lookup");
    var hasPrivate = coreCall(method, STYLE_RESOLVER, "hasPrivateLookup");
    var styleLookup = coreCall(method, STYLE_RESOLVER, "lookup");
    var leaseLookup = coreCall(method, LEASE, "lookup");
    // The instruction right after the private-lookup test must be IFEQ whose label lies between
    // the style lookup and the lease lookup.
    AbstractInsnNode branch = nextExecutable(hasPrivate);
    int styleOrdinal = method.instructions.indexOf(styleLookup);
    int leaseOrdinal = method.instructions.indexOf(leaseLookup);
    // Together these conditions require the shape: if the private lookup exists, return the style
    // lookup; otherwise fall through and return the lease lookup. Both lookups must be followed
    // directly by a return.
    if (!(branch instanceof JumpInsnNode jump)
        || jump.getOpcode() != Opcodes.IFEQ
        || method.instructions.indexOf(hasPrivate) >= styleOrdinal
        || styleOrdinal >= leaseOrdinal
        || method.instructions.indexOf(jump.label) <= styleOrdinal
        || method.instructions.indexOf(jump.label) >= leaseOrdinal
        || nextExecutable(styleLookup) == null
        || nextExecutable(styleLookup).getOpcode() != Opcodes.ARETURN
        || nextExecutable(leaseLookup) == null
        || nextExecutable(leaseLookup).getOpcode() != Opcodes.ARETURN) {
      throw paletteLeaseAbiFailure(
          "Native Style lookup does not preserve the conditional existing lease path");
    }
  }

  /**
   * Returns the first method in class order that holds a call with this owner and name; callers
   * rely on the exact-count checks to make that method unique.
   */
  private static MethodNode coreMethod(
      ClassNode target,
      String ownerName,
      String callName
  ) {
    for (MethodNode method : target.methods) {
      for (AbstractInsnNode instruction : method.instructions) {
        if (instruction instanceof MethodInsnNode call
            && call.owner.equals(ownerName) && call.name.equals(callName)) {
          return method;
        }
      }
    }
    throw paletteLeaseAbiFailure(
        "Missing private palette bridge method for " + callName);
  }

  /**
   * Returns the first matching call in the method, or throws if the method has none.
   */
  private static MethodInsnNode coreCall(
      MethodNode method,
      String ownerName,
      String callName
  ) {
    for (AbstractInsnNode instruction : method.instructions) {
      if (instruction instanceof MethodInsnNode call
          && call.owner.equals(ownerName) && call.name.equals(callName)) {
        return call;
      }
    }
    throw paletteLeaseAbiFailure(
        "Missing colocated private palette dispatch " + callName);
  }

  /**
   * Skips labels, line numbers and frames; returns null when the list ends first.
   */
  private static AbstractInsnNode nextExecutable(AbstractInsnNode instruction) {
    AbstractInsnNode candidate = instruction.getNext();
    while (candidate != null && candidate.getOpcode() < 0) {
      candidate = candidate.getNext();
    }
    return candidate;
  }

  /**
   * The target must be one of the palette targets, present, and carry the same internal name as
   * the dotted target name.
   */
  private static void requirePaletteLeaseTarget(
      String targetName,
      ClassNode target
  ) {
    if (!PALETTE_LEASE_TARGETS.contains(targetName) || target == null
        || !targetName.replace('.', '/').equals(target.name)) {
      throw paletteLeaseAbiFailure("Missing/foreign target " + targetName);
    }
  }

  /**
   * The single matching method must be public and carry none of private, protected, static, native
   * or abstract, so these checks also apply to methods the mixins add.
   */
  private static MethodNode requirePaletteLeaseMethod(
      ClassNode target,
      String name,
      String descriptor
  ) {
    List<MethodNode> matches = target.methods.stream()
        .filter(method -> method.name.equals(name)
            && method.desc.equals(descriptor))
        .toList();
    if (matches.size() != 1
        || (matches.getFirst().access & Opcodes.ACC_PUBLIC) == 0
        || (matches.getFirst().access & (Opcodes.ACC_PRIVATE
        | Opcodes.ACC_PROTECTED | Opcodes.ACC_STATIC
        | Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT)) != 0) {
      throw paletteLeaseAbiFailure(
          "Missing/duplicate/changed method " + name + descriptor);
    }
    return matches.getFirst();
  }

  /**
   * Fields are matched by name only, so two fields of the same name with different types fail as a
   * duplicate. Among visibility, static, final and volatile, the access must equal exactly the
   * given bits.
   */
  private static void requirePaletteLeaseField(
      ClassNode target,
      String name,
      String descriptor,
      int access
  ) {
    List<FieldNode> matches = target.fields.stream()
        .filter(field -> field.name.equals(name)).toList();
    if (matches.size() != 1 || !matches.getFirst().desc.equals(descriptor)
        || (matches.getFirst().access & (VISIBILITY | Opcodes.ACC_STATIC
            | Opcodes.ACC_FINAL | Opcodes.ACC_VOLATILE))
        != access) {
      throw paletteLeaseAbiFailure("Missing/duplicate/changed field " + name);
    }
  }

  /**
   * Counts field instructions with this owner, name, descriptor and opcode in one method and
   * requires the exact number.
   */
  private static void requirePaletteLeaseFieldCount(
      MethodNode method,
      String owner,
      String name,
      String descriptor,
      int opcode,
      int expectedCount
  ) {
    int matches = 0;
    for (AbstractInsnNode instruction : method.instructions) {
      if (instruction instanceof FieldInsnNode field
          && field.owner.equals(owner) && field.name.equals(name)
          && field.desc.equals(descriptor) && field.getOpcode() == opcode) {
        matches++;
      }
    }
    if (matches != expectedCount) {
      throw paletteLeaseAbiFailure("Changed field access " + name + " in " + method.name);
    }
  }

  /**
   * Counts every call with the owner and name, and separately those also matching descriptor,
   * opcode and interface flag. Both counts must equal the expected number, so an overload or a
   * differently dispatched call of the same name fails; for example an expected count of 1 with
   * two same-name calls, one exact, throws.
   */
  private static void requirePaletteLeaseCallCount(
      MethodNode method,
      String owner,
      String name,
      String descriptor,
      int opcode,
      boolean itf,
      int expectedCount
  ) {
    int exactMatches = 0;
    int sameNameMatches = 0;
    for (AbstractInsnNode instruction : method.instructions) {
      if (!(instruction instanceof MethodInsnNode call)
          || !call.owner.equals(owner) || !call.name.equals(name)) continue;
      sameNameMatches++;
      if (call.desc.equals(descriptor) && call.getOpcode() == opcode
          && call.itf == itf) {
        exactMatches++;
      }
    }
    if (exactMatches != expectedCount || sameNameMatches != expectedCount) {
      throw paletteLeaseAbiFailure("Changed direct call " + name + " in " + method.name);
    }
  }

  /**
   * Counts static non-interface lease calls with this name and descriptor across every method of
   * the class.
   */
  private static void requirePaletteLeaseCoreCalls(
      ClassNode target,
      String name,
      String descriptor,
      int expectedCount
  ) {
    int exactMatches = 0;
    int sameNameMatches = 0;
    for (MethodNode method : target.methods) {
      for (AbstractInsnNode instruction : method.instructions) {
        if (!(instruction instanceof MethodInsnNode call)
            || !call.owner.equals(LEASE)
            || !call.name.equals(name) || !call.desc.equals(descriptor)) continue;
        sameNameMatches++;
        if (call.desc.equals(descriptor)
            && call.getOpcode() == Opcodes.INVOKESTATIC && !call.itf) {
          exactMatches++;
        }
      }
    }
    if (exactMatches != expectedCount || sameNameMatches != expectedCount) {
      throw paletteLeaseAbiFailure("Missing/changed core dispatch " + name);
    }
  }

  /**
   * Shared message prefix for every palette lease failure.
   */
  private static IllegalStateException paletteLeaseAbiFailure(String detail) {
    return new IllegalStateException(
        "Lost Cities reference-palette lease ABI differs: " + detail);
  }

  /** Pins the driver methods observed by the chunk driver mixin. */
  static void requireDriverObservationAbi(ClassNode target) {
    // The driver target must be present and carry the chunk-driver internal name.
    if (target == null
        || !CHUNK_DRIVER.replace('.', '/').equals(target.name)) {
      throw new IllegalStateException(
          "Missing/foreign Lost Cities driver observation target");
    }
    int driverLayer = VISIBILITY;
    for (Map.Entry<String, Integer> expected
        : DRIVER_OBSERVATION_METHODS.entrySet()) {
      // Each key is method name plus descriptor; exactly one method must match, its visibility
      // bits must equal the recorded value, and it must be neither static, native nor abstract.
      List<MethodNode> matches = target.methods.stream()
          .filter(method -> expected.getKey().equals(method.name + method.desc))
          .toList();
      if (matches.size() != 1
          || (matches.getFirst().access & driverLayer) != expected.getValue()
          || (matches.getFirst().access
              & (Opcodes.ACC_STATIC | Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT)) != 0) {
        throw new IllegalStateException(
            "Lost Cities driver observation ABI differs: " + expected.getKey());
      }
    }
    // Takes the first method named setBlock; it must call the section cache's put exactly once
    // with INVOKEVIRTUAL.
    MethodNode setBlock = target.methods.stream()
        .filter(method -> method.name.equals("setBlock"))
        .findFirst()
        .orElseThrow();
    requireSingleCall(CHUNK_DRIVER, setBlock,
        SECTION_CACHE.replace('.', '/'), "put",
        "(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;)V",
        Opcodes.INVOKEVIRTUAL);
  }

  /** Pins the native section-cache contract before a DTC-owned bridge is installed. */
  static void requireExplicitAirCacheAbi(ClassNode target) {
    if (target == null
        || !SECTION_CACHE.replace('.', '/').equals(target.name)) {
      throw new IllegalStateException("Native explicit-AIR cache target differs");
    }
    // minY and maxY must be private final ints that are not public, protected or static.
    for (String field : List.of("minY", "maxY")) {
      requireField(SECTION_CACHE, target, field, "I",
          Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL,
          Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED | Opcodes.ACC_STATIC);
    }
    // generate and clear must both be private instance methods that are neither native nor
    // abstract.
    MethodNode generate = requireNativeStateMethod(target, "generate",
        "(Lnet/minecraft/world/level/chunk/BulkSectionAccess;)V",
        Opcodes.ACC_PRIVATE, Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED
            | Opcodes.ACC_STATIC | Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT);
    requireNativeStateMethod(target, "clear", "()V",
        Opcodes.ACC_PRIVATE, Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED
            | Opcodes.ACC_STATIC | Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT);
    int sectionRead = 0;
    // Only reads of isEmpty on the driver's inner S type are examined; exactly one must exist.
    for (AbstractInsnNode instruction : generate.instructions) {
      if (!(instruction instanceof FieldInsnNode field)
          || !field.owner.equals(CHUNK_DRIVER.replace('.', '/') + "$S")
          || !field.name.equals("isEmpty")) continue;
      sectionRead++;
      if (field.getOpcode() != Opcodes.GETFIELD || !field.desc.equals("Z")) {
        throw new IllegalStateException("Native explicit-AIR section empty read differs");
      }
      // Walking backwards from the read, the sequence must be: this cache array field, load of the
      // int in local 2, array element load, store to local 3, load of local 3, then the isEmpty
      // read, that is local3 = cache[local2] and then local3.isEmpty.
      AbstractInsnNode receiverLoad = previousExecutable(field);
      if (!(receiverLoad instanceof VarInsnNode receiver)
          || receiver.getOpcode() != Opcodes.ALOAD || receiver.var != 3) {
        throw new IllegalStateException("Native explicit-AIR section receiver local differs");
      }
      AbstractInsnNode assignment = previousExecutable(receiverLoad);
      if (!(assignment instanceof VarInsnNode store)
          || store.getOpcode() != Opcodes.ASTORE || store.var != 3) {
        throw new IllegalStateException("Native explicit-AIR section local assignment differs");
      }
      AbstractInsnNode sectionLoad = previousExecutable(assignment);
      if (sectionLoad == null || sectionLoad.getOpcode() != Opcodes.AALOAD) {
        throw new IllegalStateException("Native explicit-AIR section array selection differs");
      }
      AbstractInsnNode indexLoad = previousExecutable(sectionLoad);
      if (!(indexLoad instanceof VarInsnNode index)
          || index.getOpcode() != Opcodes.ILOAD || index.var != 2) {
        throw new IllegalStateException("Native explicit-AIR section index local differs");
      }
      AbstractInsnNode cacheLoad = previousExecutable(indexLoad);
      if (!(cacheLoad instanceof FieldInsnNode cache)
          || cache.getOpcode() != Opcodes.GETFIELD
          || !cache.owner.equals(target.name)
          || !cache.name.equals("cache")
          || !cache.desc.equals("[L"
          + CHUNK_DRIVER.replace('.', '/') + "$S;")) {
        throw new IllegalStateException("Native explicit-AIR source cache differs");
      }
    }
    // Zero reads or more than one both fail, so the empty test stays at a single point.
    if (sectionRead != 1) {
      throw new IllegalStateException("Native explicit-AIR empty-read count differs");
    }
  }

  /**
   * Mirror of nextExecutable; returns null when no executable instruction comes before.
   */
  private static AbstractInsnNode previousExecutable(AbstractInsnNode instruction) {
    AbstractInsnNode candidate = instruction.getPrevious();
    while (candidate != null && candidate.getOpcode() < 0) {
      candidate = candidate.getPrevious();
    }
    return candidate;
  }

  /** Pins the original native-state methods before their accessors are added. */
  static void requireNativeStateAccessAbi(ClassNode target) {
    // Checks each of the five original methods before the mixin adds its bridges, using the
    // descriptor each name maps to.
    requireNativeStateTarget(target);
    for (Map.Entry<String, String> expected : NATIVE_STATE_ACCESSORS.entrySet()) {
      requireNativeStateOriginalMethod(target, expected.getKey(),
          nativeStateDescriptor(expected.getKey()));
    }
  }

  /** Proves every accessor is a single passive call to its original method. */
  static void requireNativeStateAccessBridges(ClassNode target) {
    // After application the interface must be present and each bridge must be a public instance
    // method whose body only forwards to its original.
    requireNativeStateTarget(target);
    if (!target.interfaces.contains(NATIVE_STATE_ACCESS)) {
      throw new IllegalStateException(
          "Lost Cities native-state access interface was not applied");
    }
    for (Map.Entry<String, String> expected : NATIVE_STATE_ACCESSORS.entrySet()) {
      String descriptor = nativeStateDescriptor(expected.getKey());
      var original = requireNativeStateOriginalMethod(target, expected.getKey(),
          descriptor);
      // A private original must be reached with INVOKESPECIAL and any other with INVOKEVIRTUAL,
      // matching what the bridge's call is checked against.
      int call = (original.access & Opcodes.ACC_PRIVATE) != 0
          ? Opcodes.INVOKESPECIAL : Opcodes.INVOKEVIRTUAL;
      MethodNode bridge = requireNativeStateMethod(target, expected.getValue(),
          descriptor,
          Opcodes.ACC_PUBLIC,
          Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED | Opcodes.ACC_STATIC
              | Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT);
      int loads = 0;
      int calls = 0;
      int returns = 0;
      // Only local loads in order from 0, the one call and the return are allowed; a load out of
      // order, such as local 1 before local 0, reaches the final branch and throws.
      for (AbstractInsnNode instruction : bridge.instructions) {
        if (instruction.getOpcode() < 0) continue;
        if (instruction instanceof VarInsnNode local
            && local.getOpcode() == Opcodes.ALOAD && local.var == loads) {
          loads++;
        } else if (instruction instanceof MethodInsnNode designated
            && designated.getOpcode() == call && !designated.itf
            && designated.owner.equals(target.name)
            && designated.name.equals(expected.getKey())
            && designated.desc.equals(descriptor)) {
          calls++;
        } else if (instruction.getOpcode() == Opcodes.ARETURN) {
          returns++;
        } else {
          throw new IllegalStateException(
              "Lost Cities native-state access bridge has unexpected instructions: "
                  + expected.getValue());
        }
      }
      // Loads count this plus the parameters: transformBlockState takes two parameters, so 3
      // loads; getTypeForBlock takes one, so 2; the set getters take none, so 1.
      int expectedLoads = switch (expected.getKey()) {
        case "transformBlockState" -> 3;
        case "getTypeForBlock" -> 2;
        default -> 1;
      };
      if (calls != 1 || returns != 1 || loads != expectedLoads) {
        throw new IllegalStateException(
            "Lost Cities native-state access bridge is not a single passive call: "
                + expected.getValue());
      }
    }
  }

  /**
   * The original must be an instance method that is neither protected, native nor abstract;
   * transformBlockState may be private or public, and the others must be private.
   */
  private static MethodNode requireNativeStateOriginalMethod(
      ClassNode target,
      String name,
      String descriptor
  ) {
    MethodNode method = requireNativeStateMethod(target, name, descriptor,
        0, Opcodes.ACC_PROTECTED | Opcodes.ACC_STATIC
            | Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT);
    // Comparing the masked visibility for equality means private combined with another visibility
    // bit would also fail.
    int access = method.access & VISIBILITY;
    boolean expectedAccess = name.equals("transformBlockState")
        ? access == Opcodes.ACC_PRIVATE || access == Opcodes.ACC_PUBLIC
        : access == Opcodes.ACC_PRIVATE;
    if (!expectedAccess) {
      throw new IllegalStateException(
          "Lost Cities native-state method ABI differs: " + name + descriptor);
    }
    return method;
  }

  /**
   * The three set getters share the no-argument Set descriptor through the default branch.
   */
  private static String nativeStateDescriptor(String method) {
    return switch (method) {
      case "transformBlockState" -> NATIVE_STATE_TRANSFORM_DESCRIPTOR;
      case "getTypeForBlock" -> "(Lnet/minecraft/world/level/block/state/BlockState;)"
          + "Lnet/minecraft/world/level/block/entity/BlockEntityType;";
      default -> "()Ljava/util/Set;";
    };
  }

  private static void requireNativeStateTarget(ClassNode target) {
    if (target == null
        || !TERRAIN_FEATURE.replace('.', '/').equals(target.name)) {
      throw new IllegalStateException(
          "Lost Cities native-state target class identity differs");
    }
  }

  /**
   * Exactly one method with this name and descriptor, with all required bits set and no forbidden
   * bit set.
   */
  private static MethodNode requireNativeStateMethod(
      ClassNode target,
      String name,
      String descriptor,
      int required,
      int forbidden
  ) {
    List<MethodNode> matches = target.methods.stream()
        .filter(method -> method.name.equals(name)
            && method.desc.equals(descriptor))
        .toList();
    if (matches.size() != 1
        || (matches.getFirst().access & required) != required
        || (matches.getFirst().access & forbidden) != 0) {
      throw new IllegalStateException(
          "Lost Cities native-state method ABI differs: " + name + descriptor);
    }
    return matches.getFirst();
  }

  /** Rejects Lost Cities targets whose required mixin methods are missing or changed kind. */
  static void requireTargetAbi(String targetClassName, ClassNode target) {
    // Methods to check come from the compatibility contract; a target with no entry there is
    // skipped.
    List<String> expectedMethods =
        LostCitiesCompatibility.requiredMixinTargetMethods().get(targetClassName);
    if (expectedMethods == null) return;
    if (target == null) {
      throw new IllegalStateException(
          "Missing Lost Cities target bytecode for " + targetClassName);
    }
    // Sorted sets keep the failure message in a stable order, listing every missing method and
    // every static or instance mismatch at once.
    Set<String> missing = new TreeSet<>();
    Set<String> wrongInvocationKind = new TreeSet<>();
    for (String expectedMethod : expectedMethods) {
      MethodNode method = target.methods.stream()
          .filter(candidate -> expectedMethod.equals(
              candidate.name + candidate.desc))
          .findFirst()
          .orElse(null);
      if (method == null) {
        missing.add(expectedMethod);
        continue;
      }
      // Only the static modifier is compared against the contract; visibility is not checked here.
      boolean isStatic = (method.access & Opcodes.ACC_STATIC) != 0;
      boolean expectedStatic =
          LostCitiesCompatibility.requiredMixinTargetMethodIsStatic(
              targetClassName, expectedMethod);
      if (isStatic != expectedStatic) {
        wrongInvocationKind.add(expectedMethod
            + " expected=" + (expectedStatic ? "static" : "instance"));
      }
    }
    if (!missing.isEmpty() || !wrongInvocationKind.isEmpty()) {
      throw new IllegalStateException(
          "Unsupported Lost Cities ABI for " + targetClassName
              + " under contract "
              + LostCitiesCompatibility.RUNTIME_CONTRACT_ROOT_SHA256
              + "; missing=" + missing
              + "; wrong_invocation_kind=" + wrongInvocationKind);
    }
    // The ABI flag is recorded only for the driver, terrain feature and highway; other targets in
    // the contract just pass.
    if (CHUNK_DRIVER.equals(targetClassName)) {
      CHUNK_DRIVER_ABI_VERIFIED.set(true);
    } else if (TERRAIN_FEATURE.equals(targetClassName)) {
      TERRAIN_FEATURE_ABI_VERIFIED.set(true);
    } else if (HIGHWAY.equals(targetClassName)) {
      HIGHWAY_ABI_VERIFIED.set(true);
    }
  }

  /** Proves the world-generation access mixin targets keep their public methods. */
  static void requireNativeAccessObservationAbi(
      String targetClassName,
      ClassNode target
  ) {
    // Only WorldGenRegion and ChunkAccess are checked here; other targets return at once.
    if (!WORLD_GEN_REGION.equals(targetClassName)
        && !CHUNK_ACCESS.equals(targetClassName)) return;
    if (target == null || !targetClassName.replace('.', '/').equals(target.name)) {
      throw minecraftAbiFailure(
          targetClassName, "native access observation target identity differs");
    }
    // Both targets are under net.minecraft, so accessMatches compares by visibility rank;
    // requiring public still means the method must be public, and it must not be static or
    // abstract.
    if (WORLD_GEN_REGION.equals(targetClassName)) {
      requireMethod(targetClassName,
          target,
          "getChunk",
          "(IILnet/minecraft/world/level/chunk/status/ChunkStatus;Z)"
              + "Lnet/minecraft/world/level/chunk/ChunkAccess;",
          Opcodes.ACC_PUBLIC,
          Opcodes.ACC_STATIC | Opcodes.ACC_ABSTRACT);
    } else {
      requireMethod(targetClassName,
          target,
          "setBlockEntityNbt",
          "(Lnet/minecraft/nbt/CompoundTag;)V",
          Opcodes.ACC_PUBLIC,
          Opcodes.ACC_STATIC | Opcodes.ACC_ABSTRACT);
    }
  }

  /** Proves the Minecraft hooks retain their bytecode shape, not merely their names. */
  static void requireMinecraftChunkPipelineAbi(
      String targetClassName,
      ClassNode target
  ) {
    // Other targets return without checks, so this can run for every target in preApply.
    if (!REQUIRED_MINECRAFT_TARGETS.contains(targetClassName)) {
      return;
    }
    if (target == null) {
      throw minecraftAbiFailure(targetClassName, "target bytecode is absent");
    }
    if (!targetClassName.replace('.', '/').equals(target.name)) {
      throw minecraftAbiFailure(targetClassName, "target class identity differs: "
          + target.name);
    }
    // For the generation task, runUntilWait must be a public instance method, and two private
    // helpers and four fields must exist; as a net.minecraft target, a private requirement accepts
    // any visibility.
    if (CHUNK_GENERATION_TASK.equals(targetClassName)) {
      MethodNode run = requireMethod(targetClassName, target, "runUntilWait",
          "()Ljava/util/concurrent/CompletableFuture;",
          Opcodes.ACC_PUBLIC,
          Opcodes.ACC_STATIC);
      requireMethod(targetClassName, target, "scheduleNextLayer", "()V",
          Opcodes.ACC_PRIVATE, Opcodes.ACC_STATIC);
      requireMethod(targetClassName, target, "getRadiusForLayer",
          "(Lnet/minecraft/world/level/chunk/status/ChunkStatus;Z)I",
          Opcodes.ACC_PRIVATE, Opcodes.ACC_STATIC);
      requireField(targetClassName, target, "chunkMap",
          "Lnet/minecraft/server/level/GeneratingChunkMap;",
          Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL, Opcodes.ACC_STATIC);
      requireField(targetClassName, target, "pos",
          "Lnet/minecraft/world/level/ChunkPos;",
          Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL, Opcodes.ACC_STATIC);
      requireField(targetClassName, target, "scheduledStatus",
          "Lnet/minecraft/world/level/chunk/status/ChunkStatus;",
          Opcodes.ACC_PRIVATE, Opcodes.ACC_STATIC | Opcodes.ACC_FINAL);
      // needsGeneration must not be static, final or volatile, while scheduledStatus need only be
      // non-static and non-final.
      requireField(targetClassName, target, "needsGeneration", "Z",
          Opcodes.ACC_PRIVATE,
          Opcodes.ACC_STATIC | Opcodes.ACC_FINAL | Opcodes.ACC_VOLATILE);
      // runUntilWait must call scheduleNextLayer exactly once with INVOKEVIRTUAL on this class.
      requireSingleCall(targetClassName, run,
          CHUNK_GENERATION_TASK.replace('.', '/'), "scheduleNextLayer", "()V",
          Opcodes.INVOKEVIRTUAL);
      CHUNK_GENERATION_TASK_ABI_VERIFIED.set(true);
      return;
    }
    // Any other required Minecraft target reaching here is the chunk map, whose applyStep must be
    // a public instance method calling ChunkStep.apply exactly once.
    MethodNode chunkRead = requireMethod(targetClassName, target, "applyStep",
        "(Lnet/minecraft/server/level/GenerationChunkHolder;"
            + "Lnet/minecraft/world/level/chunk/status/ChunkStep;"
            + "Lnet/minecraft/util/StaticCache2D;)"
            + "Ljava/util/concurrent/CompletableFuture;",
        Opcodes.ACC_PUBLIC,
        Opcodes.ACC_STATIC);
    requireField(targetClassName, target, "level",
        "Lnet/minecraft/server/level/ServerLevel;",
        Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL, Opcodes.ACC_STATIC);
    requireField(targetClassName, target, "worldGenContext",
        "Lnet/minecraft/world/level/chunk/status/WorldGenContext;",
        Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL, Opcodes.ACC_STATIC);
    requireSingleCall(targetClassName, chunkRead,
        "net/minecraft/world/level/chunk/status/ChunkStep",
        "apply",
        "(Lnet/minecraft/world/level/chunk/status/WorldGenContext;"
            + "Lnet/minecraft/util/StaticCache2D;"
            + "Lnet/minecraft/world/level/chunk/ChunkAccess;)"
            + "Ljava/util/concurrent/CompletableFuture;",
        Opcodes.INVOKEVIRTUAL);
    // Set only after every chunk-map check above has passed.
    CHUNK_MAP_ABI_VERIFIED.set(true);
  }

  private static MethodNode requireMethod(
      String targetClassName,
      ClassNode target,
      String name,
      String descriptor,
      int requiredAccess,
      int incompatibleAccess
  ) {
    // Takes the first match by name and descriptor; duplicates are not detected here.
    MethodNode method = target.methods.stream()
        .filter(candidate -> candidate.name.equals(name)
            && candidate.desc.equals(descriptor))
        .findFirst()
        .orElseThrow(() -> minecraftAbiFailure(
            targetClassName, "missing method " + name + descriptor));
    if (!accessMatches(targetClassName, method.access, requiredAccess,
        incompatibleAccess)) {
      throw minecraftAbiFailure(
          targetClassName, "wrong access for method " + name + descriptor);
    }
    return method;
  }

  /**
   * Same lookup as requireMethod but for fields, throwing through minecraftAbiFailure when missing
   * or wrongly accessed.
   */
  private static void requireField(
      String targetClassName,
      ClassNode target,
      String name,
      String descriptor,
      int requiredAccess,
      int incompatibleAccess
  ) {
    FieldNode field = target.fields.stream()
        .filter(candidate -> candidate.name.equals(name)
            && candidate.desc.equals(descriptor))
        .findFirst()
        .orElseThrow(() -> minecraftAbiFailure(
            targetClassName, "missing field " + name + ":" + descriptor));
    if (!accessMatches(targetClassName, field.access, requiredAccess,
        incompatibleAccess)) {
      throw minecraftAbiFailure(
          targetClassName, "wrong access for field " + name + ":" + descriptor);
    }
  }

  static boolean accessMatches(
      String targetClassName,
      int targetAccess,
      int requiredAccess,
      int incompatibleAccess
  ) {
    // Targets outside net.minecraft use exact bits: every required bit set and no incompatible bit
    // set, visibility included.
    if (!targetClassName.startsWith("net.minecraft.")) {
      return (targetAccess & requiredAccess) == requiredAccess
          && (targetAccess & incompatibleAccess) == 0;
    }
    // For Minecraft targets the visibility bits are stripped from both masks, so only other
    // modifiers such as static or final are compared exactly.
    int requiredMemberAccess = requiredAccess
        & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED);
    int incompatibleMemberAccess =
        incompatibleAccess
            & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PRIVATE
                | Opcodes.ACC_PROTECTED);
    if ((targetAccess & requiredMemberAccess) != requiredMemberAccess
        || (targetAccess & incompatibleMemberAccess) != 0) {
      return false;
    }
    // Visibility then only needs to be at least as wide as the minimum; for example a required
    // private field found public has rank 3, which meets rank 0 and passes.
    return visibilityRank(targetAccess)
        >= minimumVisibilityRank(requiredAccess, incompatibleAccess);
  }

  /**
   * Without a required visibility, the narrowest rank not ruled out is used: with private
   * incompatible, the loop skips rank 0 and returns 1, meaning package access or wider.
   */
  private static int minimumVisibilityRank(
      int requiredAccess,
      int incompatibleAccess
  ) {
    int requiredVisibility = requiredAccess & VISIBILITY;
    if (requiredVisibility != 0) {
      return visibilityRank(requiredVisibility);
    }
    for (int candidateRank = 0; candidateRank <= 3; candidateRank++) {
      int candidateBit = switch (candidateRank) {
        case 0 -> Opcodes.ACC_PRIVATE;
        // Package access has no flag bit, so it is never excluded by the incompatible mask.
        case 1 -> 0;
        case 2 -> Opcodes.ACC_PROTECTED;
        default -> Opcodes.ACC_PUBLIC;
      };
      if ((incompatibleAccess & candidateBit) == 0) {
        return candidateRank;
      }
    }
    return visibilityRank(Opcodes.ACC_PUBLIC);
  }

  /**
   * Ranks run private 0, package 1, protected 2, public 3; when several bits are set the widest
   * wins.
   */
  private static int visibilityRank(int access) {
    if ((access & Opcodes.ACC_PUBLIC) != 0) {
      return 3;
    }
    if ((access & Opcodes.ACC_PROTECTED) != 0) {
      return 2;
    }
    if ((access & Opcodes.ACC_PRIVATE) != 0) {
      return 0;
    }
    return 1;
  }

  /**
   * Counts calls matching owner, name and descriptor, and among them those with the expected
   * opcode that are not interface calls; both counts must be exactly 1.
   */
  private static void requireSingleCall(
      String targetClassName,
      MethodNode method,
      String owner,
      String name,
      String descriptor,
      int expectedOpcode
  ) {
    int matchingCalls = 0;
    int expectedKindCalls = 0;
    for (AbstractInsnNode instruction : method.instructions) {
      if (!(instruction instanceof MethodInsnNode call)
          || !call.owner.equals(owner)
          || !call.name.equals(name)
          || !call.desc.equals(descriptor)) {
        continue;
      }
      matchingCalls++;
      if (call.getOpcode() == expectedOpcode && !call.itf) {
        expectedKindCalls++;
      }
    }
    if (matchingCalls != 1 || expectedKindCalls != 1) {
      throw minecraftAbiFailure(targetClassName,
          "ambiguous or wrong-opcode call " + owner + "." + name + descriptor
              + " expected_opcode=" + expectedOpcode
              + " matching=" + matchingCalls
              + " exact=" + expectedKindCalls);
    }
  }

  private static IllegalStateException minecraftAbiFailure(
      String targetClassName,
      String detail
  ) {
    return new IllegalStateException(
        "Unsupported Minecraft 26.1.2 chunk-pipeline ABI for "
            + targetClassName + ": " + detail);
  }

  /** Pins the native surface flush point and the building floor loop. */
  static void requireSurfaceTargetAbi(ClassNode target) {
    // generate must call the driver's actuallyGenerate exactly once, with any call opcode.
    MethodNode generate = target.methods.stream()
        .filter(method -> method.name.equals("generate")
            && method.desc.equals(
                "(Lnet/minecraft/server/level/WorldGenRegion;"
                    + "Lnet/minecraft/world/level/chunk/ChunkAccess;)V"))
        .findFirst()
        .orElseThrow(() -> new IllegalStateException(
            "Missing native chunk generation surface hook"));
    int actuallyGenerateCalls = 0;
    for (AbstractInsnNode instruction : generate.instructions) {
      if (instruction instanceof MethodInsnNode call
          && call.owner.equals("mcjty/lostcities/worldgen/ChunkDriver")
          && call.name.equals("actuallyGenerate")
          && call.desc.equals("(Lnet/minecraft/world/level/chunk/ChunkAccess;)V")) {
        actuallyGenerateCalls++;
      }
    }
    if (actuallyGenerateCalls != 1) {
      throw new IllegalStateException("Native surface flush point is ambiguous or absent");
    }

    // In generateBuilding, every generatePart call must be followed directly by POP, so its
    // returned height is discarded at each call site.
    MethodNode generateBuilding = target.methods.stream()
        .filter(method -> method.name.equals("generateBuilding")
            && method.desc.equals("(Lmcjty/lostcities/worldgen/lost/BuildingInfo;"
                + "Lmcjty/lostcities/worldgen/ChunkHeightmap;"
                + "Lnet/minecraft/world/level/chunk/ChunkAccess;)V"))
        .findFirst()
        .orElseThrow(() -> new IllegalStateException("Missing native building floor loop"));
    int floorExpressions = 0;
    for (AbstractInsnNode instruction : generateBuilding.instructions) {
      if (!(instruction instanceof MethodInsnNode call)
          || !call.owner.equals("mcjty/lostcities/worldgen/LostCityTerrainFeature")
          || !call.name.equals("generatePart")) {
        continue;
      }
      // Pseudo-instructions are skipped so a label or line number between the call and the POP
      // does not cause a false failure.
      AbstractInsnNode next = call.getNext();
      while (next != null && next.getOpcode() < 0) {
        next = next.getNext();
      }
      if (next == null || next.getOpcode() != Opcodes.POP) {
        throw new IllegalStateException(
            "Native floor iteration consumes the shifted part return height");
      }
      floorExpressions++;
    }
    // At least one generatePart call must exist, so a loop whose calls were all removed fails
    // rather than passing vacuously.
    if (floorExpressions == 0) {
      throw new IllegalStateException("Native floor loop has no verified part invocation");
    }
  }
}
