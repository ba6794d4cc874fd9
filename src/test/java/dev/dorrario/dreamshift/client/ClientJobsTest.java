/*
 * Starts the Forge client mod loader, then an integrated server through the example, and joins the
 * client to it. The join hangs a connection, a client level and a local player on the shared
 * Minecraft instance, so client ticks handle the packets the server side sends. Most tests call a
 * DreamshiftNetwork send method for the server's player, tick the client and check a client-side
 * state class. The others check renderer and config-screen registration, that skin corruption
 * depends on its seed, and that audio skipping starts at the right offset. All tests share the one
 * static server, which is stopped once after them.
 */
package dev.dorrario.dreamshift.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;

import dev.dorrario.dreamshift.client.music.SkippingAudioStream;
import dev.dorrario.dreamshift.client.render.StillLifeModel;
import dev.dorrario.dreamshift.client.render.StillLifeSkinCorruptor;
import dev.dorrario.dreamshift.client.slippage.ClientSlippageState;
import dev.dorrario.dreamshift.example.DedicatedServerExample;
import dev.dorrario.dreamshift.forge.DreamshiftForge;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import dev.dorrario.dreamshift.slip.DreamshiftTransitionVisual;
import dev.dorrario.dreamshift.slippage.SlippageFace;
import dev.dorrario.dreamshift.slippage.SlippageState;
import dev.dorrario.dreamshift.slippage.SlippageType;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.loading.ClientModLoader;
import net.minecraftforge.fml.ModLoadingContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client as Forge starts it, with its integrated server; what it does that is not drawing. */
class ClientJobsTest {
    /**
     * Set once in startClient and stopped in stop; player() reads the example's player from it.
     */
    private static MinecraftServer server;

