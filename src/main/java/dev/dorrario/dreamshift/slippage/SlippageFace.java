/*
 * Holds one Slippage face as an immutable value: its block, side, id, material, activation state,
 * variant, intensity and optional target world, with copy-on-change helpers. It round-trips
 * through two formats, an NBT compound for saving and a network buffer for syncing, and each is
 * read back field by field in the order it was written. Direction ordinals out of range fall back
 * to NORTH, while type and state go through their own fromOrdinalSafe lookups.
 */
package dev.dorrario.dreamshift.slippage;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * A Slippage surface on one face of a block.
 *
 * @param face           the outward-facing direction of the affected surface
 * @param id             stable identity of this face
 * @param type           the Slippage material variant for this face
 * @param state          current activation state
 * @param variant        per-face variant index
 * @param intensity      intensity in the 0.0–1.0 range
 * @param targetWorldId  optional target world id, may be null
 */
public record SlippageFace(
        ResourceKey<Level> dimension,
        BlockPos pos,
        Direction face,
        UUID id,
        SlippageType type,
        SlippageState state,
        int variant,
        float intensity,
        ResourceLocation targetWorldId
) {
    /**
     * Short tag keys; changing one orphans values already saved under the old key.
     */
    private static final String K_DIMENSION = "dim";
    private static final String K_POS = "pos";
    private static final String K_FACE = "face";
    /**
     * The UUID is saved as two longs, its high and low halves.
     */
    private static final String K_ID_MOST = "idM";
    private static final String K_ID_LEAST = "idL";
    private static final String K_TYPE = "type";
    private static final String K_STATE = "state";
    private static final String K_VARIANT = "variant";
    private static final String K_INTENSITY = "intensity";
    private static final String K_TARGET_WORLD = "targetWorld";

    public SlippageFace withState(SlippageState newState) {
        return new SlippageFace(dimension, pos, face, id, type, newState, variant, intensity, targetWorldId);
    }

    public SlippageFace withIntensity(float newIntensity) {
        // Clamps to 0..1, e.g. 1.4 becomes 1.0 and -0.2 becomes 0.0; the constructor and both
        // readers do not clamp.
        float clamped = Math.max(0.0F, Math.min(1.0F, newIntensity));
        return new SlippageFace(dimension, pos, face, id, type, state, variant, clamped, targetWorldId);
    }

    public SlippageFace withTargetWorldId(ResourceLocation newTargetWorldId) {
        return new SlippageFace(dimension, pos, face, id, type, state, variant, intensity, newTargetWorldId);
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_(K_DIMENSION, dimension.m_135782_().toString());
        // The position is packed into a single long.
        tag.m_128356_(K_POS, pos.m_121878_());
        // Face, type and state are saved as ordinals, so reordering those enums changes the
        // meaning of tags already saved.
        tag.m_128344_(K_FACE, (byte) face.ordinal());
        tag.m_128356_(K_ID_MOST, id.getMostSignificantBits());
        tag.m_128356_(K_ID_LEAST, id.getLeastSignificantBits());
        tag.m_128344_(K_TYPE, (byte) type.ordinal());
        tag.m_128344_(K_STATE, (byte) state.ordinal());
        tag.m_128405_(K_VARIANT, variant);
        tag.m_128350_(K_INTENSITY, intensity);
        // The target key is written only when it is set, and fromTag checks for the key before
        // parsing it.
        if (targetWorldId != null) {
            tag.m_128359_(K_TARGET_WORLD, targetWorldId.toString());
        }
        return tag;
    }

    public static SlippageFace fromTag(CompoundTag tag) {
        // An unparsable dimension id yields null here, and the whole face is dropped.
        ResourceLocation dimensionId = ResourceLocation.m_135820_(tag.m_128461_(K_DIMENSION));
        if (dimensionId == null) {
            return null;
        }
        return new SlippageFace(
                ResourceKey.m_135785_(Registries.f_256858_, dimensionId),
                BlockPos.m_122022_(tag.m_128454_(K_POS)),
                directionSafe(tag.m_128445_(K_FACE)),
                new UUID(tag.m_128454_(K_ID_MOST), tag.m_128454_(K_ID_LEAST)),
                SlippageType.fromOrdinalSafe(tag.m_128445_(K_TYPE)),
                SlippageState.fromOrdinalSafe(tag.m_128445_(K_STATE)),
                tag.m_128451_(K_VARIANT),
                tag.m_128457_(K_INTENSITY),
                tag.m_128441_(K_TARGET_WORLD) ? ResourceLocation.m_135820_(tag.m_128461_(K_TARGET_WORLD)) : null
        );
    }

    /**
     * Field order must match read exactly, because the buffer carries no keys.
     */
    public void write(FriendlyByteBuf buf) {
        buf.m_130085_(dimension.m_135782_());
        buf.m_130064_(pos);
        buf.writeByte(face.ordinal());
        buf.m_130077_(id);
        buf.writeByte(type.ordinal());
        buf.writeByte(state.ordinal());
        // The variant is sent as a variable-length int and read back with the matching reader.
        buf.m_130130_(variant);
        buf.writeFloat(intensity);
        // A boolean flag comes before the optional target id so that read knows whether to read
        // one.
        buf.writeBoolean(targetWorldId != null);
        if (targetWorldId != null) {
            buf.m_130085_(targetWorldId);
        }
    }

    public static SlippageFace read(FriendlyByteBuf buf) {
        ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, buf.m_130281_());
        BlockPos faceBlock = buf.m_130135_();
        Direction direction = directionSafe(buf.readByte());
        UUID id = buf.m_130259_();
        SlippageType type = SlippageType.fromOrdinalSafe(buf.readByte());
        SlippageState state = SlippageState.fromOrdinalSafe(buf.readByte());
        int variant = buf.m_130242_();
        float intensity = buf.readFloat();
        ResourceLocation targetWorldId = buf.readBoolean() ? buf.m_130281_() : null;
        return new SlippageFace(dimension, faceBlock, direction, id, type, state, variant, intensity, targetWorldId);
    }

    private static Direction directionSafe(byte ordinal) {
        Direction[] values = Direction.values();
        // Ordinals outside 0..5 become NORTH; bytes above 127 arrive negative and land here too.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : Direction.NORTH;
    }
}
