/*
 * Draws one half of a bed as a flat-shaded box, 9/16 of a block tall, with numbered terrain cells
 * looked up in the block atlas. render reads the half and facing from the block state. It then
 * emits an underside quad, a top quad whose UVs turn with the facing, and one quad for each
 * horizontal side except the one seam picks. Each quad is four vertex calls, which bake a grey
 * shade into the vertex colour and map 0–16 UVs into the chosen sprite. sideCell, seam and
 * flippedEdge decide cells and edges from their arguments alone and hold no state.
 */
package dev.dorrario.dreamshift.client.pockethorizon;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.entity.BedBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

/**
 * Renders bed geometry using PE 0.6.1 bed terrain cells.
 */
public final class PocketHorizonBedRenderer {
    /**
     * The underside quad sits 3/16 above the block floor rather than at y = 0, and faces down.
     */
    static final float UNDERSIDE_HEIGHT = 3.0f / 16.0f;
    /**
     * Top of the mattress in block units; the top quad and the upper edge of every side quad sit
     * here.
     */
    static final float BODY_HEIGHT = 9.0f / 16.0f;
    /**
     * Side quads sample V from 7 down to just under 16, so the 9 texels match the 9/16-block face
     * height in BODY_HEIGHT.
     */
    static final float SIDE_TEXTURE_TOP_V = 7.0f;
    /**
     * UVs throughout are given in 0–16 texel units of one cell.
     */
    static final float TEXTURE_MAX = 16.0f;
    /**
     * Just under 16, so samples at the far edge stay inside the cell rather than reaching the
     * neighbouring texel of the atlas.
     */
    static final float INSET_TEXTURE_MAX = 15.99f;

    private PocketHorizonBedRenderer() {}

    /**
     * Emits the underside, the top, then the sides in Direction.Plane.HORIZONTAL order. With a
     * horizontal facing, seam removes one of the four sides, so each call makes five sprite
     * lookups and five quads.
     */
    public static void render(BedBlockEntity bed, PoseStack poseStack,
            MultiBufferSource buffers, int packedLight, int packedOverlay) {
        BlockState state = bed.m_58900_();
        BedPart part = state.m_61143_(BedBlock.f_49440_);
        Direction direction = state.m_61143_(BedBlock.f_54117_);
        PoseStack.Pose pose = poseStack.m_85850_();
        // The underside always uses cell 4; the top uses 135 for the head half and 134 for the
        // foot half.
        RenderTarget bottom = target(buffers, sprite(4));
        RenderTarget top = target(buffers, sprite(part == BedPart.HEAD
                ? 135
                : 134));

        renderBottom(pose, bottom, packedLight, packedOverlay);
        renderTop(pose, top, direction, packedLight, packedOverlay);
        // The side equal to seam is skipped, so each half leaves exactly one horizontal face
        // undrawn.
        Direction seam = seam(part, direction);
        // The side equal to this edge is drawn with its U range reversed in renderSide.
        Direction headSideEdge = flippedEdge(direction);
        for (Direction side : Direction.Plane.HORIZONTAL) {
            if (side == seam) {
                continue;
            }
            // Each side gets its own target, because sideCell can pick a different cell per side.
            RenderTarget target = target(buffers,
                    sprite(sideCell(part, direction, side)));
            renderSide(pose, target, side, side == headSideEdge,
                    packedLight, packedOverlay);
        }
    }

    /**
     * Head half: the skipped face is m_122424_ of the facing; foot half: it is the facing itself.
     * For example, a foot half facing NORTH draws no NORTH quad.
     */
    static Direction seam(BedPart part, Direction direction) {
        return part == BedPart.HEAD ? direction.m_122424_() : direction;
    }

    /**
     * Worked cases for a bed facing EAST: the head's EAST side gives 152, and the foot's side
     * equal to EAST.m_122424_() gives 149. Every other side gives 151 on the head and 150 on the
     * foot. Because each special case also checks the part, a head never gets 149 and a foot never
     * gets 152.
     */
    static int sideCell(BedPart part, Direction direction, Direction side) {
        if (part == BedPart.HEAD && side == direction) {
            return 152;
        }
        if (part == BedPart.FOOT && side == direction.m_122424_()) {
            return 149;
        }
        return part == BedPart.HEAD ? 151 : 150;
    }

    /**
     * Maps each horizontal facing to the side whose texture is mirrored. Vertical directions
     * throw, so render fails for a state whose facing is not horizontal.
     */
    static Direction flippedEdge(Direction direction) {
        return switch (direction) {
            case NORTH -> Direction.WEST;
            case SOUTH -> Direction.EAST;
            case EAST -> Direction.NORTH;
            case WEST -> Direction.SOUTH;
            default -> throw new IllegalArgumentException(
                    "Bed direction must be horizontal");
        };
    }

