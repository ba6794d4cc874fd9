// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.entity;

public interface EntityPersistentStorage<T> extends AutoCloseable {
    void m_182219_(boolean sync);
}
