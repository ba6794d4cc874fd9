// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d): only what Dreamshift uses.
package com.mojang.blaze3d.shaders;

/** A named shader parameter; keeps the value it was last set to. */
public class Uniform {
    private final String name;
    private float value;

    public Uniform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void m_5985_(float value) {
        this.value = value;
    }

    public float value() {
        return value;
    }
}
