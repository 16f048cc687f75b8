// Stand-in for the game server's API: the player component of a player's entity.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class Player implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>(Player.class, "Player", null);

    private final PageManager pageManager;

    public Player(PlayerRef playerRef) {
        this.pageManager = new PageManager(playerRef);
    }

    public static ComponentType<EntityStore, Player> getComponentType() {
        return TYPE;
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    @Override
    public Player clone() {
        return this;
    }
}
