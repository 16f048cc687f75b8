// Stand-in for the game server's API: the values offered for the word being typed.
package com.hypixel.hytale.server.core.command.system.suggestion;

import java.util.ArrayList;
import java.util.List;

public final class SuggestionResult {
    private final List<String> suggestions = new ArrayList<>();

    public void suggest(String value) {
        suggestions.add(value);
    }

    public List<String> getSuggestions() {
        return suggestions;
    }
}
