// Stand-in for the game server's API: one required, typed argument of a command.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;
import com.hypixel.hytale.server.core.command.system.suggestion.SuggestionProvider;

public final class RequiredArg<T> {
    private final String name;
    private final String description;
    private final ArgumentType<T> type;
    private SuggestionProvider suggestions;

    public RequiredArg(String name, String description, ArgumentType<T> type) {
        this.name = name;
        this.description = description;
        this.type = type;
    }

    public RequiredArg<T> suggest(SuggestionProvider suggestions) {
        this.suggestions = suggestions;
        return this;
    }

    public String getName() {
        return name;
    }

    public ArgumentType<T> getType() {
        return type;
    }

    public SuggestionProvider getSuggestions() {
        return suggestions;
    }
}
