// Stand-in for the game server's API: read and write access to a store's entities.
package com.hypixel.hytale.component;

public interface ComponentAccessor<ECS_TYPE> {
    <T extends Component<ECS_TYPE>> T getComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type);

    <T extends Component<ECS_TYPE>> void putComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component);

    Ref<ECS_TYPE> addEntity(Holder<ECS_TYPE> holder, AddReason reason);

    ECS_TYPE getExternalData();
}
