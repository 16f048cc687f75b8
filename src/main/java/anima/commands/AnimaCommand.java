/*
 * Builds the /anima command tree. It has six easing subcommands that start an animation
 * immediately, a "fromblocks" subcommand, and a "queue" group holding the same six easings plus
 * "loop" and "clear". Each handle-based subcommand resolves its handle argument to entity refs
 * with AnimaEntityService.findByHandle. It then applies one service call per ref and reports the
 * number of refs affected. "fromblocks" captures the player's position when the command runs. It
 * then defers the selection conversion to the builder-tools queue, which calls back later with the
 * player's builder state.
 */
package anima.commands;

import anima.entities.AnimaEntityService;
import anima.utils.AnimaSuggestions;

import com.hypixel.hytale.builtin.buildertools.BuilderToolsPlugin;
import com.hypixel.hytale.builtin.buildertools.PrototypePlayerBuilderToolSettings;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.prefab.selection.standard.BlockSelection;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * /anima <easing> <entity> <keyframe> <duration>
 */
public final class AnimaCommand extends AbstractCommandCollection {
    /**
     * Each easing name is used both as the subcommand name and as the ease string passed to
     * AnimaEntityService. The same six names are repeated in QueueCommand, so a new easing must be
     * added in both places to exist in both forms.
     */
    public AnimaCommand() {
        super("anima", "Animate Anima entities");
        for (String ease : new String[] { "easein", "easeout", "cubic", "linear", "bounce", "snap" }) {
            this.addSubCommand(new AnimateSubCommand(ease, false));
        }
        this.addSubCommand(new FromBlocksCommand());
        this.addSubCommand(new QueueCommand());
    }

    /**
     * Converts the current builder-tools selection into Anima block entities and reports how many
     * were converted, grouped and cleared.
     */
    private static final class FromBlocksCommand extends AbstractPlayerCommand {
        private FromBlocksCommand() {
            super("fromblocks", "Convert selected blocks to grouped Anima block entities");
            this.setPermissionGroups(new String[0]);
            this.setAllowsExtraArguments(false);
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player == null) {
                context.sendMessage(Message.raw("No player component found for selection."));
                return;
            }

            // The position is copied now, at command time. The queued task may run later, after
            // the player has moved. If there is no transform or position, it falls back to a zero
            // vector, i.e. (0, 0, 0).
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            Vector3d playerPosition = transform != null && transform.getPosition() != null
                    ? new Vector3d(transform.getPosition())
                    : new Vector3d();

            // When builder tools refuse commands on the selection, this command returns without
            // sending any message of its own.
            if (!PrototypePlayerBuilderToolSettings.isOkayToDoCommandsOnSelection(ref, playerRef, store)) {
                return;
            }

            // The lambda runs when the builder-tools queue processes it, not inside execute(). It
            // reads the selection from the builder state at that time and replies through the
            // captured context.
            BuilderToolsPlugin.addToQueue(player, playerRef, (queuedRef, builderState, accessor) -> {
                BlockSelection selection = builderState.getSelection();
                if (selection == null || !selection.hasSelectionBounds()) {
                    context.sendMessage(Message.raw("No blocks in current selection."));
                    return;
                }

                // The world comes from the accessor's entity store if it has one, otherwise from
                // the world the command was run in. playerPosition is the copy taken before
                // queueing.
                AnimaEntityService.FromBlocksResult converted = AnimaEntityService.convertSelectionBlocksToAnimaEntities(
                        accessor, this.worldFrom(accessor, world), selection, playerPosition);
                // A null result and a result with zero entities both produce the same "no
                // convertible blocks" reply.
                if (converted == null || converted.entityCount() <= 0) {
                    context.sendMessage(Message.raw("No convertible blocks in current selection."));
                    return;
                }

                context.sendMessage(Message.raw("Converted " + converted.entityCount() + " block(s) to Anima block entities, grouped "
                        + converted.childCount() + " child entity/entities under the closest parent. Cleared "
                        + converted.clearedBlockCount() + " source block(s)."));
            });
        }

