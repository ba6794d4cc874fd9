// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.sounds;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

/** A source of decoded PCM audio, read in chunks. */
public interface AudioStream extends Closeable {
    AudioFormat m_6206_();

    /** Up to about the requested number of bytes of PCM; an empty or null buffer at the end. */
    ByteBuffer m_7118_(int capacity) throws IOException;
}
