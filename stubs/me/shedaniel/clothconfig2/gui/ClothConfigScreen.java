// Stand-in for Cloth Config (me.shedaniel.clothconfig2): only what Dreamshift uses.
package me.shedaniel.clothconfig2.gui;

import me.shedaniel.autoconfig.ConfigHolder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The config screen AutoConfig builds for a registered config: it edits the holder's config,
 * {@link #saveAll} writes it, and closing returns to the screen it was opened from. Its entries
 * are not drawn here.
 */
public class ClothConfigScreen extends Screen {
    private final Screen parent;
    private final ConfigHolder<?> holder;

    public ClothConfigScreen(Component title, Screen parent, ConfigHolder<?> holder) {
        super(title);
        this.parent = parent;
        this.holder = holder;
    }

    public Screen getParent() {
        return parent;
    }

    public void saveAll() {
        holder.save();
    }

    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(parent);
    }
}