    /**
     * Builds an id such as cell_004 in the dreamshift namespace. Locale.ROOT keeps the zero-padded
     * digits ASCII. The id is then looked up in the atlas keyed by InventoryMenu.f_39692_.
     */
    private static TextureAtlasSprite sprite(int cell) {
        ResourceLocation id = new ResourceLocation("dreamshift",
                "pocket_horizon/pe061/terrain/cell_"
                        + String.format(Locale.ROOT, "%03d", cell));
        TextureAtlas atlas = Minecraft.m_91087_().m_91304_()
                .m_119428_(InventoryMenu.f_39692_);
        return atlas.m_118316_(id);
    }

    /**
     * Every quad uses the same render type for that atlas, so the sprite only affects the UVs
     * passed to vertex.
     */
    private static RenderTarget target(MultiBufferSource buffers,
            TextureAtlasSprite sprite) {
        return new RenderTarget(buffers.m_6299_(
                RenderType.m_110452_(InventoryMenu.f_39692_)), sprite);
    }

    /**
     * Shade 0.5 darkens the underside and the normal points down. U follows x and V follows z
     * across corners (0,1), (0,0), (1,0), (1,1).
     */
    private static void renderBottom(PoseStack.Pose pose, RenderTarget target,
            int light, int overlay) {
        vertex(target, pose, 0f, UNDERSIDE_HEIGHT, 1f, 0f,
                INSET_TEXTURE_MAX, 0.5f, light, overlay, 0f, -1f, 0f);
        vertex(target, pose, 0f, UNDERSIDE_HEIGHT, 0f, 0f, 0f, 0.5f,
                light, overlay, 0f, -1f, 0f);
        vertex(target, pose, 1f, UNDERSIDE_HEIGHT, 0f, INSET_TEXTURE_MAX,
                0f, 0.5f, light, overlay, 0f, -1f, 0f);
        vertex(target, pose, 1f, UNDERSIDE_HEIGHT, 1f,
                INSET_TEXTURE_MAX, INSET_TEXTURE_MAX, 0.5f, light, overlay,
                0f, -1f, 0f);
    }

    private static void renderTop(PoseStack.Pose pose, RenderTarget target,
            Direction direction, int light, int overlay) {
        // West keeps the default mapping; the other directions rotate the
        // top texture to follow the bed's facing.
        float u0 = 0f;
        // Default corner UVs in vertex order are (0,16), (0,0), (16,0), (16,16).
        float v0 = TEXTURE_MAX;
        float u1 = 0f;
        float v1 = 0f;
        float u2 = TEXTURE_MAX;
        float v2 = 0f;
        float u3 = TEXTURE_MAX;
        float v3 = TEXTURE_MAX;
        // Each branch shifts that corner list: SOUTH by one corner, NORTH by two and EAST by
        // three. For example, NORTH's first corner takes the default third pair (0,0).
        if (direction == Direction.SOUTH) {
            u0 = TEXTURE_MAX;
            v0 = TEXTURE_MAX;
            u1 = 0f;
            v1 = TEXTURE_MAX;
            u2 = 0f;
            v2 = 0f;
            u3 = TEXTURE_MAX;
            v3 = 0f;
        } else if (direction == Direction.NORTH) {
            u0 = 0f;
            v0 = 0f;
            u1 = TEXTURE_MAX;
            v1 = 0f;
            u2 = TEXTURE_MAX;
            v2 = TEXTURE_MAX;
            u3 = 0f;
            v3 = TEXTURE_MAX;
        } else if (direction == Direction.EAST) {
            u0 = TEXTURE_MAX;
            v0 = 0f;
            u1 = TEXTURE_MAX;
            v1 = TEXTURE_MAX;
            u2 = 0f;
            v2 = TEXTURE_MAX;
            u3 = 0f;
            v3 = 0f;
        }
        // Full brightness with an upward normal; the corners run (1,1), (1,0), (0,0), (0,1) in
        // x,z.
        vertex(target, pose, 1f, BODY_HEIGHT, 1f, u0, v0, 1.0f,
                light, overlay, 0f, 1f, 0f);
        vertex(target, pose, 1f, BODY_HEIGHT, 0f, u1, v1, 1.0f,
                light, overlay, 0f, 1f, 0f);
        vertex(target, pose, 0f, BODY_HEIGHT, 0f, u2, v2, 1.0f,
                light, overlay, 0f, 1f, 0f);
        vertex(target, pose, 0f, BODY_HEIGHT, 1f, u3, v3, 1.0f,
                light, overlay, 0f, 1f, 0f);
    }

