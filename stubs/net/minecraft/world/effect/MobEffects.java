// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.effect;

public final class MobEffects {
    /** Nausea. */
    public static final MobEffect f_19604_ = new MobEffect("nausea");

    private MobEffects() {
    }
}
