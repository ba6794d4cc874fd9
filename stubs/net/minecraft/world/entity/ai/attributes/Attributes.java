// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    /** Max health. */
    public static final Attribute f_22276_ = new Attribute("attribute.name.generic.max_health", 20.0D, 1.0D, 1024.0D);
    /** Follow range. */
    public static final Attribute f_22277_ = new Attribute("attribute.name.generic.follow_range", 32.0D, 0.0D, 2048.0D);
    /** Knockback resistance. */
    public static final Attribute f_22278_ =
            new Attribute("attribute.name.generic.knockback_resistance", 0.0D, 0.0D, 1.0D);
    /** Movement speed. */
    public static final Attribute f_22279_ =
            new Attribute("attribute.name.generic.movement_speed", 0.7D, 0.0D, 1024.0D);
    /** Attack damage. */
    public static final Attribute f_22281_ = new Attribute("attribute.name.generic.attack_damage", 2.0D, 0.0D, 2048.0D);
    /** Armor. */
    public static final Attribute f_22284_ = new Attribute("attribute.name.generic.armor", 0.0D, 0.0D, 30.0D);

    private Attributes() {
    }
}
