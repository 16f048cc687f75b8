/*
 * Every 300 ms a daemon thread walks the online players and queues a render pass on each player's
 * world thread. The pass runs only for players holding an item whose id, after its last ':' or
 * '/', starts with "creative_anima_tool_". For each nearby Anima group it draws wireframe bounds
 * for the parent and its children, a marker at the origin and at each keyframe, and lines that
 * join the markers in order. Markers within 10 blocks horizontally are sent as named sphere
 * trigger-volume displays, and farther ones are drawn as small gizmo cubes. Sphere ids sent to
 * each player are remembered, so the next pass can send removals for ids it no longer draws, or
 * for all of them once the tool is put away.
 */
package anima.visuals;

import anima.entities.AnimaEntityComponent;
import anima.entities.AnimaEntityComponent.Keyframe;
import anima.entities.AnimaEntityService;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.protocol.packets.player.AddOrUpdateTriggerVolumeDisplay;
import com.hypixel.hytale.protocol.packets.player.RemoveTriggerVolumeDisplay;
import com.hypixel.hytale.protocol.packets.player.TriggerVolumeConditionTiming;
import com.hypixel.hytale.protocol.packets.player.TriggerVolumeDisplayEntry;
import com.hypixel.hytale.protocol.packets.player.TriggerVolumeShapeType;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.BoundingBox;
import com.hypixel.hytale.server.core.modules.entity.component.EntityScaleComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3f;

/** Periodically draws Anima entity bounds and keyframe markers for players holding an Anima tool. */
public final class AnimaDebugVisualsService {

  private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
  private static final long UPDATE_MS = 300L;
  /**
   * The squared value lets the horizontal distance test avoid a square root.
   */
  private static final double KEYFRAME_POINT_XZ_RADIUS = 10.0;
  private static final double KEYFRAME_POINT_XZ_RADIUS_SQUARED =
      KEYFRAME_POINT_XZ_RADIUS * KEYFRAME_POINT_XZ_RADIUS;
  /**
   * These offsets lift markers above the stored position. Because the origin sits slightly higher
   * than a keyframe, an origin and a keyframe at the same point get distinct marker positions.
   */
  private static final double KEYFRAME_POINT_Y_OFFSET = 0.32;
  private static final double ORIGIN_POINT_Y_OFFSET = 0.35;
  private static final double FAR_KEYFRAME_PRIMITIVE_SIZE = 0.14;
  private static final float KEYFRAME_MARKER_DIAMETER = 0.18f;
  private static final float KEYFRAME_MARKER_OPACITY = 0.5f;
  private static final double KEYFRAME_LINE_THICKNESS = 0.018;
  private static final double BOUNDS_LINE_THICKNESS = 0.018;

  private ScheduledExecutorService executor;
  @Nullable private ScheduledFuture<?> task;
  /**
   * Holds the sphere display ids last sent to each player UUID. It is read and written from world
   * threads, which can differ between players.
   */
  private final Map<UUID, Set<String>> markerDisplaysByPlayer = new ConcurrentHashMap<>();

  /**
   * Does nothing while a task is already scheduled. The initial delay of 0 runs the first tick at
   * once, and the daemon thread does not keep the JVM alive.
   */
  public void start() {
    if (task != null) {
      return;
    }
    executor =
        Executors.newSingleThreadScheduledExecutor(
            r -> {
              Thread t = new Thread(r, "anima-debug-visuals");
              t.setDaemon(true);
              return t;
            });
    task =
        executor.scheduleAtFixedRate(this::safeTick, 0L, UPDATE_MS, TimeUnit.MILLISECONDS);
    LOGGER.at(Level.INFO).log("[Anima] Debug visuals service started (%dms)", UPDATE_MS);
  }

