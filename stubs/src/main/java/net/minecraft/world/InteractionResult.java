// Stand-in for Minecraft 1.21.1 (net.minecraft.world.InteractionResult).
package net.minecraft.world;

public enum InteractionResult { SUCCESS, SUCCESS_NO_ITEM_USED, CONSUME, CONSUME_PARTIAL, PASS, FAIL;
    /** Whether the use was taken up (every success or consume). */
    public boolean consumesAction() {
        return this != PASS && this != FAIL;
    }

    public boolean shouldSwing() {
        return this == SUCCESS || this == SUCCESS_NO_ITEM_USED;
    }

    public boolean indicateItemUse() {
        return this == SUCCESS || this == CONSUME;
    }
}
