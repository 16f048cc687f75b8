/*
 * An interactive page that lets a player view and edit the animation data (handle, origin and
 * named keyframes) stored on one target entity. build appends the layout, binds the fixed controls
 * and renders the current state. Each client event is decoded through UIEventData.CODEC into
 * handleDataEvent, which changes the component through AnimaEntityService and then sends a fresh
 * set of commands and bindings as an update. Two pieces of page state carry over between events:
 * the selected keyframe name and a one-shot status message that render shows once and then clears.
 */
package anima.ui;

import anima.entities.AnimaEntityComponent;
import anima.entities.AnimaEntityService;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

public final class AnimaEntityEditorUI extends InteractiveCustomUIPage<AnimaEntityEditorUI.UIEventData> {
    public static final String LAYOUT = "anima/AnimaEntityEditor.ui";
    /**
     * Row template appended to #KeyframeList once for the origin and once for each stored keyframe
     * on every render.
     */
    private static final String ROW = "anima/AnimaKeyframeButton.ui";

    private final PlayerRef playerRef;
    private final Ref<EntityStore> targetRef;
    /**
     * Name of the keyframe shown in the editor panel. handleDataEvent sets it to null after a
     * delete, and render then resets it to "origin", so after any render it is non-null.
     */
    @Nullable
    private String selectedName;
    /**
     * Message set by an action and shown by the next render only, because render clears it right
     * after writing it to the label.
     */
    @Nullable
    private String status;

