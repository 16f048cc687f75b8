/*
 * Keeps the animation state held in AnimaEntityComponent: an origin pose, named keyframes stored
 * as offsets from that origin, an active eased animation, a queue of pending animations and a
 * parent/child group. Entities reach that state through ensure, captureAbsolute and the keyframe
 * methods. tickAnimation is the per-tick driver: it interpolates the active animation, writes the
 * pose through applyParentFrame, and drags every listed child along by mapping its stored origin
 * through the parent's movement. Groups stay one level deep, because grouping and ticking hand a
 * child's own children up to the root. Most operations come in two forms: one writes straight to
 * the Store, and one reads pending CommandBuffer values first and queues its writes on the buffer.
 * convertSelectionBlocksToAnimaEntities builds such a group from the blocks in a selection and
 * then empties those block cells.
 */
package anima.entities;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.math.block.BlockUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.BlockEntity;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.BoundingBox;
import com.hypixel.hytale.server.core.modules.entity.component.DisplayNameComponent;
import com.hypixel.hytale.server.core.modules.entity.component.EntityScaleComponent;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.ModelRotateBoundingBoxComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.hitboxcollision.HitboxCollision;
import com.hypixel.hytale.server.core.modules.entity.hitboxcollision.HitboxCollisionConfig;
import com.hypixel.hytale.server.core.modules.interaction.Interactions;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.prefab.PrefabCopyableComponent;
import com.hypixel.hytale.server.core.prefab.selection.standard.BlockSelection;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockOperations;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Has no instance state and every member is static, so callers choose per call whether changes go
 * straight into the store or through a command buffer.
 */
@SuppressWarnings("null")
public final class AnimaEntityService
{
	/**
	 * Search radius in blocks for groupWithNearest; the searches square it, so candidates must lie
	 * strictly closer than 25 squared units.
	 */
	public static final double	NEAREST_RADIUS		= 5.0;
	public static final double	DEBUG_RADIUS		= 48.0;
	/**
	 * Only a Use interaction holding exactly this id is stripped by
	 * removeDefaultEditorInteraction; any other Use interaction is left alone.
	 */
	private static final String	DEFAULT_OPEN_EDITOR_ROOT_ID	= "anima:open_editor_root";
	/**
	 * Squared tolerance used by sameFrame, so two positions count as equal when they are at most
	 * 1e-4 apart.
	 */
	private static final double	POSITION_EPSILON_SQUARED	= 1e-08;
	/**
	 * Per-component tolerance that sameFrame allows between two rotations.
	 */
	private static final float ROTATION_EPSILON = 0.0001f;
	/**
	 * Half turn that rotationOf adds to the yaw of every entity made from a block.
	 */
	private static final float FROM_BLOCKS_YAW_OFFSET = (float) Math.PI;
	/**
	 * Asset id of the hitbox collision config given to block entities; if the asset map has no
	 * such entry, the entity gets no HitboxCollision.
	 */
	private static final String FROM_BLOCKS_COLLISION_CONFIG_ID = "RotatedCollision";
	/**
	 * Tolerance sameFrame allows between two scale values.
	 */
	private static final float	SCALE_EPSILON				= 0.00001f;

	private AnimaEntityService()
	{
	}

	/**
	 * Returns the entity's anima component, creating it when absent with origin and last frame
	 * both set to the entity's current pose, and storing it at once. PrefabCopyableComponent is
	 * added in every case, including when the component already existed.
	 */
	@Nonnull
	public static AnimaEntityComponent ensure( @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref )
	{
		AnimaEntityComponent component = store.getComponent( ref, AnimaEntityComponent.getComponentType() );
		if( component == null )
		{
			component = new AnimaEntityComponent();
			// Origin and last frame share this one Keyframe object.
			AnimaEntityComponent.Keyframe current = captureAbsolute( store, ref, "origin" );
			component.setOrigin( current );
			component.setLastFrame( current );
			store.putComponent( ref, AnimaEntityComponent.getComponentType(), component );
		}
		ensurePrefabCopyable( store, ref );
		return component;
	}

	/**
	 * Looks in the command buffer first so a component queued earlier in the same pass is reused
	 * rather than replaced by a second new one, then falls back to the store. A newly made
	 * component and the prefab marker are put through the buffer only.
	 */
	@Nonnull
	public static AnimaEntityComponent ensure( @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref )
	{
		AnimaEntityComponent component = commandBuffer.getComponent( ref, AnimaEntityComponent.getComponentType() );
		if( component == null )
			component = store.getComponent( ref, AnimaEntityComponent.getComponentType() );
		if( component == null )
		{
			component = new AnimaEntityComponent();
			// Uses the store-only capture, so a transform change still pending in the buffer is
			// not part of this origin.
			AnimaEntityComponent.Keyframe current = captureAbsolute( store, ref, "origin" );
			component.setOrigin( current );
			component.setLastFrame( current );
			commandBuffer.putComponent( ref, AnimaEntityComponent.getComponentType(), component );
		}
		ensurePrefabCopyable( commandBuffer, ref );
		return component;
	}

	/**
	 * Adds the marker only when the entity lacks it, so an existing instance is never replaced.
	 */
	private static void ensurePrefabCopyable( @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref )
	{
		if( store.getComponent( ref, PrefabCopyableComponent.getComponentType() ) == null )
			store.putComponent( ref, PrefabCopyableComponent.getComponentType(), PrefabCopyableComponent.get() );
	}

	private static void ensurePrefabCopyable( @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref )
	{
		if( commandBuffer.getComponent( ref, PrefabCopyableComponent.getComponentType() ) == null )
			commandBuffer.putComponent( ref, PrefabCopyableComponent.getComponentType(), PrefabCopyableComponent.get() );
	}

	/**
	 * Acts only when the Use slot holds the default editor id. Once that id is removed, an
	 * Interactions component with nothing left is removed entirely. Otherwise the hint is cleared
	 * only if it is the editor hint, and the changed component is written back.
	 */
	public static void removeDefaultEditorInteraction( @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref )
	{
		Interactions interactions = store.getComponent( ref, Interactions.getComponentType() );
		if( interactions == null )
			return;
		if( !DEFAULT_OPEN_EDITOR_ROOT_ID.equals( interactions.getInteractionId( InteractionType.Use ) ) )
			return;
		interactions.removeInteractionId( InteractionType.Use );
		if( interactions.isEmpty() )
			store.tryRemoveComponent( ref, Interactions.getComponentType() );
		else
		{
			if( "Edit Anima".equals( interactions.getInteractionHint() ) )
				interactions.setInteractionHint( null );
			store.putComponent( ref, Interactions.getComponentType(), interactions );
		}
	}

	/**
	 * Same steps as the store form, but it reads Interactions from the command buffer only and
	 * queues the removal or the rewrite there.
	 */
	public static void removeDefaultEditorInteraction( @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref )
	{
		Interactions interactions = commandBuffer.getComponent( ref, Interactions.getComponentType() );
		if( interactions == null )
			return;
		if( !DEFAULT_OPEN_EDITOR_ROOT_ID.equals( interactions.getInteractionId( InteractionType.Use ) ) )
			return;
		interactions.removeInteractionId( InteractionType.Use );
		if( interactions.isEmpty() )
		{
			commandBuffer.tryRemoveComponent( ref, Interactions.getComponentType() );
			return;
		}
		if( "Edit Anima".equals( interactions.getInteractionHint() ) )
			interactions.setInteractionHint( null );
		commandBuffer.putComponent( ref, Interactions.getComponentType(), interactions );
	}

	/**
	 * Builds an absolute keyframe from TransformComponent and EntityScaleComponent. A missing
	 * transform or missing position or rotation falls back to a zero vector and a default
	 * rotation, and a missing scale component counts as scale 1.
	 */
	@Nonnull
	public static AnimaEntityComponent.Keyframe captureAbsolute( @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nullable String name )
	{
		TransformComponent transform = store.getComponent( ref, TransformComponent.getComponentType() );
		Vector3d position = transform == null || transform.getPosition() == null ? new Vector3d() : transform.getPosition();
		Rotation3f rotation = transform == null || transform.getRotation() == null ? new Rotation3f() : transform.getRotation();
		EntityScaleComponent scale = store.getComponent( ref, EntityScaleComponent.getComponentType() );
		// Position and rotation are wrapped in new objects, so the keyframe does not hold the
		// transform's own vector and rotation.
		return new AnimaEntityComponent.Keyframe( name, new Vector3d( position ), new Rotation3f( rotation ), scale == null ? 1.0f : scale.getScale() );
	}

	/**
	 * Reads transform and scale separately, each preferring the command buffer's pending value
	 * over the store's.
	 */
	@Nonnull
	private static AnimaEntityComponent.Keyframe captureAbsolute( @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref, @Nullable String name )
	{
		TransformComponent transform = commandBuffer.getComponent( ref, TransformComponent.getComponentType() );
		if( transform == null )
			transform = store.getComponent( ref, TransformComponent.getComponentType() );
		Vector3d position = transform == null || transform.getPosition() == null ? new Vector3d() : transform.getPosition();
		Rotation3f rotation = transform == null || transform.getRotation() == null ? new Rotation3f() : transform.getRotation();
		EntityScaleComponent scale = commandBuffer.getComponent( ref, EntityScaleComponent.getComponentType() );
		if( scale == null )
			scale = store.getComponent( ref, EntityScaleComponent.getComponentType() );
		return new AnimaEntityComponent.Keyframe( name, new Vector3d( position ), new Rotation3f( rotation ), scale == null ? 1.0f : scale.getScale() );
	}