    @BeforeAll
    static void startClient() {
        // begin then finish must both run before anything reads client registrations, such as
        // entity renderer providers or the config screen extension.
        ClientModLoader.begin(DreamshiftForge.class);
        ClientModLoader.finish();
        // The server starts only after the client loader has finished, and player() needs it, so
        // nothing below may call player() before this line.
        server = DedicatedServerExample.startServer();
        // The client joins its integrated server as the example's player.
        Minecraft minecraft = Minecraft.m_91087_();
        // Built first because both the client level and the local player take this connection in
        // their constructors.
        ClientPacketListener connection = new ClientPacketListener();
        minecraft.setConnection(connection);
        minecraft.f_91073_ = new ClientLevel(connection, Level.f_46428_, -64, 384);
        // The local player is built from a value read off the server's player, which ties this
        // client player to the one the packets are sent to.
        minecraft.f_91074_ = new LocalPlayer(minecraft, minecraft.f_91073_, connection, player().m_36316_());
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Looks the player up again on every call instead of keeping a copy.
     */
    private static ServerPlayer player() {
        return DedicatedServerExample.player(server);
    }

    @Test
    void clientSetupRegistersRenderersLayersAndTheConfigScreen() {
        // Every one of the four mod entity types must have a renderer provider, and the type's
        // string is the failure message, so a failure names the missing type.
        for (EntityType<?> type : List.of(ModEntityTypes.DREAMSPACE_OBSERVER.get(), ModEntityTypes.DREAMSPACE_CEILING_LEG.get(),
                ModEntityTypes.STILL_LIFE.get(), ModEntityTypes.POCKET_ZOMBIE_PIGMAN.get())) {
            assertTrue(EntityRenderers.provider(type) != null, type.toString());
        }
        assertTrue(Minecraft.m_91087_().m_91290_().entityModels().has(StillLifeModel.SLIM_LAYER));
        // The factory comes from the mod loading context that the client loader filled;
        // orElseThrow fails the test if no factory was registered, and null is passed as the
        // factory's second input.
        Screen configScreen = ModLoadingContext.get().getExtension(ConfigScreenHandler.ConfigScreenFactory.class)
                .orElseThrow().screenFunction().apply(Minecraft.m_91087_(), null);
        // The title is compared with the translation key itself, not with translated text.
        assertEquals("text.autoconfig.dreamshift.title", configScreen.m_96636_().getString());
    }

    @Test
    void transitionMaskPacketsStartAndEndTheMask() {
        DreamshiftNetwork.sendTransitionStart(player(), DreamshiftTransitionVisual.MASK);
        // A single client tick after the send is enough for the start packet to be handled.
        Minecraft.m_91087_().tick();
        assertTrue(DreamshiftTransitionMaskState.isMaskActive());

        DreamshiftNetwork.sendTransitionMaskEnd(player());
        // Gives the mask up to 200 client ticks to finish after the end packet, because the mask
        // is not expected to drop on the first tick.
        for (int tick = 0; tick < 200; tick++) {
            Minecraft.m_91087_().tick();
        }
        assertFalse(DreamshiftTransitionMaskState.isMaskActive());
    }

    @Test
    void slippagePacketsUpdateTheClientFaces() {
        // A face with a random id, so it cannot collide with any other face; WATCHED_SLIT is the
        // state the client copy must report.
        SlippageFace face = new SlippageFace(Level.f_46428_, new BlockPos(0, -59, 2), Direction.NORTH, UUID.randomUUID(),
                SlippageType.PIXEL_SLIT, SlippageState.WATCHED_SLIT, 3, 0.5F, null);
        DreamshiftNetwork.sendSlippageAddOrUpdate(player(), face);
        Minecraft.m_91087_().tick();
        // Exactly one face is expected, so this relies on the client holding no other faces when
        // the test starts.
        assertEquals(1, ClientSlippageState.faces().size());
        assertEquals(SlippageState.WATCHED_SLIT, ClientSlippageState.faces().iterator().next().state());

        // Removal is sent by id alone, after which the client must hold no faces at all.
        DreamshiftNetwork.sendSlippageRemove(player(), face.id());
        Minecraft.m_91087_().tick();
        assertTrue(ClientSlippageState.isEmpty());
    }

    @Test
    void skinCorruptionIsTheSameForASeedAndDiffersAcrossSeeds() {
        NativeImage skin = new NativeImage(64, 64, false);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                // Gives every pixel its own colour: x and y times 4 stay within one byte each, so
                // for x = 3, y = 5 the value is 0xFF000000 | 12 << 8 | 20 = 0xFF000C14.
                skin.m_84988_(x, y, 0xFF000000 | (x * 4) << 8 | y * 4);
            }
        }
        // Two runs with seed 7 and 0.8 on the same source must give identical pixels.
        assertArrayEquals(pixels(StillLifeSkinCorruptor.corrupt(skin, 7L, 0.8F)),
                pixels(StillLifeSkinCorruptor.corrupt(skin, 7L, 0.8F)));
        // Seeds 7 and 8 must differ in at least one pixel.
        assertFalse(java.util.Arrays.equals(pixels(StillLifeSkinCorruptor.corrupt(skin, 7L, 0.8F)),
                pixels(StillLifeSkinCorruptor.corrupt(skin, 8L, 0.8F))));
    }

    @Test
    void skippingStreamStartsAtTheRequestedOffset() throws Exception {
        // 44.1 kHz 16-bit stereo: 2 ticks are 4410 frames of 4 bytes, read back 1000 bytes at a time.
        SkippingAudioStream stream = new SkippingAudioStream(new CountingStream(), 2);
        // CountingStream's byte n holds (byte) n, so the first byte read shows how many bytes were
        // skipped: 4410 * 4 = 17640, and (byte) 17640 is -24.
        ByteBuffer first = stream.m_7118_(4096);
        assertEquals((byte) (4410 * 4), first.get(0));
        // The second read must pick up right after the first: its first byte is offset 17640 plus
        // the length of the first buffer, which is still unread, so remaining() gives that length.
        assertEquals((byte) (4410 * 4 + first.remaining()), stream.m_7118_(4096).get(0));
    }

    /**
     * Reads row by row: index i maps to x = i % 64 and y = i / 64, so index 65 is (1, 1).
     */
    private static int[] pixels(NativeImage image) {
        int[] pixels = new int[64 * 64];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = image.m_84985_(i % 64, i / 64);
        }
        return pixels;
    }

    /** A decoded track whose byte n holds n, handed out at most 1000 bytes a read. */
    private static final class CountingStream implements AudioStream {
        /**
         * The next value to write; it keeps growing across reads and is never reset, so offsets
         * add up over the whole stream.
         */
        private int position;

        @Override
        public AudioFormat m_6206_() {
            // 44100 Hz, 16 bits, 2 channels, signed, little-endian: 4 bytes a frame, which the
            // test's 4410 * 4 relies on.
            return new AudioFormat(44100.0F, 16, 2, true, false);
        }

        @Override
        public ByteBuffer m_7118_(int capacity) {
            // Caps each buffer at 1000 bytes whatever capacity is asked for, so a request for 4096
            // gets 1000.
            ByteBuffer buffer = ByteBuffer.allocate(Math.min(capacity, 1000));
            while (buffer.hasRemaining()) {
                // The int counter wraps when cast to byte: position 256 writes 0 again.
                buffer.put((byte) position++);
            }
            // flip sets the limit to the bytes written and the position to 0, so the caller reads
            // the buffer from its start.
            return buffer.flip();
        }

        @Override
        public void close() {
        }
    }
}
