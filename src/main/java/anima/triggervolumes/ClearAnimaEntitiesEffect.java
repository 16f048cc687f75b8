/*
 * Removes Anima components from entities chosen by a predicate that clearAnimaComponents applies
 * to each candidate. The predicate requires both matchesHandle and within. Handles are compared
 * case-insensitively, and a blank or null handle accepts every entity. With OnlyWithinVolume set,
 * an entity is kept only if its position lies inside the volume's shape. A missing volume or shape
 * matches nothing, so nothing is cleared.
 */
package anima.triggervolumes;

import anima.entities.AnimaEntityComponent;
import anima.entities.AnimaEntityService;

import com.hypixel.hytale.builtin.triggervolumes.effect.TriggerContext;
import com.hypixel.hytale.builtin.triggervolumes.effect.TriggerEffect;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public final class ClearAnimaEntitiesEffect extends TriggerEffect {

   private String handle = "";
   private boolean onlyWithinVolume;

   public void execute(@Nonnull TriggerContext context) {
      Store<EntityStore> store = context.getStore();
      if (store == null) {
         return;
      }
      // The && short-circuits, so the transform lookup only runs for entities whose handle
      // matches.
      AnimaEntityService.clearAnimaComponents(store, ref -> this.matchesHandle(store, ref) && this.within(context, store, ref));
   }

   /**
    * For example, handle "Door" matches a component handle of "door". An entity without an
    * AnimaEntityComponent is rejected once a handle is set.
    */
   private boolean matchesHandle(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
      if (this.handle == null || this.handle.isBlank()) {
         return true;
      }
      AnimaEntityComponent component = store.getComponent(ref, AnimaEntityComponent.getComponentType());
      return component != null && this.handle.equalsIgnoreCase(component.getHandle());
   }

   private boolean within(
      @Nonnull TriggerContext context,
      @Nonnull Store<EntityStore> store,
      @Nonnull Ref<EntityStore> ref
   ) {
      if (!this.onlyWithinVolume) {
         return true;
      }
      // Unlike AnimaAnimationEffect, a missing volume here rejects every entity instead of
      // skipping the filter.
      if (context.getVolume() == null || context.getVolume().getShape() == null) {
         return false;
      }
      TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
      Vector3d position = transform != null ? transform.getPosition() : null;
      return position != null && context.getVolume().getShape().contains(context.getVolume().getPosition(), position);
   }

   /**
    * Handle is stored as given, possibly null, which matchesHandle accepts as "all", and
    * OnlyWithinVolume defaults to false.
    */
   @Nonnull
   public static final BuilderCodec<ClearAnimaEntitiesEffect> CODEC = BuilderCodec.builder(ClearAnimaEntitiesEffect.class, ClearAnimaEntitiesEffect::new, TriggerEffect.BASE_CODEC)
      .documentation("Clears Anima components. Blank handle clears all Anima entities.")
      .append(
         new KeyedCodec<>("Handle", Codec.STRING, false),
         (effect, value) -> effect.handle = value,
         effect -> effect.handle
      )
      .add()
      .append(
         new KeyedCodec<>("OnlyWithinVolume", Codec.BOOLEAN, false),
         (effect, value) -> effect.onlyWithinVolume = value != null && value,
         effect -> effect.onlyWithinVolume
      )
      .add()
      .build();
}
