/*
 * Maps each Still Life entity to a texture, generating corrupted copies of copied player skins and
 * caching them. A texture request that misses the cache creates an entry and starts a skin
 * download whose callback stores the downloaded location. Later client ticks pick up downloaded
 * entries and turn them into registered corrupted textures. Until then, or after a failure,
 * requests fall back to the downloaded skin, the default skin for the UUID, or a bundled texture.
 * The cache is bounded and least-recently-used; eviction, client shutdown and client resource
 * reloads release the generated textures.
 */
package dev.dorrario.dreamshift.client.render;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.properties.Property;
import com.mojang.blaze3d.platform.NativeImage;

import dev.architectury.event.events.client.ClientLifecycleEvent;
import dev.architectury.event.events.client.ClientTickEvent;
import dev.architectury.registry.ReloadListenerRegistry;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.entity.StillLifeEntity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/**
 * Owns the bounded generated-texture cache so Still Life does not modify the
 * player's active skin or create unique resource locations every frame.
 */
public final class StillLifeSkinManager {
    private static final ResourceLocation BUNDLED_FALLBACK = Dreamshift.id("textures/entity/hitchhiker_observer.png");

    private static final StillLifeSkinManager INSTANCE = new StillLifeSkinManager();

    /**
     * The third argument makes iteration follow access order, so every get moves an entry to the
     * end and trimCache evicts from the least recently used end.
     */
    private final LinkedHashMap<CacheKey, CacheEntry> cache = new LinkedHashMap<>(16, 0.75F, true);
    private boolean initialized;
    /**
     * Counts client ticks since init; entries record it at creation so tick can time out downloads
     * that never report back.
     */
    private int clientTicks;
    private static final int RESOLUTION_TIMEOUT_TICKS = 300;

    private StillLifeSkinManager() {
    }

    public static void init() {
        INSTANCE.initialize();
    }

    public static ResourceLocation textureFor(StillLifeEntity entity) {
        return INSTANCE.getTexture(entity);
    }

    /**
     * Guarded by the initialized flag so repeated init calls register the tick, shutdown and
     * reload handlers only once.
     */
    private synchronized void initialize() {
        if (this.initialized) {
            return;
        }
        this.initialized = true;
        ClientTickEvent.CLIENT_POST.register(minecraft -> this.tick());
        ClientLifecycleEvent.CLIENT_STOPPING.register(minecraft -> this.clear());
        ReloadListenerRegistry.register(
            PackType.CLIENT_RESOURCES,
            (ResourceManagerReloadListener) resourceManager -> this.clear(),
            Dreamshift.id("still_life_generated_skins")
        );
    }

    /**
     * Called per render; an entity's bundled texture bypasses the cache entirely.
     */
    private ResourceLocation getTexture(StillLifeEntity entity) {
        Optional<ResourceLocation> bundledTexture = entity.getBundledTexture();
        if (bundledTexture.isPresent()) {
            return bundledTexture.get();
        }

        // Without a copied UUID, a name-derived UUID is used, so the same name gives the same
        // cache key and default skin.
        UUID uuid = entity.getCopiedPlayerUuid().orElseGet(() -> fallbackUuid(entity.getCopiedPlayerName()));
        CacheKey key = new CacheKey(
            uuid,
            entity.getCorruptionSeed(),
            entity.getSkinModel().serializedName(),
            Float.floatToIntBits(entity.getCorruptionStrength())
        );
        CacheEntry entry;
        boolean startResolution = false;
        // The lock covers only the lookup and insert; resolution starts outside it, and only the
        // caller that inserted the entry starts it.
        synchronized (this) {
            entry = this.cache.get(key);
            if (entry == null) {
                entry = new CacheEntry(key, this.clientTicks);
                this.cache.put(key, entry);
                this.trimCache();
                startResolution = true;
                debug("Still Life skin cache miss for {}", key);
            } else {
                debugOnce(entry, "Still Life skin cache hit for {}", key);
            }
        }

        if (startResolution) {
            this.beginResolution(entry, entity);
        }

        // These volatile fields are read without the lock, so a texture set by the callback or
        // tick becomes visible on the next call.
        if (entry.generatedTexture != null) {
            return entry.generatedTexture;
        }
        if (entry.originalTexture != null) {
            return entry.originalTexture;
        }

        // Last fallback, used until the download completes and whenever it failed without one; the
        // bundled texture covers a null default.
        ResourceLocation defaultSkin = DefaultPlayerSkin.m_118627_(uuid);
        return defaultSkin == null ? BUNDLED_FALLBACK : defaultSkin;
    }

