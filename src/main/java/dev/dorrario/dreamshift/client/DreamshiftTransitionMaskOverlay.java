/*
 * Draws the transition mask over the GUI while DreamshiftTransitionMaskState says a mask is
 * active, and reports each drawn frame back to that state. It draws the captured snapshot texture
 * if one is ready, otherwise plain black, shifted vertically by the state's slide offset.
 */
package dev.dorrario.dreamshift.client;

import net.minecraft.client.gui.GuiGraphics;

public final class DreamshiftTransitionMaskOverlay {
    private DreamshiftTransitionMaskOverlay() {
    }

    public static void render(GuiGraphics guiGraphics) {
        if (!DreamshiftTransitionMaskState.isMaskActive()) {
            return;
        }

        // In glitch mode nothing is drawn here, but the frame is still reported so the state keeps
        // advancing.
        if (DreamshiftTransitionMaskState.isGlitchActive()) {
            DreamshiftTransitionMaskState.onOverlayRendered();
            return;
        }

        int width = guiGraphics.m_280182_();
        int height = guiGraphics.m_280206_();
        // Example: with a height of 240 and an offset of -100, the mask covers rows -100 to 140,
        // so only its lower part is visible.
        int offsetY = DreamshiftTransitionMaskState.getSlideOffsetPx(height);
        int top = offsetY;
        int bottom = height + offsetY;

        // Once the mask has slid fully above the screen it returns before onOverlayRendered, so
        // that frame is not reported.
        if (bottom <= 0) {
            return;
        }

        if (DreamshiftTransitionSnapshot.isReady()) {
            guiGraphics.m_280163_(
                DreamshiftTransitionSnapshot.TEXTURE_LOCATION,
                0,
                top,
                0.0F,
                0.0F,
                width,
                height,
                width,
                height
            );
        } else {
            // Fills the same slid rectangle with opaque black when no snapshot texture is ready
            // yet.
            guiGraphics.m_280509_(0, top, width, bottom, 0xFF000000);
        }

        DreamshiftTransitionMaskState.onOverlayRendered();
    }
}