  /**
   * The task field is cleared first, so a later start() creates a fresh executor. cancel(false)
   * lets a tick that is already running finish, and shutdownNow then stops the executor and
   * interrupts its thread.
   */
  public void shutdown() {
    ScheduledFuture<?> currentTask = task;
    task = null;
    if (currentTask != null) {
      currentTask.cancel(false);
    }
    if (executor != null) {
      executor.shutdownNow();
      executor = null;
    }
    LOGGER.at(Level.INFO).log("[Anima] Debug visuals service stopped");
  }

  /**
   * Runs on the executor thread and touches no entity stores itself. It only hands each player's
   * render to that player's world via world.execute. The catch matters because scheduleAtFixedRate
   * stops all further runs once a run throws.
   */
  private void safeTick() {
    try {
      Universe universe = Universe.get();
      if (universe == null || universe.getPlayers() == null) {
        return;
      }
      for (PlayerRef playerRef : universe.getPlayers()) {
        if (playerRef == null || !playerRef.isValid() || playerRef.getWorldUuid() == null) {
          continue;
        }
        World world = universe.getWorld(playerRef.getWorldUuid());
        if (world == null) {
          continue;
        }
        world.execute(() -> safeRenderFor(playerRef));
      }
    } catch (Exception e) {
      LOGGER.at(Level.WARNING).withCause(e).log("[Anima] Debug visuals tick failed");
    }
  }

  /**
   * Runs on the world thread. Catching here logs a failed render for one player instead of letting
   * it propagate into the world's executor.
   */
  private void safeRenderFor(@Nonnull PlayerRef playerRef) {
    try {
      renderFor(playerRef);
    } catch (Exception e) {
      LOGGER.at(Level.WARNING).withCause(e).log("[Anima] Debug visuals render failed");
    }
  }

  private void renderFor(@Nonnull PlayerRef playerRef) {
    Ref<EntityStore> playerEntityRef = playerRef.getReference();
    if (playerEntityRef == null
        || !playerEntityRef.isValid()
        || playerEntityRef.getStore() == null) {
      return;
    }
    Store<EntityStore> store = playerEntityRef.getStore();
    ItemStack held = InventoryComponent.getItemInHand(store, playerEntityRef);
    // Without the tool, any spheres still shown to this player are removed and nothing else is
    // drawn. When none are tracked, clearMarkerDisplays returns at once.
    if (!isAnimaTool(held)) {
      clearMarkerDisplays(playerRef);
      return;
    }
    if (playerRef.getTransform() == null || playerRef.getTransform().getPosition() == null) {
      return;
    }
    Vector3d playerPos = playerRef.getTransform().getPosition();

    // Groups are keyed by parent UUID string. A parent reached both directly and through its
    // children is therefore rendered only once per pass, in first-seen order.
    Map<String, Ref<EntityStore>> parents = new LinkedHashMap<>();

    AnimaEntityService.forEachAnima(
        store,
        (chunk, index, ref, component) -> {
          TransformComponent transform =
              store.getComponent(ref, TransformComponent.getComponentType());
          if (transform == null || transform.getPosition() == null) {
            return true;
          }
          // Only Anima entities within DEBUG_RADIUS (48) blocks of the player in 3D are gathered.
          if (transform.getPosition().distanceSquared(playerPos)
              > AnimaEntityService.DEBUG_RADIUS * AnimaEntityService.DEBUG_RADIUS) {
            return true;
          }
          // A child whose parent resolves is folded into that parent's group. If the parent cannot
          // be found, the child stands as its own group. Without a UUID, the reference's hash code
          // forms the key.
          Ref<EntityStore> parentRef = ref;
          UUID parentUuid = AnimaEntityService.uuidOf(store, ref);
          if (component.getParentUuid() != null) {
            Ref<EntityStore> resolvedParent =
                AnimaEntityService.findByUuid(store, component.getParentUuid());
            if (resolvedParent != null && resolvedParent.isValid()) {
              parentRef = resolvedParent;
              parentUuid = component.getParentUuid();
            }
          }
          String key =
              parentUuid != null ? parentUuid.toString() : "ref-" + parentRef.hashCode();
          parents.putIfAbsent(key, parentRef);
          return true;
        });
    // Collects the ids of the spheres sent during this pass. removeStaleMarkerDisplays compares
    // them with the previous pass.
    Set<String> currentMarkerIds = new HashSet<>();
    for (Ref<EntityStore> parent : parents.values()) {
      renderParent(playerRef, store, parent, currentMarkerIds);
    }
    removeStaleMarkerDisplays(playerRef, currentMarkerIds);
  }

