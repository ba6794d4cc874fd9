// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client;

import java.io.File;

import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import dev.architectury.event.events.client.ClientLifecycleEvent;
import dev.architectury.event.events.client.ClientTickEvent;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.main.GameConfig;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.VanillaPackResources;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.phys.HitResult;

/**
 * The client: one instance, made by its constructor (or on first m_91087_ with a default config).
 * It holds the window, options, HUD, sound and music managers, the resources (the classpath's
 * assets) and the renderers, and, once the test or run puts them there, the level, player, game
 * mode, connection and screen. tick() is one client tick: queued tasks, ClientTickEvent.CLIENT_PRE,
 * HUD, screen and sounds, then CLIENT_POST. Nothing is drawn.
 */
public class Minecraft extends BlockableEventLoop {
    public static final boolean f_91002_ = Util.m_137581_() == Util.OS.OSX;

    private static Minecraft instance;

    public final Options f_91066_ = new Options();
    public final Gui f_91065_;
    public final LevelRenderer f_91060_;
    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public MultiPlayerGameMode f_91072_;
    public Screen f_91080_;
    public HitResult f_91077_;

    private final GameConfig gameConfig;
    private final Window window;
    private final Font font = new Font();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager(soundManager);
    private final ResourceManager resourceManager = MultiPackResourceManager.fromClasspath(PackType.CLIENT_RESOURCES);
    private final VanillaPackResources vanillaPackResources = new VanillaPackResources();
    private final TextureManager textureManager;
    private final RenderTarget mainRenderTarget;
    private final RenderBuffers renderBuffers;
    private final BlockRenderDispatcher blockRenderer;
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    private final ModelManager modelManager;
    private final SkinManager skinManager;
    private ClientPacketListener connection;
    private boolean running = true;

    public Minecraft(GameConfig gameConfig) {
        instance = this;
        this.gameConfig = gameConfig;
        this.window = new Window(gameConfig.width, gameConfig.height);
        this.textureManager = new TextureManager();
        this.mainRenderTarget = new MainTarget(gameConfig.width, gameConfig.height);
        this.renderBuffers = new RenderBuffers();
        this.blockRenderer = new BlockRenderDispatcher();
        this.entityRenderDispatcher = new EntityRenderDispatcher(new EntityModelSet(), new ItemInHandRenderer());
        this.blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
        this.modelManager = new ModelManager();
        this.skinManager = new SkinManager(textureManager);
        this.f_91060_ = new LevelRenderer();
        this.f_91065_ = new Gui(this);
        m_91341_();
    }

    /** The client; made with a default config (working folder, 854x480) when none was made yet. */
    public static Minecraft m_91087_() {
        // Minecraft itself gives null before its client is built; this stub builds one instead.
        if (instance == null) {
            new Minecraft(new GameConfig(new File("."), 854, 480));
        }
        return instance;
    }

    // ---- screens ----

    /**
     * Shows the screen (null closes the current one; with no level that shows the title screen).
     * The old screen is told it was removed; the new one gets the gui size and its init runs.
     */
    public void m_91152_(Screen screen) {
        if (f_91080_ != null) {
            f_91080_.m_7861_();
        }
        // Minecraft also swaps a null screen for the death screen while the player is dead; this
        // stub never does.
        if (screen == null && f_91073_ == null) {
            screen = new TitleScreen();
        }
        f_91080_ = screen;
        if (screen != null) {
            screen.init(this, window.width(), window.height());
        }
    }

    /** Leaves the level: level, player, game mode and connection are dropped, the screen is shown. */
    public void m_91320_(Screen screen) {
        if (connection != null) {
            connection.disconnect();
        }
        connection = null;
        f_91073_ = null;
        f_91074_ = null;
        f_91072_ = null;
        f_91077_ = null;
        m_91152_(screen);
    }

    // ---- parts ----

    public Window m_91268_() {
        return window;
    }

    public Font font() {
        return font;
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    public MusicManager m_91397_() {
        return musicManager;
    }

    public ResourceManager m_91098_() {
        return resourceManager;
    }

    public VanillaPackResources m_246804_() {
        return vanillaPackResources;
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    public RenderTarget m_91385_() {
        return mainRenderTarget;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher m_167982_() {
        return blockEntityRenderDispatcher;
    }

    public ModelManager m_91304_() {
        return modelManager;
    }

    public SkinManager m_91109_() {
        return skinManager;
    }

    public ClientPacketListener m_91403_() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public GameConfig gameConfig() {
        return gameConfig;
    }

    /** The fraction of a tick passed since the last tick, for drawing: always 0 here. */
    public float m_91296_() {
        // Minecraft answers the current frame's partial tick, from 0 up to 1.
        return 0.0F;
    }

    // ---- title, tasks, ticks, stop ----

    /** Sets the window title from the game's name. */
    public void m_91341_() {
        // A fixed title, unlike Minecraft, which adds an asterisk when modded and the singleplayer
        // or multiplayer state.
        window.m_85422_("Minecraft 1.20.1");
    }

    /** One client tick. */
    public void tick() {
        runAllTasks();
        ClientTickEvent.CLIENT_PRE.invoker().tick(this);
        f_91065_.tick();
        if (f_91080_ != null) {
            f_91080_.m_86600_();
        }
        soundManager.tick();
        ClientTickEvent.CLIENT_POST.invoker().tick(this);
    }

    /** Quits: there is no run loop to leave, so the client shuts down now (CLIENT_STOPPING fires once). */
    public void m_91395_() {
        if (!running) {
            return;
        }
        running = false;
        ClientLifecycleEvent.CLIENT_STOPPING.invoker().stateChanged(this);
    }

    public boolean isRunning() {
        return running;
    }
}
