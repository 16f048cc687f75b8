// Stand-in for the game server's API: a command that hands its line to the sub-command named by its first word.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.suggestion.SuggestionResult;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class AbstractCommandCollection extends AbstractCommand {
    private final Map<String, AbstractCommand> subCommands = new LinkedHashMap<>();

    protected AbstractCommandCollection(String name, String description) {
        super(name, description);
    }

    public void addSubCommand(AbstractCommand command) {
        subCommands.put(command.getName().toLowerCase(Locale.ROOT), command);
    }

    @Override
    public void dispatch(CommandSender sender, List<String> args, String path) {
        AbstractCommand sub = args.isEmpty() ? null : subCommands.get(args.get(0).toLowerCase(Locale.ROOT));
        if (sub == null) {
            String prefix = args.isEmpty() ? "Missing sub-command. " : "Unknown sub-command: " + args.get(0) + ". ";
            sender.sendMessage(Message.raw(prefix + "Usage: " + path + " <" + String.join("|", subCommands.keySet()) + ">"));
            return;
        }
        sub.dispatch(sender, args.subList(1, args.size()), path + " " + sub.getName());
    }

    @Override
    public void complete(CommandSender sender, List<String> args, String input, SuggestionResult result) {
        String first = args.get(0).toLowerCase(Locale.ROOT);
        if (args.size() == 1) {
            subCommands.keySet().stream().filter(name -> name.startsWith(first)).forEach(result::suggest);
            return;
        }
        AbstractCommand sub = subCommands.get(first);
        if (sub != null) {
            sub.complete(sender, args.subList(1, args.size()), input, result);
        }
    }
}
