/*
 * Makes a dreamspace level's storage ready for its files to be replaced and drops cached
 * region-file handles afterwards. flushBeforeWorldDataReplace pushes pending data out and waits on
 * the POI worker. invalidateAfterWorldDataReplace closes and empties the region caches of the
 * chunk, POI and entity workers, and areIoWorkersIdle reports whether any work is still queued.
 * Internal objects come from mixin accessor interfaces when instances implement them, otherwise
 * from reflective fields found by type and cached statically. Introspection errors are caught in
 * each public method and logged at most once.
 */
package dev.dorrario.dreamshift.world;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.mixin.EntityStorageAccessor;
import dev.dorrario.dreamshift.mixin.IOWorkerAccessor;
import dev.dorrario.dreamshift.mixin.PersistentEntitySectionManagerAccessor;
import dev.dorrario.dreamshift.mixin.RegionFileStorageAccessor;
import dev.dorrario.dreamshift.mixin.SectionStorageAccessor;
import dev.dorrario.dreamshift.mixin.ServerLevelAccessor;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;
import net.minecraft.world.level.chunk.storage.SectionStorage;
import net.minecraft.world.level.entity.EntityPersistentStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

public final class DreamspaceStorageFlusher {
    /**
     * Reflective fallbacks, each filled lazily by its matching getter on first use and reused
     * afterwards.
     */
    private static Field sectionStorageWorker;
    private static Field entityStorageWorker;
    private static Field ioWorkerStorage;
    private static Field ioWorkerPendingWrites;
    private static Field regionFileStorageCache;
    private static Field serverLevelEntityManager;
    private static Field entityManagerPermanentStorage;
    private static Field entityManagerLoadingInbox;
    /**
     * Set by the first failure from any public method; later failures are never logged.
     */
    private static boolean loggedIntrospectionFailure;

    private DreamspaceStorageFlusher() {
    }

    /**
     * Runs the level and chunk-source calls first, then waits on the POI worker, then flushes the
     * entity manager and its permanent storage. Once any step throws, the later steps are skipped
     * and the method returns normally, so callers cannot tell a partial flush from a full one.
     */
    public static void flushBeforeWorldDataReplace(ServerLevel dreamspace) {
        try {
            dreamspace.m_8643_(null, true, false);
            dreamspace.m_7726_().m_8419_(true);
            dreamspace.m_7726_().f_8325_.m_63514_();

            IOWorker poiWorker = getPoiWorker(dreamspace);
            if (poiWorker != null) {
                // join blocks the calling thread until the worker's returned future completes.
                poiWorker.m_182498_(true).join();
            }

            PersistentEntitySectionManager<Entity> entityManager = getEntityManager(dreamspace);
            if (entityManager != null) {
                entityManager.m_157561_();
            }

            // getPermanentStorage accepts a null manager and returns null, so no separate check is
            // needed.
            EntityPersistentStorage<?> permanent = getPermanentStorage(entityManager);
            if (permanent != null) {
                permanent.m_182219_(true);
            }
        } catch (RuntimeException | LinkageError exception) {
            logIntrospectionFailureOnce("flush", exception);
        }
    }

    /**
     * Handles the chunk, POI and entity workers in that order; a failure on an earlier worker
     * skips the later ones. The entity cache is handled only when the permanent storage is an
     * EntityStorage.
     */
    public static void invalidateAfterWorldDataReplace(ServerLevel dreamspace) {
        try {
            IOWorker chunkWorker = getChunkWorker(dreamspace);
            closeRegionCache(getStorage(chunkWorker));

            IOWorker poiWorker = getPoiWorker(dreamspace);
            closeRegionCache(getStorage(poiWorker));

            PersistentEntitySectionManager<Entity> entityManager = getEntityManager(dreamspace);
            Object permanent = getPermanentStorage(entityManager);
            if (permanent instanceof EntityStorage entityStorage) {
                IOWorker entityWorker = getEntityWorker(entityStorage);
                closeRegionCache(getStorage(entityWorker));
            }
        } catch (RuntimeException | LinkageError exception) {
            logIntrospectionFailureOnce("invalidate", exception);
        }
    }

