// Stand-in for Minecraft's MutableComponent: a chat text that can be appended to and styled.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent m_130946_(String text) {
        return m_7220_(Component.m_237113_(text));
    }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** A colour sets the colour, UNDERLINE underlines, RESET clears the style; other formats are not kept. */
    public MutableComponent m_130940_(ChatFormatting format) {
        return m_130938_(s -> format.isColor() ? s.m_131140_(format)
                : format == ChatFormatting.UNDERLINE ? s.m_131162_(true)
                : format == ChatFormatting.RESET ? Style.EMPTY : s);
    }

    public MutableComponent m_130938_(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    @Override
    public MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(text);
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    @Override
    public String getText() { return text; }

    @Override
    public Style getStyle() { return style; }

    @Override
    public List<Component> getSiblings() { return siblings; }

    /**
     * Gives the plain text with its siblings, while Minecraft's prints a debug form such as
     * literal{hi} followed by its style and siblings.
     */
    @Override
    public String toString() { return getString(); }
}
