/*
 * Decides whether one mixin is applied to a single progression service class, by checking its
 * bytecode for the expected public instance method. shouldApplyMixin reads the target through the
 * Mixin service's bytecode provider and passes the node to supports. preApply runs supports again
 * on the node being transformed and throws on a mismatch. Each per-mixin hook first calls
 * requirePair, so any other target or mixin name fails with an exception.
 */
package com.ixnovik.cities.compat.settlements;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

/** Validates the Settlements progression target before adapting its local radar provider. */
public final class DtcSettlementsRadarMixinPlugin implements IMixinConfigPlugin {
    static final String TARGET = "de.quavero.settlements.runtime.progression.TraderProgressionService";
    static final String MIXIN_PACKAGE = "com.ixnovik.cities.compat.settlements.mixin";
    static final String MIXIN = MIXIN_PACKAGE + ".DtcSettlementsTraderRadarMixin";
    static final String METHOD = "responsibleTraderMarker";
    /**
     * Takes a ServerPlayer and returns java.util.Optional.
     */
    static final String DESCRIPTOR = "(Lnet/minecraft/server/level/ServerPlayer;)Ljava/util/Optional;";

    @Override
    public void onLoad(String mixinPackage) {
        if (!MIXIN_PACKAGE.equals(mixinPackage)) {
            throw new IllegalStateException("Unexpected Cities radar mixin package");
        }
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        requirePair(targetClassName, mixinClassName);
        try {
            // The bytecode provider is fetched from the Mixin service on each call.
            boolean supported = supports(MixinService.getService().getBytecodeProvider()
                    .getClassNode(targetClassName));
            // Only a readable class of the wrong shape is logged, while missing or unreadable
            // bytes fall through to the silent false below.
            if (!supported) {
                LogUtils.getLogger().warn(
                        "DTC Cities trader-site radar adapter not applied: "
                                + "unsupported optional Settlements progression ABI");
            }
            return supported;
        } catch (ClassNotFoundException | IOException | LinkageError missingOrUnreadable) {
            return false;
        }
    }

    static boolean supports(ClassNode target) {
        // One match is enough. The method must be public and none of static, abstract or native,
        // so a public static method with this signature is rejected. The class name is compared in
        // internal form, with slashes.
        return target != null
                && TARGET.replace('.', '/').equals(target.name)
                && target.methods.stream().anyMatch(method -> METHOD.equals(method.name)
                        && DESCRIPTOR.equals(method.desc)
                        && (method.access & Opcodes.ACC_PUBLIC) != 0
                        && (method.access & (Opcodes.ACC_STATIC | Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE))
                                == 0);
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
        // Accepts an empty set or exactly TARGET, and anything else throws.
        if (!Set.of(TARGET).containsAll(myTargets)) {
            throw new IllegalStateException("Unexpected Cities radar target set");
        }
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(
            String targetClassName,
            ClassNode targetClass,
            String mixinClassName,
            IMixinInfo mixinInfo) {
        requirePair(targetClassName, mixinClassName);
        // Rechecks the node Mixin is about to transform, and throwing stops the injection rather
        // than applying it to a changed method.
        if (!supports(targetClass)) {
            throw new IllegalStateException("Optional Settlements radar ABI changed before application");
        }
    }

    @Override
    public void postApply(
            String targetClassName,
            ClassNode targetClass,
            String mixinClassName,
            IMixinInfo mixinInfo) {
        // Only revalidates the pair, and nothing is logged after application.
        requirePair(targetClassName, mixinClassName);
    }

    private static void requirePair(String targetClassName, String mixinClassName) {
        // Both the target and the mixin must equal the constants exactly, in dotted form.
        if (!TARGET.equals(targetClassName) || !MIXIN.equals(mixinClassName)) {
            throw new IllegalStateException("Unexpected Cities radar mixin mapping");
        }
    }
}