        @Nonnull
        private World worldFrom(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull World fallback) {
            EntityStore entityStore = accessor.getExternalData();
            return entityStore != null && entityStore.getWorld() != null ? entityStore.getWorld() : fallback;
        }
    }

    /**
     * Holds the queued variants of the six easings, plus subcommands to set looping and to clear
     * the queue per handle.
     */
    private static final class QueueCommand extends AbstractCommandCollection {
        private QueueCommand() {
            super("queue", "Queue Anima animations");
            for (String ease : new String[] { "easein", "easeout", "cubic", "linear", "bounce", "snap" }) {
                this.addSubCommand(new AnimateSubCommand(ease, true));
            }
            this.addSubCommand(new QueueLoopCommand());
            this.addSubCommand(new QueueClearCommand());
        }
    }

    /**
     * One instance exists per easing and mode. queue=false starts the animation at once via
     * startAnimation, and queue=true appends it via enqueueAnimation. Arguments are parsed in
     * order handle, keyframe, duration.
     */
    private static final class AnimateSubCommand extends AbstractPlayerCommand {
        private final String ease;
        private final boolean queue;
        private final RequiredArg<String> handleArg = this.withRequiredArg("entity_anima_handle", "Entity Anima handle",
                ArgTypes.STRING);
        private final RequiredArg<String> keyframeArg = this.withRequiredArg("keyframe", "Keyframe name or origin",
                ArgTypes.STRING);
        private final RequiredArg<Float> durationArg = this.withRequiredArg("duration", "Duration in seconds",
                ArgTypes.FLOAT);

        private AnimateSubCommand(@Nonnull String ease, boolean queue) {
            super(ease, (queue ? "Queue " : "Run ") + ease + " Anima animation");
            this.ease = ease;
            this.queue = queue;
            this.setPermissionGroups(new String[0]);
            this.setAllowsExtraArguments(false);
            this.handleArg.suggest(AnimaSuggestions.handles());
            // Keyframe suggestions come from keyframesForHandle(), separate from the handle
            // suggestions on the first argument.
            this.keyframeArg.suggest(AnimaSuggestions.keyframesForHandle());
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            String handle = context.get(this.handleArg);
            String keyframe = context.get(this.keyframeArg);
            // Unboxes the parsed Float into a float. The argument is described as seconds and is
            // passed through unchanged.
            float duration = context.get(this.durationArg);

            List<Ref<EntityStore>> refs = AnimaEntityService.findByHandle(store, handle);
            // Only this subcommand replies specially when the handle matches nothing. The loop and
            // clear subcommands report a count of 0 instead.
            if (refs.isEmpty()) {
                context.sendMessage(Message.raw("No Anima entities with handle: " + handle));
                return;
            }

            // Incremented once per ref in the loop with no skips, so the reported count always
            // equals refs.size().
            int count = 0;
            for (Ref<EntityStore> target : refs) {
                if (this.queue) {
                    AnimaEntityService.enqueueAnimation(store, target, this.ease, keyframe, duration);
                } else {
                    AnimaEntityService.startAnimation(store, target, this.ease, keyframe, duration);
                }
                ++count;
            }
            context.sendMessage(
                    Message.raw((this.queue ? "Queued" : "Started") + " Anima animation for " + count + " entity/entities."));
        }
    }

    /**
     * Sets, for every entity with the given handle, whether its animation queue loops or clears
     * when it finishes.
     */
    private static final class QueueLoopCommand extends AbstractPlayerCommand {
        private final RequiredArg<String> handleArg = this.withRequiredArg("entity_anima_handle", "Entity Anima handle",
                ArgTypes.STRING);
        private final RequiredArg<Boolean> loopArg = this.withRequiredArg("loop", "Whether the queue loops on completion",
                ArgTypes.BOOLEAN);

        private QueueLoopCommand() {
            super("loop", "Set whether an Anima queue loops or clears on completion");
            this.setPermissionGroups(new String[0]);
            this.setAllowsExtraArguments(false);
            this.handleArg.suggest(AnimaSuggestions.handles());
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            String handle = context.get(this.handleArg);
            // Parsed as ArgTypes.BOOLEAN and applied unchanged to each matching entity.
            boolean loop = context.get(this.loopArg);
            List<Ref<EntityStore>> refs = AnimaEntityService.findByHandle(store, handle);
            for (Ref<EntityStore> target : refs) {
                AnimaEntityService.setQueueLoops(store, target, loop);
            }
            // Reports refs.size(), so an unknown handle yields "for 0 entity/entities" rather than
            // an error.
            context.sendMessage(Message.raw("Set Anima queue loop to " + loop + " for " + refs.size() + " entity/entities."));
        }
    }

    /**
     * Empties the animation queue of every entity with the given handle through
     * AnimaEntityService.clearQueue.
     */
    private static final class QueueClearCommand extends AbstractPlayerCommand {
        private final RequiredArg<String> handleArg = this.withRequiredArg("entity_anima_handle", "Entity Anima handle",
                ArgTypes.STRING);

        private QueueClearCommand() {
            super("clear", "Clear queued Anima animations for a handle");
            this.setPermissionGroups(new String[0]);
            this.setAllowsExtraArguments(false);
            this.handleArg.suggest(AnimaSuggestions.handles());
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            String handle = context.get(this.handleArg);
            List<Ref<EntityStore>> refs = AnimaEntityService.findByHandle(store, handle);
            for (Ref<EntityStore> target : refs) {
                AnimaEntityService.clearQueue(store, target);
            }
            // Like the loop subcommand, this reports the matched count even when it is zero.
            context.sendMessage(Message.raw("Cleared Anima queue for " + refs.size() + " entity/entities."));
        }
    }
}