    public AnimaEntityEditorUI(@Nonnull PlayerRef playerRef, @Nonnull Ref<EntityStore> targetRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, UIEventData.CODEC);
        this.playerRef = Objects.requireNonNull(playerRef, "playerRef");
        this.targetRef = Objects.requireNonNull(targetRef, "targetRef");
    }

    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder evt, @Nonnull Store<EntityStore> store) {
        cmd.append(LAYOUT);
        bind(evt);
        render(cmd, evt, store);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull UIEventData data) {
        // Events without an action, or that arrive after the target entity is no longer valid, are
        // dropped without a re-render.
        if (data.action == null || !targetRef.isValid()) return;
        // ensure is called before the switch, so every handled action, including select and close,
        // goes through it first.
        AnimaEntityComponent component = AnimaEntityService.ensure(store, targetRef);
        switch (data.action) {
            case "close" -> {
                close();
                // Returns early so that no update is sent to a page that is being closed.
                return;
            }
            case "select" -> selectedName = data.name;
            case "handle" -> {
                component.setHandle(data.text);
                AnimaEntityService.save(store, targetRef, component);
                status = "Handle saved.";
            }
            case "captureOrigin" -> {
                AnimaEntityService.updateOriginToCurrent(store, targetRef);
                status = "Origin captured.";
            }
            case "addCurrent" -> {
                // A missing or blank name input falls back to a generated keyframe_N name. Any
                // other input is trimmed before use, and the new keyframe becomes the selection.
                String name = data.text == null || data.text.isBlank() ? nextKeyframeName(component) : data.text.trim();
                AnimaEntityService.addCurrentKeyframe(store, targetRef, name);
                selectedName = name;
                status = "Keyframe saved: " + name;
            }
            case "delete" -> {
                // Origin can never be deleted, whatever its case. If nothing is selected or origin
                // is selected, no status is set, but the page still re-renders.
                if (selectedName != null && !"origin".equalsIgnoreCase(selectedName)) {
                    component.removeKeyframe(selectedName);
                    AnimaEntityService.save(store, targetRef, component);
                    selectedName = null;
                    status = "Keyframe deleted.";
                }
            }
            case "saveSelected" -> {
                saveSelected(component, data);
                AnimaEntityService.save(store, targetRef, component);
                status = "Keyframe values saved.";
            }
            default -> {
            }
        }

        // The update starts from empty builders, so the fixed bindings are added again next to the
        // freshly rendered row bindings.
        UICommandBuilder cmd = new UICommandBuilder();
        UIEventBuilder evt = new UIEventBuilder();
        bind(evt);
        render(cmd, evt, store);
        sendUpdate(cmd, evt, false);
    }

    private void bind(@Nonnull UIEventBuilder evt) {
        // When a text expression is given, the five-argument bind adds it under "@Text" next to
        // the action, and the codec decodes that entry into UIEventData.text.
        bind(evt, CustomUIEventBindingType.Activating, "#CloseButton", "close", null);
        bind(evt, CustomUIEventBindingType.ValueChanged, "#HandleInput", "handle", "#HandleInput.Value");
        bind(evt, CustomUIEventBindingType.Activating, "#CaptureOriginButton", "captureOrigin", null);
        // The Add button sends the value of #NewKeyframeInput, which handleDataEvent uses as the
        // name of the new keyframe.
        bind(evt, CustomUIEventBindingType.Activating, "#AddCurrentButton", "addCurrent", "#NewKeyframeInput.Value");
        bind(evt, CustomUIEventBindingType.Activating, "#DeleteKeyframeButton", "delete", null);

        // The Save button sends every editor field at once. The codec maps "@Name" to the same
        // field as a row's "Name", so both select and saveSelected read data.name.
        EventData save = new EventData()
            .append("Action", "saveSelected")
            .append("@Name", "#SelectedNameInput.Value")
            .append("@X", "#PosXInput.Value")
            .append("@Y", "#PosYInput.Value")
            .append("@Z", "#PosZInput.Value")
            .append("@Pitch", "#PitchInput.Value")
            .append("@Yaw", "#YawInput.Value")
            .append("@Roll", "#RollInput.Value")
            .append("@Scale", "#ScaleInput.Value");
        evt.addEventBinding(CustomUIEventBindingType.Activating, "#SaveKeyframeButton", save, false);
    }

    private void render(@Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder evt, @Nonnull Store<EntityStore> store) {
        // The component is only read here. If none is stored, a temporary one is built with an
        // origin captured from the entity's current state, shown, and never saved.
        AnimaEntityComponent component = store.getComponent(targetRef, AnimaEntityComponent.getComponentType());
        if (component == null) {
            component = new AnimaEntityComponent();
            component.setOrigin(AnimaEntityService.captureAbsolute(store, targetRef, "origin"));
        }
        if (selectedName == null) selectedName = "origin";

        cmd.set("#TitleLabel.Text", "Anima Entity " + describeHandle(component));
        cmd.set("#HandleInput.Value", component.getHandle() == null ? "" : component.getHandle());
        cmd.set("#ParentLabel.Text", component.getParentUuid() == null ? "Parent: none" : "Parent: " + component.getParentUuid());
        cmd.set("#ChildrenLabel.Text", "Children: " + component.getChildUuids().length);
        cmd.set("#StatusLabel.Text", status == null ? "" : status);
        // Cleared right after display, so a later re-render without a new action shows an empty
        // status.
        status = null;

        // The list is rebuilt from scratch. Row 0 is always origin, so keyframe i is addressed as
        // row i + 1.
        cmd.clear("#KeyframeList");
        cmd.append("#KeyframeList", ROW);
        // The "> " prefix marks the selected row, and names are matched without regard to case.
        cmd.set("#KeyframeList[0] #Button.Text", ("origin".equalsIgnoreCase(selectedName) ? "> " : "") + "origin");
        evt.addEventBinding(CustomUIEventBindingType.Activating, "#KeyframeList[0] #Button",
            new EventData().append("Action", "select").append("Name", "origin"), false);
        AnimaEntityComponent.Keyframe[] keyframes = component.getKeyframes();
        for (int i = 0; i < keyframes.length; i++) {
            AnimaEntityComponent.Keyframe keyframe = keyframes[i];
            if (keyframe == null) continue;
            int row = i + 1;
            // A keyframe without a name is listed as "keyframe", and selecting that row sends
            // "keyframe" as the name.
            String name = keyframe.name == null ? "keyframe" : keyframe.name;
            cmd.append("#KeyframeList", ROW);
            cmd.set("#KeyframeList[" + row + "] #Button.Text", (name.equalsIgnoreCase(nullToEmpty(selectedName)) ? "> " : "") + name);
            evt.addEventBinding(CustomUIEventBindingType.Activating, "#KeyframeList[" + row + "] #Button",
                new EventData().append("Action", "select").append("Name", name), false);
        }

        AnimaEntityComponent.Keyframe selected = selectedFrame(component);
        boolean hasSelection = selected != null;
        cmd.set("#SelectedEditor.Visible", hasSelection);
        // The delete button is disabled under the same conditions that make the delete action do
        // nothing in handleDataEvent.
        cmd.set("#DeleteKeyframeButton.Disabled", !hasSelection || "origin".equalsIgnoreCase(nullToEmpty(selectedName)));
        if (!hasSelection) return;

        cmd.set("#SelectedNameInput.Value", selectedName == null ? "" : selectedName);
        cmd.set("#PosXInput.Value", fmt(selected.position.x));
        cmd.set("#PosYInput.Value", fmt(selected.position.y));
        cmd.set("#PosZInput.Value", fmt(selected.position.z));
        // Rotation is stored in radians but edited in degrees, and saveSelected converts it back
        // with toRadians.
        cmd.set("#PitchInput.Value", fmt(toDegrees(selected.rotation.pitch())));
        cmd.set("#YawInput.Value", fmt(toDegrees(selected.rotation.yaw())));
        cmd.set("#RollInput.Value", fmt(toDegrees(selected.rotation.roll())));
        cmd.set("#ScaleInput.Value", fmt(selected.scale));
    }

    @Nullable
    private AnimaEntityComponent.Keyframe selectedFrame(@Nonnull AnimaEntityComponent component) {
        if (selectedName == null) return null;
        return component.findKeyframe(selectedName);
    }

    /**
     * The keyframe is rebuilt from the raw strings: unparsable coordinates and angles become 0.
     * Scale is clamped to at least 0.01, so a blank or "abc" scale is saved as 0.01. Origin always
     * keeps the name "origin". Any other keyframe is removed under its old name and stored under
     * the possibly new name, and the selection follows the new name.
     */
    private void saveSelected(@Nonnull AnimaEntityComponent component, @Nonnull UIEventData data) {
        if (selectedName == null) return;
        String name = "origin".equalsIgnoreCase(selectedName) ? "origin" : nonBlank(data.name, selectedName);
        AnimaEntityComponent.Keyframe keyframe = new AnimaEntityComponent.Keyframe(
            name,
            new Vector3d(parseDouble(data.x), parseDouble(data.y), parseDouble(data.z)),
            new Rotation3f(toRadians(data.pitch), toRadians(data.yaw), toRadians(data.roll)),
            Math.max(0.01f, parseFloat(data.scale))
        );
        if ("origin".equalsIgnoreCase(selectedName)) {
            component.setOrigin(keyframe.withName("origin"));
        } else {
            component.removeKeyframe(selectedName);
            component.putKeyframe(keyframe);
            selectedName = name;
        }
    }

    @Nonnull
    private static String nextKeyframeName(@Nonnull AnimaEntityComponent component) {
        // The search starts one past the current keyframe count and steps up until a name is free.
        // For example, with three keyframes where keyframe_4 already exists, it tries keyframe_4
        // and returns keyframe_5.
        int index = component.getKeyframes().length + 1;
        while (component.findKeyframe("keyframe_" + index) != null) index++;
        return "keyframe_" + index;
    }

    @Nonnull
    private static String describeHandle(@Nonnull AnimaEntityComponent component) {
        String handle = component.getHandle();
        return handle == null || handle.isBlank() ? "(no handle)" : handle;
    }

    private static void bind(@Nonnull UIEventBuilder evt,
                             @Nonnull CustomUIEventBindingType type,
                             @Nonnull String selector,
                             @Nonnull String action,
                             @Nullable String textExpr) {
        EventData data = new EventData().append("Action", action);
        if (textExpr != null) data.append("@Text", textExpr);
        evt.addEventBinding(type, selector, data, false);
    }

    private static double parseDouble(@Nullable String value) {
        try {
            // A null value becomes "", which Double.parseDouble rejects, so null, blank and
            // malformed input all give 0.0.
            return Double.parseDouble(nullToEmpty(value).trim());
        } catch (NumberFormatException ignored) {
            return 0.0;
        }
    }

    private static float parseFloat(@Nullable String value) {
        try {
            // Same lenient rule as parseDouble: null, blank or malformed input gives 0.0f.
            return Float.parseFloat(nullToEmpty(value).trim());
        } catch (NumberFormatException ignored) {
            return 0.0f;
        }
    }

    private static double toDegrees(float radians) {
        return Math.toDegrees(radians);
    }

    private static float toRadians(@Nullable String degrees) {
        // Degrees that cannot be parsed become 0 radians, through parseFloat.
        return (float)Math.toRadians(parseFloat(degrees));
    }

    @Nonnull
    private static String nonBlank(@Nullable String value, @Nonnull String fallback) {
        // Returns the trimmed value, or the fallback when the value is null or blank.
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    @Nonnull
    private static String nullToEmpty(@Nullable String value) {
        return value == null ? "" : value;
    }

    @Nonnull
    private static String fmt(double value) {
        // Locale.ROOT keeps '.' as the decimal separator so that the loop and the parsers agree.
        // The result is rounded to three decimals, then trailing zeros and a bare point are
        // removed: 1.5 gives "1.500" then "1.5", and 2.0 gives "2.000" then "2." then "2".
        String raw = String.format(Locale.ROOT, "%.3f", value);
        while (raw.contains(".") && raw.endsWith("0")) raw = raw.substring(0, raw.length() - 1);
        if (raw.endsWith(".")) raw = raw.substring(0, raw.length() - 1);
        return raw;
    }

    /**
     * Every field is received as a string and converted later by the lenient parsers, so malformed
     * client input turns into defaults instead of failing to decode.
     */
    public static final class UIEventData {
        public static final BuilderCodec<UIEventData> CODEC = BuilderCodec.<UIEventData>builder(UIEventData.class, UIEventData::new)
            .append(new KeyedCodec<>("Action", Codec.STRING), (e, v) -> e.action = v, e -> e.action).add()
            .append(new KeyedCodec<>("Name", Codec.STRING, false), (e, v) -> e.name = v, e -> e.name).add()
            .append(new KeyedCodec<>("@Text", Codec.STRING, false), (e, v) -> e.text = v, e -> e.text).add()
            .append(new KeyedCodec<>("@Name", Codec.STRING, false), (e, v) -> e.name = v, e -> e.name).add()
            .append(new KeyedCodec<>("@X", Codec.STRING, false), (e, v) -> e.x = v, e -> e.x).add()
            .append(new KeyedCodec<>("@Y", Codec.STRING, false), (e, v) -> e.y = v, e -> e.y).add()
            .append(new KeyedCodec<>("@Z", Codec.STRING, false), (e, v) -> e.z = v, e -> e.z).add()
            .append(new KeyedCodec<>("@Pitch", Codec.STRING, false), (e, v) -> e.pitch = v, e -> e.pitch).add()
            .append(new KeyedCodec<>("@Yaw", Codec.STRING, false), (e, v) -> e.yaw = v, e -> e.yaw).add()
            .append(new KeyedCodec<>("@Roll", Codec.STRING, false), (e, v) -> e.roll = v, e -> e.roll).add()
            .append(new KeyedCodec<>("@Scale", Codec.STRING, false), (e, v) -> e.scale = v, e -> e.scale).add()
            .build();

        private String action;
        private String name;
        private String text;
        private String x;
        private String y;
        private String z;
        private String pitch;
        private String yaw;
        private String roll;
        private String scale;
    }
}
