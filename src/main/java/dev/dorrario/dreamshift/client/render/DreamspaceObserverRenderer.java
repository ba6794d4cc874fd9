/*
 * Draws dreamspace observer entities as player-shaped figures whose look depends on the entity's
 * appearance value. Each draw first picks between a classic and a slim player model and sets
 * per-draw model state. It then hands off to the inherited living-entity drawing, which uses the
 * texture lookup and pose setup below. A ceiling pose replaces the inherited body rotation, and
 * the last override returns false for every entity.
 */
package dev.dorrario.dreamshift.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class DreamspaceObserverRenderer
        extends LivingEntityRenderer<DreamspaceObserverEntity, PlayerModel<DreamspaceObserverEntity>> {
    private static final ResourceLocation WHITE_TEXTURE =
            new ResourceLocation("minecraft", "textures/misc/white.png");
    private static final ResourceLocation TIMEZONES_OBSERVER_TEXTURE =
            Dreamshift.id("textures/entity/timezones_observer_black.png");
    private static final ResourceLocation DREAMCATCHER_TEXTURE =
            Dreamshift.id("textures/entity/dreamcatcher_stone.png");
    private static final ResourceLocation UNAUTHORIZED_CHURCH_DREAMCATCHER_TEXTURE =
            Dreamshift.id("textures/entity/dreamcatcher_unauthorized_church.png");
    private static final ResourceLocation HITCHHIKER_TEXTURE =
            Dreamshift.id("textures/entity/hitchhiker_observer.png");
    private static final ResourceLocation WHIRL_GAP_TEXTURE =
            Dreamshift.id("textures/entity/whirl_gap_observer.png");
    private static final ResourceLocation ANGELIC_STATION_TEXTURE =
            Dreamshift.id("textures/entity/angelic_station.png");
    private static final ResourceLocation DYSTOPIAN_STUDIO_TEXTURE =
            Dreamshift.id("textures/entity/dystopic_studio_observer.png");
    private static final ResourceLocation INSTANT_LN_TEXTURE =
            Dreamshift.id("textures/entity/instant_ln_observer.png");
    private static final ResourceLocation PARAGRAPH_AISLE_TEXTURE =
            Dreamshift.id("textures/entity/paragraph_aisle_presence.png");
    private static final ResourceLocation MOTEL_TREATS_TEXTURE =
            Dreamshift.id("textures/entity/motel_treats.png");

    /**
     * Held as separate references because the inherited model field is reassigned on every draw,
     * so each draw can switch between the two without rebuilding models.
     */
    private final PlayerModel<DreamspaceObserverEntity> classicModel;
    private final PlayerModel<DreamspaceObserverEntity> slimModel;

    public DreamspaceObserverRenderer(EntityRendererProvider.Context context) {
        // The classic model is the one the base class starts with, and the zero last argument is
        // the shadow size.
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.0F);
        // Reads back the model just handed to the base class so later draws can restore it after a
        // slim draw.
        this.classicModel = (PlayerModel<DreamspaceObserverEntity>) this.f_115290_;
        this.slimModel = new PlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true);
        // Layers are added once here; the held-item layer reads its model through this renderer,
        // so it follows whichever model is current at draw time.
        this.m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
        this.m_115326_(new LostHomesEyesLayer(this));
    }

    @Override
    public void m_7392_(DreamspaceObserverEntity entity, float entityYaw, float partialTicks,
            PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Must run before the inherited draw, which uses this field; only the angelic-station and
        // dystopian-studio appearances get the slim model, and all other appearances get the
        // classic one.
        this.f_115290_ = entity.getAppearance() == DreamspaceObserverEntity.Appearance.ANGELIC_STATION
                || entity.getAppearance() == DreamspaceObserverEntity.Appearance.DYSTOPIAN_STUDIO
                ? this.slimModel
                : this.classicModel;
        // For the motel-treats appearance, six parts of whichever model was just chosen are
        // switched on before drawing.
        if (entity.getAppearance() == DreamspaceObserverEntity.Appearance.MOTEL_TREATS) {
            enableOuterSkinLayer(this.f_115290_);
        }
        // The model object is shared by every observer, so the sitting flag is set only for this
        // draw and cleared afterwards; without the reset, the next observer drawn would carry it
        // over.
        this.f_115290_.f_102609_ = entity.isSittingPose();
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
        this.f_115290_.f_102609_ = false;
    }

    static void enableOuterSkinLayer(PlayerModel<?> model) {
        model.f_102809_.f_104207_ = true;
        model.f_103378_.f_104207_ = true;
        model.f_103374_.f_104207_ = true;
        model.f_103375_.f_104207_ = true;
        model.f_103376_.f_104207_ = true;
        model.f_103377_.f_104207_ = true;
    }

    @Override
    public ResourceLocation m_5478_(DreamspaceObserverEntity entity) {
        // As a switch expression over the enum it must cover every appearance, so adding an
        // appearance needs a case here or the code will not compile; three appearances share the
        // black observer texture.
        return switch (entity.getAppearance()) {
            case TIMEZONES_OBSERVER, BLACK, LOST_HOMES -> TIMEZONES_OBSERVER_TEXTURE;
            case DREAMCATCHER -> DREAMCATCHER_TEXTURE;
            case UNAUTHORIZED_CHURCH_DREAMCATCHER -> UNAUTHORIZED_CHURCH_DREAMCATCHER_TEXTURE;
            case HITCHHIKER -> HITCHHIKER_TEXTURE;
            case WHIRL_GAP -> WHIRL_GAP_TEXTURE;
            case ANGELIC_STATION -> ANGELIC_STATION_TEXTURE;
            case DYSTOPIAN_STUDIO -> DYSTOPIAN_STUDIO_TEXTURE;
            case INSTANT_LN -> INSTANT_LN_TEXTURE;
            case PARAGRAPH_AISLE -> PARAGRAPH_AISLE_TEXTURE;
            case MOTEL_TREATS -> MOTEL_TREATS_TEXTURE;
            case WHITE -> WHITE_TEXTURE;
        };
    }

    @Override
    protected void m_7523_(DreamspaceObserverEntity entity, PoseStack poseStack,
            float bob, float yBodyRot, float partialTick) {
        // Returning early skips the inherited rotations, so the ceiling pose replaces them
        // entirely.
        if (entity.isCeilingPose()) {
            // Lay the body flat against the ceiling, pivoting around its vertical middle
            float yaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
            double pivotHeight = entity.m_20206_() * 0.5D;
            // The order of steps matters: the translate and the two rotations must happen in this
            // sequence, and dropping the back-translation would leave the body shifted up by half
            // its height.
            poseStack.m_85837_(0.0D, pivotHeight, 0.0D);
            // With a yaw of 30 the first turn is 150 degrees, and then a fixed 90-degree tilt
            // about a second axis lays the body flat.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
            poseStack.m_85837_(0.0D, -pivotHeight, 0.0D);
            return;
        }
        super.m_7523_(entity, poseStack, bob, yBodyRot, partialTick);
    }

    @Override
    protected boolean m_6512_(DreamspaceObserverEntity entity) {
        // Returns false for every entity, whatever its state, instead of using the inherited
        // check.
        return false;
    }
}