	/**
	 * Returns the current pose as an offset from the origin, filling in a missing origin first.
	 * Example: origin (10,64,10) with scale 2 and current (12,64,10) with scale 3 give position
	 * (2,0,0) and scale 1.5. An origin filled in here is set on the component but not saved by
	 * this method.
	 */
	@Nonnull
	public static AnimaEntityComponent.Keyframe captureRelativeToOrigin( @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull String name )
	{
		AnimaEntityComponent component = ensure( store, ref );
		AnimaEntityComponent.Keyframe origin = component.getOrigin();
		if( origin == null )
		{
			origin = captureAbsolute( store, ref, "origin" );
			component.setOrigin( origin );
		}
		AnimaEntityComponent.Keyframe current = captureAbsolute( store, ref, name );
		return toRelative( name, origin, current );
	}

	/**
	 * A name equal to origin, in any case, moves the origin and last frame to the current pose
	 * instead of adding a keyframe. Any other name is captured relative to the origin and handed
	 * to putKeyframe, and then the component is stored.
	 */
	public static void addCurrentKeyframe( @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull String name )
	{
		AnimaEntityComponent component = ensure( store, ref );
		if( "origin".equalsIgnoreCase( name ) )
		{
			AnimaEntityComponent.Keyframe current = captureAbsolute( store, ref, "origin" );
			component.setOrigin( current );
			component.setLastFrame( current );
		}
		else
			component.putKeyframe( captureRelativeToOrigin( store, ref, name ) );
		store.putComponent( ref, AnimaEntityComponent.getComponentType(), component );
	}

	/**
	 * Because keyframes are stored as offsets, moving the origin shifts every keyframe's absolute
	 * target by the same amount.
	 */
	public static void updateOriginToCurrent( @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref )
	{
		AnimaEntityComponent component = ensure( store, ref );
		AnimaEntityComponent.Keyframe current = captureAbsolute( store, ref, "origin" );
		component.setOrigin( current );
		component.setLastFrame( current );
		store.putComponent( ref, AnimaEntityComponent.getComponentType(), component );
	}

	public static void save( @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull AnimaEntityComponent component )
	{
		store.putComponent( ref, AnimaEntityComponent.getComponentType(), component );
	}

	/**
	 * Plays straight to a keyframe from the current pose and replaces any active animation. It
	 * does nothing for entities that have a parent. If the target does not resolve, the component
	 * is not rewritten here.
	 */
	public static void startAnimation( @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull String ease, @Nonnull String target, float duration )
	{
		AnimaEntityComponent component = ensure( store, ref );
		if( component.getParentUuid() != null )
			return;
		AnimaEntityComponent.Keyframe start = captureAbsolute( store, ref, "start" );
		// The animation is marked direct, so when it finishes tickAnimation leaves the queue head
		// in place to play next.
		if( !setActiveAnimation( component, ease, target, duration, start, true ) )
			return;
		store.putComponent( ref, AnimaEntityComponent.getComponentType(), component );
	}

	/**
	 * The start pose comes from the store-only capture even though the result is queued on the
	 * command buffer.
	 */
	public static void startAnimation( @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref, @Nonnull String ease, @Nonnull String target, float duration )
	{
		AnimaEntityComponent component = ensure( store, commandBuffer, ref );
		if( component.getParentUuid() != null )
			return;
		AnimaEntityComponent.Keyframe start = captureAbsolute( store, ref, "start" );
		if( !setActiveAnimation( component, ease, target, duration, start, true ) )
			return;
		commandBuffer.putComponent( ref, AnimaEntityComponent.getComponentType(), component );
	}

	/**
	 * Appends to the queue with the ease normalised and a negative duration clamped to 0. If
	 * nothing is active, the queue head starts at once; when the head's target does not resolve,
	 * nothing becomes active here.
	 */
	public static void enqueueAnimation( @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull String ease, @Nonnull String target, float duration )
	{
		AnimaEntityComponent component = ensure( store, ref );
		if( component.getParentUuid() != null )
			return;
		component.enqueue( new AnimaEntityComponent.QueuedAnimation( normalizeEase( ease ), target, Math.max( 0.0f, duration ) ) );
		if( component.getActive() == null )
			startFirstQueued( store, ref, component );
		store.putComponent( ref, AnimaEntityComponent.getComponentType(), component );
	}

	public static void enqueueAnimation( @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref, @Nonnull String ease, @Nonnull String target, float duration )
	{
		AnimaEntityComponent component = ensure( store, commandBuffer, ref );
		if( component.getParentUuid() != null )
			return;
		component.enqueue( new AnimaEntityComponent.QueuedAnimation( normalizeEase( ease ), target, Math.max( 0.0f, duration ) ) );
		if( component.getActive() == null )
			startFirstQueued( store, ref, component );
		commandBuffer.putComponent( ref, AnimaEntityComponent.getComponentType(), component );
	}

	/**
	 * The flag makes advanceQueue rotate finished animations to the tail instead of dropping them;
	 * child entities are skipped.
	 */
	public static void setQueueLoops( @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, boolean loop )
	{
		AnimaEntityComponent component = ensure( store, ref );
		if( component.getParentUuid() != null )
			return;
		component.setQueueLoops( loop );
		store.putComponent( ref, AnimaEntityComponent.getComponentType(), component );
	}

	/**
	 * Does not create a component. Emptying the queue and clearing the active animation leave the
	 * entity at whatever pose it has reached.
	 */
	public static void clearQueue( @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref )
	{
		AnimaEntityComponent component = store.getComponent( ref, AnimaEntityComponent.getComponentType() );
		if( component == null || component.getParentUuid() != null )
			return;
		component.clearQueue();
		component.setActive( null );
		store.putComponent( ref, AnimaEntityComponent.getComponentType(), component );
	}

	/**
	 * Per-tick step for one entity. The steps run in this order: fill a missing origin, honour a
	 * pending spawn reset, honour a pending snap, handle a child, and only then animate a root.
	 * The root path advances the active animation, or builds one from the queue head, writes the
	 * frame to the root and its children, and on finishing moves on to the next queued animation.
	 * The component is always written back through the command buffer, except on the two early
	 * returns of the child and idle paths.
	 */
	public static void tickAnimation( float deltaSeconds, @Nonnull Ref<EntityStore> ref, @Nonnull AnimaEntityComponent component, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer )
	{
		if( component.getOrigin() == null )
		{
			AnimaEntityComponent.Keyframe current = captureAbsolute( store, commandBuffer, ref, "origin" );
			component.setOrigin( current );
			component.setLastFrame( current );
		}
		// When this returns true, the current placement becomes the new origin and all animation
		// state is dropped, so keyframe offsets are measured from the new placement.
		if( component.consumeResetOriginOnSpawn() )
		{
			AnimaEntityComponent.Keyframe current = captureAbsolute( store, commandBuffer, ref, "origin" );
			component.setOrigin( current );
			component.setLastFrame( current );
			component.setActive( null );
			component.clearQueue();
			commandBuffer.putComponent( ref, AnimaEntityComponent.getComponentType(), component );
			return;
		}
		// The snap flag is consumed whether or not the snap succeeds; if no frame can be found,
		// the tick goes on normally.
		if( component.consumeSnapToNearestKeyframeOnLoad() && snapToNearestKeyframeOnLoad( store, commandBuffer, ref, component ) )
		{
			commandBuffer.putComponent( ref, AnimaEntityComponent.getComponentType(), component );
			return;
		}
		// The active animation is read before the child check; a child only uses it to decide
		// whether to rewrite the component.
		AnimaEntityComponent.ActiveAnimation active = component.getActive();
		// Children never animate themselves. Any children a child holds are handed up to its
		// parent, its own moves are reconciled, and the component is rewritten only when something
		// changed or it still holds state that sanitizeChildComponent clears.
		if( component.getParentUuid() != null )
		{
			boolean reparented = false;
			if( component.hasChildren() )
			{
				reparentChildrenFromChildToParent( store, commandBuffer, component );
				reparented = true;
			}
			boolean synced = syncChildEntityToolEdit( store, commandBuffer, ref, component );
			if( reparented || synced || active != null || component.getQueue().length > 0 || component.hasChildren() || component.getHandle() != null || component.getKeyframes().length > 0 )
			{
				sanitizeChildComponent( component, component.getParentUuid() );
				commandBuffer.putComponent( ref, AnimaEntityComponent.getComponentType(), component );
			}
			return;
		}
		// With nothing active, an idle root only checks whether it was moved from outside, so its
		// children can follow.
		if( active == null )
		{
			AnimaEntityComponent.QueuedAnimation queued = firstQueued( component );
			if( queued == null )
			{
				if( syncParentEntityToolEdit( store, commandBuffer, ref, component ) )
					commandBuffer.putComponent( ref, AnimaEntityComponent.getComponentType(), component );
				return;
			}
			// A queue head whose target does not resolve leaves the root idle this tick.
			AnimaEntityComponent.Keyframe end = absoluteKeyframe( component, queued.target );
			if( end == null )
			{
				if( syncParentEntityToolEdit( store, commandBuffer, ref, component ) )
					commandBuffer.putComponent( ref, AnimaEntityComponent.getComponentType(), component );
				return;
			}
			// Builds the animation from the head with a start pose read from the store; no
			// separate setActive is needed because it is saved below when it does not finish this
			// tick.
			active = new AnimaEntityComponent.ActiveAnimation( normalizeEase( queued.ease ), resolveTargetName( component, queued.target ), Math.max( 0.0f, queued.duration ), captureAbsolute( store, ref, "start" ), end );
		}
		// Negative deltas are clamped, so elapsed time never goes backwards.
		active.elapsed += Math.max( 0.0f, deltaSeconds );
		// Example: duration 2 and elapsed 0.5 give t 0.25, and easein turns that into 0.0625. A
		// zero duration gives t 1 on the first tick, so the entity jumps straight to the target.
		float t = active.duration <= 0.0f ? 1.0f : Math.min( 1.0f, active.elapsed / active.duration );
		AnimaEntityComponent.Keyframe frame = lerp( active.start, active.end, eased( t, active.ease ) );
		applyParentFrame( commandBuffer, store, ref, component, frame );
		// The frame carries the target's name, which is how nextKeyframeName knows where the
		// entity is. Recording it also stops syncParentEntityToolEdit from treating the
		// animation's own move as an outside edit.
		component.setLastFrame( frame );
		if( t >= 1.0f )
		{
			// A direct start never played the queue head, so the head stays to play next.
			if( !active.direct )
				advanceQueue( component );
			AnimaEntityComponent.QueuedAnimation next = firstQueued( component );
			if( next == null )
				component.setActive( null );
			else if( !setActiveAnimation( component, next.ease, next.target, next.duration, frame, false ) )
				component.setActive( null );
		}
		else
			component.setActive( active );
		commandBuffer.putComponent( ref, AnimaEntityComponent.getComponentType(), component );
	}

