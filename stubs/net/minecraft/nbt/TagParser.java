// Stand-in for Minecraft's TagParser: reads SNBT text into tags.
package net.minecraft.nbt;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagParser {
    private static final SimpleCommandExceptionType INVALID = new SimpleCommandExceptionType(new LiteralMessage("Invalid SNBT"));
    private static final Pattern INTEGER = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)([bslBSL]?)");
    private static final Pattern DECIMAL = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:[eE][-+]?[0-9]+)?([fdFD]?)");
    private final String text;
    private int pos;

    private TagParser(String text) { this.text = text; }

    public static CompoundTag m_129359_(String snbt) throws CommandSyntaxException {
        TagParser parser = new TagParser(snbt);
        CompoundTag tag = parser.compound();
        if (parser.skip() < snbt.length()) throw parser.error("Unexpected trailing data");
        return tag;
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(INVALID, new LiteralMessage(message), text, pos);
    }

    private int skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        return pos;
    }

    private char peek() { return skip() < text.length() ? text.charAt(pos) : '\0'; }

    private void expect(char c) throws CommandSyntaxException {
        if (peek() != c) throw error("Expected '" + c + "'");
        pos++;
    }

    private Tag value() throws CommandSyntaxException {
        char c = peek();
        if (c == '{') return compound();
        if (c == '[') return list();
        if (c == '"' || c == '\'') return StringTag.valueOf(quoted());
        return typed(bare());
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        while (peek() != '}') {
            char c = peek();
            String key = c == '"' || c == '\'' ? quoted() : bare();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            tag.m_128365_(key, value());
            if (peek() != ',') break;
            pos++;
        }
        expect('}');
        return tag;
    }

    private Tag list() throws CommandSyntaxException {
        expect('[');
        char kind = pos + 1 < text.length() && text.charAt(pos + 1) == ';' ? text.charAt(pos) : ' ';
        if (kind == 'B' || kind == 'I' || kind == 'L') pos += 2;
        List<Tag> values = new ArrayList<>();
        while (peek() != ']') {
            values.add(value());
            if (peek() != ',') break;
            pos++;
        }
        expect(']');
        if (kind == 'B' || kind == 'I' || kind == 'L') return array(kind, values);
        ListTag list = new ListTag();
        for (Tag tag : values) {
            if (!list.isEmpty() && tag.getId() != list.getElementType()) throw error("Mixed types in list");
            list.add(tag);
        }
        return list;
    }

    private Tag array(char kind, List<Tag> values) throws CommandSyntaxException {
        byte[] bytes = new byte[values.size()];
        int[] ints = new int[values.size()];
        long[] longs = new long[values.size()];
        for (int i = 0; i < values.size(); i++) {
            // Any number tag is accepted and narrowed here, so [B;1,300] gives the bytes 1 and 44.
            // Minecraft requires each element to be of the array's own type, such as 1b, and fails
            // on a plain 1 or 300.
            if (!(values.get(i) instanceof NumericTag n)) throw error("Expected a number in array");
            bytes[i] = n.getAsByte();
            ints[i] = n.getAsInt();
            longs[i] = n.getAsLong();
        }
        return kind == 'B' ? new ByteArrayTag(bytes) : kind == 'I' ? new IntArrayTag(ints) : new LongArrayTag(longs);
    }

    private String quoted() throws CommandSyntaxException {
        char quote = text.charAt(pos++);
        StringBuilder b = new StringBuilder();
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == quote) return b.toString();
            if (c != '\\') {
                b.append(c);
                continue;
            }
            if (pos >= text.length()) break;
            char e = text.charAt(pos++);
            if (e != quote && e != '\\') throw error("Invalid escape sequence \\" + e);
            b.append(e);
        }
        throw error("Unclosed quoted string");
    }

    private String bare() {
        int start = skip();
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (!(c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || "_-.+".indexOf(c) >= 0)) break;
            pos++;
        }
        return text.substring(start, pos);
    }

    private Tag typed(String token) throws CommandSyntaxException {
        if (token.isEmpty()) throw error("Expected value");
        try {
            Matcher m = INTEGER.matcher(token);
            if (m.matches()) {
                String digits = token.substring(0, m.start(1));
                switch (m.group(1).toLowerCase()) {
                    case "b": return ByteTag.valueOf(Byte.parseByte(digits));
                    case "s": return ShortTag.valueOf(Short.parseShort(digits));
                    case "l": return LongTag.valueOf(Long.parseLong(digits));
                    default: return IntTag.valueOf(Integer.parseInt(digits));
                }
            }
            // With no suffix, a token with an exponent but no dot, such as 1e5, becomes a double
            // here (100000.0), while Minecraft keeps it as a string.
            m = DECIMAL.matcher(token);
            if (m.matches()) {
                String digits = token.substring(0, m.start(1));
                return m.group(1).equalsIgnoreCase("f") ? FloatTag.valueOf(Float.parseFloat(digits)) : DoubleTag.valueOf(Double.parseDouble(digits));
            }
        } catch (NumberFormatException ignored) {
            // Out of range: kept as text.
        }
        // Matched case-sensitively here, so TRUE stays a string, while Minecraft ignores case and
        // gives a byte of 1.
        if (token.equals("true") || token.equals("false")) return ByteTag.valueOf((byte) (token.equals("true") ? 1 : 0));
        return StringTag.valueOf(token);
    }
}
