// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d): only what Dreamshift uses.
package com.mojang.blaze3d.audio;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import net.minecraft.client.sounds.AudioStream;

/**
 * A sound file read as PCM. There is no Vorbis decoder here: a file the JDK can read (WAV, AU,
 * AIFF) is decoded by javax.sound; anything else is taken as raw 16-bit stereo PCM at 44100 Hz.
 */
public class OggAudioStream implements AudioStream {
    private static final AudioFormat RAW_FORMAT = new AudioFormat(44100.0F, 16, 2, true, false);

    private final InputStream input;
    private final AudioFormat format;

    public OggAudioStream(InputStream stream) throws IOException {
        InputStream buffered = stream.markSupported() ? stream : new BufferedInputStream(stream);
        AudioInputStream decoded = null;
        buffered.mark(1 << 16);
        try {
            decoded = AudioSystem.getAudioInputStream(buffered);
        } catch (UnsupportedAudioFileException exception) {
            // The JDK reads no Ogg, so Ogg plays here as raw PCM; the game decodes Vorbis.
            buffered.reset();
        }
        this.input = decoded != null ? decoded : buffered;
        this.format = decoded != null ? decoded.getFormat() : RAW_FORMAT;
    }

    @Override
    public AudioFormat m_6206_() {
        return format;
    }

    @Override
    public ByteBuffer m_7118_(int capacity) throws IOException {
        byte[] bytes = input.readNBytes(Math.max(0, capacity));
        return ByteBuffer.wrap(bytes);
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
