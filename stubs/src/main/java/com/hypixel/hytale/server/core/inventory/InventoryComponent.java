// Stand-in for the game server's API: what an entity carries; only the item in hand.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class InventoryComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, InventoryComponent> TYPE =
            new ComponentType<>(InventoryComponent.class, "Inventory", null);

    private ItemStack itemInHand;

    public static ComponentType<EntityStore, InventoryComponent> getComponentType() {
        return TYPE;
    }

    public static ItemStack getItemInHand(Store<EntityStore> store, Ref<EntityStore> ref) {
        InventoryComponent inventory = store.getComponent(ref, TYPE);
        return inventory == null ? null : inventory.itemInHand;
    }

    public void setItemInHand(ItemStack itemInHand) {
        this.itemInHand = itemInHand;
    }

    @Override
    public InventoryComponent clone() {
        InventoryComponent copy = new InventoryComponent();
        copy.itemInHand = itemInHand;
        return copy;
    }
}
