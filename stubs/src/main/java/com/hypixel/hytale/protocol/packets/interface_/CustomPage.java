// Stand-in for the game server's API: builds, updates or closes the player's custom page.
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

import java.util.List;

public record CustomPage(Kind kind, List<UICommandBuilder.Command> commands, List<UIEventBuilder.Binding> bindings) implements Packet {
    public enum Kind {
        Build,
        Update,
        Close
    }
}
