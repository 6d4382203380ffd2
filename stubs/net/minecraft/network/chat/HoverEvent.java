// Stand-in for Minecraft's HoverEvent: what hovering over a chat text shows.
package net.minecraft.network.chat;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public Action<?> getAction() { return action; }

    /** The value when this event is of that action, else null. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> action) { return this.action == action ? (T) value : null; }

    public static class Action<T> {
        public static final Action<Component> f_130831_ = new Action<>();

        private Action() {
        }
    }
}
