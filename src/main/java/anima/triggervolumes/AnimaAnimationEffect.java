/*
 * Runs or queues an Anima animation on selected entities when a trigger volume fires. targets
 * builds the entity list: every Anima entity when the handle is blank, otherwise the matches from
 * findByHandle. If OnlyWithinVolume is set and the context has a volume, that list is then
 * filtered through isWithin. execute resolves the keyframe for each ref. In queue mode it sets the
 * loop flag before enqueueing, and otherwise it clears the queue before starting the animation.
 * CODEC fills the fields from configuration and substitutes defaults for missing values.
 */
package anima.triggervolumes;

import anima.entities.AnimaEntityService;

import com.hypixel.hytale.builtin.triggervolumes.effect.TriggerContext;
import com.hypixel.hytale.builtin.triggervolumes.effect.TriggerEffect;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.EnumCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public final class AnimaAnimationEffect extends TriggerEffect {

   /**
    * Keyframe name sent in place of the configured keyframe when nextKeyframe is true.
    */
   private static final String NEXT_KEYFRAME = "next";

   /**
    * The codec setter stores Handle as given, so this may become null, and targets treats null the
    * same as blank.
    */
   private String handle = "";
   private Ease ease = Ease.linear;
   private String keyframe = "origin";
   private boolean nextKeyframe;
   private float duration = 1.0F;
   private boolean queue;
   /**
    * Defaults to true, unlike the other flags, and is only read in queue mode.
    */
   private boolean loopQueue = true;
   /**
    * When the context has no volume, targets skips the filter, so every candidate is kept.
    */
   private boolean onlyWithinVolume;

   public void execute(@Nonnull TriggerContext context) {
      Store<EntityStore> store = context.getStore();
      if (store == null) {
         return;
      }
      List<Ref<EntityStore>> refs = targets(context);
      for (Ref<EntityStore> ref : refs) {
         // nextKeyframe takes priority, for example keyframe "origin" with nextKeyframe true sends
         // "next".
         String target = this.nextKeyframe ? NEXT_KEYFRAME : this.keyframe;
         // setQueueLoops is called before each enqueue, so the latest trigger's LoopQueue value
         // applies to the whole queue.
         if (this.queue) {
            AnimaEntityService.setQueueLoops(store, ref, this.loopQueue);
            AnimaEntityService.enqueueAnimation(store, ref, this.ease.value(), target, this.duration);
         } else {
            // Pending queued entries are dropped before the direct start, so earlier enqueued
            // animations do not survive a non-queue trigger.
            AnimaEntityService.clearQueue(store, ref);
            AnimaEntityService.startAnimation(store, ref, this.ease.value(), target, this.duration);
         }
      }
   }

   @Nonnull
   private List<Ref<EntityStore>> targets(@Nonnull TriggerContext context) {
      Store<EntityStore> store = context.getStore();
      if (store == null) {
         return List.of();
      }
      List<Ref<EntityStore>> refs = new ArrayList<>();
      if (this.handle == null || this.handle.isBlank()) {
         // The visitor adds each ref it is given and returns true on every call.
         AnimaEntityService.forEachAnima(store, (chunk, index, ref, component) -> {
            refs.add(ref);
            return true;
         });
      } else {
         refs.addAll(AnimaEntityService.findByHandle(store, this.handle));
      }
      // Applied after collection, so a handle lookup and the full scan are filtered the same way.
      if (this.onlyWithinVolume && context.getVolume() != null) {
         refs.removeIf(ref -> !isWithin(context, store, ref));
      }
      return refs;
   }

   /**
    * Rejects the entity when the volume or its shape is missing, or when the entity has no
    * transform or position. Containment is tested against the shape anchored at the volume's
    * position.
    */
   private static boolean isWithin(
      @Nonnull TriggerContext context,
      @Nonnull Store<EntityStore> store,
      @Nonnull Ref<EntityStore> ref
   ) {
      if (context.getVolume() == null || context.getVolume().getShape() == null) {
         return false;
      }
      TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
      Vector3d position = transform != null ? transform.getPosition() : null;
      return position != null && context.getVolume().getShape().contains(context.getVolume().getPosition(), position);
   }

   /**
    * Every key is optional, and absent values fall back to Ease linear, Keyframe "origin",
    * Duration 1.0, LoopQueue true, and false for the other flags.
    */
   @Nonnull
   public static final BuilderCodec<AnimaAnimationEffect> CODEC = BuilderCodec.builder(AnimaAnimationEffect.class, AnimaAnimationEffect::new, TriggerEffect.BASE_CODEC)
      .documentation("Runs or queues an Anima animation. Blank handle targets all Anima entities.")
      .append(
         new KeyedCodec<>("Handle", Codec.STRING, false),
         (effect, value) -> effect.handle = value,
         effect -> effect.handle
      )
      .add()
      .append(
         new KeyedCodec<>("Ease", new EnumCodec<>(Ease.class), false),
         (effect, value) -> effect.ease = value != null ? value : Ease.linear,
         effect -> effect.ease
      )
      .add()
      .append(
         new KeyedCodec<>("Keyframe", Codec.STRING, false),
         (effect, value) -> effect.keyframe = value != null ? value : "origin",
         effect -> effect.keyframe
      )
      .add()
      .append(
         new KeyedCodec<>("NextKeyframe", Codec.BOOLEAN, false),
         (effect, value) -> effect.nextKeyframe = value != null && value,
         effect -> effect.nextKeyframe
      )
      .add()
      .append(
         new KeyedCodec<>("Duration", Codec.FLOAT, false),
         (effect, value) -> effect.duration = value != null ? value : 1.0F,
         effect -> effect.duration
      )
      .add()
      .append(
         new KeyedCodec<>("Queue", Codec.BOOLEAN, false),
         (effect, value) -> effect.queue = value != null && value,
         effect -> effect.queue
      )
      .add()
      .append(
         new KeyedCodec<>("LoopQueue", Codec.BOOLEAN, false),
         (effect, value) -> effect.loopQueue = value == null || value,
         effect -> effect.loopQueue
      )
      .add()
      .append(
         new KeyedCodec<>("OnlyWithinVolume", Codec.BOOLEAN, false),
         (effect, value) -> effect.onlyWithinVolume = value != null && value,
         effect -> effect.onlyWithinVolume
      )
      .add()
      .build();

   /**
    * Constants are lowercase because value passes name() straight through, for example bounce
    * becomes "bounce".
    */
   private static enum Ease {
      easein,
      easeout,
      cubic,
      linear,
      bounce,
      snap;

      @Nonnull
      private String value() {
         return this.name();
      }
   }
}
