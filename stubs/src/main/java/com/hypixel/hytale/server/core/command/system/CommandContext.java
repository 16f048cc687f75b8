// Stand-in for the game server's API: the sender and parsed arguments of one command run.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;

import java.util.Map;

public final class CommandContext {
    private final CommandSender sender;
    private final Map<RequiredArg<?>, Object> values;

    public CommandContext(CommandSender sender, Map<RequiredArg<?>, Object> values) {
        this.sender = sender;
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(RequiredArg<T> arg) {
        return (T) values.get(arg);
    }

    public void sendMessage(Message message) {
        sender.sendMessage(message);
    }
}
