// Stand-in for Minecraft's Style: the immutable look and events of a chat text.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Only colour, underline and events; Minecraft's Style also keeps bold, italic, font and more.
 */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null);
    private final ChatFormatting color;
    private final Boolean underlined;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(ChatFormatting color, Boolean underlined, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    /** A format that is not a colour clears the colour. */
    public Style m_131140_(ChatFormatting color) {
        return new Style(color != null && color.isColor() ? color : null, underlined, clickEvent, hoverEvent);
    }

    public Style m_131162_(Boolean underlined) { return new Style(color, underlined, clickEvent, hoverEvent); }

    public Style m_131142_(ClickEvent clickEvent) { return new Style(color, underlined, clickEvent, hoverEvent); }

    public Style m_131144_(HoverEvent hoverEvent) { return new Style(color, underlined, clickEvent, hoverEvent); }

    /**
     * A ChatFormatting here; Minecraft returns a TextColor.
     */
    public ChatFormatting getColor() { return color; }

    public boolean isUnderlined() { return Boolean.TRUE.equals(underlined); }

    public ClickEvent getClickEvent() { return clickEvent; }

    public HoverEvent getHoverEvent() { return hoverEvent; }
}
