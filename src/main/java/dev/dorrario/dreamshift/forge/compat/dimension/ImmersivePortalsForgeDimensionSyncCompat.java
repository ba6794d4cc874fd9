/*
 * Converts Immersive Portals' dimension-id tag into its client record while the packet is decoded,
 * logging the first success once and reducing any failure to a warning.
 */
package dev.dorrario.dreamshift.forge.compat.dimension;

import dev.dorrario.dreamshift.Dreamshift;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.nbt.CompoundTag;

import qouteall.q_misc_util.dimension.DimensionIdRecord;

/**
 * Applies Immersive Portals' client-side dimension-id record on Forge while the carrying packet
 * is being decoded.
 */
public final class ImmersivePortalsForgeDimensionSyncCompat {
    /**
     * Limits the activation message to the first successful apply.
     */
    private static final AtomicBoolean ACTIVATION_LOGGED = new AtomicBoolean();

    private ImmersivePortalsForgeDimensionSyncCompat() {
    }

    public static void applyClientRecordDuringDecode(CompoundTag idMap) {
        // A null tag leaves the current client record unchanged.
        if (idMap == null) {
            return;
        }
        try {
            DimensionIdRecord.clientRecord = DimensionIdRecord.tagToRecord(idMap);
            if (ACTIVATION_LOGGED.compareAndSet(false, true)) {
                Dreamshift.LOGGER.info("Immersive Portals Forge dimension sync is applied during packet decode.");
            }
        } catch (RuntimeException | LinkageError exception) {
            Dreamshift.LOGGER.warn("Failed to apply the Immersive Portals Forge client dimension ID record during packet decode.", exception);
        }
    }
}
