// Stand-in for the game server's API: builder-tools permission for commands on a selection; always granted here.
package com.hypixel.hytale.builtin.buildertools;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class PrototypePlayerBuilderToolSettings {
    private PrototypePlayerBuilderToolSettings() {
    }

    public static boolean isOkayToDoCommandsOnSelection(Ref<EntityStore> ref, PlayerRef playerRef, ComponentAccessor<EntityStore> accessor) {
        return true;
    }
}