	/**
	 * Moves the parent to the frame and, when the parent has an origin, places each listed child
	 * with transformChild. Children that cannot be found are skipped. A child with no component
	 * gets one whose origin is its current pose. Child components are read from the store, not
	 * from the command buffer.
	 */
	public static void applyParentFrame( @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> parentRef, @Nonnull AnimaEntityComponent parent, @Nonnull AnimaEntityComponent.Keyframe frame )
	{
		AnimaEntityComponent.Keyframe origin = parent.getOrigin();
		applyAbsolute( commandBuffer, parentRef, frame );
		if( origin == null )
			return;
		// Without a parent UUID, children are moved but not forced into the child state.
		UUID parentUuid = uuidOf( store, parentRef );
		for( UUID childUuid : parent.getChildUuids() )
		{
			if( childUuid == null )
				continue;
			Ref<EntityStore> childRef = findByUuid( store, childUuid );
			if( childRef == null || !childRef.isValid() )
				continue;
			AnimaEntityComponent child = store.getComponent( childRef, AnimaEntityComponent.getComponentType() );
			if( child == null )
			{
				child = new AnimaEntityComponent();
				child.setOrigin( captureAbsolute( store, childRef, "origin" ) );
			}
			if( parentUuid != null )
				sanitizeChildComponent( child, parentUuid );
			if( child.getOrigin() == null )
				child.setOrigin( captureAbsolute( store, childRef, "origin" ) );
			AnimaEntityComponent.Keyframe childFrame = transformChild( origin, frame, child.getOrigin() );
			applyAbsolute( commandBuffer, childRef, childFrame );
			child.setLastFrame( childFrame );
			commandBuffer.putComponent( childRef, AnimaEntityComponent.getComponentType(), child );
		}
	}

	/**
	 * Teleports position and rotation, creating a transform if needed. It creates or updates the
	 * scale component, and turns the head to the body rotation when the entity has a HeadRotation.
	 */
	public static void applyAbsolute( @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref, @Nonnull AnimaEntityComponent.Keyframe keyframe )
	{
		TransformComponent transform = commandBuffer.ensureAndGetComponent( ref, TransformComponent.getComponentType() );
		transform.teleportPosition( keyframe.position );
		transform.teleportRotation( new Rotation3f( keyframe.rotation ) );
		commandBuffer.putComponent( ref, TransformComponent.getComponentType(), transform );

		EntityScaleComponent scale = commandBuffer.getComponent( ref, EntityScaleComponent.getComponentType() );
		if( scale == null )
			scale = new EntityScaleComponent( keyframe.scale );
		else
			scale.setScale( keyframe.scale );
		commandBuffer.putComponent( ref, EntityScaleComponent.getComponentType(), scale );

		HeadRotation headRotation = commandBuffer.getComponent( ref, HeadRotation.getComponentType() );
		if( headRotation != null )
		{
			headRotation.teleportRotation( new Rotation3f( keyframe.rotation ) );
			commandBuffer.putComponent( ref, HeadRotation.getComponentType(), headRotation );
		}
	}

	/**
	 * Resolves next, then looks up the keyframe by name and returns null when it is missing.
	 * Example: origin (10,64,10) with scale 2 and offset (0,2,0) with scale 1.5 give (10,66,10)
	 * with scale 3. The origin itself, or any keyframe when no origin exists, is returned as a
	 * plain copy.
	 */
	@Nullable
	public static AnimaEntityComponent.Keyframe absoluteKeyframe( @Nonnull AnimaEntityComponent component, @Nonnull String name )
	{
		name = resolveTargetName( component, name );
		AnimaEntityComponent.Keyframe origin = component.getOrigin();
		AnimaEntityComponent.Keyframe raw = component.findKeyframe( name );
		if( raw == null )
			return null;
		if( "origin".equalsIgnoreCase( name ) || origin == null || raw == origin )
			return raw.copy();
		return toAbsolute( origin, raw );
	}

	/**
	 * Matches handles after trimming, ignoring case, and only among root entities. A missing
	 * handle counts as the empty string, so a blank search returns every root without a handle.
	 */
	@Nonnull
	public static List<Ref<EntityStore>> findByHandle( @Nonnull Store<EntityStore> store, @Nonnull String handle )
	{
		String normalized = handle.trim();
		List<Ref<EntityStore>> refs = new ArrayList<Ref<EntityStore>>();
		forEachAnima( store, ( chunk, index, ref, component ) -> {
			if( component.getParentUuid() != null )
				return true;
			if( normalized.equalsIgnoreCase( nullToEmpty( component.getHandle() ) ) )
				refs.add( ref );
			return true;
		} );
		return refs;
	}

	/**
	 * Tries the EntityStore UUID index first, then scans every chunk holding UUIDComponent and
	 * stops at the first match. A ref found by the scan is not checked for validity here, so
	 * callers test isValid.
	 */
	@Nullable
	public static Ref<EntityStore> findByUuid( @Nonnull Store<EntityStore> store, @Nonnull UUID uuid )
	{
		EntityStore entityStore = store.getExternalData();
		if( entityStore != null )
		{
			Ref<EntityStore> ref = entityStore.getRefFromUUID( uuid );
			if( ref != null && ref.isValid() )
				return ref;
		}
		AtomicReference<Ref<EntityStore>> found = new AtomicReference<Ref<EntityStore>>();
		store.forEachChunk( UUIDComponent.getComponentType(), ( chunk, commandBuffer ) -> {
			for( int i = 0; i < chunk.size(); i++ )
			{
				UUIDComponent uuidComponent = chunk.getComponent( i, UUIDComponent.getComponentType() );
				if( uuidComponent != null && uuid.equals( uuidComponent.getUuid() ) )
				{
					found.set( chunk.getReferenceTo( i ) );
					return false;
				}
			}
			return true;
		} );
		return found.get();
	}

	@Nullable
	public static UUID uuidOf( @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref )
	{
		UUIDComponent uuid = store.getComponent( ref, UUIDComponent.getComponentType() );
		return uuid == null ? null : uuid.getUuid();
	}

	/**
	 * Follows parent links up to the top of the group, returning the given ref when it has no
	 * parent.
	 */
	@Nullable
	public static Ref<EntityStore> parentOrSelf( @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref )
	{
		return rootParentOrSelf( store, ref, 0 );
	}

	/**
	 * Takes the parent from the component's parent UUID or, failing that, from any entity that
	 * lists this one as a child. It stops at a missing or invalid parent. The depth cap returns
	 * the current ref after 17 hops, so a cycle of links ends instead of recursing forever.
	 * Example: A is under B and B is under C, so both A and B resolve to C.
	 */
	@Nullable
	private static Ref<EntityStore> rootParentOrSelf( @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, int depth )
	{
		if( depth > 16 )
			return ref;
		AnimaEntityComponent component = store.getComponent( ref, AnimaEntityComponent.getComponentType() );
		UUID refUuid = uuidOf( store, ref );
		UUID parentUuid = component == null ? null : component.getParentUuid();
		if( parentUuid == null && refUuid != null )
			parentUuid = findParentUuidForChild( store, refUuid );
		if( parentUuid == null )
			return ref;
		Ref<EntityStore> parent = findByUuid( store, parentUuid );
		if( parent == null || !parent.isValid() )
			return ref;
		return rootParentOrSelf( store, parent, depth + 1 );
	}

	/**
	 * Scans all anima entities and stops at the first one whose child list holds the UUID. If that
	 * parent has no UUIDComponent, the result is null even though a listing exists.
	 */
	@Nullable
	public static UUID findParentUuidForChild( @Nonnull Store<EntityStore> store, @Nonnull UUID childUuid )
	{
		AtomicReference<UUID> found = new AtomicReference<UUID>();
		forEachAnima( store, ( chunk, index, ref, component ) -> {
			for( UUID existingChild : component.getChildUuids() )
				if( childUuid.equals( existingChild ) )
				{
					found.set( uuidOf( store, ref ) );
					return false;
				}
			return true;
		} );
		return found.get();
	}

	/**
	 * Finds the closest root that is neither the excluded entity nor listed as anyone's child. The
	 * search keeps only candidates strictly inside the radius and compares squared distances. Each
	 * candidate triggers another full scan through findParentUuidForChild, so the work grows with
	 * the square of the number of anima entities.
	 */
	@Nullable
	public static Ref<EntityStore> nearestUngroupedAnima( @Nonnull Store<EntityStore> store, @Nonnull Vector3d origin, @Nullable UUID exclude, double radius )
	{
		AtomicReference<Ref<EntityStore>> found = new AtomicReference<Ref<EntityStore>>();
		// A one-slot array because the lambda cannot reassign a local.
		double[] best = new double[] { radius * radius };
		forEachAnima( store, ( chunk, index, ref, component ) -> {
			UUID uuid = uuidOf( store, ref );
			if( exclude != null && exclude.equals( uuid ) )
				return true;
			if( component.getParentUuid() != null )
				return true;
			if( uuid != null && findParentUuidForChild( store, uuid ) != null )
				return true;
			TransformComponent transform = store.getComponent( ref, TransformComponent.getComponentType() );
			if( transform == null || transform.getPosition() == null )
				return true;
			double dist = transform.getPosition().distanceSquared( origin );
			if( dist < best[ 0 ] )
			{
				best[ 0 ] = dist;
				found.set( ref );
			}
			return true;
		} );
		return found.get();
	}

