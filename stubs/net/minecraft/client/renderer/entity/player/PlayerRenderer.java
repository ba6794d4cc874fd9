// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Draws players, with the classic or slim player model. (The game types it on the client player
 * class; the mod names no such class, so players are taken as Player here.)
 */
public class PlayerRenderer extends LivingEntityRenderer<Player, PlayerModel<Player>> {
    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel<>(context.m_174023_(slim ? ModelLayers.f_171166_ : ModelLayers.f_171162_), slim), 0.5F);
    }

    @Override
    public ResourceLocation m_5478_(Player player) {
        // The game returns the player's downloaded skin, falling back to this default skin.
        return DefaultPlayerSkin.m_118627_(player.m_20148_());
    }

    /** Draws the first-person right arm (nothing is drawn here). */
    public void m_117770_(PoseStack poseStack, MultiBufferSource buffers, int packedLight, Player player) {
    }

    /** Draws the first-person left arm (nothing is drawn here). */
    public void m_117813_(PoseStack poseStack, MultiBufferSource buffers, int packedLight, Player player) {
    }
}
