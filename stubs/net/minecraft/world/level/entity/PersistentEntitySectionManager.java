// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.entity;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Loads and saves the entities of a level through its permanent storage.
 */
public class PersistentEntitySectionManager<T> implements AutoCloseable {
    private final EntityPersistentStorage<T> permanentStorage;
    private final Queue<Object> loadingInbox = new ConcurrentLinkedQueue<>();

    public PersistentEntitySectionManager(EntityPersistentStorage<T> permanentStorage) {
        this.permanentStorage = permanentStorage;
    }

    /** Saves every entity section now. */
    public void m_157561_() {
        permanentStorage.m_182219_(false);
    }

    @Override
    public void close() throws Exception {
        permanentStorage.close();
    }
}
