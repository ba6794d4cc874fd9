// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

/**
 * A key binding: its name, the GLFW key code bound to it and its category. A letter or digit key
 * shows as that character; any other key shows as the binding's translated name.
 */
public class KeyMapping {
    private final String name;
    private final String category;
    private final int keyCode;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.keyCode = keyCode;
        this.category = category;
    }

    /** True when the pressed key is the bound one. */
    public boolean m_90832_(int keyCode, int scanCode) {
        // Ignores scanCode, which Minecraft uses for unknown key codes.
        return keyCode == this.keyCode;
    }

    public Component m_90863_() {
        if ((keyCode >= 'A' && keyCode <= 'Z') || (keyCode >= '0' && keyCode <= '9')) {
            return Component.m_237113_(String.valueOf((char) keyCode));
        }
        return Component.m_237115_(name);
    }
}
