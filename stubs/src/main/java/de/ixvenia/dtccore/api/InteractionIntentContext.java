// Stand-in for b7_core (de.ixvenia.dtccore.api.InteractionIntentContext): marks block-use events that come from the interaction key (not the mouse), so listeners can tell them apart.
package de.ixvenia.dtccore.api;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class InteractionIntentContext {
    private static final Set<PlayerInteractEvent.RightClickBlock> KEYBOARD =
            Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    private InteractionIntentContext() {}

    /** True while the event is being handled as a keyboard block use. */
    public static boolean isKeyboardBlockOnly(PlayerInteractEvent.RightClickBlock event) {
        return KEYBOARD.contains(event);
    }

    public static InteractionResult callKeyboardBlockOnly(PlayerInteractEvent.RightClickBlock event, Supplier<InteractionResult> action) {
        KEYBOARD.add(event);
        try {
            return action.get();
        } finally {
            KEYBOARD.remove(event);
        }
    }

    /** As {@link #callKeyboardBlockOnly}, with both hands emptied for the call and given back after it. */
    public static InteractionResult callKeyboardBlockOnlyWithEmptyHands(PlayerInteractEvent.RightClickBlock event,
            Supplier<InteractionResult> action) {
        Player player = event.getEntity();
        ItemStack main = player.getItemInHand(InteractionHand.MAIN_HAND);
        ItemStack off = player.getItemInHand(InteractionHand.OFF_HAND);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        try {
            return callKeyboardBlockOnly(event, action);
        } finally {
            if (player.getItemInHand(InteractionHand.MAIN_HAND) == ItemStack.EMPTY) player.setItemInHand(InteractionHand.MAIN_HAND, main);
            if (player.getItemInHand(InteractionHand.OFF_HAND) == ItemStack.EMPTY) player.setItemInHand(InteractionHand.OFF_HAND, off);
        }
    }
}
