/*
 * Runs a post-processing shader chain over the main render target while
 * DreamshiftTransitionMaskState reports the transition glitch. The chain is loaded on first use
 * and resized whenever the target's dimensions change. Each frame its first pass receives the
 * intensity, the elapsed seconds and the arrival progress. A load or render failure frees the
 * chain and sets loadFailed, which turns the effect off until reset clears the flag.
 */
package dev.dorrario.dreamshift.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.shaders.Uniform;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.mixin.client.PostChainAccessor;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;

public final class DreamshiftGlitchEffect {
    private static final ResourceLocation EFFECT = Dreamshift.id("shaders/post/dreamspace_glitch.json");

    private static PostChain chain;
    /**
     * chainWidth and chainHeight hold the size last passed to the chain. release sets them to
     * zero, so a reloaded chain is resized on its next use.
     */
    private static int chainWidth;
    private static int chainHeight;
    /**
     * Once set, render does nothing until reset.
     */
    private static boolean loadFailed;

    private DreamshiftGlitchEffect() {
    }

    public static void reset() {
        release();
        loadFailed = false;
    }

    public static void render(Minecraft minecraft, float partialTick) {
        // Stops here once a failure has been recorded, so a broken shader is not retried every
        // frame.
        if (!DreamshiftTransitionMaskState.isGlitchActive() || loadFailed) {
            return;
        }

        RenderTarget mainTarget = minecraft.m_91385_();
        try {
            ensureLoaded(minecraft, mainTarget);
            float intensity = DreamshiftTransitionMaskState.getGlitchIntensity();
            // Zero or negative intensity skips the pass but leaves the chain loaded.
            if (intensity <= 0.0F) {
                return;
            }

            setUniform("Intensity", intensity);
            setUniform("ElapsedSeconds", DreamshiftTransitionMaskState.getGlitchElapsedSeconds());
            setUniform("ArrivalProgress", DreamshiftTransitionMaskState.getGlitchArrivalProgress());
            chain.m_110023_(partialTick);
            // The catch block below repeats this call, so the main target gets the same call when
            // loading or rendering throws.
            mainTarget.m_83947_(true);
        } catch (IOException | RuntimeException exception) {
            mainTarget.m_83947_(true);
            release();
            loadFailed = true;
            Dreamshift.LOGGER.warn("Could not load or render the Dreamspace transition glitch shader.", exception);
        }
    }

    /**
     * With no chain loaded, this only zeroes the sizes. Unlike reset, it leaves loadFailed
     * unchanged.
     */
    public static void release() {
        if (chain != null) {
            chain.close();
            chain = null;
        }
        chainWidth = 0;
        chainHeight = 0;
    }

    private static void ensureLoaded(Minecraft minecraft, RenderTarget mainTarget) throws IOException {
        if (chain == null) {
            chain = new PostChain(minecraft.m_91097_(), minecraft.m_91098_(), mainTarget, EFFECT);
        }
        // Resizes only when the target differs from the last size seen, for example after the
        // window changes from 854×480 to 1280×720.
        if (chainWidth != mainTarget.f_83915_ || chainHeight != mainTarget.f_83916_) {
            chainWidth = mainTarget.f_83915_;
            chainHeight = mainTarget.f_83916_;
            chain.m_110025_(chainWidth, chainHeight);
        }
    }

    private static void setUniform(String name, float value) {
        // Only the first pass receives these uniforms. An empty pass list, or a name the first
        // pass's shader does not define, is skipped without error.
        List<PostPass> passes = ((PostChainAccessor) chain).dreamshift$getPasses();
        if (passes.isEmpty()) {
            return;
        }
        Uniform uniform = passes.get(0).m_110074_().m_108952_(name);
        if (uniform != null) {
            uniform.m_5985_(value);
        }
    }
}
