// Stand-in for Minecraft 1.21.1 (net.minecraft.network.chat.HoverEvent): what hovering a chat text shows.
package net.minecraft.network.chat;

public final class HoverEvent {
    /**
     * Only SHOW_TEXT here; Minecraft also has SHOW_ITEM and SHOW_ENTITY.
     */
    public static final class Action<T> {
        public static final Action<Component> SHOW_TEXT = new Action<>();
    }

    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public Action<?> getAction() {
        return action;
    }

    public Object getValue() {
        return value;
    }
}
