// Stand-in for the game server's API: an entity that shows a block type; its box is the block's unit cube.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.entity.component.BoundingBox;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

public final class BlockEntity implements Component<EntityStore> {
    private static final ComponentType<EntityStore, BlockEntity> TYPE = new ComponentType<>(BlockEntity.class, "BlockEntity", null);

    private final String blockTypeId;
    private BoundingBox physicsBox;

    public BlockEntity(String blockTypeId) {
        this.blockTypeId = blockTypeId;
    }

    public static ComponentType<EntityStore, BlockEntity> getComponentType() {
        return TYPE;
    }

    /** Null for a block type that is not loaded. */
    public BoundingBox createBoundingBoxComponent() {
        BlockType type = BlockType.getAssetMap().getAsset(blockTypeId);
        return type == null || type.isUnknown() ? null : new BoundingBox(new Box(new Vector3d(-0.5), new Vector3d(0.5)));
    }

    public void initPhysics(BoundingBox boundingBox) {
        this.physicsBox = boundingBox;
    }

    @Override
    public BlockEntity clone() {
        BlockEntity copy = new BlockEntity(blockTypeId);
        copy.physicsBox = physicsBox;
        return copy;
    }
}
