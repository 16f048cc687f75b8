// Stand-in for the game server's API: a stack of one item.
package com.hypixel.hytale.server.core.inventory;

public final class ItemStack {
    private final String itemId;
    private final int quantity;

    public ItemStack(String itemId, int quantity) {
        this.itemId = itemId;
        this.quantity = quantity;
    }

    public boolean isEmpty() {
        return itemId == null || quantity <= 0;
    }

    public String getItemId() {
        return itemId;
    }
}
