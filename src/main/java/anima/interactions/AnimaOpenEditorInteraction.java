/*
 * Registers and runs a player interaction that opens the Anima editor page on a targeted entity.
 * ensureRuntimeAssetsRegistered must be called first so that ROOT_ID resolves to this interaction.
 * firstRun checks that the owner is a player and the target is valid. It then asks
 * AnimaEntityService.parentOrSelf which entity the editor should edit, lets
 * AnimaEntityService.ensure prepare that entity when a command buffer exists, and opens an
 * AnimaEntityEditorUI bound to the player and that entity.
 */
package anima.interactions;

import anima.entities.AnimaEntityService;
import anima.ui.AnimaEntityEditorUI;

import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.NotificationUtil;

import java.util.List;

import javax.annotation.Nonnull;

public final class AnimaOpenEditorInteraction extends SimpleInstantInteraction {
  public static final String INTERACTION_ID = "anima:open_editor";
  public static final String ROOT_ID = "anima:open_editor_root";

  public static final BuilderCodec<AnimaOpenEditorInteraction> CODEC = BuilderCodec.builder(
      AnimaOpenEditorInteraction.class,
      AnimaOpenEditorInteraction::new,
      SimpleInstantInteraction.CODEC
  ).documentation("Opens the Anima editor for a targeted entity or its parent.").build();

  /**
   * Returns early once ROOT_ID is indexed, so repeated calls are harmless. It loads the leaf
   * interaction only if its id is also missing, then loads a root listing just INTERACTION_ID.
   */
  public static void ensureRuntimeAssetsRegistered() {
    // Integer.MIN_VALUE is treated here as "not registered".
    if (RootInteraction.getAssetMap().getIndex(ROOT_ID) != Integer.MIN_VALUE) {
      return;
    }

    IndexedLookupTableAssetMap<String, Interaction> interactionMap = Interaction.getAssetMap();
    if (interactionMap.getIndex(INTERACTION_ID) == Integer.MIN_VALUE) {
      Interaction.getAssetStore().loadAssets("anima", List.of(new AnimaOpenEditorInteraction(INTERACTION_ID)));
    }

    RootInteraction root = new RootInteraction(ROOT_ID, new String[] {INTERACTION_ID});
    root.build();
    RootInteraction.getAssetStore().loadAssets("anima", List.of(root));
  }

  public AnimaOpenEditorInteraction() {
    super(INTERACTION_ID);
  }

  public AnimaOpenEditorInteraction(@Nonnull String id) {
    super(id);
  }

  /**
   * Exits silently on a missing owner, store or target, and also when the owner lacks either the
   * Player or PlayerRef component, because both are needed to open a page and to send
   * notifications.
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
    Player player = store.getComponent(owning, Player.getComponentType());
    PlayerRef playerRef = store.getComponent(owning, PlayerRef.getComponentType());
    if (player == null || playerRef == null) {
      return;
    }

    // The editor works on the entity this call returns, not necessarily the raw target. Only a
    // null or invalid result produces the warning.
    Ref<EntityStore> editorRef = AnimaEntityService.parentOrSelf(store, target);
    if (editorRef == null || !editorRef.isValid()) {
      NotificationUtil.sendNotification(playerRef.getPacketHandler(), "No Anima entity targeted.", NotificationStyle.Warning);
      return;
    }

    CommandBuffer<EntityStore> commandBuffer = interactionContext.getCommandBuffer();
    // When there is no command buffer the page still opens, but ensure is skipped for the entity.
    if (commandBuffer != null) {
      AnimaEntityService.ensure(store, commandBuffer, editorRef);
    }

    player.getPageManager().openCustomPage(owning, store, new AnimaEntityEditorUI(playerRef, editorRef));
  }
}
