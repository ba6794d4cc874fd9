// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.shaders.Uniform;

/** A post-processing shader program and its uniforms (not compiled here). */
public class EffectInstance {
    private final String name;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();

    public EffectInstance(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The named uniform, or null when the program has none by that name. */
    public Uniform m_108952_(String name) {
        // Always null; no uniforms load here.
        return uniforms.get(name);
    }
}
