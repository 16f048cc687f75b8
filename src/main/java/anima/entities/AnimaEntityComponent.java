/*
 * Holds the animation and grouping state that one entity keeps in the entity store, and defines
 * how that state is encoded and decoded. It stores an origin keyframe, a last frame, a list of
 * named keyframes, the running animation, a queue of pending animations, and parent and child
 * UUIDs. Getters and setters for the mutable value types copy on the way in and on the way out, so
 * callers never share a reference with the stored state. The registered component type must be
 * passed to init during setup before getComponentType is called. Two one-shot flags live only in
 * memory and are read once through the consume methods.
 */
package anima.entities;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Vector3dUtil;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Arrays;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Persistent entity-store component holding origin/current keyframe state, active animation
 * progress, queued animations, and grouping data.
 */
public final class AnimaEntityComponent implements Component<EntityStore> {

    /**
     * Each array codec wraps an element codec, and the array constructor reference lets it build
     * arrays of the right element type.
     */
    private static final ArrayCodec<Keyframe> KEYFRAME_ARRAY_CODEC =
            new ArrayCodec<>(Keyframe.CODEC, Keyframe[]::new);
    private static final ArrayCodec<UUID> UUID_ARRAY_CODEC =
            new ArrayCodec<>(Codec.UUID_STRING, UUID[]::new);
    private static final ArrayCodec<QueuedAnimation> QUEUE_ARRAY_CODEC =
            new ArrayCodec<>(QueuedAnimation.CODEC, QueuedAnimation[]::new);

    /**
     * Every key is optional because of the false flag. A null array decodes to an empty array, a
     * blank handle decodes to null, and a null QueueLoops reads as true, which matches the field
     * default.
     */
    public static final BuilderCodec<AnimaEntityComponent> CODEC = BuilderCodec.builder(
                    AnimaEntityComponent.class,
                    AnimaEntityComponent::new)
            .documentation("Anima persistent entity-store animation/grouping data.")
            .append(new KeyedCodec<>("Origin", Keyframe.CODEC, false),
                    (c, v) -> c.origin = v,
                    c -> c.origin)
            .add()
            .append(new KeyedCodec<>("LastFrame", Keyframe.CODEC, false),
                    (c, v) -> c.lastFrame = v,
                    c -> c.lastFrame)
            .add()
            .append(new KeyedCodec<>("Keyframes", KEYFRAME_ARRAY_CODEC, false),
                    (c, v) -> c.keyframes = v == null ? new Keyframe[0] : v,
                    c -> c.keyframes)
            .add()
            .append(new KeyedCodec<>("ParentUuid", Codec.UUID_STRING, false),
                    (c, v) -> c.parentUuid = v,
                    c -> c.parentUuid)
            .add()
            .append(new KeyedCodec<>("ChildUuids", UUID_ARRAY_CODEC, false),
                    (c, v) -> c.childUuids = v == null ? new UUID[0] : v,
                    c -> c.childUuids)
            .add()
            .append(new KeyedCodec<>("Handle", Codec.STRING, false),
                    (c, v) -> c.handle = blankToNull(v),
                    c -> c.handle)
            .add()
            .append(new KeyedCodec<>("Active", ActiveAnimation.CODEC, false),
                    (c, v) -> c.active = v,
                    c -> c.active)
            .add()
            .append(new KeyedCodec<>("Queue", QUEUE_ARRAY_CODEC, false),
                    (c, v) -> c.queue = v == null ? new QueuedAnimation[0] : v,
                    c -> c.queue)
            .add()
            .append(new KeyedCodec<>("QueueLoops", Codec.BOOLEAN, false),
                    (c, v) -> c.queueLoops = v == null || v,
                    c -> c.queueLoops)
            .add()
            .build();

    /**
     * Volatile, so a type set by init during setup is visible to threads that later call
     * getComponentType.
     */
    private static volatile ComponentType<EntityStore, AnimaEntityComponent> componentType;

    public static void init(@Nonnull ComponentType<EntityStore, AnimaEntityComponent> type) {
        componentType = type;
    }