	/**
	 * Measures distance to grouped children but returns the child's parent, so standing near any
	 * member of a group selects that group. Entities without a UUID, and groups whose parent is
	 * the excluded entity, are skipped.
	 */
	@Nullable
	public static Ref<EntityStore> nearestParentOfGroupedChild( @Nonnull Store<EntityStore> store, @Nonnull Vector3d origin, @Nullable UUID exclude, double radius )
	{
		AtomicReference<Ref<EntityStore>> found = new AtomicReference<Ref<EntityStore>>();
		double[] best = new double[] { radius * radius };
		forEachAnima( store, ( chunk, index, ref, component ) -> {
			UUID uuid = uuidOf( store, ref );
			if( uuid == null || exclude != null && exclude.equals( uuid ) )
				return true;
			UUID parentUuid = component.getParentUuid();
			if( parentUuid == null )
				parentUuid = findParentUuidForChild( store, uuid );
			if( parentUuid == null || exclude != null && exclude.equals( parentUuid ) )
				return true;
			Ref<EntityStore> parentRef = findByUuid( store, parentUuid );
			if( parentRef == null || !parentRef.isValid() )
				return true;
			TransformComponent transform = store.getComponent( ref, TransformComponent.getComponentType() );
			if( transform == null || transform.getPosition() == null )
				return true;
			double dist = transform.getPosition().distanceSquared( origin );
			if( dist < best[ 0 ] )
			{
				best[ 0 ] = dist;
				found.set( parentRef );
			}
			return true;
		} );
		return found.get();
	}

	/**
	 * Toggles grouping. A child that is already grouped is detached: it is taken out of its
	 * parent's list and its origin is reset to where it stands. Otherwise it joins the nearest
	 * root within the radius, or the group of the nearest grouped child. Returns false when the
	 * child has no UUID or no target is found.
	 */
	public static boolean groupWithNearest( @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> childRef, @Nonnull Vector3d searchOrigin )
	{
		UUID childUuid = uuidOf( store, childRef );
		if( childUuid == null )
			return false;

		// The parent's child list is checked before the child's own field, so a stale parent UUID
		// on the child cannot override the listing.
		UUID currentParentUuid = parentUuidOf( store, childRef, childUuid );
		if( currentParentUuid != null )
		{
			Ref<EntityStore> parentRef = findByUuid( store, currentParentUuid );
			if( parentRef != null && parentRef.isValid() )
			{
				AnimaEntityComponent parent = store.getComponent( parentRef, AnimaEntityComponent.getComponentType() );
				if( parent != null )
				{
					parent.removeChild( childUuid );
					store.putComponent( parentRef, AnimaEntityComponent.getComponentType(), parent );
				}
			}
			AnimaEntityComponent child = ensure( store, childRef );
			child.setParentUuid( null );
			AnimaEntityComponent.Keyframe current = captureAbsolute( store, childRef, "origin" );
			child.setOrigin( current );
			child.setLastFrame( current );
			store.putComponent( childRef, AnimaEntityComponent.getComponentType(), child );
			return true;
		}

		// Excluding the child's UUID keeps it from picking itself as parent.
		Ref<EntityStore> parentRef = nearestUngroupedAnima( store, searchOrigin, childUuid, NEAREST_RADIUS );
		if( parentRef == null || !parentRef.isValid() )
			parentRef = nearestParentOfGroupedChild( store, searchOrigin, childUuid, NEAREST_RADIUS );
		if( parentRef == null || !parentRef.isValid() )
			return false;

		UUID parentUuid = uuidOf( store, parentRef );
		if( parentUuid == null )
			return false;
		AnimaEntityComponent parent = ensure( store, parentRef );
		AnimaEntityComponent child = ensure( store, childRef );
		// The joining entity's own children are moved under the new parent, so the group stays one
		// level deep.
		reparentChildren( store, parent, parentUuid, child );
		AnimaEntityComponent.Keyframe parentOrigin = parent.getOrigin();
		if( parentOrigin == null )
		{
			parentOrigin = captureAbsolute( store, parentRef, "origin" );
			parent.setOrigin( parentOrigin );
		}
		// The parent's present pose is used, so a child can join while the parent is away from its
		// origin.
		AnimaEntityComponent.Keyframe parentCurrent = captureAbsolute( store, parentRef, "last" );
		AnimaEntityComponent.Keyframe childCurrent = captureAbsolute( store, childRef, "origin" );
		parent.setLastFrame( parentCurrent );
		// Stores the child's origin in the parent's origin space. Example: parent origin (0,0,0)
		// at scale 1, parent now at (5,0,0) at scale 2, child at (7,0,0) at scale 2 give child
		// origin (1,0,0) at scale 1; transformChild maps that back to (7,0,0).
		child.setOrigin( inverseTransformChild( parentOrigin, parentCurrent, childCurrent ) );
		child.setLastFrame( childCurrent );
		// The new parent is forced to be a root, so parent links never chain.
		parent.setParentUuid( null );
		parent.addChild( childUuid );
		// The child loses its handle, keyframes, queue and active animation; only the parent plays
		// animations.
		sanitizeChildComponent( child, parentUuid );
		store.putComponent( parentRef, AnimaEntityComponent.getComponentType(), parent );
		store.putComponent( childRef, AnimaEntityComponent.getComponentType(), child );
		return true;
	}

	/**
	 * Same steps as the store form. Components are read from the command buffer before the store
	 * and all writes are queued. The parent lookup, UUID reads and nearest searches still read the
	 * store only.
	 */
	public static boolean groupWithNearest( @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> childRef, @Nonnull Vector3d searchOrigin )
	{
		UUID childUuid = uuidOf( store, childRef );
		if( childUuid == null )
			return false;

		UUID currentParentUuid = parentUuidOf( store, childRef, childUuid );
		if( currentParentUuid != null )
		{
			Ref<EntityStore> parentRef = findByUuid( store, currentParentUuid );
			if( parentRef != null && parentRef.isValid() )
			{
				AnimaEntityComponent parent = commandBuffer.getComponent( parentRef, AnimaEntityComponent.getComponentType() );
				if( parent == null )
					parent = store.getComponent( parentRef, AnimaEntityComponent.getComponentType() );
				if( parent != null )
				{
					parent.removeChild( childUuid );
					commandBuffer.putComponent( parentRef, AnimaEntityComponent.getComponentType(), parent );
				}
			}
			AnimaEntityComponent child = ensure( store, commandBuffer, childRef );
			child.setParentUuid( null );
			AnimaEntityComponent.Keyframe current = captureAbsolute( store, commandBuffer, childRef, "origin" );
			child.setOrigin( current );
			child.setLastFrame( current );
			commandBuffer.putComponent( childRef, AnimaEntityComponent.getComponentType(), child );
			return true;
		}

		Ref<EntityStore> parentRef = nearestUngroupedAnima( store, searchOrigin, childUuid, NEAREST_RADIUS );
		if( parentRef == null || !parentRef.isValid() )
			parentRef = nearestParentOfGroupedChild( store, searchOrigin, childUuid, NEAREST_RADIUS );
		if( parentRef == null || !parentRef.isValid() )
			return false;

		UUID parentUuid = uuidOf( store, parentRef );
		if( parentUuid == null )
			return false;
		AnimaEntityComponent parent = ensure( store, commandBuffer, parentRef );
		AnimaEntityComponent child = ensure( store, commandBuffer, childRef );
		reparentChildren( store, commandBuffer, parent, parentUuid, child );
		AnimaEntityComponent.Keyframe parentOrigin = parent.getOrigin();
		if( parentOrigin == null )
		{
			parentOrigin = captureAbsolute( store, commandBuffer, parentRef, "origin" );
			parent.setOrigin( parentOrigin );
		}
		AnimaEntityComponent.Keyframe parentCurrent = captureAbsolute( store, commandBuffer, parentRef, "last" );
		AnimaEntityComponent.Keyframe childCurrent = captureAbsolute( store, commandBuffer, childRef, "origin" );
		parent.setLastFrame( parentCurrent );
		child.setOrigin( inverseTransformChild( parentOrigin, parentCurrent, childCurrent ) );
		child.setLastFrame( childCurrent );
		parent.setParentUuid( null );
		parent.addChild( childUuid );
		sanitizeChildComponent( child, parentUuid );
		commandBuffer.putComponent( parentRef, AnimaEntityComponent.getComponentType(), parent );
		commandBuffer.putComponent( childRef, AnimaEntityComponent.getComponentType(), child );
		return true;
	}

