// Stand-in for Architectury (dev.architectury): only what Dreamshift uses.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Entity hooks. An interrupting false result cancels the action (the death, the damage, the
 * entity joining the level).
 */
public interface EntityEvent {
    Event<LivingDeath> LIVING_DEATH = EventFactory.createEventResult();
    Event<LivingHurt> LIVING_HURT = EventFactory.createEventResult();
    Event<Add> ADD = EventFactory.createEventResult();

    interface LivingDeath {
        EventResult die(LivingEntity entity, DamageSource source);
    }

    interface LivingHurt {
        EventResult hurt(LivingEntity entity, DamageSource source, float amount);
    }

    interface Add {
        EventResult add(Entity entity, Level level);
    }
}