    @Nonnull
    public static ComponentType<EntityStore, AnimaEntityComponent> getComponentType() {
        // The field is read once into a local so the null check and the return see the same value.
        var type = componentType;
        if (type == null) {
            throw new IllegalStateException("AnimaEntityComponent.init(...) must be called during plugin setup.");
        }
        return type;
    }

    @Nullable private Keyframe origin;
    @Nullable private Keyframe lastFrame;
    /**
     * Never null after a setter or a decode, but entries can be null because copy keeps null
     * slots.
     */
    private Keyframe[] keyframes = new Keyframe[0];

    @Nullable private UUID parentUuid;
    private UUID[] childUuids = new UUID[0];

    @Nullable private String handle;
    @Nullable private ActiveAnimation active;
    private QueuedAnimation[] queue = new QueuedAnimation[0];
    /**
     * Defaults to true, and the codec also maps a null QueueLoops to true.
     */
    private boolean queueLoops = true;
    /**
     * This flag and the next are not part of CODEC, so they do not survive a save and load. Each
     * one is set explicitly and cleared by its consume method.
     */
    private boolean snapToNearestKeyframeOnLoad;
    private boolean resetOriginOnSpawn;

    @Nullable
    public Keyframe getOrigin() {
        // A copy is returned so changes made by the caller do not reach the stored origin.
        return origin == null ? null : origin.copy();
    }

    public void setOrigin(@Nullable Keyframe origin) {
        this.origin = origin == null ? null : origin.copy();
    }

    @Nullable
    public Keyframe getLastFrame() {
        return lastFrame == null ? null : lastFrame.copy();
    }

    public void setLastFrame(@Nullable Keyframe lastFrame) {
        this.lastFrame = lastFrame == null ? null : lastFrame.copy();
    }

    @Nonnull
    public Keyframe[] getKeyframes() {
        return copy(this.keyframes);
    }

    public void setKeyframes(@Nonnull Keyframe[] keyframes) {
        this.keyframes = copy(keyframes);
    }

    @Nullable
    public Keyframe findKeyframe(@Nonnull String name) {
        // The name "origin", in any case, always resolves to the origin field and never to the
        // keyframes array, so a stored keyframe named "Origin" cannot be found here.
        if ("origin".equalsIgnoreCase(name)) {
            return this.origin == null ? null : this.origin.copy();
        }

        // The first match by case-insensitive name wins, and null slots are skipped. A copy is
        // returned.
        for (Keyframe keyframe : this.keyframes) {
            if (keyframe == null) {
                continue;
            }
            if (name.equalsIgnoreCase(keyframe.name)) {
                return keyframe.copy();
            }
        }

        return null;
    }

    public void putKeyframe(@Nonnull Keyframe keyframe) {
        // A null or blank name becomes "keyframe", and any other name is trimmed. For example, "
        // Idle " is stored as "Idle".
        String name = keyframe.name == null || keyframe.name.isBlank() ? "keyframe" : keyframe.name.trim();
        Keyframe stored = keyframe.withName(name);

        // A keyframe with the same name, compared without regard to case, is replaced in place and
        // keeps its index. So "Idle" overwrites an existing "idle" rather than adding a second
        // entry.
        for (int i = 0; i < this.keyframes.length; i++) {
            if (this.keyframes[i] != null && name.equalsIgnoreCase(this.keyframes[i].name)) {
                this.keyframes[i] = stored.copy();
                return;
            }
        }

        // When no name matches, the array grows by one and the new copy goes in the last slot.
        Keyframe[] next = Arrays.copyOf(this.keyframes, this.keyframes.length + 1);
        next[next.length - 1] = stored.copy();
        this.keyframes = next;
    }

    public void removeKeyframe(@Nonnull String name) {
        // Removes every keyframe whose name matches without regard to case, and also drops null
        // slots. The name is not trimmed, so " Idle " does not match "Idle". The remaining
        // keyframes are copied into the new array.
        this.keyframes = Arrays.stream(this.keyframes)
                .filter(k -> k != null && !name.equalsIgnoreCase(k.name))
                .map(Keyframe::copy)
                .toArray(Keyframe[]::new);
    }

    @Nullable
    public UUID getParentUuid() {
        return parentUuid;
    }