	/**
	 * Spawns one block entity per solid cell of the selection and groups them. The entity nearest
	 * the player becomes the root and the rest become its children. Only after all that are the
	 * source blocks emptied. The result reports spawned, attached and cleared counts plus the
	 * root's UUID, or all zeros and null when nothing was spawned.
	 */
	@Nonnull
	public static FromBlocksResult convertSelectionBlocksToAnimaEntities( @Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull World world, @Nonnull BlockSelection selection, @Nonnull Vector3d playerPosition )
	{
		List<SpawnedBlockEntity> spawned = new ArrayList<SpawnedBlockEntity>();
		Set<Long> spawnedPositions = new HashSet<Long>();
		scanSelectionBounds( world, accessor, selection, spawned, spawnedPositions );
		if( spawned.isEmpty() )
			return new FromBlocksResult( 0, 0, 0, null );

		SpawnedBlockEntity parent = nearestTo( spawned, playerPosition );
		// Guard only; a non-empty list with finite distances always yields an entity.
		if( parent == null )
			return new FromBlocksResult( 0, spawned.size(), 0, null );

		// Each spawned holder already carries a component, so the fallback applies only if none
		// can be read back.
		AnimaEntityComponent parentComponent = accessor.getComponent( parent.ref, AnimaEntityComponent.getComponentType() );
		if( parentComponent == null )
		{
			parentComponent = new AnimaEntityComponent();
			parentComponent.setOrigin( parent.origin );
			parentComponent.setLastFrame( parent.origin );
		}
		parentComponent.setParentUuid( null );
		parentComponent.setLastFrame( parent.origin );

		int children = 0;
		for( SpawnedBlockEntity child : spawned )
		{
			if( child == parent )
				continue;
			AnimaEntityComponent childComponent = accessor.getComponent( child.ref, AnimaEntityComponent.getComponentType() );
			if( childComponent == null )
				childComponent = new AnimaEntityComponent();
			// Passing the parent origin as both origin and frame gives unit scale ratio and no
			// rotation, so the child's origin equals its own spawn pose. Example: parent at
			// (0.5,64.5,0.5) and child at (1.5,64.5,0.5) leave the child origin at (1.5,64.5,0.5).
			childComponent.setOrigin( inverseTransformChild( parent.origin, parent.origin, child.origin ) );
			childComponent.setLastFrame( child.origin );
			sanitizeChildComponent( childComponent, parent.uuid );
			accessor.putComponent( child.ref, AnimaEntityComponent.getComponentType(), childComponent );
			parentComponent.addChild( child.uuid );
			children++;
		}

		accessor.putComponent( parent.ref, AnimaEntityComponent.getComponentType(), parentComponent );
		// Cleared can be lower than spawned when a section is unloaded or setBlock reports
		// failure.
		int cleared = clearSourceBlocks( world, spawned );
		return new FromBlocksResult( spawned.size(), children, cleared, parent.uuid );
	}

	/**
	 * Visits every cell in the inclusive bounds, x outermost and z innermost, so a 3 by 2 by 1 box
	 * checks 6 cells. Cells in missing sections and cells with a non-zero filler value are
	 * skipped, as is everything when either bound is null.
	 */
	private static void scanSelectionBounds( @Nonnull World world, @Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull BlockSelection selection, @Nonnull List<SpawnedBlockEntity> spawned, @Nonnull Set<Long> spawnedPositions )
	{
		Vector3i min = selection.getSelectionMin();
		Vector3i max = selection.getSelectionMax();
		if( min == null || max == null )
			return;

		ChunkStore chunkStore = world.getChunkStore();
		Store<ChunkStore> chunkStoreStore = chunkStore.getStore();
		for( int x = min.x; x <= max.x; x++ )
			for( int y = min.y; y <= max.y; y++ )
				for( int z = min.z; z <= max.z; z++ )
				{
					Ref<ChunkStore> sectionRef = chunkStore.getChunkSectionReferenceAtBlock( x, y, z );
					if( sectionRef == null || !sectionRef.isValid() )
						continue;
					BlockSection section = chunkStoreStore.getComponent( sectionRef, BlockSection.getComponentType() );
					if( section == null || section.getFiller( x, y, z ) != 0 )
						continue;
					spawnBlockEntity( accessor, spawned, spawnedPositions, x, y, z, section.get( x, y, z ), section.getRotationIndex( x, y, z ) );
				}
	}

	/**
	 * Skips block id 0, unknown types, the type with id Empty, and positions already spawned. It
	 * then builds a holder with the block, a fresh random UUID, a transform at the cell centre and
	 * the block's rotation, the prefab marker, velocity and, when the block has a bounding box,
	 * collision components. An anima component with the spawn pose as origin is added before the
	 * entity is spawned.
	 */
	private static void spawnBlockEntity( @Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull List<SpawnedBlockEntity> spawned, @Nonnull Set<Long> spawnedPositions, int x, int y, int z, int blockId, int rotationIndex )
	{
		if( blockId == 0 )
			return;
		BlockType blockType = BlockType.getAssetMap().getAsset( blockId );
		if( blockType == null || blockType.isUnknown() || "Empty".equals( blockType.getId() ) )
			return;
		// The packed coordinate set rejects a cell already spawned in this conversion.
		if( !spawnedPositions.add( BlockUtil.pack( x, y, z ) ) )
			return;

		UUID uuid = UUID.randomUUID();
		// Example: block (3,64,-2) gives the centre (3.5,64.5,-1.5).
		Vector3d position = new Vector3d( x + 0.5, y + 0.5, z + 0.5 );
		Rotation3f rotation = rotationOf( rotationIndex );
		Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
		BlockEntity blockEntity = new BlockEntity( blockType.getId() );
		holder.addComponent( BlockEntity.getComponentType(), blockEntity );
		holder.addComponent( UUIDComponent.getComponentType(), new UUIDComponent( uuid ) );
		holder.addComponent( TransformComponent.getComponentType(), new TransformComponent( position, rotation ) );
		holder.addComponent( PrefabCopyableComponent.getComponentType(), PrefabCopyableComponent.get() );
		holder.ensureComponent( Velocity.getComponentType() );
		BoundingBox boundingBox = blockEntity.createBoundingBoxComponent();
		if( boundingBox != null )
		{
			// The bounding box is turned to the block's rotation before physics is set up from it.
			boundingBox.applyRotation( rotation.pitch(), rotation.yaw(), rotation.roll() );
			blockEntity.initPhysics( boundingBox );
			holder.addComponent( BoundingBox.getComponentType(), boundingBox );
			holder.addComponent( ModelRotateBoundingBoxComponent.getComponentType(), new ModelRotateBoundingBoxComponent( true ) );
			HitboxCollisionConfig collisionConfig = HitboxCollisionConfig.getAssetMap().getAsset( FROM_BLOCKS_COLLISION_CONFIG_ID );
			if( collisionConfig != null )
				holder.addComponent( HitboxCollision.getComponentType(), new HitboxCollision( collisionConfig ) );
		}
		AnimaEntityComponent component = new AnimaEntityComponent();
		AnimaEntityComponent.Keyframe origin = new AnimaEntityComponent.Keyframe( "origin", position, rotation, 1.0f );
		component.setOrigin( origin );
		component.setLastFrame( origin );
		holder.addComponent( AnimaEntityComponent.getComponentType(), component );
		Ref<EntityStore> entityRef = accessor.addEntity( holder, AddReason.SPAWN );
		// The block coordinates are kept so clearSourceBlocks can empty exactly these cells later.
		spawned.add( new SpawnedBlockEntity( entityRef, uuid, origin, x, y, z ) );
	}

	/**
	 * Writes block id 0 with the empty type into each recorded cell and counts only the writes
	 * setBlock reports as done; cells in missing sections are skipped.
	 */
	private static int clearSourceBlocks( @Nonnull World world, @Nonnull List<SpawnedBlockEntity> spawned )
	{
		ChunkStore chunkStore = world.getChunkStore();
		int cleared = 0;
		for( SpawnedBlockEntity spawnedBlock : spawned )
		{
			Ref<ChunkStore> sectionRef = chunkStore.getChunkSectionReferenceAtBlock( spawnedBlock.x, spawnedBlock.y, spawnedBlock.z );
			if( sectionRef == null || !sectionRef.isValid() )
				continue;
			if( BlockOperations.setBlock( chunkStore, sectionRef, spawnedBlock.x, spawnedBlock.y, spawnedBlock.z, 0, BlockType.EMPTY, 0, 0, 0 ) )
				cleared++;
		}
		return cleared;
	}

	/**
	 * Applies the placement rotation for the index when one exists, else leaves the default
	 * rotation, then adds the half-turn yaw.
	 */
	@Nonnull
	private static Rotation3f rotationOf( int rotationIndex )
	{
		RotationTuple tuple = RotationTuple.get( rotationIndex );
		Rotation3f rotation = new Rotation3f();
		if( tuple != null )
			tuple.applyRotationTo( rotation );
		rotation.addYaw( FROM_BLOCKS_YAW_OFFSET );
		return rotation;
	}

	/**
	 * Uses squared distance with a strict comparison, so on a tie the earlier entity in scan
	 * order, lowest x then y then z, stays chosen.
	 */
	@Nullable
	private static SpawnedBlockEntity nearestTo( @Nonnull List<SpawnedBlockEntity> spawned, @Nonnull Vector3d position )
	{
		SpawnedBlockEntity nearest = null;
		double nearestDistance = Double.POSITIVE_INFINITY;
		for( SpawnedBlockEntity entity : spawned )
		{
			double distance = entity.origin.position.distanceSquared( position );
			if( distance < nearestDistance )
			{
				nearest = entity;
				nearestDistance = distance;
			}
		}
		return nearest;
	}

	/**
	 * Queues removal of the anima component from every matching entity, or from every entity when
	 * the predicate is null. The count is the number of removals queued, not confirmed.
	 */
	public static int clearAnimaComponents( @Nonnull Store<EntityStore> store, @Nullable Predicate<Ref<EntityStore>> predicate )
	{
		int[] count = new int[] { 0 };
		store.forEachChunk( AnimaEntityComponent.getComponentType(), ( chunk, commandBuffer ) -> {
			for( int i = 0; i < chunk.size(); i++ )
			{
				if( chunk.getComponent( i, AnimaEntityComponent.getComponentType() ) == null )
					continue;
				Ref<EntityStore> ref = chunk.getReferenceTo( i );
				if( predicate == null || predicate.test( ref ) )
				{
					commandBuffer.tryRemoveComponent( ref, AnimaEntityComponent.getComponentType() );
					count[ 0 ]++;
				}
			}
			return true;
		} );
		return count[ 0 ];
	}

	/**
	 * Hands the consumer the command buffer of the first chunk visited, then stops the walk; a
	 * store with no chunks never calls the consumer.
	 */
	public static void withCommandBuffer( @Nonnull Store<EntityStore> store, @Nonnull Consumer<CommandBuffer<EntityStore>> consumer )
	{
		store.forEachChunk( ( chunk, commandBuffer ) -> {
			consumer.accept( commandBuffer );
			return false;
		} );
	}

