/*
 * Builds one fixed SlippageFace and compares it by equals after fromTag(toTag()) and after write
 * then read on a Netty-backed FriendlyByteBuf. The second test overwrites three byte entries of a
 * saved tag before reading it back.
 */
package dev.dorrario.dreamshift.slippage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** A face survives saving and the wire; saved bytes out of range read as the defaults. */
class SlippageFaceTest {
    /**
     * BREACHING and EAST differ from the fallbacks DORMANT_PIXEL and NORTH, so the second test can
     * see those two fields replaced instead of kept.
     */
    private static final SlippageFace FACE = new SlippageFace(Level.f_46428_, new BlockPos(4, -59, 2), Direction.EAST,
            UUID.randomUUID(), SlippageType.PIXEL_SLIT, SlippageState.BREACHING, 5, 0.75F,
            new ResourceLocation("dreamshift", "pocket_horizon"));

    @Test
    void roundTripsThroughNbtAndTheWire() {
        assertEquals(FACE, SlippageFace.fromTag(FACE.toTag()));
        // A fresh unpooled heap buffer is enough here, because the face is read back from the same
        // buffer it was just written to.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        FACE.write(buf);
        assertEquals(FACE, SlippageFace.read(buf));
    }

    @Test
    void outOfRangeOrdinalsReadAsDefaults() {
        CompoundTag tag = FACE.toTag();
        // Direction has six values, so 9 is out of range, and -1 is below every ordinal; the
        // asserts below expect default values rather than an exception.
        tag.m_128344_("state", (byte) 42);
        tag.m_128344_("type", (byte) -1);
        tag.m_128344_("face", (byte) 9);
        SlippageFace read = SlippageFace.fromTag(tag);
        assertEquals(SlippageState.DORMANT_PIXEL, read.state());
        assertEquals(SlippageType.PIXEL_SLIT, read.type());
        assertEquals(Direction.NORTH, read.face());
    }
}
