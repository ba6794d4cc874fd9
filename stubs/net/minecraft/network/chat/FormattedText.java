// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.network.chat;

/**
 * Text that can be read out as a plain string.
 */
public interface FormattedText {
    FormattedText f_130760_ = new FormattedText() {
        @Override
        public String getString() {
            return "";
        }
    };

    String getString();
}