	/**
	 * Prefers a parent that lists this UUID, then the component's own parent field.
	 */
	@Nullable
	private static UUID parentUuidOf( @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull UUID uuid )
	{
		UUID parentFromParentList = findParentUuidForChild( store, uuid );
		if( parentFromParentList != null )
			return parentFromParentList;
		AnimaEntityComponent component = store.getComponent( ref, AnimaEntityComponent.getComponentType() );
		if( component != null && component.getParentUuid() != null )
			return component.getParentUuid();
		return null;
	}

	/**
	 * Keeps origin and last frame but clears handle, keyframes, child list, active animation and
	 * queue, and sets the parent link.
	 */
	private static void sanitizeChildComponent( @Nonnull AnimaEntityComponent child, @Nonnull UUID parentUuid )
	{
		child.setParentUuid( parentUuid );
		child.setHandle( null );
		child.setKeyframes( new AnimaEntityComponent.Keyframe[ 0 ] );
		child.setChildUuids( new UUID[ 0 ] );
		child.setActive( null );
		child.setQueue( new AnimaEntityComponent.QueuedAnimation[ 0 ] );
	}

	/**
	 * Every listed grandchild UUID joins the parent's list even when its entity cannot be found,
	 * and found grandchildren are forced into the child state under the parent. Their origins are
	 * left as they are. The child's own list is emptied at the end.
	 */
	private static void reparentChildren( @Nonnull Store<EntityStore> store, @Nonnull AnimaEntityComponent parent, @Nonnull UUID parentUuid, @Nonnull AnimaEntityComponent child )
	{
		for( UUID grandchildUuid : child.getChildUuids() )
		{
			if( grandchildUuid == null )
				continue;
			parent.addChild( grandchildUuid );
			Ref<EntityStore> grandchildRef = findByUuid( store, grandchildUuid );
			if( grandchildRef == null || !grandchildRef.isValid() )
				continue;
			AnimaEntityComponent grandchild = store.getComponent( grandchildRef, AnimaEntityComponent.getComponentType() );
			if( grandchild == null )
			{
				grandchild = new AnimaEntityComponent();
				grandchild.setOrigin( captureAbsolute( store, grandchildRef, "origin" ) );
			}
			sanitizeChildComponent( grandchild, parentUuid );
			store.putComponent( grandchildRef, AnimaEntityComponent.getComponentType(), grandchild );
		}
		child.setChildUuids( new UUID[ 0 ] );
	}

	/**
	 * Same as the store form, reading grandchild components from the command buffer first and
	 * queuing the writes.
	 */
	private static void reparentChildren( @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull AnimaEntityComponent parent, @Nonnull UUID parentUuid, @Nonnull AnimaEntityComponent child )
	{
		for( UUID grandchildUuid : child.getChildUuids() )
		{
			if( grandchildUuid == null )
				continue;
			parent.addChild( grandchildUuid );
			Ref<EntityStore> grandchildRef = findByUuid( store, grandchildUuid );
			if( grandchildRef == null || !grandchildRef.isValid() )
				continue;
			AnimaEntityComponent grandchild = commandBuffer.getComponent( grandchildRef, AnimaEntityComponent.getComponentType() );
			if( grandchild == null )
				grandchild = store.getComponent( grandchildRef, AnimaEntityComponent.getComponentType() );
			if( grandchild == null )
			{
				grandchild = new AnimaEntityComponent();
				grandchild.setOrigin( captureAbsolute( store, grandchildRef, "origin" ) );
			}
			sanitizeChildComponent( grandchild, parentUuid );
			commandBuffer.putComponent( grandchildRef, AnimaEntityComponent.getComponentType(), grandchild );
		}
		child.setChildUuids( new UUID[ 0 ] );
	}

	/**
	 * Hands a child's children up to its parent. If the parent cannot be found, nothing moves
	 * here; tickAnimation's sanitize step then empties the child's list anyway.
	 */
	private static void reparentChildrenFromChildToParent( @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull AnimaEntityComponent child )
	{
		UUID parentUuid = child.getParentUuid();
		if( parentUuid == null )
			return;
		Ref<EntityStore> parentRef = findByUuid( store, parentUuid );
		if( parentRef == null || !parentRef.isValid() )
			return;
		AnimaEntityComponent parent = commandBuffer.getComponent( parentRef, AnimaEntityComponent.getComponentType() );
		if( parent == null )
			parent = store.getComponent( parentRef, AnimaEntityComponent.getComponentType() );
		if( parent == null )
			return;
		reparentChildren( store, commandBuffer, parent, parentUuid, child );
		commandBuffer.putComponent( parentRef, AnimaEntityComponent.getComponentType(), parent );
	}

	/**
	 * Spots an idle root that was moved by something other than this service by comparing its pose
	 * with the recorded last frame. The first call only records the pose. A real move records it
	 * and then handles each child. A child that also moved keeps its new place, with its origin
	 * recomputed. A child that stayed is carried along with the parent. Returns true whenever the
	 * component needs saving.
	 */
	private static boolean syncParentEntityToolEdit( @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> parentRef, @Nonnull AnimaEntityComponent parent )
	{
		AnimaEntityComponent.Keyframe current = captureAbsolute( store, commandBuffer, parentRef, "last" );
		AnimaEntityComponent.Keyframe last = parent.getLastFrame();
		if( last == null )
		{
			parent.setLastFrame( current );
			return true;
		}
		if( sameFrame( last, current ) )
			return false;

		parent.setLastFrame( current );
		AnimaEntityComponent.Keyframe origin = parent.getOrigin();
		if( origin == null || !parent.hasChildren() )
			return true;

		UUID parentUuid = uuidOf( store, parentRef );
		for( UUID childUuid : parent.getChildUuids() )
		{
			if( childUuid == null )
				continue;
			Ref<EntityStore> childRef = findByUuid( store, childUuid );
			if( childRef == null || !childRef.isValid() )
				continue;
			AnimaEntityComponent child = commandBuffer.getComponent( childRef, AnimaEntityComponent.getComponentType() );
			if( child == null )
				child = store.getComponent( childRef, AnimaEntityComponent.getComponentType() );
			if( child == null )
			{
				child = new AnimaEntityComponent();
				AnimaEntityComponent.Keyframe childCurrent = captureAbsolute( store, commandBuffer, childRef, "origin" );
				// A child found without a component is mapped against the parent's previous pose,
				// the one it was placed around.
				child.setOrigin( inverseTransformChild( origin, last, childCurrent ) );
				child.setLastFrame( childCurrent );
			}
			if( parentUuid != null )
				sanitizeChildComponent( child, parentUuid );
			if( child.getOrigin() == null )
				child.setOrigin( captureAbsolute( store, commandBuffer, childRef, "origin" ) );
			AnimaEntityComponent.Keyframe childCurrent = captureAbsolute( store, commandBuffer, childRef, "last" );
			AnimaEntityComponent.Keyframe childLast = child.getLastFrame();
			// A child with no recorded last frame counts as not moved and follows the parent.
			boolean childMoved = childLast != null && !sameFrame( childLast, childCurrent );
			if( childMoved )
			{
				child.setOrigin( inverseTransformChild( origin, current, childCurrent ) );
				child.setLastFrame( childCurrent );
				commandBuffer.putComponent( childRef, AnimaEntityComponent.getComponentType(), child );
			}
			else
			{
				AnimaEntityComponent.Keyframe childFrame = transformChild( origin, current, child.getOrigin() );
				applyAbsolute( commandBuffer, childRef, childFrame );
				child.setLastFrame( childFrame );
				commandBuffer.putComponent( childRef, AnimaEntityComponent.getComponentType(), child );
			}
		}
		return true;
	}

	/**
	 * Children take their place from the parent's recorded frame. A root jumps to whichever of its
	 * origin or keyframes lies closest by position and moves its children with it. Returns false
	 * when there is nothing to snap to.
	 */
	private static boolean snapToNearestKeyframeOnLoad( @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref, @Nonnull AnimaEntityComponent component )
	{
		if( component.getParentUuid() != null )
			return snapChildToParentFrameOnLoad( store, commandBuffer, ref, component );

		AnimaEntityComponent.Keyframe nearest = nearestKeyframe( component, captureAbsolute( store, commandBuffer, ref, "current" ) );
		if( nearest == null )
			return false;
		applyParentFrame( commandBuffer, store, ref, component, nearest );
		component.setLastFrame( nearest );
		component.setActive( null );
		return true;
	}

	/**
	 * Places the child from the parent's last recorded frame, or from the parent's current pose
	 * when none is recorded. It fails when either origin or the parent is missing.
	 */
	private static boolean snapChildToParentFrameOnLoad( @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> childRef, @Nonnull AnimaEntityComponent child )
	{
		UUID parentUuid = child.getParentUuid();
		if( parentUuid == null || child.getOrigin() == null )
			return false;
		Ref<EntityStore> parentRef = findByUuid( store, parentUuid );
		if( parentRef == null || !parentRef.isValid() )
			return false;
		AnimaEntityComponent parent = commandBuffer.getComponent( parentRef, AnimaEntityComponent.getComponentType() );
		if( parent == null )
			parent = store.getComponent( parentRef, AnimaEntityComponent.getComponentType() );
		if( parent == null || parent.getOrigin() == null )
			return false;
		AnimaEntityComponent.Keyframe parentFrame = parent.getLastFrame();
		if( parentFrame == null )
			parentFrame = captureAbsolute( store, commandBuffer, parentRef, "last" );
		AnimaEntityComponent.Keyframe childFrame = transformChild( parent.getOrigin(), parentFrame, child.getOrigin() );
		applyAbsolute( commandBuffer, childRef, childFrame );
		child.setLastFrame( childFrame );
		child.setActive( null );
		return true;
	}

