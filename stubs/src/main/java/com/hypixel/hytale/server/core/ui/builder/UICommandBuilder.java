// Stand-in for the game server's API: the layout and value commands of a page build or update.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.ArrayList;
import java.util.List;

public final class UICommandBuilder {
    /** One command; selector is null for a layout appended to the page root. */
    public record Command(String type, String selector, Object value) {
    }

    private final List<Command> commands = new ArrayList<>();

    public UICommandBuilder append(String layoutPath) {
        commands.add(new Command("append", null, layoutPath));
        return this;
    }

    public UICommandBuilder append(String selector, String layoutPath) {
        commands.add(new Command("append", selector, layoutPath));
        return this;
    }

    public UICommandBuilder set(String selector, String value) {
        commands.add(new Command("set", selector, value));
        return this;
    }

    public UICommandBuilder set(String selector, boolean value) {
        commands.add(new Command("set", selector, value));
        return this;
    }

    public UICommandBuilder clear(String selector) {
        commands.add(new Command("clear", selector, null));
        return this;
    }

    public List<Command> getCommands() {
        return List.copyOf(commands);
    }
}
