// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityPersistentStorage;

/**
 * Entity storage of a level folder (its entities/ subfolder); entities stay in memory here.
 */
public class EntityStorage implements EntityPersistentStorage<Entity> {
    private final IOWorker worker;

    public EntityStorage(Path folder) {
        this.worker = new IOWorker(folder);
    }

    @Override
    public void m_182219_(boolean sync) {
        worker.m_182498_(sync).join();
    }

    @Override
    public void close() throws IOException {
        worker.close();
    }
}
