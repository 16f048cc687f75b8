/*
 * Drives per-tick animation for every entity that has an AnimaEntityComponent. It reads that
 * component from the chunk and hands the delta time, the entity's ref, the store and the command
 * buffer to AnimaEntityService.tickAnimation, which does the animation work.
 */
package anima.systems;

import anima.entities.AnimaEntityComponent;
import anima.entities.AnimaEntityService;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

public final class AnimaAnimationSystem extends EntityTickingSystem<EntityStore> {
  /**
   * The system matches only entities that carry an AnimaEntityComponent.
   */
  private final Query<EntityStore> query = Query.and(AnimaEntityComponent.getComponentType());

  @Nonnull
  @Override
  public Query<EntityStore> getQuery() {
    return this.query;
  }

  @Override
  public boolean isExplicitQuery() {
    return true;
  }

  /**
   * Adds no logic of its own; matching falls back to the superclass test.
   */
  public boolean test(@Nonnull ComponentRegistry<EntityStore> componentRegistry, @Nonnull Archetype<EntityStore> archetype) {
    return super.test(componentRegistry, archetype);
  }

  public void tick(float deltaSeconds,
                   int entityIndex,
                   @Nonnull ArchetypeChunk<EntityStore> chunk,
                   @Nonnull Store<EntityStore> store,
                   @Nonnull CommandBuffer<EntityStore> commandBuffer) {
    AnimaEntityComponent component = chunk.getComponent(entityIndex, AnimaEntityComponent.getComponentType());
    // A chunk row without the component is skipped instead of passed on as null.
    if (component == null) {
      return;
    }

    AnimaEntityService.tickAnimation(deltaSeconds, chunk.getReferenceTo(entityIndex), component, store, commandBuffer);
  }
}
