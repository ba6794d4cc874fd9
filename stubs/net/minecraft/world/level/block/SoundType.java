// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.block;

/**
 * The family of sounds a block makes. Only identity matters here; each constant carries a name
 * for printing. Names are the vanilla ones where they could be told, else the field name.
 */
public class SoundType {
    public static final SoundType f_279557_ = new SoundType("empty");
    public static final SoundType f_56736_ = new SoundType("wood");
    public static final SoundType f_56739_ = new SoundType("gravel");
    public static final SoundType f_56740_ = new SoundType("grass");
    public static final SoundType f_56742_ = new SoundType("stone");
    public static final SoundType f_56743_ = new SoundType("metal");
    public static final SoundType f_56746_ = new SoundType("sand");
    public static final SoundType f_56747_ = new SoundType("snow");
    public static final SoundType f_56716_ = new SoundType("f_56716_");
    public static final SoundType f_56717_ = new SoundType("f_56717_");
    public static final SoundType f_56752_ = new SoundType("f_56752_");
    public static final SoundType f_154668_ = new SoundType("f_154668_");
    public static final SoundType f_154669_ = new SoundType("f_154669_");
    public static final SoundType f_154672_ = new SoundType("f_154672_");
    public static final SoundType f_154681_ = new SoundType("f_154681_");
    public static final SoundType f_222469_ = new SoundType("f_222469_");
    public static final SoundType f_222471_ = new SoundType("f_222471_");
    public static final SoundType f_271168_ = new SoundType("f_271168_");
    public static final SoundType f_276658_ = new SoundType("f_276658_");

    private final String name;

    /**
     * Minecraft's constructor takes volume, pitch and five sound events; this one takes only a
     * printable name.
     */
    public SoundType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "SoundType{" + this.name + "}";
    }
}
