// Stand-in for the game server's API: a command run by a player, with required arguments parsed in order.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;
import com.hypixel.hytale.server.core.command.system.suggestion.SuggestionResult;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractPlayerCommand extends AbstractCommand {
    private final List<RequiredArg<?>> requiredArgs = new ArrayList<>();
    private String[] permissionGroups = new String[0];
    private boolean allowsExtraArguments = true;

    protected AbstractPlayerCommand(String name, String description) {
        super(name, description);
    }

    protected <T> RequiredArg<T> withRequiredArg(String name, String description, ArgumentType<T> type) {
        RequiredArg<T> arg = new RequiredArg<>(name, description, type);
        requiredArgs.add(arg);
        return arg;
    }

    /**
     * In this stub the groups are only stored and dispatch never reads them, so any valid player
     * can run the command; the game server uses them to limit who may run it.
     */
    public void setPermissionGroups(String[] permissionGroups) {
        this.permissionGroups = permissionGroups.clone();
    }

    public void setAllowsExtraArguments(boolean allowsExtraArguments) {
        this.allowsExtraArguments = allowsExtraArguments;
    }

    protected abstract void execute(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef playerRef,
            World world);

    @Override
    public void dispatch(CommandSender sender, List<String> args, String path) {
        StringBuilder usage = new StringBuilder("Usage: ").append(path);
        for (RequiredArg<?> arg : requiredArgs) {
            usage.append(" <").append(arg.getName()).append('>');
        }
        if (!(sender instanceof PlayerRef playerRef) || !playerRef.isValid()) {
            sender.sendMessage(Message.raw("This command can only be run by a player in a world."));
            return;
        }
        if (args.size() < requiredArgs.size()) {
            sender.sendMessage(Message.raw("Missing argument <" + requiredArgs.get(args.size()).getName() + ">. " + usage));
            return;
        }
        if (args.size() > requiredArgs.size() && !allowsExtraArguments) {
            sender.sendMessage(Message.raw("Too many arguments. " + usage));
            return;
        }
        Map<RequiredArg<?>, Object> values = new HashMap<>();
        for (int i = 0; i < requiredArgs.size(); i++) {
            RequiredArg<?> arg = requiredArgs.get(i);
            try {
                values.put(arg, arg.getType().parse(args.get(i)));
            } catch (IllegalArgumentException e) {
                sender.sendMessage(Message.raw("Invalid " + arg.getType().getName() + " for <" + arg.getName() + ">: " + args.get(i)
                        + ". " + usage));
                return;
            }
        }
        Ref<EntityStore> ref = playerRef.getReference();
        World world = Universe.get().getWorld(playerRef.getWorldUuid());
        execute(new CommandContext(sender, values), ref.getStore(), ref, playerRef, world);
    }

    @Override
    public void complete(CommandSender sender, List<String> args, String input, SuggestionResult result) {
        int index = args.size() - 1;
        if (index < requiredArgs.size() && requiredArgs.get(index).getSuggestions() != null) {
            requiredArgs.get(index).getSuggestions().suggest(sender, input, input.length(), result);
        }
    }
}
