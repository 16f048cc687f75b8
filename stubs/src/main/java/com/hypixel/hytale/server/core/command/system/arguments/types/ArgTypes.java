// Stand-in for the game server's API: the argument types the plug-in uses.
package com.hypixel.hytale.server.core.command.system.arguments.types;

public final class ArgTypes {
    public static final ArgumentType<String> STRING = new ArgumentType<>("string", word -> word);
    public static final ArgumentType<Float> FLOAT = new ArgumentType<>("float", Float::parseFloat);
    public static final ArgumentType<Boolean> BOOLEAN = new ArgumentType<>("boolean", word -> switch (word.toLowerCase()) {
        case "true" -> true;
        case "false" -> false;
        default -> throw new IllegalArgumentException(word);
    });

    private ArgTypes() {
    }
}