  /**
   * Colours come from the group key, so a group keeps the same hue on every tick. Children use the
   * same hue as the parent at 0.68 brightness, which makes them darker. The origin marker is added
   * before the keyframes, so the connecting lines start at the origin.
   */
  private void renderParent(
      @Nonnull PlayerRef playerRef,
      @Nonnull Store<EntityStore> store,
      @Nonnull Ref<EntityStore> parentRef,
      @Nonnull Set<String> currentMarkerIds) {
    AnimaEntityComponent parent =
        store.getComponent(parentRef, AnimaEntityComponent.getComponentType());
    if (parent == null) {
      return;
    }

    UUID parentUuid = AnimaEntityService.uuidOf(store, parentRef);
    String parentKey = parentUuid != null ? parentUuid.toString() : "parent-" + parentRef.hashCode();
    String parentLabel = entityLabel(parent.getHandle(), parentKey);
    Vector3f parentColor = colorForGroup(parentKey, 1.0f);
    Vector3f childColor = colorForGroup(parentKey, 0.68f);

    drawEntityBounds(playerRef, store, parentRef, parentColor);

    Vector3d playerPos = playerRef.getTransform().getPosition();
    List<Vector3d> keyframeMarkerPositions = new ArrayList<>();

    Keyframe origin = parent.getOrigin();
    if (origin != null) {
      renderKeyframeMarker(
          playerRef,
          currentMarkerIds,
          parentKey,
          "origin",
          parentLabel,
          "origin",
          origin,
          playerPos,
          parentColor,
          ORIGIN_POINT_Y_OFFSET,
          keyframeMarkerPositions);
    }

    for (Keyframe relative : parent.getKeyframes()) {
      if (relative == null) {
        continue;
      }
      // Keyframes are stored relative to the entity and are resolved to absolute positions by
      // name. A null name is passed as "".
      Keyframe absolute = AnimaEntityService.absoluteKeyframe(parent, relative.name != null ? relative.name : "");
      if (absolute == null) {
        continue;
      }
      // Blank names are labelled "keyframe". The marker id uses a hash of the lowercased name, so
      // names that differ only in case produce the same id.
      String name = relative.name != null && !relative.name.isBlank() ? relative.name : "keyframe";
      renderKeyframeMarker(
          playerRef,
          currentMarkerIds,
          parentKey,
          "keyframe-" + stableLabelId(name),
          parentLabel,
          name,
          absolute,
          playerPos,
          parentColor,
          KEYFRAME_POINT_Y_OFFSET,
          keyframeMarkerPositions);
    }
    // Lines join all collected positions in order, including far keyframes that were drawn as
    // cubes.
    drawKeyframeLines(playerRef, keyframeMarkerPositions, parentColor);

    // Children get only bounds, with no keyframe markers. Child UUIDs that no longer resolve to a
    // valid reference are skipped.
    for (UUID childUuid : parent.getChildUuids()) {
      Ref<EntityStore> childRef = AnimaEntityService.findByUuid(store, childUuid);
      if (childRef == null || !childRef.isValid()) {
        continue;
      }
      drawEntityBounds(playerRef, store, childRef, childColor);
    }
  }

