// Stand-in for Forge (net.minecraftforge): only what Dreamshift uses.
package net.minecraftforge.client.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Loads the mod as the game client does when it starts.
 * <p>{@link #begin}: the physical side becomes the client, the {@code @Mod} class is constructed,
 * then every class beside it (its package and below, read from the class files as the loader
 * scans a mod file) marked {@code @Mod.EventBusSubscriber} for this mod id and the client has its
 * static {@code @SubscribeEvent} methods registered on its bus (mod bus or Forge bus).
 * <p>{@link #finish}: {@link FMLClientSetupEvent} is posted on the mod bus and the work it queued
 * runs; then the client's first resource load: the entity layer and renderer events are posted
 * ({@link ForgeHooksClient}), the layer definitions are built into the client's entity model set
 * and its entity renderers are built from the registered providers, and the additional models
 * are named.
 * <p>Each runs once; later calls return what the first one did.
 */
public final class ClientModLoader {
    private static final String SUBSCRIBER_DESCRIPTOR = "L" + Mod.EventBusSubscriber.class.getName().replace('.', '/') + ";";

    private static Object mod;
    private static boolean finished;

    private ClientModLoader() {
    }

    public static synchronized Object begin(Class<?> modClass) {
        if (mod != null) {
            return mod;
        }
        Mod definition = modClass.getAnnotation(Mod.class);
        if (definition == null) {
            throw new IllegalArgumentException(modClass.getName() + " has no @Mod annotation");
        }
        FMLEnvironment.dist = Dist.CLIENT;
        try {
            mod = modClass.getConstructor().newInstance();
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot construct " + modClass.getName(), exception);
        }
        for (Class<?> subscriber : findSubscribers(modClass)) {
            Mod.EventBusSubscriber marker = subscriber.getAnnotation(Mod.EventBusSubscriber.class);
            if (marker == null) {
                continue;
            }
            boolean forThisMod = marker.modid().isEmpty() || marker.modid().equals(definition.value());
            if (!forThisMod || !Arrays.asList(marker.value()).contains(Dist.CLIENT)) {
                continue;
            }
            if (marker.bus() == Mod.EventBusSubscriber.Bus.MOD) {
                FMLJavaModLoadingContext.get().getModEventBus().register(subscriber);
            } else {
                MinecraftForge.EVENT_BUS.register(subscriber);
            }
        }
        return mod;
    }

    public static synchronized void finish() {
        if (mod == null) {
            throw new IllegalStateException("Mod loading has not begun");
        }
        if (finished) {
            return;
        }
        finished = true;
        FMLClientSetupEvent setup = new FMLClientSetupEvent();
        FMLJavaModLoadingContext.get().getModEventBus().post(setup);
        setup.runQueuedWork();
        ForgeHooksClient.onRegisterLayerDefinitions();
        ForgeHooksClient.onRegisterEntityRenderers();
        EntityRenderDispatcher dispatcher = Minecraft.m_91087_().m_91290_();
        ForgeHooksClient.loadLayerDefinitions(dispatcher.entityModels());
        dispatcher.reload();
        ForgeHooksClient.onRegisterAdditionalModels(new LinkedHashSet<>());
    }

    /**
     * The classes in the mod class's package and below whose class file carries the subscriber
     * annotation, in name order.
     */
    private static List<Class<?>> findSubscribers(Class<?> modClass) {
        String packagePath = modClass.getPackageName().replace('.', '/');
        List<String> names = new ArrayList<>();
        try {
            Path location = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(location)) {
                collect(location, location.resolve(packagePath), names);
            } else {
                try (FileSystem jar = FileSystems.newFileSystem(location)) {
                    Path root = jar.getPath("/");
                    collect(root, root.resolve(packagePath), names);
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
        names.sort(null);
        List<Class<?>> subscribers = new ArrayList<>();
        for (String name : names) {
            try {
                subscribers.add(Class.forName(name, false, modClass.getClassLoader()));
            } catch (ClassNotFoundException exception) {
                throw new IllegalStateException(exception);
            }
        }
        return subscribers;
    }

    private static void collect(Path root, Path start, List<String> names) throws IOException {
        if (!Files.isDirectory(start)) {
            return;
        }
        try (Stream<Path> files = Files.walk(start)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String relative = root.relativize(file).toString().replace('\\', '/');
                if (!relative.endsWith(".class")
                        || !new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains(SUBSCRIBER_DESCRIPTOR)) {
                    continue;
                }
                names.add(relative.substring(0, relative.length() - ".class".length()).replace('/', '.'));
            }
        }
    }
}
