// Stand-in for Minecraft's Component: a chat text with its siblings and style.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.Message;

import java.util.List;

public interface Component extends Message {
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    MutableComponent m_6881_();

    /** This component's own text, without its siblings. */
    String getText();

    Style getStyle();

    List<Component> getSiblings();

    @Override
    default String getString() {
        StringBuilder b = new StringBuilder(getText());
        for (Component sibling : getSiblings()) b.append(sibling.getString());
        return b.toString();
    }

    class Serializer {
        private Serializer() {
        }

        /** A JSON string gives literal text, an object its "text" and "extra", an array its first element followed by the rest; JSON null gives null. */
        public static MutableComponent m_130701_(String json) {
            return read(JsonParser.parseString(json));
        }

        private static MutableComponent read(JsonElement json) {
            if (json == null || json.isJsonNull()) return null;
            if (json.isJsonPrimitive()) return m_237113_(json.getAsString());
            MutableComponent result = null;
            Iterable<JsonElement> rest = List.of();
            if (json.isJsonArray()) {
                rest = json.getAsJsonArray();
            } else {
                JsonElement text = json.getAsJsonObject().get("text");
                result = m_237113_(text == null ? "" : text.getAsString());
                JsonElement extra = json.getAsJsonObject().get("extra");
                if (extra != null && extra.isJsonArray()) rest = extra.getAsJsonArray();
            }
            for (JsonElement element : rest) {
                MutableComponent part = read(element);
                if (result == null) result = part;
                else if (part != null) result.m_7220_(part);
            }
            return result;
        }
    }
}
