// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

/**
 * A text whose style and siblings can be changed. Holds either literal text or a translation key
 * with arguments.
 */
public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    private MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text == null ? "" : text, null, null);
    }

    static MutableComponent translatable(String key, Object[] args) {
        return new MutableComponent(null, key, args == null ? new Object[0] : args.clone());
    }

    /** The translation key, or null for literal text. */
    public String getKey() {
        return key;
    }

    /** Appends a sibling text. */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** Changes the style by the given function. */
    public MutableComponent m_130938_(UnaryOperator<Style> change) {
        this.style = change.apply(style);
        return this;
    }

    /** Merges the given style over this one: what it sets wins. */
    public MutableComponent m_130948_(Style over) {
        this.style = over.applyTo(style);
        return this;
    }

    /** Applies a color or a format such as bold or italic. */
    public MutableComponent m_130940_(ChatFormatting format) {
        this.style = style.applyFormat(format);
        return this;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(literal, key, args == null ? null : args.clone());
        copy.style = style;
        for (Component sibling : siblings) {
            copy.siblings.add(sibling.copy());
        }
        return copy;
    }

    /** This text alone, without siblings. */
    public String contentsString() {
        if (key == null) {
            return literal;
        }
        // A translatable text reads here as its key with the args in brackets, e.g. "key.name [a,
        // 3]"; the game instead fills the args into the translation of the loaded language.
        if (args.length == 0) {
            return key;
        }
        StringBuilder text = new StringBuilder(key).append(" [");
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                text.append(", ");
            }
            Object arg = args[i];
            text.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
        }
        return text.append(']').toString();
    }

    @Override
    public String getString() {
        StringBuilder text = new StringBuilder(contentsString());
        for (Component sibling : siblings) {
            text.append(sibling.getString());
        }
        return text.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof MutableComponent other
                && Objects.equals(literal, other.literal)
                && Objects.equals(key, other.key)
                && Arrays.equals(args, other.args)
                && style.equals(other.style)
                && siblings.equals(other.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(literal, key, Arrays.hashCode(args), style, siblings);
    }

    @Override
    public String toString() {
        return getString();
    }
}
