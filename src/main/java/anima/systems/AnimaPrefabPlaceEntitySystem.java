/*
 * Handles prefab-placement events for entities that carry both an AnimaEntityComponent and a
 * transform. It marks the entity as prefab-copyable and re-anchors its animation data at the pose
 * it is placed with. The origin and last frame are set from the current transform and scale, any
 * active animation and queue are cleared, and the reset-on-spawn flag is set before the component
 * is stored back on the holder.
 */
package anima.systems;

import anima.entities.AnimaEntityComponent;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.WorldEventSystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.modules.entity.component.EntityScaleComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.prefab.PrefabCopyableComponent;
import com.hypixel.hytale.server.core.prefab.event.PrefabPlaceEntityEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * The constructor subscribes this system to PrefabPlaceEntityEvent only.
 */
public final class AnimaPrefabPlaceEntitySystem extends WorldEventSystem<EntityStore, PrefabPlaceEntityEvent> {
  public AnimaPrefabPlaceEntitySystem() {
    super(PrefabPlaceEntityEvent.class);
  }

  @Override
  public void handle(@Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> commandBuffer,
                     @Nonnull PrefabPlaceEntityEvent event) {
    // An event without a holder carries no entity to adjust.
    Holder<EntityStore> holder = event.getHolder();
    if (holder == null) {
      return;
    }

    AnimaEntityComponent component = holder.getComponent(AnimaEntityComponent.getComponentType());
    TransformComponent transform = holder.getComponent(TransformComponent.getComponentType());
    if (component == null || transform == null) {
      return;
    }

    // Unlike the holder system, this puts the prefab-copy component without checking for an
    // existing one.
    holder.putComponent(PrefabCopyableComponent.getComponentType(), PrefabCopyableComponent.get());

    // The reset runs whether or not an origin was already saved, so a placed copy always starts
    // from where it lands, not from the source's recorded origin.
    AnimaEntityComponent.Keyframe current = captureCurrent(holder, transform, "origin");
    component.setOrigin(current);
    component.setLastFrame(current);
    component.setActive(null);
    component.clearQueue();
    component.setResetOriginOnSpawn(true);
    holder.putComponent(AnimaEntityComponent.getComponentType(), component);
  }

  /**
   * Same capture rules as in AnimaEntityEnsureSystem: a missing position or rotation becomes a new
   * zero value, and a missing scale component means 1.0.
   */
  @Nonnull
  private static AnimaEntityComponent.Keyframe captureCurrent(@Nonnull Holder<EntityStore> holder,
                                                              @Nonnull TransformComponent transform,
                                                              @Nonnull String name) {
    Vector3d position = transform.getPosition() == null ? new Vector3d() : transform.getPosition();
    Rotation3f rotation = transform.getRotation() == null ? new Rotation3f() : transform.getRotation();
    EntityScaleComponent scale = holder.getComponent(EntityScaleComponent.getComponentType());
    return new AnimaEntityComponent.Keyframe(name, position, rotation, scale == null ? 1.0F : scale.getScale());
  }
}
