package dev.dorrario.dreamshift.client.music;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

/**
 * Wraps an {@link AudioStream}, discarding an initial number of frames so that playback can start
 * part-way through the track.
 */
public final class SkippingAudioStream implements AudioStream {
    /**
     * Skipping is done in reads of at most 64 KiB so a long offset does not need one huge buffer.
     */
    private static final int DISCARD_CHUNK_BYTES = 64 * 1024;

    private final AudioStream delegate;
    private long bytesToSkip;
    private ByteBuffer carried;

    public SkippingAudioStream(AudioStream delegate, int offsetTicks) {
        this.delegate = delegate;
        AudioFormat format = delegate.m_6206_();
        // Ticks are converted to frames at 20 per second, and negative offsets count as 0; for
        // example 40 ticks at 44100 Hz is 88200 frames.
        long frames = Math.round(format.getSampleRate() * Math.max(0, offsetTicks) / 20.0D);
        this.bytesToSkip = frames * (long) format.getFrameSize();
    }

    @Override
    public AudioFormat m_6206_() {
        return delegate.m_6206_();
    }

    @Override
    public ByteBuffer m_7118_(int capacity) throws IOException {
        // The skip runs lazily on the first read, and any remainder left after it is returned
        // before new data is read.
        skipPendingBytes();
        if (carried != null) {
            ByteBuffer result = carried;
            carried = null;
            return result;
        }
        return delegate.m_7118_(capacity);
    }

    private void skipPendingBytes() throws IOException {
        while (bytesToSkip > 0) {
            int request = (int) Math.min(bytesToSkip, (long) DISCARD_CHUNK_BYTES);
            ByteBuffer decoded = delegate.m_7118_(request);
            // End of stream during the skip stops skipping, and that empty or null result is
            // passed on to the caller.
            if (decoded == null || !decoded.hasRemaining()) {
                bytesToSkip = 0;
                carried = decoded;
                return;
            }

            int available = decoded.remaining();
            if (available <= bytesToSkip) {
                bytesToSkip -= available;
            } else {
                // When a read goes past the skip point, only the bytes after it are kept for the
                // next read.
                decoded.position(decoded.position() + (int) bytesToSkip);
                bytesToSkip = 0;
                carried = decoded.slice();
            }
        }
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }
}
