// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

import java.util.List;

/**
 * A chat text: literal text or a translation key with arguments, a style, and appended siblings.
 * There is no language file here, so a translatable text reads as its key with its arguments
 * appended, e.g. {@code command.dreamshift.status [Dreamshift, 1.0]}.
 */
public interface Component extends Message, FormattedText {
    @Override
    String getString();

    Style getStyle();

    List<Component> getSiblings();

    MutableComponent copy();

    /** Literal text. */
    static MutableComponent m_237113_(String text) {
        return MutableComponent.literal(text);
    }

    /** A translation key without arguments. */
    static MutableComponent m_237115_(String key) {
        return MutableComponent.translatable(key, new Object[0]);
    }

    /** A translation key with arguments. */
    static MutableComponent m_237110_(String key, Object... args) {
        return MutableComponent.translatable(key, args);
    }

    /** An empty text. */
    static MutableComponent m_237119_() {
        return MutableComponent.literal("");
    }
}
