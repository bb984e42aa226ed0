/*
 * Enables three mixins, each aimed at its own runtime class, only when a whole set of external
 * classes still declares the methods they rely on. shouldApplyMixin checks the mixin/target pair
 * and then calls supports. supports reads every class named in requiredMethods and matches each
 * required method by name, descriptor and access flags. The result is stored in the static enabled
 * flag, which preApply insists on and other code reads through enabled(). warned limits the
 * failure warning to one log line however many mixins are checked.
 */
package com.ixnovik.cities.compat.settlements;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

/**
 * Enables the trader provider Mixins only after the Settlements ABI they rely on has been validated.
 */
public final class DtcSettlementsTraderMixinPlugin implements IMixinConfigPlugin {
    /**
     * Has a trailing dot so that relative names such as "index.MacroPlanTraderChain" can be
     * appended directly.
     */
    static final String BASE = "de.quavero.settlements.runtime.";
    /**
     * Also ends in a dot for appending mixin names, and onLoad strips that dot to compare against
     * the package.
     */
    static final String MIXINS = "com.ixnovik.cities.compat.settlements.mixin.";
    /**
     * Keys are mixin class names and values their single target, so requirePair looks up by mixin.
     */
    static final Map<String, String> TARGETS = Map.of(
            MIXINS + "DtcSettlementsCapitalChainMixin",
            BASE + "index.MacroPlanTraderChain",
            MIXINS + "DtcSettlementsCapitalProgressionMixin",
            BASE + "progression.TraderProgressionService",
            MIXINS + "DtcSettlementsCapitalMissionRadarMixin",
            BASE + "mission.TraderRadarService");
    /**
     * Holds the result of the most recent check, since every shouldApplyMixin call overwrites it.
     * It is volatile so that preApply and enabled() on other threads see the latest write.
     */
    private static volatile boolean enabled;
    /**
     * Set on the first failed check and never cleared, so later failures log nothing.
     */
    private static volatile boolean warned;

    public static boolean enabled() { return enabled; }
    /**
     * Compares against MIXINS minus its final dot, which is
     * com.ixnovik.cities.compat.settlements.mixin.
     */
    @Override public void onLoad(String mixinPackage) { if (!MIXINS.substring(0, MIXINS.length() - 1).equals(mixinPackage)) throw new IllegalStateException("Unexpected trader provider mixin package"); }
    @Override public String getRefMapperConfig() { return null; }
    /**
     * Every target Mixin offers must be one of the three values in TARGETS.
     */
    @Override public void acceptTargets(Set<String> mine, Set<String> others) { if (!Set.copyOf(TARGETS.values()).containsAll(mine)) throw new IllegalStateException("Unexpected trader target"); }
    @Override public List<String> getMixins() { return null; }

    @Override public boolean shouldApplyMixin(String target, String mixin) {
        requirePair(target, mixin);
        // Validates the full class set on every call, whichever of the three mixins is being
        // decided, so all three get the same answer from the same bytes.
        boolean supported = supports(name -> MixinService.getService().getBytecodeProvider().getClassNode(name));
        enabled = supported;
        if (!supported && !warned) {
            warned = true;
            LogUtils.getLogger().warn("DTC Cities real trader adapter disabled: optional Settlements API is absent or unsupported");
        }
        return supported;
    }

    /**
     * Returns false at the first class that cannot be read, has the wrong internal name or lacks
     * any required method. Read errors count as the API being absent.
     */
    static boolean supports(Bytecode source) {
        try {
            // Map.copyOf, used by requiredMethods, has an unspecified iteration order, so which
            // class fails first may vary but the overall result does not.
            for (Map.Entry<String, List<String>> classEntry : requiredMethods().entrySet()) {
                ClassNode node = source.read(classEntry.getKey());
                if (node == null || !classEntry.getKey().replace('.', '/').equals(node.name)) return false;
                for (String requiredMethod : classEntry.getValue()) {
                    // Each entry is a method name directly followed by its descriptor. For
                    // example, "clear(Lnet/minecraft/server/MinecraftServer;)V" has '(' at index 5
                    // and splits into "clear" and "(Lnet/minecraft/server/MinecraftServer;)V".
                    int separator = requiredMethod.indexOf('(');
                    String methodName = requiredMethod.substring(0, separator);
                    String methodDesc = requiredMethod.substring(separator);
                    // Only methods of SettlementApi may be abstract, while native methods are
                    // rejected in every class.
                    boolean publicApiClass = classEntry.getKey().equals(BASE + "api.SettlementApi");
                    boolean present = node.methods.stream().anyMatch(
                            method -> method.name.equals(methodName) && method.desc.equals(methodDesc)
                                    && (method.access & Opcodes.ACC_NATIVE) == 0
                                    && (publicApiClass || (method.access & Opcodes.ACC_ABSTRACT) == 0)
                                    && accessMatches(classEntry.getKey(), methodName, method.access));
                    if (!present) return false;
                }
            }
        } catch (ClassNotFoundException | IOException | LinkageError absent) {
            return false;
        }
        return true;
    }