    public void setParentUuid(@Nullable UUID parentUuid) {
        this.parentUuid = parentUuid;
    }

    @Nonnull
    public UUID[] getChildUuids() {
        // The array is cloned so the caller cannot change the stored array. UUIDs are immutable,
        // so the elements are shared.
        return childUuids == null ? new UUID[0] : childUuids.clone();
    }

    public void setChildUuids(@Nonnull UUID[] childUuids) {
        this.childUuids = childUuids.clone();
    }

    public boolean hasChildren() {
        return this.childUuids != null && this.childUuids.length > 0;
    }

    public void addChild(@Nonnull UUID uuid) {
        // Adding a UUID that is already present does nothing, so the children hold no duplicates
        // added through this method.
        for (UUID childUuid : getChildUuids()) {
            if (uuid.equals(childUuid)) {
                return;
            }
        }

        // Each call to getChildUuids returns a fresh clone. copyOf pads the new slot with null,
        // and the next line fills it.
        UUID[] next = Arrays.copyOf(getChildUuids(), getChildUuids().length + 1);
        next[next.length - 1] = uuid;
        this.childUuids = next;
    }

    public void removeChild(@Nonnull UUID uuid) {
        // Removes every entry equal to uuid. An absent uuid leaves the contents unchanged.
        this.childUuids = Arrays.stream(getChildUuids())
                .filter(childUuid -> !uuid.equals(childUuid))
                .toArray(UUID[]::new);
    }

    @Nullable
    public String getHandle() {
        return handle;
    }

    public void setHandle(@Nullable String handle) {
        // The value is normalized like a decoded Handle: "  door " becomes "door", and "   "
        // becomes null.
        this.handle = blankToNull(handle);
    }

    @Nullable
    public ActiveAnimation getActive() {
        // Both the getter and the setter copy, and ActiveAnimation.copy keeps elapsed and direct,
        // so progress is preserved across the copy.
        return active == null ? null : active.copy();
    }

    public void setActive(@Nullable ActiveAnimation active) {
        this.active = active == null ? null : active.copy();
    }

    @Nonnull
    public QueuedAnimation[] getQueue() {
        return copy(this.queue);
    }

    public void setQueue(@Nonnull QueuedAnimation[] queue) {
        this.queue = copy(queue);
    }

    /**
     * Appends a copy at the tail. The array is reallocated on every call.
     */
    public void enqueue(@Nonnull QueuedAnimation queued) {
        QueuedAnimation[] next = Arrays.copyOf(this.queue, this.queue.length + 1);
        next[next.length - 1] = queued.copy();
        this.queue = next;
    }

    @Nullable
    public QueuedAnimation pollQueue() {
        // Works first in, first out. An empty queue returns null and leaves the state unchanged.
        if (this.queue.length == 0) {
            return null;
        }

        QueuedAnimation first = this.queue[0].copy();
        // With one entry, copyOfRange(1, 1) yields an empty array, so the queue becomes empty.
        this.queue = Arrays.copyOfRange(this.queue, 1, this.queue.length);
        return first;
    }

    /**
     * Only the pending entries are cleared. The active animation and queueLoops are left as they
     * are.
     */
    public void clearQueue() {
        this.queue = new QueuedAnimation[0];
    }

    public boolean isQueueLoops() {
        return queueLoops;
    }

    public void setQueueLoops(boolean queueLoops) {
        this.queueLoops = queueLoops;
    }

    public void setSnapToNearestKeyframeOnLoad(boolean snapToNearestKeyframeOnLoad) {
        this.snapToNearestKeyframeOnLoad = snapToNearestKeyframeOnLoad;
    }

    public boolean consumeSnapToNearestKeyframeOnLoad() {
        // Reads and clears in one call, so each call to the setter with true yields true exactly
        // once.
        boolean value = this.snapToNearestKeyframeOnLoad;
        this.snapToNearestKeyframeOnLoad = false;
        return value;
    }

    public void setResetOriginOnSpawn(boolean resetOriginOnSpawn) {
        this.resetOriginOnSpawn = resetOriginOnSpawn;
    }

