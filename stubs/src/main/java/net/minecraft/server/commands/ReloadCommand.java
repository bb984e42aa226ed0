// Stand-in for Minecraft 1.21.1 (net.minecraft.server.commands.ReloadCommand): /reload, which reloads the server's data packs.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import java.util.Collection;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class ReloadCommand {
    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(ReloadCommand.class);

    public static void reloadPacks(Collection<String> selectedIds, CommandSourceStack source) {
        source.getServer().reloadResources(selectedIds).exceptionally(failure -> {
            LOGGER.warn("Failed to execute reload", failure);
            source.sendFailure(Component.translatable("commands.reload.failure"));
            return null;
        });
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("reload").requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS)).executes(ReloadCommand::lambda$register$3));
    }

    /** The command's body, under the name the host's compiled lambda has. */
    private static int lambda$register$3(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        MinecraftServer server = source.getServer();
        // Reloads only the packs already selected, unlike the game, which first rescans the pack
        // repository and also adds newly found packs that are not disabled.
        Collection<String> selected = server.getPackRepository().getSelectedIds();
        source.sendSuccess(() -> Component.translatable("commands.reload.success"), true);
        reloadPacks(selected, source);
        return 0;
    }
}