  private void renderKeyframeMarker(
      @Nonnull PlayerRef playerRef,
      @Nonnull Set<String> currentMarkerIds,
      @Nonnull String parentKey,
      @Nonnull String markerKey,
      @Nonnull String parentLabel,
      @Nonnull String keyframeName,
      @Nonnull Keyframe keyframe,
      @Nonnull Vector3d playerPos,
      @Nonnull Vector3f color,
      double yOffset,
      @Nonnull List<Vector3d> markerPositions) {
    // A new vector is built so that adding the Y offset does not change the keyframe's own
    // position.
    Vector3d markerPosition = new Vector3d(keyframe.position).add(0.0, yOffset, 0.0);
    markerPositions.add(markerPosition);
    if (withinPointXzRadius(playerPos, markerPosition)) {
      addMarkerDisplay(
          playerRef,
          currentMarkerIds,
          markerId(playerRef, parentKey, markerKey),
          keyframeLabel(parentLabel, keyframeName),
          markerPosition,
          color);
    } else {
      DebugGizmos.cube(playerRef, markerPosition, FAR_KEYFRAME_PRIMITIVE_SIZE, color);
    }
  }

  /**
   * N positions give N-1 segments, each from one position to the next. A list with zero or one
   * position draws nothing.
   */
  private static void drawKeyframeLines(
      @Nonnull PlayerRef playerRef,
      @Nonnull List<Vector3d> markerPositions,
      @Nonnull Vector3f color) {
    Vector3d previous = null;
    for (Vector3d current : markerPositions) {
      if (previous != null) {
        DebugGizmos.line(
            playerRef,
            previous,
            current,
            color,
            KEYFRAME_LINE_THICKNESS,
            DebugGizmos.DEFAULT_SECONDS,
            DebugGizmos.DEFAULT_FLAGS,
            DebugGizmos.DEFAULT_OPACITY);
      }
      previous = current;
    }
  }

  private static void drawEntityBounds(
      @Nonnull PlayerRef playerRef,
      @Nonnull Store<EntityStore> store,
      @Nonnull Ref<EntityStore> ref,
      @Nonnull Vector3f color) {
    Vector3d position = positionOf(store, ref);
    if (position == null) {
      return;
    }

    BoundingBox boundingBox = store.getComponent(ref, BoundingBox.getComponentType());
    Box box = boundingBox != null ? boundingBox.getBoundingBox() : null;
    // With no bounding box, a 0.1 cube at the entity position stands in for the wireframe.
    if (box == null) {
      DebugGizmos.cube(playerRef, position, 0.1, color);
      return;
    }

    TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
    EntityScaleComponent scale =
        store.getComponent(ref, EntityScaleComponent.getComponentType());
    DebugGizmos.boxWireframe(
        playerRef,
        transformedCorners(box, transform, scale),
        color,
        BOUNDS_LINE_THICKNESS,
        DebugGizmos.DEFAULT_SECONDS,
        DebugGizmos.DEFAULT_FLAGS,
        DebugGizmos.DEFAULT_OPACITY);
  }

  private static Vector3d positionOf(
      @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
    TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
    return transform != null && transform.getPosition() != null
        ? transform.getPosition()
        : null;
  }

  /**
   * The id is recorded before sending, so the stale pass keeps this sphere. Because the same id is
   * sent again on each tick, AddOrUpdate refreshes the existing display instead of stacking new
   * ones. The colour is copied so the entry does not share the caller's vector.
   */
  private void addMarkerDisplay(
      @Nonnull PlayerRef playerRef,
      @Nonnull Set<String> currentMarkerIds,
      @Nonnull String id,
      @Nonnull String name,
      @Nonnull Vector3d position,
      @Nonnull Vector3f color) {
    currentMarkerIds.add(id);
    TriggerVolumeDisplayEntry entry = new TriggerVolumeDisplayEntry();
    entry.volumeId = id;
    entry.shapeType = TriggerVolumeShapeType.Sphere;
    entry.position = new Vector3f((float) position.x, (float) position.y, (float) position.z);
    entry.dimensions =
        new Vector3f(
            KEYFRAME_MARKER_DIAMETER, KEYFRAME_MARKER_DIAMETER, KEYFRAME_MARKER_DIAMETER);
    entry.color = new Vector3f(color);
    entry.opacity = KEYFRAME_MARKER_OPACITY;
    entry.name = name;
    entry.conditionTiming = TriggerVolumeConditionTiming.BeforeVolumeDelay;
    entry.rotation = new Vector3f();
    playerRef.getPacketHandler().write(new AddOrUpdateTriggerVolumeDisplay(id, entry));
  }

