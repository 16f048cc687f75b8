// Stand-in for the game server's API: a custom page that receives the client's events as decoded data.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.bson.BsonDocument;

public abstract class InteractiveCustomUIPage<T> {
    private final BuilderCodec<T> eventDataCodec;
    private PageManager pageManager;

    protected InteractiveCustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime, BuilderCodec<T> eventDataCodec) {
        this.eventDataCodec = eventDataCodec;
    }

    public abstract void build(Ref<EntityStore> ref, UICommandBuilder commands, UIEventBuilder events, Store<EntityStore> store);

    public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, T data) {
    }

    protected void close() {
        if (pageManager != null) {
            pageManager.closed(this);
        }
    }

    protected void sendUpdate(UICommandBuilder commands, UIEventBuilder events, boolean clear) {
        if (pageManager != null) {
            pageManager.update(commands, events, clear);
        }
    }

    void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    void decodeAndHandle(Ref<EntityStore> ref, Store<EntityStore> store, BsonDocument data) {
        handleDataEvent(ref, store, eventDataCodec.decode(data));
    }
}