    /**
     * Returns false as soon as the chunk, POI or entity worker has pending writes, or the entity
     * manager's loading inbox is non-empty. A permanent storage that is not an EntityStorage
     * counts as idle. Introspection failures also return true, so a failure reads as idle rather
     * than busy.
     */
    public static boolean areIoWorkersIdle(ServerLevel dreamspace) {
        try {
            IOWorker chunkWorker = getChunkWorker(dreamspace);
            if (!isWorkerIdle(chunkWorker)) {
                return false;
            }

            IOWorker poiWorker = getPoiWorker(dreamspace);
            if (!isWorkerIdle(poiWorker)) {
                return false;
            }

            PersistentEntitySectionManager<Entity> entityManager = getEntityManager(dreamspace);
            Queue<?> loadingInbox = getLoadingInbox(entityManager);
            if (loadingInbox != null && !loadingInbox.isEmpty()) {
                return false;
            }

            Object permanent = getPermanentStorage(entityManager);
            if (!(permanent instanceof EntityStorage entityStorage)) {
                return true;
            }

            IOWorker entityWorker = getEntityWorker(entityStorage);
            return isWorkerIdle(entityWorker);
        } catch (RuntimeException | LinkageError exception) {
            logIntrospectionFailureOnce("idle-check", exception);
            return true;
        }
    }

    private static IOWorker getChunkWorker(ServerLevel dreamspace) {
        // Cast through Object with no null check; a wrong type throws ClassCastException, which
        // the public methods catch.
        return (IOWorker) (Object) dreamspace.m_7726_().f_8325_.m_196922_();
    }

    /**
     * Returns null when m_8904_ gives null; otherwise prefers the accessor interface and falls
     * back to the reflective field.
     */
    private static IOWorker getPoiWorker(ServerLevel dreamspace) {
        Object poiManager = dreamspace.m_8904_();
        if (poiManager == null) {
            return null;
        }

        if (poiManager instanceof SectionStorageAccessor accessor) {
            return accessor.dreamshift$getWorker();
        }

        return getField(sectionStorageWorkerField(), poiManager, IOWorker.class);
    }

    @SuppressWarnings("unchecked")
    private static PersistentEntitySectionManager<Entity> getEntityManager(ServerLevel dreamspace) {
        if (dreamspace instanceof ServerLevelAccessor accessor) {
            return accessor.dreamshift$getEntityManager();
        }

        // Only the raw manager type is checked at runtime; the Entity type argument is unchecked.
        return (PersistentEntitySectionManager<Entity>) getField(serverLevelEntityManagerField(), dreamspace);
    }

    private static EntityPersistentStorage<?> getPermanentStorage(PersistentEntitySectionManager<Entity> entityManager) {
        if (entityManager == null) {
            return null;
        }

        if (entityManager instanceof PersistentEntitySectionManagerAccessor accessor) {
            return accessor.dreamshift$getPermanentStorage();
        }

        return getField(entityManagerPermanentStorageField(), entityManager, EntityPersistentStorage.class);
    }

    private static Queue<?> getLoadingInbox(PersistentEntitySectionManager<Entity> entityManager) {
        if (entityManager == null) {
            return null;
        }

        if (entityManager instanceof PersistentEntitySectionManagerAccessor accessor) {
            return accessor.dreamshift$getLoadingInbox();
        }

        return (Queue<?>) getField(entityManagerLoadingInboxField(), entityManager);
    }

    private static IOWorker getEntityWorker(EntityStorage entityStorage) {
        if (entityStorage == null) {
            return null;
        }

        if (entityStorage instanceof EntityStorageAccessor accessor) {
            return accessor.dreamshift$getWorker();
        }

        return getField(entityStorageWorkerField(), entityStorage, IOWorker.class);
    }

    private static RegionFileStorage getStorage(IOWorker worker) {
        if (worker == null) {
            return null;
        }

        if (worker instanceof IOWorkerAccessor accessor) {
            return accessor.dreamshift$getStorage();
        }

        return getField(ioWorkerStorageField(), worker, RegionFileStorage.class);
    }

    /**
     * A null worker yields a null map and counts as idle, after the reflective field has been
     * resolved; any entry counts as busy.
     */
    private static boolean isWorkerIdle(IOWorker worker) {
        Map<ChunkPos, ?> pending = getPendingWrites(worker);
        return pending == null || pending.isEmpty();
    }

