// Stand-in for the game server's API: an online player: connection, world and entity.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;
import java.util.function.Consumer;

public final class PlayerRef implements Component<EntityStore>, CommandSender {
    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>(PlayerRef.class, "PlayerRef", null);

    private final UUID uuid;
    private final UUID worldUuid;
    private final PacketHandler packetHandler;
    private final Consumer<Message> chat;
    private volatile Ref<EntityStore> reference;

    public PlayerRef(UUID uuid, UUID worldUuid, PacketHandler packetHandler, Consumer<Message> chat) {
        this.uuid = uuid;
        this.worldUuid = worldUuid;
        this.packetHandler = packetHandler;
        this.chat = chat;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return TYPE;
    }

    @Override
    public UUID getUuid() {
        return uuid;
    }

    public UUID getWorldUuid() {
        return worldUuid;
    }

    public PacketHandler getPacketHandler() {
        return packetHandler;
    }

    public Ref<EntityStore> getReference() {
        return reference;
    }

    public void setReference(Ref<EntityStore> reference) {
        this.reference = reference;
    }

    public boolean isValid() {
        return reference != null && reference.isValid();
    }

    /** The transform of the player's entity. */
    public TransformComponent getTransform() {
        Ref<EntityStore> ref = reference;
        return ref == null || !ref.isValid() ? null : ref.getStore().getComponent(ref, TransformComponent.getComponentType());
    }

    @Override
    public void sendMessage(Message message) {
        chat.accept(message);
    }

    @Override
    public PlayerRef clone() {
        return this;
    }
}