    public boolean consumeResetOriginOnSpawn() {
        boolean value = this.resetOriginOnSpawn;
        this.resetOriginOnSpawn = false;
        return value;
    }

    @Override
    public Component<EntityStore> clone() {
        // Keyframes, the active animation and the queue are copied deeply. The parent UUID and the
        // handle are shared because both are immutable. The in-memory flags are copied too.
        AnimaEntityComponent copy = new AnimaEntityComponent();
        copy.origin = this.origin == null ? null : this.origin.copy();
        copy.lastFrame = this.lastFrame == null ? null : this.lastFrame.copy();
        copy.keyframes = copy(this.keyframes);
        copy.parentUuid = this.parentUuid;
        // getChildUuids returns a clone, so the copy does not share its array with this component.
        copy.childUuids = getChildUuids();
        copy.handle = this.handle;
        copy.active = this.active == null ? null : this.active.copy();
        copy.queue = copy(this.queue);
        copy.queueLoops = this.queueLoops;
        copy.snapToNearestKeyframeOnLoad = this.snapToNearestKeyframeOnLoad;
        copy.resetOriginOnSpawn = this.resetOriginOnSpawn;
        return copy;
    }

    private static Keyframe[] copy(Keyframe[] source) {
        // A null or empty source gives a fresh empty array. Null elements are kept as null in the
        // copy.
        if (source == null || source.length == 0) {
            return new Keyframe[0];
        }

        Keyframe[] out = new Keyframe[source.length];
        for (int i = 0; i < source.length; i++) {
            out[i] = source[i] == null ? null : source[i].copy();
        }
        return out;
    }

    private static QueuedAnimation[] copy(QueuedAnimation[] source) {
        if (source == null || source.length == 0) {
            return new QueuedAnimation[0];
        }

        QueuedAnimation[] out = new QueuedAnimation[source.length];
        for (int i = 0; i < source.length; i++) {
            out[i] = source[i] == null ? null : source[i].copy();
        }
        return out;
    }

    @Nullable
    private static String blankToNull(@Nullable String value) {
        // Trims non-blank text and turns null or blank text into null.
        return value == null || value.isBlank() ? null : value.trim();
    }

    /**
     * A named pose made of position, rotation and scale. In the codec, Name and Scale are
     * optional, a null scale reads as 1, and a decoded rotation is wrapped in a new Rotation3f
     * instance.
     */
    public static final class Keyframe {
        public static final BuilderCodec<Keyframe> CODEC = BuilderCodec.builder(Keyframe.class, Keyframe::new)
                .append(new KeyedCodec<>("Name", Codec.STRING, false), (k, v) -> k.name = v, k -> k.name)
                .add()
                .append(new KeyedCodec<>("Position", Vector3dUtil.CODEC),
                        (k, v) -> k.position = v == null ? new Vector3d() : v,
                        k -> k.position)
                .add()
                .append(new KeyedCodec<>("Rotation", Rotation3f.CODEC),
                        (k, v) -> k.rotation = v == null ? new Rotation3f() : new Rotation3f(v),
                        k -> k.rotation)
                .add()
                .append(new KeyedCodec<>("Scale", Codec.FLOAT, false),
                        (k, v) -> k.scale = v == null ? 1f : v,
                        k -> k.scale)
                .add()
                .build();

        @Nullable public String name;
        @Nonnull public Vector3d position = new Vector3d();
        @Nonnull public Rotation3f rotation = new Rotation3f();
        public float scale = 1f;

        public Keyframe() {
        }

        /**
         * The position and rotation are copied into new objects, so the keyframe never aliases the
         * caller's vector or rotation.
         */
        public Keyframe(@Nullable String name, @Nonnull Vector3d position, @Nonnull Rotation3f rotation, float scale) {
            this.name = name;
            this.position = new Vector3d(position);
            this.rotation = new Rotation3f(rotation);
            this.scale = scale;
        }

        @Nonnull
        public Keyframe withName(@Nonnull String name) {
            // Builds a new keyframe with copied position and rotation. This keyframe is left
            // unchanged.
            return new Keyframe(name, this.position, this.rotation, this.scale);
        }

        @Nonnull
        public Keyframe copy() {
            return new Keyframe(this.name, this.position, this.rotation, this.scale);
        }
    }

