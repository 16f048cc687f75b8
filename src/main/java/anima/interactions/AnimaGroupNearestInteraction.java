/*
 * Wires two player actions into the interaction system: targeting an Anima entity and asking a
 * service to group it with, or ungroup it from, a nearby one. ensureRuntimeAssetsRegistered must
 * run before the root id can be used, and it registers the leaf interaction first and then a root
 * that points at it. When the interaction fires, firstRun resolves the target's position and hands
 * the store, command buffer and target to AnimaEntityService.groupWithNearest. The owning player
 * then gets a success or warning notification based on the boolean that call returns.
 */
package anima.interactions;

import anima.entities.AnimaEntityService;

import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.NotificationUtil;

import java.util.List;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public final class AnimaGroupNearestInteraction extends SimpleInstantInteraction {
  public static final String INTERACTION_ID = "anima:group_nearest";
  public static final String ROOT_ID = "anima:group_nearest_root";

  /**
   * Builds instances through the no-argument constructor, so an instance decoded from asset data
   * gets INTERACTION_ID unless the codec sets another id.
   */
  public static final BuilderCodec<AnimaGroupNearestInteraction> CODEC = BuilderCodec.builder(
      AnimaGroupNearestInteraction.class,
      AnimaGroupNearestInteraction::new,
      SimpleInstantInteraction.CODEC
  ).documentation("Groups or ungroups the targeted Anima entity with the nearest unparented Anima entity.").build();

  /**
   * Can be called more than once: once the root id is indexed it returns at once, so neither asset
   * is loaded twice.
   */
  public static void ensureRuntimeAssetsRegistered() {
    // Integer.MIN_VALUE is the index this code treats as "id not registered".
    if (RootInteraction.getAssetMap().getIndex(ROOT_ID) != Integer.MIN_VALUE) {
      return;
    }

    IndexedLookupTableAssetMap<String, Interaction> interactionMap = Interaction.getAssetMap();
    // The leaf interaction may already exist, for example from asset files, while the root does
    // not, so it is checked on its own.
    if (interactionMap.getIndex(INTERACTION_ID) == Integer.MIN_VALUE) {
      Interaction.getAssetStore().loadAssets("anima", List.of(new AnimaGroupNearestInteraction(INTERACTION_ID)));
    }

    // The root lists only INTERACTION_ID, so triggering ROOT_ID runs this class's firstRun. The
    // root is built before it is handed to the asset store.
    RootInteraction root = new RootInteraction(ROOT_ID, new String[] {INTERACTION_ID});
    root.build();
    RootInteraction.getAssetStore().loadAssets("anima", List.of(root));
  }

  public AnimaGroupNearestInteraction() {
    super(INTERACTION_ID);
  }

  public AnimaGroupNearestInteraction(@Nonnull String id) {
    super(id);
  }

  /**
   * Runs once per trigger. If there is no owning entity, no store, or no valid target, it returns
   * without notifying anyone.
   */
  @Override
  protected void firstRun(@Nonnull InteractionType interactionType,
                          @Nonnull InteractionContext interactionContext,
                          @Nonnull CooldownHandler cooldownHandler) {
    Ref<EntityStore> owning = interactionContext.getOwningEntity();
    Ref<EntityStore> target = interactionContext.getTargetEntity();
    if (owning == null || owning.getStore() == null || target == null || !target.isValid()) {
      return;
    }

    Store<EntityStore> store = owning.getStore();
    PlayerRef playerRef = store.getComponent(owning, PlayerRef.getComponentType());
    TransformComponent targetTransform = store.getComponent(target, TransformComponent.getComponentType());
    // Without a transform or position the search centres on a zero vector (0, 0, 0), not on the
    // target.
    Vector3d searchOrigin = targetTransform == null || targetTransform.getPosition() == null
        ? new Vector3d()
        : targetTransform.getPosition();
    CommandBuffer<EntityStore> commandBuffer = interactionContext.getCommandBuffer();
    // With no command buffer the service is not called and changed stays false, so the player sees
    // the "not found" warning.
    boolean changed = commandBuffer != null
        && AnimaEntityService.groupWithNearest(store, commandBuffer, target, searchOrigin);

    // Only an owner with a PlayerRef is notified; other owning entities still cause the grouping
    // change but get no message.
    if (playerRef != null) {
      NotificationUtil.sendNotification(
          playerRef.getPacketHandler(),
          changed ? "Anima group updated." : "No nearby unparented Anima entity found.",
          changed ? NotificationStyle.Success : NotificationStyle.Warning
      );
    }
  }
}
