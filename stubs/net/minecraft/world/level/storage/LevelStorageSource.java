// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.storage;

import java.nio.file.Path;

/**
 * The folder that holds the worlds.
 */
public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public LevelStorageAccess createAccess(String levelId) {
        return new LevelStorageAccess(baseDir.resolve(levelId));
    }

    /**
     * Access to one world folder.
     */
    public static class LevelStorageAccess implements AutoCloseable {
        private final Path levelDirectory;

        public LevelStorageAccess(Path levelDirectory) {
            this.levelDirectory = levelDirectory;
        }

        public Path getLevelPath(LevelResource resource) {
            return levelDirectory.resolve(resource.getId()).normalize();
        }

        /**
         * Empty here, while the game's close releases the world's session lock.
         */
        @Override
        public void close() {
        }
    }
}
