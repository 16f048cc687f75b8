/*
 * Drives the plug-in through an example server whose printed output is captured into one shared
 * buffer. Each test gets a fresh server before it runs and a shutdown after it ends. run empties
 * the buffer, feeds in the lines and returns only the text those lines printed. The other helpers
 * look entities up by name and read their anima component, position and UUID straight from the
 * server's store.
 */
package anima;

import anima.entities.AnimaEntityComponent;
import anima.entities.AnimaEntityService;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import host.ExampleServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Drives the plug-in through the example server, as a person typing lines would. */
public abstract class ServerTestBase {
    /**
     * Collects everything the server prints. run resets it on each call, so a result never holds
     * text from earlier setup steps.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    protected ExampleServer server;

    @BeforeEach
    void startServer() throws Exception {
        // Autoflush is on, so each printed line reaches the buffer before run reads it back.
        server = new ExampleServer(new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void stopServer() {
        server.shutdown();
    }

    /** Runs the lines and returns what they printed. */
    protected String run(String... lines) {
        output.reset();
        for (String line : lines) {
            server.run(line);
        }
        // Decoded as UTF-8 to match the encoding the PrintStream writes with.
        return output.toString(StandardCharsets.UTF_8);
    }

    protected Store<EntityStore> store() {
        return server.store();
    }

    protected Ref<EntityStore> ref(String name) {
        return server.ref(name);
    }

    protected AnimaEntityComponent anima(String name) {
        // Tests that check an effect stripped the component rely on a null here.
        return store().getComponent(ref(name), AnimaEntityComponent.getComponentType());
    }

    protected Vector3d position(String name) {
        return store().getComponent(ref(name), TransformComponent.getComponentType()).getPosition();
    }

    /** Spawns an entity with a handle and, unless keyframe is null, a keyframe at the offset from where it stands. */
    protected void animaEntity(String name, String handle, double x, double y, double z, String keyframe, double dx, double dy, double dz) {
        // The handle is set on the component and then saved back through the service, so later
        // commands can find the entity by it.
        run("spawn " + name + " " + x + " " + y + " " + z);
        AnimaEntityComponent component = AnimaEntityService.ensure(store(), ref(name));
        component.setHandle(handle);
        AnimaEntityService.save(store(), ref(name), component);
        if (keyframe != null) {
            // The keyframe is recorded while the entity stands at the offset spot. The entity is
            // then moved back, so it starts at its spawn point; for example y 64 with dy 2 records
            // a keyframe that reaches y 66.
            run("move " + name + " " + (x + dx) + " " + (y + dy) + " " + (z + dz));
            AnimaEntityService.addCurrentKeyframe(store(), ref(name), keyframe);
            run("move " + name + " " + x + " " + y + " " + z);
        }
        // A final tick lets the server's systems process the new entity before the test goes on.
        run("tick 0.04");
    }
}
