// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.LivingEntity;

public class DamageSources {
    private static final ResourceKey<DamageType> GENERIC = DamageTypes.key("generic");
    private static final ResourceKey<DamageType> LIGHTNING_BOLT = DamageTypes.key("lightning_bolt");
    private static final ResourceKey<DamageType> MOB_ATTACK = DamageTypes.key("mob_attack");

    private final DamageSource generic = new DamageSource(GENERIC);
    private final DamageSource lightningBolt = new DamageSource(LIGHTNING_BOLT);

    public DamageSource m_269264_() {
        return generic;
    }

    public DamageSource m_269548_() {
        return lightningBolt;
    }

    public DamageSource m_269333_(LivingEntity mob) {
        return new DamageSource(MOB_ATTACK, mob, mob);
    }
}