    /**
     * The flag is set before the debug check, so the single logging chance is used up even when
     * debug logging is off and nothing is printed.
     */
    private static void logIntrospectionFailureOnce(String stage, Throwable exception) {
        if (loggedIntrospectionFailure) {
            return;
        }

        loggedIntrospectionFailure = true;
        if (DreamshiftConfig.get().enableDebugLogging && Dreamshift.LOGGER.isDebugEnabled()) {
            Dreamshift.LOGGER.debug(
                "Dreamspace I/O worker introspection failed during {}; assuming best-effort flush/invalidate completed.",
                stage,
                exception
            );
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<ChunkPos, ?> getPendingWrites(IOWorker worker) {
        if (worker instanceof IOWorkerAccessor accessor) {
            return accessor.dreamshift$getPendingWrites();
        }

        return (Map<ChunkPos, ?>) getField(ioWorkerPendingWritesField(), worker);
    }

    @SuppressWarnings("resource")
    private static void closeRegionCache(RegionFileStorage storage) {
        if (storage == null) {
            return;
        }

        Long2ObjectLinkedOpenHashMap<RegionFile> cache = getRegionCache(storage);
        if (cache == null) {
            return;
        }

        // Copies the values and clears the cache before closing, so the cache is already empty
        // while each file closes from the copy. An IOException from one close is logged and the
        // rest still close; any other exception propagates and leaves later files open.
        List<RegionFile> openFiles = new ArrayList<>(cache.values());
        cache.clear();
        for (RegionFile regionFile : openFiles) {
            try {
                regionFile.close();
            } catch (IOException exception) {
                Dreamshift.LOGGER.warn("Failed to close region file while invalidating Dreamspace cache.", exception);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Long2ObjectLinkedOpenHashMap<RegionFile> getRegionCache(RegionFileStorage storage) {
        if (storage == null) {
            return null;
        }

        if (storage instanceof RegionFileStorageAccessor accessor) {
            return accessor.dreamshift$getRegionCache();
        }

        return (Long2ObjectLinkedOpenHashMap<RegionFile>) getField(regionFileStorageCacheField(), storage);
    }

    /**
     * Each getter resolves its field once and caches it; if requiredField throws, the field stays
     * null and the next call tries again.
     */
    private static Field sectionStorageWorkerField() {
        if (sectionStorageWorker == null) {
            sectionStorageWorker = requiredField(SectionStorage.class, IOWorker.class);
        }
        return sectionStorageWorker;
    }

    private static Field entityStorageWorkerField() {
        if (entityStorageWorker == null) {
            entityStorageWorker = requiredField(EntityStorage.class, IOWorker.class);
        }
        return entityStorageWorker;
    }

    private static Field ioWorkerStorageField() {
        if (ioWorkerStorage == null) {
            ioWorkerStorage = requiredField(IOWorker.class, RegionFileStorage.class);
        }
        return ioWorkerStorage;
    }

    private static Field ioWorkerPendingWritesField() {
        if (ioWorkerPendingWrites == null) {
            ioWorkerPendingWrites = requiredField(IOWorker.class, Map.class);
        }
        return ioWorkerPendingWrites;
    }

    private static Field regionFileStorageCacheField() {
        if (regionFileStorageCache == null) {
            regionFileStorageCache = requiredField(RegionFileStorage.class, Long2ObjectLinkedOpenHashMap.class);
        }
        return regionFileStorageCache;
    }

    private static Field serverLevelEntityManagerField() {
        if (serverLevelEntityManager == null) {
            serverLevelEntityManager = requiredField(ServerLevel.class, PersistentEntitySectionManager.class);
        }
        return serverLevelEntityManager;
    }

    private static Field entityManagerPermanentStorageField() {
        if (entityManagerPermanentStorage == null) {
            entityManagerPermanentStorage = requiredField(PersistentEntitySectionManager.class, EntityPersistentStorage.class);
        }
        return entityManagerPermanentStorage;
    }

    private static Field entityManagerLoadingInboxField() {
        if (entityManagerLoadingInbox == null) {
            entityManagerLoadingInbox = requiredField(PersistentEntitySectionManager.class, Queue.class);
        }
        return entityManagerLoadingInbox;
    }

    // Finds the single declared field of the given type, since field names differ between mappings
    private static Field requiredField(Class<?> owner, Class<?> type) {
        // Matches the declared type exactly, so fields of a subtype or supertype don't count and
        // superclass fields are never searched. Zero or several matches throw
        // IllegalStateException, which the public methods catch.
        Field match = null;
        for (Field field : owner.getDeclaredFields()) {
            if (field.getType() == type) {
                if (match != null) {
                    throw new IllegalStateException("Multiple " + type.getName() + " fields found on " + owner.getName());
                }
                match = field;
            }
        }

        if (match == null) {
            throw new IllegalStateException("No " + type.getName() + " field found on " + owner.getName());
        }

        // setAccessible can throw a runtime exception when access is refused; that also reaches
        // the public methods' catch.
        match.setAccessible(true);
        return match;
    }

    private static <T> T getField(Field field, Object owner, Class<T> type) {
        // type.cast passes null through and throws ClassCastException for a value of another type.
        return type.cast(getField(field, owner));
    }

    private static Object getField(Field field, Object owner) {
        // A null owner yields null instead of a NullPointerException from Field.get, so a missing
        // intermediate object reads as absent.
        if (owner == null) {
            return null;
        }

        try {
            return field.get(owner);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Unable to read field " + field.getName() + " from " + owner.getClass().getName(), exception);
        }
    }
}
