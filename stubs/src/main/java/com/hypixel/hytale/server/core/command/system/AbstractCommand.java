// Stand-in for the game server's API: a named command that parses its part of a typed line.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.command.system.suggestion.SuggestionResult;

import java.util.List;

public abstract class AbstractCommand {
    private final String name;

    protected AbstractCommand(String name, String description) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Runs the command on the words after its name; path is the typed command up to here. */
    public abstract void dispatch(CommandSender sender, List<String> args, String path);

    /** Offers values for the last of args, the word being typed. */
    public abstract void complete(CommandSender sender, List<String> args, String input, SuggestionResult result);
}