    /**
     * headEdge swaps which corners receive U 0 and which receive U 15.99, mirroring the cell
     * horizontally. Faces whose m_122434_ is Z get shade 0.8; the others get 0.6. Every face spans
     * y 0 to BODY_HEIGHT.
     */
    private static void renderSide(PoseStack.Pose pose, RenderTarget target,
            Direction side, boolean headEdge, int light, int overlay) {
        float leftU = headEdge ? INSET_TEXTURE_MAX : 0f;
        float rightU = headEdge ? 0f : INSET_TEXTURE_MAX;
        float shade = side.m_122434_() == Direction.Axis.Z ? 0.8f : 0.6f;
        // U is tied to specific corners in each case, so reordering the corners without moving
        // their U values flips or skews the texture.
        switch (side) {
            case NORTH -> {
                vertex(target, pose, 0f, BODY_HEIGHT, 0f, rightU,
                        SIDE_TEXTURE_TOP_V, shade, light, overlay, 0f, 0f, -1f);
                vertex(target, pose, 1f, BODY_HEIGHT, 0f, leftU,
                        SIDE_TEXTURE_TOP_V, shade, light, overlay, 0f, 0f, -1f);
                vertex(target, pose, 1f, 0f, 0f, leftU,
                        INSET_TEXTURE_MAX, shade, light, overlay, 0f, 0f, -1f);
                vertex(target, pose, 0f, 0f, 0f, rightU,
                        INSET_TEXTURE_MAX, shade, light, overlay, 0f, 0f, -1f);
            }
            case SOUTH -> {
                vertex(target, pose, 0f, BODY_HEIGHT, 1f, leftU,
                        SIDE_TEXTURE_TOP_V, shade, light, overlay, 0f, 0f, 1f);
                vertex(target, pose, 0f, 0f, 1f, leftU,
                        INSET_TEXTURE_MAX, shade, light, overlay, 0f, 0f, 1f);
                vertex(target, pose, 1f, 0f, 1f, rightU,
                        INSET_TEXTURE_MAX, shade, light, overlay, 0f, 0f, 1f);
                vertex(target, pose, 1f, BODY_HEIGHT, 1f, rightU,
                        SIDE_TEXTURE_TOP_V, shade, light, overlay, 0f, 0f, 1f);
            }
            case EAST -> {
                vertex(target, pose, 1f, 0f, 1f, leftU,
                        INSET_TEXTURE_MAX, shade, light, overlay, 1f, 0f, 0f);
                vertex(target, pose, 1f, 0f, 0f, rightU,
                        INSET_TEXTURE_MAX, shade, light, overlay, 1f, 0f, 0f);
                vertex(target, pose, 1f, BODY_HEIGHT, 0f, rightU,
                        SIDE_TEXTURE_TOP_V, shade, light, overlay, 1f, 0f, 0f);
                vertex(target, pose, 1f, BODY_HEIGHT, 1f, leftU,
                        SIDE_TEXTURE_TOP_V, shade, light, overlay, 1f, 0f, 0f);
            }
            case WEST -> {
                vertex(target, pose, 0f, BODY_HEIGHT, 1f, rightU,
                        SIDE_TEXTURE_TOP_V, shade, light, overlay, -1f, 0f, 0f);
                vertex(target, pose, 0f, BODY_HEIGHT, 0f, leftU,
                        SIDE_TEXTURE_TOP_V, shade, light, overlay, -1f, 0f, 0f);
                vertex(target, pose, 0f, 0f, 0f, leftU,
                        INSET_TEXTURE_MAX, shade, light, overlay, -1f, 0f, 0f);
                vertex(target, pose, 0f, 0f, 1f, rightU,
                        INSET_TEXTURE_MAX, shade, light, overlay, -1f, 0f, 0f);
            }
            default -> throw new IllegalArgumentException(
                    "Bed side must be horizontal");
        }
    }

    /**
     * Shade becomes a grey vertex colour with alpha 255: 0.8 gives 204, 0.6 gives 153, and 0.5
     * gives round(127.5) = 128. The pose supplies the values for both position and normal, and the
     * chain ends with m_5752_ for each vertex.
     */
    private static void vertex(RenderTarget target, PoseStack.Pose pose,
            float x, float y, float z, float u, float v, float shade,
            int light, int overlay, float nx, float ny, float nz) {
        int brightness = Math.round(shade * 255f);
        target.output().m_252986_(pose.m_252922_(), x, y, z)
                .m_6122_(brightness, brightness, brightness, 255)
                .m_7421_(target.sprite().m_118367_(u),
                        target.sprite().m_118393_(v))
                .m_86008_(overlay)
                .m_85969_(light)
                .m_252939_(pose.m_252943_(), nx, ny, nz)
                .m_5752_();
    }

    /**
     * The buffer and sprite pair used for one quad's four vertices.
     */
    private record RenderTarget(VertexConsumer output,
            TextureAtlasSprite sprite) {}
}
