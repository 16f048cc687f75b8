// Stand-in for the game server's API: the custom page a player has open.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.bson.BsonDocument;

public final class PageManager {
    private final PlayerRef playerRef;
    private InteractiveCustomUIPage<?> openPage;

    public PageManager(PlayerRef playerRef) {
        this.playerRef = playerRef;
    }

    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, InteractiveCustomUIPage<?> page) {
        UICommandBuilder commands = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        page.build(ref, commands, events, store);
        openPage = page;
        page.setPageManager(this);
        playerRef.getPacketHandler().write(new CustomPage(CustomPage.Kind.Build, commands.getCommands(), events.getBindings()));
    }

    /** A client event on the open page: the JSON is decoded with the page's codec; false when no page is open. */
    public boolean handleEvent(Ref<EntityStore> ref, Store<EntityStore> store, String json) {
        InteractiveCustomUIPage<?> page = openPage;
        if (page == null) {
            return false;
        }
        page.decodeAndHandle(ref, store, BsonDocument.parse(json));
        return true;
    }

    void closed(InteractiveCustomUIPage<?> page) {
        if (openPage == page) {
            openPage = null;
            playerRef.getPacketHandler().write(new CustomPage(CustomPage.Kind.Close, java.util.List.of(), java.util.List.of()));
        }
    }

    void update(UICommandBuilder commands, UIEventBuilder events, boolean clear) {
        CustomPage.Kind kind = clear ? CustomPage.Kind.Build : CustomPage.Kind.Update;
        playerRef.getPacketHandler().write(new CustomPage(kind, commands.getCommands(), events.getBindings()));
    }
}