  /**
   * Sends a removal for each id shown last pass but absent now. For example, previous {a, b} and
   * current {b, c} removes a and then stores {b, c}. A copy is stored because the caller's set is
   * discarded after the pass.
   */
  private void removeStaleMarkerDisplays(
      @Nonnull PlayerRef playerRef, @Nonnull Set<String> currentMarkerIds) {
    UUID playerUuid = playerRef.getUuid();
    Set<String> previous = markerDisplaysByPlayer.get(playerUuid);
    if (previous != null) {
      for (String id : previous) {
        if (!currentMarkerIds.contains(id)) {
          playerRef.getPacketHandler().write(new RemoveTriggerVolumeDisplay(id));
        }
      }
    }
    markerDisplaysByPlayer.put(playerUuid, new HashSet<>(currentMarkerIds));
  }

  private void clearMarkerDisplays(@Nonnull PlayerRef playerRef) {
    Set<String> previous = markerDisplaysByPlayer.remove(playerRef.getUuid());
    if (previous == null) {
      return;
    }
    for (String id : previous) {
      playerRef.getPacketHandler().write(new RemoveTriggerVolumeDisplay(id));
    }
  }

  /**
   * Builds ids such as "anima:<player uuid>:<group key>:origin". Because the player UUID is
   * included, each player's displays have ids distinct from every other player's.
   */
  @Nonnull
  private static String markerId(
      @Nonnull PlayerRef playerRef, @Nonnull String entityKey, @Nonnull String markerKey) {
    return "anima:" + playerRef.getUuid() + ":" + entityKey + ":" + markerKey;
  }

  /**
   * Returns the hex form of the lowercased string's hashCode. It is stable across ticks, so the
   * same keyframe name yields the same marker id on each pass.
   */
  @Nonnull
  private static String stableLabelId(@Nonnull String value) {
    return Integer.toHexString(value.toLowerCase(Locale.ROOT).hashCode());
  }

  /**
   * Prefers the trimmed handle. Otherwise it uses the first 8 characters of the group key, which
   * for a UUID key is its leading hex block.
   */
  @Nonnull
  private static String entityLabel(@Nullable String handle, @Nonnull String fallbackKey) {
    if (handle != null && !handle.isBlank()) {
      return handle.trim();
    }
    return shortKey(fallbackKey);
  }

  @Nonnull
  private static String keyframeLabel(
      @Nonnull String parentLabel, @Nonnull String keyframeName) {
    // For example, parent "door" and keyframe "open" give "[door] open".
    return parentLabel.isEmpty() ? keyframeName : "[" + parentLabel + "] " + keyframeName;
  }

  /**
   * Only horizontal distance counts, so markers far above or below the player can still be shown
   * as spheres.
   */
  private static boolean withinPointXzRadius(
      @Nonnull Vector3d playerPos, @Nonnull Vector3d markerPosition) {
    double dx = markerPosition.x - playerPos.x;
    double dz = markerPosition.z - playerPos.z;
    return dx * dx + dz * dz <= KEYFRAME_POINT_XZ_RADIUS_SQUARED;
  }

