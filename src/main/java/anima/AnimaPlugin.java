/*
 * Plugin entry point for Anima: setup() registers the /anima command, the "anima:entity" component
 * type, two interaction codecs with their runtime assets, three trigger-volume effect types and
 * three ECS systems. start() and shutdown() bracket the lifetime of the debug visuals service. The
 * constructor publishes the instance through a static field for other code, and shutdown() clears
 * it again. So getInstance() returns null before construction and after shutdown.
 */
package anima;

import anima.commands.AnimaCommand;
import anima.entities.AnimaEntityComponent;
import anima.interactions.AnimaGroupNearestInteraction;
import anima.interactions.AnimaOpenEditorInteraction;
import anima.systems.AnimaAnimationSystem;
import anima.systems.AnimaEntityEnsureSystem;
import anima.systems.AnimaPrefabPlaceEntitySystem;
import anima.triggervolumes.AnimaAnimationEffect;
import anima.triggervolumes.ClearAnimaEntitiesEffect;
import anima.triggervolumes.ClearDisplayEntitiesEffect;
import anima.visuals.AnimaDebugVisualsService;

import com.hypixel.hytale.builtin.triggervolumes.effect.TriggerEffect;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.logging.Level;

import javax.annotation.Nonnull;

public class AnimaPlugin extends JavaPlugin {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    /**
     * Assigned in the constructor and reset to null in shutdown(). Callers of getInstance() must
     * handle null outside the plugin's lifetime.
     */
    private static AnimaPlugin instance;
    /**
     * Created with the plugin but only started in start() and stopped in shutdown(), so it is idle
     * during setup().
     */
    private final AnimaDebugVisualsService debugVisuals = new AnimaDebugVisualsService();

    public AnimaPlugin(@Nonnull JavaPluginInit init) {
        super(init);
        instance = this;
    }

    public static AnimaPlugin getInstance() {
        return instance;
    }

    @Override
    protected void setup() {
        LOGGER.at(Level.INFO).log("[Anima] Setting up...");

        // Register /anima command group
        this.getCommandRegistry().registerCommand(new AnimaCommand());

        // Register entity component type
        ComponentType<EntityStore, AnimaEntityComponent> animaEntityType =
            this.getEntityStoreRegistry().registerComponent(
                AnimaEntityComponent.class,
                "anima:entity",
                AnimaEntityComponent.CODEC
            );
        // Hands the type returned by the registry to the component class. This happens before any
        // of the ECS systems below are registered.
        AnimaEntityComponent.init(animaEntityType);

        // Register interaction codecs
        this.getCodecRegistry(Interaction.CODEC)
            .register("anima:open_editor", AnimaOpenEditorInteraction.class, AnimaOpenEditorInteraction.CODEC)
            .register("anima:group_nearest", AnimaGroupNearestInteraction.class, AnimaGroupNearestInteraction.CODEC);

        // Runtime-register interaction assets.
        AnimaOpenEditorInteraction.ensureRuntimeAssetsRegistered();
        // Runs after both interaction codecs above have been registered with Interaction.CODEC.
        AnimaGroupNearestInteraction.ensureRuntimeAssetsRegistered();

        // Registers on the static TriggerEffect.CODEC directly rather than through this plugin's
        // codec registry. The strings are the type ids that trigger-volume effect data uses to
        // select each class.
        TriggerEffect.CODEC.register("AnimaAnimation", AnimaAnimationEffect.class, AnimaAnimationEffect.CODEC)
            .register("ClearAnimaEntities", ClearAnimaEntitiesEffect.class, ClearAnimaEntitiesEffect.CODEC)
            .register("ClearDisplayEntities", ClearDisplayEntitiesEffect.class, ClearDisplayEntitiesEffect.CODEC);

        // Register ECS systems
        this.getEntityStoreRegistry().registerSystem(new AnimaEntityEnsureSystem());
        // Systems are registered in the order ensure, prefab-place, then animation, after the
        // component type they work with has been registered.
        this.getEntityStoreRegistry().registerSystem(new AnimaPrefabPlaceEntitySystem());
        this.getEntityStoreRegistry().registerSystem(new AnimaAnimationSystem());

        LOGGER.at(Level.INFO).log("[Anima] Setup complete.");
    }

    @Override
    protected void start() {
        LOGGER.at(Level.INFO).log("[Anima] Started.");
        this.debugVisuals.start();
    }

    @Override
    protected void shutdown() {
        LOGGER.at(Level.INFO).log("[Anima] Shutting down...");
        this.debugVisuals.shutdown();
        // Clearing the static reference lets getInstance() callers detect that the plugin is no
        // longer running.
        instance = null;
    }
}
