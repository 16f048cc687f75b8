// Stand-in for the game server's API: parses one typed word, throwing IllegalArgumentException when it cannot.
package com.hypixel.hytale.server.core.command.system.arguments.types;

import java.util.function.Function;

public final class ArgumentType<T> {
    private final String name;
    private final Function<String, T> parser;

    ArgumentType(String name, Function<String, T> parser) {
        this.name = name;
        this.parser = parser;
    }

    public String getName() {
        return name;
    }

    public T parse(String word) {
        return parser.apply(word);
    }
}
