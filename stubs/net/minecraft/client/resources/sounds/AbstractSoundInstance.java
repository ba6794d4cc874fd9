// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** The fields every sound instance carries; subclasses set them in their constructors. */
public abstract class AbstractSoundInstance implements SoundInstance {
    protected final ResourceLocation location;
    protected final SoundSource source;
    protected final RandomSource random;
    protected float f_119573_ = 1.0F;
    protected float f_119574_ = 1.0F;
    protected double f_119575_;
    protected double f_119576_;
    protected double f_119577_;
    protected boolean f_119578_;
    protected int f_119579_;
    protected Attenuation f_119580_ = Attenuation.LINEAR;
    protected boolean f_119582_;

    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this(sound.m_11660_(), source, random);
    }

    protected AbstractSoundInstance(ResourceLocation location, SoundSource source, RandomSource random) {
        this.location = location;
        this.source = source;
        this.random = random;
    }

    @Override
    public ResourceLocation getLocation() {
        return location;
    }

    @Override
    public SoundSource getSource() {
        return source;
    }

    @Override
    public boolean isLooping() {
        return f_119578_;
    }

    @Override
    public boolean isRelative() {
        return f_119582_;
    }

    @Override
    public int getDelay() {
        return f_119579_;
    }

    @Override
    public float getVolume() {
        // Returns the stored field unchanged; in Minecraft the volume and pitch getters also
        // multiply it by a value sampled from the resolved sound, which this stub never resolves.
        return f_119573_;
    }

    @Override
    public float getPitch() {
        return f_119574_;
    }

    @Override
    public double getX() {
        return f_119575_;
    }

    @Override
    public double getY() {
        return f_119576_;
    }

    @Override
    public double getZ() {
        return f_119577_;
    }

    @Override
    public Attenuation getAttenuation() {
        return f_119580_;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + location + "]";
    }
}
