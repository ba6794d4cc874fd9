// Stand-in for Immersive Portals (qouteall): only what Dreamshift uses.
package qouteall.imm_ptl.core.portal;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import qouteall.q_misc_util.my_util.DQuaternion;

/**
 * A portal entity: a rectangle at its position (spanned by axisW and axisH, of the given width
 * and height) that shows and leads to the destination point in the destination dimension.
 */
public class Portal extends Entity {
    public Vec3 axisW = new Vec3(1.0D, 0.0D, 0.0D);
    public Vec3 axisH = new Vec3(0.0D, 1.0D, 0.0D);
    public double width = 0.0D;
    public double height = 0.0D;
    public String portalTag;
    public boolean doRenderPlayer = true;
    public boolean fuseView = false;
    public boolean hasCrossPortalCollision = true;

    private ResourceKey<Level> dimensionTo;
    private Vec3 destination = Vec3.f_82478_;
    private DQuaternion rotation;
    private boolean teleportable = true;
    private boolean interactable = true;
    private Vec3 normal = new Vec3(0.0D, 0.0D, 1.0D);

    public Portal(EntityType<?> entityType, Level level) {
        super(entityType, level);
        this.dimensionTo = level.m_46472_();
    }

    public void setOriginPos(Vec3 origin) {
        m_146884_(origin);
    }

    public void setDestination(Vec3 destination) {
        this.destination = destination;
    }

    public void setDestinationDimension(ResourceKey<Level> dimensionTo) {
        this.dimensionTo = dimensionTo;
    }

    public void setRotationTransformation(DQuaternion rotation) {
        this.rotation = rotation;
    }

    public void setTeleportable(boolean teleportable) {
        this.teleportable = teleportable;
    }

    public void setInteractable(boolean interactable) {
        this.interactable = interactable;
    }

    /**
     * Recomputes what follows from the fields: the normal, axisW x axisH normalized.
     */
    public void updateCache() {
        Vec3 cross = axisW.m_82537_(axisH);
        double length = cross.m_82553_();
        normal = length == 0.0D ? Vec3.f_82478_ : cross.m_82490_(1.0D / length);
    }

    public void reloadAndSyncToClientNextTick() {
        // No client is connected to the stand-in server: nothing to sync.
    }

    @Override
    protected void m_8097_() {
    }

    /**
     * This stub neither reads nor writes the rotation field, so a portal reloaded from its tag has
     * lost any rotation set by setRotationTransformation, unlike Immersive Portals, which saves
     * the rotation with the portal.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {
        width = tag.m_128459_("width");
        height = tag.m_128459_("height");
        axisW = readVec(tag, "axisW");
        axisH = readVec(tag, "axisH");
        destination = readVec(tag, "destination");
        dimensionTo = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(tag.m_128461_("dimensionTo")));
        teleportable = tag.m_128471_("teleportable");
        interactable = tag.m_128471_("interactable");
        doRenderPlayer = tag.m_128471_("doRenderPlayer");
        fuseView = tag.m_128471_("fuseView");
        hasCrossPortalCollision = tag.m_128471_("hasCrossPortalCollision");
        portalTag = tag.m_128441_("portalTag") ? tag.m_128461_("portalTag") : null;
        updateCache();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128347_("width", width);
        tag.m_128347_("height", height);
        writeVec(tag, "axisW", axisW);
        writeVec(tag, "axisH", axisH);
        writeVec(tag, "destination", destination);
        tag.m_128359_("dimensionTo", dimensionTo.m_135782_().toString());
        tag.m_128379_("teleportable", teleportable);
        tag.m_128379_("interactable", interactable);
        tag.m_128379_("doRenderPlayer", doRenderPlayer);
        tag.m_128379_("fuseView", fuseView);
        tag.m_128379_("hasCrossPortalCollision", hasCrossPortalCollision);
        if (portalTag != null) {
            tag.m_128359_("portalTag", portalTag);
        }
    }

    private static Vec3 readVec(CompoundTag tag, String key) {
        return new Vec3(tag.m_128459_(key + "X"), tag.m_128459_(key + "Y"), tag.m_128459_(key + "Z"));
    }

    private static void writeVec(CompoundTag tag, String key, Vec3 vec) {
        tag.m_128347_(key + "X", vec.f_82479_);
        tag.m_128347_(key + "Y", vec.f_82480_);
        tag.m_128347_(key + "Z", vec.f_82481_);
    }
}