  /**
   * The low 16 bits of the key's hash map to a hue in [0, 1] at saturation 0.74. For example, low
   * bits of 0 give hue 0, which falls in sector 0 and yields (value, 0.26·value, 0.26·value), a
   * red.
   */
  @Nonnull
  private static Vector3f colorForGroup(@Nonnull String key, float value) {
    int hash = key.hashCode();
    float hue = (hash & 0xffff) / 65535f;
    return hsv(hue, 0.74f, value);
  }

  /**
   * This is the standard HSV-to-RGB conversion. Subtracting the floor wraps the hue into [0, 1),
   * so a hue of 1.0 becomes 0 and lands back in sector 0.
   */
  @Nonnull
  private static Vector3f hsv(float hue, float saturation, float value) {
    float h = (hue - (float) Math.floor(hue)) * 6f;
    int sector = (int) Math.floor(h);
    float f = h - sector;
    float p = value * (1f - saturation);
    float q = value * (1f - saturation * f);
    float t = value * (1f - saturation * (1f - f));
    return switch (sector % 6) {
      case 0 -> new Vector3f(value, t, p);
      case 1 -> new Vector3f(q, value, p);
      case 2 -> new Vector3f(p, value, t);
      case 3 -> new Vector3f(p, q, value);
      case 4 -> new Vector3f(t, p, value);
      default -> new Vector3f(value, p, q);
    };
  }

  /**
   * Each corner is scaled, then rotated by the transform's rotation, then moved to the entity
   * position, in that order. Corners 0-3 trace the bottom face and 4-7 the top face in the same
   * order. A missing transform places the box at the world origin, and a missing scale counts as
   * 1.
   */
  @Nonnull
  private static Vector3d[] transformedCorners(
      @Nonnull Box box,
      @Nullable TransformComponent transform,
      @Nullable EntityScaleComponent scale) {
    Vector3d position =
        transform != null && transform.getPosition() != null
            ? transform.getPosition()
            : new Vector3d();
    float entityScale = scale != null ? scale.getScale() : 1f;
    Vector3d[] corners =
        new Vector3d[] {
          new Vector3d(box.min.x, box.min.y, box.min.z),
          new Vector3d(box.max.x, box.min.y, box.min.z),
          new Vector3d(box.max.x, box.min.y, box.max.z),
          new Vector3d(box.min.x, box.min.y, box.max.z),
          new Vector3d(box.min.x, box.max.y, box.min.z),
          new Vector3d(box.max.x, box.max.y, box.min.z),
          new Vector3d(box.max.x, box.max.y, box.max.z),
          new Vector3d(box.min.x, box.max.y, box.max.z)
        };
    for (Vector3d corner : corners) {
      corner.mul(entityScale);
      if (transform != null && transform.getRotation() != null) {
        transform.getRotation().transform(corner);
      }
      corner.add(position);
    }
    return corners;
  }

  /**
   * Keys of 8 characters or fewer are returned trimmed but otherwise whole.
   */
  @Nonnull
  private static String shortKey(@Nonnull String key) {
    String clean = key.trim();
    return clean.length() <= 8 ? clean : clean.substring(0, 8);
  }

  /**
   * For example, "mod:Creative_Anima_Tool_Path" normalizes to the leaf "creative_anima_tool_path",
   * which matches. Empty stacks and null or blank ids never match.
   */
  private static boolean isAnimaTool(@Nullable ItemStack item) {
    if (item == null || item.isEmpty()) {
      return false;
    }
    String itemId = item.getItemId();
    if (itemId == null || itemId.isBlank()) {
      return false;
    }
    String normalized = itemId.trim().toLowerCase(Locale.ROOT);
    // Strip any namespace or path prefix before matching the item name.
    int namespaceSplit = Math.max(normalized.lastIndexOf(':'), normalized.lastIndexOf('/'));
    String leaf = namespaceSplit >= 0 ? normalized.substring(namespaceSplit + 1) : normalized;
    return leaf.startsWith("creative_anima_tool_");
  }
}
