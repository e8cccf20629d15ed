// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase().contains("mac");
    private static final Minecraft INSTANCE = new Minecraft();

    private final Thread gameThread = Thread.currentThread();
    /** The game's folder; the host sets it to its run folder when it starts the client. */
    public File gameDirectory = new File(".");
    public final Options options = new Options();
    public final Font font = new Font();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final GameRenderer gameRenderer = new GameRenderer(new Camera());
    public final LevelRenderer levelRenderer = new LevelRenderer();
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = new ClasspathResources();
    private final ModelManager modelManager = new ModelManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(new BlockModelShaper(modelManager));
    private final ItemRenderer itemRenderer = new ItemRenderer(modelManager);
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final RenderTarget mainRenderTarget = new RenderTarget(854, 480);
    private final Window window = new Window(854, 480);
    private final BlockColors blockColors = new BlockColors();
    private final SoundManager soundManager = new SoundManager();
    /**
     * The partial tick is always 1 here, while the game's timer gives the elapsed fraction of the
     * tick.
     */
    private final DeltaTracker timer = runsNormally -> 1.0F;
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public HitResult hitResult;
    public Entity crosshairPickEntity;
    private Overlay overlay;
    private ClientPacketListener connection;
    private IntegratedServer singleplayerServer;
    private ServerData currentServer;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public void setScreen(Screen next) {
        if (screen != null) {
            screen.removed();
        }
        screen = next;
        if (next != null) {
            // Uses a fixed 427 by 240 here, while the game uses the window's scaled size and opens
            // the title screen for null when there is no level.
            next.init(this, 427, 240);
        }
    }

    /** The host's part: the integrated server this client runs. */
    public void setSingleplayerServer(IntegratedServer server) {
        singleplayerServer = server;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    public boolean isPaused() {
        // Unlike the game, this skips the check that the integrated server is not opened to LAN.
        return hasSingleplayerServer() && screen != null && screen.isPauseScreen();
    }

    public Entity getCameraEntity() {
        // Always the player here, while the game returns its camera entity, which can differ, as
        // when spectating.
        return player;
    }

    public Overlay getOverlay() {
        return overlay;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /** Set by the host's join (a connection to the server) and cleared when the client leaves, as the game's login and disconnect do. */
    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public ServerData getCurrentServer() {
        // Never set here, so always null, while the game sets it on joining a server.
        return currentServer;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public Window getWindow() {
        return window;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }
}
