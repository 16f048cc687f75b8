/*
 * Prepares Anima entity data whenever a holder with an AnimaEntityComponent is added to the entity
 * store. It makes sure the entity is copied with prefabs, and it fills in or resets the origin and
 * last keyframes from the current transform and scale. What is reset depends on the add reason and
 * on which keyframes already exist. After a load it sets a flag asking for a snap to the nearest
 * saved keyframe. The component is written back to the holder only when something changed, and
 * removal does nothing.
 */
package anima.systems;

import anima.entities.AnimaEntityComponent;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.HolderSystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.modules.entity.component.EntityScaleComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.prefab.PrefabCopyableComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public final class AnimaEntityEnsureSystem extends HolderSystem<EntityStore> {
  @Nonnull
  @Override
  public Query<EntityStore> getQuery() {
    return Query.and(AnimaEntityComponent.getComponentType());
  }

  @Override
  public void onEntityAdd(@Nonnull Holder<EntityStore> holder,
                          @Nonnull AddReason reason,
                          @Nonnull Store<EntityStore> store) {
    AnimaEntityComponent component = holder.getComponent(AnimaEntityComponent.getComponentType());
    if (component == null) {
      return;
    }

    boolean changed = false;

    // Persist Anima metadata with prefabs.
    if (holder.getComponent(PrefabCopyableComponent.getComponentType()) == null) {
      holder.putComponent(PrefabCopyableComponent.getComponentType(), PrefabCopyableComponent.get());
    }

    TransformComponent transform = holder.getComponent(TransformComponent.getComponentType());
    // Without a transform no keyframe can be captured, so the method returns before any component
    // change or load flag is set.
    if (transform == null) {
      return;
    }

    // A spawned entity that already has an origin is re-anchored at its current pose. Its active
    // animation and queue are cleared and the reset-on-spawn flag is set. A spawn with no origin
    // falls to the next branch instead, which keeps the queue.
    if (reason == AddReason.SPAWN && component.getOrigin() != null) {
      AnimaEntityComponent.Keyframe current = captureCurrent(holder, transform, "origin");
      component.setOrigin(current);
      component.setLastFrame(current);
      component.setActive(null);
      component.clearQueue();
      component.setResetOriginOnSpawn(true);
      changed = true;
    } else if (component.getOrigin() == null) {
      AnimaEntityComponent.Keyframe current = captureCurrent(holder, transform, "origin");
      component.setOrigin(current);
      component.setLastFrame(current);
      changed = true;
    } else if (component.getLastFrame() == null) {
      component.setLastFrame(captureCurrent(holder, transform, "last"));
      changed = true;
    }

    if (reason == AddReason.LOAD) {
      // After loading, snap to the nearest saved keyframe.
      component.setSnapToNearestKeyframeOnLoad(true);
      changed = true;
    }

    // Writes the changed component back only when at least one branch above changed it.
    if (changed) {
      holder.putComponent(AnimaEntityComponent.getComponentType(), component);
    }
  }

  @Override
  public void onEntityRemoved(@Nonnull Holder<EntityStore> holder,
                              @Nonnull RemoveReason reason,
                              @Nonnull Store<EntityStore> store) {
  }

  /**
   * Missing position or rotation default to a new zero vector and a new Rotation3f, and a missing
   * scale component counts as 1.0.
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
