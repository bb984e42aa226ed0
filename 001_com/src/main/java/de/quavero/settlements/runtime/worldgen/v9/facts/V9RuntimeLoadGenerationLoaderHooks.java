/*
 * Static entry points called from loader and game code at fixed lifecycle points forward to
 * V9RuntimeLoadGenerationLifecycle and V10PilotRegionAuthority once one shared StackWalker has
 * confirmed the immediate caller's class. The two reload hooks report a rejected live reload in
 * different ways: the resource hook returns a failed future, and the command hook sends a failure
 * message and returns true. The level-load hook does no caller check. Instead it searches the
 * stack for a LevelEvent.Load construction inside MinecraftServer.createLevels, and it also checks
 * the thread and the dimension registration before publishing.
 */
package de.quavero.settlements.runtime.worldgen.v9.facts;

import com.mojang.brigadier.context.CommandContext;

import de.quavero.settlements.runtime.worldgen.authority.DtcRuntimeContextActivation;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContexts;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcCityWorldV10ChunkGenerator;
import de.quavero.settlements.runtime.worldgen.v10.V10LiveReloadRejectedException;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.commands.ReloadCommand;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Loader interception points for the runtime load-generation lifecycle.
 *
 * <p>Each hook checks that its nearest caller outside this class is the exact
 * expected loader class; any other caller is treated as a fatal error.
 */
public final class V9RuntimeLoadGenerationLoaderHooks {
    /**
     * RETAIN_CLASS_REFERENCE is required because StackFrame.getDeclaringClass throws
     * UnsupportedOperationException without it, and both stack checks compare Class objects.
     */
    private static final StackWalker STACK_WALKER = StackWalker.getInstance(
            StackWalker.Option.RETAIN_CLASS_REFERENCE
    );

    private V9RuntimeLoadGenerationLoaderHooks() {
    }

    public static void afterComponentsAndStaticRegistryTags(ReloadableServerResources resources) {
        requireExactCaller(ReloadableServerResources.class);
        V9RuntimeLoadGenerationLifecycle.onReloadApplyTail(resources);
    }

    public static void afterServerAboutToStart(MinecraftServer server) {
        requireExactCaller(ServerLifecycleHooks.class);
        V9RuntimeLoadGenerationLifecycle.onInitialModifierTail(server);
    }

    /**
     * Publishes the V10 region authority for a server level that is registered in its
     * server and is being loaded during initial level creation, then pins the worldgen
     * context where required.  Any other level is silently ignored.
     */
    public static void beforeLevelLoadEvent(LevelAccessor accessor) {
        // Client or other non-server accessors, and loads that do not come from initial level
        // creation, leave through this early return without side effects.
        if (!(accessor instanceof ServerLevel level) || !hasExactInitialLevelProvenance()) return;
        MinecraftServer server = level.getServer();
        // The identity check means a level that is not yet, or no longer, the registered instance
        // for its dimension is skipped, as is any call made off the server thread.
        if (server == null || !server.isSameThread() || server.getLevel(level.dimension()) != level) return;
        V10PilotRegionAuthority.CaptureSummary summary =
                V10PilotRegionAuthority.publishRegisteredLevel(level);
        // Only levels driven by the V10 generator treat a non-READY capture as fatal; levels with
        // other generators continue to the pinning step whatever status the capture reports.
        if (level.getChunkSource().getGenerator() instanceof DtcCityWorldV10ChunkGenerator
                && summary.status() != V10PilotRegionAuthority.Status.READY) {
            throw new IllegalStateException("V10 level-bound publication failed before LevelEvent.Load: "
                    + summary.status() + "/" + summary.reason() + " " + summary.detail());
        }
        // Pinning is reached only after the READY check has passed or did not apply, so a failed
        // V10 publication never leaves a pinned context behind.
        if (DtcRuntimeContextActivation.requiresPinnedContext(level)) {
            PinnedWorldgenContexts.get().pinCurrent(level);
        }
    }

    public static void beforePrepareLevels(MinecraftServer server) {
        requireExactCaller(MinecraftServer.class);
        V10PilotRegionAuthority.requireReadyAtPrepareLevels(server);
    }

    /**
     * Returns a failed future when a live reload is rejected, otherwise {@code null}.
     */
    public static CompletableFuture<Void> beforeServerReloadResources(MinecraftServer server) {
        requireExactCaller(MinecraftServer.class);
        // An empty rejection Optional becomes null. A present exception is wrapped by
        // failedFuture, and the explicit type witness is needed so that Optional<Exception> maps
        // to the future type.
        return V10PilotRegionAuthority.rejectLiveReloadIfFrozen(server)
                .<CompletableFuture<Void>>map(CompletableFuture::failedFuture).orElse(null);
    }

    public static boolean beforeServerReloadCommand(CommandContext<CommandSourceStack> context) {
        requireExactCaller(ReloadCommand.class);
        // A missing context or source fails hard, because the server needed for the frozen check
        // comes from the source.
        if (context == null || context.getSource() == null) {
            throw new IllegalStateException("server reload command context is required");
        }
        Optional<V10LiveReloadRejectedException> outcome = V10PilotRegionAuthority.rejectLiveReloadIfFrozen(
                context.getSource().getServer());
        // Returns true only after the rejection message has been sent to the command's source.
        if (outcome.isEmpty()) return false;
        context.getSource().sendFailure(Component.literal(outcome.orElseThrow().getMessage()));
        return true;
    }

    /**
     * True when the stack shows a {@link LevelEvent.Load} constructor that was
     * reached from {@code MinecraftServer#createLevels}.
     */
    private static boolean hasExactInitialLevelProvenance() {
        // The frames arrive innermost first, so the constructor must be found before createLevels.
        // For example, the order [this method, beforeLevelLoadEvent, Load.<init>, …, createLevels]
        // yields true, while a createLevels frame with no earlier Load.<init> yields false.
        return STACK_WALKER.walk(stream -> {
            boolean initialConstructor = false;
            for (StackWalker.StackFrame frame : stream.toList()) {
                if (!initialConstructor
                        && frame.getDeclaringClass() == LevelEvent.Load.class
                        && frame.getMethodName().equals("<init>")) {
                    initialConstructor = true;
                    continue;
                }
                if (initialConstructor
                        && frame.getDeclaringClass() == MinecraftServer.class
                        && frame.getMethodName().equals("createLevels")) {
                    return true;
                }
            }
            return false;
        });
    }

    private static void requireExactCaller(Class<?> expected) {
        // The walk starts at this method. Frames of this class, which are this method and the
        // calling hook, are dropped, so the first remaining frame is the hook's direct caller. If
        // no such frame exists the result is null and fails the identity check below.
        Class<?> actual = STACK_WALKER.walk(stream -> stream
                .map(StackWalker.StackFrame::getDeclaringClass)
                .dropWhile(type -> type == V9RuntimeLoadGenerationLoaderHooks.class)
                .findFirst()
                .orElse(null));
        if (actual != expected) {
            throw new IllegalStateException("V10 runtime load-generation tail may only run from its exact loader hook");
        }
    }
}
