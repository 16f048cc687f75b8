/*
 * Asks clearDisplayEntities to remove entities, passing within as the predicate for which
 * candidates go. Which entities are candidates is decided by the service, not here. With
 * OnlyWithinVolume false the predicate accepts every candidate. Otherwise it accepts only those
 * whose position lies inside the volume's shape.
 */
package anima.triggervolumes;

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

public final class ClearDisplayEntitiesEffect extends TriggerEffect {

   private boolean onlyWithinVolume;

   public void execute(@Nonnull TriggerContext context) {
      Store<EntityStore> store = context.getStore();
      if (store == null) {
         return;
      }
      // The lambda captures the current context and store, so the volume test uses the volume that
      // fired this trigger.
      AnimaEntityService.clearDisplayEntities(store, ref -> this.within(context, store, ref));
   }

   private boolean within(
      @Nonnull TriggerContext context,
      @Nonnull Store<EntityStore> store,
      @Nonnull Ref<EntityStore> ref
   ) {
      if (!this.onlyWithinVolume) {
         return true;
      }
      // A missing volume or shape rejects every candidate, so enabling OnlyWithinVolume without a
      // volume clears nothing.
      if (context.getVolume() == null || context.getVolume().getShape() == null) {
         return false;
      }
      // Entities lacking a transform or position are kept, because the predicate returns false for
      // them.
      TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
      Vector3d position = transform != null ? transform.getPosition() : null;
      return position != null && context.getVolume().getShape().contains(context.getVolume().getPosition(), position);
   }

   /**
    * The only key is OnlyWithinVolume, which is false when absent.
    */
   @Nonnull
   public static final BuilderCodec<ClearDisplayEntitiesEffect> CODEC = BuilderCodec.builder(
         ClearDisplayEntitiesEffect.class,
         ClearDisplayEntitiesEffect::new,
         TriggerEffect.BASE_CODEC
      )
      .documentation("Clears non-player display-like entities, optionally only inside this trigger volume.")
      .append(
         new KeyedCodec<>("OnlyWithinVolume", Codec.BOOLEAN, false),
         (effect, value) -> effect.onlyWithinVolume = value != null && value,
         effect -> effect.onlyWithinVolume
      )
      .add()
      .build();
}