	/**
	 * Compares position only; rotation and scale play no part. The origin wins ties because later
	 * keyframes must be strictly closer. The result is a copy.
	 */
	@Nullable
	private static AnimaEntityComponent.Keyframe nearestKeyframe( @Nonnull AnimaEntityComponent component, @Nonnull AnimaEntityComponent.Keyframe current )
	{
		AnimaEntityComponent.Keyframe nearest = component.getOrigin();
		double nearestDistance = nearest == null ? Double.POSITIVE_INFINITY : nearest.position.distanceSquared( current.position );
		for( AnimaEntityComponent.Keyframe keyframe : component.getKeyframes() )
		{
			if( keyframe == null || keyframe.name == null )
				continue;
			AnimaEntityComponent.Keyframe absolute = absoluteKeyframe( component, keyframe.name );
			if( absolute == null )
				continue;
			double distance = absolute.position.distanceSquared( current.position );
			if( distance < nearestDistance )
			{
				nearest = absolute;
				nearestDistance = distance;
			}
		}
		return nearest == null ? null : nearest.copy();
	}

	/**
	 * Decides whether a child moved on its own. If the child sits where its origin and the
	 * parent's pose say it should, only the last frame is refreshed. If the parent moved but the
	 * child is still where it was, the child is lagging behind the parent's move and keeps its
	 * origin. In every other case the child was displaced directly, so its origin is rebuilt from
	 * where it stands.
	 */
	private static boolean syncChildEntityToolEdit( @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> childRef, @Nonnull AnimaEntityComponent child )
	{
		UUID parentUuid = child.getParentUuid();
		if( parentUuid == null )
			return false;
		Ref<EntityStore> parentRef = findByUuid( store, parentUuid );
		if( parentRef == null || !parentRef.isValid() )
			return false;
		AnimaEntityComponent parent = commandBuffer.getComponent( parentRef, AnimaEntityComponent.getComponentType() );
		if( parent == null )
			parent = store.getComponent( parentRef, AnimaEntityComponent.getComponentType() );
		if( parent == null || parent.getOrigin() == null )
			return false;

		AnimaEntityComponent.Keyframe parentCurrent = captureAbsolute( store, commandBuffer, parentRef, "last" );
		AnimaEntityComponent.Keyframe parentLast = parent.getLastFrame();
		if( parentLast == null )
			parentLast = parentCurrent;
		AnimaEntityComponent.Keyframe childCurrent = captureAbsolute( store, commandBuffer, childRef, "last" );
		AnimaEntityComponent.Keyframe childLast = child.getLastFrame();
		if( childLast == null )
		{
			child.setLastFrame( childCurrent );
			return true;
		}
		if( child.getOrigin() == null )
		{
			child.setOrigin( inverseTransformChild( parent.getOrigin(), parentCurrent, childCurrent ) );
			child.setLastFrame( childCurrent );
			return true;
		}

		AnimaEntityComponent.Keyframe expectedCurrent = transformChild( parent.getOrigin(), parentCurrent, child.getOrigin() );
		if( sameFrame( childCurrent, expectedCurrent ) )
		{
			if( sameFrame( childLast, childCurrent ) )
				return false;
			child.setLastFrame( childCurrent );
			return true;
		}

		// The parent moved and the child did not, so the child has not yet been carried along;
		// rebinding here would freeze it at its old place.
		if( !sameFrame( parentLast, parentCurrent ) && sameFrame( childLast, childCurrent ) )
			return false;

		child.setOrigin( inverseTransformChild( parent.getOrigin(), parentCurrent, childCurrent ) );
		child.setLastFrame( childCurrent );
		return true;
	}

	/**
	 * Queues removal of whole entities, not just components. It takes any non-player entity with a
	 * transform plus a model, display name or bounding box that passes the predicate, whether or
	 * not it carries an anima component. The count is the number of removals queued.
	 */
	public static int clearDisplayEntities( @Nonnull Store<EntityStore> store, @Nullable Predicate<Ref<EntityStore>> predicate )
	{
		int[] count = new int[] { 0 };
		store.forEachChunk( Query.and( TransformComponent.getComponentType() ), ( chunk, commandBuffer ) -> {
			for( int i = 0; i < chunk.size(); i++ )
			{
				Ref<EntityStore> ref = chunk.getReferenceTo( i );
				if( predicate != null && !predicate.test( ref ) )
					continue;
				if( chunk.getComponent( i, Player.getComponentType() ) != null )
					continue;
				boolean looksDisplay = chunk.getComponent( i, ModelComponent.getComponentType() ) != null
						|| chunk.getComponent( i, DisplayNameComponent.getComponentType() ) != null
						|| chunk.getComponent( i, BoundingBox.getComponentType() ) != null;
				if( !looksDisplay )
					continue;
				commandBuffer.tryRemoveEntity( ref, RemoveReason.REMOVE );
				count[ 0 ]++;
			}
		} );
		return count[ 0 ];
	}

	/**
	 * The first pass walks chunks carrying the component type and records every entity it visits.
	 * The second pass walks every chunk and visits only entities not yet seen whose component the
	 * store returns, so no entity is visited twice. The consumer's return value is checked in both
	 * passes.
	 */
	public static void forEachAnima( @Nonnull Store<EntityStore> store, @Nonnull AnimaConsumer consumer )
	{
		Set<Ref<EntityStore>> seen = new HashSet<Ref<EntityStore>>();
		boolean completedPrimary = store.forEachChunk( AnimaEntityComponent.getComponentType(), ( chunk, commandBuffer ) -> {
			for( int i = 0; i < chunk.size(); i++ )
			{
				Ref<EntityStore> ref = chunk.getReferenceTo( i );
				AnimaEntityComponent component = chunk.getComponent( i, AnimaEntityComponent.getComponentType() );
				if( component == null )
					continue;
				seen.add( ref );
				if( !consumer.accept( chunk, i, ref, component ) )
					return false;
			}
			return true;
		} );
		// The second pass runs only when the consumer did not stop the first.
		if( !completedPrimary )
			return;
		store.forEachChunk( ( chunk, commandBuffer ) -> {
			for( int i = 0; i < chunk.size(); i++ )
			{
				Ref<EntityStore> ref = chunk.getReferenceTo( i );
				if( seen.contains( ref ) )
					continue;
				// Read through the store, since chunks in this pass are not chosen by component
				// type.
				AnimaEntityComponent component = store.getComponent( ref, AnimaEntityComponent.getComponentType() );
				if( component == null )
					continue;
				seen.add( ref );
				if( !consumer.accept( chunk, i, ref, component ) )
					return false;
			}
			return true;
		} );
	}

	/**
	 * Lowercases with the root locale so casing rules of the default locale cannot change a name.
	 * Example: EaseOut gives easeout, while an unknown name such as smooth gives linear.
	 */
	@Nonnull
	public static String normalizeEase( @Nonnull String ease )
	{
		String value = ease.toLowerCase( Locale.ROOT );
		return switch( value )
		{
			case "linear", "easein", "easeout", "cubic", "bounce", "snap" -> value;
			default -> "linear";
		};
	}

	/**
	 * Rotation offsets are plain per-component differences, not quaternion deltas. Scale is a
	 * ratio, with the absolute scale kept when the origin scale is 0.
	 */
	@Nonnull
	private static AnimaEntityComponent.Keyframe toRelative( @Nonnull String name, @Nonnull AnimaEntityComponent.Keyframe origin, @Nonnull AnimaEntityComponent.Keyframe absolute )
	{
		return new AnimaEntityComponent.Keyframe( name, new Vector3d( absolute.position ).sub( origin.position ), new Rotation3f( absolute.rotation.x() - origin.rotation.x(), absolute.rotation.y() - origin.rotation.y(), absolute.rotation.z() - origin.rotation.z() ), origin.scale == 0.0f ? absolute.scale : absolute.scale / origin.scale );
	}

	/**
	 * Reverses toRelative when the origin scale is not 0. Example: origin scale 2 and relative
	 * scale 1.5 give 3.
	 */
	@Nonnull
	private static AnimaEntityComponent.Keyframe toAbsolute( @Nonnull AnimaEntityComponent.Keyframe origin, @Nonnull AnimaEntityComponent.Keyframe relative )
	{
		return new AnimaEntityComponent.Keyframe( relative.name, new Vector3d( origin.position ).add( relative.position ), new Rotation3f( origin.rotation.x() + relative.rotation.x(), origin.rotation.y() + relative.rotation.y(), origin.rotation.z() + relative.rotation.z() ), origin.scale * relative.scale );
	}

	/**
	 * Takes the child's offset from the parent origin, scales it by how much the parent grew,
	 * turns it by the parent's rotation since its origin, and adds it to the parent's current
	 * position. The child's rotation is turned by the same amount. Example: parent origin (0,0,0)
	 * at scale 1, parent frame (10,0,0) at scale 2, child origin (1,0,0) at scale 1 give (12,0,0)
	 * at scale 2.
	 */
	@Nonnull
	private static AnimaEntityComponent.Keyframe transformChild( @Nonnull AnimaEntityComponent.Keyframe parentOrigin, @Nonnull AnimaEntityComponent.Keyframe parentFrame, @Nonnull AnimaEntityComponent.Keyframe childOrigin )
	{
		Vector3d offset = new Vector3d( childOrigin.position ).sub( parentOrigin.position );
		float scaleRatio = parentOrigin.scale == 0.0f ? 1.0f : parentFrame.scale / parentOrigin.scale;
		offset.mul( scaleRatio );
		Quaterniond deltaRotation = parentDeltaRotation( parentOrigin.rotation, parentFrame.rotation );
		deltaRotation.transform( offset );
		Rotation3f childRotation = new Rotation3f( childOrigin.rotation ).premul( deltaRotation );
		return new AnimaEntityComponent.Keyframe( childOrigin.name, new Vector3d( parentFrame.position ).add( offset ), childRotation, childOrigin.scale * scaleRatio );
	}

