package anima;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.builtin.triggervolumes.effect.TriggerEffect;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.bson.BsonDocument;
import org.junit.jupiter.api.Test;

class AnimaPluginTest {
    @Test
    void setupRegistersEverythingAndShutdownStopsVisuals() throws InterruptedException {
        CommandRegistry commands = new CommandRegistry();
        ComponentRegistry<EntityStore> registry = new ComponentRegistry<>();
        AnimaPlugin plugin = new AnimaPlugin(new JavaPluginInit(new BsonDocument(), commands, registry));
        plugin.runSetup();
        plugin.runStart();

        assertNotNull(commands.getCommand("anima"));
        assertNotNull(registry.getComponentType("anima:entity"));
        assertTrue(Interaction.CODEC.isRegistered("anima:open_editor"));
        assertTrue(Interaction.CODEC.isRegistered("anima:group_nearest"));
        assertNotEquals(Integer.MIN_VALUE, RootInteraction.getAssetMap().getIndex("anima:open_editor_root"));
        assertNotEquals(Integer.MIN_VALUE, RootInteraction.getAssetMap().getIndex("anima:group_nearest_root"));
        for (String type : new String[] { "AnimaAnimation", "ClearAnimaEntities", "ClearDisplayEntities" }) {
            assertTrue(TriggerEffect.CODEC.isRegistered(type), type);
        }
        assertEquals(3, registry.getSystems().size());
        assertTrue(visualsThreadRunning());

        plugin.runShutdown();
        for (int i = 0; i < 100 && visualsThreadRunning(); i++) {
            Thread.sleep(20);
        }
        assertFalse(visualsThreadRunning());
        assertEquals(null, AnimaPlugin.getInstance());
    }

    private static boolean visualsThreadRunning() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("anima-debug-visuals") && t.isAlive());
    }
}
