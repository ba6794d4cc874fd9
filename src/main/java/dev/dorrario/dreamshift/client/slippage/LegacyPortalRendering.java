/*
 * Hides world rendering for portals whose tag starts with the slippage prefix, only while legacy
 * mode is on; a null tag never matches.
 */
package dev.dorrario.dreamshift.client.slippage;

import dev.dorrario.dreamshift.config.DreamshiftConfig;

public final class LegacyPortalRendering {
   private static final String DREAMSHIFT_PORTAL_TAG_PREFIX = "dreamshift:slippage:";

   private LegacyPortalRendering() {
   }

   public static boolean shouldHideWorldRendering(String portalTag) {
      return DreamshiftConfig.get().legacyMode && isDreamshiftPortalTag(portalTag);
   }

   static boolean isDreamshiftPortalTag(String portalTag) {
      return portalTag != null && portalTag.startsWith("dreamshift:slippage:");
   }
}
