// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;

/**
 * How a text looks and reacts: color, bold/italic/underlined/strikethrough/obfuscated, and click
 * and hover events. Unset values are null and inherit. A style never changes; every "with" gives a
 * new one.
 */
public class Style {
    public static final Style f_131099_ = new Style(null, null, null, null, null, null, null, null);

    /**
     * The color is a ChatFormatting here, while the game's Style holds a TextColor, so only the
     * named format colors can be set and no RGB color can.
     */
    private final ChatFormatting color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(ChatFormatting color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                  Boolean obfuscated, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public ChatFormatting getColor() {
        return color;
    }

    /**
     * Emptiness is tested by equality here, so any style with every value unset counts as empty;
     * the game tests identity with its empty style.
     */
    public boolean isEmpty() {
        return this.equals(f_131099_);
    }

    /** With the given color. */
    public Style m_131140_(ChatFormatting color) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    /** With italic set (null: inherit). */
    public Style m_131155_(Boolean italic) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    /** With underlined set (null: inherit). */
    public Style m_131162_(Boolean underlined) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    /** With the given click event. */
    public Style m_131142_(ClickEvent clickEvent) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    /** With the given hover event. */
    public Style m_131144_(HoverEvent hoverEvent) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    /**
     * A format code applied: BOLD, ITALIC, UNDERLINE, STRIKETHROUGH and OBFUSCATED switch that
     * format on, RESET clears everything, any other code is a color.
     */
    public Style applyFormat(ChatFormatting format) {
        switch (format.name()) {
            case "BOLD":
                return new Style(color, true, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
            case "ITALIC":
                return new Style(color, bold, true, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
            case "UNDERLINE":
                return new Style(color, bold, italic, true, strikethrough, obfuscated, clickEvent, hoverEvent);
            case "STRIKETHROUGH":
                return new Style(color, bold, italic, underlined, true, obfuscated, clickEvent, hoverEvent);
            case "OBFUSCATED":
                return new Style(color, bold, italic, underlined, strikethrough, true, clickEvent, hoverEvent);
            case "RESET":
                return f_131099_;
            default:
                return m_131140_(format);
        }
    }

    /** This style over the given parent: values set here win, unset ones come from the parent. */
    public Style applyTo(Style parent) {
        if (this == f_131099_) {
            return parent;
        }
        if (parent == f_131099_) {
            return this;
        }
        return new Style(
                color != null ? color : parent.color,
                bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic,
                underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated,
                clickEvent != null ? clickEvent : parent.clickEvent,
                hoverEvent != null ? hoverEvent : parent.hoverEvent);
    }

    /**
     * Unset and false differ here. The game compares bold, italic and the other flags through
     * their getters, which read unset as false, while this compares the stored Boolean values.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof Style other
                && color == other.color
                && Objects.equals(bold, other.bold)
                && Objects.equals(italic, other.italic)
                && Objects.equals(underlined, other.underlined)
                && Objects.equals(strikethrough, other.strikethrough)
                && Objects.equals(obfuscated, other.obfuscated)
                && Objects.equals(clickEvent, other.clickEvent)
                && Objects.equals(hoverEvent, other.hoverEvent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
                + ", strikethrough=" + strikethrough + ", obfuscated=" + obfuscated + ", clickEvent=" + clickEvent
                + ", hoverEvent=" + hoverEvent + "}";
    }
}
