/*
 * Runs the slippage subcommands against a face made on a wall the player looks at. It also checks
 * that SlippageDestination reads the arrival height from a region file the test writes byte by
 * byte. The first test builds the wall, aims the player, then takes one face through create, list,
 * force-state, validate and remove in that order, since each step works on the face the previous
 * one left. The region test writes under the dreamspace level's destination root on the running
 * server.
 */
package dev.dorrario.dreamshift.slippage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorrario.dreamshift.RunningGame;
import dev.dorrario.dreamshift.world.DreamspaceDimensions;
import dev.dorrario.dreamshift.world.DreamspaceWorld;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class SlippageCommandsTest extends RunningGame {
    @Test
    void faceOnTheTargetedWallIsCreatedListedChangedAndRemoved() {
        // A stone wall two blocks south of the player, who looks straight at it.
        for (int x = -1; x <= 1; x++) {
            for (int y = -60; y <= -58; y++) {
                // A 3 by 3 wall at z = 2, x from -1 to 1 and y from -60 to -58.
                game.player().m_284548_().m_46597_(new BlockPos(x, y, 2), Blocks.f_50069_.m_49966_());
            }
        }
        game.player().m_146922_(0.0F);
        game.player().m_146926_(0.0F);

        // create must not answer with the miss message tested in lookingAtNothingAnswersSo.
        assertTrue(game.player("dreamshift slippage create").stream().noneMatch(text -> text.startsWith("No targeted")));
        assertTrue(game.player("dreamshift slippage list").contains("Nearby slippage faces: 1"));
        List<String> forced = game.player("dreamshift slippage force-state BREACHING");
        assertTrue(forced.get(0).startsWith("Forced slippage") && forced.get(0).contains("BREACHING"), forced.toString());
        // An unknown state name is echoed back in the reply.
        assertEquals(List.of("Unknown slippage state: NOPE"), game.player("dreamshift slippage force-state NOPE"));
        // validate removes nothing, because the face just made still stands on its wall.
        assertTrue(game.player("dreamshift slippage validate").get(0).startsWith("Slippage validation removed 0"));
        assertTrue(game.player("dreamshift slippage familiar").contains("Current chunk: 0, 0"));
        assertTrue(game.player("dreamshift slippage portal-status").get(0).startsWith("Portal compat available"));
        assertTrue(game.player("dreamshift slippage remove").get(0).startsWith("Removed slippage"));
        assertTrue(game.player("dreamshift slippage list").contains("Nearby slippage faces: 0"));
    }

    @Test
    void arrivalStandsOnTheSurfaceThatTheSavedChunkGives() throws IOException {
        // Chunk 0, 0 of the dreamspace is saved with every column's surface at 65, in nine-bit
        // heightmap entries packed seven to a long, uncompressed at sector 2 of its region file.
        long[] surface = new long[37];
        // 256 entries at seven per long need 37 longs; entry 100 goes to long 14 at bit 100 % 7 *
        // 9 = 18.
        for (int index = 0; index < 256; index++) {
            surface[index / 7] |= 65L << (index % 7 * 9);
        }
        CompoundTag heightmaps = new CompoundTag();
        heightmaps.m_128365_("WORLD_SURFACE", new LongArrayTag(surface));
        CompoundTag chunk = new CompoundTag();
        chunk.m_128365_("Heightmaps", heightmaps);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        // In the region format the chunk payload begins with a compression-type byte before the
        // NBT, and the length written at 8192 counts that byte too.
        payload.write(3);
        NbtIo.m_128941_(chunk, new DataOutputStream(payload));
        // 8192 bytes are the two 4096-byte header sectors, followed by the 4-byte length and the
        // payload.
        ByteBuffer region = ByteBuffer.allocate(8192 + 4 + payload.size());
        // Chunk 0, 0's location entry is (2 << 8) | 1 = 513: sector 2, one sector long, so its
        // data starts at 2 * 4096 = 8192.
        region.putInt(0, 2 << 8 | 1).putInt(8192, payload.size()).put(8196, payload.toByteArray());
        Path regionFolder = DreamspaceWorldManager.destinationRoot(game.server, DreamspaceDimensions.DREAMSPACE_LEVEL)
                .resolve("region");
        Files.createDirectories(regionFolder);
        Files.write(regionFolder.resolve("r.0.0.mca"), region.array());

        ResourceLocation worldId = new ResourceLocation("dreamshift", "saved_world");
        SlippageFace face = new SlippageFace(Level.f_46428_, new BlockPos(0, -59, 2), Direction.NORTH, UUID.randomUUID(),
                SlippageType.PIXEL_SLIT, SlippageState.PORTAL_OPEN, 0, 1.0F, worldId);
        SlippageDestination destination = SlippageDestination.forWorld(face,
                new DreamspaceWorld(worldId, new BlockPos(5, 100, 5), 1, true), DreamspaceDimensions.DREAMSPACE_LEVEL, game.server);
        // 66 is one above the saved surface of 65, not the y of 100 that the world was given.
        assertEquals(66.0, destination.destinationCenter().f_82480_);
    }

    @Test
    void lookingAtNothingAnswersSo() {
        // With these two values, no block face lies within the 8 blocks the command searches.
        game.player().m_146922_(180.0F);
        game.player().m_146926_(-90.0F);
        assertEquals(List.of("No targeted block face within 8 blocks."), game.player("dreamshift slippage create"));
    }
}
