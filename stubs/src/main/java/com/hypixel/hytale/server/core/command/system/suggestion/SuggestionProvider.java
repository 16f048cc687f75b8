// Stand-in for the game server's API: offers values for an argument; input is the whole typed line.
package com.hypixel.hytale.server.core.command.system.suggestion;

import com.hypixel.hytale.server.core.command.system.CommandSender;

@FunctionalInterface
public interface SuggestionProvider {
    void suggest(CommandSender sender, String input, int cursor, SuggestionResult result);
}
