// Stand-in for the game server's API: the server's commands, run from typed lines.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.suggestion.SuggestionResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CommandRegistry {
    private final Map<String, AbstractCommand> commands = new ConcurrentHashMap<>();

    public void registerCommand(AbstractCommand command) {
        commands.put(command.getName(), command);
    }

    public AbstractCommand getCommand(String name) {
        return commands.get(name);
    }

    /** Runs a line such as "anima linear door open 2" for the sender. */
    public void run(CommandSender sender, String line) {
        List<String> words = words(line);
        AbstractCommand command = words.isEmpty() ? null : commands.get(words.get(0));
        if (command == null) {
            sender.sendMessage(Message.raw("Unknown command: /" + (words.isEmpty() ? "" : words.get(0))));
            return;
        }
        command.dispatch(sender, words.subList(1, words.size()), "/" + command.getName());
    }

    /** Suggestions for the last word of a typed line; a trailing space starts a new, empty word. */
    public List<String> complete(CommandSender sender, String line) {
        List<String> words = new ArrayList<>(Arrays.asList(line.stripLeading().split("\\s+", -1)));
        SuggestionResult result = new SuggestionResult();
        AbstractCommand command = commands.get(words.get(0));
        if (command != null && words.size() > 1) {
            command.complete(sender, words.subList(1, words.size()), line, result);
        }
        return result.getSuggestions();
    }

    private static List<String> words(String line) {
        String trimmed = line.trim();
        return trimmed.isEmpty() ? List.of() : Arrays.asList(trimmed.split("\\s+"));
    }
}
