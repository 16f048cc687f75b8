// Stand-in for the game server's API: the base of a plug-in; the server calls setup, start and shutdown in turn.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public abstract class JavaPlugin {
    private final JavaPluginInit init;

    protected JavaPlugin(JavaPluginInit init) {
        this.init = init;
    }

    protected void setup() {
    }

    protected void start() {
    }

    protected void shutdown() {
    }

    public CommandRegistry getCommandRegistry() {
        return init.commandRegistry();
    }

    public ComponentRegistry<EntityStore> getEntityStoreRegistry() {
        return init.entityStoreRegistry();
    }

    public <T> CodecMapCodec<T> getCodecRegistry(CodecMapCodec<T> codec) {
        return codec;
    }

    /** Called by the server that loads the plug-in. */
    public final void runSetup() {
        setup();
    }

    public final void runStart() {
        start();
    }

    public final void runShutdown() {
        shutdown();
    }
}