    /**
     * Maps dotted binary class names, with $ for nested classes, to the methods each must declare,
     * written as name plus JVM descriptor. A class passes only if every listed method is found.
     */
    static Map<String, List<String>> requiredMethods() {
        // Descriptor fragments for platform and JDK types, which are concatenated with no
        // separators as the JVM descriptor format requires.
        String server = "Lnet/minecraft/server/MinecraftServer;", level = "Lnet/minecraft/server/level/ServerLevel;",
                player = "Lnet/minecraft/server/level/ServerPlayer;", uuid = "Ljava/util/UUID;",
                string = "Ljava/lang/String;", optional = "Ljava/util/Optional;", list = "Ljava/util/List;";
        String worldPoint = type("api.WorldPoint"), blockBox = type("api.BlockBox"),
                worldAnchor = type("api.WorldTraderAnchor"),
                snapshot = type("progression.BiomeProgressionCatalog$Snapshot"),
                chain = type("index.MacroPlanTraderChain$Chain");
        Map<String, List<String>> required = new LinkedHashMap<>();
        required.put(BASE + "index.MacroPlanTraderChain", List.of("resolve(" + server + ")" + optional));
        required.put(BASE + "progression.TraderProgressionService", List.of("context(" + server + ")" + optional,
                "requireV10ProgressionContract(" + snapshot + ")V"));
        // This constructor takes a Snapshot and then a Chain, and because its owner ends with
        // TraderProgressionService$Context, accessMatches requires it to be private.
        required.put(BASE + "progression.TraderProgressionService$Context", List.of("<init>(" + snapshot + chain + ")V"));
        required.put(BASE + "mission.TraderRadarService", List.of("snapshot(" + player
                + type("mission.MissionObjectiveSnapshot") + ")" + type("mission.TraderRadarService$SnapshotContent")));
        required.put(BASE + "api.DtcSettlementsApi", List.of("get(" + server + ")" + type("api.SettlementApi")));
        required.put(BASE + "api.SettlementApi", List.of(
                "registerExternalCapital(" + string + type("api.SettlementRecord") + type("api.PoiRecord") + ")"
                        + type("api.ExternalCapitalRegistration"),
                "registerExternalMissionPoi(" + uuid + string + type("api.PoiRecord") + ")"
                        + type("api.ExternalMissionPoiRegistration"),
                "registerExternalRegionalMissionPoi(" + uuid + uuid + string + type("api.PoiRecord") + ")"
                        + type("api.ExternalMissionPoiRegistration"),
                "getPoiByUuid(" + uuid + ")" + optional));
        required.put(BASE + "api.DtcSettlementsApi$SavedDataApi", List.of("registerExternalRegionalMissionPoi("
                + uuid + uuid + string + type("api.PoiRecord") + ")" + type("api.ExternalMissionPoiRegistration")));
        required.put(BASE + "api.ExternalMissionPoiRegistration", List.of("stablePoiUuid(" + uuid + string + ")" + uuid));
        // The two register overloads differ only by a trailing ResetDecorator parameter, and both
        // must exist.
        required.put(BASE + "api.ExternalMissionResetSources", List.of(
                "register(" + level + string + type("api.PoiRecord") + type("api.ExternalMissionResetSources$Source") + ")V",
                "register(" + level + string + type("api.PoiRecord")
                        + type("api.ExternalMissionResetSources$Source")
                        + type("api.ExternalMissionResetSources$ResetDecorator") + ")V",
                "clear(" + server + ")V"));
        required.put(BASE + "api.ExternalMissionResetSources$Source", List.of("<init>(" + string + string
                + "Lde/quavero/settlements/common/model/BuildingDefinition;Ljava/util/Map;)V",
                "definition()Lde/quavero/settlements/common/model/BuildingDefinition;"));
        // The trailing J is a long parameter.
        required.put(BASE + "worldgen.PoiMetadataBuilder", List.of("<init>()V", "buildExternal(" + uuid + string + string
                + "Lde/quavero/settlements/common/model/BuildingDefinition;"
                + "Lde/quavero/settlements/common/model/Geometry$BlockPosition;"
                + "Lde/quavero/settlements/common/model/AssetTransform;J)" + type("api.PoiRecord")));
        required.put(BASE + "api.ExternalCapitalRegistration", List.of("stableSettlementUuid(" + string + ")" + uuid,
                "stableTraderPoiUuid(" + string + ")" + uuid));
        required.put(BASE + "api.WorldPoint", List.of("<init>(" + string + "III)V"));
        required.put(BASE + "api.BlockBox", List.of("<init>(IIIIII)V"));
        required.put(BASE + "api.WorldAnchor", List.of("<init>(" + string + worldPoint + string + ")V"));
        required.put(BASE + "api.WorldTraderArea", List.of("<init>(" + string + string + blockBox + string + ")V"));
        // DD is two double parameters and III is three int parameters.
        required.put(BASE + "api.WorldTraderAnchor", List.of("<init>(" + string + worldPoint + "DD" + string + string
                + "III" + type("api.WorldTraderArea") + ")V"));
        required.put(BASE + "api.SettlementRecord", List.of("<init>(" + uuid
                + "Lde/quavero/settlements/common/model/SettlementSize;" + string + blockBox + "J" + list
                + uuid + ")V"));
        // list.repeat(8) stands for eight List parameters in a row, and the trailing IZJII is int,
        // boolean, long, int, int.
        required.put(BASE + "api.PoiRecord", List.of("<init>(" + uuid + uuid + string + string + blockBox + blockBox
                + blockBox + list.repeat(8) + worldAnchor + type("api.WorldAnchor") + "IZJII)V"));
        required.put(BASE + "index.MacroPlanTraderChain$Trader", List.of("<init>(I" + uuid + uuid + uuid + worldAnchor + ")V"));
        required.put(BASE + "index.MacroPlanTraderChain$Chain", List.of("<init>(" + list + ")V"));
        required.put(BASE + "mission.TraderIdentity", List.of("entityUuid(" + uuid + ")" + uuid));
        required.put(BASE + "DtcSettlements", List.of("requestTraderReconcile(" + level + uuid + ")V"));
        // Mixes a static get factory with instance methods, and accessMatches tells them apart by
        // method name.
        required.put(BASE + "index.SettlementIndexSavedData", List.of("get(" + server + ")"
                + type("index.SettlementIndexSavedData"), "macroPlanTraderChain()" + optional,
                "registerExternalCapital(" + string + type("api.SettlementRecord") + type("api.PoiRecord") + ")"
                        + type("api.ExternalCapitalRegistration"),
                "registerExternalRegionalMissionPoi(" + uuid + uuid + string + type("api.PoiRecord") + ")"
                        + type("api.ExternalMissionPoiRegistration")));
        required.put(BASE + "worldgen.authority.PinnedWorldgenContexts", List.of("get()"
                + type("worldgen.authority.PinnedWorldgenContexts"),
                "pinCurrent(" + level + ")" + type("worldgen.authority.PinnedWorldgenContext")));
        // Returns an unmodifiable copy, so callers cannot change the table.
        return Map.copyOf(required);
    }
    /**
     * For example, type("api.WorldPoint") gives
     * "Lde/quavero/settlements/runtime/api/WorldPoint;".
     */
    private static String type(String name) { return "L" + (BASE + name).replace('.', '/') + ";"; }
    /**
     * For example, context on TraderProgressionService must be private and static, while snapshot
     * on TraderRadarService must be private and non-static. stableTraderPoiUuid must be public and
     * static, and every <init> must be non-static and, on TraderProgressionService$Context,
     * private.
     */
    private static boolean accessMatches(String owner, String method, int access) {
        // Progression internals must be private, everything else public; the static flag must match as well.
        boolean requiresPrivateChainBarrier = method.equals("context")
                || method.equals("requireV10ProgressionContract") || method.equals("snapshot")
                || owner.endsWith("TraderProgressionService$Context");
        // Only tests that the one required flag is set, so a method that is package-private or
        // protected fails either rule.
        if ((access & (requiresPrivateChainBarrier ? Opcodes.ACC_PRIVATE : Opcodes.ACC_PUBLIC)) == 0) return false;
        // "get" covers DtcSettlementsApi, SettlementIndexSavedData and PinnedWorldgenContexts, all
        // of which must be static. register and clear count only on ExternalMissionResetSources
        // itself, because its nested $Source does not end with that name.
        boolean requiresStatic = !method.equals("<init>") && (method.equals("context")
                || method.equals("requireV10ProgressionContract") || method.equals("resolve")
                || method.equals("get") || method.startsWith("stable")
                || (method.equals("register") && owner.endsWith("ExternalMissionResetSources"))
                || (method.equals("clear") && owner.endsWith("ExternalMissionResetSources"))
                || method.equals("entityUuid")
                || method.equals("requestTraderReconcile"));
        // The check is exact both ways: a static method where an instance method is expected
        // fails, and so does the reverse.
        return ((access & Opcodes.ACC_STATIC) != 0) == requiresStatic;
    }

    private static void requirePair(String target, String mixin) {
        // An unknown mixin makes the lookup return null, which never equals the target name, so
        // the call throws.
        if (!target.equals(TARGETS.get(mixin))) throw new IllegalStateException("Unexpected trader provider mapping");
    }
    @Override public void preApply(String targetName, ClassNode target, String mixin, IMixinInfo info) {
        requirePair(targetName, mixin);
        // Depends on shouldApplyMixin having stored true, so if the most recent check failed,
        // application aborts.
        if (!enabled) throw new IllegalStateException("Trader provider ABI was not validated");
    }
    @Override public void postApply(String targetName, ClassNode target, String mixin, IMixinInfo info) { requirePair(targetName, mixin); }

    /**
     * Lets supports run against any source of ClassNodes, with read failures surfacing as checked
     * exceptions.
     */
    @FunctionalInterface interface Bytecode { ClassNode read(String className) throws ClassNotFoundException, IOException; }
}