    private void beginResolution(CacheEntry entry, StillLifeEntity entity) {
        String textureValue = entity.getTextureValue();
        // Empty or oversized values fail at once; the failed entry stays cached, so no retry
        // happens until it is evicted or the cache is cleared.
        if (textureValue.isEmpty() || textureValue.length() > 16_384) {
            this.fail(entry, "No usable copied texture property; using the deterministic default skin", null);
            return;
        }

        GameProfile profile = new GameProfile(entry.key.uuid(), entity.getCopiedPlayerName());
        String signature = entity.getTextureSignature();
        Property textureProperty = signature.isEmpty()
            ? new Property("textures", textureValue)
            : new Property("textures", textureValue, signature);
        profile.getProperties().put("textures", textureProperty);

        entry.resolving = true;
        debug("Resolving Still Life profile {} as {} model", profile.getName(), entry.key.modelType());
        try {
            // Only the skin result is used. The callback re-checks under the lock that this exact
            // entry is still cached; if it was evicted or cleared meanwhile, the result is
            // dropped.
            Minecraft.m_91087_().m_91109_().m_118817_(profile, (type, location, texture) -> {
                if (type != MinecraftProfileTexture.Type.SKIN) {
                    return;
                }
                synchronized (this) {
                    CacheEntry current = this.cache.get(entry.key);
                    if (current != entry) {
                        return;
                    }
                    entry.originalTexture = location;
                    // Generation waits for this many ticks; see tick for the countdown.
                    entry.generateDelayTicks = 2;
                    debug("Still Life skin download completed for {} at {}", entry.key, location);
                }
            }, false);
        } catch (RuntimeException exception) {
            this.fail(entry, "Could not start Still Life skin resolution", exception);
        }
    }

    /**
     * Decides readiness under the lock but runs generation after releasing it, so texture work
     * never holds the cache lock.
     */
    private void tick() {
        ArrayList<CacheEntry> ready = new ArrayList<>();
        synchronized (this) {
            this.clientTicks++;
            for (CacheEntry entry : this.cache.values()) {
                // Finished and failed entries are skipped, which also stops timeouts for them.
                if (entry.generatedTexture != null || entry.failed) {
                    continue;
                }
                if (entry.originalTexture != null) {
                    // The counter is decremented before the test, so a delay of 2 is seen as 2, 1,
                    // then 0, and generation starts on the third tick; generating stops a second
                    // pick.
                    if (entry.generateDelayTicks-- <= 0 && !entry.generating) {
                        entry.generating = true;
                        ready.add(entry);
                    }
                } else if (entry.resolving && this.clientTicks - entry.createdAtTick > RESOLUTION_TIMEOUT_TICKS) {
                    this.fail(entry, "Timed out resolving copied skin; using the deterministic default skin", null);
                }
            }
        }
        ready.forEach(this::generateTexture);
    }