	/**
	 * Exact inverse of transformChild: remove the parent's position, undo its rotation, then undo
	 * its scale. When the parent frame's scale is 0 the division is skipped and the child keeps
	 * its scale.
	 */
	@Nonnull
	private static AnimaEntityComponent.Keyframe inverseTransformChild( @Nonnull AnimaEntityComponent.Keyframe parentOrigin, @Nonnull AnimaEntityComponent.Keyframe parentFrame, @Nonnull AnimaEntityComponent.Keyframe childFrame )
	{
		float scaleRatio = parentOrigin.scale == 0.0f ? 1.0f : parentFrame.scale / parentOrigin.scale;
		Vector3d offset = new Vector3d( childFrame.position ).sub( parentFrame.position );
		Quaterniond inverseDeltaRotation = parentDeltaRotation( parentOrigin.rotation, parentFrame.rotation ).invert();
		inverseDeltaRotation.transform( offset );
		if( scaleRatio != 0.0f )
			offset.div( scaleRatio );
		Rotation3f childOriginRotation = new Rotation3f( childFrame.rotation ).premul( inverseDeltaRotation );
		return new AnimaEntityComponent.Keyframe( childFrame.name, new Vector3d( parentOrigin.position ).add( offset ), childOriginRotation, scaleRatio == 0.0f ? childFrame.scale : childFrame.scale / scaleRatio );
	}

	/**
	 * Returns frame times inverse origin, the rotation that turns the parent's origin orientation
	 * into its frame orientation.
	 */
	@Nonnull
	private static Quaterniond parentDeltaRotation( @Nonnull Rotation3f parentOriginRotation, @Nonnull Rotation3f parentFrameRotation )
	{
		Quaterniond origin = parentOriginRotation.getQuaternion( new Quaterniond() );
		Quaterniond frame = parentFrameRotation.getQuaternion( new Quaterniond() );
		return frame.mul( origin.invert() );
	}

	/**
	 * All five checks must pass. Rotations are compared per raw component, so two angles a full
	 * turn apart count as different.
	 */
	private static boolean sameFrame( @Nonnull AnimaEntityComponent.Keyframe left, @Nonnull AnimaEntityComponent.Keyframe right )
	{
		return left.position.distanceSquared( right.position ) <= POSITION_EPSILON_SQUARED && Math.abs( left.rotation.x() - right.rotation.x() ) <= ROTATION_EPSILON && Math.abs( left.rotation.y() - right.rotation.y() ) <= ROTATION_EPSILON && Math.abs( left.rotation.z() - right.rotation.z() ) <= ROTATION_EPSILON && Math.abs( left.scale - right.scale ) <= SCALE_EPSILON;
	}

	/**
	 * The result takes the end frame's name, so the last frame names the target from the first
	 * tick of an animation. Rotation uses lerpAngle while position and scale move linearly.
	 */
	@Nonnull
	private static AnimaEntityComponent.Keyframe lerp( @Nonnull AnimaEntityComponent.Keyframe start, @Nonnull AnimaEntityComponent.Keyframe end, float t )
	{
		return new AnimaEntityComponent.Keyframe( end.name, new Vector3d( start.position ).lerp( end.position, t ), Rotation3f.lerpAngle( start.rotation, end.rotation, t ), start.scale + ( end.scale - start.scale ) * t );
	}

	/**
	 * Example at t 0.5: linear 0.5, easein 0.25, easeout 0.75, cubic 0.5, bounce 0.765625, snap 0.
	 * Snap holds the start pose until the last tick.
	 */
	private static float eased( float t, @Nonnull String ease )
	{
		return switch( normalizeEase( ease ) )
		{
			case "linear" -> t;
			case "easein" -> t * t;
			case "easeout" -> 1.0f - ( 1.0f - t ) * ( 1.0f - t );
			case "cubic" -> t * t * ( 3.0f - 2.0f * t );
			case "bounce" -> bounce( t );
			case "snap" -> t >= 1.0f ? 1.0f : 0.0f;
			default -> t;
		};
	}

	/**
	 * Four parabolic arcs that each rise back toward 1. Example: t 0.2 falls in the first arc and
	 * gives 7.5625 times 0.04, about 0.3025; t 0.5 falls in the second and gives 0.765625.
	 */
	private static float bounce( float t )
	{
		if( t < 1.0f / 2.75f )
			return 7.5625f * t * t;
		if( t < 2.0f / 2.75f )
		{
			t -= 1.5f / 2.75f;
			return 7.5625f * t * t + 0.75f;
		}
		if( t < 2.5f / 2.75f )
		{
			t -= 2.25f / 2.75f;
			return 7.5625f * t * t + 0.9375f;
		}
		t -= 2.625f / 2.75f;
		return 7.5625f * t * t + 0.984375f;
	}

	/**
	 * A null first slot counts as an empty queue.
	 */
	@Nullable
	private static AnimaEntityComponent.QueuedAnimation firstQueued( @Nonnull AnimaEntityComponent component )
	{
		AnimaEntityComponent.QueuedAnimation[] queue = component.getQueue();
		return queue.length == 0 || queue[ 0 ] == null ? null : queue[ 0 ];
	}

	/**
	 * The head is started as a queued animation, so finishing it advances the queue.
	 */
	private static boolean startFirstQueued( @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull AnimaEntityComponent component )
	{
		AnimaEntityComponent.QueuedAnimation queued = firstQueued( component );
		return queued != null && setActiveAnimation( component, queued.ease, queued.target, queued.duration, captureAbsolute( store, ref, "start" ), false );
	}

	/**
	 * Leaves the active animation untouched and returns false when the target does not resolve;
	 * otherwise it replaces it with one starting at the given frame.
	 */
	private static boolean setActiveAnimation( @Nonnull AnimaEntityComponent component, @Nonnull String ease, @Nonnull String target, float duration, @Nonnull AnimaEntityComponent.Keyframe start, boolean direct )
	{
		String resolvedTarget = resolveTargetName( component, target );
		AnimaEntityComponent.Keyframe end = absoluteKeyframe( component, resolvedTarget );
		if( end == null )
			return false;
		AnimaEntityComponent.ActiveAnimation active = new AnimaEntityComponent.ActiveAnimation( normalizeEase( ease ), resolvedTarget, Math.max( 0.0f, duration ), start, end );
		active.direct = direct;
		component.setActive( active );
		return true;
	}

	/**
	 * Only next, in any case, is resolved; every other name passes through unchanged.
	 */
	@Nonnull
	private static String resolveTargetName( @Nonnull AnimaEntityComponent component, @Nonnull String target )
	{
		return "next".equalsIgnoreCase( target ) ? nextKeyframeName( component ) : target;
	}

	/**
	 * Cycles through the named keyframes in stored order and returns to origin after the last.
	 * Example: with a, b and c, a last frame named b gives c, c gives origin, and origin or no
	 * name gives a. When the last frame's name matches none of them, the keyframe nearest the last
	 * position is treated as current and its successor is returned. With no named keyframes the
	 * answer is origin.
	 */
	@Nonnull
	private static String nextKeyframeName( @Nonnull AnimaEntityComponent component )
	{
		AnimaEntityComponent.Keyframe[] keyframes = component.getKeyframes();
		List<AnimaEntityComponent.Keyframe> named = new ArrayList<AnimaEntityComponent.Keyframe>();
		for( AnimaEntityComponent.Keyframe keyframe : keyframes )
			if( keyframe != null && keyframe.name != null && !keyframe.name.isBlank() )
				named.add( keyframe );
		if( named.isEmpty() )
			return "origin";
		AnimaEntityComponent.Keyframe last = component.getLastFrame();
		if( last == null || last.name == null || "origin".equalsIgnoreCase( last.name ) )
			return named.getFirst().name;
		for( int i = 0; i < named.size(); i++ )
			if( last.name.equalsIgnoreCase( named.get( i ).name ) )
				return i == named.size() - 1 ? "origin" : named.get( i + 1 ).name;
		int nearestIndex = -1;
		double nearestDistance = Double.POSITIVE_INFINITY;
		for( int i = 0; i < named.size(); i++ )
		{
			AnimaEntityComponent.Keyframe absolute = absoluteKeyframe( component, named.get( i ).name );
			if( absolute == null )
				continue;
			double distance = absolute.position.distanceSquared( last.position );
			if( distance < nearestDistance )
			{
				nearestIndex = i;
				nearestDistance = distance;
			}
		}
		if( nearestIndex < 0 )
			return named.getFirst().name;
		return nearestIndex == named.size() - 1 ? "origin" : named.get( nearestIndex + 1 ).name;
	}

	/**
	 * Without looping the head is dropped. With looping it moves to the tail, so A, B, C becomes
	 * B, C, A, and a queue of one replays the same animation.
	 */
	private static void advanceQueue( @Nonnull AnimaEntityComponent component )
	{
		if( !component.isQueueLoops() )
		{
			component.pollQueue();
			return;
		}
		AnimaEntityComponent.QueuedAnimation[] queue = component.getQueue();
		if( queue.length <= 1 )
			return;
		AnimaEntityComponent.QueuedAnimation first = queue[ 0 ];
		System.arraycopy( queue, 1, queue, 0, queue.length - 1 );
		queue[ queue.length - 1 ] = first;
		component.setQueue( queue );
	}

	@Nonnull
	private static String nullToEmpty( @Nullable String value )
	{
		return value == null ? "" : value;
	}

	/**
	 * Return false to stop the walk in forEachAnima.
	 */
	public interface AnimaConsumer
	{
		boolean accept( @Nonnull ArchetypeChunk<EntityStore> chunk, int index, @Nonnull Ref<EntityStore> ref, @Nonnull AnimaEntityComponent component );
	}

	/**
	 * Counts spawned entities, children attached to the root and block cells emptied; the UUID is
	 * null when nothing was spawned.
	 */
	public record FromBlocksResult(int entityCount, int childCount, int clearedBlockCount, @Nullable UUID parentUuid)
	{
	}

	/**
	 * Spawned entity with its spawn pose and the block cell it came from.
	 */
	private record SpawnedBlockEntity(@Nonnull Ref<EntityStore> ref, @Nonnull UUID uuid, @Nonnull AnimaEntityComponent.Keyframe origin, int x, int y, int z)
	{
	}
}