    public static final class ActiveAnimation {
        /**
         * Only Elapsed and Direct are optional. When Elapsed is missing, elapsed is 0 and the
         * animation restarts from its start keyframe; a missing Direct reads as false.
         */
        public static final BuilderCodec<ActiveAnimation> CODEC = BuilderCodec.builder(ActiveAnimation.class, ActiveAnimation::new)
                .append(new KeyedCodec<>("Ease", Codec.STRING), (a, v) -> a.ease = v, a -> a.ease)
                .add()
                .append(new KeyedCodec<>("Target", Codec.STRING), (a, v) -> a.target = v, a -> a.target)
                .add()
                .append(new KeyedCodec<>("Duration", Codec.FLOAT), (a, v) -> a.duration = v == null ? 0f : v, a -> a.duration)
                .add()
                .append(new KeyedCodec<>("Elapsed", Codec.FLOAT, false), (a, v) -> a.elapsed = v == null ? 0f : v, a -> a.elapsed)
                .add()
                .append(new KeyedCodec<>("Start", Keyframe.CODEC), (a, v) -> a.start = v == null ? new Keyframe() : v, a -> a.start)
                .add()
                .append(new KeyedCodec<>("End", Keyframe.CODEC), (a, v) -> a.end = v == null ? new Keyframe() : v, a -> a.end)
                .add()
                .append(new KeyedCodec<>("Direct", Codec.BOOLEAN, false), (a, v) -> a.direct = v != null && v, a -> a.direct)
                .add()
                .build();

        /**
         * The defaults "linear" and "origin" apply only to instances built with the no-argument
         * constructor.
         */
        public String ease = "linear";
        public String target = "origin";
        public float duration;
        public float elapsed;
        public Keyframe start = new Keyframe();
        public Keyframe end = new Keyframe();
        /** Started directly rather than from the queue head. */
        public boolean direct;

        public ActiveAnimation() {
        }

        /**
         * The start and end keyframes are copied. elapsed stays at 0 and direct stays false until
         * they are set on the new instance.
         */
        public ActiveAnimation(@Nonnull String ease, @Nonnull String target, float duration, @Nonnull Keyframe start, @Nonnull Keyframe end) {
            this.ease = ease;
            this.target = target;
            this.duration = duration;
            this.start = start.copy();
            this.end = end.copy();
        }

        /**
         * elapsed and direct are set separately because the constructor takes neither. Without
         * that step a copy would reset progress to 0.
         */
        @Nonnull
        public ActiveAnimation copy() {
            ActiveAnimation copy = new ActiveAnimation(this.ease, this.target, this.duration, this.start, this.end);
            copy.elapsed = this.elapsed;
            copy.direct = this.direct;
            return copy;
        }
    }

    public static final class QueuedAnimation {
        /**
         * Holds only an ease, a target and a duration, without start and end keyframes or
         * progress. All three keys are required, and a null duration reads as 0.
         */
        public static final BuilderCodec<QueuedAnimation> CODEC = BuilderCodec.builder(QueuedAnimation.class, QueuedAnimation::new)
                .append(new KeyedCodec<>("Ease", Codec.STRING), (q, v) -> q.ease = v, q -> q.ease)
                .add()
                .append(new KeyedCodec<>("Target", Codec.STRING), (q, v) -> q.target = v, q -> q.target)
                .add()
                .append(new KeyedCodec<>("Duration", Codec.FLOAT), (q, v) -> q.duration = v == null ? 0f : v, q -> q.duration)
                .add()
                .build();

        public String ease = "linear";
        public String target = "origin";
        public float duration;

        public QueuedAnimation() {
        }

        /**
         * The strings are stored as given, because Strings are immutable and need no copy.
         */
        public QueuedAnimation(@Nonnull String ease, @Nonnull String target, float duration) {
            this.ease = ease;
            this.target = target;
            this.duration = duration;
        }

        @Nonnull
        public QueuedAnimation copy() {
            // Each field is a String or a float, so this copy is fully independent of the source.
            return new QueuedAnimation(this.ease, this.target, this.duration);
        }
    }
}