    /**
     * Reads the downloaded skin back into a 64x64 image, corrupts it, and registers it under a
     * location built from every key field.
     */
    private void generateTexture(CacheEntry entry) {
        Minecraft minecraft = Minecraft.m_91087_();
        NativeImage originalImage = null;
        NativeImage corruptedImage = null;
        try {
            // Read the downloaded skin's pixels into an independent image so the
            // player's real skin texture is never modified.
            AbstractTexture originalTexture = minecraft.m_91097_().m_118506_(entry.originalTexture);
            originalTexture.m_117966_();
            originalImage = new NativeImage(64, 64, true);
            originalImage.m_85045_(0, false);
            corruptedImage = StillLifeSkinCorruptor.corrupt(
                originalImage,
                entry.key.corruptionSeed(),
                Float.intBitsToFloat(entry.key.strengthBits())
            );
            // Every key field is part of the path, so different keys never share a registered
            // location and the same key always reuses one.
            ResourceLocation generatedLocation = Dreamshift.id(
                "generated/still_life/"
                    + entry.key.uuid().toString().replace("-", "")
                    + "_"
                    + Long.toUnsignedString(entry.key.corruptionSeed(), 16)
                    + "_"
                    + entry.key.modelType()
                    + "_"
                    + Integer.toUnsignedString(entry.key.strengthBits(), 16)
            );
            minecraft.m_91097_().m_118495_(generatedLocation, new DynamicTexture(corruptedImage));
            // The registered texture now holds these pixels, so clearing the reference keeps the
            // finally block from closing them.
            corruptedImage = null;

            synchronized (this) {
                // If the entry was evicted or cleared during generation, the just-registered
                // texture is released again and the entry is not updated.
                if (this.cache.get(entry.key) != entry) {
                    minecraft.m_91097_().m_118513_(generatedLocation);
                    return;
                }
                entry.generatedTexture = generatedLocation;
                entry.resolving = false;
                debug("Registered generated Still Life texture {} for {}", generatedLocation, entry.key);
            }
        } catch (RuntimeException exception) {
            // Failure keeps originalTexture, so getTexture keeps returning the uncorrupted
            // downloaded skin for this key.
            this.fail(entry, "Could not copy/corrupt downloaded skin; using the uncorrupted selected skin", exception);
        } finally {
            if (originalImage != null) {
                originalImage.close();
            }
            if (corruptedImage != null) {
                corruptedImage.close();
            }
        }
    }

    /**
     * Evicts least recently used entries until the configured limit holds; with a limit of 0 even
     * the entry just inserted is removed, so its download result is ignored and getTexture falls
     * back to the default skin.
     */
    private synchronized void trimCache() {
        int limit = DreamshiftConfig.get().stillLifeGeneratedTextureCacheLimit;
        Iterator<Map.Entry<CacheKey, CacheEntry>> iterator = this.cache.entrySet().iterator();
        while (this.cache.size() > limit && iterator.hasNext()) {
            CacheEntry removed = iterator.next().getValue();
            iterator.remove();
            this.release(removed);
        }
    }

    private synchronized void clear() {
        for (CacheEntry entry : this.cache.values()) {
            this.release(entry);
        }
        this.cache.clear();
        debug("Released all generated Still Life textures");
    }

    /**
     * Only generated textures are released; the downloaded original is left registered.
     */
    private void release(CacheEntry entry) {
        if (entry.generatedTexture != null) {
            Minecraft.m_91087_().m_91097_().m_118513_(entry.generatedTexture);
            entry.generatedTexture = null;
        }
    }

    /**
     * Marks the entry failed every time but logs only the first failure per entry.
     */
    private synchronized void fail(CacheEntry entry, String message, RuntimeException exception) {
        entry.failed = true;
        entry.resolving = false;
        if (entry.failureLogged) {
            return;
        }
        entry.failureLogged = true;
        if (exception == null) {
            Dreamshift.LOGGER.warn("{} ({})", message, entry.key);
        } else {
            Dreamshift.LOGGER.warn("{} ({})", message, entry.key, exception);
        }
    }

    private static UUID fallbackUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static void debug(String message, Object... arguments) {
        if (DreamshiftConfig.get().enableDebugLogging && Dreamshift.LOGGER.isDebugEnabled()) {
            Dreamshift.LOGGER.debug(message, arguments);
        }
    }

    /**
     * Hits occur on every render of the same entity, so only the first hit per entry is logged.
     */
    private static void debugOnce(CacheEntry entry, String message, Object argument) {
        if (!entry.cacheHitLogged) {
            entry.cacheHitLogged = true;
            debug(message, argument);
        }
    }

    private record CacheKey(UUID uuid, long corruptionSeed, String modelType, int strengthBits) {
    }

    private static final class CacheEntry {
        private final CacheKey key;
        private final int createdAtTick;
        private volatile ResourceLocation originalTexture;
        private volatile ResourceLocation generatedTexture;
        private volatile int generateDelayTicks;
        private volatile boolean resolving;
        private volatile boolean generating;
        private volatile boolean failed;
        /**
         * Not volatile; written and read only inside the synchronized fail.
         */
        private boolean failureLogged;
        private boolean cacheHitLogged;

        private CacheEntry(CacheKey key, int createdAtTick) {
            this.key = key;
            this.createdAtTick = createdAtTick;
        }
    }
}
