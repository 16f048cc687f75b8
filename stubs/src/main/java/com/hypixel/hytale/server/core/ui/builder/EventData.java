// Stand-in for the game server's API: the keys an event sends; an "@" key takes the value of the element it names.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.LinkedHashMap;
import java.util.Map;

public final class EventData {
    private final Map<String, String> entries = new LinkedHashMap<>();

    public EventData append(String key, String value) {
        entries.put(key, value);
        return this;
    }

    public Map<String, String> getEntries() {
        return entries;
    }
}
